/*
 * Shows the user's referral code, the program description, the referral count and the referral
 * income, and lets the user share an invitation text through the system share chooser. Every value
 * is read once in onCreate from the user profile and activity data held by CommunicationBase, so
 * the screen does not refresh while it stays open.
 */
package com.fenrotix.app.lazymoney.loader;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.com.moneymaker.app.framework.CommunicationBase;

public class ReferralProgramActivity extends AppCompatActivity {
    TextView _lblReferralProgramDescription;
    TextView _txtReferralCode;
    TextView _btnShare;
    TextView _txtCurrentReferralCount;
    TextView _txtCurrentReferralIncome;
    CommunicationBase _com;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_program);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _com = ClientApp.getModuleLoader().getCommunication();

        _lblReferralProgramDescription = findViewById(R.id.lblReferralProgramDescriptionReferralProgramScreen);
        // %% prints a literal percent sign, and %.2f rounds the bonus to two decimals, so a bonus
        // of 5 shows as $5.00.
        _lblReferralProgramDescription.setText(String.format("Lazy Money referral program enables you and your friends to earn more money through our Mobile app.\n\n" +
                "Share the below referral code with your friends and ask them to use the code when registering.\n\n" +
                "With this code, you will receive a 30%% bonus of the withdrawals from your referrals every time they make a withdrawal.\n" +
                "NOTE: Bonuses of your referral will not be included in your bonuses.\n\n" +
                "In addition everyone who uses your referral code will receive a bonus of $%.2f upon registration.", _com.getUserProfile().getReferralBonusAmountInUsd()));

        _txtReferralCode = findViewById(R.id.txtReferralCodeReferralProgramScreen);

        String referralCode = _com.getUserProfile().getReferralCode();
        // A null or empty code falls back to UNSET, which is then both displayed and placed in the
        // sharing text.
        if(referralCode == null || referralCode.isEmpty()) {
            referralCode = "UNSET";
        }

        _txtReferralCode.setText(referralCode);

        // The text is built once here and the click listener reuses this string, so later profile
        // changes do not reach it.
        String sharingText = String.format(
                "Hello, have you ever heard about earn money simply by having an app on an Android phone. " +
                        "Welcome to Lazy Money. Refer your friends today and earn wonderful rewards. " +
                        "Visit us today '%s'. " +
                        "Use my referral code: '%s' and get a bonus of $%.2f.",
                "www.referral-app.example", referralCode, _com.getUserProfile().getReferralBonusAmountInUsd()
        );

        _btnShare = findViewById(R.id.btnShareReferralScreen);
        _btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
                sendIntent.setType("text/plain");

                // A null title gives the platform's default chooser title, and the chooser asks
                // the user to pick an app on each share.
                Intent shareIntent = Intent.createChooser(sendIntent, null);
                startActivity(shareIntent);
            }
        });

        Integer referralCount = _com.getActivityData().getReferralCount();
        // A missing count or income shows as zero, so toString below is never called on null.
        if(referralCount == null) {
            referralCount = 0;
        }

        Float referralIncome = _com.getActivityData().getReferralIncome();
        if(referralIncome == null) {
            referralIncome = 0f;
        }

        _txtCurrentReferralCount = findViewById(R.id.lblReferralCountValueReferralScreen);
        _txtCurrentReferralCount.setText(referralCount.toString());

        _txtCurrentReferralIncome = findViewById(R.id.lblReferralIncomeValueReferralScreen);
        // Float.toString is not rounded to cents: an income of 12.5f shows as 12.5, and 3f shows
        // as 3.0.
        _txtCurrentReferralIncome.setText(referralIncome.toString());
    }

    /** Up returns to the screen that opened this one, with its state and extras as they were. */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
