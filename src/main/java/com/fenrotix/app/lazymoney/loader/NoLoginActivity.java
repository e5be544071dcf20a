package com.fenrotix.app.lazymoney.loader;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.com.moneymaker.app.framework.CommunicationBase;
import com.com.moneymaker.app.framework.Login.CheckNumberRequestStatusResult;
import com.com.moneymaker.app.framework.Login.NumberRequestStatus;
import com.com.moneymaker.app.framework.Validator;
import com.com.moneymaker.app.framework.ValidatorResult;

/**
 * The launcher, the screen a logged-out user starts from. The phone number decides the next step:
 * a number tied to an admin account goes to the returning user's pin step, any other to sign up.
 */
public class NoLoginActivity extends AppCompatActivity {
    private static final int COUNTRY_LIST_ACTIVITY_RESULT_CODE = 6000;

    EditText _txtPhoneNumber;
    TextView _btnCountry;
    TextView _lblStatus;
    Button _btnContinue;
    String _selectedCountryCode = "1", _selectedCountryId = "US";
    String _phoneNumber;
    CommunicationBase _com;

    CommunicationBase.CheckNumberRequestStatusListener _checkNumberRequestStatusListener = new CommunicationBase.CheckNumberRequestStatusListener() {
        @Override
        public void successful(CheckNumberRequestStatusResult result) {
            _com.removeCheckNumberRequestStatusListener(this);
            UiUtil.enableDisableButton(_btnContinue, true);
            Bundle bundle = new Bundle();
            bundle.putString("LOGIN_PHONE_NUMBER_EXTRA_KEY", _phoneNumber);
            bundle.putString("LOGIN_COUNTRY_ID_EXTRA_KEY", _selectedCountryId);
            Intent activityIntent;
            if (result.getStatus() == NumberRequestStatus.NUMBER_REGISTERED_TO_ADMIN) {
                activityIntent = new Intent(NoLoginActivity.this, ReturningUserLoginStepActivity.class);
                bundle.putString("LOGIN_ADMIN_USER_NAME_EXTRA_KEY", result.getAdminUser());
            } else {
                activityIntent = new Intent(NoLoginActivity.this, LoginActivity.class);
            }
            activityIntent.putExtras(bundle);
            startActivity(activityIntent);
        }

        @Override
        public void failed(CheckNumberRequestStatusResult result) {
            _com.removeCheckNumberRequestStatusListener(this);
            UiUtil.showErrorText(NoLoginActivity.this, _lblStatus, String.format("Error occurred. Try again later.\nReason: '%s'", result.getStatusMessage()));
            UiUtil.enableDisableButton(_btnContinue, true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_login);
        _com = ClientApp.getModuleLoader().getCommunication();

        _txtPhoneNumber = findViewById(R.id.txtPhoneNumberNoLoginScreen);
        _lblStatus = findViewById(R.id.lblStatusNoLoginScreen);
        _btnCountry = findViewById(R.id.btnCountryNoLoginScreen);
        _btnCountry.setText(String.format("%s +%s", _selectedCountryId, _selectedCountryCode));
        _btnCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(NoLoginActivity.this, CountryListActivity.class), COUNTRY_LIST_ACTIVITY_RESULT_CODE);
            }
        });
        _btnContinue = findViewById(R.id.btnContinueNoLoginScreen);
        _btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryContinue();
            }
        });
    }

    private void tryContinue() {
        _lblStatus.setText("");
        _phoneNumber = UiUtil.getPhoneNumber(_txtPhoneNumber.getText().toString(), _selectedCountryCode);
        ValidatorResult result = Validator.validatePhoneNumber(_phoneNumber);
        if (!result.isValid()) {
            UiUtil.showErrorText(this, _lblStatus, result.getErrorMessage());
            return;
        }
        UiUtil.enableDisableButton(_btnContinue, false);
        _com.addCheckNumberRequestStatusListener(_checkNumberRequestStatusListener);
        _com.checkNumberRequestStatus(_phoneNumber);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == COUNTRY_LIST_ACTIVITY_RESULT_CODE && resultCode == RESULT_OK) {
            _selectedCountryCode = data.getStringExtra("COUNTRY_DATA_COUNTRY_CODE_EXTRA");
            _selectedCountryId = data.getStringExtra("COUNTRY_DATA_COUNTRY_ID_EXTRA");
            _btnCountry.setText(String.format("%s +%s", _selectedCountryId, _selectedCountryCode));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _com.removeCheckNumberRequestStatusListener(_checkNumberRequestStatusListener);
    }
}
