/*
 * Checks under Robolectric that MainActivity.addNoticfy schedules each notice as an RTC_WAKEUP
 * alarm, and that firing one alarm shows a notification with that notice's title and text. Two
 * notices are added, only the earliest alarm's pending intent is sent, and the main looper is
 * drained before the notification manager is read.
 */
package com.melteria.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class XBroadcastReceiverTest {

    @Test
    public void eachNoticeIsAnAlarmThatShowsItsNotification() throws Exception {
        MainActivity activity = Lua.launch();
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        long now = System.currentTimeMillis();

        MainActivity.addNoticfy("体力已满", "快来打一局", 60);
        MainActivity.addNoticfy("比赛开始", "锦标赛开始了", 120);

        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(2, alarms.size());
        ShadowAlarmManager.ScheduledAlarm first = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, first.getType());
        // A delay of 60 is expected 60 000 ms after now. The 2 000 ms slack covers the time
        // between reading now and the call.
        assertEquals(now + 60_000, first.getTriggerAtMs(), 2_000);

        first.operation.send();
        // Running the queued main-thread work lets the sent broadcast reach its receiver before
        // notifications are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> shown = shadowOf(notificationManager).getAllNotifications();
        // Only the first alarm was sent, so the 120 notice must not appear yet.
        assertEquals(1, shown.size());
        assertEquals("体力已满", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("快来打一局", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
