/*
 * Outcomes of AccountInfoHelper's profile calls, read by CommunicationBase and its listeners.
 */
package com.com.moneymaker.app.framework.Account;

public enum UserProfileUpdateStatus {
    SUCCESS,
    UNAUTHORIZED,
    FAILED_DUE_TO_CRITICAL_ERROR
}
