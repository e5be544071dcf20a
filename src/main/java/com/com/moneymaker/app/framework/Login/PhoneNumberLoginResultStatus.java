/*
 * The four outcomes a phone number login can report.
 */
package com.com.moneymaker.app.framework.Login;

public enum PhoneNumberLoginResultStatus {
    SUCCESSFUL,
    USER_DATA_ERROR,
    INVALID_SESSION_ID,
    FAILED_DUE_TO_CRITICAL_ERROR
}
