/*
 * Drives MainActivity's CSII interface through the page's certificate requests against BankServer.
 * Each test starts the server, builds MainActivity and opens the page. Each request sends a
 * message number, checks that the web view was told which CSII method to call, makes that call,
 * and reads the answer back from a csii__callback[7] URL. PINs are typed on the secure keyboard,
 * and the encrypted text the page receives is what the calls get. Downloaded certificates are
 * parsed as X.509, and signatures are checked against the certificate's public key.
 */
package com.melvitix.mobilebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cfca.mobile.scap.CFCAKeyDevice;
import cfca.mobile.scap.CfcaScap;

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

/**
 * The page's certificate calls (msgs 29-33) on the mobile-certificate device, with PINs typed on the secure keyboard;
 * the bank's server stand-in issues.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateCallsTest {
    /**
     * Both are rebuilt in setUp for every test, so no state carries over between tests through
     * these fields.
     */
    private MainActivity activity;
    private MainActivity.MyJavaScriptInterface csii;

    @Before
    public void setUp() throws Exception {
        BankServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        csii = AppLauncher.openPage(activity);
    }

    /**
     * CSII answers reach the page as javascript: URLs, so reading the last loaded URL after idling
     * is how every result here is observed.
     */
    private String page() {
        return AppLauncher.lastUrl(activity);
    }

    /** The keys typed on the secure keyboard into a PIN field of the page, as the page gets them (msgs 9-11, 23). */
    private String typed(String field, String keys) throws Exception {
        // The trailing newline taps the last cell of AppLauncher.type's grid (index 39: column 9
        // of row 3), the key that ends the entry.
        AppLauncher.type(AppLauncher.openSecureKeyboard(activity, field), keys + "\n");
        // The test answers the page's timestamp request itself; only after that does the
        // csii__InputContent URL appear, and group(1) is the encrypted text later passed on as the
        // PIN.
        csii.NativeCall_Android_TimeStamp(String.valueOf(System.currentTimeMillis()));
        Matcher sent = Pattern.compile("javascript:csii__InputContent\\('(.+)','" + field + "_encrypted'\\)").matcher(page());
        assertTrue(page(), sent.matches());
        return sent.group(1);
    }

    /** The page asks for msg what, is told which CSII call to make, makes it: its answer, code and result. */
    private String[] call(int what, String call, Runnable made) {
        // "7" is the callback slot, which is why the answer pattern below matches
        // csii__callback[7].
        csii.sendMessage(what, 0, "7");
        assertEquals("javascript:androidGetValue(\"CSII." + call + "\")", page());
        made.run();
        // The lazy first group stops at the first "','", so it holds the code. The greedy second
        // group takes the rest, so a Base64 result stays whole: csii__callback[7]('0','MII...')
        // gives {"0", "MII..."}.
        Matcher answer = Pattern.compile("javascript:csii__callback\\[7\\]\\('(.*?)','(.*)'\\)").matcher(page());
        assertTrue(answer.matches());
        return new String[] {answer.group(1), answer.group(2)};
    }

    private X509Certificate download() throws Exception {
        String pin = typed("pinCode", "802514");
        // Message 29 maps to the download call; answer[1] is the certificate as Base64 DER, which
        // is decoded below.
        String[] answer = call(29, "Native_csDownloadCertificate(csii__data[0])", () -> csii.Native_csDownloadCertificate(pin));
        assertEquals("0", answer[0]);
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(answer[1])));
    }

    /** Signs with the PIN typed: the answer's code, checked against the certificate's key when it is '0'. */
    private String sign(X509Certificate cert, String keys) throws Exception {
        String pin = typed("pinCode", keys);
        String[] answer = call(31, "Native_csSignMessage(csii__data[0],csii__data[1])",
                () -> csii.Native_csSignMessage(pin, "pay 100.00"));
        // Only code "0" carries a signature; a refusal such as "-2" has nothing to verify.
        if (answer[0].equals("0")) {
            // The signature must cover the UTF-8 bytes of exactly the message passed to
            // Native_csSignMessage, using SHA1withRSA.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(cert.getPublicKey());
            verifier.update("pay 100.00".getBytes("UTF-8"));
            assertTrue(verifier.verify(Base64.getDecoder().decode(answer[1])));
        }
        return answer[0];
    }

    private CFCAKeyDevice device() throws Exception {
        // Takes the first active device, so this throws if the download left no device active.
        return (CFCAKeyDevice) CfcaScap.getActiveDevices(activity).get(0);
    }

    @Test
    public void downloadCertificateImportsWhatTheBankIssues() throws Exception {
        X509Certificate cert = download();
        assertEquals("C=CN,O=CFCA,OU=Customers,CN=CFCA@Mobile@Android@1.0", cert.getSubjectX500Principal().getName());
        assertEquals("C=CN,O=Bank Stand-in,CN=Security Test CA", cert.getIssuerX500Principal().getName());
        assertEquals(1, device().getCertificates().size());
    }

    @Test
    public void signMessageAnswersTheSignatureOrTheRefusal() throws Exception {
        X509Certificate cert = download();
        assertEquals("0", sign(cert, "802514"));
        // A PIN one digit off is refused with "-2" instead of being signed.
        assertEquals("-2", sign(cert, "802515"));
    }

    @Test
    public void changedPinRefusesTheOldOneAndSignsWithTheNew() throws Exception {
        X509Certificate cert = download();
        // The old and new PINs go through separate keyboard sessions into the pinOld and pinNew
        // fields, each encrypted on its own.
        String oldPin = typed("pinOld", "802514");
        String newPin = typed("pinNew", "135790");
        assertEquals("0", call(32, "Native_csChangePassword(csii__data[0],csii__data[1])",
                () -> csii.Native_csChangePassword(oldPin, newPin))[0]);
        // After the change, the old PIN gets the same "-2" refusal as a wrong one.
        assertEquals("-2", sign(cert, "802514"));
        assertEquals("0", sign(cert, "135790"));
    }

    @Test
    public void deleteCertificateEmptiesTheDevice() throws Exception {
        download();
        String pin = typed("pinCode", "802514");
        assertEquals("0", call(30, "Native_csDeleteCertificate(csii__data[0])", () -> csii.Native_csDeleteCertificate(pin))[0]);
        assertEquals(0, device().getCertificates().size());
    }

    @Test
    public void openUrlShowsThePageInTheBrowser() {
        // Message 33 is not answered through a callback; its effect is checked as an ACTION_VIEW
        // intent started by the activity.
        csii.sendMessage(33, 0, "7");
        assertEquals("javascript:androidGetValue(\"CSII.Native_csOpenUrl(csii__data[0])\")", page());
        csii.Native_csOpenUrl("http://127.0.0.1:8088/pmbweb1/cert.html");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8088/pmbweb1/cert.html", browser.getDataString());
    }
}
