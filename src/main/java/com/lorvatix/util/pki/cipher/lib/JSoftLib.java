/*
 * Performs the Session operations in software through JCA engines from the "BC" provider:
 * symmetric and RSA encryption of byte arrays and files, digests, HMACs, signatures, and key and
 * random generation. The digest, MAC, signing and generation methods first match the mechanism
 * type string against a fixed, case-sensitive list, and throw a PKIException that names the type
 * if it is not on the list. Otherwise they build a fresh engine, feed it the data and wrap engine
 * failures in a PKIException that carries a numeric code. Keys come in as JKey values and pass
 * through Parser conversion methods before they reach an engine. The two private doCipher methods
 * hold the cipher set-up that encrypt and decrypt share.
 */
package com.lorvatix.util.pki.cipher.lib;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import com.lorvatix.util.pki.cipher.param.PBEParam;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Holds no fields, so calls do not depend on each other and can come in any order; each call
 * creates its own Cipher, MessageDigest, Mac or Signature and discards it on return.
 */
public class JSoftLib implements Session {
    /**
     * This is the same provider name that every getInstance call below passes as a literal; under
     * the JCA, a provider that is not registered makes those calls throw NoSuchProviderException,
     * which the public methods then wrap.
     */
    public static final String PROVIDER = "BC";

    /**
     * Streams a whole file through a cipher into another file, and sets the cipher up from the
     * mechanism name exactly as the byte-array overload does; the output file is created or
     * truncated before the first read.
     */
    private void doCipher(Mechanism mechanism, JKey key, boolean forEncryption, String inPath, String outPath, int bufferSize) throws PKIException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
        String type = mechanism.getMechanismType();
        Cipher cipher = Cipher.getInstance(type, "BC");
        int mode = forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        // The branches match substrings and PBE is tested first, so
        // "PBEWITHSHAAND3-KEYTRIPLEDES-CBC", which contains both PBE and CBC, takes the PBE
        // branch, while "DES/CBC/PKCS5Padding" takes the CBC branch.
        if (type.indexOf("PBE") != -1) {
            PBEParam pbeParam = (PBEParam) mechanism.getParam();
            if (pbeParam == null) {
                throw new PKIException("PBE参数为空");
            }
            // The salt and iteration count come from the mechanism's PBEParam, so encryption and
            // decryption must be given the same values or the derived key will differ.
            cipher.init(mode, Parser.convertKey(key), new PBEParameterSpec(pbeParam.getSalt(), pbeParam.getIterations()));
        } else if (type.indexOf("CBC") != -1) {
            CBCParam cbcParam = (CBCParam) mechanism.getParam();
            if (cbcParam == null) {
                throw new PKIException("CBC参数为空");
            }
            // The IV comes from the mechanism's CBCParam; under the JCA, an IV whose length
            // differs from the cipher's block size makes init throw
            // InvalidAlgorithmParameterException.
            cipher.init(mode, Parser.convertKey(key), new IvParameterSpec(cbcParam.getIv()));
        } else {
            // Names that contain neither PBE nor CBC, such as an ECB transformation or a bare
            // algorithm name, are initialised with the key alone.
            cipher.init(mode, Parser.convertKey(key));
        }
        // A zero or negative size falls back to 1048576 bytes (1 MiB); the same value sizes the
        // copy buffer and both buffered streams.
        if (bufferSize <= 0) {
            bufferSize = 1048576;
        }
        byte[] buffer = new byte[bufferSize];
        // When encrypting, the cipher sits on the output side: plain bytes read from inPath are
        // written into a CipherOutputStream that wraps the destination file.
        if (forEncryption) {
            FileOutputStream fileOutputStream = new FileOutputStream(outPath);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new CipherOutputStream(fileOutputStream, cipher), bufferSize);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(inPath), bufferSize);
            while (true) {
                int read = bufferedInputStream.read(buffer);
                // read returns -1 at end of file; a return of 0 cannot occur here because the
                // buffer is at least one byte long.
                if (read <= 0) {
                    break;
                }
                bufferedOutputStream.write(buffer, 0, read);
            }
            // Closing the output stream flushes the buffer and closes the CipherOutputStream,
            // which finishes the cipher and writes the last padded block; without this close the
            // final block would be lost.
            bufferedOutputStream.close();
            bufferedInputStream.close();
            return;
        }
        // When decrypting, the cipher sits on the input side: a CipherInputStream wraps the source
        // file and the plain bytes read from it are copied into the destination.
        FileOutputStream fileOutputStream = new FileOutputStream(outPath);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, bufferSize);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(new CipherInputStream(new FileInputStream(inPath), cipher), bufferSize);
        while (true) {
            int read = bufferedInputStream.read(buffer);
            if (read > 0) {
                bufferedOutputStream.write(buffer, 0, read);
            } else {
                // The end of the decrypted stream is reached only after the CipherInputStream has
                // finished the cipher, so all plain bytes are written before the output is closed.
                bufferedOutputStream.close();
                bufferedInputStream.close();
                return;
            }
        }
    }

    /**
     * Encrypts or decrypts a whole byte array in a single doFinal call, with the same PBE, CBC or
     * plain set-up as the file overload.
     */
    private byte[] doCipher(Mechanism mechanism, JKey key, boolean forEncryption, byte[] data) throws PKIException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        int modSize;
        String type = mechanism.getMechanismType();
        // The modulus check applies only to this exact transformation, compared without regard to
        // case; any other RSA transformation string skips it.
        if (type.equalsIgnoreCase("RSA/ECB/PKCS1PADDING")) {
            if (key.getKeyType().equals("RSA_Public")) {
                modSize = ((RSAPublicKey) Parser.convertPublicKey(key)).getModulus().bitLength();
            } else {
                // The key's type label picks which parser to use; a key labelled neither
                // "RSA_Public" nor "RSA_Private" gets -1, which passes the length test below.
                modSize = key.getKeyType().equals("RSA_Private") ? ((RSAPrivateKey) Parser.convertPrivateKey(key)).getModulus().bitLength() : -1;
            }
            // RSA keys longer than 2048 bits are not handled here
            if (modSize > 2048) {
                // For example, a 4096-bit key gives bitLength 4096 and fails here, while a
                // 2048-bit key gives 2048 and goes on.
                throw new PKIException("RSA密钥长度超过2048位 " + modSize);
            }
        }
        Cipher cipher = Cipher.getInstance(type, "BC");
        int mode = forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if (type.indexOf("PBE") != -1) {
            PBEParam pbeParam = (PBEParam) mechanism.getParam();
            if (pbeParam == null) {
                throw new PKIException("PBE参数为空");
            }
            cipher.init(mode, Parser.convertKey(key), new PBEParameterSpec(pbeParam.getSalt(), pbeParam.getIterations()));
        } else if (type.indexOf("CBC") != -1) {
            CBCParam cbcParam = (CBCParam) mechanism.getParam();
            if (cbcParam == null) {
                throw new PKIException("CBC参数为空");
            }
            cipher.init(mode, Parser.convertKey(key), new IvParameterSpec(cbcParam.getIv()));
        } else {
            cipher.init(mode, Parser.convertKey(key));
        }
        // All input goes through in one call; with RSA PKCS#1 v1.5 the data must fit one block, so
        // a 2048-bit key (256-byte modulus) encrypts at most 245 bytes.
        return cipher.doFinal(data);
    }

    @Override
    public boolean createCertObject(byte[] label, byte[] id, byte[] value) {
        throw new UnsupportedOperationException("Method createCertObject() not yet implemented in JSOFT_LIB.");
    }

    @Override
    public void decrypt(Mechanism mechanism, JKey key, String inPath, String outPath, int bufferSize) throws PKIException {
        try {
            doCipher(mechanism, key, false, inPath, outPath, bufferSize);
        } catch (Exception e) {
            // File-system errors such as a missing inPath are caught here as well and reach the
            // caller as a PKIException with the cipher error as its cause.
            throw new PKIException("850201", "解密操作失败", e);
        }
    }

    @Override
    public byte[] decrypt(Mechanism mechanism, JKey key, byte[] data) {
        try {
            byte[] result = null;
            try {
                // The interface method declares no checked exception, so the wrapped PKIException
                // is created here and then passed out through sneakyThrow.
                result = doCipher(mechanism, key, false, data);
            } catch (Exception e) {
                throw new PKIException("850201", "解密操作失败", e);
            }
            return result;
        } catch (Throwable thrown) {
            // The caught throwable is rethrown unchanged, so callers still receive the
            // PKIException even though this signature does not declare it.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean destroyCertObject(byte[] label, byte[] id) {
        throw new UnsupportedOperationException("Method destroyCertObject() not yet implemented in JSOFT_LIB.");
    }

    @Override
    public boolean destroyKeyPair(Mechanism mechanism) {
        throw new UnsupportedOperationException("Method destroyKeyPair() not yet implemented in JSOFT_LIB.");
    }

    /**
     * Hashes everything the stream yields in chunks of bufferSize bytes; a zero or negative size
     * falls back to 1 MiB.
     */
    @Override
    public byte[] digest(Mechanism mechanism, InputStream inputStream, int bufferSize) throws PKIException {
        String type = mechanism.getMechanismType();
        // The names must match exactly, so "sha1" or "SHA-256" are rejected with the
        // unsupported-type error.
        if (type.equals("MD2") || type.equals("MD5") || type.equals("SHA1") || type.equals("SHA256")) {
            try {
                if (bufferSize <= 0) {
                    bufferSize = 1048576;
                }
                MessageDigest messageDigest = MessageDigest.getInstance(type, "BC");
                byte[] buffer = new byte[bufferSize];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    messageDigest.update(buffer, 0, read);
                }
                byte[] digest = messageDigest.digest();
                // The stream is closed only after the digest has been computed; if a read fails,
                // control jumps to the catch and the stream stays open.
                inputStream.close();
                return digest;
            } catch (Exception e) {
                throw new PKIException("850202", "文摘操作失败", e);
            }
        }
        throw new PKIException("850202", "文摘操作失败 本操作不支持此种机制类型 " + type);
    }

    @Override
    public byte[] digest(Mechanism mechanism, byte[] data) throws PKIException {
        String type = mechanism.getMechanismType();
        if (type.equals("MD2") || type.equals("MD5") || type.equals("SHA1") || type.equals("SHA256")) {
            try {
                // This is the same accepted list and engine as the stream overload; the whole
                // array goes through one update, so an empty array yields the hash of empty input.
                MessageDigest messageDigest = MessageDigest.getInstance(type, "BC");
                messageDigest.update(data);
                return messageDigest.digest();
            } catch (Exception e) {
                throw new PKIException("850202", "文摘操作失败", e);
            }
        }
        throw new PKIException("850202", "文摘操作失败 本操作不支持此种机制类型 " + type);
    }

    @Override
    public void encrypt(Mechanism mechanism, JKey key, String inPath, String outPath, int bufferSize) throws PKIException {
        try {
            doCipher(mechanism, key, true, inPath, outPath, bufferSize);
        } catch (Exception e) {
            throw new PKIException("850200", "加密操作失败", e);
        }
    }

    @Override
    public byte[] encrypt(Mechanism mechanism, JKey key, byte[] data) throws PKIException {
        try {
            return doCipher(mechanism, key, true, data);
        } catch (Exception e) {
            throw new PKIException("850200", "加密操作失败", e);
        }
    }

    @Override
    public JKey generateKey(Mechanism mechanism, int keySize) throws PKIException {
        String type = mechanism.getMechanismType();
        // Only these symmetric algorithm names are accepted; the same string is passed on to
        // KeyGenerator.
        if (type.equals("DES") || type.equals("DESede") || type.equals("RC2") || type.equals("RC4") || type.equals("CAST5") || type.equals("IDEA") || type.equals("AES")) {
            try {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(mechanism.getMechanismType(), "BC");
                // keySize is in bits, and a size the algorithm does not allow, such as 100 for
                // AES, throws and is wrapped below.
                keyGenerator.init(keySize);
                SecretKey secretKey = keyGenerator.generateKey();
                // The JKey is labelled with the algorithm name the generated key reports, and
                // holds its raw encoded bytes.
                return new JKey(secretKey.getAlgorithm(), secretKey.getEncoded());
            } catch (Exception e) {
                throw new PKIException("850200", "产生对称密钥操作失败", e);
            }
        }
        throw new PKIException("850200", "产生对称密钥操作失败 本操作不支持此种机制类型 " + type);
    }

    @Override
    public JKeyPair generateKeyPair(Mechanism mechanism, int keySize) throws PKIException {
        JKey publicJKey;
        JKey privateJKey;
        String type = mechanism.getMechanismType();
        // Only RSA, DSA and EC pairs are produced; keySize is passed to the generator in bits
        // together with a freshly created SecureRandom.
        if (type.equals("RSA") || type.equals("DSA") || type.equals("EC")) {
            try {
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(type, "BC");
                keyPairGenerator.initialize(keySize, new SecureRandom());
                KeyPair keyPair = keyPairGenerator.generateKeyPair();
                PublicKey publicKey = keyPair.getPublic();
                PrivateKey privateKey = keyPair.getPrivate();
                // Under the JCA, the public key encodes as X.509 SubjectPublicKeyInfo and the
                // private key as PKCS#8; these are the bytes that the JKey values carry.
                byte[] publicEncoded = publicKey.getEncoded();
                byte[] privateEncoded = privateKey.getEncoded();
                // The labels set here are the ones doCipher tests; for example, an RSA pair gives
                // "RSA_Public" and "RSA_Private", so its keys reach the modulus-length check.
                if (mechanism.getMechanismType().equals("RSA")) {
                    publicJKey = new JKey("RSA_Public", publicEncoded);
                    privateJKey = new JKey("RSA_Private", privateEncoded);
                } else if (mechanism.getMechanismType().equals("DSA")) {
                    publicJKey = new JKey("DSA_Public", publicEncoded);
                    privateJKey = new JKey("DSA_Private", privateEncoded);
                } else {
                    // EC pairs take the labels "ECDES_Public" and "ECDES_Private".
                    publicJKey = new JKey("ECDES_Public", publicEncoded);
                    privateJKey = new JKey("ECDES_Private", privateEncoded);
                }
                return new JKeyPair(publicJKey, privateJKey);
            } catch (Exception e) {
                throw new PKIException("850201", "产生非对称密钥对失败", e);
            }
        }
        throw new PKIException("850201", "产生非对称密钥对失败 本操作不支持此种机制类型 " + type);
    }

    @Override
    public JKeyPair generateKeyPair(Mechanism mechanism, int keySize, int extraParam) throws PKIException {
        return generateKeyPair(mechanism, keySize);
    }

    @Override
    public JKey generatePBEKey(Mechanism mechanism, char[] password) throws PKIException {
        String type = mechanism.getMechanismType();
        // The accepted PBE names must match these exact spellings, including case, because the
        // same string later selects the cipher in doCipher.
        if (type.equals("PBEWithMD5AndDES") || type.equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC") || type.equals("PBEWITHSHAAND3-KEYTRIPLEDES-CBC") || type.equals("PBEWITHSHAAND40BITRC4") || type.equals("PBEWITHSHAAND128BITRC4") || type.equals("PBEWithMD5AndRC2") || type.equals("PBEWithSHA1AndRC2") || type.equals("PBEWithSHA1AndDES")) {
            try {
                // No key derivation happens here: the password chars become bytes through the
                // platform default charset, and those bytes are the key material; salt and
                // iterations are applied only when doCipher initialises the cipher.
                byte[] bytes = new String(password).getBytes();
                // The chain labels the key with exactly the matched name, for example
                // "PBEWithMD5AndRC2" gives JKey("PBEWithMD5AndRC2", bytes); the final branch can
                // only be "PBEWithSHA1AndDES" because the outer test already limited the names.
                return type.equals("PBEWithMD5AndDES") ? new JKey("PBEWithMD5AndDES", bytes) : type.equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC") ? new JKey("PBEWITHSHAAND2-KEYTRIPLEDES-CBC", bytes) : type.equals("PBEWITHSHAAND3-KEYTRIPLEDES-CBC") ? new JKey("PBEWITHSHAAND3-KEYTRIPLEDES-CBC", bytes) : type.equals("PBEWITHSHAAND40BITRC4") ? new JKey("PBEWITHSHAAND40BITRC4", bytes) : type.equals("PBEWITHSHAAND128BITRC4") ? new JKey("PBEWITHSHAAND128BITRC4", bytes) : type.equals("PBEWithMD5AndRC2") ? new JKey("PBEWithMD5AndRC2", bytes) : type.equals("PBEWithSHA1AndRC2") ? new JKey("PBEWithSHA1AndRC2", bytes) : new JKey("PBEWithSHA1AndDES", bytes);
            } catch (Exception e) {
                throw new PKIException("850202", "产生PBE密钥失败", e);
            }
        }
        throw new PKIException("850202", "产生PBE密钥失败 本操作不支持此种机制类型 " + type);
    }

    @Override
    public byte[] generateRandom(Mechanism mechanism, int length) throws PKIException {
        String type = mechanism.getMechanismType();
        // Only the mechanism named "Random" is accepted.
        if (!mechanism.getMechanismType().equals("Random")) {
            throw new PKIException("850203", "产生随机数失败 本操作不支持此种机制类型 " + type);
        }
        SecureRandom secureRandom = new SecureRandom();
        // A length of zero returns an empty array, and a negative length throws
        // NegativeArraySizeException, which is not wrapped because this code has no try block.
        byte[] randomBytes = new byte[length];
        secureRandom.nextBytes(randomBytes);
        return randomBytes;
    }

    @Override
    public byte[] getCertObject(byte[] label) {
        throw new UnsupportedOperationException("Method getCertObject() not yet implemented in JSOFT_LIB.");
    }

    @Override
    public JKey getKeyInfo(JKey key) {
        throw new UnsupportedOperationException("Method getKeyInfo() not yet implemented in JSOFT_LIB.");
    }

    @Override
    public byte[] keyDiv(Mechanism mechanism, JKey key, JKey divKey, byte[] data) {
        throw new UnsupportedOperationException("Method keyDiv() not yet implemented in JSOFT_LIB.");
    }

    @Override
    public byte[] lmkTotransKeyEnc(Mechanism mechanism, JKey key, byte[] data) {
        throw new UnsupportedOperationException("Method lmkTotransKeyEnc() not yet implemented in JSOFT_LIB.");
    }

    @Override
    public byte[] mac(Mechanism mechanism, JKey key, InputStream inputStream) throws PKIException {
        String type = mechanism.getMechanismType();
        // Accepts only these three HMAC names, passes the key through Parser.convertSecretKey, and
        // reads the stream in 1024-byte chunks.
        if (type.equals("HMac-MD2") || type.equals("HMac-MD5") || type.equals("HMac-SHA1")) {
            try {
                Mac mac = Mac.getInstance(mechanism.getMechanismType(), "BC");
                mac.init(Parser.convertSecretKey(key));
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read > 0) {
                        mac.update(buffer, 0, read);
                    } else {
                        // The MAC is finished when read first returns -1; the stream is left open
                        // for the caller to close.
                        return mac.doFinal();
                    }
                }
            } catch (Exception e) {
                throw new PKIException("850203", "MAC操作失败", e);
            }
        }
        throw new PKIException("850203", "MAC操作失败 本操作不支持此种机制类型 " + type);
    }

    @Override
    public byte[] mac(Mechanism mechanism, JKey key, byte[] data) throws PKIException {
        String type = mechanism.getMechanismType();
        if (type.equals("HMac-MD2") || type.equals("HMac-MD5") || type.equals("HMac-SHA1")) {
            try {
                Mac mac = Mac.getInstance(mechanism.getMechanismType(), "BC");
                // The byte-array form feeds all the data in one update, so the result equals the
                // stream form for the same bytes.
                mac.init(Parser.convertSecretKey(key));
                mac.update(data);
                return mac.doFinal();
            } catch (Exception e) {
                throw new PKIException("850203", "MAC操作失败", e);
            }
        }
        throw new PKIException("850203", "MAC操作失败 本操作不支持此种机制类型 " + type);
    }

    @Override
    public byte[] sign(Mechanism mechanism, JKey key, InputStream inputStream) throws PKIException {
        String type = mechanism.getMechanismType();
        // The accepted signature names are the same list in all four sign and verify methods; the
        // key must be a private key for sign and a public key for verify.
        if (type.equals("MD2withRSAEncryption") || type.equals("MD5withRSAEncryption") || type.equals("SHA1withRSAEncryption") || type.equals("SHA256withRSAEncryption") || type.equals("SHA1withDSA") || type.equals("SHA1withECDSA") || type.equals("SHA256withECDSA")) {
            try {
                Signature signature = Signature.getInstance(type, "BC");
                signature.initSign(Parser.convertPrivateKey(key));
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    signature.update(buffer, 0, read);
                }
                // The signature is produced before the stream is closed; a failure part way
                // through leaves the stream open and is wrapped with the signing code.
                byte[] sign = signature.sign();
                inputStream.close();
                return sign;
            } catch (Exception e) {
                throw new PKIException("850205", "签名操作失败", e);
            }
        }
        throw new PKIException("850205", "签名操作失败 本操作不支持此种机制类型 " + type);
    }

    @Override
    public byte[] sign(Mechanism mechanism, JKey key, byte[] data) throws PKIException {
        String type = mechanism.getMechanismType();
        if (type.equals("MD2withRSAEncryption") || type.equals("MD5withRSAEncryption") || type.equals("SHA1withRSAEncryption") || type.equals("SHA256withRSAEncryption") || type.equals("SHA1withDSA") || type.equals("SHA1withECDSA") || type.equals("SHA256withECDSA")) {
            try {
                Signature signature = Signature.getInstance(type, "BC");
                // The whole array is signed in one update, so for the same bytes the result
                // matches what the stream overload computes.
                signature.initSign(Parser.convertPrivateKey(key));
                signature.update(data);
                return signature.sign();
            } catch (Exception e) {
                throw new PKIException("850205", "签名操作失败", e);
            }
        }
        throw new PKIException("850205", "签名操作失败 本操作不支持此种机制类型 " + type);
    }

    @Override
    public byte[] transKeyToLMKEnc(Mechanism mechanism, JKey key, byte[] data) {
        throw new UnsupportedOperationException("Method transKeyToLMKEnc() not yet implemented in JSOFT_LIB.");
    }

    @Override
    public boolean verifyMac(Mechanism mechanism, JKey key, InputStream inputStream, byte[] expectedMac) throws PKIException {
        String type = mechanism.getMechanismType();
        if (type.equals("HMac-MD2") || type.equals("HMac-MD5") || type.equals("HMac-SHA1")) {
            try {
                // The expected value is recomputed by the matching mac overload and compared with
                // Parser.isEqualArray; any PKIException from mac is wrapped again, so its cause
                // chain is two levels deep.
                return Parser.isEqualArray(mac(mechanism, key, inputStream), expectedMac);
            } catch (Exception e) {
                throw new PKIException("850204", "验证MAC操作失败", e);
            }
        }
        throw new PKIException("850204", "验证MAC操作失败 本操作不支持此种机制类型 " + type);
    }

    @Override
    public boolean verifyMac(Mechanism mechanism, JKey key, byte[] data, byte[] expectedMac) throws PKIException {
        String type = mechanism.getMechanismType();
        if (type.equals("HMac-MD2") || type.equals("HMac-MD5") || type.equals("HMac-SHA1")) {
            try {
                // The same type test as in mac is repeated here, so an unsupported name fails with
                // the verify-MAC code rather than the MAC code.
                return Parser.isEqualArray(mac(mechanism, key, data), expectedMac);
            } catch (Exception e) {
                throw new PKIException("850204", "验证MAC操作失败", e);
            }
        }
        throw new PKIException("850204", "验证MAC操作失败 本操作不支持此种机制类型 " + type);
    }

    @Override
    public boolean verifySign(Mechanism mechanism, JKey key, InputStream inputStream, byte[] signatureBytes) throws PKIException {
        String type = mechanism.getMechanismType();
        if (type.equals("MD2withRSAEncryption") || type.equals("MD5withRSAEncryption") || type.equals("SHA1withRSAEncryption") || type.equals("SHA256withRSAEncryption") || type.equals("SHA1withDSA") || type.equals("SHA1withECDSA") || type.equals("SHA256withECDSA")) {
            try {
                Signature signature = Signature.getInstance(mechanism.getMechanismType(), "BC");
                // Verification needs the public half, so the key goes through
                // Parser.convertPublicKey.
                signature.initVerify(Parser.convertPublicKey(key));
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    signature.update(buffer, 0, read);
                }
                // The stream is closed before verify, so a failure in verify still leaves the
                // stream closed.
                inputStream.close();
                // A signature that does not match returns false; under the JCA, a malformed
                // signature encoding throws SignatureException instead, which is wrapped as a
                // PKIException.
                return signature.verify(signatureBytes);
            } catch (Exception e) {
                throw new PKIException("850206", "验证签名操作失败", e);
            }
        }
        throw new PKIException("850206", "验证签名操作失败 本操作不支持此种机制类型 " + type);
    }

    @Override
    public boolean verifySign(Mechanism mechanism, JKey key, byte[] data, byte[] signatureBytes) {
        try {
            String type = mechanism.getMechanismType();
            // Same flow as the stream overload, but with the whole array in one update and no
            // stream to close.
            if (type.equals("MD2withRSAEncryption") || type.equals("MD5withRSAEncryption") || type.equals("SHA1withRSAEncryption") || type.equals("SHA256withRSAEncryption") || type.equals("SHA1withDSA") || type.equals("SHA1withECDSA") || type.equals("SHA256withECDSA")) {
                try {
                    Signature signature = Signature.getInstance(mechanism.getMechanismType(), "BC");
                    signature.initVerify(Parser.convertPublicKey(key));
                    signature.update(data);
                    return signature.verify(signatureBytes);
                } catch (Exception e) {
                    throw new PKIException("850206", "验证签名操作失败", e);
                }
            }
            throw new PKIException("850206", "验证签名操作失败 本操作不支持此种机制类型 " + type);
        } catch (Throwable thrown) {
            // Both the wrapped engine failure and the unsupported-type PKIException leave through
            // sneakyThrow, because this override declares no checked exception.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
