/*
 * Immutable outcome of a sign-up: an AuthenticatorResultStatus, the new session's tokens, the user
 * profile and a message.
 */
package com.com.moneymaker.app.framework.Login;

import com.com.moneymaker.app.framework.UserProfile;

public class SignUpResult {
    private final AuthenticatorResultStatus _status;
    private final String _accessToken;
    private final String _refreshToken;
    private final UserProfile _userProfile;
    private final String _statusMessage;

    /**
     * For outcomes without a session: tokens and profile stay null, so callers must check the
     * status before reading them.
     */
    public SignUpResult(AuthenticatorResultStatus status, String statusMessage) {
        this(status, null, null, null, statusMessage);
    }

    /**
     * Every field is final, so this constructor is the only place any value is set.
     */
    public SignUpResult(AuthenticatorResultStatus status, String accessToken, String refreshToken, UserProfile userProfile, String statusMessage) {
        _status = status;
        _accessToken = accessToken;
        _refreshToken = refreshToken;
        _userProfile = userProfile;
        _statusMessage = statusMessage;
    }

    public AuthenticatorResultStatus getStatus() {
        return _status;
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
}
