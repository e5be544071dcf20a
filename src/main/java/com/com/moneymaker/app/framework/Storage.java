package com.com.moneymaker.app.framework;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * The app's stored content: the latest privacy policy and terms from the server, and the call
 * block notifier apps this app checks for.
 */
public class Storage {
    private static final String KEY_PRIVACY_POLICY = "privacy_policy";
    private static final String KEY_TERMS_AND_CONDITIONS = "terms_and_conditions";
    /** Dialer and caller-id apps that post their own notification for a call this app blocks. */
    private static final List<String> CALL_BLOCK_NOTIFIER_APPS = Arrays.asList(
            "com.google.android.dialer",
            "com.samsung.android.dialer",
            "com.truecaller");

    private final Context _context;

    public Storage(Context context) {
        _context = context;
    }

    public String getPrivacyPolicy() {
        return StorageHelper.getPreferences(_context).getString(KEY_PRIVACY_POLICY, "");
    }

    public void setPrivacyPolicy(String privacyPolicy) {
        StorageHelper.getPreferences(_context).edit().putString(KEY_PRIVACY_POLICY, privacyPolicy).apply();
    }

    public String getTermsAndConditions() {
        return StorageHelper.getPreferences(_context).getString(KEY_TERMS_AND_CONDITIONS, "");
    }

    public void setTermsAndConditions(String termsAndConditions) {
        StorageHelper.getPreferences(_context).edit().putString(KEY_TERMS_AND_CONDITIONS, termsAndConditions).apply();
    }

    public List<String> getCallBlockNotifierApps() {
        return CALL_BLOCK_NOTIFIER_APPS;
    }
}
