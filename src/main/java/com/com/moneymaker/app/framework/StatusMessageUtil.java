package com.com.moneymaker.app.framework;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the "code" of a server error body to the message shown to the user.
 */
public class StatusMessageUtil {
    private static final Map<Integer, String> _messages = new HashMap<>();

    static {
        _messages.put(1001, "Invalid request parameters.");
        _messages.put(2001, "This email address is already registered.");
        _messages.put(2002, "The verification code does not match.");
        _messages.put(2003, "The phone number does not match the pending verification.");
        _messages.put(2004, "This phone number is already registered.");
        _messages.put(2005, "Invalid email verification code.");
        _messages.put(2007, "The SIM card does not belong to this phone number.");
        _messages.put(2008, "The current password is not correct.");
        _messages.put(2009, "No account was found for this request.");
        _messages.put(2014, "Your session is no longer valid. Please log in again.");
    }

    /** Returns null for an unknown or missing code. */
    public static String getStatusCode(Integer code) {
        return code == null ? null : _messages.get(code);
    }
}
