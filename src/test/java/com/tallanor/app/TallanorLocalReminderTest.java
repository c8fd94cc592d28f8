/*
 * Drives the local reminder's JS methods through TallanorHost: the notification permission status
 * and request, scheduling and cancelling a reminder, its alarm, and what a boot does with a stored
 * reminder. Times come from ShadowSystem.currentTimeMillis, the main looper's clock, which
 * TallanorHost starts at the machine's time, so trigger times compare exactly with the alarms that
 * are set. grant gives POST_NOTIFICATIONS directly and skips the dialog that answerPermission
 * answers.
 */
package com.tallanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.util.List;

public class TallanorLocalReminderTest extends TallanorLaunchedApp {
    private static final long HOUR_MS = 3_600_000L;

    private void grant() {
        shadowOf(host.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private String schedule(long triggerAtEpochMs) throws Exception {
        return answer("scheduleLocalInactivityReminder", "{\"triggerAtEpochMs\":" + triggerAtEpochMs + "}")
                .getString("status");
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(host.application.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private StatusBarNotification[] posted() {
        return host.application.getSystemService(NotificationManager.class).getActiveNotifications();
    }

    @Test
    public void permissionIsAskedOnceAtATimeAndTheAnswerComesBack() throws Exception {
        assertEquals("not_determined", answer("getLocalReminderPermissionStatus", "{}").getString("status"));
        // The first request waits for the dialog, so there is no answer yet; a second request made
        // while the dialog is open answers failed at once.
        List<JSONObject> asked = call("requestLocalReminderPermission", "{}");
        assertTrue(asked.isEmpty());
        assertEquals("failed", answer("requestLocalReminderPermission", "{}").getString("status"));
        host.answerPermission(true);
        assertEquals("authorized", asked.get(0).getString("status"));
        assertEquals("authorized", answer("getLocalReminderPermissionStatus", "{}").getString("status"));
    }

    @Test
    public void refusedOrInterruptedRequestAnswersDenied() throws Exception {
        List<JSONObject> refused = call("requestLocalReminderPermission", "{}");
        host.answerPermission(false);
        assertEquals("denied", refused.get(0).getString("status"));
        assertEquals("denied", answer("getLocalReminderPermissionStatus", "{}").getString("status"));

        List<JSONObject> interrupted = call("requestLocalReminderPermission", "{}");
        // An empty result, as when the request is interrupted, also answers denied.
        activity.onRequestPermissionsResult(
                shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals("denied", interrupted.get(0).getString("status"));
    }

    @Test
    public void scheduledReminderIsPostedWhenTheAlarmGoesOff() throws Exception {
        long triggerAt = ShadowSystem.currentTimeMillis() + HOUR_MS;
        // Without the permission, scheduling answers with the permission status and sets no alarm.
        assertEquals("not_determined", schedule(triggerAt));
        assertTrue(alarms().isEmpty());

        grant();
        JSONObject scheduled = answer("scheduleLocalInactivityReminder", "{\"triggerAtEpochMs\":" + triggerAt + "}");
        assertEquals("scheduled", scheduled.getString("status"));
        assertEquals(triggerAt, scheduled.getLongValue("triggerAtEpochMs"));
        // The answer echoes the trigger time, and the alarm is set for exactly that time.
        assertEquals(triggerAt, alarms().get(0).getTriggerAtMs());

        assertTrue(host.fireAlarm());
        StatusBarNotification[] posted = posted();
        assertEquals(1, posted.length);
        // The reminder is posted with id 7101 and the small icon named push.
        assertEquals(7101, posted[0].getId());
        assertEquals("push", host.application.getResources()
                .getResourceEntryName(posted[0].getNotification().getSmallIcon().getResId()));
        assertEquals("安言", posted[0].getNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void cancelledReminderIsNeitherFiredNorRearmed() throws Exception {
        grant();
        schedule(ShadowSystem.currentTimeMillis() + HOUR_MS);
        assertEquals("cancelled", answer("cancelLocalInactivityReminder", "{}").getString("status"));
        assertTrue(alarms().isEmpty());
        host.boot();
        // A boot after the cancel sets no alarm and posts nothing, so the cancel also reaches what
        // boot reads.
        assertTrue(alarms().isEmpty());
        assertEquals(0, posted().length);
    }

    @Test
    public void bootRearmsAFutureReminderAndPostsAPastOne() throws Exception {
        grant();
        long triggerAt = ShadowSystem.currentTimeMillis() + HOUR_MS;
        schedule(triggerAt);
        host.boot();
        // Boot sets a future reminder's alarm again at its stored time and does not post it.
        assertEquals(triggerAt, alarms().get(0).getTriggerAtMs());
        assertEquals(0, posted().length);

        // Writes an overdue trigger time straight into the reminder's preferences, which boot
        // reads, so the next boot posts the reminder at once.
        activity.getSharedPreferences("tallanor_local_inactivity_reminder", Context.MODE_PRIVATE).edit()
                .putLong("trigger_at_epoch_ms_v1", ShadowSystem.currentTimeMillis() - HOUR_MS).commit();
        host.boot();
        assertEquals(1, posted().length);
        host.application.getSystemService(NotificationManager.class).cancelAll();
        // With the notification cleared, another boot posts nothing, so an overdue reminder is
        // posted only once.
        host.boot();
        assertEquals(0, posted().length);
    }

    @Test
    public void pastTimeIsPushedOneSecondAheadAndPermissionIsCheckedAgainWhenItFires() throws Exception {
        grant();
        long before = ShadowSystem.currentTimeMillis();
        assertEquals("scheduled", schedule(before - 5_000));
        // A trigger 5 s in the past is moved to at least 1 s after the moment of the call.
        assertTrue(alarms().get(0).getTriggerAtMs() >= before + 1_000);

        shadowOf(host.application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(host.fireAlarm());
        // The alarm still fires, but the permission is checked again at that point, so nothing is
        // posted.
        assertEquals(0, posted().length);
    }
}
