/*
 * Keeps one alarm per prefix. A year, month, day and hour are stored in a preferences file named
 * by the prefix, and an AlarmManager broadcast is set for fifteen minutes before that hour. A
 * receiver passes each broadcast to onReceive, which does one of three things: after a boot it
 * re-arms; when the alarm fires it asks the subclass whether to notify and then re-arms from the
 * stored time; when the notification is tapped it reports the tap and opens the main activity. A
 * second file named BaseAlarmUtility is filled by saveBootInfo and setPushEnabled, and it holds
 * the tracking id, the boot date and the push flag.
 */
package jp.obdeTia;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;

/**
 * Subclasses supply the four hooks, and a broadcast receiver of receiverClass must forward its
 * intents and their actions to onReceive, because the alarm and the notification both target that
 * class.
 */
public abstract class AlarmUtility {

    protected Context context;
    protected Class<?> mainActivityClass;
    protected Class<?> receiverClass;
    /**
     * Names the per-instance preferences file and starts both broadcast action strings, so
     * instances with different prefixes keep separate stored times and separate alarms.
     */
    protected String prefix;

    protected AlarmUtility(Context context, Class<?> mainActivityClass, Class<?> receiverClass, String prefix) {
        // The flags are static and reset on every construction, so the latest instance decides
        // them; a device language other than ja or ko leaves both false.
        GameContext.isKorean = false;
        GameContext.isJapanese = false;
        if (context.getResources().getConfiguration().locale.getLanguage().equals("ja"))
            GameContext.isJapanese = true;
        else if (context.getResources().getConfiguration().locale.getLanguage().equals("ko"))
            GameContext.isKorean = true;

        this.context = context;
        this.mainActivityClass = mainActivityClass;
        this.receiverClass = receiverClass;
        this.prefix = prefix;
    }

    // ---------------------------------------------------------------
    //  抽象メソッド（サブクラスで実装）
    // ---------------------------------------------------------------

    /** スケジュール設定時に呼ばれる */
    public abstract void onScheduleTime(AlarmTime time);

    /** 通知を出すかどうかを判定 */
    public abstract boolean shouldNotify(AlarmTime time);

    /** 通知を出した直後のコールバック */
    public abstract void onNotify(AlarmTime time);

    /** 通知からアプリを起動したときに呼ばれる */
    public abstract void onBoot();

    // ---------------------------------------------------------------
    //  保存情報（端末の yyyyMMdd など）
    // → 静的メソッドで共通保存
    // ---------------------------------------------------------------
    static void saveBootInfo(GameContext gameContext) {

        // A throwaway subclass with prefix BaseAlarmUtility, so its setters write into the shared
        // file that getTid, getBootMonth and isPushEnabled read; its activity and receiver classes
        // are null, so it serves only for preferences.
        AlarmUtility alarm = new AlarmUtility(gameContext.activity, null, null, "BaseAlarmUtility") {
            @Override
            public void onScheduleTime(AlarmTime time) {}
            @Override
            public boolean shouldNotify(AlarmTime time) { return false; }
            @Override
            public void onNotify(AlarmTime time) {}
            @Override
            public void onBoot() {}
        };

        alarm.setStringPref("TID", gameContext.config.trackingId);
        alarm.setIntPref("BOOT_Y", Analytics.getYear());
        alarm.setIntPref("BOOT_M", Analytics.getMonth());
        alarm.setIntPref("BOOT_D", Analytics.getDay());
    }

    private void setAlarmMonth(int month) { setIntPref("alarmM", month); }
    private void setAlarmYear(int year) { setIntPref("alarmY", year); }

    private SharedPreferences getPrefs() {
        return getNamedPrefs(prefix);
    }
    /**
     * Returns an empty string until saveBootInfo has stored a tracking id.
     */
    private String getTid() {
        return getNamedPrefs("BaseAlarmUtility").getString("TID", "");
    }

    private SharedPreferences getNamedPrefs(String name) {
        // Every preference access goes through here with the application context, so the file
        // depends only on the name and not on which context built the instance.
        return context.getApplicationContext().getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    public void setStringPref(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is stored before the method returns.
        editor.commit();
    }

    public String getStringPref(String key) {
        SharedPreferences prefs = getPrefs();
        return prefs.getString(key, "");
    }

    public static void logDebug(String s){
        Log.d("mydebug", s);
    }

    // ---------------------------------------------------------------
    //  Preferences
    // ---------------------------------------------------------------
    public void setIntPref(String key, int value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, value);
        editor.commit();
    }
    public int getIntPref(String key) {
        SharedPreferences prefs = getPrefs();
        // -1 marks a missing key; the alarm code treats -1 in any of the four time parts as no
        // stored time.
        return prefs.getInt(key, -1);
    }

    public void setLongPref(String key, long value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(key, value);
        editor.commit();
    }
    public long getLongPref(String key) {
        SharedPreferences prefs = getPrefs();
        return prefs.getLong(key, -1L);
    }

    private void setAlarmDay(int day) { setIntPref("alarmD", day); }
    private void setAlarmHour(int hour) { setIntPref("alarmH", hour); }

    public int getAlarmMonth() { return getIntPref("alarmM"); }
    /**
     * Reads the shared file rather than the per-prefix one, because saveBootInfo wrote the boot
     * date there.
     */
    public int getBootMonth() {
        SharedPreferences prefs = getNamedPrefs("BaseAlarmUtility");
        return prefs.getInt("BOOT_M", -1);
    }


    // ---------------------------------------------------------------
    //  プッシュ制御
    // ---------------------------------------------------------------
    public boolean isPushEnabled() {
        SharedPreferences prefs = getNamedPrefs("BaseAlarmUtility");
        // A missing flag (-1) and 0 both mean disabled, so push stays off until
        // setPushEnabled(true) has run.
        return prefs.getInt("PUSH", -1) == 1;
    }
    public boolean isPushEnabledCached() {
        // Reads the per-prefix copy of the flag that setPushEnabled writes alongside the shared
        // one.
        return getIntPref("PUSH") == 1;
    }

    public void setPushEnabled(boolean enabled) {
        setIntPref("PUSH", enabled ? 1 : 0);
        // showNotification also reads the shared flag, which nothing else writes.
        getNamedPrefs("BaseAlarmUtility").edit().putInt("PUSH", enabled ? 1 : 0).commit();
    }

    public void setNotificationTexts(String main, String sub) {
        setStringPref("mainText", main);
        setStringPref("subText", sub);
    }

    public String getMainText() { return getStringPref("mainText"); }
    public String getSubText() { return getStringPref("subText"); }

    public static int randomBelow(int max) {
        // Math.random() is below 1, so for a positive max the product is below max and the result
        // runs from 0 to max-1, e.g. 0 to 5 for max 6; for max 0 the remainder is NaN, which casts
        // to 0.
        return (int)(Math.random() * max % max);
    }

    /**
     * Mutable, so onScheduleTime, shouldNotify and onNotify can change the fields before onReceive
     * or scheduleAlarm store them; setNextAlarm subtracts one from month for Calendar, so month is
     * expected as 1 to 12.
     */
    public class AlarmTime {
        public int year, month, day, hour;
        AlarmTime(int year, int month, int day, int hour) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
        }
    }

    // ---------------------------------------------------------------
    //  通知生成
    // ---------------------------------------------------------------
    private void showNotification() {

        logDebug("makeNotification " + isPushEnabledCached() + "  " + isPushEnabled());

        // Both the per-prefix and the shared flag must equal 1, otherwise nothing is tracked or
        // shown.
        if (!isPushEnabledCached()) return;
        if (!isPushEnabled()) return;

        // The label carries the stored hour, e.g. "hour21" for an alarm stored at hour 21.
        GameContext.trackEventWithLabel(context, getTid(), prefix, "show", "hour" + getIntPref("alarmH"));

        Intent intent = new Intent(context.getApplicationContext(), receiverClass);
        // The tap comes back through receiverClass with this action, which reaches the third
        // branch of onReceive, and the hour extra feeds its boot tracking.
        intent.setAction(prefix + "NOTIFICATION");
        intent.putExtra("hour", getIntPref("alarmH"));

        // Android 12 and later refuse a PendingIntent without a mutability flag.
        PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

        int icon = context.getResources().getIdentifier(
                "ic_launcher", "drawable", context.getPackageName());

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);

        // チャンネル（Android8以降）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel id must match the "call" id given to the builder below; creating a
            // channel that already exists changes nothing.
            NotificationChannel ch =
                    new NotificationChannel("call", "通知情報", NotificationManager.IMPORTANCE_DEFAULT);

            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager nm =
                    context.getSystemService(NotificationManager.class);

            if (nm != null) nm.createNotificationChannel(ch);
        }

        // Notification
        androidx.core.app.NotificationCompat.Builder notify =
                new androidx.core.app.NotificationCompat.Builder( context.getApplicationContext(), "call");

        notify.setContentIntent(pi);
        notify.setTicker(getMainText());
        notify.setSmallIcon(icon);
        notify.setContentTitle(getMainText());
        notify.setContentText(getSubText());
        notify.setLargeIcon(largeIcon);
        notify.setWhen(System.currentTimeMillis());
        notify.setAutoCancel(true);

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id is fixed at 111 for every prefix, so a new notification replaces any earlier one
        // still shown.
        if (nm != null) nm.notify(111, notify.build());
    }

    // ---------------------------------------------------------------
    //  onReceive
    // ---------------------------------------------------------------
    public void onReceive(Intent intent, String action) {

        logDebug("AlarmUtility onReceive :" + prefix);

        // Alarms set with AlarmManager do not survive a reboot, so the stored time is armed again.
        if (action.equals("android.intent.action.BOOT_COMPLETED")) {

            logDebug("再起動した");
            setNextAlarm(0);

        } else if (action.equals(prefix + "INTENT")) {
            // ★アラーム時間が来た → 通知処理へ

            logDebug("通知を出す");

            // Any missing part makes all four parts fall back to the current date and hour, which
            // is what the subclass then sees.
            AlarmTime alarmTime = new AlarmTime(
                    getIntPref("alarmY"),
                    getIntPref("alarmM"),
                    getIntPref("alarmD"),
                    getIntPref("alarmH")
            );
            if (alarmTime.year == -1 || alarmTime.month == -1 || alarmTime.day == -1 || alarmTime.hour == -1) {
                alarmTime.year = Analytics.getYear();
                alarmTime.month = Analytics.getMonth();
                alarmTime.day = Analytics.getDay();
                alarmTime.hour = Analytics.getHour();
            }

            // onNotify runs whenever shouldNotify is true, even if showNotification returned early
            // because push is disabled.
            if (shouldNotify(alarmTime)) {
                showNotification();
                onNotify(alarmTime);
            }
            // The time is stored after the hooks have run, so changes the subclass made to
            // alarmTime become the next scheduled time.
            setAlarmYear(alarmTime.year);
            setAlarmMonth(alarmTime.month);
            setAlarmDay(alarmTime.day);
            setAlarmHour(alarmTime.hour);
            // This re-arms using the stored time. If the subclass left that time in the past,
            // setNextAlarm sets no further alarm.
            setNextAlarm(0);

        } else if (action.equals(prefix + "NOTIFICATION")) {
            // ★通知 → アプリ起動
            logDebug("通知からアプリ起動");

            // Stays 0 when the intent has no extras, and getInt also gives 0 when the key is
            // absent.
            int h = 0;
            Bundle extras = intent.getExtras();
            if (extras != null) h = extras.getInt("hour");

            GameContext.trackEventWithLabel(context, getTid(), prefix, "boot", "hour" + h);

            onBoot();

            Intent launchIntent = new Intent(context.getApplicationContext(), mainActivityClass);
            // Starting an activity from a non-activity context requires a new task.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }

    // ---------------------------------------------------------------
    //  外部からアラーム時刻をセットする
    // ---------------------------------------------------------------
    public void scheduleAlarm(int y, int m, int d, int h) {

        // One missing part replaces all four with the current date and hour.
        if (y == -1 || m == -1 || d == -1 || h == -1) {
            y = Analytics.getYear();
            m = Analytics.getMonth();
            d = Analytics.getDay();
            h = Analytics.getHour();
        }

        AlarmTime time = new AlarmTime(y, m, d, h);
        // The hook may move the time before it is stored and armed.
        onScheduleTime(time);

        setAlarmYear(time.year);
        setAlarmMonth(time.month);
        setAlarmDay(time.day);
        setAlarmHour(time.hour);

        setNextAlarm(0);
    }

    // ---------------------------------------------------------------
    //  アラーム登録（保存時刻の15分前、second > 0 なら現在から second 秒後）
    // ---------------------------------------------------------------
    private void setNextAlarm(int second) {
        // With second 0 a full stored time is required; with a positive second the stored fields
        // are still read into the calendar below but their result is overwritten.
        if (second == 0 && (
                getIntPref("alarmY") == -1 ||
                getIntPref("alarmM") == -1 ||
                getIntPref("alarmD") == -1 ||
                getIntPref("alarmH") == -1)) {
            return;
        }

        Calendar cal = Calendar.getInstance();
        cal.set(getIntPref("alarmY"), getIntPref("alarmM") - 1, getIntPref("alarmD"), getIntPref("alarmH"), 0, 0);

        // Example: a stored hour of 20 gives an alarm at 19:45 on the stored day; second 30
        // instead gives now plus 30000 ms.
        long time = cal.getTimeInMillis()-15*60*1000;
        if ( second > 0 ) time = System.currentTimeMillis()+second*1000;

        logDebug("time  "+time+"  "+System.currentTimeMillis()+"  "+(time<=System.currentTimeMillis()));

        // A time now or in the past arms nothing, e.g. stored hour 20 checked at 19:50, when 19:45
        // has already passed.
        if ( time <= System.currentTimeMillis() ) return;

        Intent intent = new Intent(context.getApplicationContext(), receiverClass);
        intent.setAction(prefix + "INTENT");
        // Request code 0 with the same receiver and action gives the same PendingIntent each time,
        // so a new alarm replaces the previous one for this prefix rather than adding another.
        // Android 12 and later refuse a PendingIntent without a mutability flag.
        PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // On newer Android versions set is inexact, so the system may deliver the broadcast
        // somewhat later than the given time.
        if (am != null) am.set(AlarmManager.RTC_WAKEUP, time, pi);


        // Each unit is a total, not a remainder: 90 minutes ahead logs 5400 s, 90 min, 1 h and 0
        // d.
        long timeSec = (time-System.currentTimeMillis())/1000;
        long timeMinute = timeSec / 60;
        long timeHour = timeMinute / 60;
        long timeDay = timeHour / 24;
        logDebug("  あと秒:"+timeSec+"  あと分;"+timeMinute+"  あと時;"+timeHour+"  あと日;"+timeDay);

    }
}
