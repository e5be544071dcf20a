/*
 * Converts an account profile between JSON text and fields: fromJson reads a JSON object and
 * toJson writes the same keys back, so a profile stored by StorageHelper round-trips. Only the
 * name, phone number and region have setters; every other field is set only by fromJson.
 */
package com.com.moneymaker.app.framework;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account as the server describes it. The phone number holds the country calling code,
 * without a leading plus (447700900123).
 */
public class UserProfile {
    private String _userName;
    private String _phoneNumber;
    private String _regionCode;
    private boolean _verifiedAccount;
    private boolean _verifiedPhoneNumber;
    private String _referralCode;
    private String _parentReferralCode;
    /**
     * Boxed so an absent amount stays null rather than 0.
     */
    private Float _signUpBonusAmountInUsd;
    private Float _referralBonusAmountInUsd;

    /**
     * Missing text keys give null and missing flags give false; text that is not a JSON object
     * throws JSONException.
     */
    public static UserProfile fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        UserProfile profile = new UserProfile();
        profile._userName = object.optString("userName", null);
        profile._phoneNumber = object.optString("phoneNumber", null);
        profile._regionCode = object.optString("regionCode", null);
        profile._verifiedAccount = object.optBoolean("verifiedAccount");
        profile._verifiedPhoneNumber = object.optBoolean("verifiedPhoneNumber");
        profile._referralCode = object.optString("referralCode", null);
        profile._parentReferralCode = object.optString("parentReferralCode", null);
        // A key present with a non-number value throws; the cast keeps about seven significant
        // digits, so 12.345678901 reads back as about 12.345679.
        profile._signUpBonusAmountInUsd = object.has("signUpBonusAmountInUsd") ? (float) object.getDouble("signUpBonusAmountInUsd") : null;
        profile._referralBonusAmountInUsd = object.has("referralBonusAmountInUsd") ? (float) object.getDouble("referralBonusAmountInUsd") : null;
        return profile;
    }

    /**
     * Null fields are left out, since JSONObject.put with null removes the key, so fromJson gets
     * them back as null.
     */
    public String toJson() throws JSONException {
        return new JSONObject()
                .put("userName", _userName)
                .put("phoneNumber", _phoneNumber)
                .put("regionCode", _regionCode)
                .put("verifiedAccount", _verifiedAccount)
                .put("verifiedPhoneNumber", _verifiedPhoneNumber)
                .put("referralCode", _referralCode)
                .put("parentReferralCode", _parentReferralCode)
                .put("signUpBonusAmountInUsd", _signUpBonusAmountInUsd)
                .put("referralBonusAmountInUsd", _referralBonusAmountInUsd)
                .toString();
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        _userName = userName;
    }

    public String getPhoneNumber() {
        return _phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        _phoneNumber = phoneNumber;
    }

    public String getRegionCode() {
        return _regionCode;
    }

    public void setRegionCode(String regionCode) {
        _regionCode = regionCode;
    }

    /**
     * False both when the flag was false and when fromJson found no such key.
     */
    public boolean isVerifiedAccount() {
        return _verifiedAccount;
    }

    public boolean isVerifiedPhoneNumber() {
        return _verifiedPhoneNumber;
    }

    public String getReferralCode() {
        return _referralCode;
    }

    public String getParentReferralCode() {
        return _parentReferralCode;
    }

    public Float getSignUpBonusAmountInUsd() {
        return _signUpBonusAmountInUsd;
    }

    public Float getReferralBonusAmountInUsd() {
        return _referralBonusAmountInUsd;
    }
}
