/*
 * Drives a LocalAlarm end to end. It schedules one for tomorrow at hour 20 and checks the alarm
 * manager holds an immutable RTC_WAKEUP alarm at 19:45. It then fires that alarm with push off and
 * with push on, taps the posted notification and sends a boot broadcast after cancelling. The
 * checks show that push is read when the alarm fires, that the tap opens MainActivity and that
 * reboot re-arms the same trigger time.
 */
package jp.obdeTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The local notification, from the launcher: LocalAlarm with AlarmReceiver as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class LocalAlarmTest {

    /**
     * Sending only queues the broadcast; idling the main looper makes the receiver run before the
     * caller's assertions.
     */
    private static void deliver(PendingIntent pi) throws PendingIntent.CanceledException {
        pi.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmBeforeTheHourNotifiesOnlyWithPushOnTapStartsLauncherRebootRearms() throws Exception {
        try (StartedApp s = StartedApp.start()) {
            Context ctx = s.activity;
            AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            ShadowAlarmManager am = shadowOf(alarms);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            LocalAlarm alarm = new LocalAlarm(ctx);
            alarm.setNotificationTexts("main text", "sub text");
            alarm.setPushEnabled(false);
            Calendar at = Calendar.getInstance();
            at.add(Calendar.DAY_OF_MONTH, 1);
            // Calendar months are zero-based, while scheduleAlarm is given the month one-based
            // here.
            alarm.scheduleAlarm(at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1, at.get(Calendar.DAY_OF_MONTH), 20);
            // The expected trigger is 19:45, fifteen minutes before the requested hour 20.
            at.set(Calendar.HOUR_OF_DAY, 19);
            at.set(Calendar.MINUTE, 45);
            at.set(Calendar.SECOND, 0);
            at.set(Calendar.MILLISECOND, 0);

            ScheduledAlarm set = am.getNextScheduledAlarm();
            // Compared in whole seconds, so leftover milliseconds in the trigger time do not
            // matter.
            assertEquals(at.getTimeInMillis() / 1000, set.triggerAtTime / 1000);
            assertEquals(AlarmManager.RTC_WAKEUP, set.type);
            assertTrue((shadowOf(set.operation).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);

            deliver(set.operation);
            // The same pending intent is delivered twice, so the second delivery shows push is
            // checked at delivery, not at scheduling.
            assertEquals(0, shadowOf(nm).size());

            alarm.setPushEnabled(true);
            deliver(set.operation);
            Notification n = shadowOf(nm).getNotification(111);
            assertEquals("call", n.getChannelId());
            assertEquals("main text", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("sub text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
            assertTrue((shadowOf(n.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);

            deliver(n.contentIntent);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

            // Cancelling first means the alarm found after the boot broadcast can only come from
            // the receiver re-arming it.
            alarms.cancel(set.operation);
            assertNull(am.peekNextScheduledAlarm());
            ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(set.triggerAtTime / 1000, am.peekNextScheduledAlarm().triggerAtTime / 1000);
        }
    }
}
