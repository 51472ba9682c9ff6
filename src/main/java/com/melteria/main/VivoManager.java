/*
 * Wraps the vivo union SDK (login, exit, payment and missed-order recovery) and the vivo ad SDK's
 * rewarded video for a MainActivity, and reports results to MainActivity.notifyLuaHandler as JSON
 * strings or as "0"/"1". init must run first: it stores the activity in the static field the other
 * methods use, starts the privacy flow if agreement was stored, and registers the login and
 * missed-order handlers. Payment routing depends on the static bObtainOwnedPurchases flag: a
 * successful payment or a missed-order callback sets it, and the next pay call then reports or
 * queries instead of placing a new order. The ad side is a set of flags: one initialization, then
 * one load at a time, with showRewardVideoAd parking a request that onVideoCached serves or a
 * failure callback answers with "1".
 */
package com.melteria.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.vivo.mobilead.manager.VInitCallback;
import com.vivo.mobilead.manager.VivoAdManager;
import com.vivo.mobilead.model.VAdConfig;
import com.vivo.mobilead.model.VCustomController;
import com.vivo.mobilead.model.VLocation;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAd;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAdListener;
import com.vivo.unionsdk.open.DynamicShortcutsCallback;
import com.vivo.unionsdk.open.MissOrderEventHandler;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoAccountCallback;
import com.vivo.unionsdk.open.VivoExitCallback;
import com.vivo.unionsdk.open.VivoPayCallback;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VivoManager {

    public final String TAG = "VivoManager";
    /**
     * Static, so every VivoManager instance shares the activity stored by the most recent init; it
     * is null until init runs.
     */
    private static MainActivity context;
    /**
     * Set by the login callback; queryMissOrderResult does nothing while it is null, so missed
     * orders can be queried only after a login in this process.
     */
    private static String openID;
    /**
     * Makes the body of onPrivacyAgreed run once per process; being static, it holds across
     * VivoManager instances.
     */
    private static boolean bIsAgreePrivacy = false;
    /**
     * Set by a successful payment or a missed-order report. While set, pay reports or queries
     * instead of ordering; reportOrderComplete needs it and clears it, and queryMissOrderResult
     * clears it before querying.
     */
    private static boolean bObtainOwnedPurchases = false;

    /**
     * Non-null from the start of loadAd until the ad fails, closes or is released; loadAd will not
     * create a second one while it is set.
     */
    private UnifiedVivoRewardVideoAd vivoRewardVideoAd = null;
    /**
     * True from the start of initAdSdk until its callback, so a second init is not started.
     */
    private boolean isInittingAd = false;
    /**
     * Marks a show request made before the ad SDK was ready; success clears it and leaves
     * isWaitLoadAd to serve the request, failure answers it with "1".
     */
    private boolean isWaitInittingAd = false;
    private boolean isInitedAd = false;
    /**
     * Marks a pending show request; onVideoCached shows the ad and clears it, and the failure
     * paths clear it.
     */
    private boolean isWaitLoadAd = false;
    private boolean isLoadingAd = false;

    /*---pay -- start--*/
    private VivoPayCallback mVivoPayCallback = new VivoPayCallback() {
            // Only a code of 0 sets the purchase flag, and no success reply is sent from here; a
            // reply with ret 0 is sent only from mMissOrderEventHandler.
            public void onVivoPayResult(int code, OrderResultInfo orderResultInfo) {
                Log.i(TAG, "onVivoPayResult: " + orderResultInfo.getTransNo());
                if (code == 0) {
                    Log.i(TAG, "支付成功");
                    Log.i(TAG, "sendCompleteOrderNotification: " + orderResultInfo.getTransNo());
                    bObtainOwnedPurchases = true;
                } else if (code == -1){
                    Log.i(TAG, "取消支付");
                } else if (code == -100) {
                    Log.i(TAG, "未知状态，请查询订单");
                    try {
                        JSONObject json = new JSONObject();
                        json.put("ret", 1);
                        json.put("msg", "未知状态，请查询订单");
                        MainActivity.notifyLuaHandler("notify_vivo_pay_handler", json.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.i(TAG, "支付失败");
                    try {
                        JSONObject json = new JSONObject();
                        json.put("ret", 1);
                        json.put("msg", "支付失败，请联系客服");
                        MainActivity.notifyLuaHandler("notify_vivo_pay_handler", json.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

    private MissOrderEventHandler mMissOrderEventHandler = new MissOrderEventHandler() {

        // Only the first order in the list is reported, with ret 0, its transNo and its
        // cpOrderNumber as orderID; an empty list sends nothing.
        public void process(List<OrderResultInfo> orderResultInfos) {
            Log.i(TAG, "registerOrderResultEventHandler: orderResultInfos = " + orderResultInfos);
            if(orderResultInfos.size() > 0){
                String transNo = orderResultInfos.get(0).getTransNo();
                String orderID = orderResultInfos.get(0).getCpOrderNumber();

                try {
                    JSONObject json = new JSONObject();
                    json.put("ret", 0);
                    json.put("transNo", transNo);
                    json.put("orderID", orderID);
                    MainActivity.notifyLuaHandler("notify_vivo_pay_handler", json.toString());

                    // Setting the flag lets reportOrderComplete go through when the game later
                    // calls pay with this transNo.
                    bObtainOwnedPurchases = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /*---pay -- end--*/

    public void init(MainActivity activity) {
        // Stored before anything else because onPrivacyAgreed and the callbacks registered below
        // read it.
        context = activity;

        //初始化广告SDK
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("android_log.xml", Context.MODE_PRIVATE);
        boolean isAgreePrivacy = sharedPreferences.getBoolean("isAgreePrivacy", false);
        // A stored agreement starts the SDKs at once; otherwise they start when onPrivacyAgreed or
        // login is called.
        if(isAgreePrivacy){
            onPrivacyAgreed();
        }

        VivoUnionSDK.registerAccountCallback(context, new VivoAccountCallback() {
            @Override
            public void onVivoAccountLogin(String username, String openid, String authtoken) {
                Log.d(TAG, "登录成功");
                // Kept for queryMissOrderResult, which needs it.
                openID = openid;

                try {
                    JSONObject json = new JSONObject();
                    json.put("ret", 0);
                    json.put("uid", openID);
                    json.put("nickname", username);
                    json.put("authtoken", authtoken);
                    MainActivity.notifyLuaHandler("notify_vivo_login_handler", json.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 上报登录结果给vivo
                VivoUnionSDK.reportLoginResult(context, "0", "");
            }

            @Override
            public void onVivoAccountLoginCancel() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("ret", 1);
                    json.put("msg", "登录取消");
                    MainActivity.notifyLuaHandler("notify_vivo_login_handler", json.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onVivoAccountLogout(int retcode) {
                return;
            }
        });

        VivoUnionSDK.registerMissOrderEventHandler(context, mMissOrderEventHandler);
    }

    public void onPrivacyAgreed()
    {
        if(bIsAgreePrivacy){
            return;
        }
        // 隐私政策条款签署完毕回调
        VivoUnionSDK.onPrivacyAgreed(context);
        VivoUnionSDK.setDynamicShortcuts(context, true, new DynamicShortcutsCallback() {
            @Override
            public void onDynamicShortcutsStatus(int retcode) {
                Log.d(TAG, "setDynamicShortcuts status: " + retcode);
            }
        });

        initAdSdk();

        bIsAgreePrivacy = true;
    }

    public void gotoLogin() {
        VivoUnionSDK.login(context);
    }

    public void login() {
        //登录成功后会触发onVivoAccountLogin回调
        if(!bIsAgreePrivacy){
            // Consent is applied first and login runs 1000 ms later. new Handler() binds to the
            // calling thread's Looper, so this path must be called on a thread that has one, such
            // as the main thread.
            onPrivacyAgreed();
            //延迟1秒钟再登录
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            gotoLogin();
                        }
                    },
                    1000);
        } else {
            gotoLogin();
        }
    }

    public void logOut() {
        // Shows the SDK's exit prompt; confirming ends the process with System.exit(0), and
        // cancelling does nothing.
        VivoUnionSDK.exit(context, new VivoExitCallback() {
            @Override
            public void onExitCancel() {

            }

            @Override
            public void onExitConfirm() {
                System.exit(0);
            }
        });
    }

    public void pay(String paramsJson) {
        //充值并上报
        if(paramsJson.isEmpty()){
            queryMissOrderResult();
            return;
        }

        String appId = "";
        String cpOrderNumber = "";
        String orderAmount = "";
        String productName = "";
        String productDesc = "";
        String notifyUrl = "";
        String vivoSignature = "";
        String extuid = "";
        String transNo = "";
        // On a parse error the fields stay empty and processing goes on. opt gives null for a
        // missing key, so absent keys stay ""; toString turns a number into text, e.g. orderAmount
        // 100 becomes "100".
        try {
            JSONObject json = new JSONObject(paramsJson);
            Object objAppId = json.opt("appId");
            Object objcpOrderNumber = json.opt("cpOrderNumber");
            Object objorderAmount = json.opt("orderAmount");
            Object objproductName = json.opt("productName");
            Object objproductDesc = json.opt("productDesc");
            Object objnotifyUrl = json.opt("notifyUrl");
            Object objvivoSignature = json.opt("vivoSignature");
            Object objextuid = json.opt("extuid");

            Object objtransNo = json.opt("transNo");
            if (null != objAppId) {
                appId = objAppId.toString();
            }

            if (null != objcpOrderNumber) {
                cpOrderNumber = objcpOrderNumber.toString();
            }

            if (null != objorderAmount) {
                orderAmount = objorderAmount.toString();
            }

            if (null != objproductName) {
                productName = objproductName.toString();
            }

            if (null != objproductDesc) {
                productDesc = objproductDesc.toString();
            }

            if (null != objnotifyUrl) {
                notifyUrl = objnotifyUrl.toString();
            }

            if (null != objvivoSignature) {
                vivoSignature = objvivoSignature.toString();
            }

            if (null != objextuid) {
                extuid = objextuid.toString();
            }

            if (null != objtransNo) {
                transNo = objtransNo.toString();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //补单处理
        if(!transNo.isEmpty()){
            reportOrderComplete(transNo);
            return;
        }
        // With the flag set and no transNo, a query runs instead of a new order, e.g. a second pay
        // call right after a successful payment; the query clears the flag.
        if(bObtainOwnedPurchases){
            queryMissOrderResult();
            return;
        }

        // (1).配置订单参数
        VivoPayInfo vivoPayInfo = new VivoPayInfo.Builder()
                .setAppId(appId)
                .setCpOrderNo(cpOrderNumber)                    // 使用游戏透传的订单号
                .setExtUid(extuid)
                .setNotifyUrl(notifyUrl)
                .setOrderAmount(orderAmount)                      // 订单金额由游戏透传
                .setProductDesc(productDesc)
                .setProductName(productName)
                .setVivoSignature(vivoSignature)
                .build();

        // (2) 调起vivoSDK支付
        VivoUnionSDK.payV2(context, vivoPayInfo, mVivoPayCallback);
    }

    // 补单 -- start
    /**
     * 上传补单结果
     */
    private void reportOrderComplete(String transNo) {
        if(!bObtainOwnedPurchases){
            return;
        }
        List<String> transNos = new ArrayList<String>();
        transNos.add(transNo);
        VivoUnionSDK.reportOrderComplete(transNos);

        bObtainOwnedPurchases = false;
    }

    /**
     * 查询已支付成功但未完成的订单(补单)
     */
    private void queryMissOrderResult() {
        // Without a login there is no openID to query with, and the flag stays as it was;
        // otherwise the flag is cleared first, and a missed-order report can set it again.
        if(openID == null){
            return;
        }
        bObtainOwnedPurchases = false;
        VivoUnionSDK.queryMissOrderResult(openID);
    }
    // 补单 -- end

    //广告SDK -- start
    private void initAdSdk() {
        // Guards against a second init while one is running or after one has succeeded; after a
        // failure, isInittingAd is false again, so a later call retries.
        if(isInittingAd || isInitedAd) {
            return;
        }
        isInittingAd = true;

        // 设置MediaId
        VAdConfig mConfig = new VAdConfig.Builder().setMediaId(context.getString(R.string.vivo_ad_mediaid))
                // 是否是测试阶段
                .setDebug(false)
                .setCustomController(new VCustomController() {
                    @Override
                    public boolean isCanUsePhoneState() {
                        return true;
                    }

                    @Override
                    public boolean isCanUseWriteExternal() {
                        return true;
                    }

                    @Override
                    public boolean isCanUseLocation() {
                        return true;
                    }

                    @Override
                    public String getImei() {
                        return null;
                    }

                    @Override
                    public boolean isCanUseImsi() {
                        return true;
                    }

                    @Override
                    public boolean isCanPersonalRecommend() {
                        return true;
                    }

                    @Override
                    public boolean isCanUseApplist() {
                        return true;
                    }

                    @Override
                    public VLocation getLocation() {
                        return null;
                    }
                })
                .build();

        // 初始化SDK
        VivoAdManager.getInstance().init(context.getApplication(), mConfig, new VInitCallback() {
            @Override
            public void suceess() {
                Log.d("SDKInit", "suceess");
                isInittingAd = false;
                isInitedAd = true;
                isWaitInittingAd = false;

                // Loads an ad right away so that a later show call finds one ready; a request
                // parked during init is served when that load is cached.
                loadAd();
            }

            @Override
            public void failed(VivoAdError vivoAdError) {
                Log.e("SDKInit", "failed: " + vivoAdError.toString());
                isInittingAd = false;
                // A request waiting for the start is answered as a failed load.
                if(isWaitInittingAd) {
                    isWaitInittingAd = false;
                    isWaitLoadAd = false;
                    MainActivity.notifyLuaHandler("notify_ad_handler", "1");
                }
            }
        });
    }

    private final UnifiedVivoRewardVideoAdListener rewardVideoAdListener = new UnifiedVivoRewardVideoAdListener() {
        @Override
        public void onAdReady() {
            Log.d(TAG,"onAdReady");
        }

        @Override
        public void onAdShow() {
            Log.d(TAG,"onAdShow");

        }

        // The closed ad is destroyed and the next one is loaded at once, so the slot is refilled
        // before the next show call.
        @Override
        public void onAdClose() {
            Log.d(TAG,"onAdClose");

            if(vivoRewardVideoAd != null) {
                vivoRewardVideoAd.destroy();
                vivoRewardVideoAd = null;
            }

            loadAd();
        }

        @Override
        public void onAdFailed(VivoAdError vivoAdError) {
            Log.d(TAG,"onAdFailed: " + vivoAdError.toString());

            // A failed load clears the slot and any waiting request so loadAd() can retry, and Lua
            // receives "1".
            isLoadingAd = false;
            isWaitLoadAd = false;

            if(vivoRewardVideoAd != null) {
                vivoRewardVideoAd.destroy();
                vivoRewardVideoAd = null;
            }

            MainActivity.notifyLuaHandler("notify_ad_handler", "1");
        }

        @Override
        public void onAdClick() {
            Log.d(TAG,"onAdClick");
        }

        @Override
        public void onRewardVerify() {
            Log.d(TAG,"onRewardVerify");

            MainActivity.notifyLuaHandler("notify_ad_handler", "0");
        }
    };

    private final MediaListener mediaListener = new MediaListener() {
        @Override
        public void onVideoStart() {
            Log.d(TAG,"onVideoStart");
        }

        @Override
        public void onVideoPause() {
            Log.d(TAG,"onVideoPause");

        }

        @Override
        public void onVideoPlay() {
            Log.d(TAG,"onVideoPlay");
        }

        @Override
        public void onVideoError(VivoAdError vivoAdError) {
            Log.d(TAG,"onVideoError: " + vivoAdError.toString());

            MainActivity.notifyLuaHandler("notify_ad_handler", "1");
        }

        @Override
        public void onVideoCompletion() {
            Log.d(TAG,"onVideoCompletion");
        }

        @Override
        public void onVideoCached() {

            Log.d(TAG,"onVideoCached");

            // Loading counts as finished only once the video is cached, not when onAdReady fires.
            // A request that waited for it is served now.
            isLoadingAd = false;
            if(isWaitLoadAd) {
                isWaitLoadAd = false;
                vivoRewardVideoAd.showAd(context);
            }
        }
    };

    /**
     * Keeps at most one ad object: it returns while a load runs or while an ad exists that has not
     * failed or closed.
     */
    protected void loadAd() {
        if(isLoadingAd || vivoRewardVideoAd != null) {
            return;
        }
        isLoadingAd = true;

        String videoPosId = context.getString(R.string.vivo_ad_posid);
        AdParams rewardParams = new AdParams.Builder(videoPosId).build();
        // The ad and its listeners are linked before loadAd, so no early event is missed.
        vivoRewardVideoAd = new UnifiedVivoRewardVideoAd(context, rewardParams, rewardVideoAdListener);

        // 传入MediaListener接收视频事件
        vivoRewardVideoAd.setMediaListener(mediaListener);

        vivoRewardVideoAd.loadAd();
    }

    /**
     * Checks run from least to most ready. For example, a first call before any init sets both
     * wait flags and starts initAdSdk; success calls loadAd, and onVideoCached shows the ad. A
     * call made while a request is already waiting returns at once, so requests never stack.
     */
    public void showRewardVideoAd() {
        if(isWaitInittingAd || isWaitLoadAd) {
            return;
        }

        if(isInittingAd) {
            isWaitInittingAd = true;
            isWaitLoadAd = true;
            return;
        }

        if(!isInitedAd) {
            isWaitInittingAd = true;
            isWaitLoadAd = true;
            initAdSdk();
            return;
        }

        if(isLoadingAd) {
            isWaitLoadAd = true;
            return;
        }

        if(vivoRewardVideoAd == null) {
            isWaitLoadAd = true;
            loadAd();
            return;
        }
        // The ad is loaded and cached, so it is shown now; the reward arrives through
        // onRewardVerify and the next load starts in onAdClose.
        vivoRewardVideoAd.showAd(context);
    }

    public void release() {
        // With no ad object, the flags are left untouched.
        if(vivoRewardVideoAd != null) {
            vivoRewardVideoAd.destroy();
            vivoRewardVideoAd = null;
            // A destroyed ad answers nothing, so a load under way and a request waiting for it
            // end here.
            isLoadingAd = false;
            isWaitLoadAd = false;
        }
    }
    //广告SDK -- end


}
