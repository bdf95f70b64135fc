/*
 * Writes events to the Android log at info level under one tag; log, logEvent and onEvent are
 * interchangeable and give an 'event NAME' line, while page calls give 'page start' and 'page end'
 * lines.
 */
package app.event.log;

import android.util.Log;

import app.event.EventType;

/**
 * The one analytics logger; events go to the log.
 */
public class EventLogger {

    private static final String TAG = "EventLogger";

    public static void log(EventType type) {
        Log.i(TAG, "event " + type.name());
    }

    public static void logEvent(EventType type) {
        log(type);
    }

    public static void onEvent(EventType type) {
        log(type);
    }

    public static void onPageStart(EventType type) {
        Log.i(TAG, "page start " + type.name());
    }

    public static void onPageEnd(EventType type) {
        Log.i(TAG, "page end " + type.name());
    }
}
