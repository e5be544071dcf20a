/*
 * Holds the outcome of a general account update: a GeneralUpdateStatus and a message, empty on
 * success and possibly null otherwise.
 */
package com.com.moneymaker.app.framework.General;

public class GeneralUpdateResult {
    private GeneralUpdateStatus _status;
    private String _statusMessage;

    /**
     * Leaves status and message null until the setters are called.
     */
    public GeneralUpdateResult() {
    }

    public GeneralUpdateResult(GeneralUpdateStatus status, String statusMessage) {
        _status = status;
        _statusMessage = statusMessage;
    }

    public GeneralUpdateStatus getStatus() {
        return _status;
    }

    public void setStatus(GeneralUpdateStatus status) {
        _status = status;
    }

    public String getStatusMessage() {
        return _statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        _statusMessage = statusMessage;
    }
}
