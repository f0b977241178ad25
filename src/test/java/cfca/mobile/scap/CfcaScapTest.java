/*
 * Exercises the device returned by CfcaScap.getActiveDevices under Robolectric, with each test
 * starting in setUp from the first active device and its challenge code. Every PIN is encrypted
 * against that challenge before a device call. enrol chains request creation, a POST to a local
 * HTTP endpoint and certificate import, so each test that needs a certificate calls it first.
 * Signatures are read back with Bouncy Castle, the PKCS#7 forms through a reflective call. The
 * later tests check that a changed PIN refuses the old one and that a second key pair is refused.
 */
package cfca.mobile.scap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import cfca.mobile.constant.CFCAPublicConstant.HashAlgorithm;
import cfca.mobile.constant.CFCAPublicConstant.SignatureType;
import cfca.mobile.constant.PKCSUtil;
import cfca.mobile.exception.CodeException;
import cfca.mobile.scap.impl.CFCAKeyDeviceImpl;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BankServer;

/** The mobile-certificate device (CfcaScap) over the device stand-in libKeyDeviceDriver, certificates from the bank's server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CfcaScapTest {
    /**
     * The subject DN that the request and the issued certificate must carry, compared in its
     * string form, so attribute order and spacing matter.
     */
    private static final String SUBJECT = "CN=CFCA@Mobile@Android@1.0,OU=Customers,O=CFCA,C=CN";
    private final Context context = RuntimeEnvironment.getApplication();
    private CFCAKeyDevice device;
    /**
     * Read once per test in setUp; pin() keys every PIN of that test with it.
     */
    private byte[] challenge;

    @Before
    public void setUp() throws Exception {
        // The first entry is taken; listsTheActiveDevice checks that there is exactly one.
        device = (CFCAKeyDevice) CfcaScap.getActiveDevices(context).get(0);
        challenge = device.getChallengeCode();
    }

    /** The PIN as the secure keyboard hands it over: RC4 keyed by SHA-1 of the challenge, 1024 bytes dropped. */
    public static String encryptPin(byte[] challenge, String pin) throws Exception {
        RC4Engine rc4 = new RC4Engine();
        // SHA-1 yields 20 bytes; the first 16 become the 128-bit RC4 key.
        rc4.init(true, new KeyParameter(Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(challenge), 16)));
        // 1024 zero bytes, then room for the PIN: for "1234" the buffer is 1028 bytes and the PIN
        // sits at 1024 to 1027, so it meets the keystream only after its first 1024 bytes.
        byte[] in = Arrays.copyOf(new byte[1024], 1024 + pin.length());
        // Lengths are counted in chars, so the PIN must be one byte per character in the default
        // charset, as the digits used here are.
        System.arraycopy(pin.getBytes(), 0, in, 1024, pin.length());
        rc4.processBytes(in, 0, in.length, in, 0);
        // Only the bytes after 1024, the encrypted PIN, are Base64-encoded; the encrypted zeros
        // are dropped.
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(in, 1024, in.length));
    }

    private String pin(String pin) throws Exception {
        return encryptPin(challenge, pin);
    }

    /** The certificate the bank's server stand-in issues for the request. */
    private static String issue(String csr) throws Exception {
        BankServer.start();
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8088/pmbweb1/CertDownload.do").openConnection();
        // setDoOutput(true) makes the connection send a POST whose body is the Base64 request
        // text.
        http.setDoOutput(true);
        http.getOutputStream().write(csr.getBytes());
        // The whole response body is returned as text for importX509Certificate to parse.
        return new String(http.getInputStream().readAllBytes());
    }

    private CFCACertificate enrol() throws Exception {
        // Every enrolled certificate uses PIN "1234", which the signing tests repeat.
        device.importX509Certificate(issue(device.createCertReq(pin("1234"), context)), context);
        return (CFCACertificate) device.getCertificates().get(0);
    }

    private static X509Certificate x509(CFCACertificate cert) throws Exception {
        // The plain Base64 decoder rejects line breaks, so getCertEncode must give unwrapped
        // Base64; the request is read below with the MIME decoder, which tolerates them.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(cert.getCertEncode())));
    }

    /** SHA-1 of the challenge gives the PIN's 16-byte RC4 key; the challenge fills it. */
    @Test
    public void theChallengeIsAsLongAsThePinKey() {
        assertEquals(16, challenge.length);
    }

    /** A bare RSA key (PKCS#1) behind PKCSUtil's header for its size is the key's SubjectPublicKeyInfo. */
    @Test
    public void publicKeyHeadersMakeTheKeysSubjectPublicKeyInfo() throws Exception {
        byte[][] headers = {PKCSUtil.CERT_1024_HEADER, PKCSUtil.CERT_2048_HEADER};
        for (int i = 0; i < headers.length; i++) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // 1024 << i gives 1024 bits for CERT_1024_HEADER and 2048 for CERT_2048_HEADER.
            generator.initialize(1024 << i);
            byte[] spki = generator.generateKeyPair().getPublic().getEncoded();
            // The bit string of the SubjectPublicKeyInfo holds the bare PKCS#1 key, without the
            // algorithm identifier or the outer tags and lengths.
            byte[] bare = new SubjectPublicKeyInfo((ASN1Sequence) ASN1Object.fromByteArray(spki)).getPublicKeyData().getBytes();
            byte[] rebuilt = Arrays.copyOf(headers[i], headers[i].length + bare.length);
            System.arraycopy(bare, 0, rebuilt, headers[i].length, bare.length);
            // Header plus bare key must equal the full encoding byte for byte, so each header
            // carries every byte ahead of the key for exactly that key size.
            assertArrayEquals(spki, rebuilt);
        }
    }

    @Test
    public void listsTheActiveDevice() throws Exception {
        List devices = CfcaScap.getActiveDevices(context);
        assertEquals(1, devices.size());
        CFCAKeyDevice d = (CFCAKeyDevice) devices.get(0);
        assertEquals("CFCA手机证书", d.getDeviceName());
        assertEquals(1, d.getDeviceType());
        // A fresh device holds no certificate, which is why each test that needs one enrols
        // itself.
        assertEquals(0, d.getCertificates().size());
    }

    @Test
    public void certificateRequestIsAPkcs10SignedByTheNewKey() throws Exception {
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(
                Base64.getMimeDecoder().decode(device.createCertReq(pin("1234"), context)));
        // The signature checks against the public key the request carries, so the request was
        // signed by the newly made key.
        assertTrue(request.verify("BC"));
        assertEquals(SUBJECT, request.getCertificationRequestInfo().getSubject().toString());
        assertEquals("RSA", request.getPublicKey("BC").getAlgorithm());
    }

    @Test
    public void issuedCertificateIsImportedAndListed() throws Exception {
        CFCACertificate cert = enrol();
        assertEquals(SUBJECT, cert.getSubjectDN());
        // The issuer DN is the failure message, so a mismatch shows what was issued.
        assertTrue(cert.getIssuerDN(), cert.getIssuerDN().contains("CN=Security Test CA"));
        assertTrue(cert.getNotBefore().before(new Date()) && cert.getNotAfter().after(new Date()));
        assertEquals(x509(cert).getSerialNumber(), cert.getSerialNumber());
        // A fresh lookup still lists the imported certificate, so the import outlives the device
        // object.
        CFCAKeyDevice again = (CFCAKeyDevice) CfcaScap.getActiveDevices(context).get(0);
        assertEquals(cert.getCertEncode(), ((CFCACertificate) again.getCertificates().get(0)).getCertEncode());
    }

    /** signMessage in a PKCS#7 form (the implementation's overload that the PKCS#1 form calls), read as CMS. */
    private CMSSignedData pkcs7(CFCACertificate cert, byte[] data, SignatureType type) throws Exception {
        // getDeclaredMethod searches only the runtime class of the certificate, and setAccessible
        // allows the call when the overload is not public.
        Method sign = cert.getClass().getDeclaredMethod("signMessage", String.class, Context.class, byte[].class,
                HashAlgorithm.class, SignatureType.class);
        sign.setAccessible(true);
        byte[] p7 = (byte[]) sign.invoke(cert, pin("1234"), context, data, HashAlgorithm.SHA1_RSA, type);
        // The bytes are wrapped as the content of a signedData ContentInfo, so they are the
        // SignedData structure without that outer wrapper.
        ContentInfo info = new ContentInfo(CMSObjectIdentifiers.signedData, ASN1Object.fromByteArray(p7));
        // The attached form carries the data; the detached form is given it through
        // CMSProcessableByteArray so the signature can be checked against it.
        return type == SignatureType.SIGN_PKCS7 ? new CMSSignedData(info) : new CMSSignedData(new CMSProcessableByteArray(data), info);
    }

    @Test
    public void pkcs7FormsNameTheSignersCertificateAndVerify() throws Exception {
        CFCACertificate cert = enrol();
        byte[] data = "pay 100.00 to 6222".getBytes("UTF-8");
        for (SignatureType type : new SignatureType[] {SignatureType.SIGN_PKCS7, SignatureType.SIGN_PKCS7_DETACH}) {
            CMSSignedData signed = pkcs7(cert, data, type);
            // Only the first signer is checked.
            SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
            // the signer's issuer and serial number find its certificate among those carried
            Collection named = signed.getCertificatesAndCRLs("Collection", "BC").getCertificates(signer.getSID());
            // Exactly one carried certificate matches the signer, and it is the enrolled one.
            assertEquals(Collections.singletonList(x509(cert)), new ArrayList(named));
            assertTrue(signer.verify(x509(cert), "BC"));
            // For the detached form this is the data supplied in pkcs7; for the attached form it
            // is the data carried inside.
            assertArrayEquals(data, (byte[]) signed.getSignedContent().getContent());
        }
    }

    @Test
    public void changedPinRefusesTheOldOneAndCostsATry() throws Exception {
        CFCACertificate cert = enrol();
        // The DER certificate identifies the key whose retry counter the driver reports.
        byte[] der = Base64.getDecoder().decode(cert.getCertEncode());
        // The old and the new PIN are both encrypted against the same challenge.
        device.changePassword(pin("1234"), pin("9876"), context);
        try {
            cert.signMessage(pin("1234"), context, new byte[] {1});
            fail();
        } catch (CodeException e) {
            assertEquals(CodeException.S_INVALID_PASSWORD, e.getCode());
        }
        CFCAKeyDeviceImpl impl = (CFCAKeyDeviceImpl) device;
        // One wrong PIN leaves 5 tries; after the right one the count is back at 6, so success
        // restores it: 6, then 5, then 6.
        assertEquals(5, impl.getDriver().getPasswordCanRetries(der));
        cert.signMessage(pin("9876"), context, new byte[] {1});
        assertEquals(6, impl.getDriver().getPasswordCanRetries(der));
    }

    @Test
    public void secondKeyPairIsRefusedWhileACertificateExists() throws Exception {
        enrol();
        try {
            device.createCertReq(pin("1234"), context);
            fail();
        } catch (Exception e) {
            // The cast turns any other exception type into a ClassCastException, so the test fails
            // rather than passes.
            assertEquals(CodeException.S_CONTAINER_ISFULL, ((CodeException) e).getCode());
        }
    }
}
