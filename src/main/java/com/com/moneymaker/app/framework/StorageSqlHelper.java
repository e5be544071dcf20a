/*
 * Wraps a one-table SQLite database of recent phone numbers; each add opens the database, first
 * removes expired rows, then inserts the new number with an expiry time in milliseconds, and
 * closes it again.
 */
package com.com.moneymaker.app.framework;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database: numbers that called this phone recently, each with the time its
 * entry expires.
 */
public class StorageSqlHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "lazymoney.db";
    private static final int DATABASE_VERSION = 1;
    static final String TABLE_RECENT_PHONE_NUMBERS = "recent_phone_numbers";

    /**
     * Private: callers use the static method, which makes and closes its own helper each time.
     */
    private StorageSqlHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when the database file is first made; the table has no key, so one number can
        // appear in several rows.
        db.execSQL("CREATE TABLE " + TABLE_RECENT_PHONE_NUMBERS + " (phone_number TEXT NOT NULL, expires_at INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static void addToRecentPhoneNumbers(Context context, String phoneNumber, long expireTimeInSeconds) {
        StorageSqlHelper helper = new StorageSqlHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        long now = System.currentTimeMillis();
        db.delete(TABLE_RECENT_PHONE_NUMBERS, "expires_at < ?", new String[]{String.valueOf(now)});
        ContentValues values = new ContentValues();
        values.put("phone_number", phoneNumber);
        // Seconds become milliseconds to match currentTimeMillis: 300 seconds gives now plus
        // 300,000.
        values.put("expires_at", now + expireTimeInSeconds * 1000);
        db.insert(TABLE_RECENT_PHONE_NUMBERS, null, values);
        helper.close();
    }
}
