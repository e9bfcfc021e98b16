/*
 * Debug logging helpers that write to the Android log. Each log overload checks
 * AppConfig.debugMode, joins its first two arguments with ", " and calls the overload with one
 * fewer argument. The chain ends in the one-argument form, which writes under the tag "mydebug".
 * logAll and logTagged join any number of items and log them whether or not debug mode is on.
 */
package jp.obdeTia;

import android.util.Log;

public class DebugLog {
    static public void log(Object key) {
        if(AppConfig.debugMode)
            Log.d("mydebug", "" + key);
    }
    static public void log(Object key, Object value) {
        if(AppConfig.debugMode)
            log(key + ", " + value);
    }
    static public void log(Object key, Object value, Object value2) {
        if(AppConfig.debugMode)
            log(key + ", " + value, value2);
    }
    static public void log(Object key, Object value, Object value2, Object value3) {
        if(AppConfig.debugMode)
            log(key + ", " + value, value2, value3);
    }
    static public void log(Object key, Object value, Object value2, Object value3, Object value4) {
        if(AppConfig.debugMode)
            log(key + ", " + value, value2, value3, value4);
    }
    static public void log(Object key, Object value, Object value2, Object value3, Object value4, Object value5) {
        if(AppConfig.debugMode)
            log(key + ", " + value, value2, value3, value4, value5);
    }
    static public void log(Object key, Object value, Object value2, Object value3, Object value4, Object value5, Object value6) {
        if(AppConfig.debugMode)
            log(key + ", " + value, value2, value3, value4, value5, value6);
    }
    static public void log(Object key, Object value, Object value2, Object value3, Object value4, Object value5, Object value6, Object value7) {
        if(AppConfig.debugMode)
            log(key + ", " + value, value2, value3, value4, value5, value6, value7);
    }
    static public void logAll(Object... items) {
        String str = "";
        for(int i = 0; i < items.length; i++) {
            // Every item is followed by ", ", so the output ends with a separator, e.g. "x, 3, ".
            str += items[i] + ", ";
        }
        Log.d("mydebug", str);
    }
    static public void logTagged(String tag, Object... items) {
        String str = "";
        for(int i = 0; i < items.length; i++) {
            str += items[i] + ", ";
        }
        Log.d(tag, str);
    }
}
