/*
 * The three outcomes of fetching a policy or terms page.
 */
package com.com.moneymaker.app.framework.PrivacyPolicy;

public enum PrivacyPolicyStatus {
    SUCCESS,
    UNAUTHORIZED,
    FAILED_DUE_TO_CRITICAL_ERROR
}
