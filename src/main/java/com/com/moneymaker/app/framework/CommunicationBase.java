/*
 * Turns screen requests into queued server calls. Every request method hands a task to one
 * single-thread executor, so requests run one at a time in the order they were made, and a slow
 * call delays those behind it. A task reads the current tokens from StorageHelper when it runs and
 * calls the matching helper. On success it writes what the answer brings (tokens, profile, policy
 * texts, referral figures), and only then posts one loop over that request's listener list to the
 * main looper. Listener lists are copy-on-write, so adding or removing listeners from any thread
 * while a delivery loops is allowed.
 */
package com.com.moneymaker.app.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.com.moneymaker.app.framework.Account.AccountInfoHelper;
import com.com.moneymaker.app.framework.Account.UserProfileUpdateResult;
import com.com.moneymaker.app.framework.Account.UserProfileUpdateStatus;
import com.com.moneymaker.app.framework.General.GeneralUpdateResult;
import com.com.moneymaker.app.framework.General.GeneralUpdateStatus;
import com.com.moneymaker.app.framework.Login.AuthenticatorResultStatus;
import com.com.moneymaker.app.framework.Login.CheckNumberRequestStatusResult;
import com.com.moneymaker.app.framework.Login.LoginHelper;
import com.com.moneymaker.app.framework.Login.LoginResult;
import com.com.moneymaker.app.framework.Login.NumberRequestStatus;
import com.com.moneymaker.app.framework.Login.PhoneNumberLoginResult;
import com.com.moneymaker.app.framework.Login.PhoneNumberLoginResultStatus;
import com.com.moneymaker.app.framework.Login.SignUpResult;
import com.com.moneymaker.app.framework.PrivacyPolicy.PrivacyPolicyHelper;
import com.com.moneymaker.app.framework.PrivacyPolicy.PrivacyPolicyResponse;
import com.com.moneymaker.app.framework.PrivacyPolicy.PrivacyPolicyStatus;
import com.com.moneymaker.app.framework.Util.SettingsConstants;
import com.com.moneymaker.app.framework.Verfication.VerificationHelper;
import com.com.moneymaker.app.framework.Verfication.VerificationResult;
import com.com.moneymaker.app.framework.Verfication.VerificationStatus;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The screens' way to the server. Each request runs on a background thread through the server
 * helpers; the registered listeners are then called on the main thread. The session (tokens and
 * profile) is what the helpers and this class keep in StorageHelper.
 */
public class CommunicationBase {

    public interface SignUpStatusListener {
        void signUpSuccessful(SignUpResult result);

        void signUpFailed(SignUpResult result);
    }

    public interface LoginStatusListener {
        void loginSuccessful(LoginResult result);

        void loginFailed(LoginResult result);
    }

    public interface PhoneNumberLoginStatusListener {
        void phoneNumberLoginSuccessful(PhoneNumberLoginResult result);

        void phoneNumberLoginFailed(PhoneNumberLoginResult result);
    }

    /** A request's outcome: successful for an answer the server gave, failed otherwise. */
    public interface StatusListener<R> {
        void successful(R result);

        void failed(R result);
    }

    public interface GeneralUpdateStatusListener extends StatusListener<GeneralUpdateResult> {
    }

    public interface CheckNumberRequestStatusListener extends StatusListener<CheckNumberRequestStatusResult> {
    }

    public interface VerificationStatusListener extends StatusListener<VerificationResult> {
    }

    /**
     * Adds no methods; its own list keeps referral results apart from the email and phone
     * verification lists.
     */
    public interface ReferralCodeVerificationStatusListener extends VerificationStatusListener {
    }

    public interface UpdatePrivacyPolicyStatusListener extends StatusListener<PrivacyPolicyResponse> {
    }

    public interface UpdateUserProfileInfoStatusListener extends StatusListener<UserProfileUpdateResult> {
    }

    private final Context _context;
    /**
     * Only the privacy policy and terms texts are written here; tokens and profile go through
     * StorageHelper instead.
     */
    private final Storage _storage;
    /**
     * Posts listener calls to the main thread, where UI code may run.
     */
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread means tasks never overlap. For example, a login that stores tokens
     * finishes before a verification queued after it reads them.
     */
    private final ExecutorService _executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CommunicationBase");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * volatile because it is written on the worker thread and read by getActivityData from any
     * thread. It starts with both figures null and is replaced only after a successful sign-up or
     * login.
     */
    private volatile ActivityData _activityData = new ActivityData(null, null);

    private final List<SignUpStatusListener> _signUpStatusListeners = new CopyOnWriteArrayList<>();
    private final List<LoginStatusListener> _loginStatusListeners = new CopyOnWriteArrayList<>();
    private final List<PhoneNumberLoginStatusListener> _phoneNumberLoginStatusListeners = new CopyOnWriteArrayList<>();
    /**
     * Serves checkPinCodeAndAddAsChild; its add and remove methods use that longer name.
     */
    private final List<GeneralUpdateStatusListener> _checkPinCodeStatusListeners = new CopyOnWriteArrayList<>();
    private final List<CheckNumberRequestStatusListener> _checkNumberRequestStatusListeners = new CopyOnWriteArrayList<>();
    private final List<ReferralCodeVerificationStatusListener> _referralCodeVerificationStatusListeners = new CopyOnWriteArrayList<>();
    /**
     * Init and verify share one list per channel, so a listener learns which step answered only
     * from the result's status.
     */
    private final List<VerificationStatusListener> _emailVerificationStatusListeners = new CopyOnWriteArrayList<>();
    private final List<VerificationStatusListener> _phoneNumberVerificationStatusListeners = new CopyOnWriteArrayList<>();
    /**
     * Both this list and the terms list use the privacy policy listener type, because terms also
     * come back as a PrivacyPolicyResponse.
     */
    private final List<UpdatePrivacyPolicyStatusListener> _privacyPolicyUpdateListeners = new CopyOnWriteArrayList<>();
    private final List<UpdatePrivacyPolicyStatusListener> _termsAndConditionsUpdateListeners = new CopyOnWriteArrayList<>();
    private final List<UpdateUserProfileInfoStatusListener> _userProfileUpdateStatusListeners = new CopyOnWriteArrayList<>();

    public CommunicationBase(Context context, Storage storage) {
        _context = context;
        _storage = storage;
    }

    /** The stored profile of the signed-in user, null when nobody is signed in. */
    public UserProfile getUserProfile() {
        // Read from storage on every call with no cached copy, so it reflects the latest write
        // from the worker thread.
        return StorageHelper.readUserProfile(_context);
    }

    public ActivityData getActivityData() {
        return _activityData;
    }

    /**
     * Adding the same listener twice makes it run twice per result; each remove call drops only
     * one occurrence.
     */
    public void addSignUpStatusListener(SignUpStatusListener listener) { _signUpStatusListeners.add(listener); }

    public void removeSignUpStatusListener(SignUpStatusListener listener) { _signUpStatusListeners.remove(listener); }

    public void addLoginStatusListener(LoginStatusListener listener) { _loginStatusListeners.add(listener); }

    public void removeLoginStatusListener(LoginStatusListener listener) { _loginStatusListeners.remove(listener); }

    public void addPhoneNumberLoginStatusListener(PhoneNumberLoginStatusListener listener) { _phoneNumberLoginStatusListeners.add(listener); }

    public void removePhoneNumberLoginListener(PhoneNumberLoginStatusListener listener) { _phoneNumberLoginStatusListeners.remove(listener); }

    public void addCheckPinCodeAndAddAsChildStatusListener(GeneralUpdateStatusListener listener) { _checkPinCodeStatusListeners.add(listener); }

    public void removeCheckPinCodeAndAddAsChildStatusListener(GeneralUpdateStatusListener listener) { _checkPinCodeStatusListeners.remove(listener); }

    public void addCheckNumberRequestStatusListener(CheckNumberRequestStatusListener listener) { _checkNumberRequestStatusListeners.add(listener); }

    public void removeCheckNumberRequestStatusListener(CheckNumberRequestStatusListener listener) { _checkNumberRequestStatusListeners.remove(listener); }

    public void addReferralCodeVerificationStatusListener(ReferralCodeVerificationStatusListener listener) { _referralCodeVerificationStatusListeners.add(listener); }

    public void removeReferralCodeVerificationStatusListener(ReferralCodeVerificationStatusListener listener) { _referralCodeVerificationStatusListeners.remove(listener); }

    public void addEmailVerificationStatusListener(VerificationStatusListener listener) { _emailVerificationStatusListeners.add(listener); }

    public void removeEmailVerificationStatusListener(VerificationStatusListener listener) { _emailVerificationStatusListeners.remove(listener); }

    public void addPhoneNumberVerificationStatusListener(VerificationStatusListener listener) { _phoneNumberVerificationStatusListeners.add(listener); }

    public void removePhoneNumberVerificationStatusListener(VerificationStatusListener listener) { _phoneNumberVerificationStatusListeners.remove(listener); }

    public void addPrivacyPolicyUpdateListener(UpdatePrivacyPolicyStatusListener listener) { _privacyPolicyUpdateListeners.add(listener); }

    public void removePrivacyPolicyUpdateListener(UpdatePrivacyPolicyStatusListener listener) { _privacyPolicyUpdateListeners.remove(listener); }

    public void addTermsAndConditionsUpdateListener(UpdatePrivacyPolicyStatusListener listener) { _termsAndConditionsUpdateListeners.add(listener); }

    public void removeTermsAndConditionsUpdateListener(UpdatePrivacyPolicyStatusListener listener) { _termsAndConditionsUpdateListeners.remove(listener); }

    public void addUserProfileUpdateStatusListener(UpdateUserProfileInfoStatusListener listener) { _userProfileUpdateStatusListeners.add(listener); }

    public void removeUserProfileUpdateStatusListener(UpdateUserProfileInfoStatusListener listener) { _userProfileUpdateStatusListeners.remove(listener); }

    /** Creates the account with a digest of the password and signs in with it. */
    public void signUp(String email, String phoneNumber, String countryId, String password) {
        _executor.execute(() -> {
            // The helper receives only the digest, which is computed here on the worker thread.
            SignUpResult result = LoginHelper.signUp(_context, email, phoneNumber, countryId, getPasswordDigest(password),
                    StorageHelper.getAppInstanceUniqueKey(_context), 0);
            boolean successful = result.getStatus() == AuthenticatorResultStatus.SIGNUP_SUCCESSFUL;
            // The session is stored and the activity data fetched before any listener runs, so
            // listeners can read getUserProfile and getActivityData right away.
            if (successful)
                storeSession(result.getAccessToken(), result.getRefreshToken(), result.getUserProfile());
            // successful is computed once and captured, so every listener gets the same verdict.
            deliver(_signUpStatusListeners, listener -> {
                if (successful) listener.signUpSuccessful(result);
                else listener.signUpFailed(result);
            });
        });
    }

    /** Signs in with the password's digest and makes this installation the account's admin login. */
    public void login(String email, String password) {
        _executor.execute(() -> {
            LoginResult result = LoginHelper.login(_context, email, getPasswordDigest(password),
                    StorageHelper.getAppInstanceUniqueKey(_context), SettingsConstants.getCompanyVersion());
            boolean successful = result.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL;
            if (successful) {
                // Runs before the new session is stored, using the fresh access token directly.
                LoginHelper.tryRemovePreviousAdminLogins(_context, result.getAccessToken());
                storeSession(result.getAccessToken(), result.getRefreshToken(), result.getUserProfile());
            }
            deliver(_loginStatusListeners, listener -> {
                if (successful) listener.loginSuccessful(result);
                else listener.loginFailed(result);
            });
        });
    }

    public void phoneNumberLogin(String phoneNumber, String countryId) {
        _executor.execute(() -> {
            // Unlike sign-up and login, nothing is stored here; the result goes to the listeners
            // as it is.
            PhoneNumberLoginResult result = LoginHelper.phoneNumberLogin(_context, phoneNumber, countryId);
            boolean successful = result.getStatus() == PhoneNumberLoginResultStatus.SUCCESSFUL;
            deliver(_phoneNumberLoginStatusListeners, listener -> {
                if (successful) listener.phoneNumberLoginSuccessful(result);
                else listener.phoneNumberLoginFailed(result);
            });
        });
    }

    /** Successful when the server judged the pin (SUCCESS or UNAUTHORIZED). */
    public void checkPinCodeAndAddAsChild(String phoneNumber, String pinCode) {
        _executor.execute(() -> {
            GeneralUpdateResult result = LoginHelper.checkPinCodeForChild(_context, phoneNumber, pinCode);
            // A rejected pin (UNAUTHORIZED) therefore reaches successful(), not failed(), so
            // listeners must check the status themselves. Every other status goes to failed().
            report(_checkPinCodeStatusListeners, result,
                    result.getStatus() == GeneralUpdateStatus.SUCCESS || result.getStatus() == GeneralUpdateStatus.UNAUTHORIZED);
        });
    }

    public void checkNumberRequestStatus(String phoneNumber) {
        _executor.execute(() -> {
            CheckNumberRequestStatusResult result = LoginHelper.checkNumberRequestStatus(_context, phoneNumber);
            // Every status except FAILED_DUE_TO_CRITICAL_ERROR goes to successful().
            report(_checkNumberRequestStatusListeners, result, result.getStatus() != NumberRequestStatus.FAILED_DUE_TO_CRITICAL_ERROR);
        });
    }

    public void referralCodeVerification(String referralCode) {
        // Tokens are read when the task runs, not when the method is called, so a login queued
        // earlier has already stored its tokens.
        _executor.execute(() -> reportVerification(_referralCodeVerificationStatusListeners,
                VerificationHelper.referralCodeVerification(_context, referralCode, accessToken(), refreshToken(), 0)));
    }

    public void initEmailVerification() {
        _executor.execute(() -> reportVerification(_emailVerificationStatusListeners,
                VerificationHelper.initEmailVerification(_context, accessToken(), refreshToken(), 0)));
    }

    public void verifyEmail(String emailVerificationCode) {
        _executor.execute(() -> reportVerification(_emailVerificationStatusListeners,
                VerificationHelper.verifyEmail(_context, accessToken(), refreshToken(), emailVerificationCode, 0)));
    }

    /** Starts the SMS verification of the number; the previously confirmed number is the profile's. */
    public void initPhoneNumberVerification(String phoneNumber, String regionCode) {
        _executor.execute(() -> {
            UserProfile userProfile = getUserProfile();
            // Only a verified number counts as the previous one. With no profile, or with an
            // unverified number, null is sent.
            String previousNumber = userProfile != null && userProfile.isVerifiedPhoneNumber() ? userProfile.getPhoneNumber() : null;
            reportVerification(_phoneNumberVerificationStatusListeners, VerificationHelper.initPhoneNumberVerificationSMSMethod(
                    _context, accessToken(), refreshToken(), phoneNumber, previousNumber, regionCode, 0));
        });
    }

    public void verifyPhoneNumber(String code, String phoneNumber, String regionCode) {
        _executor.execute(() -> reportVerification(_phoneNumberVerificationStatusListeners, VerificationHelper.verifyPhoneNumberSMS(
                _context, accessToken(), refreshToken(), code, phoneNumber, regionCode, 0)));
    }

    public void updatePrivacyPolicyBeforeLogin(String countryCode, int appBehaviour) {
        _executor.execute(() -> {
            PrivacyPolicyResponse response = PrivacyPolicyHelper.getPrivacyPolicy(_context, countryCode, appBehaviour);
            boolean successful = response.getStatus() == PrivacyPolicyStatus.SUCCESS;
            // The text is stored only on SUCCESS; on failure the previously stored text stays as
            // it was.
            if (successful)
                _storage.setPrivacyPolicy(response.getContent());
            report(_privacyPolicyUpdateListeners, response, successful);
        });
    }

    public void updateTermsAndConditionsBeforeLogin(String countryCode, int appBehaviour) {
        _executor.execute(() -> {
            PrivacyPolicyResponse response = PrivacyPolicyHelper.getTermsAndConditions(_context, countryCode, appBehaviour);
            boolean successful = response.getStatus() == PrivacyPolicyStatus.SUCCESS;
            if (successful)
                _storage.setTermsAndConditions(response.getContent());
            report(_termsAndConditionsUpdateListeners, response, successful);
        });
    }

    public void updateUserProfileInfo(String oldUserName, String oldPhoneNumber, String newUserName, String newPhoneNumber, String regionCode) {
        _executor.execute(() -> {
            // Uses the stored tokens. If the helper refreshes them through a background login,
            // this class does not store the new pair.
            UserProfileUpdateResult result = AccountInfoHelper.updateUserProfileInfo(_context, accessToken(), refreshToken(),
                    oldUserName, oldPhoneNumber, newUserName, newPhoneNumber, regionCode, 0);
            boolean successful = result.getStatus() == UserProfileUpdateStatus.SUCCESS;
            // Only the profile is rewritten. reloginRequired is left for the listeners to act on,
            // and the stored tokens are not touched.
            if (successful)
                StorageHelper.writeUserProfile(_context, result.getUserProfile());
            report(_userProfileUpdateStatusListeners, result, successful);
        });
    }

    private String accessToken() {
        return StorageHelper.getAccessToken(_context);
    }

    private String refreshToken() {
        return StorageHelper.getRefreshToken(_context);
    }

    /**
     * Tokens and profile are written first. The activity fetch then blocks this worker thread on a
     * network call before any listener is told.
     */
    private void storeSession(String accessToken, String refreshToken, UserProfile userProfile) {
        StorageHelper.writeAccessToken(_context, accessToken);
        StorageHelper.writeRefreshToken(_context, refreshToken);
        StorageHelper.writeUserProfile(_context, userProfile);
        // A failed fetch gives an ActivityData with both figures null rather than an error.
        _activityData = AccountInfoHelper.getActivityData(_context, accessToken, refreshToken, 0);
    }

    private <L extends VerificationStatusListener> void reportVerification(List<L> listeners, VerificationResult result) {
        VerificationStatus status = result.getStatus();
        // Both the init and the final success statuses count as success, including a verification
        // that granted no rewards; every other status goes to failed().
        report(listeners, result, status == VerificationStatus.VERIFICATION_INIT_SUCCESS || status == VerificationStatus.VERIFICATION_SUCCESS
                || status == VerificationStatus.VERIFICATION_SUCCESS_BUT_NO_REWARDS_GRANTED);
    }

    /**
     * Shared by all StatusListener lists: the verdict is fixed before posting, and each listener
     * only receives successful or failed.
     */
    private <R, L extends StatusListener<R>> void report(List<L> listeners, R result, boolean successful) {
        deliver(listeners, listener -> {
            if (successful) listener.successful(result);
            else listener.failed(result);
        });
    }

    private <L> void deliver(List<L> listeners, Consumer<L> call) {
        // One post per delivery: the listeners run back to back on the main thread in registration
        // order, while the worker thread may already be running the next task.
        _mainHandler.post(() -> {
            for (L listener : listeners)
                call.accept(listener);
        });
    }

    /** The password as the app sends it to the server: Base64 of its SHA-256 digest. */
    private static String getPasswordDigest(String password) {
        try {
            // password must not be null. Any password yields a 44-character string: 32 digest
            // bytes in padded Base64, with NO_WRAP keeping out line breaks.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this is not expected to run;
            // the exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
