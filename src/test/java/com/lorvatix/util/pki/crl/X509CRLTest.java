/*
 * Tests building, signing, parsing and checking an X.509 CRL. The first test sets the issuer,
 * update times, signature algorithm, two revoked serials, a CRL number and an authority key
 * identifier, and signs with a CA key. It then reads the bytes back through X509CRL and checks the
 * fields, the signature, revocation lookups and both extensions. The JDK's CertificateFactory must
 * accept the same bytes. The second test calls generateCRL as fields are set one by one and checks
 * the error code at each stage.
 */
package com.lorvatix.util.pki.crl;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.TestPKI;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.extension.AuthorityKeyIdentifierExt;
import com.lorvatix.util.pki.extension.CRLNumberExt;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.util.Date;

import static org.junit.Assert.*;

public class X509CRLTest {

    private static final String CA = "CN=Test CA,O=Test Bank,C=CN";

    @Test
    public void generateParseAndCheckRevocation() throws Exception {
        Session session = TestPKI.session();
        JKeyPair ca = TestPKI.rsa(session);
        Date thisUpdate = new Date(1735689600000L); // 2025-01-01T00:00:00Z
        // 7 × 24 × 3600 × 1000 = 604,800,000 ms, so nextUpdate is exactly seven days after
        // thisUpdate.
        Date nextUpdate = new Date(thisUpdate.getTime() + 7L * 24 * 3600 * 1000);

        X509CRLGenerator gen = new X509CRLGenerator();
        gen.setIssuer(CA);
        gen.setThisUpdate(thisUpdate);
        gen.setNextUpdate(nextUpdate);
        gen.setSignatureAlg("SHA1withRSAEncryption");
        gen.addRevokeCert("0A1B2C", thisUpdate);
        // The second entry (serial 77) also carries the key-compromise reason.
        gen.addRevokeCert(BigInteger.valueOf(77), thisUpdate, X509CRLGenerator.KEY_COMPROMISE);
        CRLNumberExt number = new CRLNumberExt();
        number.SetCRLNumber(BigInteger.valueOf(500));
        gen.addExtension(number);
        AuthorityKeyIdentifierExt aki = new AuthorityKeyIdentifierExt(ca.getPublicKey());
        aki.setAuthorityCertIssuer("CN=Root,O=Test Bank,C=CN");
        aki.setAuthorityCertSerialNumber(BigInteger.valueOf(8888));
        gen.addExtension(aki);
        byte[] der = gen.generateCRL(ca.getPrivateKey(), session);

        X509CRL crl = new X509CRL(new ByteArrayInputStream(der));
        // Re-encoding the parsed CRL must give back exactly the generated bytes.
        assertArrayEquals(der, crl.getEncoded());
        assertEquals(CA, crl.getIssuer());
        assertEquals(thisUpdate, crl.getThisUpdate());
        assertEquals(nextUpdate, crl.getNextUpdate());
        assertEquals(2, crl.getVersion());
        assertEquals("SHA1withRSAEncryption", crl.getSignatureAlgName());
        assertTrue(crl.verify(ca.getPublicKey(), session));
        // A key from a fresh, unrelated pair must not verify the signature.
        assertFalse(crl.verify(TestPKI.rsa(session).getPublicKey(), session));

        assertTrue(crl.isRevoke("0a1b2c"));
        assertTrue(crl.isRevoke(BigInteger.valueOf(0x0A1B2C)));
        assertFalse(crl.isRevoke(BigInteger.valueOf(78)));
        JKeyPair user = TestPKI.rsa(session);
        // Certificates are looked up by serial, so two certificates with the same issuer and key
        // differ only in being listed (77) or not (78).
        assertTrue(crl.isRevoke(new X509Cert(TestPKI.cert("CN=Revoked,C=CN", BigInteger.valueOf(77),
                user.getPublicKey(), CA, ca.getPrivateKey()))));
        assertFalse(crl.isRevoke(new X509Cert(TestPKI.cert("CN=Valid,C=CN", BigInteger.valueOf(78),
                user.getPublicKey(), CA, ca.getPrivateKey()))));

        AuthorityKeyIdentifierExt read = crl.getAuthorityKeyIdentifierExt();
        assertArrayEquals(TestPKI.keyId(ca.getPublicKey()), read.getKeyIdentifier());
        assertEquals("CN=Root,O=Test Bank,C=CN", read.getAuthorityCertIssuer());
        assertEquals(BigInteger.valueOf(8888), read.getAuthorityCertSerialNumber());
        // Reads the CRL number straight from the BouncyCastle structure. Its value is an OCTET
        // STRING holding a DER INTEGER, which is why the octets are parsed again to reach 500.
        X509Extension crlNumber = crl.getCertificateList().getTBSCertList().getExtensions().getExtension(X509Extensions.CRLNumber);
        assertFalse(crlNumber.isCritical());
        assertEquals(BigInteger.valueOf(500),
                ((DERInteger) new ASN1InputStream(crlNumber.getValue().getOctets()).readObject()).getValue());

        // a standard CRL: the JDK reads and verifies it too
        java.security.cert.X509CRL jdk = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509")
                .generateCRL(new ByteArrayInputStream(der));
        // JDK verify throws on a bad signature, so no assertion is needed for it.
        jdk.verify(Parser.convertPublicKey(ca.getPublicKey()));
        assertEquals(2, jdk.getRevokedCertificates().size());
    }

    @Test
    public void generatorRefusesIncompleteInput() throws Exception {
        Session session = TestPKI.session();
        JKeyPair ca = TestPKI.rsa(session);
        X509CRLGenerator gen = new X509CRLGenerator();
        // Each call fails on the first field still missing: with nothing set the code is 850403,
        // once the issuer is set it is 850413, and once thisUpdate is set it is 850404.
        assertCode("850403", gen, ca, session);
        gen.setIssuer(CA);
        assertCode("850413", gen, ca, session);
        gen.setThisUpdate(new Date());
        assertCode("850404", gen, ca, session);
        try {
            // An unsupported algorithm is refused by the setter itself, not later at generation.
            gen.setSignatureAlg("MD4withRSA");
            fail();
        } catch (PKIException e) {
            assertTrue(e.getMessage().startsWith("850400"));
        }
        // A CRLNumberExt whose number was never set is refused when it is added.
        CRLNumberExt empty = new CRLNumberExt();
        try {
            gen.addExtension(empty);
            fail();
        } catch (PKIException e) {
            assertTrue(e.getMessage().startsWith("850410"));
        }
    }

    /**
     * Fails unless generateCRL throws with a message that begins with the given code. The full
     * message is shown if the prefix is wrong.
     */
    private static void assertCode(String code, X509CRLGenerator gen, JKeyPair ca, Session session) {
        try {
            gen.generateCRL(ca.getPrivateKey(), session);
            fail(code);
        } catch (PKIException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(code));
        }
    }
}
