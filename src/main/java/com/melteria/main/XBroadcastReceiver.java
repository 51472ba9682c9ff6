/*
 * Tracks the battery level and charging state from battery-change broadcasts, and posts game
 * notifications either at once through doNotify or later through an alarm that delivers an
 * ACTION_CUSTOM_GAME_NOTIFY broadcast. The battery values are static, so the getters of any
 * instance read what the last received broadcast stored: 100 percent and not charging until one
 * arrives. alarmNotify and onReceive are the two halves of the delayed path: the first packs
 * ticker, title and text into the intent, and the second unpacks them into doNotify.
 */
package com.melteria.main;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class XBroadcastReceiver extends BroadcastReceiver {

    private static boolean bIsCharging = false;
    private static int batteryPercent = 100;

    private static final String CHANNEL_ID = "game_notify";

    /**
     * Gives each alarm and each notification its own request code and id, so none replaces
     * another. It starts from the time so that a later process does not reuse an earlier one's.
     */
    private static int nextId = (int) (System.currentTimeMillis() / 1000);

    public XBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions other than the two cases are ignored.
        switch (intent.getAction()){
            case Intent.ACTION_BATTERY_CHANGED:
                int current = intent.getExtras().getInt(BatteryManager.EXTRA_LEVEL);// 获得当前电量
                int total = intent.getExtras().getInt(BatteryManager.EXTRA_SCALE);// 获得手机总电量
                int status = intent.getExtras().getInt(BatteryManager.EXTRA_STATUS);
                bIsCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
                // Integer division truncates: level 45 of scale 100 gives 45, and level 2 of scale
                // 3 gives 66.
                batteryPercent = current*100 / total;
                break;
            case "ACTION_CUSTOM_GAME_NOTIFY":
                Bundle bundle = intent.getExtras();
                // The extras come from the intent built in alarmNotify.
                doNotify(context, bundle.getString("ticker"), bundle.getString("title"), bundle.getString("text"));
                break;
        }

    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    public boolean isBatteryCharging() {
        return bIsCharging;
    }

    public void doNotify(Context context, String ticker, String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist from API 26 on; creating an existing id again only updates
        // it, so calling this for each notification is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.app_name);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent intent = new Intent(context, MainActivity.class);
        // Tapping the notification opens MainActivity, and setAutoCancel removes the notification
        // after the tap.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        manager.notify(nextId++, builder.build());
    }

    //triggerOffset秒后发出ACTION_CUSTOM_GAME_NOTIFY广播
    public void alarmNotify(final Context context, String text) {
        try {
            // Needs the keys ticker, title, text and triggerOffset; a missing key throws
            // JSONException, and then nothing is scheduled.
            JSONObject json = new JSONObject(text);
            // Addressed to this app's package: the receiver declared in the manifest takes it, also
            // when the game is closed.
            Intent intent = new Intent("ACTION_CUSTOM_GAME_NOTIFY");
            intent.setPackage(context.getPackageName());
            intent.putExtra("ticker", json.getString("ticker"));
            intent.putExtra("title", json.getString("title"));
            intent.putExtra("text", json.getString("text"));
            // A fresh request code keeps this PendingIntent from matching, and so replacing, an
            // earlier alarm's.
            PendingIntent operation = PendingIntent.getBroadcast(context, nextId++, intent, PendingIntent.FLAG_IMMUTABLE);
            // triggerOffset is in seconds and is multiplied as a long: 3600 fires one hour after
            // now. RTC_WAKEUP wakes the device at that wall-clock time.
            long triggerAt = System.currentTimeMillis() + json.getInt("triggerOffset") * 1000L;
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, operation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
