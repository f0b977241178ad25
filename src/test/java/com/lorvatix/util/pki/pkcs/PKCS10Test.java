/*
 * Checks PKCS#10 request generation and loading, and the settings read from a pkibase.ini in the
 * working directory. writeConfig writes that ini and a PKCS#11 config file before any test runs,
 * and removeConfig deletes both once all tests are done. Requests made by PKCS10 are verified with
 * Bouncy Castle's PKCS10CertificationRequest and then loaded back as DER, Base64 and PEM. A
 * tampered request and an unaccepted signature algorithm must each end in a PKIException with its
 * code. configAndVersion reads the parsed settings back.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.pki.PKIBaseConfig;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.TestPKI;
import com.lorvatix.util.pki.Version;
import com.lorvatix.util.pki.api.APIVersion;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Session;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.*;

/**
 * PKCS#10 requests, and the pkibase.ini settings PKCS10.load reads (VerifyP10Signature). PKIBaseConfig
 * reads ./pkibase.ini once, when it is first used, which in this toolkit is only through PKCS10.load,
 * so the file is written before any test here runs.
 */
public class PKCS10Test {

    private static final String SUBJECT = "CN=Li Si,OU=Customers,O=Test Bank,C=CN";
    private static final File INI = new File("pkibase.ini");
    private static final File P11 = new File("target/pkibase-test/p11.cfg");

    @BeforeClass
    public static void writeConfig() throws Exception {
        // Stops the class if pkibase.ini already exists, because removeConfig would delete that
        // file and the tests would read its settings instead of these.
        assertFalse("a pkibase.ini of someone else's is in the way", INI.exists());
        // The PKCS#11 file lives under target, so its directory is created first; the ini names it
        // by absolute path, which configAndVersion compares.
        P11.getParentFile().mkdirs();
        // The name line becomes the provider name after the SunPKCS11- prefix, and slotListIndex
        // is read back as the string "1".
        write(P11, "name=TestHSM\nlibrary=/opt/hsm/libhsm.so\ndescription=test token\nslotListIndex=1\n");
        // DeviceID names the section that holds the device settings, so the [Device2] header must
        // match it. VerifyP10Signature=true is what makes loading the tampered request fail.
        write(INI, "[PKIBASE]\nVerifyP10Signature=true\nReverseDN=false\nX509CertZHEncode=UTF8String\nDeviceID=Device2\n"
                + "[Device2]\nJNILibFile=libjni.so\nP11LibFile=/opt/hsm/libhsm.so\nP11ConfigFile=" + P11.getAbsolutePath() + "\n"
                + "NoExportRSAKeyValue=rsakey\nP11Password=1234\n");
    }

    @AfterClass
    public static void removeConfig() {
        INI.delete();
        P11.delete();
    }

    /**
     * Creates or overwrites f with text in the platform default encoding.
     */
    private static void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    @Test
    public void generateAndLoadInEveryForm() throws Exception {
        Session session = TestPKI.session();
        JKeyPair pair = TestPKI.rsa(session);
        // A single challengePassword attribute, so every loaded form must report exactly one
        // attribute of that type.
        DERSet attributes = new DERSet(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword,
                new DERSet(new DERPrintableString("secret"))));
        PKCS10 p10 = new PKCS10(session);
        // The DER request is signed with SHA1_RSA and the Base64 one with SHA256_RSA, so both
        // algorithm constants are used.
        byte[] der = p10.generateCertificationRequestData_DER(PKCS10.SHA1_RSA, SUBJECT, pair.getPublicKey(),
                attributes, pair.getPrivateKey());
        byte[] b64 = p10.generateCertificationRequestData_B64(PKCS10.SHA256_RSA, SUBJECT, pair.getPublicKey(),
                attributes, pair.getPrivateKey());
        // The "BC" provider checks each signature against the public key carried in the request
        // itself.
        assertTrue(new PKCS10CertificationRequest(der).verify("BC"));
        assertTrue(new PKCS10CertificationRequest(Base64.decode(b64)).verify("BC"));
        // The Base64 request was signed with SHA256_RSA, so its signature algorithm OID must be
        // that algorithm's OID.
        assertEquals("1.2.840.113549.1.1.11",
                new PKCS10CertificationRequest(Base64.decode(b64)).getSignatureAlgorithm().getObjectId().getId());

        // Builds PEM by hand: the regex adds a newline after every 64 Base64 characters. For
        // example, 700 characters become ten full lines and one line of 60, followed by the
        // footer.
        String pem = "-----BEGIN NEW CERTIFICATE REQUEST-----\n" + new String(Base64.encode(der)).replaceAll("(.{64})", "$1\n")
                + "\n-----END NEW CERTIFICATE REQUEST-----\n";
        // load must accept raw DER, Base64 bytes and PEM text alike.
        for (byte[] form : new byte[][] {der, b64, pem.getBytes()}) {
            PKCS10 loaded = new PKCS10(session);
            loaded.load(form);
            assertEquals(SUBJECT, loaded.getSubject());
            // Compares encoded key bytes, so the key read from each form is the key the request
            // was made with.
            assertArrayEquals(pair.getPublicKey().getKey(), loaded.getPubKey().getKey());
            assertEquals(1, loaded.getAttributes().size());
            assertEquals(PKCSObjectIdentifiers.pkcs_9_at_challengePassword,
                    DERObjectIdentifier.getInstance(Attribute.getInstance(loaded.getAttributes().getObjectAt(0)).getAttrType()));
        }
    }

    @Test
    public void tamperedRequestFailsVerification() throws Exception {
        Session session = TestPKI.session();
        JKeyPair pair = TestPKI.rsa(session);
        byte[] der = new PKCS10(session).generateCertificationRequestData_DER(PKCS10.SHA1_RSA, SUBJECT,
                pair.getPublicKey(), null, pair.getPrivateKey());
        // The signature BIT STRING is the last element of a PKCS#10 request, so flipping the last
        // bit alters only signature bytes and leaves the DER parseable.
        der[der.length - 1] ^= 1;
        try {
            new PKCS10(session).load(der);
            fail("signature check is on in pkibase.ini");
        } catch (Exception e) {
            assertTrue(e instanceof PKIException);
            // Both the 850603 code and the signature-failure text must appear. The message is
            // passed as the assertion text so that a mismatch shows it.
            assertTrue(e.getMessage(), e.getMessage().startsWith("850603") && e.getMessage().contains("签名验证失败"));
        }
        try {
            // MD4withRSA is expected to be refused while generating, with code 850602.
            new PKCS10(session).generateCertificationRequestData_DER("MD4withRSA", SUBJECT, pair.getPublicKey(), null,
                    pair.getPrivateKey());
            fail();
        } catch (PKIException e) {
            assertTrue(e.getMessage().startsWith("850602"));
        }
    }

    @Test
    public void configAndVersion() throws Exception {
        assertTrue(PKIBaseConfig.isVerifyP10Signature());
        assertFalse(PKIBaseConfig.isReverseDN());
        // X509CertZHEncode=UTF8String is what turns isUseUTF8String on.
        assertTrue(PKIBaseConfig.isUseUTF8String());
        // getJniUse returns the DeviceID value, not the library file.
        assertEquals("Device2", PKIBaseConfig.getJniUse());
        assertEquals("libjni.so", PKIBaseConfig.getJniLibFile());
        assertEquals(P11.getAbsolutePath(), PKIBaseConfig.getP11Config());
        // SunPKCS11- followed by the name line of the PKCS#11 file.
        assertEquals("SunPKCS11-TestHSM", PKIBaseConfig.getP11ProviderName());
        assertEquals("1", PKIBaseConfig.getP11SlotListIndex());
        assertTrue(PKIBaseConfig.isReLoaded());
        // NoExportRSAKeyValue is rsakey, and the index is appended to it, so 3 gives rsakey3.
        assertEquals("rsakey3", PKIBaseConfig.getNoExportRSAKey(3));
        // The ini has no master key entry, so the value is null.
        assertNull(PKIBaseConfig.getMasterKeyEnc());

        // The API version is a fixed prefix, then CRLF, then Version.getVersion().
        assertEquals("CertKit-2.0.0.16\r\n" + Version.getVersion(), APIVersion.getVersion());
    }
}
