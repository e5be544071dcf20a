/*
 * Adds a phone number to an account with an authenticated JSON POST and turns the HTTP answer into
 * a GeneralUpdateResult. NetworkUtil writes the body and the bearer token, the status code picks
 * the outcome, and only an error status has its body read, so its numeric "code" can become a user
 * message.
 */
package com.com.moneymaker.app.framework.General;

import android.content.Context;
import android.util.Log;

import com.com.moneymaker.app.framework.NetworkUtil;
import com.com.moneymaker.app.framework.StatusMessageUtil;
import com.com.moneymaker.app.framework.Util.SettingsConstants;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralMessageHelper {
    private static String _addPhoneNumberUrlString = SettingsConstants.getBaseAuthenticatedUrl() + "/v2/addPhoneNumber";

    /**
     * Registers a phone number under the user's account, so that the number is known as one of
     * the account's numbers.
     */
    public static GeneralUpdateResult addPhoneNumber(Context context, String accessToken, String refreshToken, String userName, String phoneNumber, int appType, int appBehaviour) {
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("userName", userName);
            jObject.put("phoneNumber", phoneNumber);
            jObject.put("appType", appType);
            jObject.put("appBehaviour", appBehaviour);

            HttpsURLConnection urlConnection = NetworkUtil.getHttpPostURLConnectionForJson(accessToken, jObject.toString(), _addPhoneNumberUrlString);
            int responseCode = urlConnection.getResponseCode();
            Log.i("GeneralMessageHelper", String.format("Add phone number action. Status Code: %d", responseCode));

            // Only 200 counts as success, with an empty message and the body left unread; a 201 or
            // 204 falls through to the transient branch.
            if (responseCode == HttpsURLConnection.HTTP_OK)
                return new GeneralUpdateResult(GeneralUpdateStatus.SUCCESS, "");
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                return new GeneralUpdateResult(GeneralUpdateStatus.UNAUTHORIZED, null);
            // Any other status, such as 400 or 500, reads the error body; an unknown or missing
            // "code" gives a null message alongside FAILED_DUE_TO_TRANSIENT_ERROR.
            String response = NetworkUtil.readResponse(urlConnection);
            return new GeneralUpdateResult(GeneralUpdateStatus.FAILED_DUE_TO_TRANSIENT_ERROR,
                    StatusMessageUtil.getStatusCode(NetworkUtil.getIntegerValueFromKeyJsonResponse("code", response)));
        } catch (IOException | JSONException e) {
            // Network failures and timeouts end here as critical, unlike error statuses from the
            // server.
            e.printStackTrace();
            return new GeneralUpdateResult(GeneralUpdateStatus.FAILED_DUE_TO_CRITICAL_ERROR, "Internal server error occurred");
        }
    }
}
