/*
 * Robolectric tests of the SDK manager behind MainActivity's privacy consent, login, exit, pay and
 * reward-ad calls. They use the SDK class's test hooks, which set the account and the paid flag.
 * Outcomes are read two ways: exact log lines under fixed tags, found by logged, and JSON values
 * sent to Lua handlers, parsed by last. Consent given at one launch is stored in preferences, and
 * it makes the next launch start the SDKs.
 */
package com.melteria.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.vivo.unionsdk.open.VivoUnionSDK;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VivoManagerTest {

    @After
    public void unpaid() {
        // The paid flag is static in the SDK class, so it is reset after each test to keep a later
        // payment test from starting paid.
        VivoUnionSDK.setTestPaid(false);
    }

    private static boolean logged(String tag, String msg) {
        // Pending main-looper work runs first, then a message must match exactly under the tag.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject last(String handler) throws Exception {
        List<String> said = Lua.heard(handler);
        // Parses the most recent value sent to the handler; it throws if nothing was sent.
        return new JSONObject(said.get(said.size() - 1));
    }

    @Test
    public void consentIsSavedAndStartsTheSdksAtTheNextLaunch() {
        MainActivity activity = Lua.launch();
        // Without stored consent, launch does not start the SDKs.
        assertFalse(logged("SDKInit", "suceess"));

        MainActivity.onPrivacyAgreed();
        // Consent is stored as isAgreePrivacy in the android_log.xml preferences file.
        assertTrue(activity.getSharedPreferences("android_log.xml", Context.MODE_PRIVATE).getBoolean("isAgreePrivacy", false));
        assertTrue(logged("SDKInit", "suceess"));

        // Clearing the log leaves only the relaunch's lines for the checks below.
        ShadowLog.clear();
        Lua.launch();
        assertTrue(logged("VivoUnionSDK", "onPrivacyAgreed"));
        assertTrue(logged("VivoManager", "setDynamicShortcuts status: 0"));
        assertTrue(logged("SDKInit", "suceess"));
    }

    // Login waits a second when consent comes with it.
    private static void signIn() {
        // The account set here is what the SDK's login returns.
        VivoUnionSDK.setAccount("小王", "open-7", "token-7");
        MainActivity.startLogin(0, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void loginAnswersTheAccountOrACancel() throws Exception {
        Lua.launch();

        signIn();
        JSONObject login = last("notify_vivo_login_handler");
        assertEquals(0, login.getInt("ret"));
        assertEquals("open-7", login.getString("uid"));
        assertEquals("小王", login.getString("nickname"));
        assertEquals("token-7", login.getString("authtoken"));
        assertTrue(logged("VivoUnionSDK", "reportLoginResult: 0"));

        // With a null account, the next login answers ret 1.
        VivoUnionSDK.setAccount(null, null, null);
        MainActivity.startLogin(0, "");
        assertEquals(1, last("notify_vivo_login_handler").getInt("ret"));
    }

    @Test
    public void exitCancelledKeepsTheGame() {
        MainActivity activity = Lua.launch();

        MainActivity.logOut();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The negative button dismisses the exit dialog, and the activity keeps running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void payReportsFailureAndCompletesPaidOrders() throws Exception {
        Lua.launch();
        signIn();

        MainActivity.startPay(1, "{\"cpOrderNumber\":\"A1\",\"orderAmount\":\"600\",\"productName\":\"钻石\"}");
        // Before the paid flag is set, a payment answers ret 1.
        assertEquals(1, last("notify_vivo_pay_handler").getInt("ret"));

        VivoUnionSDK.setTestPaid(true);
        MainActivity.startPay(1, "{\"cpOrderNumber\":\"A2\",\"orderAmount\":\"600\",\"productName\":\"钻石\"}");
        MainActivity.startPay(1, "");
        JSONObject order = last("notify_vivo_pay_handler");
        // Once the flag is set, the A2 order answers ret 0 with its order ID and a transNo.
        assertEquals(0, order.getInt("ret"));
        assertEquals("A2", order.getString("orderID"));
        int heard = Lua.heard("notify_vivo_pay_handler").size();

        MainActivity.startPay(1, new JSONObject().put("transNo", order.getString("transNo")).toString());
        MainActivity.startPay(1, "");
        // After that transNo is sent back, no further pay messages reach Lua, as the unchanged
        // count shows.
        assertEquals(heard, Lua.heard("notify_vivo_pay_handler").size());
    }

    @Test
    public void rewardVideoAskedForBeforeItLoadsIsShownWhenItHas() {
        Lua.launch();

        MainActivity.showRewardVideoAd();
        // The first request gets a single 0.
        assertEquals(List.of("0"), Lua.heard("notify_ad_handler"));

        // The shown ad closes and the next one starts loading; a request made then waits for it.
        MainActivity.showRewardVideoAd();
        // runOneTask runs only the next queued task, so the third request arrives while the new ad
        // is still loading; three 0s show it is answered once loaded.
        shadowOf(Looper.getMainLooper()).runOneTask();
        MainActivity.showRewardVideoAd();
        assertEquals(List.of("0", "0", "0"), Lua.heard("notify_ad_handler"));
    }
}
