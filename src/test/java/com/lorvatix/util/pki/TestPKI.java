/*
 * Shared helpers for the toolkit tests. session initializes JCrypto for the JSOFT_LIB library and
 * opens a session, and rsa makes a 1024-bit pair. cert builds a signed DER X.509 v3 certificate
 * with the Bouncy Castle generator after turning toolkit keys into JCA keys through Parser. issue
 * wraps a certificate from ROOT in X509Cert, and keyId hashes a public key. cert asks for the
 * provider named BC, so that provider must be registered before it runs.
 */
package com.lorvatix.util.pki;

import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/** Keys and certificates the toolkit tests make for themselves. */
public final class TestPKI {

    /**
     * Every certificate cert makes gets this same validity window, whatever the current time.
     */
    public static final Date NOT_BEFORE = new Date(1704067200000L); // 2024-01-01T00:00:00Z
    public static final Date NOT_AFTER = new Date(2019686400000L);  // 2034-01-01T00:00:00Z
    /** Issuer of the certificates {@link #issue} makes. */
    public static final String ROOT = "CN=Test Root,O=Test Bank,C=CN";

    /**
     * Only static helpers; no instances are made.
     */
    private TestPKI() {
    }

    public static Session session() throws PKIException {
        JCrypto crypto = JCrypto.getInstance();
        // Each call initializes again before opening the session on the same library name.
        crypto.initialize("JSOFT_LIB", null);
        return crypto.openSession("JSOFT_LIB");
    }

    public static JKeyPair rsa(Session session) throws PKIException {
        return session.generateKeyPair(new Mechanism("RSA"), 1024);
    }

    /** DER certificate for subjectKey signed with issuerKey (SHA256withRSA), with the given extension values. */
    public static byte[] cert(String subject, BigInteger serial, JKey subjectKey, String issuer, JKey issuerKey,
            Map<String, byte[]> extensions, Set<String> critical) throws Exception {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(serial);
        gen.setIssuerDN(new X509Name(issuer));
        gen.setSubjectDN(new X509Name(subject));
        gen.setNotBefore(NOT_BEFORE);
        gen.setNotAfter(NOT_AFTER);
        // Toolkit keys are turned into JCA keys for the generator.
        gen.setPublicKey(Parser.convertPublicKey(subjectKey));
        // The fixed algorithm needs issuerKey to be an RSA private key.
        gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
        for (Map.Entry<String, byte[]> e : extensions.entrySet()) {
            // Keys are OIDs and values are already-encoded extension values; an extension is
            // critical only if its OID is in critical, and OIDs in critical without a value are
            // ignored.
            gen.addExtension(e.getKey(), critical.contains(e.getKey()), e.getValue());
        }
        return gen.generate(Parser.convertPrivateKey(issuerKey), "BC").getEncoded();
    }

    public static byte[] cert(String subject, BigInteger serial, JKey subjectKey, String issuer, JKey issuerKey)
            throws Exception {
        return cert(subject, serial, subjectKey, issuer, issuerKey, Collections.<String, byte[]>emptyMap(),
                Collections.<String>emptySet());
    }

    /** Certificate for holder's public key, issued by ROOT with ca's private key. */
    public static X509Cert issue(String subject, long serial, JKeyPair holder, JKeyPair ca) throws Exception {
        // The issuer is always ROOT; the subject of ca is not checked against it.
        return new X509Cert(cert(subject, BigInteger.valueOf(serial), holder.getPublicKey(), ROOT, ca.getPrivateKey()));
    }

    /** SHA-1 of the public key's bit string (RFC 5280 key identifier, method 1). */
    public static byte[] keyId(JKey publicKey) throws Exception {
        SubjectPublicKeyInfo spki = Parser.key2SPKI(publicKey);
        // Only the contents of the key's bit string are hashed, not the algorithm identifier or
        // the outer structure.
        return MessageDigest.getInstance("SHA-1").digest(spki.getPublicKeyData().getBytes());
    }
}
