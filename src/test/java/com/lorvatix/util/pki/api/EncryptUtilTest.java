/*
 * Round-trips fixed data through EncryptUtil's key ciphers (DES and 3DES in ECB and CBC, and RC4)
 * and through its password cipher, both on byte arrays and on files in a JUnit temporary folder.
 * It also checks that unsupported algorithms, wrong keys and wrong passwords raise PKIException
 * with the expected message prefix. The in-memory methods return Base64 bytes, while the file
 * methods write raw cipher bytes, so each output file is compared with the decoded in-memory
 * result. Each test opens its own Session from TestPKI and passes it to every call.
 */
package com.lorvatix.util.pki.api;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.TestPKI;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Session;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.*;

public class EncryptUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The digits searched for after encryption occur in this text, so a cipher that left the
     * plaintext readable would be caught.
     */
    private static final byte[] DATA = "account 6222 0210 0000 1234, balance 8,000.00 CNY".getBytes();
    private static final byte[] KEY_24 = "0123456789abcdefFEDCBA98".getBytes();

    /**
     * Cuts a key from the front of KEY_24: 8 bytes for DES, 16 for RC4 and all 24 for DESede. A
     * length above 24 makes arraycopy throw.
     */
    private static JKey key(String type, int length) throws PKIException {
        byte[] k = new byte[length];
        System.arraycopy(KEY_24, 0, k, 0, length);
        return new JKey(type, k);
    }

    private File file(String name, byte[] content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content);
        return f;
    }

    @Test
    public void keyCiphersRoundTripInMemoryAndOnFiles() throws Exception {
        Session session = TestPKI.session();
        // Each row pairs an algorithm constant with a key of the size that cipher takes.
        Object[][] cases = {
                {EncryptUtil.DES_ECB, key("DES", 8)}, {EncryptUtil.DES_CBC, key("DES", 8)},
                {EncryptUtil.DES3_ECB, key("DESede", 24)}, {EncryptUtil.DES3_CBC, key("DESede", 24)},
                {EncryptUtil.RC4, key("RC4", 16)}};
        File plain = file("plain.txt", DATA);
        for (Object[] c : cases) {
            String alg = (String) c[0];
            JKey key = (JKey) c[1];
            byte[] encrypted = EncryptUtil.encryptByKey(alg, key, DATA, session);
            // ISO-8859-1 maps each byte to exactly one char, so the search finds the four digits
            // only where those plaintext bytes survive unchanged.
            assertFalse(alg, new String(Base64.decode(encrypted), "ISO-8859-1").contains("6222"));
            assertArrayEquals(alg, DATA, EncryptUtil.decryptByKey(alg, key, encrypted, session));

            // The same two paths serve every row, so the asserts rely on each file call replacing
            // the output left by the previous row.
            File enc = new File(tmp.getRoot(), "enc");
            File dec = new File(tmp.getRoot(), "dec");
            EncryptUtil.encryptFileByKey(alg, key, plain.getPath(), enc.getPath(), 16, session);
            // The file and in-memory calls encrypt the same data with the same key, and the
            // results must match byte for byte. This only holds if none of these ciphers mixes
            // random input into each call.
            assertArrayEquals(alg, Base64.decode(encrypted), Files.readAllBytes(enc.toPath()));
            EncryptUtil.decryptFileByKey(alg, key, enc.getPath(), dec.getPath(), 16, session);
            assertArrayEquals(alg, DATA, Files.readAllBytes(dec.toPath()));
        }

        // CBC runs with the fixed IV_8, as an independent JCE cipher confirms
        Cipher jce = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        // The JCE cipher gets the same 24 key bytes and EncryptUtil.IV_8, so equal output shows
        // that the toolkit's 3DES CBC uses PKCS#5 padding and that IV.
        jce.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY_24, "DESede"), new IvParameterSpec(EncryptUtil.IV_8));
        assertArrayEquals(jce.doFinal(DATA),
                Base64.decode(EncryptUtil.encryptByKey(EncryptUtil.DES3_CBC, key("DESede", 24), DATA, session)));
    }

    @Test
    public void wrongKeyAndUnsupportedAlgorithmAreReported() throws Exception {
        Session session = TestPKI.session();
        byte[] encrypted = EncryptUtil.encryptByKey(EncryptUtil.DES3_CBC, key("DESede", 24), DATA, session);
        try {
            // A different 24-byte key must not produce the data. The test accepts only a
            // PKIException with this prefix, not a wrong result returned quietly.
            EncryptUtil.decryptByKey(EncryptUtil.DES3_CBC, new JKey("DESede", "876543210FEDCBAfedcba987".getBytes()),
                    encrypted, session);
            fail("another key does not decrypt");
        } catch (PKIException e) {
            assertTrue(e.getMessage().startsWith("850201"));
        }
        try {
            // An algorithm outside the supported set is refused with its own message prefix.
            EncryptUtil.encryptByKey("AES/ECB/PKCS7Padding", key("AES", 16), DATA, session);
            fail("AES is not offered");
        } catch (PKIException e) {
            assertTrue(e.getMessage().startsWith("850916"));
        }
    }

    @Test
    public void passwordCipherRoundTripInMemoryAndOnFiles() throws Exception {
        Session session = TestPKI.session();
        byte[] encrypted = EncryptUtil.encryptByPWD(EncryptUtil.PBE_SHA1_DES, "111111", DATA, session);
        assertArrayEquals(DATA, EncryptUtil.decryptByPWD(EncryptUtil.PBE_SHA1_DES, "111111", encrypted, session));
        try {
            EncryptUtil.decryptByPWD(EncryptUtil.PBE_SHA1_DES, "222222", encrypted, session);
            fail("a wrong password does not decrypt");
        } catch (PKIException e) {
            assertTrue(e.getMessage().startsWith("850936"));
        }

        File plain = file("plain.txt", DATA);
        File enc = new File(tmp.getRoot(), "plain.enc");
        File dec = new File(tmp.getRoot(), "plain.dec");
        // The written file must equal the decoded in-memory ciphertext, so password encryption
        // gives the same bytes every time for the same password and data.
        EncryptUtil.encryptFileByPWD(EncryptUtil.PBE_SHA1_DES, "111111", plain.getPath(), enc.getPath(), 16, session);
        assertArrayEquals(Base64.decode(encrypted), Files.readAllBytes(enc.toPath()));
        EncryptUtil.decryptFileByPWD(EncryptUtil.PBE_SHA1_DES, "111111", enc.getPath(), dec.getPath(), 16, session);
        assertArrayEquals(DATA, Files.readAllBytes(dec.toPath()));
        try {
            // Among the password ciphers, this 3DES variant is refused with the
            // unsupported-algorithm prefix.
            EncryptUtil.encryptByPWD(EncryptUtil.PBE_SHA1_3DES, "111111", DATA, session);
            fail("only the DES password ciphers are offered");
        } catch (PKIException e) {
            assertTrue(e.getMessage().startsWith("850916"));
        }
    }
}
