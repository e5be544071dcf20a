package com.com.moneymaker.app.framework.Util;

public class ExtraKeys {
    /** How long a number that called for verification stays in the recent numbers list. */
    public static final int RECENT_CALL_ON_CLI_EXPIRE_TIME_IN_SECONDS = 300;
}
