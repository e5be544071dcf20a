/*
 * Carries a login's outcome: the AuthenticatorResultStatus, the access and refresh tokens, the
 * user profile and an optional message. Everything but the message can be changed after
 * construction.
 */
package com.com.moneymaker.app.framework.Login;

import com.com.moneymaker.app.framework.UserProfile;

public class LoginResult {
    private AuthenticatorResultStatus _status;
    private String _accessToken;
    private String _refreshToken;
    private UserProfile _userProfile;
    /**
     * Final, unlike the other fields, so a message can only be given through the five-argument
     * constructor.
     */
    private final String _statusMessage;

    /**
     * Passes a null message, so getStatusMessage returns null for results built this way.
     */
    public LoginResult(AuthenticatorResultStatus status, String accessToken, String refreshToken, UserProfile userProfile) {
        this(status, accessToken, refreshToken, userProfile, null);
    }

    /**
     * Takes every value as given, with no null checks, so a failed login can carry null tokens and
     * profile.
     */
    public LoginResult(AuthenticatorResultStatus status, String accessToken, String refreshToken, UserProfile userProfile, String statusMessage) {
        _status = status;
        _accessToken = accessToken;
        _refreshToken = refreshToken;
        _userProfile = userProfile;
        _statusMessage = statusMessage;
    }

    public AuthenticatorResultStatus getStatus() {
        return _status;
    }

    public void setStatus(AuthenticatorResultStatus status) {
        _status = status;
    }

    public String getAccessToken() {
        return _accessToken;
    }

    public void setAccessToken(String accessToken) {
        _accessToken = accessToken;
    }

    public String getRefreshToken() {
        return _refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        _refreshToken = refreshToken;
    }

    public UserProfile getUserProfile() {
        return _userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        _userProfile = userProfile;
    }

    public String getStatusMessage() {
        return _statusMessage;
    }
}
