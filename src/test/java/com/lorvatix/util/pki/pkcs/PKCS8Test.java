/*
 * Tests PKCS8 encryption of an RSA private key under a password into an EncryptedPrivateKeyInfo.
 * The test decodes it with decodeEPKI and independently with the JDK's EncryptedPrivateKeyInfo. A
 * wrong password and a public key are expected to be refused with their codes.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.TestPKI;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Session;
import org.junit.Test;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import static org.junit.Assert.*;

public class PKCS8Test {

    @Test
    public void privateKeyIsEncryptedWithPasswordAndDecodedBack() throws Exception {
        Session session = TestPKI.session();
        JKey privateKey = TestPKI.rsa(session).getPrivateKey();
        PKCS8 pkcs8 = new PKCS8(session);
        byte[] epki = pkcs8.generateEPKI(privateKey, "1234567".toCharArray());

        JKey decoded = pkcs8.decodeEPKI(epki, "1234567".toCharArray());
        // The decoded key must keep the RSA private type and the exact encoded bytes.
        assertEquals("RSA_Private", decoded.getKeyType());
        assertArrayEquals(privateKey.getKey(), decoded.getKey());

        // the JDK's own PKCS#12 PBE (SHA-1, 3-key triple DES) reads the same structure
        EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(epki);
        // getKeySpec decrypts with the key derived from the password; the resulting PKCS#8
        // encoding must equal the original key bytes.
        assertArrayEquals(privateKey.getKey(), info.getKeySpec(SecretKeyFactory.getInstance("PBEWithSHA1AndDESede")
                .generateSecret(new PBEKeySpec("1234567".toCharArray()))).getEncoded());

        try {
            // A wrong password fails with code 850201.
            pkcs8.decodeEPKI(epki, "7654321".toCharArray());
            fail("a wrong password does not decrypt");
        } catch (PKIException e) {
            assertTrue(e.getMessage().startsWith("850201"));
        }
        try {
            // A public key is refused with code 850612.
            pkcs8.generateEPKI(TestPKI.rsa(session).getPublicKey(), "1234567".toCharArray());
            fail("only RSA private keys are wrapped");
        } catch (PKIException e) {
            assertTrue(e.getMessage().startsWith("850612"));
        }
    }
}
