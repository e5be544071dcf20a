package com.fenrotix.app.lazymoney.loader;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The signed-in screen: opens the account, the referral program and the problem report. When the
 * account screen reports an invalid session, the user is sent to the no-login screen.
 */
public class MainActivity extends AppCompatActivity {
    private static final int ACCOUNT_ACTIVITY_RESULT_CODE = 7000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btnAccountMainScreen).setOnClickListener(
                v -> startActivityForResult(new Intent(this, AccountActivity.class), ACCOUNT_ACTIVITY_RESULT_CODE));
        findViewById(R.id.btnReferralProgramMainScreen).setOnClickListener(
                v -> startActivity(new Intent(this, ReferralProgramActivity.class)));
        findViewById(R.id.btnReportProblemMainScreen).setOnClickListener(
                v -> startActivity(new Intent(this, ReportProblemActivity.class)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACCOUNT_ACTIVITY_RESULT_CODE && resultCode == RESULT_OK
                && !data.getBooleanExtra(AccountActivity.IS_VALID_ACCESS_TOKEN, true)) {
            Intent noLogin = new Intent(this, NoLoginActivity.class);
            noLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            finish();
            startActivity(noLogin);
        }
    }
}
