package com.com.moneymaker.app.framework.General;

/** The order is the server's numbering: a "status" number indexes values(). */
public enum GeneralUpdateStatus {
    SUCCESS,
    UNAUTHORIZED,
    FAILED_DUE_TO_CRITICAL_ERROR,
    FAILED_DUE_TO_TRANSIENT_ERROR
}
