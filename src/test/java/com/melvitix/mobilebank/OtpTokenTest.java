package com.melvitix.mobilebank;

import static com.melvitix.mobilebank.AppLauncher.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sa.itoken.iTokenOTPActivity;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.BankServer;

/** The OTP soft token driven from the page (msgs 50-61), with the token stand-in (stubs/native/iTokenOTP.c). */
@RunWith(RobolectricTestRunner.class)
public class OtpTokenTest {
    private static final String CODE = "AC-20150301";
    private static final long STEP = 28_000_000L;
    private static final String CB = Pattern.quote("javascript:csii__callback[7](");
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainActivity.MyJavaScriptInterface csii;
    private String sn;

    @Before
    public void startPage() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        csii = AppLauncher.openPage(activity);
    }

    @After
    public void close() {
        controller.destroy();
    }

    private String page() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    private String send(int what) {
        csii.sendMessage(what, 0, "7");
        idle();
        return page();
    }

    private static String cb(String args) {
        return "javascript:csii__callback[7](" + args + ")";
    }

    /** Sets the token up and binds it as the page does; keeps its serial number. */
    private void setUpAndBind() throws Exception {
        assertEquals("javascript:androidGetValue(\"CSII.Native_setupIToken(csii__data[0])\")", send(50));
        csii.Native_setupIToken("bank01,pass01");
        assertEquals(cb("'1'"), page());
        assertEquals("javascript:androidGetValue(\"CSII.Native_otpBind(csii__data[0])\")", send(53));
        csii.Native_otpBind(CODE);
        assertEquals(cb("'1'"), page());
        String json = send(57);
        JSONObject details = new JSONObject(json.substring(cb("").length() - 1, json.length() - 1));
        sn = details.getString("sn");
    }

    /** Syncs the clock from the page (msg 59) to server second t and waits for OtpSyncTimeThread. */
    private void syncTo(long t) throws Exception {
        // the bank's clock (the stand-in's UrlGetTimestamp) shows t seconds
        BankServer.start();
        System.setProperty("standin.clock", String.valueOf(t * 1000 + 500 - System.currentTimeMillis()));
        try {
            send(59);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof OtpSyncTimeThread) {
                    thread.join(5000);
                }
            }
        } finally {
            System.clearProperty("standin.clock");
        }
    }

    /** The expected OTP, computed apart from the stand-in. */
    private String otp(long step) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(CODE.getBytes("UTF-8"), "HmacSHA256"));
        byte[] secret = mac.doFinal(sn.getBytes("UTF-8"));
        mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret, "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        int code = ByteBuffer.wrap(h, h[19] & 15, 4).getInt() & 0x7fffffff;
        return String.format("%06d", code % 1000000);
    }

    /** The digits of the page's six images (msg 60), each matched to its asset 0.png-9.png. */
    private String pageDigits() throws Exception {
        List<String> assets = new ArrayList<>();
        for (int d = 0; d < 10; d++) {
            try (InputStream in = activity.getAssets().open(d + ".png")) {
                assets.add(Base64.getEncoder().encodeToString(in.readAllBytes()));
            }
        }
        Matcher m = Pattern.compile("'([^']*)'").matcher(send(60));
        StringBuilder digits = new StringBuilder();
        while (m.find()) {
            digits.append(assets.indexOf(m.group(1)));
        }
        return digits.toString();
    }

    @Test
    public void setUpAndBindFromThePage() throws Exception {
        csii.sendMessage(50, 0, "7");
        csii.Native_setupIToken("bank01");
        assertEquals(cb("'0'"), page());
        setUpAndBind();
        assertTrue(sn, sn.matches("\\d{12}"));
        assertTrue(page(), page().contains("\"vendor\":\"stand-in\"") && page().contains("\"otptype\":\"TOTP\""));
        assertEquals(cb("'1'"), send(51));
        assertTrue(send(52), page().matches(CB + "'op=bind&svc=bank01&sn=" + sn + "&time=\\d+'\\)"));
    }

    @Test
    public void pageGetsSixDigitImagesThatFollowTheTimeStep() throws Exception {
        setUpAndBind();
        activity.otpToken.syncServTime((int) (STEP * 60 + 57));
        String first = pageDigits();
        assertEquals(otp(STEP), first);
        String next = first;
        for (int i = 0; i < 50 && next.equals(first); i++) {
            Thread.sleep(100);
            next = pageDigits();
        }
        assertEquals(otp(STEP + 1), next);
    }

    @Test
    public void clockSyncShiftsTheOtpTime() throws Exception {
        setUpAndBind();
        syncTo(STEP * 60 + 20);
        assertEquals(otp(STEP), pageDigits());
        syncTo((STEP + 1000) * 60 + 20);
        assertEquals(otp(STEP + 1000), pageDigits());
    }

    @Test
    public void tokenScreenShowsAndBroadcastsTheValue() throws Exception {
        setUpAndBind();
        syncTo(STEP * 60 + 10);
        send(56);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(iTokenOTPActivity.class.getName(), started.getComponent().getClassName());
        iTokenOTPActivity screen = Robolectric.buildActivity(iTokenOTPActivity.class, started).setup().get();
        idle();
        assertEquals(cb("'" + otp(STEP) + "'"), page());
        assertEquals("bank01", screen.getTitle());
        ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
        assertNotNull(((ImageView) content.getChildAt(0)).getDrawable());
    }

    @Test
    public void unbindFromThePage() throws Exception {
        setUpAndBind();
        String request = send(54);
        assertTrue(request, request.matches(CB + "'op=unbind&svc=bank01&sn=" + sn + "&time=\\d+&otp=\\d{6}'\\)"));
        String kept = activity.unbindData;
        activity.unbindData = "AC-other";
        assertEquals(cb("'0'"), send(55));
        assertEquals(cb("'1'"), send(51));
        activity.unbindData = kept;
        assertEquals(cb("'1'"), send(55));
        assertEquals(cb("'0'"), send(51));
        assertEquals(cb("''"), send(54));
    }

    @Test
    public void tokenResultsReachTheRegisteredCallback() throws Exception {
        setUpAndBind();
        syncTo(STEP * 60);
        activity.tokenResult = -1;
        csii.Native_otpBind(CODE);
        assertEquals(0, activity.tokenResult);
        activity.unbindData = "AC-other";
        send(55);
        assertEquals(4, activity.tokenResult);
        send(61);
        activity.tokenResult = -1;
        send(55);
        assertEquals(-1, activity.tokenResult);
    }
}
