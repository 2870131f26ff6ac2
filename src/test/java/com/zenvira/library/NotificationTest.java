/*
 * Schedules local notifications through CoreActivity and checks both halves: the alarm registered
 * with AlarmManager, and what NotificationReceiver posts when that alarm's broadcast arrives. The
 * shadow alarm and notification managers set up in setUp are read after each step. receive() hands
 * intents straight to a fresh receiver, skipping the alarm, to test which intents it accepts.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNotificationManager;

/** The native game schedules local notifications; the alarm's broadcast shows them. */
public class NotificationTest extends AppTest {
    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;

    @Before
    public void setUp() {
        start("");
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Calls onReceive on a new receiver with the application context, so a test can pass any
     * intent, including ones no alarm would send.
     */
    private void receive(Intent intent) {
        new NotificationReceiver().onReceive(app, intent);
    }

    @Test
    public void aScheduledMessageIsShownWhenItsAlarmFires() throws Exception {
        long now = System.currentTimeMillis();
        // Gives every media source a 250 ms length, so the notification's sound can play without
        // logging a failure.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(250, 0));
        CoreActivity.addNotification("Your turn!", "sounds/tone.wav", 60);

        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The third argument is in seconds: 60 gives now + 60000 ms, with 5000 ms allowed for the
        // time between the two clock readings.
        assertEquals(now + 60000, alarm.triggerAtTime, 5000);
        alarm.operation.send(); // the broadcast reaches the manifest's NotificationReceiver
        idle();

        assertEquals(1, shown.size());
        Notification n = shown.getAllNotifications().get(0);
        // The title is the app name, not the message.
        assertEquals("Springer", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your turn!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getResources().getIdentifier("icon", "drawable", app.getPackageName()),
                n.getSmallIcon().getResId());
        // With auto-cancel, a tap on the notification removes it.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        PendingIntent open = n.contentIntent;
        assertTrue(shadowOf(open).isActivityIntent());
        assertEquals("com.zenvira.springer.Springer",
                shadowOf(open).getSavedIntent().getComponent().getClassName());
        // The sound ships in the app's assets and plays.
        assertFalse(ShadowLog.getLogsForTag(NotificationReceiver.TAG).toString().contains("Failed to play"));
    }

    @Test
    public void aNewMessageReplacesTheAlarmIncompleteOnesShowNothingAndRemoveCancelsAll() {
        CoreActivity.addNotification("first", null, 60);
        CoreActivity.addNotification("second", null, 120);
        // The second call replaces the first alarm instead of adding one, so only the later
        // message is pending.
        assertEquals(1, alarms.getScheduledAlarms().size());
        Intent second = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("second", second.getStringExtra("message"));

        for (String needed : new String[] {"message", "appName"}) {
            // Copying the intent keeps second complete for the later calls, while each pass drops
            // one of the two extras the receiver needs.
            Intent incomplete = new Intent(second);
            incomplete.removeExtra(needed);
            receive(incomplete);
        }
        // This intent has the same extras but another action, and the receiver ignores it too.
        receive(new Intent("other.NOTIFICATION").putExtras(second));
        assertEquals(0, shown.size());

        receive(second);
        assertEquals(1, shown.size());
        CoreActivity.removeNotifications();
        // removeNotifications both cancels the pending alarm and clears the notifications already
        // shown.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shown.size());
    }
}
