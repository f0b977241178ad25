package cfca.mobile.scap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import cfca.mobile.constant.CFCAPublicConstant.HashAlgorithm;
import cfca.mobile.constant.PKCSUtil;
import cfca.mobile.exception.CodeException;
import cfca.mobile.scap.impl.CFCAKeyDeviceImpl;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The mobile-certificate device (CfcaScap) over the soft device stand-in libKeyDeviceDriver. */
@RunWith(RobolectricTestRunner.class)
public class CfcaScapTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private CFCAKeyDevice device;
    private byte[] challenge;

    @Before
    public void setUp() throws Exception {
        device = (CFCAKeyDevice) CfcaScap.getActiveDevices(context).get(0);
        challenge = device.getChallengeCode();
    }

    /** The PIN as the secure keyboard hands it over: RC4 keyed by SHA-1 of the challenge, 1024 bytes dropped. */
    private String pin(String pin) throws Exception {
        RC4Engine rc4 = new RC4Engine();
        rc4.init(true, new KeyParameter(Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(challenge), 16)));
        byte[] out = new byte[1024 + pin.length()];
        byte[] in = Arrays.copyOf(new byte[1024], out.length);
        System.arraycopy(pin.getBytes(), 0, in, 1024, pin.length());
        rc4.processBytes(in, 0, in.length, out, 0);
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(out, 1024, out.length));
    }

    static String issue(String csr) throws Exception {
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(csr));
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        KeyPair ca = g.generateKeyPair();
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        gen.setIssuerDN(new X509Principal("CN=Test CA,C=CN"));
        gen.setSubjectDN(new X509Principal(req.getCertificationRequestInfo().getSubject().toString()));
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L * 365));
        gen.setPublicKey(req.getPublicKey());
        gen.setSignatureAlgorithm("SHA256withRSA");
        return Base64.getEncoder().encodeToString(gen.generate(ca.getPrivate(), "BC").getEncoded());
    }

    private CFCACertificate enrol() throws Exception {
        device.importX509Certificate(issue(device.createCertReq(pin("1234"), context)), context);
        return (CFCACertificate) device.getCertificates().get(0);
    }

    private static X509Certificate x509(CFCACertificate cert) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(cert.getCertEncode())));
    }

    @Test
    public void listsTheSoftDevice() throws Exception {
        List devices = CfcaScap.getActiveDevices(context);
        assertEquals(1, devices.size());
        CFCAKeyDevice d = (CFCAKeyDevice) devices.get(0);
        assertEquals("CFCA手机证书", d.getDeviceName());
        assertEquals(1, d.getDeviceType());
        assertEquals(0, d.getCertificates().size());
    }

    @Test
    public void certificateRequestIsAPkcs10SignedByTheNewKey() throws Exception {
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(
                Base64.getMimeDecoder().decode(device.createCertReq(pin("1234"), context)));
        assertTrue(req.verify());
        assertEquals("CN=CFCA@Mobile@Android@1.0,OU=Customers,O=CFCA,C=CN", req.getCertificationRequestInfo().getSubject().toString());
    }

    @Test
    public void importedCertificateIsListed() throws Exception {
        CFCACertificate cert = enrol();
        System.out.println(cert.getSubjectDN() + " / " + cert.getIssuerDN() + " " + cert.getNotBefore() + " " + cert.getNotAfter());
        CFCAKeyDevice again = (CFCAKeyDevice) CfcaScap.getActiveDevices(context).get(0);
        assertEquals(cert.getCertEncode(), ((CFCACertificate) again.getCertificates().get(0)).getCertEncode());
    }

    @Test
    public void signsWithTheCertificateKey() throws Exception {
        CFCACertificate cert = enrol();
        byte[] data = "pay 100.00 to 6222".getBytes("UTF-8");
        byte[] p1 = cert.signMessage(pin("1234"), context, data);
        Signature v = Signature.getInstance("SHA1withRSA");
        v.initVerify(x509(cert).getPublicKey());
        v.update(data);
        assertTrue(v.verify(p1));
        byte[] p7 = PKCSUtil.getPKCS7ByPKCS1(p1, HashAlgorithm.SHA1_RSA, true, data, x509(cert).getEncoded());
        CMSSignedData signed = new CMSSignedData(new ContentInfo(CMSObjectIdentifiers.signedData, ASN1Object.fromByteArray(p7)));
        SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(x509(cert), "BC"));
        assertArrayEquals(data, (byte[]) signed.getSignedContent().getContent());
    }

    @Test
    public void changedPinRefusesTheOldOne() throws Exception {
        CFCACertificate cert = enrol();
        CFCAKeyDeviceImpl impl = (CFCAKeyDeviceImpl) device;
        byte[] der = Base64.getDecoder().decode(cert.getCertEncode());
        device.changePassword(pin("1234"), pin("9876"), context);
        try {
            cert.signMessage(pin("1234"), context, new byte[] {1});
            fail();
        } catch (CodeException e) {
            assertEquals(CodeException.S_INVALID_PASSWORD, e.getCode());
        }
        assertEquals(5, impl.getDriver().getPasswordCanRetries(der));
        cert.signMessage(pin("9876"), context, new byte[] {1});
        assertEquals(6, impl.getDriver().getPasswordCanRetries(der));
    }

    @Test
    public void deletedCertificateIsGone() throws Exception {
        CFCACertificate cert = enrol();
        device.deleteCertificate(pin("1234"), context, cert);
        assertEquals(0, device.getCertificates().size());
        assertEquals(0, ((CFCAKeyDevice) CfcaScap.getActiveDevices(context).get(0)).getCertificates().size());
    }

    @Test
    public void secondKeyPairIsRefusedWhileACertificateExists() throws Exception {
        enrol();
        try {
            device.createCertReq(pin("1234"), context);
            fail();
        } catch (Exception e) {
            assertEquals(CodeException.S_CONTAINER_ISFULL, ((CodeException) e).getCode());
        }
    }
}
