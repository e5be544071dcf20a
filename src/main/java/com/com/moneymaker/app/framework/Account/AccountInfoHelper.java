/*
 * Wraps three authenticated account endpoints in blocking static calls: profile read, profile
 * update and referral activity. CommunicationBase runs them on its worker thread with
 * loginRetryTimes of 0. Each call opens a connection with the access token through NetworkUtil,
 * logs the status code, reads the body and then branches on 200, 401 or anything else. The profile
 * calls turn every outcome into a UserProfileUpdateResult. The activity call reports no errors and
 * instead returns an ActivityData whose figures are null.
 */
package com.com.moneymaker.app.framework.Account;

import android.content.Context;
import android.util.Log;

import com.com.moneymaker.app.framework.ActivityData;
import com.com.moneymaker.app.framework.Login.AuthenticatorResultStatus;
import com.com.moneymaker.app.framework.Login.LoginHelper;
import com.com.moneymaker.app.framework.Login.LoginResult;
import com.com.moneymaker.app.framework.NetworkUtil;
import com.com.moneymaker.app.framework.StatusMessageUtil;
import com.com.moneymaker.app.framework.UserProfile;
import com.com.moneymaker.app.framework.Util.SettingsConstants;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and updates the signed-in user's account. On HTTP 401 a call runs
 * LoginHelper.backgroundLogin and, if that succeeds, calls itself again once with the new tokens;
 * an invalid session or a 401 on the retry gives UNAUTHORIZED, a failed background login a critical
 * error.
 */
public class AccountInfoHelper {
    /**
     * These URLs are computed once, when the class is loaded, from SettingsConstants'
     * authenticated base. A later change to that base does not reach these three strings.
     */
    private static String _userProfileUrlString = SettingsConstants.getBaseAuthenticatedUrl() + "/v2/userProfile";
    private static String _updateUserProfileUrlString = SettingsConstants.getBaseAuthenticatedUrl() + "/v2/updateUserProfile";
    private static String _activityDataUrlString = SettingsConstants.getBaseAuthenticatedUrl() + "/v2/activityData";

    /**
     * Reads the current profile. loginRetryTimes counts the refresh rounds already made: callers
     * pass 0 and the recursive call passes 1, so one call makes at most one background login.
     */
    public static UserProfileUpdateResult getUserProfileInfo(Context context, String accessToken, String refreshToken, int loginRetryTimes) {
        try {
            HttpsURLConnection urlConnection = NetworkUtil.getHttpGetURLConnection(accessToken, _userProfileUrlString);
            int responseCode = urlConnection.getResponseCode();
            Log.i("AccountInfoHelper", String.format("User profile action. Status Code: %d", responseCode));
            // The body is read before the status branches, so it is available both to
            // UserProfile.fromJson on 200 and to failed() for the server's error code.
            String response = NetworkUtil.readResponse(urlConnection);

            if (responseCode == HttpsURLConnection.HTTP_OK)
                return new UserProfileUpdateResult(UserProfileUpdateStatus.SUCCESS, UserProfile.fromJson(response), null, false);
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // A 401 after a refresh means the fresh tokens were refused too. Stopping here is
                // what ends the recursion; without this check it would log in again on every 401.
                if (loginRetryTimes > 0)
                    return new UserProfileUpdateResult(UserProfileUpdateStatus.UNAUTHORIZED, null, null, false);
                // The new token pair is passed to the recursive call directly from the login
                // result rather than read back from storage.
                LoginResult loginResult = LoginHelper.backgroundLogin(context, refreshToken);
                if (loginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL)
                    return getUserProfileInfo(context, loginResult.getAccessToken(), loginResult.getRefreshToken(), loginRetryTimes + 1);
                // A login that fails for any reason other than the critical error is reported as
                // UNAUTHORIZED, carrying the login's own status message.
                return new UserProfileUpdateResult(loginResult.getStatus() == AuthenticatorResultStatus.FAILED_DUE_TO_CRITICAL_ERROR
                        ? UserProfileUpdateStatus.FAILED_DUE_TO_CRITICAL_ERROR : UserProfileUpdateStatus.UNAUTHORIZED, null, loginResult.getStatusMessage(), false);
            }
            // Any other status, such as 400 or 500, becomes a critical error with a message looked
            // up from the body's code field.
            return failed(response);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // Network failures and JSON errors end here, and this fixed message replaces whatever
            // the exception said.
            return new UserProfileUpdateResult(UserProfileUpdateStatus.FAILED_DUE_TO_CRITICAL_ERROR, null, "Internal server error occurred.", false);
        }
    }

    /**
     * Changes the user name, phone number and region. The answer carries the new profile and
     * whether the user must log in again (a changed user name ends the session).
     */
    public static UserProfileUpdateResult updateUserProfileInfo(Context context, String accessToken, String refreshToken, String oldUserName, String oldPhoneNumber,
                                                                String newUserName, String newPhoneNumber, String regionCode, int loginRetryTimes) {
        try {
            JSONObject jObject = new JSONObject();
            // JSONObject.put with a null value removes the key, so a null old phone number, for
            // example, is left out of the body entirely.
            jObject.put("oldUserName", oldUserName);
            jObject.put("oldPhoneNumber", oldPhoneNumber);
            jObject.put("userName", newUserName);
            jObject.put("phoneNumber", newPhoneNumber);
            jObject.put("regionCode", regionCode);

            HttpsURLConnection urlConnection = NetworkUtil.getHttpPostURLConnectionForJson(accessToken, jObject.toString(), _updateUserProfileUrlString);
            int responseCode = urlConnection.getResponseCode();
            Log.i("AccountInfoHelper", String.format("Update user profile action. Status Code: %d", responseCode));
            String response = NetworkUtil.readResponse(urlConnection);

            // The profile and the reloginRequired flag are both parsed from the same 200 body.
            if (responseCode == HttpsURLConnection.HTTP_OK)
                return new UserProfileUpdateResult(UserProfileUpdateStatus.SUCCESS, UserProfile.fromJson(response), null,
                        NetworkUtil.getBooleanValueFromKeyJsonResponse("reloginRequired", response));
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                if (loginRetryTimes > 0)
                    return new UserProfileUpdateResult(UserProfileUpdateStatus.UNAUTHORIZED, null, null, false);
                LoginResult loginResult = LoginHelper.backgroundLogin(context, refreshToken);
                // The retry rebuilds and resends the whole request with the fresh tokens. As in
                // getUserProfileInfo, a second 401 stops with UNAUTHORIZED.
                if (loginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL)
                    return updateUserProfileInfo(context, loginResult.getAccessToken(), loginResult.getRefreshToken(), oldUserName, oldPhoneNumber,
                            newUserName, newPhoneNumber, regionCode, loginRetryTimes + 1);
                return new UserProfileUpdateResult(loginResult.getStatus() == AuthenticatorResultStatus.FAILED_DUE_TO_CRITICAL_ERROR
                        ? UserProfileUpdateStatus.FAILED_DUE_TO_CRITICAL_ERROR : UserProfileUpdateStatus.UNAUTHORIZED, null, loginResult.getStatusMessage(), false);
            }
            return failed(response);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return new UserProfileUpdateResult(UserProfileUpdateStatus.FAILED_DUE_TO_CRITICAL_ERROR, null, "Internal server error occurred.", false);
        }
    }

    /** The referral figures; both are null when they could not be read. */
    public static ActivityData getActivityData(Context context, String accessToken, String refreshToken, int loginRetryTimes) {
        try {
            HttpsURLConnection urlConnection = NetworkUtil.getHttpGetURLConnection(accessToken, _activityDataUrlString);
            int responseCode = urlConnection.getResponseCode();
            Log.i("AccountInfoHelper", String.format("Activity data action. Status Code: %d", responseCode));
            String response = NetworkUtil.readResponse(urlConnection);

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                // referralIncome is read as text and parsed with Float.valueOf, so "12.5" gives
                // 12.5f. Text that is not a number throws NumberFormatException, which is caught
                // below and gives both figures null.
                String income = NetworkUtil.getStringValueFromKeyJsonResponse("referralIncome", response);
                return new ActivityData(NetworkUtil.getIntegerValueFromKeyJsonResponse("referralCount", response),
                        income == null ? null : Float.valueOf(income));
            }
            // Unlike the profile calls, a 401 on the retry, a failed background login and every
            // non-200 status all fall through to the empty result, so callers cannot tell these
            // causes apart.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && loginRetryTimes < 1) {
                LoginResult loginResult = LoginHelper.backgroundLogin(context, refreshToken);
                if (loginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL)
                    return getActivityData(context, loginResult.getAccessToken(), loginResult.getRefreshToken(), loginRetryTimes + 1);
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        // Reached on every path except a 200 or a successful retry.
        return new ActivityData(null, null);
    }

    /**
     * Used for every status other than 200 and 401. It maps the body's numeric code field to a
     * display message through StatusMessageUtil.
     */
    private static UserProfileUpdateResult failed(String response) {
        String statusMessage = StatusMessageUtil.getStatusCode(NetworkUtil.getIntegerValueFromKeyJsonResponse("code", response));
        return new UserProfileUpdateResult(UserProfileUpdateStatus.FAILED_DUE_TO_CRITICAL_ERROR, null, statusMessage, false);
    }
}
