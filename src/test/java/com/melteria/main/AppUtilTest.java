/*
 * Robolectric tests that drive AppUtil's helpers through MainActivity's static entry points. Each
 * test starts from Lua.launch, which clears static state left by earlier tests. Calling Lua.heard
 * with an empty handler name only flushes work posted to the main looper before an effect is
 * checked; with a handler name it also collects the values sent to Lua. Device facts, network
 * transports, the clipboard, update files, sharing, launching other apps, QR codes, window flags,
 * vibration, settings and preferences are each checked against Robolectric's shadows.
 */
package com.melteria.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

    @Test
    public void deviceFactsAreTheRunningAppsAndDevices() throws Exception {
        MainActivity activity = Lua.launch();
        byte[] certificate = {0x30, 0x0a, 0x01, 0x02, 0x03};
        // The package's signatures are replaced with one five-byte certificate, so the expected
        // hash can be computed here with the same MD5.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature(certificate)};

        // These expectations depend on the build's manifest and on the SDK level and locale the
        // test runs with.
        assertEquals("1.0.1", MainActivity.getGameVersionName());
        assertEquals("com.melteria.dadaguandan.vivo", MainActivity.getMyPackName());
        assertEquals(Build.MODEL, MainActivity.getBuildModel());
        assertEquals(35, MainActivity.getAndroidVersion());
        assertEquals("en", MainActivity.getDeviceLanguage());
        assertEquals(hex(MessageDigest.getInstance("MD5").digest(certificate)), MainActivity.getApkSign());
    }

    private static String hex(byte[] bytes) {
        // BigInteger drops leading zero bytes, so the format pads back to two digits per byte; 16
        // bytes give %032x. Signum 1 keeps the value positive.
        return String.format("%0" + bytes.length * 2 + "x", new java.math.BigInteger(1, bytes));
    }

    @Test
    public void simulatorIsToldByTheBuildsMarks() {
        Lua.launch();
        assertFalse(MainActivity.isSimulator());

        // This fingerprint contains sdk, which is one of the markers.
        ShadowBuild.setFingerprint("google/sdk_gphone64_x86_64/emu64x:15/AE3A/1:user/release-keys");
        assertTrue(MainActivity.isSimulator());
        // reset restores the default build values, so the next match comes from the hardware field
        // alone.
        ShadowBuild.reset();
        ShadowBuild.setHardware("ranchu");
        assertTrue(MainActivity.isSimulator());
    }

    @Test
    public void networkStateIsTheActiveNetworks() {
        MainActivity activity = Lua.launch();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Each setTransport call replaces the active network's capabilities, so every check sees
        // only the latest transport.
        setTransport(manager, NetworkCapabilities.TRANSPORT_WIFI);
        assertTrue(MainActivity.isWifi());
        assertFalse(MainActivity.isNetInVPN());

        setTransport(manager, NetworkCapabilities.TRANSPORT_CELLULAR);
        assertFalse(MainActivity.isWifi());
        // Cellular has neither transport, so only the proxy property can make this true; it is
        // cleared in finally because system properties outlive the test.
        System.setProperty("http.proxyHost", "localhost");
        try {
            assertTrue(MainActivity.isNetInVPN());
        } finally {
            System.clearProperty("http.proxyHost");
        }

        setTransport(manager, NetworkCapabilities.TRANSPORT_VPN);
        assertTrue(MainActivity.isNetInVPN());
    }

    private static void setTransport(ConnectivityManager manager, int transport) {
        // The new capabilities carry only the given transport and are attached to whatever network
        // is currently active.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    @Test
    public void clipboardIsWrittenReadOnFocusAndCleared() {
        MainActivity activity = Lua.launch();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        MainActivity.copy("房间号 8848");
        // copy posts its write to the UI thread, and idling the looper makes the clip visible.
        Lua.heard("");
        assertEquals("房间号 8848", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // getClipText stays empty until the window gains focus, which is when MainActivity reads
        // the clip.
        assertEquals("", MainActivity.getClipText());

        activity.onWindowFocusChanged(true);
        Lua.heard("");
        assertEquals("房间号 8848", MainActivity.getClipText());

        MainActivity.clearClipText();
        // At SDK 35 clearClipText takes the clearPrimaryClip branch, so no clip remains at all.
        assertEquals("", MainActivity.getClipText());
        assertFalse(clipboard.hasPrimaryClip());
    }

    @Test
    public void updateFilesAreHashedInstalledAndRemoved() throws Exception {
        MainActivity activity = Lua.launch();
        File update = activity.getExternalFilesDir("update");
        File apk = new File(update, "game.apk");
        Files.write(apk.toPath(), "hello".getBytes(StandardCharsets.UTF_8));

        // This is the MD5 of the five bytes written; a missing file gives an empty string.
        assertEquals("5d41402abc4b2a76b9719d911017c592", MainActivity.md5(apk.getPath()));
        assertEquals("", MainActivity.md5(new File(update, "missing.apk").getPath()));

        // The bare name resolves to game.apk in the update folder: the content URI read back below
        // yields its five bytes.
        MainActivity.installApk("game.apk");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(5, sizeOf(activity, install.getData()));

        File nested = new File(update, "old/patch");
        nested.mkdirs();
        Files.write(new File(nested, "a.lua").toPath(), new byte[]{1});
        // One call removes the nested folder along with its file, and the same method deletes a
        // plain file.
        MainActivity.removeFile(new File(update, "old"));
        MainActivity.removeFile(apk);
        assertFalse(new File(update, "old").exists());
        assertFalse(apk.exists());
    }

    private static int sizeOf(Context context, Uri uri) throws Exception {
        // Reading through the content resolver shows the FileProvider URI really resolves to the
        // file.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes().length;
        }
    }

    @Test
    public void shareSendsTextOrAnImagesContentUri() throws Exception {
        MainActivity activity = Lua.launch();

        // Type 0 sends the text as an ACTION_SEND text/plain intent.
        MainActivity.startShare(0, "来打掼蛋");
        Intent text = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("text/plain", text.getType());
        assertEquals("来打掼蛋", text.getStringExtra(Intent.EXTRA_TEXT));

        File png = new File(activity.getExternalFilesDir("share"), "pic.png");
        Files.write(png.toPath(), new byte[]{1, 2, 3});
        // With an empty scheme and package, a file path is shared as an image through the app's
        // own provider; the three bytes read back show it is the same file.
        assertTrue(MainActivity.openOtherApp("", "", png.getPath()));
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/*", image.getType());
        Uri stream = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getPackageName() + ".provider", stream.getAuthority());
        assertEquals(3, sizeOf(activity, stream));
    }

    @Test
    public void otherAppsOpenOnlyWhenThere() {
        MainActivity activity = Lua.launch();

        // A scheme ending in :// is joined with the third argument to form the VIEW URI.
        assertTrue(MainActivity.openOtherApp("melteria://", "", "open?room=1"));
        assertEquals(Uri.parse("melteria://open?room=1"), shadowOf(activity).getNextStartedActivity().getData());

        assertTrue(MainActivity.checkAppInstalled(activity.getPackageName()));
        // A package name starts that app's launch intent; here it is this app, whose launcher is
        // MainActivity.
        assertTrue(MainActivity.openOtherApp(activity.getPackageName(), "", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertFalse(MainActivity.checkAppInstalled("com.example.absent"));
        // An absent package, a scheme that nothing handles and all-empty arguments each return
        // false, and the null below shows that no activity was started.
        assertFalse(MainActivity.openOtherApp("com.example.absent", "", "hi"));
        assertFalse(MainActivity.openOtherApp("nowhere://", "", "x"));
        assertFalse(MainActivity.openOtherApp("", "", ""));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrCodeIsSavedWithItsLogoAndHandedToLua() throws Exception {
        MainActivity activity = Lua.launch();
        File logo = new File(activity.getFilesDir(), "logo.png");
        // A solid red 20x20 logo, which makeQrCode scales to 60x60 in the centre of a 300x300
        // code.
        Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(logo)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        MainActivity.makeQrCode("https://example.com/invite?code=42", 300, 300, logo.getPath());

        String path = new File(activity.getExternalFilesDir("share"), "qrcode.png").getPath();
        // The path Lua receives is qrcode.png in the share folder.
        assertEquals(Collections.singletonList(path), Lua.heard("notify_qrcode_handler"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(300, saved.getWidth());
        // A red centre pixel shows the logo was drawn over the code.
        assertEquals(Color.RED, saved.getPixel(150, 150));
        int[] pixels = new int[300 * 300];
        saved.getPixels(pixels, 0, 300, 0, 0, 300, 300);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(300, 300, pixels)));
        // Scanning with the logo still in place shows level-H correction recovers the data.
        assertEquals("https://example.com/invite?code=42", new QRCodeReader().decode(binary).getText());
    }

    @Test
    public void screenshotsAreBlockedAndAllowed() {
        MainActivity activity = Lua.launch();

        MainActivity.setScreenshotState(false);
        // The flag change is posted to the UI thread, so the looper is idled before the window is
        // checked.
        Lua.heard("");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        MainActivity.setScreenshotState(true);
        Lua.heard("");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void vibratorVibratesBriefly() {
        MainActivity activity = Lua.launch();

        MainActivity.vibrator();

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The shadow records the 100 ms duration passed to vibrate.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void setLocationOpensTheLocationSettings() {
        MainActivity activity = Lua.launch();

        MainActivity.setLocation();

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void storedStringIsReadFromItsPreferencesFile() {
        MainActivity activity = Lua.launch();
        // commit writes synchronously, so the read below sees the value.
        activity.getSharedPreferences("android_log.xml", Context.MODE_PRIVATE).edit().putString("token", "abc").commit();

        assertEquals("abc", MainActivity.getStringFromXML("android_log.xml", "token"));
        // A key that is not present reads as an empty string.
        assertEquals("", MainActivity.getStringFromXML("android_log.xml", "missing"));
    }
}
