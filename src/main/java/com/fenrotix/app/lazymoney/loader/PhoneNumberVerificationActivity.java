package com.fenrotix.app.lazymoney.loader;

import com.com.moneymaker.app.framework.UserProfile;

/**
 * Verifies the profile's phone number by SMS: the server texts a code when the screen opens, and
 * the user enters it.
 */
public class PhoneNumberVerificationActivity extends EmailVerificationActivity {

    @Override
    protected void startVerification() {
        setTitle("Verify phone number");
        UserProfile userProfile = _com.getUserProfile();
        _com.addPhoneNumberVerificationStatusListener(_verificationStatusListener);
        _com.initPhoneNumberVerification(userProfile.getPhoneNumber(), userProfile.getRegionCode());
    }

    @Override
    protected void verify(String code) {
        UserProfile userProfile = _com.getUserProfile();
        _com.verifyPhoneNumber(code, userProfile.getPhoneNumber(), userProfile.getRegionCode());
    }

    @Override
    protected String getCodeSentMessage() {
        return String.format("We have sent a code to +%s by SMS. Enter it below.", _com.getUserProfile().getPhoneNumber());
    }

    @Override
    protected String getVerifiedMessage() {
        return "Your phone number is verified.";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _com.removePhoneNumberVerificationStatusListener(_verificationStatusListener);
    }
}
