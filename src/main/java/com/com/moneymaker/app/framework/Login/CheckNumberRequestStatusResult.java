/*
 * Carries the answer to a phone number check: a NumberRequestStatus, a user message and an admin
 * user value that only the setter fills.
 */
package com.com.moneymaker.app.framework.Login;

public class CheckNumberRequestStatusResult {
    private NumberRequestStatus _status;
    private String _adminUser;
    private String _statusMessage;

    public CheckNumberRequestStatusResult() {
    }

    /**
     * Leaves the admin user null; a caller that has one must call setAdminUser afterwards.
     */
    public CheckNumberRequestStatusResult(NumberRequestStatus status, String statusMessage) {
        _status = status;
        _statusMessage = statusMessage;
    }

    public NumberRequestStatus getStatus() {
        return _status;
    }

    public void setStatus(NumberRequestStatus status) {
        _status = status;
    }

    public String getAdminUser() {
        return _adminUser;
    }

    public void setAdminUser(String adminUser) {
        _adminUser = adminUser;
    }

    public String getStatusMessage() {
        return _statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        _statusMessage = statusMessage;
    }
}
