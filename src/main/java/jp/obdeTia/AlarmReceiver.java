package jp.obdeTia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands LocalAlarm the intents it acts on: its alarm (show the notification), a tap on the notification (start
 * the launcher) and BOOT_COMPLETED (arm the alarm again).
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A LocalAlarm is built for each broadcast, and the intent's action decides which of its
        // paths runs.
        new LocalAlarm(context).onReceive(intent, intent.getAction());
    }
}
