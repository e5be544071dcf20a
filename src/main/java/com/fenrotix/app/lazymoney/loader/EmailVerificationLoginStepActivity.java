package com.fenrotix.app.lazymoney.loader;

/**
 * The step after a sign-up whose phone number is unverified: the sign-up success screen, from which
 * the new user verifies the email and the phone number and starts the app.
 */
public class EmailVerificationLoginStepActivity extends SignUpSuccessActivity {
}
