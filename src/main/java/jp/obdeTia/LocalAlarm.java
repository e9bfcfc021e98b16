package jp.obdeTia;

import android.content.Context;

/**
 * The app's local notification: AlarmUtility with the launcher as the activity a tap opens and AlarmReceiver as
 * the receiver of its alarm, tap and boot intents. The time, the texts and the push flag come from the caller
 * (scheduleAlarm, setNotificationTexts, setPushEnabled); the hooks keep the stored time as it is.
 */
public class LocalAlarm extends AlarmUtility {

    public LocalAlarm(Context context) {
        super(context, MainActivity.class, AlarmReceiver.class, "LocalAlarm");
    }

    /**
     * The hooks change nothing, so the alarm fires at the time the caller stored, and after a boot
     * it is armed with that same time.
     */
    @Override
    public void onScheduleTime(AlarmTime time) {}

    /** Push being on is checked by showNotification itself. */
    @Override
    public boolean shouldNotify(AlarmTime time) { return true; }

    @Override
    public void onNotify(AlarmTime time) {}

    @Override
    public void onBoot() {}
}
