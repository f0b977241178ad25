/*
 * Tests P7B with a two-certificate chain: a user certificate, then a self-signed root for the CA
 * key. The chain is written as DER, Base64 and a file, and read back from bytes, a whole stream, a
 * stream delivered in two parts and a file. Each time the same certificates must come back in the
 * same order. BouncyCastle must find both certificates, and an enveloped package must be refused.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.TestPKI;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.math.BigInteger;

import static org.junit.Assert.*;

public class P7BTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Compares the chains entry by entry on their DER encoding, so both the order and the exact
     * bytes must match.
     */
    private static void assertChain(X509Cert[] expected, X509Cert[] actual) throws PKIException {
        assertEquals(expected.length, actual.length);
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i].getEncoded(), actual[i].getEncoded());
        }
    }

    @Test
    public void chainIsBuiltAndParsedFromBytesBase64StreamAndFile() throws Exception {
        Session session = TestPKI.session();
        JKeyPair ca = TestPKI.rsa(session);
        JKeyPair user = TestPKI.rsa(session);
        // The root is self-signed: its subject and issuer are both TestPKI.ROOT, with serial 1,
        // signed by the CA private key.
        X509Cert[] chain = {TestPKI.issue("CN=Zhang San,O=Test Bank,C=CN", 31, user, ca),
                new X509Cert(TestPKI.cert(TestPKI.ROOT, BigInteger.ONE, ca.getPublicKey(), TestPKI.ROOT,
                        ca.getPrivateKey()))};
        P7B p7b = new P7B();
        byte[] der = p7b.generateP7bData_DER(chain);
        assertChain(chain, p7b.parseP7b(der));
        assertChain(chain, p7b.parseP7b(p7b.generateP7bData_B64(chain)));
        assertChain(chain, p7b.parseP7b(new ByteArrayInputStream(der)));
        // a stream that has only part of the data at hand, as a network stream does
        assertChain(chain, p7b.parseP7b(new SequenceInputStream(new ByteArrayInputStream(der, 0, 100),
                new ByteArrayInputStream(der, 100, der.length - 100))));
        File file = new File(tmp.getRoot(), "chain.p7b");
        p7b.generateP7bFile(chain, file.getPath());
        assertChain(chain, p7b.parseP7b(file.getPath()));
        // BouncyCastle reads the same DER as signed data and finds both certificates.
        assertEquals(2, new CMSSignedData(der).getCertificatesAndCRLs("Collection", "BC").getCertificates(null).size());

        PKCS7EnvelopedData envelope = new PKCS7EnvelopedData(session);
        // The chain's DER is enveloped with RC4 to the user certificate, so the result is a PKCS#7
        // package of the wrong content type for parseP7b.
        byte[] enveloped = envelope.generateEnvelopedDataContent(
                envelope.generateEnvelopedData(null, der, new Mechanism("RC4"), chain[0]));
        try {
            p7b.parseP7b(enveloped);
            fail("only signedData holds a chain");
        } catch (PKIException e) {
            assertTrue(e.getMessage().startsWith("850601"));
            // The cause names the content type that was found: the message ends with the
            // ENVELOPED_DATA constant.
            assertTrue(e.getCause().getMessage().endsWith(PKCS7SignedData.ENVELOPED_DATA));
        }
    }
}
