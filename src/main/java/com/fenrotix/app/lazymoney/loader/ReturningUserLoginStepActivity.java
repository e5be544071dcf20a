/*
 * Lets a returning user join an account by entering a pin code obtained from the account admin,
 * then signs that user in by phone number. The phone number, country id and admin user name arrive
 * as intent extras in onCreate and are reused by every later step. Proceed sends the pin to the
 * shared CommunicationBase; a SUCCESS reply chains into phone-number login, and a successful login
 * records app behaviour 1 and replaces this screen with DownloadRealAppActivity. Each request
 * registers a one-shot listener first, the listener removes itself in its callback, and UI changes
 * made from callbacks are posted with runOnUiThread.
 */
package com.fenrotix.app.lazymoney.loader;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.com.moneymaker.app.framework.AppUtil;
import com.com.moneymaker.app.framework.CommunicationBase;
import com.com.moneymaker.app.framework.General.GeneralUpdateResult;
import com.com.moneymaker.app.framework.General.GeneralUpdateStatus;
import com.com.moneymaker.app.framework.Login.PhoneNumberLoginResult;
import com.com.moneymaker.app.framework.Storage;
import com.com.moneymaker.app.framework.StorageHelper;

public class ReturningUserLoginStepActivity extends AppCompatActivity {

    /**
     * View references bound in onCreate; lblStatus starts hidden and later shows progress or error
     * text for the pin check and the login.
     */
    TextView lblAdminUserName, lblInsertPinCodeDescription;
    TextView lblStatus;
    EditText txtChildPinCode;
    Button btnProceed;
    Button btnSignup, btnLogin;

    /**
     * Values copied from the launching intent; phoneNumber and countryId are sent with the pin
     * check and login, and are handed back to LoginActivity by the Signup and Login buttons.
     */
    String adminUserName;
    String phoneNumber, countryId;
    /**
     * Shared communication module from ClientApp; a listener added to it stays registered until it
     * is removed, which each callback below does for itself.
     */
    CommunicationBase _com;
    Storage _storage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_returning_user_login_step);
        // Both are fetched before any click listener is wired, so the handlers can use _com
        // without a null check.
        _com = ClientApp.getModuleLoader().getCommunication();
        _storage = ClientApp.getModuleLoader().getStorage();

        // The launching intent must carry extras, because getExtras returns null otherwise and the
        // next line would throw.
        Bundle extras = getIntent().getExtras();
        phoneNumber = extras.getString("LOGIN_PHONE_NUMBER_EXTRA_KEY");
        countryId = extras.getString("LOGIN_COUNTRY_ID_EXTRA_KEY");
        adminUserName = extras.getString("LOGIN_ADMIN_USER_NAME_EXTRA_KEY");

        txtChildPinCode = findViewById(R.id.txtPinCodeReturningUserLoginStepActivity);
        lblAdminUserName = findViewById(R.id.lblUsernameReturningUserLoginStepActivity);
        lblInsertPinCodeDescription = findViewById(R.id.lblDescPinCodeReturningUserLoginStepActivity);
        lblStatus = findViewById(R.id.lblStatusPinCodeReturningUserLoginStepActivity);
        btnProceed = findViewById(R.id.btnProceedReturningUserLoginStepActivity);
        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProceedClick();
            }
        });

        // Signup passes pager position 0 and Login passes 1; LoginActivity receives the value as
        // LOGIN_MODE_EXTRA_KEY.
        btnSignup = findViewById(R.id.btnSignupReturningUserLoginStepActivity);
        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginOrSignUpClick(0);
            }
        });
        btnLogin = findViewById(R.id.btnLoginReturningUserLoginStepActivity);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginOrSignUpClick(1);
            }
        });

        updateUI();
    }

    /**
     * Both labels show the admin name only as masked by AppUtil.hideUserName, and the status line
     * stays hidden until Proceed is pressed.
     */
    private void updateUI() {

        lblAdminUserName.setText(AppUtil.hideUserName(adminUserName));
        lblInsertPinCodeDescription.setText(String.format(
                "Contact your account admin (%s)\nto obtain your pin code.",
                AppUtil.hideUserName(adminUserName)));
        lblStatus.setVisibility(View.GONE);
    }

    private void onProceedClick() {

        // Proceed stays disabled while a check is in flight. The failure callbacks, and an empty
        // pin, turn it back on.
        UiUtil.enableDisableButton(btnProceed, false);
        lblStatus.setVisibility(View.GONE);
        // A null text is treated as empty, so it takes the error branch instead of sending a blank
        // pin.
        String pinCode =
                txtChildPinCode.getText() != null ? txtChildPinCode.getText().toString() : "";
        if (!pinCode.isEmpty()) {
            // The listener is registered before the request is sent, so it is already in place
            // when the reply comes.
            _com.addCheckPinCodeAndAddAsChildStatusListener(
                    new CommunicationBase.GeneralUpdateStatusListener() {
                        @Override
                        public void successful(GeneralUpdateResult successfulResult) {
                            // Each Proceed click registers a new listener, so removing it here
                            // keeps finished checks from piling up and firing again on a later
                            // attempt.
                            _com.removeCheckPinCodeAndAddAsChildStatusListener(this);
                            // SUCCESS moves on to phone-number login with Proceed still disabled;
                            // UNAUTHORIZED shows the error and re-enables Proceed.
                            if (successfulResult.getStatus() == GeneralUpdateStatus.SUCCESS) {
                                onPinCodeVerifySuccess();
                            } else if (successfulResult.getStatus()
                                    == GeneralUpdateStatus.UNAUTHORIZED) {
                                onPinCodeVerifyFailed();
                            }
                        }

                        @Override
                        public void failed(GeneralUpdateResult failedResult) {
                            _com.removeCheckPinCodeAndAddAsChildStatusListener(this);
                            onPinCodeVerifyFailed();
                        }
                    });
            _com.checkPinCodeAndAddAsChild(phoneNumber, pinCode);
            UiUtil.showWarningText(this, lblStatus, "Verifying. Please wait.");
        } else {
            UiUtil.showErrorText(this, lblStatus, "Please enter valid pin code");
            UiUtil.enableDisableButton(btnProceed, true);
        }
    }

    /**
     * Called from listener callbacks, so the label and button changes are posted to the UI thread.
     */
    private void onPinCodeVerifyFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UiUtil.showErrorText(
                        ReturningUserLoginStepActivity.this,
                        lblStatus,
                        "Pin code verification error. Please contact your account admin.");
                UiUtil.enableDisableButton(btnProceed, true);
            }
        });
    }

    /**
     * Login is started inside the posted Runnable, after the status text changes, so it begins on
     * the UI thread.
     */
    private void onPinCodeVerifySuccess() {

        // update UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UiUtil.showWarningText(
                        ReturningUserLoginStepActivity.this,
                        lblStatus,
                        "Pin code verified. Signing up...");
                performPhoneNumberLogin();
            }
        });
    }

    /**
     * Uses the same one-shot pattern as the pin check: register the listener, then call
     * phoneNumberLogin; the listener removes itself on either outcome.
     */
    private void performPhoneNumberLogin() {

        // add login listener
        CommunicationBase.PhoneNumberLoginStatusListener listener =
                new CommunicationBase.PhoneNumberLoginStatusListener() {
                    @Override
                    public void phoneNumberLoginSuccessful(PhoneNumberLoginResult result) {
                        _com.removePhoneNumberLoginListener(this);
                        // Records app behaviour 1 for this path, while SignUpFragment writes 0
                        // when the signed-up phone number is unverified.
                        StorageHelper.writeAppBehaviour(
                                ReturningUserLoginStepActivity.this,
                                1);

                        Intent activityIntent =
                                new Intent(
                                        ReturningUserLoginStepActivity.this,
                                        DownloadRealAppActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("REFRESH_SESSION_EXTRA_KEY", false);
                        activityIntent.putExtras(bundle);
                        // Finishing first drops this screen from the back stack, so Back from
                        // DownloadRealAppActivity does not return to the pin step.
                        finish();
                        startActivity(activityIntent);
                    }

                    @Override
                    public void phoneNumberLoginFailed(PhoneNumberLoginResult result) {
                        _com.removePhoneNumberLoginListener(this);
                        onPhoneNumberLoginFailed(result.getStatusMessage());
                    }
                };
        _com.addPhoneNumberLoginStatusListener(listener);
        _com.phoneNumberLogin(phoneNumber, countryId);
    }

    /**
     * Shows a fixed message and re-enables Proceed, so a retry runs the pin check and the login
     * again from the start.
     */
    private void onPhoneNumberLoginFailed(String statusMessage) {

        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        UiUtil.showErrorText(
                                ReturningUserLoginStepActivity.this,
                                lblStatus,
                                "Error occurred during login. Retry after sometime.");
                        UiUtil.enableDisableButton(btnProceed, true);
                    }
                });
    }

    /**
     * Returns to LoginActivity with the same phone number and country id, opened on the page given
     * by pagerPosition; this screen finishes so it is not left beneath it.
     */
    private void onLoginOrSignUpClick(int pagerPosition) {
        Intent activityIntent =
                new Intent(ReturningUserLoginStepActivity.this, LoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("LOGIN_PHONE_NUMBER_EXTRA_KEY", phoneNumber);
        bundle.putString("LOGIN_COUNTRY_ID_EXTRA_KEY", countryId);
        bundle.putInt("LOGIN_MODE_EXTRA_KEY", pagerPosition);
        activityIntent.putExtras(bundle);
        finish();
        startActivity(activityIntent);
    }
}
