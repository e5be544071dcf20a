/*
 * Shows three choices after sign-up. Start opens MainActivity with REFRESH_SESSION_EXTRA_KEY false
 * and finishes this screen, while the email and phone verification buttons open their screens on
 * top of it.
 */
package com.fenrotix.app.lazymoney.loader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class SignUpSuccessActivity extends AppCompatActivity {

    Button _btnStartApp, _btnVerifyEmail, _btnVerifyPhoneNumber;
    Context _context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_success);
        _context = ClientApp.getModuleLoader().getContext();
        _btnStartApp = findViewById(R.id.btnGotoAppSignupSuccessScreen);
        _btnStartApp.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The bundle tells MainActivity not to refresh the session, the same value
                        // the other login paths pass.
                        Intent activityIntent =
                                new Intent(SignUpSuccessActivity.this, MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("REFRESH_SESSION_EXTRA_KEY", false);
                        activityIntent.putExtras(bundle);
                        // Finishing first removes this screen from the back stack, so Back from
                        // MainActivity does not return here.
                        finish();
                        startActivity(activityIntent);
                    }
                });

        _btnVerifyEmail = findViewById(R.id.btnVerifyEmailSignUpSuccessScreen);
        _btnVerifyEmail.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // No finish here, so Back from email verification returns to this screen.
                        startActivity(new Intent(SignUpSuccessActivity.this, EmailVerificationActivity.class));
                    }
                }
        );

        _btnVerifyPhoneNumber = findViewById(R.id.btnVerifyPhoneNumberSignUpSuccessScreen);
        _btnVerifyPhoneNumber.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // As with email verification, this screen stays open beneath the phone
                        // number verification screen.
                        startActivity(new Intent(SignUpSuccessActivity.this, PhoneNumberVerificationActivity.class));
                    }
                }
        );
    }
}
