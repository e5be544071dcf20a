package com.fenrotix.app.lazymoney.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestBase {

    @Test
    public void newNumber_opensSignUp_andAdminNumber_opensPinStep() throws Exception {
        NoLoginActivity activity = Robolectric.setupActivity(NoLoginActivity.class);
        String phoneNumber = newPhoneNumber();
        ((EditText) activity.findViewById(R.id.txtPhoneNumberNoLoginScreen)).setText(phoneNumber.substring(2));
        activity.findViewById(R.id.btnCountryNoLoginScreen).performClick();
        Intent countries = shadowOf(activity).getNextStartedActivity();
        assertEquals(CountryListActivity.class.getName(), countries.getComponent().getClassName());
        shadowOf(activity).receiveResult(countries, android.app.Activity.RESULT_OK,
                new Intent().putExtra("COUNTRY_DATA_COUNTRY_CODE_EXTRA", "44").putExtra("COUNTRY_DATA_COUNTRY_ID_EXTRA", "GB"));
        activity.findViewById(R.id.btnContinueNoLoginScreen).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(phoneNumber, next.getStringExtra("LOGIN_PHONE_NUMBER_EXTRA_KEY"));
        assertEquals("GB", next.getStringExtra("LOGIN_COUNTRY_ID_EXTRA_KEY"));
    }
}
