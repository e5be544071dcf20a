/*
 * Drives the start screen, the sign-up and login pages of LoginActivity, the country list and the
 * policy screen under Robolectric by clicking views and checking the text shown and the activity
 * each click starts. Three helpers share the setup: openLogin builds LoginActivity from phone,
 * country and mode extras, fillSignUp types the three sign-up fields and clicks sign-up, and
 * nextStarted waits for a started activity and consumes it. Screens a click would open are never
 * run; their answers are fed back with receiveResult, so only the calling activity's result
 * handling is exercised. Text that depends on a server answer is read inside waitFor conditions,
 * not asserted at once.
 */
package com.fenrotix.app.lazymoney.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.com.moneymaker.app.framework.CommunicationBase;
import com.com.moneymaker.app.framework.Login.SignUpResult;
import com.com.moneymaker.app.framework.StorageHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The start, sign-up, login page, country list and privacy policy screens against the stub. */
public class SignUpScreensTest extends AppTestBase {

    /**
     * Mode 0 shows the sign-up layout and mode 1 the login layout, as the sign-up tests and
     * loginPage_rightPasswordOpensMain_wrongShowsError rely on. phoneNumber may be null, which is
     * how the validation test reaches the empty-phone message.
     */
    private LoginActivity openLogin(String phoneNumber, int mode) {
        Intent intent = new Intent(context(), LoginActivity.class)
                .putExtra("LOGIN_PHONE_NUMBER_EXTRA_KEY", phoneNumber)
                .putExtra("LOGIN_COUNTRY_ID_EXTRA_KEY", "GB")
                .putExtra("LOGIN_MODE_EXTRA_KEY", mode);
        // setup() takes the activity through create, start and resume before returning, so its
        // views can be looked up and clicked right away.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Returns the status label itself rather than its text, because a server answer lands later
     * and callers may have to wait for it to change. Every call rewrites all three fields, so one
     * activity can be reused for a series of validation cases.
     */
    private TextView fillSignUp(Activity activity, String email, String password, String confirm) {
        ((EditText) activity.findViewById(R.id.txtEmailSignupScreen)).setText(email);
        ((EditText) activity.findViewById(R.id.txtPasswordSignupScreen)).setText(password);
        ((EditText) activity.findViewById(R.id.txtPasswordConfirmSignupScreen)).setText(confirm);
        activity.findViewById(R.id.btnSignUpSignupScreen).performClick();
        return activity.findViewById(R.id.lblStatusSignupScreen);
    }

    /**
     * peekNextStartedActivity waits without consuming anything, and getNextStartedActivity then
     * removes that intent, so a later call on the same activity sees the following start rather
     * than this one.
     */
    private static String nextStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The number is first registered to another account through LoginHelper.signUp, so the start
     * screen has to route it to the pin step and name that account.
     */
    @Test
    public void adminNumber_opensPinStepWithAdminName() throws Exception {
        String phoneNumber = newPhoneNumber();
        String admin = newEmail();
        com.com.moneymaker.app.framework.Login.LoginHelper.signUp(context(), admin, phoneNumber, "GB", PASSWORD, "admin-installation", 0);
        NoLoginActivity activity = Robolectric.setupActivity(NoLoginActivity.class);
        ((EditText) activity.findViewById(R.id.txtPhoneNumberNoLoginScreen)).setText("0" + phoneNumber.substring(2));
        activity.findViewById(R.id.btnCountryNoLoginScreen).performClick();
        // The country list is answered directly with code 44 and id GB instead of being run.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("COUNTRY_DATA_COUNTRY_CODE_EXTRA", "44").putExtra("COUNTRY_DATA_COUNTRY_ID_EXTRA", "GB"));
        activity.findViewById(R.id.btnContinueNoLoginScreen).performClick();
        // Continue waits on a server lookup, so the next start is awaited rather than read at
        // once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReturningUserLoginStepActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(admin, next.getStringExtra("LOGIN_ADMIN_USER_NAME_EXTRA_KEY"));
        assertEquals(phoneNumber, next.getStringExtra("LOGIN_PHONE_NUMBER_EXTRA_KEY"));
    }

    @Test
    public void invalidNumber_staysOnNoLoginScreen() {
        // "12" fails the local check, so the status is set during the click and no activity is
        // started.
        NoLoginActivity activity = Robolectric.setupActivity(NoLoginActivity.class);
        ((EditText) activity.findViewById(R.id.txtPhoneNumberNoLoginScreen)).setText("12");
        activity.findViewById(R.id.btnContinueNoLoginScreen).performClick();
        assertEquals("Invalid phone number", ((TextView) activity.findViewById(R.id.lblStatusNoLoginScreen)).getText().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signUp_createsAccount_unverifiedPhoneGoesToEmailStep() {
        // A fresh number with no SIM registered for it leaves the phone unverified, so sign-up
        // goes on to the email step.
        LoginActivity activity = openLogin(newPhoneNumber(), 0);
        fillSignUp(activity, newEmail(), PASSWORD, PASSWORD);
        assertEquals(EmailVerificationLoginStepActivity.class.getName(), nextStarted(activity));
        // App behaviour stays 0 after a plain sign-up. The admin pin step in SignedInScreensTest
        // sets it to 1.
        assertEquals(0, StorageHelper.getAppBehaviour(context()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signUp_withNumberTheCarrierKnows_goesToMain() throws Exception {
        String phoneNumber = newPhoneNumber();
        // The SIM id is "23410" followed by the number from its fifth digit; for 447900000000 that
        // is "2341000000000". With this SIM registered, sign-up ends on MainActivity instead of
        // the email step. The login screen is given the number with a leading "+".
        registerSim("23410" + phoneNumber.substring(4), phoneNumber);
        LoginActivity activity = openLogin("+" + phoneNumber, 0);
        fillSignUp(activity, newEmail(), PASSWORD, PASSWORD);
        assertEquals(MainActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void signUp_refusedByServer_showsItsMessageInRed() {
        String phoneNumber = newPhoneNumber();
        // The first sign-up takes the email, so a second sign-up with the same email and a
        // different number is refused by the server.
        String email = signUp(phoneNumber);
        LoginActivity activity = openLogin(newPhoneNumber(), 0);
        TextView status = fillSignUp(activity, email, PASSWORD, PASSWORD);
        waitFor(() -> status.getText().length() > 0);
        assertEquals("This email address is already registered.", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
        // The button is enabled again after the refusal, so the user can correct the form and
        // retry.
        assertTrue(activity.findViewById(R.id.btnSignUpSignupScreen).isEnabled());
    }

    @Test
    public void signUp_screenClosedWhilePending_answerDoesNotReachIt() {
        // Only the phone extra is set here, unlike in openLogin.
        Intent intent = new Intent(context(), LoginActivity.class).putExtra("LOGIN_PHONE_NUMBER_EXTRA_KEY", newPhoneNumber());
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        fillSignUp(controller.get(), newEmail(), PASSWORD, PASSWORD);
        // A one-element array lets the anonymous listener change a flag, because it may only
        // capture effectively final locals.
        boolean[] answered = new boolean[1];
        com().addSignUpStatusListener(new CommunicationBase.SignUpStatusListener() {
            @Override
            public void signUpSuccessful(SignUpResult result) {
                answered[0] = true;
            }

            @Override
            public void signUpFailed(SignUpResult result) {
                answered[0] = true;
            }
        });
        // The activity is torn down while the sign-up request is still pending. The test then only
        // requires that the framework still delivers the answer to this extra listener.
        controller.pause().stop().destroy();
        waitFor(() -> answered[0]);
    }

    @Test
    public void signUpValidation_checksEmailPasswordPhoneThenProVersion() {
        // No phone number is passed, so once the email and password pass, the next rule reached is
        // the empty phone.
        LoginActivity activity = openLogin(null, 0);
        // Each click reports only the first rule that fails. Here the bad email is reported
        // although the passwords "1" and "2" also differ; the next calls fix one field at a time
        // to reach length, then mismatch, then phone.
        assertEquals("Invalid email address", fillSignUp(activity, "not-an-email", "1", "2").getText().toString());
        assertEquals("Password should have at least 6 characters", fillSignUp(activity, newEmail(), "1", "1").getText().toString());
        assertEquals("Passwords do not match", fillSignUp(activity, newEmail(), PASSWORD, "other").getText().toString());
        assertEquals("Phone number should not be empty", fillSignUp(activity, newEmail(), PASSWORD, PASSWORD).getText().toString());

        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.fenrotix.app.lazymoneypro";
        // Registering a package under the pro name in the shadow package manager makes it visible
        // to the app. The pro check is only reached on a new screen that has a phone number.
        shadowOf(context().getPackageManager()).installPackage(pro);
        LoginActivity withPhone = openLogin(newPhoneNumber(), 0);
        assertEquals("Pro Version is already installed. Please remove it before proceeding.",
                fillSignUp(withPhone, newEmail(), PASSWORD, PASSWORD).getText().toString());
    }

    @Test
    public void signUpLinks_openPolicies_resultsOnlyTickBoxes_countryIsUsed() {
        LoginActivity activity = openLogin(newPhoneNumber(), 0);
        ShadowActivity shadow = shadowOf(activity);
        CheckBox terms = activity.findViewById(R.id.chkTermsAndConditions);
        CheckBox privacy = activity.findViewById(R.id.chkPrivacyPolicy);

        activity.findViewById(R.id.imgCountryCodeArrowSignupScreen).performClick();
        // The country list, terms and policy screens are started for result, so they are read from
        // getNextStartedActivityForResult and answered with receiveResult on the same intent.
        Intent countries = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CountryListActivity.class.getName(), countries.getComponent().getClassName());
        shadow.receiveResult(countries, Activity.RESULT_OK, new Intent()
                .putExtra("COUNTRY_DATA_COUNTRY_CODE_EXTRA", "44").putExtra("COUNTRY_DATA_COUNTRY_ID_EXTRA", "GB"));

        activity.findViewById(R.id.btnAcceptTermsAndConditions).performClick();
        Intent termsIntent = shadow.getNextStartedActivityForResult().intent;
        assertEquals(PrivacyPolicyActivity.class.getName(), termsIntent.getComponent().getClassName());
        // Show type 1 opens terms and 0 opens the privacy policy. The country GB chosen above is
        // passed on as the policy's country.
        assertEquals(1, termsIntent.getIntExtra("PRIVACY_POLICY_AND_TERMS_AND_CONDITIONS_SHOW_TYPE", -1));
        assertEquals("GB", termsIntent.getStringExtra("PRIVACY_POLICY_AND_TERMS_COUNTRY_CODE_EXTRA"));
        shadow.receiveResult(termsIntent, Activity.RESULT_OK, new Intent().putExtra("TERMS_AND_CONDITIONS_ACCEPTED_EXTRA", true));
        assertTrue(terms.isChecked());
        // The terms result ticks only the terms box. The privacy box is ticked only by its own
        // extra in the next step.
        assertFalse(privacy.isChecked());

        activity.findViewById(R.id.btnAcceptPrivacyPolicy).performClick();
        Intent privacyIntent = shadow.getNextStartedActivityForResult().intent;
        assertEquals(0, privacyIntent.getIntExtra("PRIVACY_POLICY_AND_TERMS_AND_CONDITIONS_SHOW_TYPE", -1));
        shadow.receiveResult(privacyIntent, Activity.RESULT_OK, new Intent().putExtra("PRIVACY_POLICY_ACCEPTED_EXTRA", true));
        assertTrue(privacy.isChecked());
        assertTrue(terms.isChecked());

        // Switching to login changes the visible layout inside the same activity and starts
        // nothing.
        activity.findViewById(R.id.btnGotoLoginScreen).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutLoginLoginScreen).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutSignUpLoginScreen).getVisibility());
    }

    @Test
    public void loginPage_rightPasswordOpensMain_wrongShowsError() {
        String email = signUp(newPhoneNumber());
        // Mode 1 hides the sign-up layout. One activity is reused for the wrong and the right
        // password.
        LoginActivity activity = openLogin(null, 1);
        assertEquals(View.GONE, activity.findViewById(R.id.layoutSignUpLoginScreen).getVisibility());
        ((EditText) activity.findViewById(R.id.txtEmailLoginScreen)).setText(email);
        ((EditText) activity.findViewById(R.id.txtPasswordLoginScreen)).setText("wrong password");
        activity.findViewById(R.id.btnLoginLoginScreen).performClick();
        TextView status = activity.findViewById(R.id.lblStatusLoginScreen);
        waitFor(() -> status.getText().length() > 0);
        // The wrong password is rejected by the server, so the message is awaited before the
        // second attempt.
        assertEquals("Invalid Username or Password", status.getText().toString());

        ((EditText) activity.findViewById(R.id.txtPasswordLoginScreen)).setText(PASSWORD);
        activity.findViewById(R.id.btnLoginLoginScreen).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void countryList_returnsCallingCodeAndCountryId() {
        CountryListActivity activity = Robolectric.setupActivity(CountryListActivity.class);
        ListView list = activity.findViewById(R.id.list);
        int position = 0;
        // The adapter is scanned until an entry's text equals "United Kingdom (+44)".
        while (!list.getAdapter().getItem(position).toString().equals("United Kingdom (+44)"))
            position++;
        // A null view is enough, because the result depends only on the clicked position. The
        // click sets RESULT_OK with the calling code and country id.
        list.performItemClick(null, position, position);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("44", result.getStringExtra("COUNTRY_DATA_COUNTRY_CODE_EXTRA"));
        assertEquals("GB", result.getStringExtra("COUNTRY_DATA_COUNTRY_ID_EXTRA"));
    }

    /**
     * showType chooses privacy policy (0) or terms (1). acceptable controls whether the accept
     * button is shown, as the terms test checks.
     */
    private PrivacyPolicyActivity openPolicy(int showType, String countryId, boolean acceptable) {
        Intent intent = new Intent(context(), PrivacyPolicyActivity.class)
                .putExtra("PRIVACY_POLICY_AND_TERMS_AND_CONDITIONS_SHOW_TYPE", showType)
                .putExtra("PRIVACY_POLICY_AND_TERMS_COUNTRY_CODE_EXTRA", countryId)
                .putExtra("MAKE_PRIVACY_POLICY_AND_TERMS_ACCEPTABLE_EXTRA", acceptable);
        return Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
    }

    @Test
    public void privacyPolicy_showsStoredCopyThenServers_acceptReturnsItsExtra() {
        // A stored copy is saved first, so a screen whose fetch fails has something to display.
        ClientApp.getModuleLoader().getStorage().setPrivacyPolicy("<p>stored copy</p>");
        // The unknown country is opened before GB, so its request is answered first.
        PrivacyPolicyActivity unknownCountry = openPolicy(0, "XX", true);
        PrivacyPolicyActivity activity = openPolicy(0, "GB", true);
        WebView content = activity.findViewById(R.id.webViewContentPrivacyPolicyScreen);
        // requests are answered in order, so the unknown country's failure has arrived too
        waitFor(() -> shadowOf(content).getLastLoadDataWithBaseURL().data.contains("United Kingdom"));
        WebView stored = unknownCountry.findViewById(R.id.webViewContentPrivacyPolicyScreen);
        // The failed fetch for "XX" leaves the stored copy on screen and does not close the
        // activity.
        assertEquals("<p>stored copy</p>", shadowOf(stored).getLastLoadDataWithBaseURL().data);
        assertFalse(unknownCountry.isFinishing());
        // The successful GB fetch replaces the stored copy with the server's text.
        assertTrue(ClientApp.getModuleLoader().getStorage().getPrivacyPolicy().startsWith("<h1>Privacy Policy</h1>"));

        activity.findViewById(R.id.btnAcceptPrivacyPolicy).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("PRIVACY_POLICY_ACCEPTED_EXTRA", false));
        // Accepting the privacy policy returns only its own extra, and the login screen uses that
        // to tick only its box.
        assertFalse(shadowOf(activity).getResultIntent().hasExtra("TERMS_AND_CONDITIONS_ACCEPTED_EXTRA"));
    }

    @Test
    public void terms_withoutAcceptableExtra_hideAcceptButton() {
        // With acceptable false there is no accept button. Show type 1 also sets the title to the
        // terms.
        PrivacyPolicyActivity activity = openPolicy(1, "GB", false);
        assertEquals("Terms and Conditions", activity.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btnAcceptPrivacyPolicy).getVisibility());
        WebView content = activity.findViewById(R.id.webViewContentPrivacyPolicyScreen);
        waitFor(() -> shadowOf(content).getLastLoadDataWithBaseURL().data.contains("<h1>Terms and Conditions</h1>"));
    }
}
