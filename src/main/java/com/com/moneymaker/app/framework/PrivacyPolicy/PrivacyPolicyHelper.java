/*
 * Downloads a privacy policy or terms page with an unauthenticated GET; both share one routine
 * that differs only in its URL. The country code and app behaviour go into the query string, the
 * status code picks the outcome, and the body's "content" text or its error "code" fills the
 * response.
 */
package com.com.moneymaker.app.framework.PrivacyPolicy;

import android.content.Context;
import android.util.Log;

import com.com.moneymaker.app.framework.NetworkUtil;
import com.com.moneymaker.app.framework.StatusMessageUtil;
import com.com.moneymaker.app.framework.Util.SettingsConstants;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Fetches the privacy policy or the terms and conditions of a country before login.
 */
public class PrivacyPolicyHelper {
    /**
     * Both URLs are fixed when the class loads, from the public base URL rather than the
     * authenticated one.
     */
    private static String _privacyPolicyUrlString = SettingsConstants.getBasePublicUrl() + "/v2/privacyPolicy";
    private static String _termsAndConditionsUrlString = SettingsConstants.getBasePublicUrl() + "/v2/termsAndConditions";

    public static PrivacyPolicyResponse getPrivacyPolicy(Context context, String countryCode, int appBehaviour) {
        return getContent(_privacyPolicyUrlString, countryCode, appBehaviour);
    }

    public static PrivacyPolicyResponse getTermsAndConditions(Context context, String countryCode, int appBehaviour) {
        return getContent(_termsAndConditionsUrlString, countryCode, appBehaviour);
    }

    private static PrivacyPolicyResponse getContent(String urlString, String countryCode, int appBehaviour) {
        try {
            // For example, country code GB and behaviour 1 give
            // "...?countryCode=GB&appBehaviour=1"; the country code is inserted as given.
            String url = String.format("%s?countryCode=%s&appBehaviour=%d", urlString, countryCode, appBehaviour);
            HttpsURLConnection urlConnection = NetworkUtil.getHttpGetURLConnection(url);
            int responseCode = urlConnection.getResponseCode();
            Log.i("PrivacyPolicyHelper", String.format("Policy content action. Status Code: %d", responseCode));
            // Read before the status is checked, so one call serves both the content and the error
            // code.
            String response = NetworkUtil.readResponse(urlConnection);

            // A 200 whose body lacks "content" or is not JSON still reports SUCCESS, with null
            // content.
            if (responseCode == HttpsURLConnection.HTTP_OK)
                return new PrivacyPolicyResponse(PrivacyPolicyStatus.SUCCESS, NetworkUtil.getStringValueFromKeyJsonResponse("content", response));
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                return new PrivacyPolicyResponse(PrivacyPolicyStatus.UNAUTHORIZED, null);
            // Every other status, other 2xx and 3xx included, is critical; an unknown code leaves
            // the content null.
            return new PrivacyPolicyResponse(PrivacyPolicyStatus.FAILED_DUE_TO_CRITICAL_ERROR,
                    StatusMessageUtil.getStatusCode(NetworkUtil.getIntegerValueFromKeyJsonResponse("code", response)));
        } catch (IOException e) {
            e.printStackTrace();
            return new PrivacyPolicyResponse(PrivacyPolicyStatus.FAILED_DUE_TO_CRITICAL_ERROR, "Internal server error occurred.");
        }
    }
}
