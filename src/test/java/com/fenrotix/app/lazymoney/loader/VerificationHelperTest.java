/*
 * Calls VerificationHelper and AccountInfoHelper directly against the backend, without screens,
 * and checks the status, message and metadata each call returns and what it stores in the profile.
 * Tokens are read again from StorageHelper through access() and refresh() for every call, so a
 * token replaced by a background login is used by the next call. Codes are taken with codeSentTo
 * after an init call. Tests that need a failing endpoint repoint a static URL field with pointUrl
 * and restore the returned old value in finally, so other tests are not affected.
 */
package com.fenrotix.app.lazymoney.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.com.moneymaker.app.framework.Account.AccountInfoHelper;
import com.com.moneymaker.app.framework.Account.UserProfileUpdateStatus;
import com.com.moneymaker.app.framework.StorageHelper;
import com.com.moneymaker.app.framework.UserProfile;
import com.com.moneymaker.app.framework.Util.SettingsConstants;
import com.com.moneymaker.app.framework.Verfication.VerificationHelper;
import com.com.moneymaker.app.framework.Verfication.VerificationResult;
import com.com.moneymaker.app.framework.Verfication.VerificationStatus;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** The verification helpers and their retry after a 401, against the stub backend. */
public class VerificationHelperTest extends AppTestBase {

    /**
     * Read on each call rather than kept in a field, because the expired-token test shows a call
     * can replace the stored access token.
     */
    private String access() {
        return StorageHelper.getAccessToken(context());
    }

    private String refresh() {
        return StorageHelper.getRefreshToken(context());
    }

    /**
     * Verifies the number through the SMS path: the init call sends a code to the number, and the
     * code read back from that number is confirmed. Tests call this first when they need a
     * verified phone.
     */
    private void verifyBySms(String phoneNumber) throws Exception {
        VerificationHelper.initPhoneNumberVerificationSMSMethod(context(), access(), refresh(), phoneNumber, null, "GB", 0);
        VerificationHelper.verifyPhoneNumberSMS(context(), access(), refresh(), codeSentTo(phoneNumber), phoneNumber, "GB", 0);
    }

    @Test
    public void email_codeFromMailVerifies_withoutRewardsWhilePhoneUnverified() throws Exception {
        String email = signUp(newPhoneNumber());
        assertEquals(VerificationStatus.VERIFICATION_INIT_SUCCESS, VerificationHelper.initEmailVerification(context(), access(), refresh(), 0).getStatus());

        // A malformed code is a plain failure carrying the server's message, unlike the mismatch
        // statuses the phone methods return.
        VerificationResult wrong = VerificationHelper.verifyEmail(context(), access(), refresh(), "x", 0);
        assertEquals(VerificationStatus.VERIFICATION_FAILED, wrong.getStatus());
        assertEquals("Invalid email verification code.", wrong.getStatusMessage());

        VerificationResult result = VerificationHelper.verifyEmail(context(), access(), refresh(), codeSentTo(email), 0);
        // The email is verified, but without a verified phone no rewards are granted. The profile
        // is marked as a verified account anyway.
        assertEquals(VerificationStatus.VERIFICATION_SUCCESS_BUT_NO_REWARDS_GRANTED, result.getStatus());
        assertTrue(StorageHelper.readUserProfile(context()).isVerifiedAccount());
    }

    @Test
    public void email_withVerifiedPhone_grantsRewards() throws Exception {
        String phoneNumber = newPhoneNumber();
        String email = signUp(phoneNumber);
        verifyBySms(phoneNumber);
        VerificationHelper.initEmailVerification(context(), access(), refresh(), 0);
        // Once the phone is verified by SMS, the same email step returns full
        // VERIFICATION_SUCCESS.
        assertEquals(VerificationStatus.VERIFICATION_SUCCESS, VerificationHelper.verifyEmail(context(), access(), refresh(), codeSentTo(email), 0).getStatus());
    }

    @Test
    public void referralCode_ofAnotherAccountVerifiesOnce() {
        signUp(newPhoneNumber());
        String referrerCode = StorageHelper.readUserProfile(context()).getReferralCode();
        signUp(newPhoneNumber());

        VerificationResult result = VerificationHelper.referralCodeVerification(context(), referrerCode, access(), refresh(), 0);
        assertEquals(VerificationStatus.VERIFICATION_SUCCESS, result.getStatus());
        // On success the metadata carries the verified code first, and the profile stores it as
        // the parent referral code.
        assertEquals(referrerCode, result.getMetadata()[0]);
        assertEquals(referrerCode, StorageHelper.readUserProfile(context()).getParentReferralCode());

        VerificationResult again = VerificationHelper.referralCodeVerification(context(), referrerCode, access(), refresh(), 0);
        // A second verification by the same account fails, and the server's reason is passed
        // through as the status message.
        assertEquals(VerificationStatus.VERIFICATION_FAILED, again.getStatus());
        assertEquals("A referral code is already registered for this account.", again.getStatusMessage());
    }

    @Test
    public void incomingCall_callingNumberConfirms_otherCallerOrNumberIsMismatch() throws Exception {
        String phoneNumber = newPhoneNumber();
        signUp(phoneNumber);
        assertEquals(VerificationStatus.VERIFICATION_INIT_SUCCESS, VerificationHelper.initPhoneNumberVerificationIncomingCallMethod(
                context(), access(), refresh(), phoneNumber, null, "GB", 0).getStatus());
        // For this method, what is sent to the number is the calling number, and it stands in as
        // the code.
        String callingNumber = codeSentTo(phoneNumber);

        // A wrong caller for the right number is a mismatch on the code.
        VerificationResult otherCaller = VerificationHelper.verifyPhoneNumber(context(), access(), refresh(), "15550000000", phoneNumber, "GB", 1, 0);
        assertEquals(VerificationStatus.VERIFICATION_MISMATCH, otherCaller.getStatus());
        assertEquals("The verification code does not match.", otherCaller.getStatusMessage());
        // The right caller with a different number is rejected with a number-mismatch message.
        VerificationResult otherNumber = VerificationHelper.verifyPhoneNumber(context(), access(), refresh(), callingNumber, newPhoneNumber(), "GB", 1, 0);
        assertEquals("The phone number does not match the pending verification.", otherNumber.getStatusMessage());

        VerificationResult result = VerificationHelper.verifyPhoneNumber(context(), access(), refresh(), callingNumber, phoneNumber, "GB", 1, 0);
        assertEquals(VerificationStatus.VERIFICATION_SUCCESS, result.getStatus());
        // On success the metadata starts with the country id, and the profile records the phone as
        // verified.
        assertEquals("GB", result.getMetadata()[0]);
        assertTrue(StorageHelper.readUserProfile(context()).isVerifiedPhoneNumber());
    }

    @Test
    public void imsiCheck_simOfTheNumberConfirms_otherSimIsMismatch() throws Exception {
        String phoneNumber = newPhoneNumber();
        signUp(phoneNumber);
        // Builds the same SIM id as SignUpScreensTest: "23410" followed by the number from its
        // fifth digit.
        String imsi = "23410" + phoneNumber.substring(4);

        VerificationResult unknown = VerificationHelper.verifyPhoneNumberImsiCheckMethod(context(), phoneNumber, Collections.singletonList(imsi), access(), refresh(), 0);
        // Before the SIM is registered to the number, the check is a mismatch.
        assertEquals(VerificationStatus.VERIFICATION_MISMATCH, unknown.getStatus());
        assertEquals("The SIM card does not belong to this phone number.", unknown.getStatusMessage());

        registerSim(imsi, phoneNumber);
        // The first entry "000" matches nothing, and the call still succeeds because the list also
        // contains the registered SIM.
        assertEquals(VerificationStatus.VERIFICATION_SUCCESS, VerificationHelper.verifyPhoneNumberImsiCheckMethod(
                context(), phoneNumber, Arrays.asList("000", imsi), access(), refresh(), 0).getStatus());
    }

    @Test
    public void outgoingCallingNumber_isGivenAsMetadata() {
        signUp(newPhoneNumber());
        VerificationResult result = VerificationHelper.getOutgoingCallingNumberForVerification(context(), access(), refresh(), 0);
        assertEquals(VerificationStatus.VERIFICATION_INIT_SUCCESS, result.getStatus());
        // The calling number returned in the metadata is 11 characters long.
        assertEquals(11, ((String) result.getMetadata()[0]).length());
    }

    @Test
    public void sms_codeConfirmsNumber_wrongCodeIsMismatch() throws Exception {
        String phoneNumber = newPhoneNumber();
        signUp(phoneNumber);
        assertEquals(VerificationStatus.VERIFICATION_INIT_SUCCESS, VerificationHelper.initPhoneNumberVerificationSMSMethod(
                context(), access(), refresh(), phoneNumber, null, "GB", 0).getStatus());
        String code = codeSentTo(phoneNumber);
        // The wrong code is whichever of "000000" and "111111" differs from the real one, so it is
        // always a mismatch.
        String wrongCode = code.equals("000000") ? "111111" : "000000";

        assertEquals(VerificationStatus.VERIFICATION_MISMATCH, VerificationHelper.verifyPhoneNumberSMS(
                context(), access(), refresh(), wrongCode, phoneNumber, "GB", 0).getStatus());
        VerificationResult result = VerificationHelper.verifyPhoneNumberSMS(context(), access(), refresh(), code, phoneNumber, "GB", 0);
        assertEquals(VerificationStatus.VERIFICATION_SUCCESS, result.getStatus());
        assertNotNull(result.getMetadata()[1]);
        assertTrue(StorageHelper.readUserProfile(context()).isVerifiedPhoneNumber());
    }

    @Test
    public void automatic_confirmsPendingNumberOnly() {
        String phoneNumber = newPhoneNumber();
        signUp(phoneNumber);
        // With no verification pending for the number, the automatic method is a mismatch.
        assertEquals(VerificationStatus.VERIFICATION_MISMATCH, VerificationHelper.verifyPhoneNumberAutomaticMethod(
                context(), phoneNumber, "GB", access(), refresh(), 0).getStatus());

        // An SMS init makes the number pending, after which the automatic method confirms it
        // without a code.
        VerificationHelper.initPhoneNumberVerificationSMSMethod(context(), access(), refresh(), phoneNumber, null, "GB", 0);
        assertEquals(VerificationStatus.VERIFICATION_SUCCESS, VerificationHelper.verifyPhoneNumberAutomaticMethod(
                context(), phoneNumber, "GB", access(), refresh(), 0).getStatus());
    }

    @Test
    public void expiredAccessToken_ofPlusEmail_backgroundLoginAndRetrySucceed_keepingUserName() {
        // The user name contains "+". The assertions check that the name survives the background
        // login unchanged.
        String email = signUp("ann+" + newEmail(), newPhoneNumber());
        assertEquals(VerificationStatus.VERIFICATION_INIT_SUCCESS,
                VerificationHelper.initEmailVerification(context(), "expired-token", refresh(), 0).getStatus());
        assertEquals(32, access().length());
        assertEquals(email, StorageHelper.getUserName(context()));
    }

    @Test
    public void serverKeepsAnswering401_isUnauthorizedAfterOneRetry() throws Exception {
        signUp(newPhoneNumber());
        // pointUrl returns the field's previous URL, and the finally block puts it back even when
        // the assertion fails.
        String url = pointUrl(VerificationHelper.class, "_emailVerificationInitUrl", refusingServer() + "/api/v2/initVerifyEmail");
        try {
            // The init endpoint answers 401 both times, so after one retry the status is
            // UNAUTHORIZED.
            assertEquals(VerificationStatus.UNAUTHORIZED, VerificationHelper.initEmailVerification(context(), access(), refresh(), 0).getStatus());
        } finally {
            pointUrl(VerificationHelper.class, "_emailVerificationInitUrl", url);
        }
        // the background login's own profile fetch gets 401 too
        url = pointUrl(AccountInfoHelper.class, "_userProfileUrlString", refusingServer() + "/api/v2/userProfile");
        try {
            assertEquals(UserProfileUpdateStatus.UNAUTHORIZED, AccountInfoHelper.getUserProfileInfo(context(), access(), refresh(), 0).getStatus());
        } finally {
            pointUrl(AccountInfoHelper.class, "_userProfileUrlString", url);
        }
    }

    @Test
    public void errorBodyWithoutCode_isFailure() throws Exception {
        String phoneNumber = newPhoneNumber();
        signUp(phoneNumber);
        // the token endpoint answers a JSON body with 400 and no code
        String sms = pointUrl(VerificationHelper.class, "_phoneNumberConfirmSMSUrl", SettingsConstants.getBaseUrl() + "/oauth/token");
        String imsi = pointUrl(VerificationHelper.class, "_phoneNumberConfirmImsiCheckMethodUrl", SettingsConstants.getBaseUrl() + "/oauth/token");
        try {
            assertEquals(VerificationStatus.VERIFICATION_FAILED, VerificationHelper.verifyPhoneNumberSMS(
                    context(), access(), refresh(), "123456", phoneNumber, "GB", 0).getStatus());
            // A body without a code maps to VERIFICATION_FAILED rather than to a mismatch.
            assertEquals(VerificationStatus.VERIFICATION_FAILED, VerificationHelper.verifyPhoneNumberImsiCheckMethod(
                    context(), phoneNumber, Collections.singletonList("000"), access(), refresh(), 0).getStatus());
        } finally {
            pointUrl(VerificationHelper.class, "_phoneNumberConfirmSMSUrl", sms);
            pointUrl(VerificationHelper.class, "_phoneNumberConfirmImsiCheckMethodUrl", imsi);
        }
    }

    @Test
    public void invalidSession_isUnauthorized() {
        signUp(newPhoneNumber());
        UserProfile userProfile = StorageHelper.readUserProfile(context());
        // The stored user name no longer matches the account, so together with the bad token the
        // call ends as UNAUTHORIZED.
        userProfile.setUserName(newEmail());
        StorageHelper.writeUserProfile(context(), userProfile);
        assertEquals(VerificationStatus.UNAUTHORIZED,
                VerificationHelper.referralCodeVerification(context(), "123456", "expired-token", refresh(), 0).getStatus());
    }
}
