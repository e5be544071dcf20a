/*
 * Immutable outcome of a password reset: a success flag and the message to show with it.
 */
package com.com.moneymaker.app.framework.Login;

public class PasswordResetResult {
    private final boolean _successful;
    private final String _statusMessage;

    public PasswordResetResult(boolean successful, String statusMessage) {
        _successful = successful;
        _statusMessage = statusMessage;
    }

    public boolean isSuccessful() {
        return _successful;
    }

    public String getStatusMessage() {
        return _statusMessage;
    }
}
