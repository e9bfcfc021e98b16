/*
 * Shares one installation id and a boot-month value among related installed apps through ordered
 * broadcasts. On start-up, initialize loads or prepares the local id, stores this app's boot
 * month, and queries the other matching packages one at a time. Each answer arrives in
 * OrderedResultReceiver, which may adopt the id, records the sender's boot month in preferences
 * named after its package, and sends the next query. onReceive is the answering side, returning
 * this app's stored values to whoever asks.
 */
package jp.obdeTia;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

public class DataBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = new Bundle();
        // Reads the package name plus ".id" preferences; missing values answer as "-1" and -1. The
        // id goes under both "id" and "ID", matching the fallback from one key to the other in
        // OrderedResultReceiver.
        SharedPreferences saves = context.getSharedPreferences(context.getPackageName() + ".id", Context.MODE_PRIVATE);
        extras.putString("id", saves.getString("id", "-1"));
        extras.putString("ID", saves.getString("id", "-1"));
        extras.putInt("BootM", saves.getInt("BootM", -1));
        extras.putString("PackageName", context.getPackageName());
        setResultExtras(extras);
    }

    /**
     * Returns true for this app itself. For another package it compares the current boot month
     * with the one OrderedResultReceiver stored under that package's name, and a package with
     * nothing recorded gives -1.
     */
    public static boolean isSameBoot(Context context, String packageName) {
        if (context.getPackageName().equals(packageName)) return true;
        SharedPreferences saves = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        System.out.println("isBoot " + packageName + "  " + Analytics.getBootMonth() + "  " + saves.getInt("BootM", -1));
        return (Analytics.getBootMonth() == saves.getInt("BootM", -1));

    }

    /**
     * Shared by the static methods and the result receiver, so initialize must run before any
     * reply arrives. pendingPackages is the queue of packages still to ask, consumed from the
     * front.
     */
    static GameContext currentApp = null;
    static ArrayList<String> pendingPackages;

    public static void initialize(GameContext app) {
        currentApp = app;
        final AppUtilities utils = app.utils;
        final Context parent = app.activity;


        if (AppConfig.debug) {
            Toast.makeText(currentApp.activity, "DEBUG USER", Toast.LENGTH_LONG).show();
        }
        currentApp.userName = currentApp.utils.readStringFromFile("userName");
        if (currentApp.userName == null) {
            currentApp.userName = "";
        }
        currentApp.pendingShareId = "";

        AppUtilities.SaveInput uuidInput;
        // An existing UUID file means an id was already made. Its int records are joined into
        // pendingShareId, and analyticsEnabled is set so that replies from other apps do not
        // replace the id. Without the file, a first-boot event is tracked instead.
        if ((uuidInput = utils.openInputFile("UUID")) != null) {
            Number record;
            while ((record = utils.readScoreRecord(uuidInput)) != null) {
                currentApp.pendingShareId += "" + record.intValue();
            }
            utils.closeInput(uuidInput);
            currentApp.analyticsEnabled = true;
        } else {
            GameContext.trackEventWithLabel(currentApp.activity, app.config.trackingId, "system", "firstBoot", "android");
        }

        // commit writes synchronously, so this app's boot month is stored before any query goes
        // out.
        SharedPreferences.Editor editor = currentApp.activity.getSharedPreferences(currentApp.packageName + ".id", Context.MODE_PRIVATE).edit();
        editor.putInt("BootM", Analytics.getBootMonth());
        editor.commit();

        // 自分以外の同系アプリへ順にIDを問い合わせる
        pendingPackages = currentApp.utils.findInstalledPackages("selvevik.", false);
        // Removes this app's own package so it never queries itself.
        pendingPackages.remove(currentApp.packageName);
        if (pendingPackages.size() > 0) {
            broadcastNextId(parent);
        } else if (currentApp.analyticsEnabled == false) {
            makeUUID(currentApp, null);
        }

    }

    /**
     * Pops the first pending package and sends it an ordered broadcast aimed at this receiver
     * class inside that package. The reply goes to a new OrderedResultReceiver, which calls this
     * method again, so the queries run strictly one after another.
     */
    private static void broadcastNextId(final Context parent) {
        if (pendingPackages.size() == 0) return;

        String pack = pendingPackages.get(0);
        pendingPackages.remove(0);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pack, "jp.obdeTia.DataBroadcastReceiver"));
        intent.putExtra("id", "-1");
        intent.putExtra("ID", "-1");
        intent.putExtra("BootM", -1);
        parent.sendOrderedBroadcast(intent, null, new OrderedResultReceiver(), null, 0, null, null);
    }

    private static class OrderedResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result;
            Bundle extras;
            // Prefers the result extras set by the answering app, then falls back to the intent
            // extras, then to an empty bundle, so the lookups below never see null.
            if (null == (extras = getResultExtras(false))) {
                extras = intent.getExtras();
            }
            if (extras == null) extras = new Bundle();
            if (currentApp.analyticsEnabled == false) {
                if ((result = extras.getString("id")) == null) result = extras.getString("ID");
                // The first real id from another app becomes this app's id, and makeUUID then sets
                // analyticsEnabled, so later replies leave the id alone. A "-1" answer leads to a
                // fresh id only once the queue is empty.
                if (result != null && !result.equals("-1")) {
                    makeUUID(currentApp, result);
                } else {
                    //All id received;
                    if (pendingPackages.size() == 0) {
                        makeUUID(currentApp, null);
                    }
                }
            }
            // A reply without BootM yields 0 from Bundle.getInt.
            int bootMonth = extras.getInt("BootM");
            String pack;
            if (null != (pack = extras.getString("PackageName"))) {
                SharedPreferences saves = currentApp.activity.getSharedPreferences(pack, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = saves.edit();
                editor.putInt("BootM", bootMonth);
                editor.commit();
            }
            System.out.println("起動月  " + pack + "  " + bootMonth);
            broadcastNextId(context);
        }
    }

    /**
     * Stores the given or random id in the ".id" preferences, then writes it to the UUID file as
     * one int per character, skipping hyphens. Digits keep their value, and letters become their
     * distance from 'A' plus 10: "3f" writes 3 and 'f' - 'A' + 10 = 47, so pendingShareId becomes
     * "347".
     */
    private static void makeUUID(GameContext app, String newId) {

        String id = newId;
        if (id == null) {
            id = UUID.randomUUID().toString();
        }

        SharedPreferences.Editor editor;
        //	id書き込み
        editor = app.activity.getSharedPreferences(app.packageName + ".id", Context.MODE_PRIVATE).edit();
        editor.putString("id", id);
        editor.commit();
        DebugLog.log("setUUID_inSharedPreferences", app.packageName + ".id");


        AppUtilities.SaveOutput output = app.utils.openFileForWriting("UUID");
        int pos = 0;
        String uuid = "";
        while (id.length() > pos) {
            int next = pos + 1;
            String ch = id.substring(pos, next);
            pos = next;
            if (ch.equals("-")) continue;
            int i = (ch.toCharArray()[0] - 'A');
            if (i < 0) {
                i = Integer.valueOf(ch);
            } else {
                i += 10;				//粗悪なハッシュ。
            }
            app.utils.writeIntRecord(i, output);
            uuid += "" + i;
        }
        app.utils.closeOutput(output);
        // In debug mode the share id is a fixed value instead of the computed digits.
        app.pendingShareId = AppConfig.debug ? "999999" : uuid;
        app.analyticsEnabled = true;
        app.sendPlatformInfo();

        System.out.println("UUIDMAKE  " + newId + " , " + app.pendingShareId);


    }
}
