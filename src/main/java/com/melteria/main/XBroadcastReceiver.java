package com.melteria.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;

public class XBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static, so every receiver instance shares the latest battery state. It reads not charging
     * and 100% until the first battery broadcast arrives.
     */
    private static boolean bIsCharging = false;
    private static int batteryPercent = 100;

    public XBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()){
            case Intent.ACTION_BATTERY_CHANGED:
                int current = intent.getExtras().getInt(BatteryManager.EXTRA_LEVEL);// 获得当前电量
                int total = intent.getExtras().getInt(BatteryManager.EXTRA_SCALE);// 获得手机总电量
                int status = intent.getExtras().getInt(BatteryManager.EXTRA_STATUS);
                // A full battery counts as charging.
                bIsCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
                // Integer division truncates. For example, level 45 with scale 50 gives 90, and
                // level 1 with scale 3 gives 33. A scale of 0 would throw an ArithmeticException.
                batteryPercent = current*100 / total;
                break;
            case "ACTION_CUSTOM_GAME_NOTIFY":
                Bundle bundle = intent.getExtras();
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
    }

    public void alarmNotify(final Context context, String text) {
    }
}
