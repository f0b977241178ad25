/*
 * Tests enveloping with PKCS7EnvelopedData: for one or two recipients, opening with a recipient's
 * certificate and private key, and parsing by Bouncy Castle's CMSEnvelopedData. makeRecipients
 * creates one session, a CA key pair and certificates for alice and bob once, and every test
 * reuses them. Envelopes are made in two steps, generateEnvelopedData and then
 * generateEnvelopedDataContent to wrap them as ContentInfo. open reads one back through load and
 * getContent. Failure cases check error codes for a non-recipient, a wrong key and a missing
 * recipient. The sign-and-envelope methods are tested last.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.TestPKI;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.util.Iterator;

import static org.junit.Assert.*;

public class PKCS7EnvelopedDataTest {

    private static final byte[] DATA = "transfer 5,000.00 CNY to 6222 0210 0000 1234".getBytes();

    /**
     * Set once in makeRecipients and shared by all tests, which only read them.
     */
    private static Session session;
    private static JKeyPair alice;
    private static JKeyPair bob;
    private static X509Cert aliceCert;
    private static X509Cert bobCert;

    @BeforeClass
    public static void makeRecipients() throws Exception {
        session = TestPKI.session();
        JKeyPair ca = TestPKI.rsa(session);
        alice = TestPKI.rsa(session);
        bob = TestPKI.rsa(session);
        // Distinct serials, 21 and 22, so a RecipientInfo can be matched to its certificate by
        // serial number, as the Bouncy Castle check does.
        aliceCert = TestPKI.issue("CN=Alice,O=Test Bank,C=CN", 21, alice, ca);
        bobCert = TestPKI.issue("CN=Bob,O=Test Bank,C=CN", 22, bob, ca);
    }

    /**
     * Fixed 8-byte IV, the block size of DES, DESede and RC2; AES CBC gets its own 16-byte IV.
     */
    private static Mechanism cbc(String type) {
        CBCParam iv = new CBCParam();
        iv.setIv(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        return new Mechanism(type, iv);
    }

    /**
     * A new reader per call, so nothing loaded from one envelope carries into the next.
     */
    private static byte[] open(byte[] contentInfo, X509Cert cert, JKeyPair pair) throws PKIException {
        PKCS7EnvelopedData reader = new PKCS7EnvelopedData(session);
        reader.load(contentInfo);
        return reader.getContent(cert, pair.getPrivateKey());
    }

    @Test
    public void envelopeForOneRecipientWithEachCipher() throws Exception {
        CBCParam iv16 = new CBCParam();
        iv16.setIv(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        // Nine mechanisms: DESede and DES in CBC and ECB, RC4, RC2 in CBC and ECB, and AES in CBC
        // and ECB. Only the CBC ones carry an IV.
        Mechanism[] mechanisms = {cbc("DESede/CBC/PKCS7Padding"), cbc("DES/CBC/PKCS7Padding"),
                new Mechanism("DESede/ECB/PKCS7Padding"), new Mechanism("DES/ECB/PKCS7Padding"), new Mechanism("RC4"),
                cbc("RC2/CBC/PKCS7Padding"), new Mechanism("RC2/ECB/PKCS7Padding"),
                new Mechanism("AES/CBC/PKCS7Padding", iv16), new Mechanism("AES/ECB/PKCS7Padding")};
        for (Mechanism mech : mechanisms) {
            PKCS7EnvelopedData envelope = new PKCS7EnvelopedData(session);
            // This overload takes the recipient certificate directly instead of through
            // addRecipient.
            byte[] ed = envelope.generateEnvelopedData(PKCS7SignedData.DATA, DATA, mech, aliceCert);
            byte[] p7 = envelope.generateEnvelopedDataContent(ed);
            // The mechanism type is the assertion message, so a failure names the cipher.
            assertArrayEquals(mech.getMechanismType(), DATA, open(p7, aliceCert, alice));
            // getEnvelopedDataFromContentInfo must undo generateEnvelopedDataContent byte for
            // byte.
            assertArrayEquals(ed, envelope.getEnvelopedDataFromContentInfo(p7));
        }
    }

    @Test
    public void envelopeForTwoRecipientsOpensForEachAndForBouncyCastle() throws Exception {
        PKCS7EnvelopedData envelope = new PKCS7EnvelopedData(session);
        // Recipients are added before generating, so the generate call passes no certificate.
        envelope.addRecipient(aliceCert);
        envelope.addRecipient(bobCert);
        byte[] p7 = envelope.generateEnvelopedDataContent(
                envelope.generateEnvelopedData(null, DATA, cbc("DESede/CBC/PKCS7Padding")));
        assertArrayEquals(DATA, open(p7, aliceCert, alice));
        assertArrayEquals(DATA, open(p7, bobCert, bob));

        // Bouncy Castle must parse the same bytes and find one RecipientInfo per added
        // certificate.
        RecipientInformationStore recipients = new CMSEnvelopedData(p7).getRecipientInfos();
        assertEquals(2, recipients.size());
        for (Iterator it = recipients.getRecipients().iterator(); it.hasNext();) {
            RecipientInformation r = (RecipientInformation) it.next();
            // Each recipient is identified by serial number: 21 selects alice, anything else bob.
            JKeyPair owner = r.getRID().getSerialNumber().equals(aliceCert.getSerialNumber()) ? alice : bob;
            // Converts the toolkit key to a JCE key so Bouncy Castle can unwrap the content key
            // itself.
            assertArrayEquals(DATA, r.getContent(Parser.convertPrivateKey(owner.getPrivateKey()), "BC"));
        }
    }

    @Test
    public void rsaRecipientCertifiedByAnEcAuthorityGetsAnRsaWrappedKey() throws Exception {
        // The EC key pair only signs carol's certificate; the certified key is bob's RSA public
        // key.
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", "BC");
        ec.initialize(256);
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(23));
        gen.setIssuerDN(new X509Name(TestPKI.ROOT));
        gen.setSubjectDN(new X509Name("CN=Carol,O=Test Bank,C=CN"));
        gen.setNotBefore(TestPKI.NOT_BEFORE);
        gen.setNotAfter(TestPKI.NOT_AFTER);
        gen.setPublicKey(Parser.convertPublicKey(bob.getPublicKey()));
        gen.setSignatureAlgorithm("SHA256WithECDSA");
        // Encodes Bouncy Castle's certificate and reads it into the toolkit's X509Cert.
        X509Cert carolCert = new X509Cert(gen.generate(ec.generateKeyPair().getPrivate(), "BC").getEncoded());

        PKCS7EnvelopedData envelope = new PKCS7EnvelopedData(session);
        envelope.addRecipient(carolCert);
        byte[] p7 = envelope.generateEnvelopedDataContent(
                envelope.generateEnvelopedData(null, DATA, cbc("DESede/CBC/PKCS7Padding")));
        // carolCert holds bob's public key, so bob's private key opens the envelope.
        assertArrayEquals(DATA, open(p7, carolCert, bob));
        RecipientInformation r = (RecipientInformation) new CMSEnvelopedData(p7).getRecipientInfos().getRecipients()
                .iterator().next();
        // The content key must be wrapped with RSA, which follows the certified key and not the
        // certificate's ECDSA signature.
        assertEquals(PKCSObjectIdentifiers.rsaEncryption.getId(), r.getKeyEncryptionAlgOID());
    }

    @Test
    public void wrongRecipientOrKeyIsRefused() throws Exception {
        PKCS7EnvelopedData envelope = new PKCS7EnvelopedData(session);
        envelope.addRecipient(aliceCert);
        byte[] p7 = envelope.generateEnvelopedDataContent(
                envelope.generateEnvelopedData(null, DATA, cbc("DESede/CBC/PKCS7Padding")));
        try {
            open(p7, bobCert, bob);
            fail("Bob is not a recipient");
        } catch (PKIException e) {
            // Both the outer code and the cause's code are checked.
            assertTrue(e.getMessage().startsWith("850624"));
            assertTrue(e.getCause().getMessage().startsWith("850634"));
        }
        try {
            // alice's certificate matches a recipient, but bob's key cannot unwrap her content
            // key; the cause carries 850201.
            open(p7, aliceCert, bob);
            fail("Bob's key does not unwrap Alice's session key");
        } catch (PKIException e) {
            assertTrue(e.getCause().getMessage().startsWith("850201"));
        }
        try {
            // No certificate is added and none is passed, so generation fails with 850619.
            new PKCS7EnvelopedData(session).generateEnvelopedData(null, DATA, new Mechanism("RC4"));
            fail("an envelope needs a recipient");
        } catch (PKIException e) {
            assertTrue(e.getMessage().startsWith("850619"));
        }
    }

    @Test
    public void signAndEnvelopeIsOpenedAndItsSignatureChecked() throws Exception {
        PKCS7EnvelopedData envelope = new PKCS7EnvelopedData(session);
        // One call signs with alice's key and certificate and envelopes the result for bobCert.
        byte[] ed = envelope.generateSignAndEnvDataExtendCryptAPI(PKCS7SignedData.DATA, DATA,
                CMSSignedDataGenerator.DIGEST_SHA1, cbc("DESede/CBC/PKCS7Padding"), alice.getPrivateKey(), aliceCert,
                bobCert);
        PKCS7EnvelopedData reader = new PKCS7EnvelopedData(session);
        // generateCryptoAPISignAndEnvContent wraps the result as the ContentInfo that load
        // expects.
        reader.load(envelope.generateCryptoAPISignAndEnvContent(ed));
        assertArrayEquals(DATA, reader.getContentExtendCryptoAPI(bobCert, bob.getPrivateKey()));
        // The overload without a certificate also opens the envelope with bob's key alone.
        assertArrayEquals(DATA, reader.getContentExtendCryptoAPI(bob.getPrivateKey()));
        // Loading an RC2 envelope into the same reader replaces what the first load read.
        reader.load(envelope.generateCryptoAPISignAndEnvContent(envelope.generateSignAndEnvDataExtendCryptAPI(
                PKCS7SignedData.DATA, DATA, CMSSignedDataGenerator.DIGEST_SHA1, cbc("RC2/CBC/PKCS7Padding"),
                alice.getPrivateKey(), aliceCert, bobCert)));
        assertArrayEquals(DATA, reader.getContentExtendCryptoAPI(bobCert, bob.getPrivateKey()));
        try {
            // alice only signed, so opening with her certificate fails with cause code 850639.
            reader.getContentExtendCryptoAPI(aliceCert, alice.getPrivateKey());
            fail("Alice signed but is not the recipient");
        } catch (PKIException e) {
            assertTrue(e.getCause().getMessage().startsWith("850639"));
        }
    }
}
