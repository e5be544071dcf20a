package com.com.moneymaker.app.framework.Login;

/** The order is the server's numbering: a "status" number indexes values(). */
public enum NumberRequestStatus {
    NUMBER_NOT_REGISTERED,
    NUMBER_REGISTERED_TO_ADMIN,
    FAILED_DUE_TO_CRITICAL_ERROR
}
