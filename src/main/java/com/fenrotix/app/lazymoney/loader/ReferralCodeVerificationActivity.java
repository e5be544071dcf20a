/*
 * Submits a referral code taken from the launch intent for verification and shows the outcome in a
 * screen that touching outside cannot dismiss. startVerification registers one listener on
 * CommunicationBase, sends the request and switches to a waiting state with the close button
 * disabled. The listener removes itself on its first reply and, through the InMainThread wrappers,
 * shows success, failure with the server's message, or an expired session. The expired-session
 * case sets a result and closes the screen after one second. onDestroy removes the listener so a
 * late reply does not reach the views.
 */
package com.fenrotix.app.lazymoney.loader;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.com.moneymaker.app.framework.CommunicationBase;
import com.com.moneymaker.app.framework.Verfication.VerificationResult;
import com.com.moneymaker.app.framework.Verfication.VerificationStatus;

public class ReferralCodeVerificationActivity extends AppCompatActivity {
    CommunicationBase _com;

    TextView _lblNotification;
    Button _btnClose;
    RelativeLayout _layoutProgressBar;
    ProgressBar _progressBar;

    CommunicationBase.ReferralCodeVerificationStatusListener _verificationStatusListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_referral_code_verification);

        // Together with the disabled close button, this keeps the screen open until a reply
        // arrives.
        setFinishOnTouchOutside(false);

        // A missing extra gives null, which is passed to referralCodeVerification unchanged.
        String referralCode = getIntent().getStringExtra("REFERRAL_CODE_VERIFICATION_REFERRAL_CODE_EXTRA_KEY");

        _com = ClientApp.getModuleLoader().getCommunication();

        _lblNotification = findViewById(R.id.lblNotificationReferralVerifyDialog);

        _btnClose = findViewById(R.id.btnCloseReferralVerifyDialog);
        _btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        _layoutProgressBar = findViewById(R.id.layoutProgressReferralVerifyDialog);
        // Hidden until startVerification switches to the waiting state.
        _layoutProgressBar.setVisibility(View.GONE);

        _progressBar = findViewById(R.id.progressBarReferralVerifyDialog);
        // SRC_IN tints the spinner in the label text colour while keeping its shape.
        _progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorTextTextView), PorterDuff.Mode.SRC_IN);

        startVerification(referralCode);
    }

    @Override
    protected void onDestroy() {
        // A result that arrives after the screen is gone has no views to update.
        _com.removeReferralCodeVerificationStatusListener(_verificationStatusListener);
        super.onDestroy();
    }

    private void startVerification(String referralCode) {
        // Dropping an earlier listener keeps at most one registered, so an old request's reply
        // cannot overwrite the UI of a new one.
        if(_verificationStatusListener != null) {
            _com.removeReferralCodeVerificationStatusListener(_verificationStatusListener);
            _verificationStatusListener = null;
        }

        _verificationStatusListener = new CommunicationBase.ReferralCodeVerificationStatusListener() {
            @Override
            public void successful(VerificationResult result) {
                // Removes the listener currently held in the field, which is this one unless
                // startVerification has replaced it since.
                _com.removeReferralCodeVerificationStatusListener(_verificationStatusListener);
                updateUiForSuccessfulVerificationInMainThread();
            }

            @Override
            public void failed(VerificationResult result) {
                _com.removeReferralCodeVerificationStatusListener(_verificationStatusListener);

                // UNAUTHORIZED gets its own screen state, and every other failure shows the status
                // message as the reason.
                if(result.getStatus() == VerificationStatus.UNAUTHORIZED) {
                    updateUiForUnauthorizedInMainThread();
                }
                else {
                    updateUiForFailedVerificationInMainThread(result.getStatusMessage());
                }
            }
        };

        // Registering before the request is sent means an immediate reply is still delivered.
        _com.addReferralCodeVerificationStatusListener(_verificationStatusListener);

        _com.referralCodeVerification(referralCode);

        updateUiForWaitingForVerificationInMainThread();
    }

    private void updateUiForWaitingForVerificationInMainThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUiForWaitingForVerification();
            }
        });
    }

    private void updateUiForWaitingForVerification() {
        _layoutProgressBar.setVisibility(View.VISIBLE);

        UiUtil.enableDisableButton(_btnClose, false);

        _lblNotification.setText("Please wait... \n\nWe are checking the submitted referral code with our referral program.");

        _lblNotification.setTextColor(getResources().getColor(R.color.colorWarning));
    }

    private void updateUiForFailedVerificationInMainThread(final String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUiForFailedVerification(reason);
            }
        });
    }

    private void updateUiForFailedVerification(String reason) {
        _layoutProgressBar.setVisibility(View.GONE);

        UiUtil.enableDisableButton(_btnClose, true);

        // A reason of "Code not found", for example, shows as Reason: 'Code not found', and a null
        // reason prints as 'null'.
        _lblNotification.setText(String.format("Registering you into our referral program has failed.\nReason: '%s'", reason));

        _lblNotification.setTextColor(getResources().getColor(R.color.colorError));
    }

    private void updateUiForUnauthorizedInMainThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUiForUnauthorized();
            }
        });
    }

    private void updateUiForUnauthorized() {
        _layoutProgressBar.setVisibility(View.GONE);

        // The button is never re-enabled in this state, since the screen closes by itself.
        _btnClose.setEnabled(false);

        _lblNotification.setText("Session expired. Please re-login...");

        _lblNotification.setTextColor(getResources().getColor(R.color.colorError));

        // new Handler() binds to the current thread's looper, which is the main one because this
        // runs from runOnUiThread; after 1000 ms the caller receives RESULT_OK with
        // IS_VALID_ACCESS_TOKEN = false.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent res = new Intent();
                res.putExtra("IS_VALID_ACCESS_TOKEN", false);
                setResult(RESULT_OK, res);

                finish();
            }
        }, 1000);
    }

    private void updateUiForSuccessfulVerificationInMainThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUiForSuccessfulVerification();
            }
        });
    }

    private void updateUiForSuccessfulVerification() {
        _layoutProgressBar.setVisibility(View.GONE);

        // On success or ordinary failure no result is set, so the caller gets RESULT_CANCELED when
        // the user closes the screen.
        UiUtil.enableDisableButton(_btnClose, true);

        _lblNotification.setText("Verification successful.\n\nYou will receive your referral bonus shortly.");

        _lblNotification.setTextColor(getResources().getColor(R.color.colorTextTextView));
    }
}
