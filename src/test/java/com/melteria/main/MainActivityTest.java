/*
 * Robolectric tests of MainActivity's launch setup and its static bridge methods, each starting
 * from Lua.launch. They check the orientation, the keep-screen-on flag and the battery receiver
 * set up at launch, a deep link's query handed out once, long toasts, a device ID that survives a
 * relaunch, battery figures taken from the last broadcast, the picked photo's small JPEG, and
 * permission requests. Lua.heard flushes the main looper and collects what was sent to Lua
 * handlers. A MediaStore shadow, enabled only for the photo test, decodes the picked image.
 */
package com.melteria.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The request code under which the permission results below are delivered; MainActivity acts
     * on results that carry it, as the device-ID and storage checks show.
     */
    private static final int REQUEST_PERMISSION_CODE = 1;

    @Test
    public void launch() throws Exception {
        MainActivity activity = Lua.launch();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        boolean batteryReceiver = false;
        // Looks through the receivers registered on the application for an XBroadcastReceiver
        // whose filter includes battery changes.
        for (ShadowApplication.Wrapper wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            batteryReceiver |= wrapper.broadcastReceiver instanceof XBroadcastReceiver
                    && wrapper.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED);
        }
        assertTrue(batteryReceiver);
        for (String name : new String[]{"imagePicker", "vivoManager"}) {
            // Reflection reaches these static fields whatever their access; both must be set once
            // launch is done.
            java.lang.reflect.Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            assertNotNull(name, field.get(null));
        }
    }

    @Test
    public void deepLinkQueryIsHandedOutOnce() {
        Lua.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("melteria://open?room=42&seat=3")));

        // Only the query after ? is returned, and the first read clears it.
        assertEquals("room=42&seat=3", MainActivity.getSchemeData());
        assertEquals("", MainActivity.getSchemeData());
    }

    @Test
    public void showTipShowsALongToast() {
        Lua.launch();

        MainActivity.showTip("网络异常");
        // The toast is posted to the UI thread.
        Lua.heard("");

        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void deviceIdStaysTheSameOnANewLaunchAndAnswersThePermission() {
        MainActivity first = Lua.launch();
        String id = MainActivity.getIMEI();
        assertFalse(id.isEmpty());

        // The relaunch resets MainActivity's static fields, so the same ID must come from storage
        // that outlives them.
        MainActivity second = Lua.launch();
        assertEquals(id, MainActivity.getIMEI());

        // A granted READ_PHONE_STATE result makes MainActivity send the ID to
        // notify_device_handler.
        second.onRequestPermissionsResult(REQUEST_PERMISSION_CODE, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Collections.singletonList(id), Lua.heard("notify_device_handler"));

        Settings.Secure.putString(first.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // getAndroidID is the name-based UUID of the ANDROID_ID string's UTF-8 bytes.
        String expected = UUID.nameUUIDFromBytes("a1b2c3d4e5f60718".getBytes(StandardCharsets.UTF_8)).toString();
        assertEquals(expected, MainActivity.getAndroidID());
    }

    @Test
    public void batteryIsReadFromTheLastBroadcast() {
        MainActivity activity = Lua.launch();

        activity.sendBroadcast(battery(45, 50, BatteryManager.BATTERY_STATUS_FULL));
        Lua.heard("");
        // The percentage is level * 100 / scale: 45 of 50 gives 90.
        assertEquals(90, MainActivity.getBatteryPercent());
        // STATUS_FULL counts as charging.
        assertTrue(MainActivity.isBatteryCharging());

        activity.sendBroadcast(battery(1, 3, BatteryManager.BATTERY_STATUS_DISCHARGING));
        Lua.heard("");
        // 1 of 3 gives 33, so the result is rounded down.
        assertEquals(33, MainActivity.getBatteryPercent());
        assertFalse(MainActivity.isBatteryCharging());
    }

    private static Intent battery(int level, int scale, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    // Robolectric's MediaStore hands back a blank 100x100 bitmap; this decodes the picked image.
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = DecodingMedia.class)
    public void pickedPhotoIsWrittenAsASmallJpeg() throws Exception {
        MainActivity activity = Lua.launch();
        String path = new File(activity.getFilesDir(), "head.jpg").getPath();
        ShadowActivity shadow = shadowOf(activity);

        // openPhoto starts the picker for a result and keeps the target path for when the result
        // arrives.
        MainActivity.openPhoto(path);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A cancelled pick sends nothing to Lua.
        shadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(Lua.heard("notify_photo_handler").isEmpty());

        File photo = new File(activity.getFilesDir(), "gallery.png");
        Files.write(photo.toPath(), photoPng());
        Uri picked = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", photo);
        // The picked picture arrives as a content URI from the app's own provider.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(Collections.singletonList(path), Lua.heard("notify_photo_handler"));
        byte[] jpeg = Files.readAllBytes(new File(path).toPath());
        // The output must fit in 51200 bytes, although this picture's best-quality JPEG is larger.
        assertTrue(jpeg.length <= 50 * 1024);
        // FF D8 is the JPEG start-of-image marker, so the output is JPEG even though the input was
        // a PNG.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
    }

    // A photo-like picture whose best-quality JPEG is well over 50 KB.
    private static byte[] photoPng() {
        int width = 800;
        int height = 600;
        // A fixed seed of 7 makes the picture identical on every run.
        java.util.Random random = new java.util.Random(7);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % width;
            int y = i / width;
            // Random noise of up to 119 per channel on top of the gradients keeps JPEG from
            // compressing the picture much; % 256 wraps sums back into range, so at x = 799 the
            // red channel is 254 plus the noise.
            pixels[i] = Color.rgb((x * 255 / width + random.nextInt(120)) % 256, (y * 255 / height + random.nextInt(120)) % 256, random.nextInt(120));
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Test
    public void permissionsAreAskedForUntilGranted() {
        MainActivity activity = Lua.launch();
        Application app = RuntimeEnvironment.getApplication();

        // Without the grant, the check asks for CAMERA and returns false.
        assertFalse(MainActivity.checkPhonePermission(MainActivity.EPER_TYPE_CAMERA));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(MainActivity.checkPhonePermission(MainActivity.EPER_TYPE_CAMERA));

        File update = activity.getExternalFilesDir("update");
        // With the update folder gone, getDownloadPath gives an empty string.
        update.delete();
        assertEquals("", MainActivity.getDownloadPath());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granted storage results make MainActivity create the folder again, and the download path
        // then ends in a slash.
        activity.onRequestPermissionsResult(REQUEST_PERMISSION_CODE,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(update.isDirectory());
        assertEquals(update.getPath() + "/", MainActivity.getDownloadPath());
    }
}
