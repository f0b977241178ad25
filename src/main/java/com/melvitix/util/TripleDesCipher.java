/*
 * Encrypts and decrypts UTF-8 text with Triple DES in CBC mode with PKCS7 padding, using a fixed
 * key and initialization vector, and carries ciphertext as Base64 through Base64Codec. Both
 * methods rebuild the key and cipher on every call and must keep identical key, IV and
 * transformation to round-trip.
 */
package com.melvitix.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class TripleDesCipher {
    public static String encrypt(String plainText) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
      // DESedeKeySpec takes the first 24 bytes of the array as the key and throws
      // InvalidKeyException if fewer are given.
      DESedeKeySpec keySpec = new DESedeKeySpec("YOUR_24_BYTE_DESEDE_KEY_".getBytes());
      SecretKey secretKey = SecretKeyFactory.getInstance("desede").generateSecret(keySpec);
      Cipher cipher = Cipher.getInstance("desede/CBC/PKCS7Padding");
      cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec("12345678".getBytes()));
      // Base64Codec.encode inserts a space after every 60 characters; decode skips them, so the
      // output round-trips through decrypt.
      return Base64Codec.encode(cipher.doFinal(plainText.getBytes("utf-8")));
    }

    public static String decrypt(String cypherText)
      throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
      DESedeKeySpec keySpec = new DESedeKeySpec("YOUR_24_BYTE_DESEDE_KEY_".getBytes());
      SecretKey secretKey = SecretKeyFactory.getInstance("desede").generateSecret(keySpec);
      Cipher cipher = Cipher.getInstance("desede/CBC/PKCS7Padding");
      cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec("12345678".getBytes()));
      // A wrong key, IV or damaged ciphertext usually surfaces here as BadPaddingException.
      byte[] plainBytes = cipher.doFinal(Base64Codec.decode(cypherText));
      return new String(plainBytes, "utf-8");
    }
}
