/*
 * Every log call goes to the Android log and into one shared in-memory buffer, whose text
 * getLogDump returns.
 */
package com.com.moneymaker.app.framework.Logging;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes to the Android log and keeps the latest lines in memory, the log dump that a problem
 * report sends.
 */
public class Logger {
    private static final int MAX_DUMP_LENGTH = 64 * 1024;
    private static final StringBuilder _dump = new StringBuilder();

    public static void i(Context context, String category, String tag, String message) {
        Log.i(tag, message);
        append("I", category, tag, message);
    }

    public static void e(Context context, String category, String tag, String message) {
        Log.e(tag, message);
        append("E", category, tag, message);
    }

    public static synchronized String getLogDump() {
        return _dump.toString();
    }

    /**
     * Synchronized with getLogDump so a dump never sees a half-appended line; each line is a
     * timestamp, the level letter, then category/tag/message.
     */
    private static synchronized void append(String level, String category, String tag, String message) {
        _dump.append(String.format("%s %s/%s/%s: %s\n",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), level, category, tag, message));
        // Trims from the front so only the newest 65,536 characters stay; at 65,600 the first 64
        // go, which can cut the oldest line in the middle.
        if (_dump.length() > MAX_DUMP_LENGTH) {
            _dump.delete(0, _dump.length() - MAX_DUMP_LENGTH);
        }
    }
}
