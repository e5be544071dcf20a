/*
 * Account settings screen where the user edits their email and phone number, starts email, phone
 * and referral verification, and is prompted to turn off call-block notifier apps and grant
 * usage-statistics access. onCreate wires the views and fills the fields from the communication
 * module's user profile. onResume redraws the verified labels and visibilities through initUi
 * every time the screen returns to the foreground. Saving runs in this order: tryUpdateAccountInfo
 * checks the input, a yes/no dialog confirms it, onOkPressed attaches the update listener and
 * sends the update, and the listener finishes the screen or shows an error. Child screens and this
 * screen signal an expired session by returning RESULT_OK with IS_VALID_ACCESS_TOKEN set to false,
 * which is passed up to the caller.
 */
package com.fenrotix.app.lazymoney.loader;

import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.com.moneymaker.app.framework.Account.UserProfileUpdateResult;
import com.com.moneymaker.app.framework.Account.UserProfileUpdateStatus;
import com.com.moneymaker.app.framework.AppUtil;
import com.com.moneymaker.app.framework.CommunicationBase;
import com.com.moneymaker.app.framework.ICustomDialogResultHandler;
import com.com.moneymaker.app.framework.Storage;
import com.com.moneymaker.app.framework.UserProfile;

/**
 * Dialogs shown with this activity as their handler report their button presses to onOkPressed and
 * onCancelPressed, along with the dialog ID they were opened with.
 */
public class AccountActivity extends AppCompatActivity implements ICustomDialogResultHandler {

    // Dialog ID
    private static final int ACCOUNT_ACTIVITY_CHANGED_DIALOG_ID = 5000;
    /**
     * The two IDs let the shared dialog callbacks tell the save confirmation (5000) apart from the
     * relogin notice (5001).
     */
    private static final int ACCOUNT_RELOGIN_REQUIRED_DIALOG_ID = 5001;

    // Activity request codes
    private static final int EMAIL_VERIFICATION_ACTIVITY_RESULT_CODE = 1000;
    /**
     * Each request code selects a branch in onActivityResult. Code 1000 also serves as the
     * runtime-permission request code that onRequestPermissionsResult filters on.
     */
    private static final int PHONE_NUMBER_VERIFICATION_ACTIVITY_RESULT_CODE = 1001;
    private static final int DEFAULT_PHONE_APP_ACTIVITY_RESULT_CODE = 1002;
    private static final int DEFAULT_DIALER_ROLE_RESULT_CODE = 1003;
    private static final int REFERRAL_VERIFICATION_ACTIVITY_RESULT_CODE = 1004;
    public static final int COUNTRY_LIST_ACTIVITY_RESULT_CODE = 1005;

    /** Extras */
    public static final String IS_VALID_ACCESS_TOKEN = "IS_VALID_ACCESS_TOKEN";

    // UI controls
    TextView _lblEmail;
    EditText _txtEmail;
    Button _btnVerifyEmail;
    TextView _lblPhoneNumber;
    EditText _txtPhoneNumber;
    Button _btnVerifyPhoneNumber;
    EditText _txtCountryCode;
    TextView _imgCountryCodeList;
    Button _btnOk;
    Button _btnCancel;
    TextView _lblStatus;
    /**
     * These defaults are overwritten in onCreate from the stored profile and later by the country
     * list result. Both values feed every rebuild of the full phone number, for the change checks
     * as well as the update request.
     */
    Integer _selectedCountryCode = 1;
    String _selectedCountryId = "US";
    TextView _lblEmailBonus;
    TextView _lblReferralBonus;

    // Referral code vars
    EditText _txtReferralCode;
    Button _btnSubmitReferralCode;

    // Call block notification
    TextView _lblCallBlockNotifierApps;
    Button _btnCallBlockNotifierApps;

    // Enable usage stat permission
    TextView _lblEnableUsageStatAccountsScreen;
    TextView _lblDesEnableUsageStatAccountsScreen;
    Button _btnEnableUsageStatAccountsScreen;

    // Communication
    CommunicationBase _com;
    Storage _storage;

    /**
     * Attached in onOkPressed just before each update request and detached at the start of both
     * callbacks, so it only listens while an update is in flight. The relogin dialog and the error
     * display are posted through runOnUiThread.
     */
    CommunicationBase.UpdateUserProfileInfoStatusListener _userProfileInfoUpdateStatusListener =  new CommunicationBase.UpdateUserProfileInfoStatusListener() {
        @Override
        public void successful(final UserProfileUpdateResult userProfileUpdateResult) {
            // Detached first, so that a later save attaches it again rather than relying on an
            // earlier registration.
            _com.removeUserProfileUpdateStatusListener(_userProfileInfoUpdateStatusListener);

            // When the server reports that a relogin is needed, a dialog with ID 5001 is shown
            // instead of finishing. Its OK button is handled in onOkPressed, which sends the user
            // to the no-login screen.
            if (userProfileUpdateResult.isReloginRequired()) {
                showReloginRequiredDialogOnUiThread();
            } else {
                DialogUtil.showToast(AccountActivity.this, "Profile updated successfully!");

                // On success the screen closes without setting a result, so the caller sees the
                // default cancelled result.
                finish();
            }
        }

        @Override
        public void failed(final UserProfileUpdateResult userProfileUpdateResult) {
            _com.removeUserProfileUpdateStatusListener(_userProfileInfoUpdateStatusListener);

            // An unauthorized result shows no error message: it tells the caller, as the
            // verification screens do, that the session is no longer valid.
            if (userProfileUpdateResult.getStatus() == UserProfileUpdateStatus.UNAUTHORIZED) {
                // Close this activity and go to login screen
                setResult(RESULT_OK, new Intent().putExtra(IS_VALID_ACCESS_TOKEN, false));
                finish();
            } else {
                // Show error
                updateUiOnErrorInMainThread(userProfileUpdateResult.getStatusMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The communication module supplies the current user profile, which is read again at each
        // check rather than cached. Storage is only passed on to the call-block notifier checks.
        _com = ClientApp.getModuleLoader().getCommunication();
        _storage = ClientApp.getModuleLoader().getStorage();

        _lblEmail = findViewById(R.id.lblEmailAccountScreen);
        _txtEmail = findViewById(R.id.txtEmailAccountScreen);
        // Runs on every keystroke, so the verify buttons follow the typed email as it changes.
        _txtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                enableDisableVerificationOnAccountInfoChange();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        _lblPhoneNumber = findViewById(R.id.lblPhoneNumberAccountScreen);
        _txtPhoneNumber = findViewById(R.id.txtPhoneNumberAccountsScreen);
        // Same as for the email field, but for the phone-number part that excludes the country
        // code.
        _txtPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                enableDisableVerificationOnAccountInfoChange();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        _btnVerifyEmail = findViewById(R.id.btnVerifyEmailAccountScreen);
        _btnVerifyEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email verification needs phone number verification.
                // Show a helpful dialog showing how to do this.
                if (!_com.getUserProfile().isVerifiedPhoneNumber()) {
                    // Shown while the stored profile's phone number is unverified. The bonus
                    // amount is formatted with two decimals, for example 5.0 becomes 5.00.
                    DialogUtil.showAlert(
                            AccountActivity.this,
                            "First verify your phone number",
                            String.format(
                                    "You are required to verify your phone number before verifying your email address.\n" +
                                    "Once both phone number and email address is verified, we would be gifting you with " +
                                    " %.2f as bonus.",
                                    _com.getUserProfile().getSignUpBonusAmountInUsd()));

                    // Returning here means email verification can only be started once the phone
                    // number is verified.
                    return;
                }

                // Start the email verification activity
                Intent emailVerification = new Intent(AccountActivity.this, EmailVerificationActivity.class);
                // Its result is checked in onActivityResult for an invalid access token.
                startActivityForResult(emailVerification, EMAIL_VERIFICATION_ACTIVITY_RESULT_CODE);
            }
        });

        // Permission requests for phone number verification use request code 1000
        _btnVerifyPhoneNumber = findViewById(R.id.btnVerifyPhoneNumberAccountScreen);
        _btnVerifyPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path depends on the Android version. Q and later go through the dialer role.
                // N up to Q ask to become the default dialer when AppUtil reports call screening
                // as not enabled. Older versions go straight to the permission check with false as
                // its last argument. On Q and later, if the dialer role is not available at all,
                // the click does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                     RoleManager roleManager =
                            AccountActivity.this.getSystemService(RoleManager.class);

                     // check if the dialer role is available
                     if (roleManager.isRoleAvailable(RoleManager.ROLE_DIALER)) {
                         // If the role is already held, the flow goes on to the permission check.
                         // If it returns true, the verification screen opens at once; otherwise
                         // control comes back through onRequestPermissionsResult with code 1000.
                         if (roleManager.isRoleHeld(RoleManager.ROLE_DIALER)) {
                             // we have permission now. let's ask for phone number verification permission
                             if (AppUtil.checkPhoneNumberVerificationPermission(
                                     AccountActivity.this,
                                     EMAIL_VERIFICATION_ACTIVITY_RESULT_CODE,
                                     true)
                             ) {
                                 showPhoneNumberVerificationDialog();
                             }
                         } else {
                            // request role dialler access
                            Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER);
                            // The DEFAULT_DIALER_ROLE branch of onActivityResult runs the
                            // permission check whatever the user chose in the role dialog.
                            startActivityForResult(intent, DEFAULT_DIALER_ROLE_RESULT_CODE);
                         }
                     }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Sent as the package extra so that the system's default-dialer prompt offers
                    // this app.
                    String myPackageName = AccountActivity.this.getPackageName();

                    // is my app set as default
                    if (!AppUtil.isCallScreeningEnabled(v.getContext())) {
                        Intent intent =
                                new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                                        .putExtra(
                                                TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                                                myPackageName
                                        );
                        // A cancelled result is handled per Android version in the
                        // DEFAULT_PHONE_APP branch of onActivityResult.
                        startActivityForResult(intent, DEFAULT_PHONE_APP_ACTIVITY_RESULT_CODE);
                    } else {
                        if (AppUtil.checkPhoneNumberVerificationPermission(
                                AccountActivity.this,
                                EMAIL_VERIFICATION_ACTIVITY_RESULT_CODE,
                                true
                        )) {
                            showPhoneNumberVerificationDialog();
                        }
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String myPackageName = AccountActivity.this.getPackageName();

                    // is my app set as default
                    if (!AppUtil.isCallScreeningEnabled(v.getContext())) {
                        Intent intent =
                            new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                                .putExtra(
                                        TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                                        myPackageName
                                );
                        startActivityForResult(intent, DEFAULT_PHONE_APP_ACTIVITY_RESULT_CODE);
                    } else {
                        if (AppUtil.checkPhoneNumberVerificationPermission(
                                AccountActivity.this,
                                EMAIL_VERIFICATION_ACTIVITY_RESULT_CODE,
                                true
                        )) {
                                showPhoneNumberVerificationDialog();
                        }
                    }
                } else {
                    if (AppUtil.checkPhoneNumberVerificationPermission(
                            AccountActivity.this,
                            EMAIL_VERIFICATION_ACTIVITY_RESULT_CODE,
                            false
                    )) {
                        showPhoneNumberVerificationDialog();
                    }
                }
            }
        });

        _txtCountryCode = findViewById(R.id.txtCountryCodeAccountsScreen);
        // Both the code field and the arrow next to it open the country picker, whose choice comes
        // back under COUNTRY_LIST_ACTIVITY_RESULT_CODE.
        _txtCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryListView();
            }
        });
        _imgCountryCodeList = findViewById(R.id.imgCountryCodeArrowAccountsScreen);
        _imgCountryCodeList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryListView();
            }
        });

        _btnOk = findViewById(R.id.btnOkAccountScreen);
        _btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryUpdateAccountInfo();
            }
        });

        _btnCancel = findViewById(R.id.btnCancelAccountScreen);
        _btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        _lblStatus = findViewById(R.id.lblStatusAccountScreen);

        UserProfile userProfile = _com.getUserProfile();
        // The country code string from UiUtil is parsed to an int for later rebuilding. For
        // example, "44" gives _selectedCountryCode 44 and the field shows "+44". The phone field
        // gets only the number without the code.
        _selectedCountryCode = Integer.parseInt(UiUtil.getCountryCode(userProfile));
        _selectedCountryId = userProfile.getRegionCode();
        // init the values
        _txtEmail.setText(userProfile.getUserName());
        _txtCountryCode.setText(
                "+" +
                UiUtil.getCountryCode(userProfile));
        _txtPhoneNumber.setText(UiUtil.getPhoneNumberWithoutCountryCode(userProfile));

        // Show the bonus to the user
        _lblEmailBonus = findViewById(R.id.lblEmailBonusAccountsScreen);
        // A missing bonus is shown as 0.00 rather than failing, for example null gives "$0.00" and
        // 2.5 gives "$2.50".
        Float bonusAmountInUsd = _com.getUserProfile().getSignUpBonusAmountInUsd();
        float bonusAmount = bonusAmountInUsd != null ? bonusAmountInUsd.floatValue() : 0.0f;
        _lblEmailBonus.setText(String.format("Verify e-mail and get a bonus of $%.2f", bonusAmount));

        // Referral code
        _lblReferralBonus = findViewById(R.id.lblReferralBonusAccountsScreen);
        Float referralBonusAmountInUsd = _com.getUserProfile().getReferralBonusAmountInUsd();
        float referralBonus = referralBonusAmountInUsd != null ?
                referralBonusAmountInUsd.floatValue() : 0.0f;
        _lblReferralBonus.setText(
                String.format(
                        "Enter your referral code here if someone has referred you to Lazy Money. " +
                                "You will be awarded $%.2f bonus if you enter our referral program.",
                        referralBonus
                )
        );
        _txtReferralCode = findViewById(R.id.txtReferralCodeAccountsScreen);
        _btnSubmitReferralCode = findViewById(R.id.btnSubmitReferralCodeAccountsScreen);
        // Only emptiness is checked before the code is handed to the verification screen under the
        // extra key below. The screen's result then goes through the same relogin check as the
        // other verification screens.
        _btnSubmitReferralCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String referralCode = _txtReferralCode.getText().toString();
                if (referralCode != null && !referralCode.isEmpty()) {
                    // Try verifying code
                    Intent referralCodeVerification = new Intent(
                            AccountActivity.this,
                            ReferralCodeVerificationActivity.class
                    );
                    referralCodeVerification.putExtra(
                            "REFERRAL_CODE_VERIFICATION_REFERRAL_CODE_EXTRA_KEY",
                            referralCode
                    );
                    startActivityForResult(
                            referralCodeVerification,
                            REFERRAL_VERIFICATION_ACTIVITY_RESULT_CODE
                    );
                } else {
                    // Show error
                    DialogUtil.showAlert(
                            AccountActivity.this,
                            "Invalid referral code",
                            "Please enter a valid referral code. " +
                                    "Referral code should not be empty and " +
                                    "should only consist of numeric characters."
                    );
                }
            }
        });

        // call blocker message notifier apps
        _lblCallBlockNotifierApps = findViewById(R.id.lblCallBlockNotifierAppsAccountsScreen);
        _btnCallBlockNotifierApps = findViewById(R.id.btnDisableCallBlockNotifierAppsAccountsScreen);
        // The button opens the disabling screen only while AppUtil still reports enabled notifier
        // apps. Whether the row is visible is decided again in initUi on each resume.
        _btnCallBlockNotifierApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDisableCallBlockNotifierAppScreen();
            }
        });

        // usage statistics permission
        _lblEnableUsageStatAccountsScreen = findViewById(R.id.lblEnableUsageStatAccountsScreen);
        _lblDesEnableUsageStatAccountsScreen = findViewById(R.id.lblDesEnableUsageStatAccountsScreen);
        // These views get their visibility and click listener in initUi, based on the current
        // usage-access state.
        _btnEnableUsageStatAccountsScreen = findViewById(R.id.btnEnableUsageStatAccountsScreen);
    }

    /** Up returns to the screen that opened this one, with its state and extras as they were. */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Each verify button is enabled only while its field matches the saved profile, since
     * verification applies to the stored values. The phone is compared as the full number rebuilt
     * from the typed text and _selectedCountryCode, so a country change also reruns this check,
     * from the country-list branch of onActivityResult. This only sets the enabled state; initUi
     * separately hides the buttons once the value is verified.
     */
    private void enableDisableVerificationOnAccountInfoChange() {
        boolean emailChanged =
                !_com.getUserProfile().getUserName().equals(
                        _txtEmail.getText().toString()
                );
        boolean phoneNumberChanged = !_com.getUserProfile().getPhoneNumber().equals(
                UiUtil.getPhoneNumber(
                        _txtPhoneNumber.getText().toString(),
                        "" + _selectedCountryCode
                )
        );

        if (emailChanged) {
            UiUtil.enableDisableButton(_btnVerifyEmail, false);
        } else {
            UiUtil.enableDisableButton(_btnVerifyEmail, true);
        }

        if (phoneNumberChanged) {
            UiUtil.enableDisableButton(_btnVerifyPhoneNumber, false);
        } else {
            UiUtil.enableDisableButton(_btnVerifyPhoneNumber, true);
        }
    }

    /**
     * Opens the phone verification screen. Its result only goes through the relogin check in
     * onActivityResult.
     */
    private void showPhoneNumberVerificationDialog() {
        Intent phoneNumberVerification = new Intent(AccountActivity.this, PhoneNumberVerificationActivity.class);
        startActivityForResult(
                phoneNumberVerification,
                PHONE_NUMBER_VERIFICATION_ACTIVITY_RESULT_CODE
        );
    }

    /**
     * Called from every onResume, so the labels refresh after returning from verification,
     * settings or the notifier screen. Labels are built as HTML so that the unverified marker can
     * be coloured red through Html.fromHtml, while the verified marker stays plain. Verify buttons
     * and the email bonus label are hidden once the matching value is verified.
     */
    private void initUi(UserProfile userProfile) {
        String strEmail = getResources().getString(R.string.title_email);
        if (!userProfile.isVerifiedAccount()) {
            strEmail = String.format(
                    "%s <font color='red'>(%s)</font>",
                    strEmail,
                    getResources().getString(R.string.message_unverified)
            );
            _btnVerifyEmail.setVisibility(View.VISIBLE);
            _lblEmailBonus.setVisibility(View.VISIBLE);
        } else {
            strEmail = String.format(
                    "%s (%s)",
                    strEmail,
                    getResources().getString(R.string.message_verified)
            );
            _btnVerifyEmail.setVisibility(View.GONE);
            _lblEmailBonus.setVisibility(View.GONE);
        }
        _lblEmail.setText(
                Html.fromHtml(strEmail),
                TextView.BufferType.SPANNABLE);

        String strNumber = getString(R.string.title_phone_number);
        if (!userProfile.isVerifiedPhoneNumber()) {
            strNumber = String.format(
                    "%s <font color='red'>(%s)</font>",
                    strNumber,
                    getResources().getString(R.string.message_unverified)
            );
            _btnVerifyPhoneNumber.setVisibility(View.VISIBLE);
        } else {
            strNumber = String.format(
                    "%s (%s)",
                    strNumber,
                    getResources().getString(R.string.message_verified)
            );
            _btnVerifyPhoneNumber.setVisibility(View.GONE);
        }
        _lblPhoneNumber.setText(
                Html.fromHtml(strNumber),
                TextView.BufferType.SPANNABLE
        );

        // Once a parent referral code is stored, it is shown read-only and the submit button and
        // bonus text are hidden. A null or empty code leaves the field editable and clears it.
        String parentReferralCode = userProfile.getParentReferralCode();
        if (parentReferralCode == null || parentReferralCode.isEmpty()) {
            _txtReferralCode.setText("");
            _btnSubmitReferralCode.setVisibility(View.VISIBLE);
            _lblReferralBonus.setVisibility(View.VISIBLE);
            _txtReferralCode.setEnabled(true);
        } else {
            _txtReferralCode.setText(parentReferralCode);
            _btnSubmitReferralCode.setVisibility(View.GONE);
            _lblReferralBonus.setVisibility(View.GONE);
            _txtReferralCode.setEnabled(false);
        }

        // Check if the call blocker notifier apps need to be disabled
        if (AppUtil.hasEnabledCallBlockNotifierApps(AccountActivity.this, _storage)) {
            _lblCallBlockNotifierApps.setVisibility(View.VISIBLE);
            _btnCallBlockNotifierApps.setVisibility(View.VISIBLE);
        } else {
            _lblCallBlockNotifierApps.setVisibility(View.GONE);
            _btnCallBlockNotifierApps.setVisibility(View.GONE);
        }

        // Check if usage statistics permission has been given
        if (!AppUtil.isUsageStatPermissionGiven(AccountActivity.this)) {
            _lblEnableUsageStatAccountsScreen.setVisibility(View.VISIBLE);
            _lblDesEnableUsageStatAccountsScreen.setVisibility(View.VISIBLE);
            _btnEnableUsageStatAccountsScreen.setVisibility(View.VISIBLE);
            _btnEnableUsageStatAccountsScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    startActivity(intent);
                }
            });
        } else {
            _lblEnableUsageStatAccountsScreen.setVisibility(View.GONE);
            _lblDesEnableUsageStatAccountsScreen.setVisibility(View.GONE);
            _btnEnableUsageStatAccountsScreen.setVisibility(View.GONE);
        }
    }

    private void showCountryListView() {
        Intent countryListView = new Intent(AccountActivity.this, CountryListActivity.class);
        startActivityForResult(countryListView, COUNTRY_LIST_ACTIVITY_RESULT_CODE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The profile is fetched again here so that changes made by child screens or a finished
        // update show on return.
        initUi(_com.getUserProfile());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The three verification screens share one rule: RESULT_OK with IS_VALID_ACCESS_TOKEN
        // false means the session is gone. This screen then passes the same result to its caller
        // and closes. A missing extra defaults to true and does nothing, and so does any result
        // other than RESULT_OK.
        if (requestCode == EMAIL_VERIFICATION_ACTIVITY_RESULT_CODE ||
            requestCode == PHONE_NUMBER_VERIFICATION_ACTIVITY_RESULT_CODE ||
            requestCode == REFERRAL_VERIFICATION_ACTIVITY_RESULT_CODE
        ) {
            // Check if relogin is required
            if (resultCode == RESULT_OK) {
                boolean isValidAccessToken = data.getBooleanExtra(IS_VALID_ACCESS_TOKEN, true);
                if (!isValidAccessToken) {
                    // Relogin is required!

                    // Pass the result to the previous activity
                    Intent intent = new Intent();
                    intent.putExtra(IS_VALID_ACCESS_TOKEN, false);
                    setResult(RESULT_OK, intent);

                    // Close this activity
                    finish();
                }
            }
        } else if (requestCode == DEFAULT_PHONE_APP_ACTIVITY_RESULT_CODE) {
            // Accepting the default-dialer request leads to the permission check. Declining shows
            // an alert on P and later, but on N through O the permission check is still run, with
            // false as its last argument. Below N this request is never sent.
            if (resultCode == RESULT_OK) {
                if (AppUtil.checkPhoneNumberVerificationPermission(
                        AccountActivity.this,
                        EMAIL_VERIFICATION_ACTIVITY_RESULT_CODE,
                        true
                )) {
                    showPhoneNumberVerificationDialog();
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    DialogUtil.showAlert(
                            AccountActivity.this,
                            "Allow permissions",
                            "You must allow " +
                                    "all required permissions for phone number verification " +
                                    "to work."
                    );
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                    if (AppUtil.checkPhoneNumberVerificationPermission(
                            AccountActivity.this,
                            EMAIL_VERIFICATION_ACTIVITY_RESULT_CODE,
                            false
                    )
                    ) {
                        showPhoneNumberVerificationDialog();
                    }
                }
            }
        } else if (requestCode == COUNTRY_LIST_ACTIVITY_RESULT_CODE) {
            // An empty or missing extra keeps the previous value. For example, "44" with "GB" sets
            // the code to 44, the region to GB and the field to "+44". The phone verify button is
            // then reevaluated, because the full number has changed.
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                String countryCode = bundle.getString("COUNTRY_DATA_COUNTRY_CODE_EXTRA");
                String countryId = bundle.getString("COUNTRY_DATA_COUNTRY_ID_EXTRA");

                if (countryCode != null && !countryCode.isEmpty()) {
                    _selectedCountryCode = Integer.parseInt(countryCode);
                }
                if (countryId != null && !countryId.isEmpty()) {
                    _selectedCountryId = countryId;
                }
                _txtCountryCode.setText("+" + _selectedCountryCode);
                // enable disable the phone number verification button
                enableDisableVerificationOnAccountInfoChange();
            }
        } else if (requestCode == DEFAULT_DIALER_ROLE_RESULT_CODE) {
            // let's ask for phone number verification permission
            if (AppUtil.checkPhoneNumberVerificationPermission(
                    AccountActivity.this,
                    EMAIL_VERIFICATION_ACTIVITY_RESULT_CODE,
                    true)
            ) {
                showPhoneNumberVerificationDialog();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults
    ) {
        // Only the request code that the permission checks use is handled here. Other permission
        // results are ignored.
        if (requestCode != EMAIL_VERIFICATION_ACTIVITY_RESULT_CODE) {
            return;
        }

        // Starting from length > 0 makes an empty result count as denied. For example, [GRANTED,
        // DENIED] gives false and [GRANTED, GRANTED] gives true.
        boolean permissionsGranted = grantResults.length > 0;
        for (int result: grantResults) {
            permissionsGranted &= (result == PackageManager.PERMISSION_GRANTED);
        }

        if (permissionsGranted) {
            // Start the phone number verification activity
            showPhoneNumberVerificationDialog();
        } else {
            // Show error
            DialogUtil.showAlert(
                    AccountActivity.this,
                    "Allow permissions",
                    "You must allow " +
                            "all required permissions for phone number verification " +
                            "to work."
            );
        }
    }

    @Override
    public void onOkPressed(Integer dialogId) {
        // The listener must be attached before the update call so that its outcome is not missed.
        // The update sends the stored user name and phone number alongside the newly entered
        // email, the rebuilt phone number and the selected region. OK stays disabled until the
        // listener finishes the screen or updateUiOnError re-enables it.
        if (dialogId.equals(ACCOUNT_ACTIVITY_CHANGED_DIALOG_ID)) {
            // Update the profile with the newly entered details
            // Add the listener
            _com.addUserProfileUpdateStatusListener(_userProfileInfoUpdateStatusListener);

            // Update the UI
            _lblStatus.setTextColor(getResources().getColor(R.color.colorWarning));
            _lblStatus.setText("Updating user profile..");

            _com.updateUserProfileInfo(
                    _com.getUserProfile().getUserName(),
                    _com.getUserProfile().getPhoneNumber(),
                    _txtEmail.getText().toString(),
                    UiUtil.getPhoneNumber(_txtPhoneNumber.getText().toString(), "" + _selectedCountryCode),
                    _selectedCountryId
            );
        } else if (dialogId.equals(ACCOUNT_RELOGIN_REQUIRED_DIALOG_ID)) {
            // Relogin required.
            // Redirect to the no-login screen
            Intent launchSecondScreen = new Intent(AccountActivity.this, NoLoginActivity.class);
            // CLEAR_TASK together with NEW_TASK starts the no-login screen in a fresh task,
            // dropping the activities that were under this one.
            launchSecondScreen.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK
            );

            // Close everything else
            finish();

            startActivity(launchSecondScreen);
        }
    }

    @Override
    public void onCancelPressed(Integer dialogId) {
        // Declining the save confirmation re-enables OK. Cancelling the relogin notice needs no
        // handling.
        if (dialogId.equals(ACCOUNT_ACTIVITY_CHANGED_DIALOG_ID)) {
            UiUtil.enableDisableButton(_btnOk, true);
        }
    }

    private void tryUpdateAccountInfo() {
        // OK stays disabled while the input is being checked and the update is in progress. It is
        // re-enabled after an empty-field alert, a cancelled confirmation and (updateUiOnError) a
        // failed update.
        UiUtil.enableDisableButton(_btnOk, false);
        // Clears any earlier status or error before a new attempt.
        _lblStatus.setText("");

        // Hide the soft keyboard
        AppUtil.hideSoftKeyboard(AccountActivity.this);

        // check if email and phone number is proper
        String email = _txtEmail.getText() == null ? "" : _txtEmail.getText().toString();
        String phoneNumberText = _txtPhoneNumber.getText() == null ? "" : _txtPhoneNumber.getText().toString();
        // Built before the empty checks but used only for the change comparison. Emptiness is
        // tested on the raw text, before the country code is added.
        String phoneNumber = UiUtil.getPhoneNumber(phoneNumberText,"" + _selectedCountryCode);
        if (email.isEmpty()) {
            DialogUtil.showAlert(
                    AccountActivity.this,
                    "Invalid input",
                    "Email should not be empty"
            );
            UiUtil.enableDisableButton(_btnOk, true);
        } else if (phoneNumberText.isEmpty()) {
            DialogUtil.showAlert(
                    AccountActivity.this,
                    "Invalid input",
                    "Telephone number should not be empty"
            );
            UiUtil.enableDisableButton(_btnOk, true);
        } else {
            // Unchanged values close the screen without a server call. A change to either value
            // opens the yes/no dialog with ID 5000, which continues in onOkPressed or
            // onCancelPressed.
            boolean emailChanged =
                    !_com.getUserProfile().getUserName().equals(
                            _txtEmail.getText().toString()
                    );

            boolean phoneNumberChanged = !_com.getUserProfile().getPhoneNumber().equals(
                    phoneNumber
            );

            // Ask for verification if email and / or phone number have changed
            if (emailChanged || phoneNumberChanged) {
                DialogUtil.showYesNoDialog(
                        this,
                        ACCOUNT_ACTIVITY_CHANGED_DIALOG_ID,
                        AccountActivity.this,
                        "Save info",
                        "Account information has changed. " +
                        "You will need to re-verify your phone number and email if you wish " +
                        "to proceed with updating account information. " +
                        "Are you sure you want to save these new values?");
            } else {
                finish();
            }
        }
    }

    /**
     * The update listener reports failures through here, so the UI changes are posted to the UI
     * thread.
     */
    private void updateUiOnErrorInMainThread(final String message) {
        AccountActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUiOnError(message);
            }
        });
    }

    private void updateUiOnError(String message) {
        _lblStatus.setTextColor(getResources().getColor(R.color.colorError));
        _lblStatus.setText(message);
        // Re-enabling OK lets the user correct the input and try again. The listener was already
        // detached, so the next save attaches it afresh.
        UiUtil.enableDisableButton(_btnOk, true);
    }

    private void showReloginRequiredDialogOnUiThread() {
        // The alert carries ID 5001 with this activity as handler, so its OK leads to the relogin
        // branch of onOkPressed.
        AccountActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ask the user to log in again
                DialogUtil.showAlert(
                        AccountActivity.this,
                        ACCOUNT_RELOGIN_REQUIRED_DIALOG_ID,
                        AccountActivity.this,
                        "Account information changed",
                        "Account information changed. Please re-login to continue.");
            }
        });
    }

    private void showDisableCallBlockNotifierAppScreen() {
        // We only need to show the activity if some notification apps have been enabled
        if (AppUtil.hasEnabledCallBlockNotifierApps(AccountActivity.this, _storage)) {
            Intent startDisablingScreen = new Intent(
                    AccountActivity.this,
                    OptimizerAppsNotificationDisableActivity.class
            );
            startActivity(startDisablingScreen);
        }
    }
}
