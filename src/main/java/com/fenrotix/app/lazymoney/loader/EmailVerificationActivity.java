package com.fenrotix.app.lazymoney.loader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.com.moneymaker.app.framework.CommunicationBase;
import com.com.moneymaker.app.framework.Verfication.VerificationResult;
import com.com.moneymaker.app.framework.Verfication.VerificationStatus;

/**
 * Verifies the user's email: the server sends a code when the screen opens, and the user enters
 * it. An expired session returns IS_VALID_ACCESS_TOKEN=false after 1 s.
 * PhoneNumberVerificationActivity reuses the screen for the phone number.
 */
public class EmailVerificationActivity extends AppCompatActivity {
    CommunicationBase _com;
    TextView _lblStatus;
    EditText _txtCode;
    Button _btnVerify;

    CommunicationBase.VerificationStatusListener _verificationStatusListener = new CommunicationBase.VerificationStatusListener() {
        @Override
        public void successful(VerificationResult result) {
            if (result.getStatus() == VerificationStatus.VERIFICATION_INIT_SUCCESS) {
                UiUtil.showWarningText(EmailVerificationActivity.this, _lblStatus, getCodeSentMessage());
                UiUtil.enableDisableButton(_btnVerify, true);
            } else {
                _lblStatus.setTextColor(getResources().getColor(R.color.colorTextTextView));
                _lblStatus.setText(getVerifiedMessage());
            }
        }

        @Override
        public void failed(VerificationResult result) {
            if (result.getStatus() == VerificationStatus.UNAUTHORIZED) {
                UiUtil.showErrorText(EmailVerificationActivity.this, _lblStatus, "Session expired. Please re-login...");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent res = new Intent();
                        res.putExtra("IS_VALID_ACCESS_TOKEN", false);
                        setResult(RESULT_OK, res);
                        finish();
                    }
                }, 1000);
            } else {
                UiUtil.showErrorText(EmailVerificationActivity.this, _lblStatus, String.format("Verification has failed.\nReason: '%s'", result.getStatusMessage()));
                UiUtil.enableDisableButton(_btnVerify, result.getStatus() != VerificationStatus.VERIFICATION_INIT_FAILED);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        _com = ClientApp.getModuleLoader().getCommunication();
        _lblStatus = findViewById(R.id.lblStatusVerificationScreen);
        _txtCode = findViewById(R.id.txtCodeVerificationScreen);
        _btnVerify = findViewById(R.id.btnVerifyVerificationScreen);
        _btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = _txtCode.getText().toString();
                if (code.isEmpty()) {
                    UiUtil.showErrorText(EmailVerificationActivity.this, _lblStatus, "Please enter the code you received");
                    return;
                }
                UiUtil.enableDisableButton(_btnVerify, false);
                UiUtil.showWarningText(EmailVerificationActivity.this, _lblStatus, "Verifying. Please wait.");
                verify(code);
            }
        });
        UiUtil.enableDisableButton(_btnVerify, false);
        UiUtil.showWarningText(this, _lblStatus, "Sending the verification code. Please wait.");
        startVerification();
    }

    protected void startVerification() {
        _com.addEmailVerificationStatusListener(_verificationStatusListener);
        _com.initEmailVerification();
    }

    protected void verify(String code) {
        _com.verifyEmail(code);
    }

    protected String getCodeSentMessage() {
        return String.format("We have sent a code to %s. Enter it below.", _com.getUserProfile().getUserName());
    }

    protected String getVerifiedMessage() {
        return "Your email address is verified.";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _com.removeEmailVerificationStatusListener(_verificationStatusListener);
    }
}
