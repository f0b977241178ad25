/*
 * Tests CMSSignedDataCFCA signing and verification with one RSA user key and a certificate for it
 * issued once by a throwaway CA. Packages are written through the toolkit's file, byte and stream
 * outputs and read back through its loaders. Most results are also checked against BouncyCastle's
 * own CMSSignedData so the output is standard CMS. The tests cover attached and detached content,
 * packages without a signer or without the signer certificate, and a signing time that falls
 * inside or outside the certificate's validity.
 */
package com.lorvatix.util.pki.cms;

import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.TestPKI;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Date;
import java.util.Hashtable;

import static org.junit.Assert.*;

public class CMSSignedDataCFCATest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so the file written in
     * the attached test never leaks into another run.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] DATA = "order 42: 3 x gold bar".getBytes();

    /**
     * These three fields are set once by makeSigner before any test runs and are shared by all
     * tests, while each test builds its own CMSSignedDataCFCA instances.
     */
    private static Session session;
    private static JKeyPair user;
    private static X509Cert userCert;

    @BeforeClass
    public static void makeSigner() throws Exception {
        session = TestPKI.session();
        // The CA pair only signs the user certificate (serial 41); its own certificate is never
        // put into a package.
        JKeyPair ca = TestPKI.rsa(session);
        user = TestPKI.rsa(session);
        userCert = TestPKI.issue("CN=Wang Wu,O=Test Bank,C=CN", 41, user, ca);
    }

    /**
     * Returns a new instance on each call, with one SHA256withRSAEncryption signer and the
     * signer's certificate added, so no test sees another test's package state.
     */
    private static CMSSignedDataCFCA signer() throws Exception {
        CMSSignedDataCFCA cms = new CMSSignedDataCFCA(session);
        cms.AddSigner(user.getPrivateKey(), userCert, new Mechanism("SHA256withRSAEncryption"));
        cms.AddCert(userCert);
        return cms;
    }

    @Test
    public void attachedSignatureIsVerifiedByTheToolkitAndBouncyCastle() throws Exception {
        CMSSignedDataCFCA cms = signer();
        // The content is embedded here: getContent on the reader returns DATA, and BouncyCastle
        // parses the bytes without being handed the content separately.
        cms.Generate(DATA, true, true);
        File file = new File(tmp.getRoot(), "signed.p7");
        cms.GetSignedDataForFile(file.getPath());

        CMSSignedDataCFCA reader = new CMSSignedDataCFCA(session);
        reader.load(file.getPath());
        assertTrue(reader.verify());
        assertArrayEquals(DATA, reader.getContent());

        // BouncyCastle checks the same package on its own, using the JCA form of the user
        // certificate and the "BC" provider.
        CMSSignedData bc = new CMSSignedData(cms.GetSignedDataForByte());
        SignerInformation info = (SignerInformation) bc.getSignerInfos().getSigners().iterator().next();
        assertTrue(info.verify(Parser.convertX509Cert(userCert), "BC"));
    }

    @Test
    public void detachedSignatureChecksTheContentWithAndWithoutSignedAttributes() throws Exception {
        byte[] changed = "order 42: 9 x gold bar".getBytes();
        for (boolean attributes : new boolean[]{true, false}) {
            CMSSignedDataCFCA cms = signer();
            cms.Generate(DATA, false, attributes, true);
            CMSSignedDataCFCA reader = new CMSSignedDataCFCA(session);
            reader.load(cms.GetSignedDataForInputStream());
            assertTrue(reader.verify(DATA));
            assertFalse(reader.verify(changed));
            assertTrue(reader.verify(DATA, new X509Cert[]{userCert}));
            // The stream overload of verify returns the signer's certificate on success and null
            // when the content was changed, as the next line expects.
            assertEquals(userCert.getSubject(), reader.verify(new ByteArrayInputStream(DATA)).getSubject());
            assertNull(reader.verify(new ByteArrayInputStream(changed)));
            // Because the package is detached, BouncyCastle is given the original bytes as a
            // separate CMSProcessableByteArray.
            CMSSignedData bc = new CMSSignedData(new CMSProcessableByteArray(DATA), cms.GetSignedDataForByte());
            SignerInformation info = (SignerInformation) bc.getSignerInfos().getSigners().iterator().next();
            assertEquals(attributes, info.getSignedAttributes() != null);
            assertTrue(info.verify(Parser.convertX509Cert(userCert), "BC"));
        }
        // Repeats the stream check on a package loaded from a byte array rather than an
        // InputStream, covering the other loader.
        CMSSignedDataCFCA cms = signer();
        cms.Generate(DATA, false, true, true);
        CMSSignedDataCFCA reader = new CMSSignedDataCFCA(session);
        reader.load(cms.GetSignedDataForByte());
        assertEquals(userCert.getSubject(), reader.verify(new ByteArrayInputStream(DATA)).getSubject());
        assertNull(reader.verify(new ByteArrayInputStream(changed)));
    }

    @Test
    public void packageWithoutSignersOrWithoutTheSignerCertificateIsNotVerified() throws Exception {
        // This package carries a certificate but no signer, and both verify overloads must then
        // answer false instead of passing with nothing to check.
        CMSSignedDataCFCA unsigned = new CMSSignedDataCFCA(session);
        unsigned.AddCert(userCert);
        unsigned.Generate(DATA, true, true);
        CMSSignedDataCFCA reader = new CMSSignedDataCFCA(session);
        reader.load(unsigned.GetSignedDataForByte());
        assertFalse(reader.verify());
        assertFalse(reader.verify(DATA, new Hashtable(), new Hashtable(), true));

        CMSSignedDataCFCA noCert = new CMSSignedDataCFCA(session);
        noCert.AddSigner(user.getPrivateKey(), userCert, new Mechanism("SHA256withRSAEncryption"));
        noCert.Generate(DATA, true, true);
        reader = new CMSSignedDataCFCA(session);
        reader.load(noCert.GetSignedDataForByte());
        assertFalse(reader.verify());
        assertNull(reader.verify(new ByteArrayInputStream(DATA)));
        assertTrue(reader.verify(new X509Cert[]{userCert}));
    }

    @Test
    public void signingTimeMustFallInsideTheCertificateValidity() throws Exception {
        // One day is 86,400,000 ms. The first time lies one day after the start of the
        // certificate's validity and the second one day after its end, so only the first should
        // verify.
        Date[] times = {new Date(TestPKI.NOT_BEFORE.getTime() + 86400000L),
                new Date(TestPKI.NOT_AFTER.getTime() + 86400000L)};
        for (int i = 0; i < times.length; i++) {
            Hashtable attrs = new Hashtable();
            // The signing time goes into the signed attribute table given to AddSigner. The key
            // and content are the same in both rounds, so only this time changes the verdict.
            attrs.put(CMSAttributes.signingTime,
                    new Attribute(CMSAttributes.signingTime, new DERSet(new Time(times[i]))));
            CMSSignedDataCFCA cms = new CMSSignedDataCFCA(session);
            cms.AddSigner(user.getPrivateKey(), userCert, new Mechanism("SHA1withRSAEncryption"),
                    new AttributeTable(attrs), null);
            cms.AddCert(userCert);
            cms.Generate(DATA, true, true);
            CMSSignedDataCFCA reader = new CMSSignedDataCFCA(session);
            reader.load(cms.GetSignedDataForByte());
            assertEquals(i == 0, reader.verify());
        }
    }
}
