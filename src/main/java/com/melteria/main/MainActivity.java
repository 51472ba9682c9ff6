/*
 * Runs the Cocos2d-x game activity and exposes device, sharing, payment, clipboard, permission and
 * notification helpers as static methods that forward to AppUtil, the broadcast receiver, the
 * image picker and the manager object. onCreate must run before any of these methods, because they
 * dereference the static context and the objects it creates. Results that arrive later, such as
 * picked photos or permission outcomes, reach the game through notifyLuaHandler on the GL thread.
 * Deep-link query text, clipboard text and device IDs are cached in static strings, filled lazily
 * or by callbacks, and read back by the getters.
 */
package com.melteria.main;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Cocos2dxActivity {

    //广播接收器
    private static XBroadcastReceiver broadcastReceiver;

    //本地保存的设备唯一id
    private static String deviceID = "";

    //由系统安卓ID生成的id
    private static String androidID = "";

    //本地保存的剪切板文本
    private static String localClipText = "";

    //保存截取的跳转链接的参数
    private static String queryString = "";

    /**
     * The single activity instance, set in onCreate. The static helpers cast it to MainActivity or
     * Activity, so calling them before onCreate throws.
     */
    private static Context context = null;

    //外部文件下载路径
    private static String downloadPath = null;

    //外部文件分享路径
    static String sharePath = null;

    private static ImagePicker imagePicker = null;

    private static VivoManager vivoManager = null;

    /**
     * Shared by every checkPhonePermission request. onRequestPermissionsResult tells the requests
     * apart by permission name, not by code.
     */
    private static final int REQUEST_PERMISSION_CODE = 0x0001;

    /**
     * The EPER values select the permission group in checkPhonePermission. Any value outside 0 to
     * 4 leaves perList null, and the check returns true.
     */
    public static final int EPER_TYPE_READ_PHONE_STATE = 0;

    public static final int EPER_TYPE_EXTERNAL_STORAGE = 1;

    public static final int EPER_TYPE_RECORD_AUDIO = 2;

    public static final int EPER_TYPE_CAMERA = 3;

    public static final int EPER_TYPE_ACCESS_LOCATION = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // Only the intent that launched the activity is read. The query part of its link is kept
        // until getSchemeData takes it.
        Uri uri = this.getIntent().getData();
        if (uri != null) {
            queryString = uri.getQuery();
        }

        // Both paths end in "/", so callers can append a bare file name, as installApk does.
        downloadPath = context.getExternalFilesDir("update").getPath()+ "/";
        sharePath = context.getExternalFilesDir("share").getPath()+ "/";

        //防止游戏进入后息屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //全屏设计刘海屏模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        //设置横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        //初始化sdk工具类
        AppUtil.init(this);
        broadcastReceiver = new XBroadcastReceiver();
        // The battery broadcast feeds getBatteryPercent and isBatteryCharging, and addNoticfy also
        // uses this receiver. All three need onCreate to have run.
        registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        imagePicker = new ImagePicker();
        imagePicker.init(this);

        vivoManager = new VivoManager();
        vivoManager.init(this);
    }

    //在GL线程中调用lua全局函数
    public static void notifyLuaHandler(String key, String msg) {
        ((MainActivity)context).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the GL thread, where the Lua state lives. key names a Lua global
                // function, and msg is its single string argument.
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(key, msg);
            }
        });
    }

    public static void showTip(String content) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread, because a Toast cannot be shown from the GL thread that
                // game calls arrive on.
                Toast.makeText(context, content, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * channel and msg are not read. Before onCreate creates the manager, the call does nothing.
     */
    public static void startLogin(int channel, String msg) {
        if (vivoManager == null) {
            return;
        }

        vivoManager.login();
    }

    public static void logOut() {
        if (vivoManager == null) {
            return;
        }

        vivoManager.logOut();
    }

    public static void onPrivacyAgreed() {
        if (vivoManager != null) {
            vivoManager.onPrivacyAgreed();
        }

        //隐私协议中是否同意
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("android_log.xml", Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is on disk before this method returns.
        sp.edit().putBoolean("isAgreePrivacy", true).commit();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The clipboard can be read once the window has focus.
        if (hasFocus) {
            // The clipboard is read again each time the window gains focus, replacing any earlier
            // localClipText.
            createOneClipText();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (vivoManager != null) {
            vivoManager.release();
        }

        // Ends the process after the manager is released, so a later launch starts with fresh
        // static fields.
        System.exit(0);
    }

    //设备串id
    public static String getIMEI() {
        // Computed on the first call, then served from the cache. Once createOneDeviceID has
        // stored an ID, later launches read it back from preferences.
        if(deviceID == ""){
            ((MainActivity)context).createOneDeviceID();
        }
        return deviceID;
    }

    //获取设备唯一码
    public void createOneDeviceID() {
        // A stored ID always wins. Otherwise the ID is a name-based UUID of the Android ID, so the
        // same Android ID always yields the same UUID. A random UUID is used when the Android ID
        // is null or equals one fixed value. The result is committed, so it survives restarts.
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("android_device_id.xml", Context.MODE_PRIVATE);
        String storeID = sp.getString("device_id", null);
        if (storeID != null) {
            deviceID = storeID;
            return;
        }

        // This local variable shadows the static androidID field. Only deviceID is assigned here.
        String androidID = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            if (androidID == null || androidID.equals("9774d56d682e549c")) {
                deviceID = UUID.randomUUID().toString();
            } else {
                deviceID = UUID.nameUUIDFromBytes(androidID.getBytes("utf8")).toString();
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        sp.edit().putString("device_id", deviceID).commit();
    }

    //获取安卓ID
    public static String getAndroidID() {
        // When createOneAndroidID assigns nothing (a null or excluded Android ID), the field stays
        // empty, so every call retries and returns "".
        if(androidID == ""){
            ((MainActivity)context).createOneAndroidID();
        }
        return androidID;
    }

    //由系统安卓ID生成UUID
    public void createOneAndroidID() {
        String androidID = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            if (androidID != null && !androidID.equals("9774d56d682e549c")) {
                // nameUUIDFromBytes hashes the UTF-8 bytes into a 36-character hyphenated UUID
                // string. The static field receives the hash, never the raw Android ID.
                androidID = UUID.nameUUIDFromBytes(androidID.getBytes("utf8")).toString();
                MainActivity.androidID = androidID;
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    //获得安卓大版本
    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * sdkID is not read. pInfo goes to the manager unchanged.
     */
    public static void startPay(int sdkID, String pInfo) {
        if (vivoManager == null) {
            return;
        }

        vivoManager.pay(pInfo);
    }

    public static void startShare(int kind , String content) {
        // kind is not read. With an empty type and uri, openOtherApp skips the install check and
        // sends content through ACTION_SEND without a target package. A name ending in .jpg or
        // .png is shared as an image file; anything else is shared as plain text.
        openOtherApp("", "", content);
    } 

    public static void startLocation() {

    }

    //获取游戏的打包版本
    public static String getGameVersionName() {
        return AppUtil.getGameVersionName();
    }

    //获取手机型号
    public static String getBuildModel() {
        return AppUtil.getBuildModel();
    }

    //获得下载路径
    public static String getDownloadPath() {
        // Returns "" while storage permission is missing and starts the request at the same time.
        // The caller has to ask again after the grant, and onRequestPermissionsResult then creates
        // the directory.
        if (!checkPhonePermission(EPER_TYPE_EXTERNAL_STORAGE)) {
            return "";
        }

        File file = new File(downloadPath);
        if(!file.exists()){
            file.mkdirs();
        }

        return downloadPath;//返回的是应用外部存储的子文件夹路径
    }

    //安装应用
    public static void installApk(String apkName) {
        // apkName is relative to downloadPath; for example, "game.apk" becomes the update folder
        // plus "/game.apk".
        AppUtil.installApk(downloadPath + apkName);
    }

    //MD5校验
    public static String md5(String path) {
        return AppUtil.md5(path);
    }

    public static String getStringFromXML(String fname, String key) {
        return AppUtil.getStringFromXML(fname, key);
    }

    public static void removeFile(File file) {
        AppUtil.removeFile(file);
    }

    //复制文本
    public static void copy(String content) {
        AppUtil.copy(content);
    }

    //创建一个cliptext
    public void createOneClipText() {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = clipboardManager.getPrimaryClip();
                if (clipData == null) {
                    return;
                }
                ClipData.Item clipItem = clipData.getItemAt(0);
                if (clipItem == null || clipItem.getText() == null) {
                    return;
                }
                String text = clipItem.getText().toString();
                localClipText = text;
            }
        });
    }

    //获取剪切板文本
    public static String getClipText() {
        // "" and the cached text are returned alike. Clipboard text exists here only after the
        // window has had focus.
        if (localClipText == "") {
            return "";
        }
        return localClipText;
    }

    //清空剪切板文本
    public static void clearClipText() {
        localClipText = "";
        AppUtil.clearClipText();
    }

    public static void playRecord(String str) {
    }

    public static boolean startRecord(String str) {
        return false;
    }

    public static void stopRecord() {
    }

    //获取跳转链接的参数，取出后清空
    public static String getSchemeData() {
        // One-shot: the first call returns the launch query and clears it, so a second call
        // returns "".
        if (queryString == "") {
            return "";
        }
        String res = queryString;
        queryString = "";
        return res;
    }

    //判断是否为宽带wifi
    public static boolean isWifi() {
        return AppUtil.isWifi();
    }

    //判断是否代理上网
    public static boolean isNetInVPN() {
        return AppUtil.isNetInVPN();
    }

    public static boolean checkAppInstalled(String packageName) {
        return AppUtil.checkAppInstalled(packageName);
    }

    public static boolean isWxAppInstalled(){
        return false;
    }

    public static String getMyPackName() {
        return AppUtil.getMyPackName();
    }

    public static void makeQrCode(String data, int width, int height, String logoPath) {
        AppUtil.makeQrCode(data, width, height, logoPath);
    }

    public void saveImage(Bitmap bitmap, String savePath){
        AppUtil.saveImage(bitmap, savePath);
    }

    public static void showRewardVideoAd() {
        if (vivoManager == null) {
            return;
        }

        vivoManager.showRewardVideoAd();
    }

    //注册定时通知
    public static void addNoticfy(String title, String msg, int triggerOffset) {
        // ticker and text both carry msg. How triggerOffset is interpreted is up to the receiver's
        // alarmNotify.
        JSONObject temp = new JSONObject();
        try {
            temp.put("ticker", msg);
            temp.put("title", title);
            temp.put("text", msg);
            temp.put("triggerOffset", triggerOffset);
            broadcastReceiver.alarmNotify(context, temp.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getApkSign() {
        return AppUtil.getApkSign();
    }

    //获取电量百分比
    public static int getBatteryPercent() {
        // Reads the value the receiver last kept from the battery broadcast registered in
        // onCreate.
        return broadcastReceiver.getBatteryPercent();
    }

    //获取充电状态
    public static boolean isBatteryCharging() {
        return broadcastReceiver.isBatteryCharging();
    }
    
    //判断是否为模拟器
    public static boolean isSimulator() {
        return AppUtil.isSimulator();
    }

    public static void setScreenshotState(boolean cando) {
        AppUtil.setScreenshotState(cando);
    }

    public static void vibrator() {
        AppUtil.vibrator();
    }

    public static void setLocation() {
        AppUtil.setLocation();
    }

    public static void trackPurchase(String orderNumber) {
        
    }
    
    //获取设备语言
    public static String getDeviceLanguage(){
        // Locale.getLanguage gives a lowercase language code such as "en", without the region.
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static void openPhoto(String pPath) {
        if (imagePicker == null) {
            return;
        }

        imagePicker.openPhoto(pPath);
    }

    //打开其它应用或分享内容
    public static boolean openOtherApp(String type, String uri, String filePath) {
        if (type.contains("://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(type+filePath));
            List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
            if (resolveInfoList.isEmpty()) {
                return false;
            }
            context.startActivity(intent);
            return true;
        }

        // Any other non-empty type is treated as a package name, and a package that is not
        // installed fails at once.
        if (!type.isEmpty() && !checkAppInstalled(type)) {
            return false;
        }

        if (filePath.isEmpty()) {
            // With no content, the package is only launched. false means it has no launch intent.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(type);
            if (intent == null) {
                return false;
            }
            context.startActivity(intent);
            return true;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);

        // uri is used only as the class name inside package type. With uri empty, the package
        // alone restricts which app receives the intent.
        if (!type.isEmpty() && !uri.isEmpty()) {
            intent.setComponent(new ComponentName(type, uri));
        } else if (!type.isEmpty()) {
            intent.setPackage(type);
        }

        //filePath中携带了后缀
        String fileExtension = "";
        // Takes the text after the last dot, so "a/b.png" gives "png". A dot at index 0, as in
        // ".png", gives no extension. The match is case-sensitive, so "b.JPG" is sent as text.
        if (filePath.lastIndexOf('.') > 0) {
            fileExtension = filePath.substring(filePath.lastIndexOf('.') + 1);
        }
        boolean isImage = "jpg".equals(fileExtension) || "png".equals(fileExtension);

        //分享文件
         if (isImage) {
            intent.setType("image/*");
             // For a package whose name contains this substring, the path is passed as a parsed
             // URI string, not through FileProvider.
             if(type.contains("xianliao")) {
                 Uri fileUri = Uri.parse(filePath);
                 intent.putExtra(Intent.EXTRA_STREAM, fileUri);
             }
             else {
                 Uri shareFileUri = null;
                 File  shareFile = new File(filePath);
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                     String auth = context.getPackageName() + ".provider";
                     shareFileUri = FileProvider.getUriForFile(context, auth, shareFile);
                 } else {
                     shareFileUri = Uri.fromFile(shareFile);
                 }
                 intent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
             }
        } else {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, filePath);
        }

        // A failure to start is only logged, so true means an intent was sent, not that sharing
        // succeeded.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    //按类型检查权限，未授予时发起申请
    public static boolean checkPhonePermission(final int eType) {
        // Below Android M, permissions are granted at install, so every group counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        String perList[] = null;
        if (eType == EPER_TYPE_READ_PHONE_STATE) {
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                perList = new String[]{Manifest.permission.READ_PHONE_STATE};
            }
        }
        else if (eType == EPER_TYPE_EXTERNAL_STORAGE) {
            // If either storage permission is missing, both are requested together. The location
            // group below works the same way.
            if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                perList = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
            }
        }
        else if (eType == EPER_TYPE_RECORD_AUDIO) {
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                perList = new String[]{Manifest.permission.RECORD_AUDIO};
            }
        }
        else if (eType == EPER_TYPE_CAMERA) {
            if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                perList = new String[]{Manifest.permission.CAMERA};
            }
        }
        else if (eType == EPER_TYPE_ACCESS_LOCATION) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                perList = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
            }
        }

        if (perList == null) {
            return true;
        }

        ((MainActivity)context).requestPermissions(perList, REQUEST_PERMISSION_CODE);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                //设备权限申请
                for (int i = 0; i < permissions.length; i++) {
                    Log.i("权限", "申请的权限为：" + permissions[i] + ",申请结果：" + grantResults[i]);
                    switch (permissions[i]) {
                        case Manifest.permission.READ_PHONE_STATE: {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                createOneDeviceID();
                            }
                            // Lua is told deviceID whether or not the permission was granted. On a
                            // denial, it receives whatever deviceID already holds, possibly "".
                            notifyLuaHandler("notify_device_handler",deviceID);
                        } break;
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE: {
                            // Only creates the download directory. Nothing is sent to Lua, so
                            // callers of getDownloadPath must poll again.
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                File file = new File(downloadPath);
                                if(!file.exists()){
                                    file.mkdirs();
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result is forwarded. The picker acts only on its own request code.
        imagePicker.onActivityResult(requestCode, resultCode, data);
    }
}
