package com.melvitix.mobilebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cfca.mobile.scap.CFCAKeyDevice;
import cfca.mobile.scap.CfcaScap;
import cfca.mobile.scap.CfcaScapTest;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BankServer;

/** The page's certificate calls (msgs 29-33) on the mobile-certificate device; the bank's server stand-in issues. */
@RunWith(RobolectricTestRunner.class)
public class CertificateCallsTest {
    private MainActivity activity;
    private MainActivity.MyJavaScriptInterface csii;
    private byte[] challenge;

    @Before
    public void setUp() throws Exception {
        BankServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        csii = activity.new MyJavaScriptInterface(activity);
        challenge = ((CFCAKeyDevice) CfcaScap.getActiveDevices(activity).get(0)).getChallengeCode();
    }

    private String page() {
        return AppLauncher.lastUrl(activity);
    }

    /** The page asks for msg what, is told which CSII call to make, makes it: its answer, code and result. */
    private String[] call(int what, String call, Runnable made) {
        csii.sendMessage(what, 0, "7");
        assertEquals("javascript:androidGetValue(\"CSII." + call + "\")", page());
        made.run();
        Matcher answer = Pattern.compile("javascript:csii__callback\\[7\\]\\('(.*?)','(.*)'\\)").matcher(page());
        assertTrue(answer.matches());
        return new String[] {answer.group(1), answer.group(2)};
    }

    private X509Certificate download() throws Exception {
        String pin = CfcaScapTest.encryptPin(challenge, "1234");
        String[] answer = call(29, "Native_csDownloadCertificate(csii__data[0])", () -> csii.Native_csDownloadCertificate(pin));
        assertEquals("0", answer[0]);
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(answer[1])));
    }

    @Test
    public void downloadCertificateImportsWhatTheBankIssues() throws Exception {
        X509Certificate cert = download();
        assertEquals("C=CN,O=CFCA,OU=Customers,CN=CFCA@Mobile@Android@1.0", cert.getSubjectX500Principal().getName());
        assertEquals("C=CN,O=Bank Stand-in,CN=Security Test CA", cert.getIssuerX500Principal().getName());
        assertEquals(1, ((CFCAKeyDevice) CfcaScap.getActiveDevices(activity).get(0)).getCertificates().size());
    }

    @Test
    public void signMessageAnswersTheSignatureOrTheRefusal() throws Exception {
        X509Certificate cert = download();
        String pin = CfcaScapTest.encryptPin(challenge, "1234");
        String[] answer = call(31, "Native_csSignMessage(csii__data[0],csii__data[1])",
                () -> csii.Native_csSignMessage(pin, "pay 100.00"));
        assertEquals("0", answer[0]);
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(cert.getPublicKey());
        verifier.update("pay 100.00".getBytes("UTF-8"));
        assertTrue(verifier.verify(Base64.getDecoder().decode(answer[1])));

        csii.Native_csSignMessage(CfcaScapTest.encryptPin(challenge, "0000"), "pay 100.00");
        assertTrue(page().startsWith("javascript:csii__callback[7]('-2','"));
    }

    @Test
    public void openUrlShowsThePageInTheBrowser() {
        csii.sendMessage(33, 0, "7");
        assertEquals("javascript:androidGetValue(\"CSII.Native_csOpenUrl(csii__data[0])\")", page());
        csii.Native_csOpenUrl("http://127.0.0.1:8088/pmbweb1/cert.html");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8088/pmbweb1/cert.html", browser.getDataString());
    }
}
