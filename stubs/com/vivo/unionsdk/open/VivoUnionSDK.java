// Stand-in for vivo's union SDK (account and payment), which no registry serves: only what
// VivoManager calls. It signs in no one and charges nothing: login answers with the account that
// setAccount gave, or a cancel; payV2 answers unpaid unless a test's own setTestPaid says otherwise.
// Results are posted to the main thread, as the SDK posts them.
package com.vivo.unionsdk.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class VivoUnionSDK {

    private static final String TAG = "VivoUnionSDK";
    // Any code but 0 (paid), -1 (cancelled) and -100 (unknown) is a failed payment.
    private static final int CODE_PAY_FAILED = -2;

    private static VivoAccountCallback accountCallback;
    private static MissOrderEventHandler missOrderEventHandler;
    private static String[] account;
    private static boolean testPaid = false;
    // Paid orders that reportOrderComplete has not listed yet, by transNo.
    private static final Map<String, OrderResultInfo> unfinishedOrders = new LinkedHashMap<>();

    // The stand-in's own: the account that login answers with; null makes login answer a cancel.
    public static void setAccount(String username, String openid, String authtoken) {
        account = openid == null ? null : new String[]{username, openid, authtoken};
    }

    // The stand-in's own, for tests only: payV2 answers paid while this is true.
    public static void setTestPaid(boolean paid) {
        testPaid = paid;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void registerAccountCallback(Activity activity, VivoAccountCallback callback) {
        accountCallback = callback;
    }

    public static void registerMissOrderEventHandler(Context context, MissOrderEventHandler handler) {
        missOrderEventHandler = handler;
    }

    public static void onPrivacyAgreed(Context context) {
        Log.i(TAG, "onPrivacyAgreed");
    }

    public static void setDynamicShortcuts(Context context, boolean enable, final DynamicShortcutsCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onDynamicShortcutsStatus(0);
            }
        });
    }

    public static void login(Activity activity) {
        final String[] signedIn = account;
        post(new Runnable() {
            @Override
            public void run() {
                if (signedIn == null) {
                    accountCallback.onVivoAccountLoginCancel();
                } else {
                    accountCallback.onVivoAccountLogin(signedIn[0], signedIn[1], signedIn[2]);
                }
            }
        });
    }

    public static void reportLoginResult(Activity activity, String code, String msg) {
        Log.i(TAG, "reportLoginResult: " + code);
    }

    public static void exit(Activity activity, final VivoExitCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage("Exit the game?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onExitConfirm();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onExitCancel();
                    }
                })
                .show();
    }

    public static void payV2(Activity activity, VivoPayInfo payInfo, final VivoPayCallback callback) {
        final boolean paid = testPaid;
        final OrderResultInfo order = new OrderResultInfo(paid ? UUID.randomUUID().toString() : "", payInfo.cpOrderNo);
        if (paid) {
            unfinishedOrders.put(order.getTransNo(), order);
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onVivoPayResult(paid ? 0 : CODE_PAY_FAILED, order);
            }
        });
    }

    public static void queryMissOrderResult(String openId) {
        final List<OrderResultInfo> orders = new ArrayList<>(unfinishedOrders.values());
        post(new Runnable() {
            @Override
            public void run() {
                missOrderEventHandler.process(orders);
            }
        });
    }

    public static void reportOrderComplete(List<String> transNos) {
        for (String transNo : transNos) {
            unfinishedOrders.remove(transNo);
        }
    }
}
