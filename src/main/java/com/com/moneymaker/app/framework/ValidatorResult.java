package com.com.moneymaker.app.framework;

public class ValidatorResult {
    private final boolean _isValid;
    private final String _errorMessage;

    public ValidatorResult(boolean isValid, String errorMessage) {
        _isValid = isValid;
        _errorMessage = errorMessage;
    }

    public boolean isValid() {
        return _isValid;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }
}
