/*
 * Immutable outcome of a profile read or update: the status, the profile (set by AccountInfoHelper
 * only on SUCCESS), an optional message, and whether the user must sign in again.
 */
package com.com.moneymaker.app.framework.Account;

import com.com.moneymaker.app.framework.UserProfile;

public class UserProfileUpdateResult {
    private final UserProfileUpdateStatus _status;
    private final UserProfile _userProfile;
    private final String _statusMessage;
    private final boolean _reloginRequired;

    public UserProfileUpdateResult(UserProfileUpdateStatus status, UserProfile userProfile, String statusMessage, boolean reloginRequired) {
        _status = status;
        _userProfile = userProfile;
        _statusMessage = statusMessage;
        _reloginRequired = reloginRequired;
    }

    public UserProfileUpdateStatus getStatus() {
        return _status;
    }

    public UserProfile getUserProfile() {
        return _userProfile;
    }

    public String getStatusMessage() {
        return _statusMessage;
    }

    /**
     * True only for a successful update whose answer asked for it; profile reads always give
     * false.
     */
    public boolean isReloginRequired() {
        return _reloginRequired;
    }
}
