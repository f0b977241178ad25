/*
 * Tests the software crypto session end to end. JCrypto registers the BouncyCastle provider and
 * hands out a JSoftLib session, and the other tests use such a session for RSA key pairs, signing,
 * encryption size limits, random bytes and digests. The key, random and digest tests get their
 * session from TestPKI.session(). Each failure is checked by the leading code in the PKIException
 * message, not by the exception type.
 */
package com.lorvatix.util.pki.cipher;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.TestPKI;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import static org.junit.Assert.*;

public class JSoftLibTest {

    /**
     * The three ASCII bytes "abc", used as the plaintext for encryption and as the digest input
     * whose expected hashes appear in digests().
     */
    private static final byte[] ABC = {'a', 'b', 'c'};

    @Test
    public void initializeRegistersBouncyCastleAndOpensSoftwareSession() throws Exception {
        // Removing the provider first means the assertion below can only pass if initialize
        // registers it again. Otherwise it could pass because another test had already registered
        // it.
        Security.removeProvider("BC");
        assertTrue(JCrypto.getInstance().initialize("JSOFT_LIB", null));
        assertEquals("org.bouncycastle.jce.provider.BouncyCastleProvider",
                Security.getProvider("BC").getClass().getName());
        // openSession with the same library name must give a JSoftLib instance.
        assertTrue(JCrypto.getInstance().openSession("JSOFT_LIB") instanceof com.lorvatix.util.pki.cipher.lib.JSoftLib);
    }

    @Test
    public void hardwareLibraryIsRefused() {
        try {
            JCrypto.getInstance().initialize("JHARD_LIB", null);
            fail("JHARD_LIB has no implementation");
        } catch (PKIException e) {
            // Both the initialize call and the openSession call must fail, and only the message
            // prefix 850100 is checked, so changing that code breaks this test.
            assertTrue(e.getMessage().startsWith("850100"));
        }
        try {
            JCrypto.getInstance().openSession("JHARD_LIB");
            fail("JHARD_LIB has no implementation");
        } catch (PKIException e) {
            assertTrue(e.getMessage().startsWith("850100"));
        }
    }

    @Test
    public void rsaKeyPairIsUsableForSigning() throws Exception {
        Session session = TestPKI.session();
        JKeyPair pair = TestPKI.rsa(session);
        assertEquals("RSA_Public", pair.getPublicKey().getKeyType());
        assertEquals("RSA_Private", pair.getPrivateKey().getKeyType());
        // Parser turns the toolkit keys into JCA keys so the modulus can be read, and the cast
        // only works if the private key comes back in CRT form.
        RSAPublicKey pub = (RSAPublicKey) Parser.convertPublicKey(pair.getPublicKey());
        RSAPrivateCrtKey priv = (RSAPrivateCrtKey) Parser.convertPrivateKey(pair.getPrivateKey());
        // A key from TestPKI.rsa has a 1024-bit modulus, and a shared modulus shows the two halves
        // belong to one pair.
        assertEquals(1024, pub.getModulus().bitLength());
        assertEquals(pub.getModulus(), priv.getModulus());

        byte[] data = "transfer 100.00 CNY".getBytes("UTF-8");
        Mechanism sha1Rsa = new Mechanism("SHA1withRSAEncryption");
        byte[] signature = session.sign(sha1Rsa, pair.getPrivateKey(), data);
        assertTrue(session.verifySign(sha1Rsa, pair.getPublicKey(), data, signature));
        // The InputStream overload must reach the same verdict as the byte-array overload for the
        // same bytes.
        assertTrue(session.verifySign(sha1Rsa, pair.getPublicKey(), new ByteArrayInputStream(data), signature));
        // XOR with 1 flips the lowest bit of the first byte, turning 't' (0x74) into 'u' (0x75),
        // so the signed bytes no longer match.
        data[0] ^= 1;
        assertFalse(session.verifySign(sha1Rsa, pair.getPublicKey(), data, signature));
        // This check uses both the altered data and the public key of a second, unrelated pair, so
        // it fails on two counts.
        assertFalse(session.verifySign(sha1Rsa, TestPKI.rsa(session).getPublicKey(), data, signature));
    }

    @Test
    public void rsaKeyLongerThan2048BitsIsRefusedNotAnsweredWithNull() throws Exception {
        Session session = TestPKI.session();
        // A 3072-bit pair can be generated, but using it to encrypt or decrypt must throw rather
        // than return null.
        JKeyPair pair = session.generateKeyPair(new Mechanism("RSA"), 3072);
        Mechanism pkcs1 = new Mechanism("RSA/ECB/PKCS1PADDING");
        try {
            session.encrypt(pkcs1, pair.getPublicKey(), ABC);
            fail("3072-bit keys are not handled by the software session");
        } catch (PKIException e) {
            assertTrue(e.getMessage().startsWith("850200"));
        }
        try {
            // 384 bytes is 3072 / 8, the length of one ciphertext block for this modulus, so the
            // refusal comes from the key size and not from a badly sized input.
            session.decrypt(pkcs1, pair.getPrivateKey(), new byte[384]);
            fail("3072-bit keys are not handled by the software session");
        } catch (PKIException e) {
            assertTrue(e.getMessage().startsWith("850201"));
        }
    }

    @Test
    public void randomBytes() throws Exception {
        Session session = TestPKI.session();
        byte[] r1 = session.generateRandom(new Mechanism("Random"), 32);
        byte[] r2 = session.generateRandom(new Mechanism("Random"), 32);
        assertEquals(32, r1.length);
        // Each draw holds 256 random bits, so two equal draws are too unlikely to make this check
        // flaky.
        assertFalse(Arrays.equals(r1, r2));
        try {
            // SHA1 is a valid digest mechanism elsewhere, but generateRandom accepts only Random
            // and must throw 850203.
            session.generateRandom(new Mechanism("SHA1"), 32);
            fail("only the Random mechanism makes random bytes");
        } catch (PKIException e) {
            assertTrue(e.getMessage().startsWith("850203"));
        }
    }

    /**
     * Hex.encode gives lowercase ASCII hex, which is why the expected digests below are written in
     * lowercase.
     */
    private static String hex(byte[] b) {
        return new String(Hex.encode(b));
    }

    @Test
    public void digests() throws Exception {
        Session session = TestPKI.session();
        // The expected values are the MD5, SHA-1 and SHA-256 digests of "abc", 32, 40 and 64 hex
        // characters long (16, 20 and 32 bytes).
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(session.digest(new Mechanism("MD5"), ABC)));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(session.digest(new Mechanism("SHA1"), ABC)));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                hex(session.digest(new Mechanism("SHA256"), ABC)));
        // the stream form reads in buffers of the given size
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
                hex(session.digest(new Mechanism("SHA1"), new ByteArrayInputStream(ABC), 2)));
        try {
            // SCH is refused with 850202, a different code from the 850203 that generateRandom
            // uses for a wrong mechanism.
            session.digest(new Mechanism("SCH"), ABC);
            fail("SCH is not a software digest");
        } catch (PKIException e) {
            assertTrue(e.getMessage().startsWith("850202"));
        }
    }
}
