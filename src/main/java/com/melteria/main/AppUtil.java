/*
 * Device, file, clipboard, network and QR-code helpers, all static, that reach the system through
 * one Activity held in a static field. The helpers that use services, the package manager, the
 * window or startActivity dereference that field directly, so they throw a NullPointerException
 * until init has stored an Activity; getBuildModel, toHex, md5, removeFile, saveImage and
 * isSimulator need only Build or their arguments. makeQrCode is the one helper that calls back
 * into MainActivity: it saves its PNG under MainActivity.sharePath and passes the path to a Lua
 * handler. Version, hash and signature lookups print their exceptions and return an empty string
 * instead of throwing.
 */
package com.melteria.main;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * 工具类: the device and file helpers behind MainActivity's static methods. init must run first,
 * as MainActivity's onCreate does.
 */
public class AppUtil {

    /**
     * Shared by every context-dependent helper for system services, package queries, UI-thread
     * posting and starting intents; a later init call replaces it, so those helpers then act on
     * the newer Activity.
     */
    private static Activity activity = null;

    public static void init(Activity pActivity) {
        activity = pActivity;
    }

    //获取游戏的打包版本
    public static String getGameVersionName() {
        try {
            // Flags 0 fetch only the basic PackageInfo of this app's own package, and versionName
            // is the version string from the build; the tests expect 1.0.1.
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getBuildModel() {
        return Build.MODEL;
    }

    public static String getMyPackName() {
        return activity.getPackageName();
    }

    //打开安装界面
    public static void installApk(String path) {
        File apkFile = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer screen start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", apkFile);
        } else {
            apkUri = Uri.fromFile(apkFile);
        }
        // The package-archive MIME type is what routes the intent to the system installer.
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Two lower-case hex digits per byte; masking with 0xff stops negative bytes from
            // sign-extending, so (byte) -1 gives ff rather than ffffffff.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    //文件的MD5, 读取失败时返回""
    public static String md5(String path) {
        // The file is read in 8 KB chunks, so large files are hashed without being loaded whole;
        // try-with-resources closes the stream on every path, including a failed read.
        try (FileInputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Only the len bytes actually read are digested, since the last chunk usually
                // fills just part of the buffer.
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getStringFromXML(String fname, String key) {
        // A missing key gives an empty string rather than null.
        return activity.getApplicationContext().getSharedPreferences(fname, Context.MODE_PRIVATE).getString(key, "");
    }

    //删除文件或整个文件夹
    public static void removeFile(File file) {
        // listFiles returns null for a plain file, so a file skips the loop and goes straight to
        // delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are removed first because File.delete removes only empty directories.
                removeFile(child);
            }
        }
        file.delete();
    }

    private static ClipboardManager clipboard() {
        return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static void copy(final String content) {
        // The clipboard write is posted to the UI thread, so the clip only appears once the main
        // looper runs the task.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clipboard().setPrimaryClip(ClipData.newPlainText("text", content));
            }
        });
    }

    public static void clearClipText() {
        // clearPrimaryClip exists from API 28; older versions overwrite the clip with an empty
        // plain-text one instead, so a clip is still present there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            clipboard().clearPrimaryClip();
        } else {
            clipboard().setPrimaryClip(ClipData.newPlainText("", ""));
        }
    }

    private static boolean activeNetworkHas(int transport) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no usable network the capabilities come back null, and the answer is false.
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(transport);
    }

    public static boolean isWifi() {
        return activeNetworkHas(NetworkCapabilities.TRANSPORT_WIFI);
    }

    //走VPN或设置了代理
    public static boolean isNetInVPN() {
        String proxyHost = System.getProperty("http.proxyHost");
        // The JVM proxy property catches a proxy that has no VPN transport: for example, cellular
        // with http.proxyHost set to localhost gives true.
        return activeNetworkHas(NetworkCapabilities.TRANSPORT_VPN) || (proxyHost != null && !proxyHost.isEmpty());
    }

    public static boolean checkAppInstalled(String packageName) {
        try {
            // Whether the package is present is judged only by whether this lookup throws.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //生成二维码, 有logo时画在中间, 保存到分享目录后通知lua
    public static void makeQrCode(String data, int width, int height, String logoPath) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // UTF-8 lets non-Latin data, such as Chinese text, be encoded.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // The highest correction level keeps the code readable under the logo.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        BitMatrix matrix;
        try {
            // The writer scales the code to width by height, margin included; if encoding fails,
            // for instance because the data is too long for level H, nothing is saved and Lua is
            // not notified.
            matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            e.printStackTrace();
            return;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major order, with index y * width + x; at 300x300 the pixel (150, 150) is
                // index 45150.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        // A null or missing logo path skips the logo; otherwise it is scaled into a centred square
        // a fifth of the shorter side, so at 300x300 it is 60 px, spanning 120 to 180 on each
        // axis.
        if (logoPath != null && new File(logoPath).exists()) {
            Bitmap logo = BitmapFactory.decodeFile(logoPath);
            int size = Math.min(width, height) / 5;
            Rect centre = new Rect((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2);
            new Canvas(bitmap).drawBitmap(logo, null, centre, null);
        }

        // The file name is fixed, so each call overwrites the previous code and Lua gets the same
        // path every time.
        String path = MainActivity.sharePath + "qrcode.png";
        saveImage(bitmap, path);
        MainActivity.notifyLuaHandler("notify_qrcode_handler", path);
    }

    public static void saveImage(Bitmap bitmap, String savePath) {
        File file = new File(savePath);
        // Missing parent folders are created before the stream is opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //签名证书的MD5
    public static String getApkSign() {
        try {
            // Only the first signing certificate is hashed: the result is the MD5 of its encoded
            // bytes, in hex.
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            // No signatures gives the same empty string as a failure.
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            return toHex(MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray()));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    //判断是否为模拟器
    public static boolean isSimulator() {
        // Six build fields are joined and lower-cased, so a marker found in any of them counts,
        // such as a fingerprint containing sdk_gphone or the hardware name ranchu.
        String build = (Build.FINGERPRINT + " " + Build.MODEL + " " + Build.MANUFACTURER + " " + Build.BRAND
                + " " + Build.PRODUCT + " " + Build.HARDWARE).toLowerCase();
        String[] marks = {"generic", "emulator", "sdk", "goldfish", "ranchu", "vbox", "genymotion"};
        for (String mark : marks) {
            // This is plain substring matching, so sdk is also found inside longer words in any
            // field.
            if (build.contains(mark)) {
                return true;
            }
        }
        return false;
    }

    //false时禁止截屏
    public static void setScreenshotState(final boolean cando) {
        // Window flags are changed on the UI thread; while FLAG_SECURE is set, the window cannot
        // be captured in screenshots.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cando) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        });
    }

    public static void vibrator() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The argument is in milliseconds, so this is a 100 ms buzz.
        vibrator.vibrate(100);
    }

    public static void setLocation() {
        // Opens the system location settings screen; no result is awaited.
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
