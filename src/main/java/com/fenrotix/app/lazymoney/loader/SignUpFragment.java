/*
 * Builds a sign-up page hosted by LoginActivity, where email, password and confirmation come from
 * the fields and the phone number and country id come from the host activity's intent extras. The
 * country picker and the privacy and terms screen are started for result, and onActivityResult
 * folds their answers into the selected country and the two checkboxes. trySignUp validates the
 * input, then registers a one-shot SignUpStatusListener on the shared CommunicationBase and calls
 * signUp. The reply either shows an error or finishes the host activity and opens email
 * verification or MainActivity. onDetach removes a listener that is still waiting.
 */
package com.fenrotix.app.lazymoney.loader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.com.moneymaker.app.framework.AppUtil;
import com.com.moneymaker.app.framework.CommunicationBase;
import com.com.moneymaker.app.framework.Login.SignUpResult;
import com.com.moneymaker.app.framework.StorageHelper;
import com.com.moneymaker.app.framework.UserProfile;
import com.com.moneymaker.app.framework.Util.SettingsConstants;
import com.com.moneymaker.app.framework.Validator;
import com.com.moneymaker.app.framework.ValidatorResult;

/**
 * A simple {@link Fragment} subclass. Activities that create an instance of this fragment must
 * implement the {@link OnFragmentInteractionListener} interface to handle interaction events. Use
 * the {@link SignUpFragment#newInstance} factory method to create an instance of this fragment.
 */
public class SignUpFragment extends Fragment {
    /**
     * Passed as the request code to startActivityForResult and matched in onActivityResult to tell
     * which started screen answered.
     */
    public static final int COUNTRY_LIST_ACTIVITY_RESULT_CODE = 5000;
    /**
     * Shared by the privacy policy and the terms buttons, so one onActivityResult branch handles
     * the answer from either of them.
     */
    public static final int PRIVACY_POLICY_ACTIVITY_RESULT_CODE = 5001;
    /**
     * Keys under which newInstance stores its two strings in the fragment arguments, read back in
     * onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    EditText _txtEmailSignUp, _txtPasswordSignUp, _txtPasswordConfirmSignup;
    TextView _imgCountryCodeList;
    TextView _lblStatusSignUp;
    Button _btnSignUp;
    TextView _btnGotoLoginScreen, _btnPrivacyPolicy, _btnTermsAndConditions;
    CheckBox _chkTermsAndConditions, _chkPrivacyPolicy;
    private String mParam1;
    private String mParam2;
    /**
     * Defaults of "+1" and "US" stay in place until the country list returns a non-empty code or
     * id; _selectedCountryId is what the privacy and terms screen receives.
     */
    String _selectedCountryCode = "+1", _selectedCountryId = "US";
    CommunicationBase _com;
    /**
     * Holds the listener of the latest sign-up attempt so onDetach can remove it if no reply has
     * arrived.
     */
    CommunicationBase.SignUpStatusListener _signUpStatusListener;
    /**
     * The host activity, set in onAttach and cleared in onDetach; onButtonPressed forwards to it
     * only while it is set.
     */
    private OnFragmentInteractionListener mListener;

    public SignUpFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SignUp.
     */
    public static SignUpFragment newInstance(String param1, String param2) {
        // Arguments are set before the fragment is attached, which is when the fragment framework
        // requires them to be set.
        SignUpFragment fragment = new SignUpFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the empty constructor instead of
        // newInstance, and then both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // _com is fetched here, before onCreateView wires the sign-up button, so trySignUp and
        // onDetach always find it set.
        _com = ClientApp.getModuleLoader().getCommunication();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_sign_up, container, false);
        _btnSignUp = rootView.findViewById(R.id.btnSignUpSignupScreen);
        _btnSignUp.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        trySignUp();
                    }
                });

        _txtEmailSignUp = rootView.findViewById(R.id.txtEmailSignupScreen);
        _txtPasswordSignUp = rootView.findViewById(R.id.txtPasswordSignupScreen);
        _txtPasswordConfirmSignup = rootView.findViewById(R.id.txtPasswordConfirmSignupScreen);
        _imgCountryCodeList = rootView.findViewById(R.id.imgCountryCodeArrowSignupScreen);
        _imgCountryCodeList.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCountryListView();
                    }
                });

        _lblStatusSignUp = rootView.findViewById(R.id.lblStatusSignupScreen);
        _btnGotoLoginScreen = rootView.findViewById(R.id.btnGotoLoginScreen);
        // Switches the host pager to page 1; the cast requires the host to be a LoginActivity and
        // throws ClassCastException otherwise.
        _btnGotoLoginScreen.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((LoginActivity) getActivity()).setPagerFragment(1);
                    }
                });

        _btnTermsAndConditions = rootView.findViewById(R.id.btnAcceptTermsAndConditions);
        // Terms opens PrivacyPolicyActivity with show type 1 and the privacy button uses 0, while
        // both ask for the page to be acceptable and pass the selected country id.
        _btnTermsAndConditions.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (_selectedCountryId != null) {
                            Intent intent =
                                    new Intent(getActivity(), PrivacyPolicyActivity.class);
                            intent.putExtra(
                                    "MAKE_PRIVACY_POLICY_AND_TERMS_ACCEPTABLE_EXTRA",
                                    true);
                            intent.putExtra(
                                    "PRIVACY_POLICY_AND_TERMS_AND_CONDITIONS_SHOW_TYPE",
                                    1);
                            intent.putExtra(
                                    "PRIVACY_POLICY_AND_TERMS_COUNTRY_CODE_EXTRA",
                                    _selectedCountryId);
                            startActivityForResult(intent, PRIVACY_POLICY_ACTIVITY_RESULT_CODE);
                        } else {
                            AppUtil.showLongToastInCenter(
                                    getActivity(), "Please select a country!!");
                        }
                    }
                });

        _btnPrivacyPolicy = rootView.findViewById(R.id.btnAcceptPrivacyPolicy);
        _btnPrivacyPolicy.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (_selectedCountryId != null) {
                            Intent intent =
                                    new Intent(getActivity(), PrivacyPolicyActivity.class);
                            intent.putExtra(
                                    "MAKE_PRIVACY_POLICY_AND_TERMS_ACCEPTABLE_EXTRA",
                                    true);
                            intent.putExtra(
                                    "PRIVACY_POLICY_AND_TERMS_AND_CONDITIONS_SHOW_TYPE",
                                    0);
                            intent.putExtra(
                                    "PRIVACY_POLICY_AND_TERMS_COUNTRY_CODE_EXTRA",
                                    _selectedCountryId);
                            startActivityForResult(intent, PRIVACY_POLICY_ACTIVITY_RESULT_CODE);
                        } else {
                            AppUtil.showLongToastInCenter(
                                    getActivity(), "Please select a country!!");
                        }
                    }
                });

        // The checkboxes are set only from onActivityResult, and they keep whatever was accepted
        // before.
        _chkTermsAndConditions = rootView.findViewById(R.id.chkTermsAndConditions);
        _chkPrivacyPolicy = rootView.findViewById(R.id.chkPrivacyPolicy);

        return rootView;
    }

    /**
     * The chosen country comes back through onActivityResult under
     * COUNTRY_LIST_ACTIVITY_RESULT_CODE.
     */
    private void showCountryListView() {
        Intent activityIntent = new Intent(getActivity(), CountryListActivity.class);
        startActivityForResult(activityIntent, COUNTRY_LIST_ACTIVITY_RESULT_CODE);
    }

    /**
     * Forwards a uri to the host, and does nothing after onDetach has cleared mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast on attach, so every later use of mListener can assume the host implements the
        // interface.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(
                    context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // A sign-up answer that arrives later has no host activity to go on from.
        _com.removeSignUpStatusListener(_signUpStatusListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK data must be non-null and carry extras. A returned code "44" with id "GB"
        // becomes "+44" and "GB", while a null or empty value keeps the previous selection.
        if (requestCode == COUNTRY_LIST_ACTIVITY_RESULT_CODE) {
            if (resultCode == getActivity().RESULT_OK) {
                Bundle bundle = data.getExtras();
                String newCountryCode =
                        bundle.getString("COUNTRY_DATA_COUNTRY_CODE_EXTRA");
                String newCountryId =
                        bundle.getString("COUNTRY_DATA_COUNTRY_ID_EXTRA");
                if (newCountryCode != null && !newCountryCode.isEmpty())
                    _selectedCountryCode = "+" + newCountryCode;
                if (newCountryId != null && !newCountryId.isEmpty())
                    _selectedCountryId = newCountryId;
            }
        }
        else if (requestCode == PRIVACY_POLICY_ACTIVITY_RESULT_CODE) {
            if (resultCode == getActivity().RESULT_OK) {
                Bundle bundle = data.getExtras();
                boolean privacyPolicyChecked = bundle.getBoolean("PRIVACY_POLICY_ACCEPTED_EXTRA");
                boolean termsAndConditionsChecked = bundle.getBoolean("TERMS_AND_CONDITIONS_ACCEPTED_EXTRA");
                // Each box is ORed with its current state, so a result can check a box but never
                // clears one. A box already checked stays checked when the result says false.
                _chkTermsAndConditions.setChecked(termsAndConditionsChecked || _chkTermsAndConditions.isChecked());
                _chkPrivacyPolicy.setChecked(privacyPolicyChecked || _chkPrivacyPolicy.isChecked());
            }
        }
    }

    /**
     * Disables Sign Up first; a validation failure, a failed reply and a successful reply each
     * enable it again.
     */
    private void trySignUp() {

        UiUtil.enableDisableButton(_btnSignUp, false);
        _lblStatusSignUp.setText("");

        // The keyboard is hidden before validation, so an error message in the status label is not
        // covered.
        AppUtil.hideSoftKeyboard(getActivity());

        String email = _txtEmailSignUp.getText() != null ? _txtEmailSignUp.getText().toString() : "";
        String phoneNumber = null;
        String countryId = null;
        // The phone number and country id come from the host activity's intent rather than from
        // the country picker. With no extras, the phone number becomes "" for validation and
        // countryId stays null.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            phoneNumber = bundle.getString("LOGIN_PHONE_NUMBER_EXTRA_KEY");
            countryId = bundle.getString("LOGIN_COUNTRY_ID_EXTRA_KEY");
        }

        // validation uses the number as given, sign-up uses it without a leading plus
        String validatedPhoneNumber = phoneNumber != null ? phoneNumber : "";
        // This is computed even when phoneNumber is null, but it is only sent to signUp after
        // phone validation has passed.
        String signUpPhoneNumber = AppUtil.removePlusFromPhoneNumberIfExists(phoneNumber);
        final String password =
                _txtPasswordSignUp.getText() != null
                        ? _txtPasswordSignUp.getText().toString()
                        : "";
        final String passwordConfirm =
                _txtPasswordConfirmSignup.getText() != null
                        ? _txtPasswordConfirmSignup.getText().toString()
                        : "";

        // All three validators run before any result is checked, and only the first failure in the
        // order below is shown.
        ValidatorResult resultEmail = Validator.validateUserName(email);
        ValidatorResult resultPhone = Validator.validatePhoneNumber(validatedPhoneNumber);
        ValidatorResult resultPasswordNew = Validator.validateNewPassword(password,
                passwordConfirm);
        // The installed-package check runs on every attempt but only blocks sign-up when
        // getCompanyVersion() is 1.
        Boolean isProAlreadyInstalled = AppUtil.isPackageInstalled("com.fenrotix.app.lazymoneypro",
                getActivity().getPackageManager());

        // Checks report in the order email, password, phone, then the pro package check. With an
        // empty email and mismatched passwords, only the email message is shown.
        if (!resultEmail.isValid()) updateUiOnValidateFailure(resultEmail);
        else if(!resultPasswordNew.isValid()) updateUiOnValidateFailure(resultPasswordNew);
        else if (!resultPhone.isValid())
            updateUiOnValidateFailure(resultPhone);
        else if (SettingsConstants.getCompanyVersion() == 1
                && isProAlreadyInstalled)
            updateUiOnValidateFailure(
                    "Pro Version is already installed. Please remove it before proceeding.");
        else {

            // The listener removes itself in both callbacks, and onDetach removes a pending one.
            // Each attempt registers a fresh one, and a finished attempt leaves nothing behind.
            _signUpStatusListener =
                    new CommunicationBase.SignUpStatusListener() {
                        @Override
                        public void signUpSuccessful(SignUpResult result) {
                            _com.removeSignUpStatusListener(this);
                            // The status reset is posted to the UI thread, while the navigation
                            // below runs on whichever thread delivered the callback.
                            updateUiOnSuccess();

                            UserProfile userProfile = _com.getUserProfile();
                            // An unverified phone number records app behaviour 0 and opens the
                            // email verification step. A null profile or a verified number goes
                            // straight to MainActivity.
                            if (userProfile != null && !userProfile.isVerifiedPhoneNumber()) {
                                StorageHelper.writeAppBehaviour(
                                        getActivity(), 0);

                                Intent activityIntent =
                                        new Intent(
                                                getActivity(),
                                                EmailVerificationLoginStepActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("REFRESH_SESSION_EXTRA_KEY", false);
                                activityIntent.putExtras(bundle);
                                // Finishing the host activity before starting the next screen
                                // drops the login pages from the back stack.
                                getActivity().finish();
                                startActivity(activityIntent);
                            } else {
                                Intent activityIntent =
                                        new Intent(getActivity(), MainActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("REFRESH_SESSION_EXTRA_KEY", false);
                                activityIntent.putExtras(bundle);
                                getActivity().finish();
                                startActivity(activityIntent);
                            }
                        }

                        @Override
                        public void signUpFailed(SignUpResult result) {
                            _com.removeSignUpStatusListener(this);
                            // The server's status message is shown as is, and Sign Up is enabled
                            // again for a retry.
                            updateUiOnError(result.getStatusMessage());
                        }
                    };
            // The listener is added before signUp is called, so it is already in place for the
            // reply.
            _com.addSignUpStatusListener(_signUpStatusListener);
            _com.signUp(email, signUpPhoneNumber, countryId, password);
        }
    }

    /**
     * Shows the validator's own error message through the string overload.
     */
    private void updateUiOnValidateFailure(ValidatorResult result) {
        updateUiOnValidateFailure(result.getErrorMessage());
    }

    /**
     * Runs directly on the calling thread, which for validation failures is the click handler on
     * the UI thread, unlike the two posted updates below.
     */
    private void updateUiOnValidateFailure(String statusMessage) {
        _lblStatusSignUp.setTextColor(Color.RED);
        _lblStatusSignUp.setText(statusMessage);
        UiUtil.enableDisableButton(_btnSignUp, true);
    }

    /**
     * Posted with runOnUiThread because it is called from the sign-up callback, which may not run
     * on the UI thread.
     */
    private void updateUiOnSuccess() {

        getActivity()
                .runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                _lblStatusSignUp.setText("");
                                UiUtil.enableDisableButton(_btnSignUp, true);
                            }
                        });
    }

    /**
     * The message is final so the posted Runnable can capture it; text is shown red and Sign Up is
     * enabled again.
     */
    private void updateUiOnError(final String statusMessage) {

        getActivity()
                .runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                _lblStatusSignUp.setTextColor(Color.RED);
                                _lblStatusSignUp.setText(statusMessage);
                                UiUtil.enableDisableButton(_btnSignUp, true);
                            }
                        });
    }

    /**
     * This interface must be implemented by activities that contain this fragment to allow an
     * interaction in this fragment to be communicated to the activity and potentially other
     * fragments contained in that activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the uri that onButtonPressed forwards.
         */
        void onFragmentInteraction(Uri uri);
    }
}
