/*
 * Tests signing, re-signing and verification with PKCS7SignedData. makeSigners issues two signer
 * certificates from one CA once for the class. The generate and reSign methods return a bare
 * SignedData, so loaded wraps it into ContentInfo with generateSignedDataContent before loadDer; a
 * P7B is already a ContentInfo and is loaded as is. Verification is tried from a stream, from
 * bytes, from a precomputed hash and on the embedded content. The cases are two signers, the MAC
 * variant, changed data, an added CRL and a P7B without signers.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.pki.TestPKI;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.crl.X509CRL;
import com.lorvatix.util.pki.crl.X509CRLGenerator;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.util.Date;

import static org.junit.Assert.*;

public class PKCS7SignedDataTest {

    private static final byte[] DATA = "pay 100.00 CNY to 6222 0210 0000 1234".getBytes();
    /**
     * The SHA1 digest mechanism used for every signature here.
     */
    private static final Mechanism SHA1 = new Mechanism("SHA1");

    private static Session session;
    private static JKeyPair ca;
    private static JKeyPair user;
    private static JKeyPair second;
    private static X509Cert userCert;
    private static X509Cert secondCert;

    @BeforeClass
    public static void makeSigners() throws Exception {
        session = TestPKI.session();
        ca = TestPKI.rsa(session);
        user = TestPKI.rsa(session);
        second = TestPKI.rsa(session);
        userCert = TestPKI.issue("CN=Zhang San,O=Test Bank,C=CN", 21, user, ca);
        secondCert = TestPKI.issue("CN=Li Si,O=Test Bank,C=CN", 22, second, ca);
    }

    /** Loads a SignedData (as the generate and re-sign methods return it) or, wrap false, a ContentInfo. */
    private static PKCS7SignedData loaded(byte[] p7, boolean wrap) throws Exception {
        PKCS7SignedData signed = new PKCS7SignedData(session);
        // One PKCS7SignedData both wraps and loads, so loadDer always receives ContentInfo DER.
        signed.loadDer(wrap ? signed.generateSignedDataContent(p7) : p7);
        return signed;
    }

    private static PKCS7SignedData loaded(byte[] signedData) throws Exception {
        return loaded(signedData, true);
    }

    @Test
    public void streamVerificationChecksEverySignerAndTheSignedAttributes() throws Exception {
        // With false, DATA is supplied again to reSignSignedData and to verification, not read
        // from the packet.
        byte[] one = new PKCS7SignedData(session).generateSignedData(false, null, DATA, SHA1, user.getPrivateKey(),
                new X509Cert[]{userCert}, null);
        // Re-signing adds a second signer, and verifying the result must accept both signers.
        byte[] two = loaded(one).reSignSignedData(DATA, SHA1, second.getPrivateKey(), new X509Cert[]{secondCert}, null);
        assertTrue(loaded(two).verifyP7SignedData(new ByteArrayInputStream(DATA)));

        byte[] withMAC = new PKCS7SignedData(session).generateSignedDataWithMAC(false, null, DATA, SHA1,
                user.getPrivateKey(), new X509Cert[]{userCert}, null);
        assertTrue(loaded(withMAC).verifyP7SignedData(new ByteArrayInputStream(DATA)));
        // A clone, so the shared DATA stays unchanged.
        byte[] changed = DATA.clone();
        changed[0] ^= 1;
        // One flipped bit must give false, not an exception.
        assertFalse(loaded(withMAC).verifyP7SignedData(new ByteArrayInputStream(changed)));
    }

    @Test
    public void signingFromAStreamSignsAllOfIt() throws Exception {
        // DATA is 37 bytes, so half is 18 and the second stream holds the other 19.
        int half = DATA.length / 2;
        // SequenceInputStream joins the halves into one stream; getContent and verification both
        // compare against all 37 bytes.
        byte[] p7 = new PKCS7SignedData(session).generateSignedData(true, null,
                new SequenceInputStream(new ByteArrayInputStream(DATA, 0, half),
                        new ByteArrayInputStream(DATA, half, DATA.length - half)),
                SHA1, user.getPrivateKey(), new X509Cert[]{userCert}, null);
        assertArrayEquals(DATA, loaded(p7).getContent());
        assertTrue(loaded(p7).verifyP7SignedData(DATA));
    }

    @Test
    public void resigningAddsCrlsToAPacketThatHasNone() throws Exception {
        X509CRLGenerator gen = new X509CRLGenerator();
        gen.setIssuer(TestPKI.ROOT);
        gen.setThisUpdate(new Date(1735689600000L)); // 2025-01-01T00:00:00Z
        // 604,800,000 ms, seven days after thisUpdate.
        gen.setNextUpdate(new Date(1736294400000L));
        gen.setSignatureAlg("SHA1withRSAEncryption");
        // The CRL is signed with the CA key that issued both certificates.
        X509CRL crl = new X509CRL(gen.generateCRL(ca.getPrivateKey(), session));

        byte[] one = new PKCS7SignedData(session).generateSignedData(true, null, DATA, SHA1, user.getPrivateKey(),
                new X509Cert[]{userCert}, null);
        // This overload takes no data, because the first packet was made with true and carries its
        // content.
        byte[] two = loaded(one).reSignSignedData(SHA1, second.getPrivateKey(), new X509Cert[]{secondCert},
                new X509CRL[]{crl});
        assertTrue(loaded(two).verifyP7SignedData());
        byte[] content = new PKCS7SignedData(session).generateSignedDataContent(two);
        // Bouncy Castle must find exactly one CRL in the re-signed packet.
        assertEquals(1, new CMSSignedData(content).getCertificatesAndCRLs("Collection", "BC").getCRLs(null).size());
    }

    @Test
    public void certificateChainWithoutSignersIsNoVerifiedSignature() throws Exception {
        // The P7B holds userCert but no SignerInfo, so each verification form must return false.
        byte[] p7b = new P7B().generateP7bData_DER(new X509Cert[]{userCert});
        // Takes a SHA1 digest of DATA computed by the session.
        assertFalse(loaded(p7b, false).verifyP7SignedDataByHash(session.digest(SHA1, DATA)));
        assertFalse(loaded(p7b, false).verifyP7SignedData(new ByteArrayInputStream(DATA)));
        assertFalse(loaded(p7b, false).verifyP7SignedData(DATA));
    }
}
