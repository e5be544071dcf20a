/*
 * Carries the outcome of a phone number login: a PhoneNumberLoginResultStatus, the session's
 * access and refresh tokens, the user profile and a message. Tokens and profile are fixed at
 * construction, while status and message can be changed afterwards.
 */
package com.com.moneymaker.app.framework.Login;

import com.com.moneymaker.app.framework.UserProfile;

public class PhoneNumberLoginResult {
    private PhoneNumberLoginResultStatus _status;
    private final String _accessToken;
    private final String _refreshToken;
    private final UserProfile _userProfile;
    private String _statusMessage;

    /**
     * Passes a null message; setStatusMessage can add one later.
     */
    public PhoneNumberLoginResult(PhoneNumberLoginResultStatus status, String accessToken, String refreshToken, UserProfile userProfile) {
        this(status, accessToken, refreshToken, userProfile, null);
    }

    /**
     * No value is checked, so a failed login may hold null tokens and profile.
     */
    public PhoneNumberLoginResult(PhoneNumberLoginResultStatus status, String accessToken, String refreshToken, UserProfile userProfile, String statusMessage) {
        _status = status;
        _accessToken = accessToken;
        _refreshToken = refreshToken;
        _userProfile = userProfile;
        _statusMessage = statusMessage;
    }

    public PhoneNumberLoginResultStatus getStatus() {
        return _status;
    }

    public void setStatus(PhoneNumberLoginResultStatus status) {
        _status = status;
    }

    public String getAccessToken() {
        return _accessToken;
    }

    public String getRefreshToken() {
        return _refreshToken;
    }

    public UserProfile getUserProfile() {
        return _userProfile;
    }

    public String getStatusMessage() {
        return _statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        _statusMessage = statusMessage;
    }
}
