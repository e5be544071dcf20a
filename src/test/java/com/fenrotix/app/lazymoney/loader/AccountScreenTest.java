/*
 * Drives the account screen, and the verification, country, referral and notifier-app screens it
 * opens, under Robolectric against the stub backend. Each test first signs up a fresh account
 * through the inherited helpers, which stores the session and profile. It then builds a screen
 * with setupActivity, clicks its views, and checks texts, visibility, dialogs, toasts and the
 * intents the screen starts. Requests run off the main thread, so results are read through
 * waitFor, which idles the main looper until a condition holds. Codes the stub sends are read back
 * from its outbox by codeSentTo.
 */
package com.fenrotix.app.lazymoney.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.com.moneymaker.app.framework.Login.LoginHelper;
import com.com.moneymaker.app.framework.Login.SignUpResult;
import com.com.moneymaker.app.framework.StorageHelper;
import com.com.moneymaker.app.framework.Verfication.VerificationHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account screen's parts and the verification screens it opens, against the stub. */
public class AccountScreenTest extends AppTestBase {

    /**
     * Builds the activity through create, start and resume. Tests call it again after changing
     * server or app-op state, so a second screen is built after those changes.
     */
    private AccountActivity openAccount() {
        return Robolectric.setupActivity(AccountActivity.class);
    }

    /**
     * Reads a view's text as a String. EditText works here because it extends TextView; any other
     * view type throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Pops the next started intent from the shadow's queue, so each call consumes one. If nothing
     * was started, or the intent has no component, it throws NullPointerException.
     */
    private static String startedScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Clicks the positive button of the latest dialog, then idles the main looper so handlers
     * posted by the click have run before the next assertion.
     */
    private static void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the usage-stats app op for this app's uid and package on the shadow AppOpsManager. In
     * the first test, MODE_IGNORED leaves the enable-usage-access button visible and MODE_ALLOWED
     * hides it.
     */
    private void setUsageAccess(int mode) {
        shadowOf(context().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context().getPackageName(), mode);
    }

    /**
     * Title of the most recent dialog; it throws NullPointerException if no dialog was ever shown.
     */
    private static String alertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * Marks the current session's phone number as verified by calling the verification helper
     * directly rather than through the screens. It starts SMS verification, then submits the code
     * read from the stub outbox with the same token and country. The order matters because the
     * code only exists after the first call.
     */
    private void verifyPhoneNumberOfSession(String phoneNumber) throws Exception {
        String access = StorageHelper.getAccessToken(context());
        VerificationHelper.initPhoneNumberVerificationSMSMethod(context(), access, null, phoneNumber, null, "GB", 0);
        VerificationHelper.verifyPhoneNumberSMS(context(), access, null, codeSentTo(phoneNumber), phoneNumber, "GB", 0);
    }

    @Test
    public void showsStoredProfile_andLocksReferralFieldOnceParentCodeExists() {
        // The first account only supplies a referral code. The second signUp makes the second
        // account current, so the screen shows its email and number.
        signUp(newPhoneNumber());
        String referrerCode = com().getUserProfile().getReferralCode();
        String phoneNumber = newPhoneNumber();
        String email = signUp(phoneNumber);
        setUsageAccess(AppOpsManager.MODE_IGNORED);

        AccountActivity activity = openAccount();
        assertEquals("Email (unverified)", text(activity, R.id.lblEmailAccountScreen));
        assertEquals("Phone number (unverified)", text(activity, R.id.lblPhoneNumberAccountScreen));
        assertEquals(email, text(activity, R.id.txtEmailAccountScreen));
        assertEquals("+44", text(activity, R.id.txtCountryCodeAccountsScreen));
        // The profile keeps the number with its 44 prefix and no plus, so dropping the first two
        // characters gives the national part. For example, 447912345678 shows as 7912345678 next
        // to +44.
        assertEquals(phoneNumber.substring(2), text(activity, R.id.txtPhoneNumberAccountsScreen));
        assertEquals("Verify e-mail and get a bonus of $5.00", text(activity, R.id.lblEmailBonusAccountsScreen));
        assertTrue(activity.findViewById(R.id.txtReferralCodeAccountsScreen).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.btnDisableCallBlockNotifierAppsAccountsScreen).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnEnableUsageStatAccountsScreen).getVisibility());

        // Binding the referral code completes in the background, so the test waits until the
        // profile reports the parent code before reopening the screen.
        com().referralCodeVerification(referrerCode);
        waitFor(() -> referrerCode.equals(com().getUserProfile().getParentReferralCode()));
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // A new screen is built so that the parent code and the allowed usage access are both in
        // effect when it is created.
        AccountActivity again = openAccount();
        assertEquals(referrerCode, text(again, R.id.txtReferralCodeAccountsScreen));
        assertFalse(again.findViewById(R.id.txtReferralCodeAccountsScreen).isEnabled());
        assertEquals(View.GONE, again.findViewById(R.id.btnSubmitReferralCodeAccountsScreen).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.btnEnableUsageStatAccountsScreen).getVisibility());
    }

    @Test
    public void changedPhoneNumber_isSavedAfterConfirmation() {
        signUp(newPhoneNumber());
        AccountActivity activity = openAccount();
        String newNumber = newPhoneNumber();
        ((EditText) activity.findViewById(R.id.txtPhoneNumberAccountsScreen)).setText(newNumber.substring(2));
        // OK first asks for confirmation with a Save info dialog; pressOk then confirms it.
        activity.findViewById(R.id.btnOkAccountScreen).performClick();
        assertEquals("Save info", alertTitle());
        pressOk();
        // The screen finishes once the save succeeds; only after that are the toast and the stored
        // number checked.
        waitFor(activity::isFinishing);
        assertEquals("Profile updated successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals(newNumber, com().getUserProfile().getPhoneNumber());
    }

    @Test
    public void changedEmail_needsRelogin_whichOpensNoLoginScreen() {
        signUp(newPhoneNumber());
        AccountActivity activity = openAccount();
        String newEmail = newEmail();
        ((EditText) activity.findViewById(R.id.txtEmailAccountScreen)).setText(newEmail);
        activity.findViewById(R.id.btnOkAccountScreen).performClick();
        // Confirms the save. Changing the email brings a second dialog, awaited by its title,
        // whose OK opens the no-login screen.
        pressOk();
        waitFor(() -> "Account information changed".equals(alertTitle()));
        pressOk();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoLoginActivity.class.getName(), next.getComponent().getClassName());
        // Both flags are compared as one exact value, so any extra flag on the intent would fail
        // the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
        assertEquals(newEmail, com().getUserProfile().getUserName());
    }

    @Test
    public void profileUpdate_whenSessionRenewalIsRefused_returnsInvalidSession() {
        // Signs up under another installation key and stores an unusable access token, so the
        // update needs a session renewal. LoginHelperTest shows the stub refusing that renewal as
        // an invalid session.
        SignUpResult signUp = LoginHelper.signUp(context(), newEmail(), newPhoneNumber(), "GB", PASSWORD, "another-installation", 0);
        StorageHelper.writeUserProfile(context(), signUp.getUserProfile());
        StorageHelper.writeAccessToken(context(), "expired-token");
        AccountActivity activity = openAccount();
        ((EditText) activity.findViewById(R.id.txtPhoneNumberAccountsScreen)).setText(newPhoneNumber().substring(2));
        activity.findViewById(R.id.btnOkAccountScreen).performClick();
        pressOk();
        waitFor(activity::isFinishing);
        // The screen still finishes with RESULT_OK. The invalid session is reported only through
        // the IS_VALID_ACCESS_TOKEN extra being false; the true default makes a missing extra fail
        // the check.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("IS_VALID_ACCESS_TOKEN", true));
    }

    @Test
    public void profileUpdateRules_serverErrorInRed_emptyFieldsAlert_unchangedCloses() {
        // The first account's email serves as an address already taken; the second signUp makes
        // the second account current.
        String taken = signUp(newPhoneNumber());
        signUp(newPhoneNumber());
        AccountActivity activity = openAccount();
        EditText email = activity.findViewById(R.id.txtEmailAccountScreen);
        String ownEmail = email.getText().toString();

        email.setText(taken);
        activity.findViewById(R.id.btnOkAccountScreen).performClick();
        pressOk();
        // A server-side refusal shows in the status label in the error colour, not in a dialog.
        waitFor(() -> text(activity, R.id.lblStatusAccountScreen).equals("This email address is already registered."));
        assertEquals(activity.getResources().getColor(R.color.colorError), ((TextView) activity.findViewById(R.id.lblStatusAccountScreen)).getCurrentTextColor());

        View ok = activity.findViewById(R.id.btnOkAccountScreen);
        // Empty email or phone fields are caught before any request: an Invalid input dialog
        // appears and OK stays enabled.
        email.setText("");
        ok.performClick();
        assertEquals("Invalid input", alertTitle());
        assertTrue(ok.isEnabled());
        email.setText(ownEmail);
        EditText phone = activity.findViewById(R.id.txtPhoneNumberAccountsScreen);
        phone.setText("");
        ok.performClick();
        assertEquals("Invalid input", alertTitle());
        assertTrue(ok.isEnabled());
        phone.setText(newPhoneNumber().substring(2));
        ok.performClick();
        // Cancelling the confirmation with the negative button must re-enable OK and keep the
        // screen open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ok.isEnabled());
        assertFalse(activity.isFinishing());

        // With nothing changed, OK finishes the screen at once, with no dialog or wait.
        AccountActivity unchanged = openAccount();
        unchanged.findViewById(R.id.btnOkAccountScreen).performClick();
        assertTrue(unchanged.isFinishing());
    }

    @Test
    public void verifyEmail_needsVerifiedPhone_thenEmailScreenVerifiesCode() throws Exception {
        String phoneNumber = newPhoneNumber();
        String email = signUp(phoneNumber);
        AccountActivity activity = openAccount();
        // Email verification is refused until the phone number is verified: a dialog shows and no
        // screen is started.
        activity.findViewById(R.id.btnVerifyEmailAccountScreen).performClick();
        assertEquals("First verify your phone number", alertTitle());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        verifyPhoneNumberOfSession(phoneNumber);
        AccountActivity verified = openAccount();
        // The phone label reflects the verification state that holds when the screen is created.
        assertEquals("Phone number (verified)", text(verified, R.id.lblPhoneNumberAccountScreen));
        verified.findViewById(R.id.btnVerifyEmailAccountScreen).performClick();
        // The email screen is started for result, so the account screen can react to what it
        // returns.
        Intent emailIntent = shadowOf(verified).getNextStartedActivityForResult().intent;
        assertEquals(EmailVerificationActivity.class.getName(), emailIntent.getComponent().getClassName());

        // The email screen is built directly rather than from the captured intent. On creation it
        // gets a code sent, which it announces in the status label.
        EmailVerificationActivity emailScreen = Robolectric.setupActivity(EmailVerificationActivity.class);
        waitFor(() -> text(emailScreen, R.id.lblStatusVerificationScreen).startsWith("We have sent a code to " + email));
        ((EditText) emailScreen.findViewById(R.id.txtCodeVerificationScreen)).setText(codeSentTo(email));
        emailScreen.findViewById(R.id.btnVerifyVerificationScreen).performClick();
        waitFor(() -> text(emailScreen, R.id.lblStatusVerificationScreen).equals("Your email address is verified."));
        assertTrue(com().getUserProfile().isVerifiedAccount());

        // Feeding back a result whose IS_VALID_ACCESS_TOKEN is false makes the account screen
        // finish and pass the same false on in its own result.
        shadowOf(verified).receiveResult(emailIntent, Activity.RESULT_OK, new Intent().putExtra("IS_VALID_ACCESS_TOKEN", false));
        assertTrue(verified.isFinishing());
        assertFalse(shadowOf(verified).getResultIntent().getBooleanExtra("IS_VALID_ACCESS_TOKEN", true));
    }

    @Test
    public void emailScreen_wrongCodeShowsReason() {
        signUp(newPhoneNumber());
        EmailVerificationActivity screen = Robolectric.setupActivity(EmailVerificationActivity.class);
        // The test clicks only after the verify button is enabled.
        waitFor(() -> screen.findViewById(R.id.btnVerifyVerificationScreen).isEnabled());
        // An empty code is refused on the screen with a prompt. A wrong code goes to the stub, and
        // its reason is quoted in the label.
        screen.findViewById(R.id.btnVerifyVerificationScreen).performClick();
        assertEquals("Please enter the code you received", text(screen, R.id.lblStatusVerificationScreen));
        ((EditText) screen.findViewById(R.id.txtCodeVerificationScreen)).setText("x");
        screen.findViewById(R.id.btnVerifyVerificationScreen).performClick();
        waitFor(() -> text(screen, R.id.lblStatusVerificationScreen).equals("Verification has failed.\nReason: 'Invalid email verification code.'"));
    }

    @Test
    public void verifyPhone_withDialerRoleAndPermissions_opensPhoneScreen_whichVerifiesSmsCode() throws Exception {
        String phoneNumber = newPhoneNumber();
        signUp(phoneNumber);
        // Holding the dialer role and both phone permissions lets the verify button open the phone
        // screen directly, with no role or permission request first.
        RoleManager roleManager = context().getSystemService(RoleManager.class);
        shadowOf(roleManager).addAvailableRole(RoleManager.ROLE_DIALER);
        shadowOf(roleManager).addHeldRole(RoleManager.ROLE_DIALER);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);

        AccountActivity activity = openAccount();
        activity.findViewById(R.id.btnVerifyPhoneNumberAccountScreen).performClick();
        assertEquals(PhoneNumberVerificationActivity.class.getName(), startedScreen(activity));

        PhoneNumberVerificationActivity phoneScreen = Robolectric.setupActivity(PhoneNumberVerificationActivity.class);
        // The status shows the number as a plus followed by the profile's digits.
        waitFor(() -> text(phoneScreen, R.id.lblStatusVerificationScreen).startsWith("We have sent a code to +" + phoneNumber));
        ((EditText) phoneScreen.findViewById(R.id.txtCodeVerificationScreen)).setText(codeSentTo(phoneNumber));
        phoneScreen.findViewById(R.id.btnVerifyVerificationScreen).performClick();
        waitFor(() -> text(phoneScreen, R.id.lblStatusVerificationScreen).equals("Your phone number is verified."));
        assertTrue(com().getUserProfile().isVerifiedPhoneNumber());
    }

    @Test
    public void verifyPhone_asksForDialerRoleThenPermissions_refusalShowsAlert() {
        signUp(newPhoneNumber());
        RoleManager roleManager = context().getSystemService(RoleManager.class);
        // The dialer role is available but not held, so the click first asks for it with a role
        // request intent.
        shadowOf(roleManager).addAvailableRole(RoleManager.ROLE_DIALER);
        AccountActivity activity = openAccount();

        activity.findViewById(R.id.btnVerifyPhoneNumberAccountScreen).performClick();
        Intent roleRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, roleRequest.getAction());

        // The role is marked held before the result arrives, so the screen moves on to the runtime
        // permission request, expected with request code 1000.
        shadowOf(roleManager).addHeldRole(RoleManager.ROLE_DIALER);
        shadowOf(activity).receiveResult(roleRequest, Activity.RESULT_OK, null);
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The denial is delivered by calling the callback directly with that code; the screen
        // answers with an Allow permissions dialog.
        activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Allow permissions", alertTitle());
        // Drains every remaining started intent and checks that none names a component, so no
        // screen of the app was opened after the refusal.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
            assertEquals(null, started.getComponent());
    }

    @Test
    public void countryPicker_showsNewCode_andDisablesVerifyUntilSaved() {
        signUp(newPhoneNumber());
        AccountActivity activity = openAccount();
        assertTrue(activity.findViewById(R.id.btnVerifyPhoneNumberAccountScreen).isEnabled());
        activity.findViewById(R.id.imgCountryCodeArrowAccountsScreen).performClick();
        Intent countries = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CountryListActivity.class.getName(), countries.getComponent().getClassName());
        // The picker's result carries a dial code and a country id. The screen shows +49, disables
        // phone verification until the change is saved, and leaves email verification enabled.
        shadowOf(activity).receiveResult(countries, Activity.RESULT_OK, new Intent()
                .putExtra("COUNTRY_DATA_COUNTRY_CODE_EXTRA", "49").putExtra("COUNTRY_DATA_COUNTRY_ID_EXTRA", "DE"));
        assertEquals("+49", text(activity, R.id.txtCountryCodeAccountsScreen));
        assertFalse(activity.findViewById(R.id.btnVerifyPhoneNumberAccountScreen).isEnabled());
        assertTrue(activity.findViewById(R.id.btnVerifyEmailAccountScreen).isEnabled());
    }

    @Test
    public void submitReferralCode_opensVerification_emptyCodeAlerts() {
        signUp(newPhoneNumber());
        AccountActivity activity = openAccount();
        // An empty referral code brings an alert instead of starting verification.
        activity.findViewById(R.id.btnSubmitReferralCodeAccountsScreen).performClick();
        assertEquals("Invalid referral code", alertTitle());

        ((EditText) activity.findViewById(R.id.txtReferralCodeAccountsScreen)).setText("123456");
        activity.findViewById(R.id.btnSubmitReferralCodeAccountsScreen).performClick();
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ReferralCodeVerificationActivity.class.getName(), next.getComponent().getClassName());
        // The typed code is passed on under the REFERRAL_CODE_VERIFICATION_REFERRAL_CODE_EXTRA_KEY
        // extra.
        assertEquals("123456", next.getStringExtra("REFERRAL_CODE_VERIFICATION_REFERRAL_CODE_EXTRA_KEY"));
    }

    @Test
    public void callBlockNotifierApps_areListed_andOpenTheirNotificationSettings() {
        signUp(newPhoneNumber());
        // Installs an enabled package under the name this test expects the account screen to
        // detect, so the notifier label and button appear.
        PackageInfo notifier = new PackageInfo();
        notifier.packageName = "com.truecaller";
        notifier.applicationInfo = new ApplicationInfo();
        notifier.applicationInfo.packageName = notifier.packageName;
        notifier.applicationInfo.enabled = true;
        shadowOf(context().getPackageManager()).installPackage(notifier);

        AccountActivity activity = openAccount();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lblCallBlockNotifierAppsAccountsScreen).getVisibility());
        activity.findViewById(R.id.btnDisableCallBlockNotifierAppsAccountsScreen).performClick();
        assertEquals(OptimizerAppsNotificationDisableActivity.class.getName(), startedScreen(activity));

        // The list screen is built directly and must list only that package. Clicking row 0 opens
        // the system notification settings for it.
        OptimizerAppsNotificationDisableActivity apps = Robolectric.setupActivity(OptimizerAppsNotificationDisableActivity.class);
        ListView list = apps.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent settings = shadowOf(apps).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.truecaller", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void usageAccess_opensSystemSettings() {
        signUp(newPhoneNumber());
        // Ignored usage access keeps the enable button visible so it can be clicked; the click
        // opens the system usage-access settings.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        AccountActivity activity = openAccount();
        activity.findViewById(R.id.btnEnableUsageStatAccountsScreen).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
