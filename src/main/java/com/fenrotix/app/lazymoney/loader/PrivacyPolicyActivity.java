/*
 * Shows either the privacy policy or the terms and conditions in a WebView, chosen by the
 * show-type extra, and can return the user's acceptance to the caller. updateUi first loads the
 * copy held in Storage, then registers the matching listener and asks CommunicationBase for a
 * fresh copy for the given country code and app behaviour. On success the listener removes itself
 * and reloads the WebView on the main thread. An UNAUTHORIZED failure closes the screen, and other
 * failures leave the stored copy on show.
 */
package com.fenrotix.app.lazymoney.loader;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.com.moneymaker.app.framework.CommunicationBase;
import com.com.moneymaker.app.framework.PrivacyPolicy.PrivacyPolicyResponse;
import com.com.moneymaker.app.framework.PrivacyPolicy.PrivacyPolicyStatus;
import com.com.moneymaker.app.framework.Storage;

public class PrivacyPolicyActivity extends AppCompatActivity {
    /**
     * These names are the contract with the launching screen: the first two come back in the
     * result, and the other four are read from the launch intent in onCreate.
     */
    public static final String PRIVACY_POLICY_ACCEPTED_EXTRA = "PRIVACY_POLICY_ACCEPTED_EXTRA";
    public static final String TERMS_AND_CONDITIONS_ACCEPTED_EXTRA = "TERMS_AND_CONDITIONS_ACCEPTED_EXTRA";
    public static final String MAKE_PRIVACY_POLICY_AND_TERMS_ACCEPTABLE_EXTRA = "MAKE_PRIVACY_POLICY_AND_TERMS_ACCEPTABLE_EXTRA";
    public static final String PRIVACY_POLICY_AND_TERMS_AND_CONDITIONS_SHOW_TYPE = "PRIVACY_POLICY_AND_TERMS_AND_CONDITIONS_SHOW_TYPE";
    public static final String PRIVACY_POLICY_AND_TERMS_COUNTRY_CODE_EXTRA = "PRIVACY_POLICY_AND_TERMS_COUNTRY_CODE_EXTRA";
    public static final String APP_BEHAVIOUR_EXTRA = "APP_BEHAVIOUR_EXTRA";

    /**
     * 0 selects the privacy policy and any other value selects the terms and conditions, both in
     * updateUi and in the accept button's result.
     */
    Integer _showType = 0;
    String _countryCode;
    int appBehaviour;

    WebView _viewContent;
    CommunicationBase _com;
    Button _acceptPrivacyPolicy;

    Storage _storage;
    boolean _makePrivacyPolicyAndTermsAcceptable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar is non-null
        // here, and the Up arrow routes to onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _com = ClientApp.getModuleLoader().getCommunication();
        _storage = ClientApp.getModuleLoader().getStorage();

        _viewContent = findViewById(R.id.webViewContentPrivacyPolicyScreen);
        _viewContent.setVerticalScrollBarEnabled(true);
        _viewContent.setHorizontalScrollBarEnabled(true);

        _acceptPrivacyPolicy = findViewById(R.id.btnAcceptPrivacyPolicy);
        _acceptPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent res = new Intent();
                // Only the extra for the document on show is set, so the caller can tell which one
                // was accepted; with show type 2, for example, the result carries only
                // TERMS_AND_CONDITIONS_ACCEPTED_EXTRA = true.
                if(_showType == 0) {
                    res.putExtra(PRIVACY_POLICY_ACCEPTED_EXTRA, true);
                }
                else {
                    res.putExtra(TERMS_AND_CONDITIONS_ACCEPTED_EXTRA, true);
                }

                setResult(RESULT_OK, res);

                finish();
            }
        });

        // These extras must be read before updateUi, which uses all four; the click listener reads
        // _showType only when tapped, so it sees the value set here.
        _makePrivacyPolicyAndTermsAcceptable = getIntent().getBooleanExtra(MAKE_PRIVACY_POLICY_AND_TERMS_ACCEPTABLE_EXTRA, false);
        _showType = getIntent().getIntExtra(PRIVACY_POLICY_AND_TERMS_AND_CONDITIONS_SHOW_TYPE, 0);
        _countryCode = getIntent().getStringExtra(PRIVACY_POLICY_AND_TERMS_COUNTRY_CODE_EXTRA);
        // Without the extras, appBehaviour is 1 and _countryCode is null, and both go unchanged to
        // the fetch request.
        appBehaviour = getIntent().getIntExtra(APP_BEHAVIOUR_EXTRA, 1);

        updateUi();
    }

    /** Up returns to the screen that opened this one, with its state and extras as they were. */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Field initializers run when the activity object is built, before onCreate, so this listener
     * already exists when updateUi registers it.
     */
    CommunicationBase.UpdatePrivacyPolicyStatusListener _privacyPolicyStatusListener = new CommunicationBase.UpdatePrivacyPolicyStatusListener() {
        @Override
        public void successful(PrivacyPolicyResponse response) {
            // Removing itself first means a later update for the same document does not reload
            // this screen again.
            _com.removePrivacyPolicyUpdateListener(this);
            String privacyPolicy = response.getContent();

            updateUiOnContentChangeInUiThread(privacyPolicy);
        }

        @Override
        public void failed(PrivacyPolicyResponse response) {
            _com.removePrivacyPolicyUpdateListener(this);

            // Any other failure status keeps the stored copy that updateUi loaded.
            if(response.getStatus() == PrivacyPolicyStatus.UNAUTHORIZED) {
                finish();
            }
        }
    };

    CommunicationBase.UpdatePrivacyPolicyStatusListener _termsAndConditionsStatusListener = new CommunicationBase.UpdatePrivacyPolicyStatusListener() {
        @Override
        public void successful(PrivacyPolicyResponse response) {
            _com.removeTermsAndConditionsUpdateListener(this);
            String termsAndConditions = response.getContent();

            updateUiOnContentChangeInUiThread(termsAndConditions);
        }

        @Override
        public void failed(PrivacyPolicyResponse response) {
            _com.removeTermsAndConditionsUpdateListener(this);

            if(response.getStatus() == PrivacyPolicyStatus.UNAUTHORIZED) {
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both removals run whichever document was shown, though only one of the two listeners was
        // added.
        _com.removePrivacyPolicyUpdateListener(_privacyPolicyStatusListener);
        _com.removeTermsAndConditionsUpdateListener(_termsAndConditionsStatusListener);
    }

    private void updateUi(){
        if(_showType == 0) {
            setTitle("Privacy Policy");

            String privacyPolicy = _storage.getPrivacyPolicy();
            _viewContent.loadDataWithBaseURL(null, privacyPolicy, "text/html", "UTF-8", null);

            // Adding the listener before sending the request means a reply that comes back at once
            // is still delivered.
            _com.addPrivacyPolicyUpdateListener(_privacyPolicyStatusListener);
            _com.updatePrivacyPolicyBeforeLogin(_countryCode, appBehaviour);
        }
        else {
            setTitle("Terms and Conditions");

            String termsAndConditions = _storage.getTermsAndConditions();
            _viewContent.loadDataWithBaseURL(null, termsAndConditions, "text/html", "UTF-8", null);

            _com.addTermsAndConditionsUpdateListener(_termsAndConditionsStatusListener);
            _com.updateTermsAndConditionsBeforeLogin(_countryCode, appBehaviour);
        }

        // GONE, unlike INVISIBLE, frees the button's space when the screen is only for reading.
        _acceptPrivacyPolicy.setVisibility(_makePrivacyPolicyAndTermsAcceptable ? View.VISIBLE : View.GONE);
    }

    private void updateUiOnContentChangeInUiThread(String newContent) {
        // runOnUiThread runs the load at once when already on the main thread and otherwise posts
        // it there, where the WebView must be used.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _viewContent.loadDataWithBaseURL(null, newContent, "text/html", "UTF-8", null);
            }
        });
    }
}
