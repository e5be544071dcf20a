/*
 * Calls the login helpers directly and checks their result objects against the stub backend. It
 * covers sign-up, password login, background login from a refresh token, password reset, admin
 * numbers with pin codes, and the blocked-number list. Each test makes its own fresh email and
 * number, so no two tests share an account. Tests that run a background login first store the
 * signed-up profile with writeUserProfile. Mailed codes and temporary passwords are read back from
 * the stub's outbox. One test repoints a private URL field through reflection and restores it in
 * finally.
 */
package com.fenrotix.app.lazymoney.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.com.moneymaker.app.framework.Account.AccountInfoHelper;
import com.com.moneymaker.app.framework.Account.UserProfileUpdateStatus;
import com.com.moneymaker.app.framework.General.GeneralUpdateResult;
import com.com.moneymaker.app.framework.General.GeneralUpdateStatus;
import com.com.moneymaker.app.framework.Login.AuthenticatorResultStatus;
import com.com.moneymaker.app.framework.Login.CheckNumberRequestStatusResult;
import com.com.moneymaker.app.framework.Login.LoginHelper;
import com.com.moneymaker.app.framework.Login.LoginResult;
import com.com.moneymaker.app.framework.Login.NumberRequestStatus;
import com.com.moneymaker.app.framework.Login.PasswordResetResult;
import com.com.moneymaker.app.framework.Login.PhoneNumberLoginResult;
import com.com.moneymaker.app.framework.Login.PhoneNumberLoginResultStatus;
import com.com.moneymaker.app.framework.Login.SignUpResult;
import com.com.moneymaker.app.framework.StorageHelper;
import com.com.moneymaker.app.framework.Util.SettingsConstants;

import org.junit.Test;

import java.security.MessageDigest;
import java.util.Base64;

/** The login helpers, called as the app's code calls them, against the stub backend. */
public class LoginHelperTest extends AppTestBase {

    /**
     * Signs up with this device's own installation key, unlike the tests that pass
     * another-installation or old-installation, whose background logins are treated differently.
     */
    private SignUpResult signUpDirect(String email, String phoneNumber) {
        return LoginHelper.signUp(context(), email, phoneNumber, "GB", PASSWORD, StorageHelper.getAppInstanceUniqueKey(context()), 0);
    }

    @Test
    public void signUp_createsAccountAndLogsIn_duplicateUserIsRefused() {
        String email = newEmail();
        SignUpResult result = signUpDirect(email, newPhoneNumber());
        assertEquals(AuthenticatorResultStatus.SIGNUP_SUCCESSFUL, result.getStatus());
        assertNotNull(result.getAccessToken());
        assertEquals(email, result.getUserProfile().getUserName());

        // Reusing the email is refused as invalid parameters with the stub's message. Reusing the
        // first account's number gives the matching message for phone numbers.
        SignUpResult again = signUpDirect(email, newPhoneNumber());
        assertEquals(AuthenticatorResultStatus.INVALID_PARAMETERS, again.getStatus());
        assertEquals("This email address is already registered.", again.getStatusMessage());

        SignUpResult sameNumber = signUpDirect(newEmail(), result.getUserProfile().getPhoneNumber());
        assertEquals("This phone number is already registered.", sameNumber.getStatusMessage());
    }

    @Test
    public void login_keepsPlusAndSpaceOfPassword_andRefusesWrongPassword() {
        String email = newEmail();
        signUpDirect(email, newPhoneNumber());

        // PASSWORD holds a plus and a space. The wrong password differs only by the missing plus,
        // so an encoding that turned the plus into a space would let the wrong one log in.
        LoginResult result = LoginHelper.login(context(), email, PASSWORD, null, 1);
        assertEquals(AuthenticatorResultStatus.LOGIN_SUCCESSFUL, result.getStatus());
        assertEquals(email, result.getUserProfile().getUserName());

        LoginResult wrong = LoginHelper.login(context(), email, "secret pass word", null, 1);
        assertEquals(AuthenticatorResultStatus.INVALID_CREDENTIALS, wrong.getStatus());
        assertEquals("Invalid Username or Password", LoginHelper.getErrorMessageForAuthStatus(wrong));
    }

    @Test
    public void errorMessageForAuthStatus_namesReasonOfCriticalErrors() {
        // The critical-error message appends the reason given as the fifth constructor argument; a
        // successful status maps to an empty string.
        assertEquals("Error occurred. Try Again Later.\nReason: down",
                LoginHelper.getErrorMessageForAuthStatus(new LoginResult(AuthenticatorResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, null, null, null, "down")));
        assertEquals("Your account is temporarily blocked. Try Again Later",
                LoginHelper.getErrorMessageForAuthStatus(new LoginResult(AuthenticatorResultStatus.TEMPORARILY_BLOCKED, null, null, null)));
        assertEquals("", LoginHelper.getErrorMessageForAuthStatus(new LoginResult(AuthenticatorResultStatus.LOGIN_SUCCESSFUL, null, null, null)));
    }

    @Test
    public void backgroundLogin_decryptsAndStoresNewTokens() {
        SignUpResult signUp = signUpDirect(newEmail(), newPhoneNumber());
        StorageHelper.writeUserProfile(context(), signUp.getUserProfile());

        // Uses the sign-up refresh token. The new access token must be returned and also written
        // to storage.
        LoginResult result = LoginHelper.backgroundLogin(context(), signUp.getRefreshToken());

        assertEquals(AuthenticatorResultStatus.LOGIN_SUCCESSFUL, result.getStatus());
        // The test expects a 32-character access token once it has been decrypted.
        assertEquals(32, result.getAccessToken().length());
        assertEquals(result.getAccessToken(), StorageHelper.getAccessToken(context()));
        assertEquals(signUp.getUserProfile().getUserName(), result.getUserProfile().getUserName());
    }

    @Test
    public void backgroundLogin_fromUnknownInstallation_isInvalidSession_andForgetsUserName() {
        // Signed up under a key other than this device's. The background login comes back as an
        // invalid session, and the stored user name is overwritten with the value asserted below.
        SignUpResult signUp = LoginHelper.signUp(context(), newEmail(), newPhoneNumber(), "GB", PASSWORD, "another-installation", 0);
        StorageHelper.writeUserProfile(context(), signUp.getUserProfile());

        LoginResult result = LoginHelper.backgroundLogin(context(), signUp.getRefreshToken());

        assertEquals(AuthenticatorResultStatus.INVALID_SESSION_ID, result.getStatus());
        assertEquals("invalid@valid.commm", StorageHelper.getUserName(context()));
    }

    @Test
    public void backgroundLogin_serverErrorOrNoServer_isCriticalError_notInvalidSession() throws Exception {
        SignUpResult signUp = signUpDirect(newEmail(), newPhoneNumber());
        StorageHelper.writeUserProfile(context(), signUp.getUserProfile());
        // Points the private background-login URL at a path the stub does not serve. The old value
        // is kept and restored in finally so that later tests reach the real endpoint.
        String url = pointUrl(LoginHelper.class, "_phoneNumberBackgroundLoginUrlString", SettingsConstants.getBaseUrl() + "/no/such/path");
        try {
            // Passes a null refresh token. An unknown path, an error body without a code, and an
            // unreachable port must all count as critical errors, not invalid sessions.
            // getUserProfileInfo with an unusable token also reports a critical error while the
            // URL is redirected.
            assertEquals(AuthenticatorResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, LoginHelper.backgroundLogin(context(), null).getStatus());
            assertEquals(UserProfileUpdateStatus.FAILED_DUE_TO_CRITICAL_ERROR,
                    AccountInfoHelper.getUserProfileInfo(context(), "expired-token", signUp.getRefreshToken(), 0).getStatus());
            // an error body without a code (the token endpoint's answer to a bad grant)
            pointUrl(LoginHelper.class, "_phoneNumberBackgroundLoginUrlString", SettingsConstants.getBaseUrl() + "/oauth/token");
            assertEquals(AuthenticatorResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, LoginHelper.backgroundLogin(context(), null).getStatus());
            // Port 1 on localhost gives a connection failure, standing for no server at all.
            pointUrl(LoginHelper.class, "_phoneNumberBackgroundLoginUrlString", "https://localhost:1/");
            assertEquals(AuthenticatorResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, LoginHelper.backgroundLogin(context(), null).getStatus());
        } finally {
            pointUrl(LoginHelper.class, "_phoneNumberBackgroundLoginUrlString", url);
        }
        // Unlike the invalid-session case, critical errors leave the stored user name unchanged.
        assertEquals(signUp.getUserProfile().getUserName(), StorageHelper.getUserName(context()));
    }

    @Test
    public void tryRemovePreviousAdminLogins_leavesOnlyThisInstallationsSession() {
        SignUpResult signUp = LoginHelper.signUp(context(), newEmail(), newPhoneNumber(), "GB", PASSWORD, "old-installation", 0);
        StorageHelper.writeUserProfile(context(), signUp.getUserProfile());

        // The account was created from an old installation key. After the removal, a background
        // login with a null refresh token is expected to succeed for this installation.
        LoginHelper.tryRemovePreviousAdminLogins(context(), signUp.getAccessToken());

        assertEquals(AuthenticatorResultStatus.LOGIN_SUCCESSFUL, LoginHelper.backgroundLogin(context(), null).getStatus());
    }

    @Test
    public void forgottenPassword_mailsTemporaryPassword_thenResetPasswordChangesIt() throws Exception {
        String email = newEmail();
        signUpDirect(email, newPhoneNumber());

        PasswordResetResult forgotten = LoginHelper.handleForgottenPassword(email);
        assertTrue(forgotten.isSuccessful());
        // The stub mails the temporary password in plain text, while login takes its SHA-256
        // digest in Base64. The test strips the fixed prefix from the outbox message and derives
        // that digest.
        String temporaryDigest = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(outbox(email).replace("Your temporary password: ", "").getBytes("UTF-8")));
        LoginResult login = LoginHelper.login(context(), email, temporaryDigest, null, 1);
        assertEquals(AuthenticatorResultStatus.LOGIN_SUCCESSFUL, login.getStatus());

        // Reset takes the current password in the same digest form used for login; a wrong one
        // gets the stub's message.
        PasswordResetResult wrongCurrent = LoginHelper.resetPassword(login.getAccessToken(), "not it", "new password");
        assertFalse(wrongCurrent.isSuccessful());
        assertEquals("The current password is not correct.", wrongCurrent.getStatusMessage());
        assertTrue(LoginHelper.resetPassword(login.getAccessToken(), temporaryDigest, "new password").isSuccessful());
        assertEquals(AuthenticatorResultStatus.LOGIN_SUCCESSFUL, LoginHelper.login(context(), email, "new password", null, 1).getStatus());

        // An email without an account gets no temporary password.
        assertFalse(LoginHelper.handleForgottenPassword(newEmail()).isSuccessful());
    }

    @Test
    public void resetPassword_withInvalidToken_failsWithSessionMessage() {
        // An unusable token makes the reset fail with a message telling the user to log in again.
        PasswordResetResult result = LoginHelper.resetPassword("expired-token", PASSWORD, "new password");
        assertFalse(result.isSuccessful());
        assertEquals("Your session is no longer valid. Please log in again.", result.getStatusMessage());
    }

    @Test
    public void adminNumber_requestGivesPinToAdmin_rightPinLetsNumberLogIn() throws Exception {
        String adminNumber = newPhoneNumber();
        String admin = newEmail();
        LoginHelper.signUp(context(), admin, adminNumber, "GB", PASSWORD, "admin-installation", 0);

        // The number's owner is reported as the admin user, and the check mails a pin to that
        // email, read back just below.
        CheckNumberRequestStatusResult request = LoginHelper.checkNumberRequestStatus(context(), adminNumber);
        assertEquals(NumberRequestStatus.NUMBER_REGISTERED_TO_ADMIN, request.getStatus());
        assertEquals(admin, request.getAdminUser());
        String pinCode = codeSentTo(admin);

        // Phone-number login fails as a critical error before any pin has been checked.
        assertEquals(PhoneNumberLoginResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, LoginHelper.phoneNumberLogin(context(), adminNumber, "GB").getStatus());
        // Picks any four digits other than the mailed pin: 0000, or 1111 when the pin happens to
        // be 0000.
        String wrongPin = pinCode.equals("0000") ? "1111" : "0000";
        assertEquals(GeneralUpdateStatus.UNAUTHORIZED, LoginHelper.checkPinCodeForChild(context(), adminNumber, wrongPin).getStatus());
        assertEquals(GeneralUpdateStatus.SUCCESS, LoginHelper.checkPinCodeForChild(context(), adminNumber, pinCode).getStatus());

        // After the right pin, phone-number login succeeds and stores the admin's profile and the
        // returned access token.
        PhoneNumberLoginResult login = LoginHelper.phoneNumberLogin(context(), adminNumber, "GB");
        assertEquals(PhoneNumberLoginResultStatus.SUCCESSFUL, login.getStatus());
        assertEquals(admin, StorageHelper.readUserProfile(context()).getUserName());
        assertEquals(login.getAccessToken(), StorageHelper.getAccessToken(context()));
    }

    @Test
    public void numberWithoutAccount_isNotRegistered_andHasNoPin() {
        String phoneNumber = newPhoneNumber();
        // A number no one registered is reported as not registered. Its pin check fails as a
        // critical error with the stub's no-account message.
        assertEquals(NumberRequestStatus.NUMBER_NOT_REGISTERED, LoginHelper.checkNumberRequestStatus(context(), phoneNumber).getStatus());
        GeneralUpdateResult pin = LoginHelper.checkPinCodeForChild(context(), phoneNumber, "1234");
        assertEquals(GeneralUpdateStatus.FAILED_DUE_TO_CRITICAL_ERROR, pin.getStatus());
        assertEquals("No account was found for this request.", pin.getStatusMessage());
    }

    @Test
    public void addToBlockedNumberList_acceptsNumber_andRefusesEmptyOne() {
        assertEquals(GeneralUpdateStatus.SUCCESS, LoginHelper.addToBlockedNumberList(context(), newPhoneNumber(), "spam").getStatus());
        // An empty number is refused as a transient error with the invalid-parameters message.
        GeneralUpdateResult empty = LoginHelper.addToBlockedNumberList(context(), "", "spam");
        assertEquals(GeneralUpdateStatus.FAILED_DUE_TO_TRANSIENT_ERROR, empty.getStatus());
        assertEquals("Invalid request parameters.", empty.getStatusMessage());
    }
}
