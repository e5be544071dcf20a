package com.com.moneymaker.app.framework.Util;

import android.content.Context;

/**
 * Server addresses and the app's fixed identity values. The server address comes from the
 * system property lazymoney.server (the build points it at the stub backend on this machine).
 */
public class SettingsConstants {
    private static final int COMPANY_VERSION = 1;
    private static final int APP_TYPE = 3;

    public static String getBaseUrl() {
        return System.getProperty("lazymoney.server", "https://localhost:18443");
    }

    public static String getBasePublicUrl() {
        return getBaseUrl() + "/public";
    }

    public static String getBaseAuthenticatedUrl() {
        return getBaseUrl() + "/api";
    }

    public static int getCompanyVersion() {
        return COMPANY_VERSION;
    }

    public static int getAppType(Context context) {
        return APP_TYPE;
    }
}
