package com.com.moneymaker.app.framework.Verfication;

public class VerificationResult {
    private VerificationStatus _status;
    private String _statusMessage;
    private Object[] _metadata;

    public VerificationStatus getStatus() {
        return _status;
    }

    public void setStatus(VerificationStatus status) {
        _status = status;
    }

    public String getStatusMessage() {
        return _statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        _statusMessage = statusMessage;
    }

    public Object[] getMetadata() {
        return _metadata;
    }

    public void setMetadata(Object[] metadata) {
        _metadata = metadata;
    }
}
