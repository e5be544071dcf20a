package com.fenrotix.app.lazymoney.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.com.moneymaker.app.framework.CommunicationBase;
import com.com.moneymaker.app.framework.Login.AuthenticatorResultStatus;
import com.com.moneymaker.app.framework.Login.LoginHelper;
import com.com.moneymaker.app.framework.Login.SignUpResult;
import com.com.moneymaker.app.framework.NetworkUtil;
import com.com.moneymaker.app.framework.StorageHelper;
import com.com.moneymaker.app.framework.Util.SettingsConstants;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/** Shared steps of the tests: a fresh account on the stub backend, waiting, and the stub's outbox. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String PASSWORD = "secret+pass word";
    private static final Random RANDOM = new Random();

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected CommunicationBase com() {
        return ClientApp.getModuleLoader().getCommunication();
    }

    static String newEmail() {
        return "user" + System.nanoTime() + "@example.com";
    }

    /** A valid, unused UK mobile number in the profile's form (no plus). */
    static String newPhoneNumber() {
        return String.format("4479%08d", RANDOM.nextInt(100_000_000));
    }

    /** Signs up through the communication object, as the sign-up screen does; the session is stored. */
    protected String signUp(String phoneNumber) {
        return signUp(newEmail(), phoneNumber);
    }

    protected String signUp(String email, String phoneNumber) {
        SignUpResult[] result = new SignUpResult[1];
        com().addSignUpStatusListener(new CommunicationBase.SignUpStatusListener() {
            @Override
            public void signUpSuccessful(SignUpResult r) {
                result[0] = r;
            }

            @Override
            public void signUpFailed(SignUpResult r) {
                result[0] = r;
            }
        });
        com().signUp(email, phoneNumber, "GB", PASSWORD);
        waitFor(() -> result[0] != null);
        assertEquals(AuthenticatorResultStatus.SIGNUP_SUCCESSFUL, result[0].getStatus());
        return email;
    }

    /** Runs the main looper until the condition holds (requests run on a background thread). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end)
                fail("condition not reached in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The latest message the stub sent to an address (its outbox API). */
    static String outbox(String to) throws Exception {
        String response = stub("GET", "/stub/outbox?to=" + URLEncoder.encode(to, "UTF-8"));
        return NetworkUtil.getStringValueFromKeyJsonResponse("message", response);
    }

    /** The last run of digits in the latest message to an address: a code, pin or number. */
    static String codeSentTo(String to) throws Exception {
        Matcher matcher = Pattern.compile("(\\d+)(?!.*\\d)").matcher(outbox(to));
        if (!matcher.find())
            fail("no code sent to " + to);
        return matcher.group(1);
    }

    static void registerSim(String imsi, String phoneNumber) throws Exception {
        stub("POST", "/stub/carrier?imsi=" + imsi + "&phoneNumber=" + phoneNumber);
    }

    /** The second stub's address (BackendStubListener), which answers 401 to every token. */
    static String refusingServer() {
        URI base = URI.create(SettingsConstants.getBaseUrl());
        return base.getScheme() + "://" + base.getHost() + ":" + (base.getPort() + 1);
    }

    /** Points a helper's URL field at another address and gives back the one it had. */
    static String pointUrl(Class<?> helper, String field, String url) throws Exception {
        Field urlField = helper.getDeclaredField(field);
        urlField.setAccessible(true);
        String previous = (String) urlField.get(null);
        urlField.set(null, url);
        return previous;
    }

    private static String stub(String method, String path) throws Exception {
        HttpsURLConnection connection = method.equals("GET")
                ? NetworkUtil.getHttpGetURLConnection(SettingsConstants.getBaseUrl() + path)
                : NetworkUtil.getHttpPostURLConnectionForJson("{}", SettingsConstants.getBaseUrl() + path);
        assertEquals(200, connection.getResponseCode());
        return NetworkUtil.readResponse(connection);
    }
}
