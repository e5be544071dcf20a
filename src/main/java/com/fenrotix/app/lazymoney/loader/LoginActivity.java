package com.fenrotix.app.lazymoney.loader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.com.moneymaker.app.framework.AppUtil;
import com.com.moneymaker.app.framework.CommunicationBase;
import com.com.moneymaker.app.framework.Login.LoginHelper;
import com.com.moneymaker.app.framework.Login.LoginResult;

/**
 * Hosts the sign-up form (page 0, SignUpFragment) and the login form (page 1).
 * LOGIN_MODE_EXTRA_KEY picks the first page shown.
 */
public class LoginActivity extends AppCompatActivity implements SignUpFragment.OnFragmentInteractionListener {
    View _layoutSignUp, _layoutLogin;
    EditText _txtEmail, _txtPassword;
    TextView _lblStatus;
    Button _btnLogin;
    CommunicationBase _com;

    CommunicationBase.LoginStatusListener _loginStatusListener = new CommunicationBase.LoginStatusListener() {
        @Override
        public void loginSuccessful(LoginResult result) {
            _com.removeLoginStatusListener(this);
            Intent activityIntent = new Intent(LoginActivity.this, MainActivity.class);
            activityIntent.putExtra("REFRESH_SESSION_EXTRA_KEY", false);
            finish();
            startActivity(activityIntent);
        }

        @Override
        public void loginFailed(LoginResult result) {
            _com.removeLoginStatusListener(this);
            UiUtil.showErrorText(LoginActivity.this, _lblStatus, LoginHelper.getErrorMessageForAuthStatus(result));
            UiUtil.enableDisableButton(_btnLogin, true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        _com = ClientApp.getModuleLoader().getCommunication();

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layoutSignUpLoginScreen, SignUpFragment.newInstance(null, null))
                    .commitNow();
        }
        _layoutSignUp = findViewById(R.id.layoutSignUpLoginScreen);
        _layoutLogin = findViewById(R.id.layoutLoginLoginScreen);
        _txtEmail = findViewById(R.id.txtEmailLoginScreen);
        _txtPassword = findViewById(R.id.txtPasswordLoginScreen);
        _lblStatus = findViewById(R.id.lblStatusLoginScreen);
        _btnLogin = findViewById(R.id.btnLoginLoginScreen);
        _btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryLogin();
            }
        });
        findViewById(R.id.btnGotoSignUpLoginScreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPagerFragment(0);
            }
        });

        setPagerFragment(getIntent().getIntExtra("LOGIN_MODE_EXTRA_KEY", 0));
    }

    /** 0 shows the sign-up form, 1 the login form. */
    public void setPagerFragment(int position) {
        _layoutSignUp.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        _layoutLogin.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
        setTitle(position == 0 ? "Sign up" : "Log in");
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    private void tryLogin() {
        UiUtil.enableDisableButton(_btnLogin, false);
        _lblStatus.setText("");
        AppUtil.hideSoftKeyboard(this);
        _com.addLoginStatusListener(_loginStatusListener);
        _com.login(_txtEmail.getText().toString(), _txtPassword.getText().toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _com.removeLoginStatusListener(_loginStatusListener);
    }
}
