/*
 * Keeps this installation's session and settings in one private SharedPreferences file: tokens,
 * the user profile as JSON, the app behaviour flag and counters. Every writer uses apply(), which
 * updates the in-memory values at once and saves to disk in the background, so a read right after
 * a write sees the new value. Storage reaches the same file through getPreferences for its own
 * keys.
 */
package com.com.moneymaker.app.framework;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;

import java.util.UUID;

/**
 * The session and settings of this installation, kept in SharedPreferences.
 */
public class StorageHelper {
    /**
     * Changing this name would start from an empty file, leaving every saved value in the old one.
     */
    private static final String PREFERENCES_NAME = "lazymoney_storage";
    private static final String KEY_APP_KEY = "app_key";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_USER_PROFILE = "user_profile";
    private static final String KEY_APP_BEHAVIOUR = "app_behaviour";
    private static final String KEY_COMPANY_VERSION = "company_version";
    private static final String KEY_VERIFICATION_CALL_ARRIVED_COUNT = "verification_call_arrived_count";

    /**
     * Package-private so Storage can share this file; MODE_PRIVATE keeps it readable only by this
     * app.
     */
    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** The signed-in user's name, from the stored profile; null when none is stored. */
    public static String getUserName(Context context) {
        UserProfile userProfile = readUserProfile(context);
        return userProfile == null ? null : userProfile.getUserName();
    }

    /** The key that identifies this installation to the server, made on first use. */
    public static synchronized String getAppKey(Context context) {
        // Synchronized so two first calls can't each make and store a different key; the second
        // sees the first's value because apply updates memory at once.
        String appKey = getPreferences(context).getString(KEY_APP_KEY, null);
        if (appKey == null) {
            // A random UUID without its four dashes: 32 hex characters.
            appKey = UUID.randomUUID().toString().replace("-", "");
            getPreferences(context).edit().putString(KEY_APP_KEY, appKey).apply();
        }
        return appKey;
    }

    /** The installation's unique key is its app key. */
    public static String getAppInstanceUniqueKey(Context context) {
        return getAppKey(context);
    }

    public static void writeAccessToken(Context context, String accessToken) {
        getPreferences(context).edit().putString(KEY_ACCESS_TOKEN, accessToken).apply();
    }

    public static String getAccessToken(Context context) {
        return getPreferences(context).getString(KEY_ACCESS_TOKEN, null);
    }

    public static void writeRefreshToken(Context context, String refreshToken) {
        getPreferences(context).edit().putString(KEY_REFRESH_TOKEN, refreshToken).apply();
    }

    public static String getRefreshToken(Context context) {
        return getPreferences(context).getString(KEY_REFRESH_TOKEN, null);
    }

    public static void writeUserProfile(Context context, UserProfile userProfile) {
        try {
            // A null profile stores null, which removes the key, so readUserProfile then returns
            // null; if toJson fails, the old profile stays.
            getPreferences(context).edit().putString(KEY_USER_PROFILE, userProfile == null ? null : userProfile.toJson()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Null when no profile is stored. */
    public static UserProfile readUserProfile(Context context) {
        String json = getPreferences(context).getString(KEY_USER_PROFILE, null);
        try {
            // Stored JSON that no longer parses yields null, the same as no profile.
            return json == null ? null : UserProfile.fromJson(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /** 0 after a sign-up with an unverified phone number, 1 after a returning user's pin login. */
    public static void writeAppBehaviour(Context context, int appBehaviour) {
        getPreferences(context).edit().putInt(KEY_APP_BEHAVIOUR, appBehaviour).apply();
    }

    /** -1 when none is stored. */
    public static int getAppBehaviour(Context context) {
        return getPreferences(context).getInt(KEY_APP_BEHAVIOUR, -1);
    }

    public static void writeCompanyVersion(Context context, int companyVersion) {
        getPreferences(context).edit().putInt(KEY_COMPANY_VERSION, companyVersion).apply();
    }

    public static void resetVerificationCallArrivedCount(Context context) {
        // Sets the count back to 0 rather than removing the key.
        getPreferences(context).edit().putInt(KEY_VERIFICATION_CALL_ARRIVED_COUNT, 0).apply();
    }
}
