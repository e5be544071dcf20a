/*
 * Tests the screens a signed-up account reaches: referral code verification, referral program,
 * problem report, the pin step, the sign-up success step, the main screen and the up arrow. Most
 * tests start by calling the base class's signUp, and the screens then read that account's profile
 * and tokens through StorageHelper and com(). verifyReferralCode, openPinStep and text keep intent
 * building and label reading in one place. Screens that close after a delay are checked by
 * advancing the paused main looper by one second with idleFor rather than by sleeping.
 */
package com.fenrotix.app.lazymoney.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.com.moneymaker.app.framework.Login.LoginHelper;
import com.com.moneymaker.app.framework.StorageHelper;
import com.com.moneymaker.app.framework.UserProfile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Referral verification, referral program, problem report, pin step, sign-up success and main screens. */
public class SignedInScreensTest extends AppTestBase {

    /**
     * Opens the verification dialog for the given code. The request starts on creation, so callers
     * wait for the notification label to change.
     */
    private ReferralCodeVerificationActivity verifyReferralCode(String code) {
        Intent intent = new Intent(context(), ReferralCodeVerificationActivity.class)
                .putExtra("REFERRAL_CODE_VERIFICATION_REFERRAL_CODE_EXTRA_KEY", code);
        return Robolectric.buildActivity(ReferralCodeVerificationActivity.class, intent).setup().get();
    }

    /**
     * Reads a TextView's text as a String so it can be compared or matched directly.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void referralCodeVerification_success_thenFailureWithServersReason() {
        // The first account's referral code is captured, and the second sign-up makes a new
        // account the current one, so that account verifies someone else's code.
        signUp(newPhoneNumber());
        String referrerCode = com().getUserProfile().getReferralCode();
        signUp(newPhoneNumber());

        ReferralCodeVerificationActivity activity = verifyReferralCode(referrerCode);
        waitFor(() -> text(activity, R.id.lblNotificationReferralVerifyDialog).startsWith("Verification successful"));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutProgressReferralVerifyDialog).getVisibility());
        assertTrue(activity.findViewById(R.id.btnCloseReferralVerifyDialog).isEnabled());

        // A second verification of the same code by the same account is refused. The dialog embeds
        // the server's reason in quotes after "Reason:".
        ReferralCodeVerificationActivity again = verifyReferralCode(referrerCode);
        waitFor(() -> text(again, R.id.lblNotificationReferralVerifyDialog).contains("Reason"));
        assertEquals("Registering you into our referral program has failed.\nReason: 'A referral code is already registered for this account.'",
                text(again, R.id.lblNotificationReferralVerifyDialog));
    }

    @Test
    public void referralCodeVerification_expiredSession_returnsInvalidTokenAfterOneSecond() {
        signUp(newPhoneNumber());
        // Besides the bad token, the stored user name is replaced by an unused email. As in
        // VerificationHelperTest.invalidSession_isUnauthorized, the request then ends as
        // unauthorized instead of being retried successfully.
        StorageHelper.writeAccessToken(context(), "expired-token");
        UserProfile userProfile = com().getUserProfile();
        userProfile.setUserName(newEmail());
        StorageHelper.writeUserProfile(context(), userProfile);

        ReferralCodeVerificationActivity activity = verifyReferralCode("123456");
        waitFor(() -> text(activity, R.id.lblNotificationReferralVerifyDialog).startsWith("Session expired"));
        // Close stays disabled so the user cannot dismiss the dialog, and the screen is still open
        // until the delayed close runs.
        assertFalse(activity.findViewById(R.id.btnCloseReferralVerifyDialog).isEnabled());
        assertFalse(activity.isFinishing());
        // idleFor moves the main looper clock one second ahead and runs what was posted for that
        // time. Only then does the dialog finish, with RESULT_OK and IS_VALID_ACCESS_TOKEN set to
        // false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("IS_VALID_ACCESS_TOKEN", true));
    }

    @Test
    public void referralProgram_showsCodeCountAndSharesText() {
        String referrer = signUp(newPhoneNumber());
        String referrerCode = com().getUserProfile().getReferralCode();
        signUp(newPhoneNumber());
        // The second account verifies the referrer's code, then the referrer logs back in.
        com().referralCodeVerification(referrerCode);
        com().login(referrer, PASSWORD);
        // The screen reads the stored profile and activity data when created, so the wait covers
        // both the user name switching back and the referral count being loaded.
        waitFor(() -> referrer.equals(com().getUserProfile().getUserName()) && com().getActivityData().getReferralCount() != null);

        ReferralProgramActivity activity = Robolectric.setupActivity(ReferralProgramActivity.class);
        assertEquals(referrerCode, text(activity, R.id.txtReferralCodeReferralProgramScreen));
        // One verified referral gives a count of "1", while income is still "0.0".
        assertEquals("1", text(activity, R.id.lblReferralCountValueReferralScreen));
        assertEquals("0.0", text(activity, R.id.lblReferralIncomeValueReferralScreen));
        assertTrue(text(activity, R.id.lblReferralProgramDescriptionReferralProgramScreen).endsWith("bonus of $2.00 upon registration."));

        activity.findViewById(R.id.btnShareReferralScreen).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share button starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Use my referral code: '" + referrerCode + "'"));
    }

    @Test
    public void reportProblem_needsHeadingAndDescription_sendsReportWithLog_closesAfterOneSecond() throws Exception {
        signUp(newPhoneNumber());
        ReportProblemActivity activity = Robolectric.setupActivity(ReportProblemActivity.class);
        String ticketId = text(activity, R.id.btnTicketIdReportProblemActivity);
        // The ticket id shown on the button is exactly 14 digits. Clicking the button copies that
        // same text to the clipboard.
        assertTrue(ticketId.matches("\\d{14}"));
        activity.findViewById(R.id.btnTicketIdReportProblemActivity).performClick();
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(ticketId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Sending checks the heading first and then the description, reporting each by toast and
        // sending nothing until both are filled.
        activity.findViewById(R.id.btnSendReportProblemActivity).performClick();
        assertEquals("Add heading", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.txtTicketHeadingReportProblemActivity)).setText("Crash");
        activity.findViewById(R.id.btnSendReportProblemActivity).performClick();
        assertEquals("Add description", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.txtTicketDescriptionReportProblemActivity)).setText("It stopped");
        activity.findViewById(R.id.btnSendReportProblemActivity).performClick();
        // The send button is disabled as soon as a complete report is sent, which blocks a second
        // send while the first is pending.
        assertFalse(activity.findViewById(R.id.btnSendReportProblemActivity).isEnabled());
        waitFor(() -> {
            try {
                // Any exception while reading the outbox counts as not delivered yet, so waitFor
                // keeps checking.
                String report = outbox("support");
                return report != null && report.startsWith("Ticket " + ticketId);
            } catch (Exception e) {
                return false;
            }
        });
        // The report body holds the heading and description on separate lines, followed by a log
        // section.
        assertTrue(outbox("support").contains("Crash\nIt stopped\n--- log ---\n"));
        assertTrue(outbox("support").contains("Status Code"));
        // The screen finishes only after one more second on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }

    /**
     * Opens the pin step directly with the number, country GB and the account name that owns the
     * number.
     */
    private ReturningUserLoginStepActivity openPinStep(String phoneNumber, String admin) {
        Intent intent = new Intent(context(), ReturningUserLoginStepActivity.class)
                .putExtra("LOGIN_PHONE_NUMBER_EXTRA_KEY", phoneNumber)
                .putExtra("LOGIN_COUNTRY_ID_EXTRA_KEY", "GB")
                .putExtra("LOGIN_ADMIN_USER_NAME_EXTRA_KEY", admin);
        return Robolectric.buildActivity(ReturningUserLoginStepActivity.class, intent).setup().get();
    }

    @Test
    public void pinStep_rightPinLogsNumberIn_emptyOrWrongPinShowsError() throws Exception {
        String phoneNumber = newPhoneNumber();
        String admin = "admin" + System.nanoTime() + "@example.com";
        // The admin account registers the number. checkNumberRequestStatus is then called for it,
        // and the pin is read from what was sent to the admin's address.
        LoginHelper.signUp(context(), admin, phoneNumber, "GB", PASSWORD, "admin-installation", 0);
        LoginHelper.checkNumberRequestStatus(context(), phoneNumber);
        String pinCode = codeSentTo(admin);

        ReturningUserLoginStepActivity activity = openPinStep(phoneNumber, admin);
        assertEquals("ad" + "*".repeat(admin.indexOf("@") - 2) + "@example.com", text(activity, R.id.lblUsernameReturningUserLoginStepActivity));
        TextView status = activity.findViewById(R.id.lblStatusPinCodeReturningUserLoginStepActivity);
        activity.findViewById(R.id.btnProceedReturningUserLoginStepActivity).performClick();
        // An empty pin is rejected locally, and the proceed button stays enabled.
        assertEquals("Please enter valid pin code", status.getText().toString());
        assertTrue(activity.findViewById(R.id.btnProceedReturningUserLoginStepActivity).isEnabled());

        EditText pin = activity.findViewById(R.id.txtPinCodeReturningUserLoginStepActivity);
        // The wrong pin is whichever of "0000" and "1111" differs from the real pin, so the
        // attempt always fails on the server.
        pin.setText(pinCode.equals("0000") ? "1111" : "0000");
        activity.findViewById(R.id.btnProceedReturningUserLoginStepActivity).performClick();
        waitFor(() -> status.getText().toString().startsWith("Pin code verification error"));

        pin.setText(pinCode);
        activity.findViewById(R.id.btnProceedReturningUserLoginStepActivity).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(DownloadRealAppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A correct pin starts DownloadRealAppActivity, stores app behaviour 1 and logs in as the
        // admin account.
        assertEquals(1, StorageHelper.getAppBehaviour(context()));
        assertEquals(admin, com().getUserProfile().getUserName());
    }

    @Test
    public void pinStep_signUpAndLoginButtons_openLoginScreenInTheirMode() {
        // Mode 0 is tried with the sign-up button and mode 1 with the login button. Each button
        // opens LoginActivity in its own mode and passes the number on.
        for (int mode : new int[]{0, 1}) {
            ReturningUserLoginStepActivity activity = openPinStep("447900000000", "someone@example.com");
            activity.findViewById(mode == 0 ? R.id.btnSignupReturningUserLoginStepActivity : R.id.btnLoginReturningUserLoginStepActivity).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(mode, next.getIntExtra("LOGIN_MODE_EXTRA_KEY", -1));
            assertEquals("447900000000", next.getStringExtra("LOGIN_PHONE_NUMBER_EXTRA_KEY"));
        }
    }

    @Test
    public void signUpSuccess_startOpensMain_verifyButtonsOpenVerificationScreens() {
        signUp(newPhoneNumber());
        int[] buttons = {R.id.btnGotoAppSignupSuccessScreen, R.id.btnVerifyEmailSignUpSuccessScreen, R.id.btnVerifyPhoneNumberSignUpSuccessScreen};
        Class<?>[] screens = {MainActivity.class, EmailVerificationActivity.class, PhoneNumberVerificationActivity.class};
        // buttons and screens are parallel arrays. A fresh activity is set up each time, because
        // the start button finishes the activity it is on.
        for (int i = 0; i < buttons.length; i++) {
            Activity activity = Robolectric.setupActivity(EmailVerificationLoginStepActivity.class);
            activity.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (i == 0) {
                // The default passed is true, so the assertion fails unless the extra is present
                // and set to false.
                assertFalse(next.getBooleanExtra("REFRESH_SESSION_EXTRA_KEY", true));
                assertTrue(activity.isFinishing());
            }
        }
    }

    @Test
    public void upArrow_returnsToTheOpeningScreenAsItWas() {
        signUp(newPhoneNumber());
        Intent policy = new Intent(context(), PrivacyPolicyActivity.class).putExtra("PRIVACY_POLICY_AND_TERMS_COUNTRY_CODE_EXTRA", "GB");
        Activity[] screens = {Robolectric.setupActivity(AccountActivity.class), Robolectric.setupActivity(ReferralProgramActivity.class),
                Robolectric.buildActivity(PrivacyPolicyActivity.class, policy).setup().get()};
        for (Activity screen : screens) {
            // The up arrow only finishes the screen and starts nothing, so the screen that opened
            // it is shown again as it was.
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertTrue(screen.isFinishing());
            assertEquals(null, shadowOf(screen).getNextStartedActivity());
        }
    }

    @Test
    public void main_opensSignedInScreens_andInvalidSessionFromAccountGoesToNoLogin() {
        signUp(newPhoneNumber());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btnReferralProgramMainScreen).performClick();
        assertEquals(ReferralProgramActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnReportProblemMainScreen).performClick();
        assertEquals(ReportProblemActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnAccountMainScreen).performClick();
        // The account screen is started for result, because its answer reports whether the session
        // is still valid.
        Intent account = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());

        // A result saying the access token is invalid makes the main screen open NoLoginActivity
        // and finish itself.
        shadowOf(activity).receiveResult(account, Activity.RESULT_OK, new Intent().putExtra("IS_VALID_ACCESS_TOKEN", false));
        assertEquals(NoLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
