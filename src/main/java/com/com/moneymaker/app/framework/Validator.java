package com.com.moneymaker.app.framework;

import android.util.Patterns;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Input rules of the sign-up and account forms.
 */
public class Validator {
    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final ValidatorResult VALID = new ValidatorResult(true, null);

    public static ValidatorResult validateUserName(String userName) {
        if (userName == null || userName.isEmpty())
            return new ValidatorResult(false, "Email should not be empty");
        if (!Patterns.EMAIL_ADDRESS.matcher(userName).matches())
            return new ValidatorResult(false, "Invalid email address");
        return VALID;
    }

    /** The number must hold its country calling code, with or without a leading plus. */
    public static ValidatorResult validatePhoneNumber(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty())
            return new ValidatorResult(false, "Phone number should not be empty");
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            if (util.isValidNumber(util.parse("+" + AppUtil.removePlusFromPhoneNumberIfExists(phoneNumber), null)))
                return VALID;
        } catch (NumberParseException e) {
            // reported below
        }
        return new ValidatorResult(false, "Invalid phone number");
    }

    public static ValidatorResult validateNewPassword(String password, String passwordConfirm) {
        if (password == null || password.length() < MIN_PASSWORD_LENGTH)
            return new ValidatorResult(false, String.format("Password should have at least %d characters", MIN_PASSWORD_LENGTH));
        if (!password.equals(passwordConfirm))
            return new ValidatorResult(false, "Passwords do not match");
        return VALID;
    }
}
