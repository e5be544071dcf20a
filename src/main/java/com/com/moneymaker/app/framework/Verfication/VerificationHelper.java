/*
 * Wraps the backend verification calls, each as one static method that builds an optional JSON
 * body, opens an HTTPS connection through NetworkUtil with the caller's access token, and maps the
 * HTTP status onto a VerificationStatus in the returned VerificationResult. Every method reads the
 * status code first and then takes one of three branches. On success some methods parse the body
 * into a positional metadata array and write to local storage. On 401 a background login supplies
 * fresh tokens for one nested repeat. On any other code the error body's "code" field is turned
 * into a message. A caller that passes loginRetryTimes of 1 or more gets no nested retry at all.
 */
package com.com.moneymaker.app.framework.Verfication;

import android.content.Context;
import android.util.Log;

import com.com.moneymaker.app.framework.AppUtil;
import com.com.moneymaker.app.framework.General.GeneralMessageHelper;
import com.com.moneymaker.app.framework.Logging.Logger;
import com.com.moneymaker.app.framework.Login.AuthenticatorResultStatus;
import com.com.moneymaker.app.framework.Login.LoginHelper;
import com.com.moneymaker.app.framework.Login.LoginResult;
import com.com.moneymaker.app.framework.NetworkUtil;
import com.com.moneymaker.app.framework.StatusMessageUtil;
import com.com.moneymaker.app.framework.StorageHelper;
import com.com.moneymaker.app.framework.StorageSqlHelper;
import com.com.moneymaker.app.framework.Util.ExtraKeys;
import com.com.moneymaker.app.framework.Util.SettingsConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the email, referral code and phone number verification calls. Each method
 * returns a VerificationResult whose status starts as a failure value, so a caught exception
 * returns that failure unchanged. Every method blocks on HTTPS I/O and must be called off the
 * Android main thread. On HTTP 401 each method runs LoginHelper.backgroundLogin and, if that
 * succeeds, calls itself again once with the new tokens; a 401 on that retry gives UNAUTHORIZED.
 */
public class VerificationHelper {
    /**
     * These URLs are built once, when the class is loaded. A base URL that SettingsConstants
     * returns later is not reflected in these fields.
     */
    private static String _emailVerificationInitUrl = SettingsConstants.getBaseAuthenticatedUrl() + "/v2/initVerifyEmail";
    /**
     * Each path below is appended to the same authenticated base string, so all ten endpoints
     * share one host and scheme and differ only in their path suffix.
     */
    private static String _emailVerificationUrl = SettingsConstants.getBaseAuthenticatedUrl() + "/v2/confirmEmail";
    private static String _phoneNumberVerificationInitUrl = SettingsConstants.getBaseAuthenticatedUrl() + "/v2/initVerifyPhoneNumber";
    private static String _phoneNumberConfirmUrl = SettingsConstants.getBaseAuthenticatedUrl() + "/v2/confirmPhoneNumber";
    private static String _phoneNumberConfirmImsiCheckMethodUrl = SettingsConstants.getBaseAuthenticatedUrl() + "/v2/confirmPhoneNumberImsiCheck";
    private static String _phoneNumberConfirmOutgoingCallNumberRequestUrl = SettingsConstants.getBaseAuthenticatedUrl() + "/v2/getCallingNumberForOutgoingCallVerification";
    /**
     * Only this path lacks the "/v2" segment, so the referral check goes to a different route
     * under the same base than every other call in this class.
     */
    private static String _referralCodeVerificationUrl = SettingsConstants.getBaseAuthenticatedUrl() + "/verifyReferralCode";
    private static String _phoneNumberVerificationSMSInitUrl = SettingsConstants.getBaseAuthenticatedUrl() + "/v2/initVerifyPhoneNumberViaSMS";
    private static String _phoneNumberConfirmSMSUrl = SettingsConstants.getBaseAuthenticatedUrl() + "/v2/confirmPhoneNumberViaSMS";
    /**
     * None of these fields is ever reassigned in this class, so the strings captured at class load
     * are the ones every request uses.
     */
    private static String _phoneNumberConfirmAutomaticMethodUrl = SettingsConstants.getBaseAuthenticatedUrl() + "/v2/confirmPhoneNumberAutomatic";


    /**
     * A GET with no request body. On 200 only the status code matters. Login and server failures
     * set a status message, while exceptions return VERIFICATION_INIT_FAILED with no message.
     */
    public static VerificationResult initEmailVerification(Context appContext, String accessToken, String refreshToken, int loginRetryTimes) {
        // A new result is built on every call, including each nested retry, so a retry never
        // shares or mutates the outer call's object; the outer one is simply replaced.
        VerificationResult result = new VerificationResult();
        result.setStatus(VerificationStatus.VERIFICATION_INIT_FAILED);

        try {
            // The connection carries whatever accessToken was passed in, so on the nested retry it
            // is the token returned by the background login rather than the caller's original one.
            HttpsURLConnection urlConnection = NetworkUtil.getHttpGetURLConnection(accessToken, _emailVerificationInitUrl);
            // getResponseCode sends the request and blocks until the status line arrives.
            // Connection and read failures surface here as IOException and fall through to the
            // catch below.
            int statusCode = urlConnection.getResponseCode();
            // Every status code, including 200, is logged before the branch, so the log shows the
            // raw code even when the outcome is later remapped to UNAUTHORIZED or a failure.
            Logger.i(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Email verification init task. Status Code: %d", statusCode));

            // Only 200 and 401 have their own branches; every other code, including other 2xx and
            // 3xx codes such as 201 or 204, falls to the default error handling below.
            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    // No response body is read on success, so whatever the server returns for the
                    // init call is discarded and the result carries no metadata.
                    result.setStatus(VerificationStatus.VERIFICATION_INIT_SUCCESS);
                    break;

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    // The background login runs on every 401, even when loginRetryTimes is already
                    // 1. For a first call with 0 that gets 401 and a successful login, the nested
                    // call runs with 1; if that one also gets 401, its login still runs, but 1 < 1
                    // is false, so it lands in the UNAUTHORIZED branch.
                    LoginResult loginResult = LoginHelper.backgroundLogin(appContext, refreshToken);
                    // Both conditions must hold for the retry: the retry budget is unused and the
                    // login actually produced new tokens. A failed login on the first attempt goes
                    // straight to the branches below without any nested call.
                    if (loginRetryTimes < 1 && loginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                        // After a successful login the whole request is sent again, once, with the
                        // new tokens, and the nested call's result replaces this one.
                        // loginRetryTimes goes up by one on each nested call. The same pattern
                        // repeats in every method below.
                        result = initEmailVerification(appContext, loginResult.getAccessToken(), loginResult.getRefreshToken(), loginRetryTimes + 1);
                    } else if (loginResult.getStatus() == AuthenticatorResultStatus.INVALID_SESSION_ID || loginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                        // INVALID_SESSION_ID, or a 401 again on the retry's new tokens, maps to
                        // UNAUTHORIZED. Any other login failure keeps the method's own failure
                        // status and passes on the login's status message.
                        result.setStatus(VerificationStatus.UNAUTHORIZED);
                    } else {
                        // Any login status other than LOGIN_SUCCESSFUL or INVALID_SESSION_ID ends
                        // here, with the init-failure status kept for this method.
                        result.setStatus(VerificationStatus.VERIFICATION_INIT_FAILED);
                        // The caller receives the login's own message here, not one derived from a
                        // server error code through StatusMessageUtil.
                        result.setStatusMessage(loginResult.getStatusMessage());
                    }
                    break;

                default:
                    // Any status other than 200 or 401 is treated as an error body. read() returns
                    // -1 at end of stream, so the loop collects the whole body one decoded UTF-8
                    // char at a time. Its "code" field is then turned into a message by
                    // StatusMessageUtil.
                    BufferedReader errorStreamReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "UTF-8"));
                    // The error body is gathered fully before parsing, since the "code" key lookup
                    // needs the complete JSON text.
                    StringBuilder response = new StringBuilder();
                    int ch;
                    while ((ch = errorStreamReader.read()) >= 0) {
                        response.append((char)ch);
                    }

                    // The value comes back boxed as an Integer and goes straight to
                    // StatusMessageUtil; the phone confirm methods further down also compare it,
                    // after checking it for null.
                    Integer errorCode = NetworkUtil.getIntegerValueFromKeyJsonResponse("code", response.toString());
                    // Whatever string StatusMessageUtil returns for this code becomes the message
                    // the caller sees, so changing that mapping changes what every error branch in
                    // this class reports.
                    String errorMessage = StatusMessageUtil.getStatusCode(errorCode);

                    result.setStatus(VerificationStatus.VERIFICATION_INIT_FAILED);
                    result.setStatusMessage(errorMessage);
                    // The server-derived message is logged alongside setting it, so the log and
                    // the returned result carry the same text.
                    Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while email verification init task. Reason: %s", errorMessage));
                    break;
            }

        }catch (IOException e) {
            // The stack trace and the Logger entry are the only effects of this handler; the
            // returned status stays at its initial VERIFICATION_INIT_FAILED and no message is set.
            e.printStackTrace();
            Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while email verification init task. Exception Type:%s, Reason: %s",  e.getClass().getSimpleName(), e.getMessage()));
        }

        // The returned object is either the one built at the top of this call or, after a
        // successful re-login on 401, the one returned by the nested call.
        return result;
    }

    /**
     * Sends the number, the previously confirmed number, the app instance key, the region and the
     * company version. On 200 only the status code is read, with no body parsed.
     */
    public static VerificationResult initPhoneNumberVerificationIncomingCallMethod(Context appContext, String accessToken, String refreshToken, String phoneNumber, String prevConfirmedPhoneNumber,String regionCode, int loginRetryTimes) {
        // Init methods use the VERIFICATION_INIT_* statuses, while the confirm methods below start
        // from VERIFICATION_FAILED and report VERIFICATION_SUCCESS, so callers tell the two phases
        // apart by status family.
        VerificationResult result = new VerificationResult();
        result.setStatus(VerificationStatus.VERIFICATION_INIT_FAILED);

        try {
            JSONObject postObject = new JSONObject();
            postObject.put("phoneNumber", phoneNumber);
            // With org.json, putting a null value removes the key instead of storing a JSON null,
            // so when there is no previous number the field is simply absent from the request
            // body.
            postObject.put("prevConfirmedPhoneNumber", prevConfirmedPhoneNumber);
            // The per-install unique key read from StorageHelper is sent under this key on every
            // phone request that includes it.
            postObject.put("mqqtKey",StorageHelper.getAppInstanceUniqueKey(appContext));
            postObject.put("regionCode", regionCode);
            // The company version from SettingsConstants is sent with the request; the confirm
            // methods later write the same value to storage once the server accepts the number.
            postObject.put("companyVersion",SettingsConstants.getCompanyVersion());
            // The body is the JSON text of postObject, built entirely before the connection is
            // opened, so a JSONException from put stops the method before any network traffic.
            HttpsURLConnection urlConnection = NetworkUtil.getHttpPostURLConnectionForJson(accessToken, postObject.toString(), _phoneNumberVerificationInitUrl);
            int statusCode = urlConnection.getResponseCode();
            Logger.i(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Phone number verification init task (Incoming call method). Status Code: %d", statusCode));

            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    // As with the email init, a 200 alone is enough; nothing from the body is kept
                    // and metadata stays unset.
                    result.setStatus(VerificationStatus.VERIFICATION_INIT_SUCCESS);
                    break;

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    LoginResult loginResult = LoginHelper.backgroundLogin(appContext, refreshToken);
                    if (loginRetryTimes < 1 && loginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                        // The phone number, previous number and region code are passed through
                        // unchanged, so the nested request body is rebuilt from the same values
                        // with only the token different.
                        result = initPhoneNumberVerificationIncomingCallMethod(appContext, loginResult.getAccessToken(), loginResult.getRefreshToken(), phoneNumber, prevConfirmedPhoneNumber ,regionCode, loginRetryTimes + 1);
                    } else if (loginResult.getStatus() == AuthenticatorResultStatus.INVALID_SESSION_ID || loginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                        result.setStatus(VerificationStatus.UNAUTHORIZED);
                    } else {
                        result.setStatus(VerificationStatus.VERIFICATION_INIT_FAILED);
                        result.setStatusMessage(loginResult.getStatusMessage());
                    }
                    break;

                default:
                    // The default branch treats the error stream as UTF-8 JSON with a numeric
                    // "code" field; the same reading loop appears in every method of this class.
                    BufferedReader errorStreamReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    int ch;
                    while ((ch = errorStreamReader.read()) >= 0) {
                        response.append((char)ch);
                    }

                    Integer errorCode = NetworkUtil.getIntegerValueFromKeyJsonResponse("code", response.toString());
                    String errorMessage = StatusMessageUtil.getStatusCode(errorCode);

                    // Every non-200, non-401 status gives the same init-failure status here; only
                    // the message varies with the server's code.
                    result.setStatus(VerificationStatus.VERIFICATION_INIT_FAILED);
                    result.setStatusMessage(errorMessage);
                    Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while phone number verification init task (Incoming call method). Reason: %s", errorMessage));
                    break;
            }

        }
        catch (IOException | JSONException e) {
            e.printStackTrace();
            Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while Phone number verification init task (Incoming call method). Exception Type:%s, Reason: %s",  e.getClass().getSimpleName(), e.getMessage()));
        }

        return result;
    }


    /**
     * Sends the emailed code to the confirm endpoint and distinguishes two success outcomes by
     * HTTP status, refreshing the login after either. A JSON build error and an I/O error are
     * caught separately but handled the same way.
     */
    public static VerificationResult verifyEmail(Context appContext, String accessToken, String refreshToken, String emailVerificationCode, int loginRetryTimes) {
        VerificationResult result = new VerificationResult();
        // Starting at VERIFICATION_FAILED means both exception handlers below return that status
        // with no message set.
        result.setStatus(VerificationStatus.VERIFICATION_FAILED);

        try {
            JSONObject emailConfirmationObject = new JSONObject();
            // The code is sent exactly as given, with no trimming or validation, so whatever the
            // caller collected is what the server checks.
            emailConfirmationObject.put("emailCode", emailVerificationCode);

            HttpsURLConnection urlConnection = NetworkUtil.getHttpPostURLConnectionForJson(accessToken, emailConfirmationObject.toString(), _emailVerificationUrl);
            int statusCode = urlConnection.getResponseCode();
            // This status line goes to android.util.Log directly rather than through Logger, so it
            // is written without the tag and category the other methods pass to Logger.
            Log.i("VerificationHelper", String.format("Email verification task. Status Code: %d", statusCode));

            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    // No response body is read on 200 or 202; the distinction between the two
                    // successes lives entirely in the status code.
                    result.setStatus(VerificationStatus.VERIFICATION_SUCCESS);
                    // A 200 and a 202 both count as verified; 202 maps to
                    // VERIFICATION_SUCCESS_BUT_NO_REWARDS_GRANTED. The login that follows either
                    // one is not checked, so the status does not depend on it.
                    LoginHelper.backgroundLogin(appContext, refreshToken);
                    break;

                // HTTP 202 is handled as its own case; without it, a 202 would fall into default
                // and be reported as VERIFICATION_FAILED.
                case HttpURLConnection.HTTP_ACCEPTED:
                    result.setStatus(VerificationStatus.VERIFICATION_SUCCESS_BUT_NO_REWARDS_GRANTED);
                    // The login here also runs with the caller's refresh token, which after a
                    // nested retry is the token obtained by that retry's own login.
                    LoginHelper.backgroundLogin(appContext, refreshToken);
                    break;

                 case HttpURLConnection.HTTP_UNAUTHORIZED:
                    // This 401 branch sets VERIFICATION_FAILED on a login failure, matching the
                    // initial status of this method rather than the init-failure status of the
                    // init methods.
                    LoginResult loginResult = LoginHelper.backgroundLogin(appContext, refreshToken);
                     if (loginRetryTimes < 1 && loginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                         // Only the code and new tokens are passed on; the nested call repeats the
                         // whole request and, on success, also runs its own background login.
                         result = verifyEmail(appContext, loginResult.getAccessToken(), loginResult.getRefreshToken(), emailVerificationCode, loginRetryTimes + 1);
                     } else if (loginResult.getStatus() == AuthenticatorResultStatus.INVALID_SESSION_ID || loginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                         result.setStatus(VerificationStatus.UNAUTHORIZED);
                     } else {
                         result.setStatus(VerificationStatus.VERIFICATION_FAILED);
                         result.setStatusMessage(loginResult.getStatusMessage());
                     }
                     break;

                default:
                    // A 4xx or 5xx other than 401 reaches here, and the error body is parsed
                    // exactly as in the init methods, with no special handling of any code.
                    BufferedReader errorStreamReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    int ch;
                    while ((ch = errorStreamReader.read()) >= 0) {
                        response.append((char)ch);
                    }

                    Integer errorCode = NetworkUtil.getIntegerValueFromKeyJsonResponse("code", response.toString());
                    String errorMessage = StatusMessageUtil.getStatusCode(errorCode);

                    // The email flow has no mismatch status; every server error code, whatever its
                    // value, becomes VERIFICATION_FAILED with its mapped message.
                    result.setStatus(VerificationStatus.VERIFICATION_FAILED);
                    result.setStatusMessage(errorMessage);
                    Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while Email verification task.. Reason: %s", errorMessage));
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while Email verification task. Exception Type:%s, Reason: %s",  e.getClass().getSimpleName(), e.getMessage()));
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while Email verification task. Exception Type:%s, Reason: %s",  e.getClass().getSimpleName(), e.getMessage()));
        }
        // The result is returned whether or not an exception was caught, since the catch blocks do
        // not rethrow.
        return result;
    }


    /**
     * Parameter order differs from most methods here: referralCode comes before accessToken and
     * refreshToken. The nested call on 401 must keep this order.
     */
    public static VerificationResult referralCodeVerification(Context appContext, String referralCode, String accessToken, String refreshToken, int loginRetryTimes) {
        // Referral verification starts at VERIFICATION_FAILED, so a 200 with a false "verified"
        // flag and a thrown exception both end in that same status.
        VerificationResult result = new VerificationResult();
        result.setStatus(VerificationStatus.VERIFICATION_FAILED);

        try {
            JSONObject postObject = new JSONObject();
            // The referral code is sent under "parentReferralCode", and the same key is read back
            // from the success body into the metadata.
            postObject.put("parentReferralCode", referralCode);
            // Only the code itself is posted; unlike the phone methods, no app, device or region
            // keys are added to this request.
            HttpsURLConnection urlConnection = NetworkUtil.getHttpPostURLConnectionForJson(accessToken, postObject.toString(), _referralCodeVerificationUrl);
            int statusCode = urlConnection.getResponseCode();
            Logger.i(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Referral code verification task. Status Code: %d", statusCode));

            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    // On 200 the body is read from getInputStream, while the default branch reads
                    // getErrorStream; the two streams are not interchangeable for a given status.
                    BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    int ch;
                    while ((ch = inputStreamReader.read()) >= 0) {
                        response.append((char)ch);
                    }

                    // A 200 response alone is not success here; the body's "verified" flag
                    // decides. When the flag is false, the server's own "statusMessage" is passed
                    // on and the status stays VERIFICATION_FAILED.
                    boolean isVerified = NetworkUtil.getBooleanValueFromKeyJsonResponse("verified", response.toString());
                    if (isVerified) {
                        // A single-element array holding the referral code as echoed back by the
                        // server.
                        result.setMetadata(new Object[] {NetworkUtil.getStringValueFromKeyJsonResponse("parentReferralCode", response.toString())});
                        result.setStatus(VerificationStatus.VERIFICATION_SUCCESS);
                        // The result of this login is not checked. VERIFICATION_SUCCESS stands
                        // even if the login fails.
                        LoginHelper.backgroundLogin(appContext, refreshToken);
                    } else {
                        // When "verified" is false the server's own "statusMessage" is passed on
                        // as is, not mapped through StatusMessageUtil.
                        result.setStatusMessage(NetworkUtil.getStringValueFromKeyJsonResponse("statusMessage", response.toString()));
                        result.setStatus(VerificationStatus.VERIFICATION_FAILED);
                    }
                    break;

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    // The 401 handling matches the other methods, but note the nested call below
                    // passes the referral code in its second position, before the new tokens.
                    LoginResult loginResult = LoginHelper.backgroundLogin(appContext, refreshToken);
                    if (loginRetryTimes < 1 && loginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                        // Argument order matters here: the new tokens go in the third and fourth
                        // positions, and swapping them with the referral code would send a token
                        // as the code.
                        result = referralCodeVerification(appContext, referralCode, loginResult.getAccessToken(), loginResult.getRefreshToken(), loginRetryTimes + 1);
                    } else if (loginResult.getStatus() == AuthenticatorResultStatus.INVALID_SESSION_ID || loginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                        result.setStatus(VerificationStatus.UNAUTHORIZED);
                    } else {
                        result.setStatus(VerificationStatus.VERIFICATION_FAILED);
                        result.setStatusMessage(loginResult.getStatusMessage());
                    }
                    break;

                default:
                    // The error reader and its buffer use distinct names from the success branch
                    // because both branches declare locals in the same switch scope.
                    BufferedReader errorStreamReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "UTF-8"));
                    StringBuilder errResponse = new StringBuilder();
                    int erCh;
                    while ((erCh = errorStreamReader.read()) >= 0) {
                        errResponse.append((char)erCh);
                    }

                    // A non-200, non-401 response is mapped only through the numeric code; any
                    // "statusMessage" in the error body is ignored here.
                    Integer errorCode = NetworkUtil.getIntegerValueFromKeyJsonResponse("code", errResponse.toString());
                    String errorMessage = StatusMessageUtil.getStatusCode(errorCode);

                    result.setStatus(VerificationStatus.VERIFICATION_FAILED);
                    result.setStatusMessage(errorMessage);
                    Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while Referral code verification task.. Reason: %s", errorMessage));
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Unlike most methods here, an I/O or JSON failure sets a fixed status message. The
            // status stays VERIFICATION_FAILED.
            result.setStatusMessage("Server error occurred during referral code verification");
            Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while Referral code verification task. Exception Type:%s, Reason: %s",  e.getClass().getSimpleName(), e.getMessage()));
        }catch (JSONException e) {
            e.printStackTrace();
            result.setStatusMessage("Server error occurred during referral code verification");
            Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while Referral code verification task. Exception Type:%s, Reason: %s",  e.getClass().getSimpleName(), e.getMessage()));
        }
        // A successful re-login path returns the nested call's result, whose metadata and message
        // come only from that nested request.
        return result;
    }


    /**
     * Sends the calling number, the phone number, the region and the arrived-call count for the
     * server to confirm. The JSON keys, including "mqqtKey", are sent exactly as written and must
     * match the server's field names.
     */
    public static VerificationResult verifyPhoneNumber(Context appContext, String accessToken, String refreshToken, String callingNumber, String phoneNumber, String regionCode, int verificationCallArrivedCount, int loginRetryTimes) {
        VerificationResult result = new VerificationResult();
        // This method is the only one in the class, besides verifyPhoneNumberSMS, that can also
        // end in VERIFICATION_MISMATCH or the two FAILED_DUE_TO_* statuses.
        result.setStatus(VerificationStatus.VERIFICATION_FAILED);

        try {
            JSONObject postObject = new JSONObject();
            // The calling number is sent alongside the user's number, and the same calling number
            // is stored locally after a successful confirm.
            postObject.put("callingNumber", callingNumber);
            postObject.put("phoneNumber", phoneNumber);
            // smsEnabled is always sent as true by the phone methods in this class.
            postObject.put("smsEnabled",true);
            postObject.put("mqqtKey",StorageHelper.getAppInstanceUniqueKey(appContext));
            postObject.put("regionCode",regionCode);
            // The app key here is read from StorageHelper, while the IMSI and outgoing-call
            // methods read it from AppUtil instead.
            postObject.put("appKey", StorageHelper.getAppKey(appContext));
            // The device key comes from AppUtil in every phone method that sends it.
            postObject.put("deviceKey", AppUtil.getDeviceKey(appContext));
            postObject.put("companyVersion", SettingsConstants.getCompanyVersion());
            // The app type from SettingsConstants is sent here and is also passed to the number
            // registration on success.
            postObject.put("appType", SettingsConstants.getAppType(appContext));
            // The arrived-call count is sent as given by the caller; this method does not read the
            // stored count itself, it only resets it on success.
            postObject.put("verificationCallArrivedCount", verificationCallArrivedCount);
            // All ten fields are put before the connection is made, so a JSON failure prevents the
            // request entirely and ends in the JSONException handler.
            HttpsURLConnection urlConnection = NetworkUtil.getHttpPostURLConnectionForJson(accessToken, postObject.toString(), _phoneNumberConfirmUrl);
            int statusCode = urlConnection.getResponseCode();
            Logger.i(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Phone Number verification task (Incoming call method). Status Code: %d", statusCode));

            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    // The success body must be read before metadata can be filled, since both keys
                    // are looked up in the same response text.
                    BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    int ch;
                    while ((ch = inputStreamReader.read()) >= 0) {
                        response.append((char)ch);
                    }
                    // The key lookups run on the whole body text; the region code comes from the
                    // server's "countryCode" field, not from the regionCode that was sent.
                    String phoneNumberKey = NetworkUtil.getStringValueFromKeyJsonResponse("phoneNumberKey", response.toString());
                    String newRegionCode = NetworkUtil.getStringValueFromKeyJsonResponse("countryCode", response.toString());
                    // Metadata layout for the phone methods: index 0 holds the region code the
                    // server returns under "countryCode", index 1 holds the phone number key, and
                    // index 2 is always null. Callers read it by position, so keep the same order
                    // in every phone method.
                    result.setMetadata(new Object[] {newRegionCode, phoneNumberKey, null});
                    // The status is set before the local writes below, so if any of them throws an
                    // IOException, the catch replaces VERIFICATION_SUCCESS with a FAILED_DUE_TO_*
                    // status.
                    result.setStatus(VerificationStatus.VERIFICATION_SUCCESS);

                        // Order on success: store the company version, register the number through
                        // GeneralMessageHelper when app behaviour is 0, log in again and store the
                        // returned profile only if that login succeeds, record the calling number
                        // with the recent-call expiry, then reset the stored arrived-call count.
                        // The count is reset only on this path, so failed or unauthorized attempts
                        // leave it as it was.
                        StorageHelper.writeCompanyVersion(appContext, SettingsConstants.getCompanyVersion());

                    if (StorageHelper.getAppBehaviour(appContext) == 0) {
                        // The registration uses this call's tokens, not the ones from the
                        // background login that follows, and its result is not checked, so a
                        // failed registration does not change the status.
                        GeneralMessageHelper.addPhoneNumber(appContext, accessToken, refreshToken, StorageHelper.getUserName(appContext), phoneNumber, SettingsConstants.getAppType(appContext),0);
                    }

                    // The refresh token used here is the one this call received, so after a nested
                    // retry it is the token from the retry's login.
                    LoginResult loginResult = LoginHelper.backgroundLogin(appContext, refreshToken);
                    if (loginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                        // The stored profile is updated only on LOGIN_SUCCESSFUL; any other login
                        // outcome leaves the previously stored profile in place.
                        StorageHelper.writeUserProfile(appContext, loginResult.getUserProfile());
                    }

                    // The calling number is stored with the expiry constant from ExtraKeys, so a
                    // later call from that number can be matched against recent numbers until it
                    // expires.
                    StorageSqlHelper.addToRecentPhoneNumbers(appContext, callingNumber, ExtraKeys.RECENT_CALL_ON_CLI_EXPIRE_TIME_IN_SECONDS);
                    StorageHelper.resetVerificationCallArrivedCount(appContext);
                    break;

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                            // The separate name is needed because loginResult is already declared
                            // in the 200 branch of the same switch scope.
                            LoginResult anotherLoginResult = LoginHelper.backgroundLogin(appContext, refreshToken);
                            if (loginRetryTimes < 1 && anotherLoginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                                // Every argument, including the arrived-call count, is passed
                                // through unchanged, so the nested request sends the same count as
                                // the first one.
                                result = verifyPhoneNumber(appContext, anotherLoginResult.getAccessToken(), anotherLoginResult.getRefreshToken(), callingNumber, phoneNumber, regionCode, verificationCallArrivedCount, loginRetryTimes + 1);
                            } else if (anotherLoginResult.getStatus() == AuthenticatorResultStatus.INVALID_SESSION_ID || anotherLoginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                                result.setStatus(VerificationStatus.UNAUTHORIZED);
                            } else {
                                result.setStatus(VerificationStatus.VERIFICATION_FAILED);
                                result.setStatusMessage(anotherLoginResult.getStatusMessage());
                            }
                    break;

                default:
                    // Errors are read and mapped exactly as in the other methods, with the
                    // mismatch check added below.
                    BufferedReader errorStreamReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "UTF-8"));
                    StringBuilder errResponse = new StringBuilder();
                    int erCh;
                    while ((erCh = errorStreamReader.read()) >= 0) {
                        errResponse.append((char)erCh);
                    }

                    Integer errorCode = NetworkUtil.getIntegerValueFromKeyJsonResponse("code", errResponse.toString());
                    String errorMessage = StatusMessageUtil.getStatusCode(errorCode);

                    // Only server codes 2002 and 2003 yield VERIFICATION_MISMATCH. Any other code
                    // yields VERIFICATION_FAILED. The message from StatusMessageUtil is attached
                    // either way.
                    if (errorCode != null && (errorCode == 2002 || errorCode == 2003)) {
                        result.setStatus(VerificationStatus.VERIFICATION_MISMATCH);
                    } else {
                        result.setStatus(VerificationStatus.VERIFICATION_FAILED);
                    }

                    // The mapped message is attached for both VERIFICATION_MISMATCH and
                    // VERIFICATION_FAILED.
                    result.setStatusMessage(errorMessage);
                    Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while verifying phone number. Reason: %s", errorMessage));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while verifying phone number. ExceptionType: %s, Reason: %s",  e.getClass().getSimpleName(), e.getMessage()));
            result.setStatus(VerificationStatus.FAILED_DUE_TO_CRITICAL_ERROR);
        }
        catch(UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while verifying phone number. ExceptionType: %s, Reason: %s",  e.getClass().getSimpleName(), e.getMessage()));
            result.setStatus(VerificationStatus.FAILED_DUE_TO_CRITICAL_ERROR);
        }
        catch(IOException e) {
            e.printStackTrace();
            Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while verifying phone number. ExceptionType: %s, Reason: %s",  e.getClass().getSimpleName(), e.getMessage()));
            // Only a ConnectException, meaning no connection to the server could be made, yields
            // FAILED_DUE_TO_TRANSIENT_ERROR. Every other I/O failure, including a read timeout or
            // a broken stream, yields FAILED_DUE_TO_CRITICAL_ERROR.
            if (e instanceof ConnectException) {
                result.setStatus(VerificationStatus.FAILED_DUE_TO_TRANSIENT_ERROR);
            } else {
                result.setStatus(VerificationStatus.FAILED_DUE_TO_CRITICAL_ERROR);
            }
        }
        // Callers get one of the success, mismatch, failure, unauthorized or FAILED_DUE_TO_*
        // statuses, with metadata set only on the 200 path.
        return result;
    }


    /**
     * accessToken and refreshToken come after phoneNumber and imsiList here. The nested call on
     * 401 keeps that order.
     */
    public static VerificationResult verifyPhoneNumberImsiCheckMethod(Context appContext, String phoneNumber, List<String> imsiList, String accessToken, String refreshToken, int loginRetryTimes) {
        VerificationResult result = new VerificationResult();
        // Every exception handler in this method leaves this status as is, so it is also the
        // result for network and JSON failures.
        result.setStatus(VerificationStatus.VERIFICATION_FAILED);

        try {
            // Every entry is followed by a comma, including the last. For ["a", "b"] the buffer
            // becomes "a,b,", and an empty list gives an empty string.
            StringBuffer imsiString = new StringBuffer();
            // A null list entry would be appended as the text "null," by string concatenation, and
            // a null list would throw before any request is made.
            for (String imsi : imsiList) {
                imsiString.append(imsi + ",");
            }
            JSONObject postObject = new JSONObject();
            // JSONObject writes this buffer through its toString() value, so the server receives
            // one comma-separated string, not a JSON array.
            postObject.put("imsiList", imsiString);
            // Like every phone method in this class that sends smsEnabled, the value is hard-coded
            // rather than taken from a parameter.
            postObject.put("smsEnabled",true);
            postObject.put("companyVersion",SettingsConstants.getCompanyVersion());
            // The app key here comes from AppUtil, unlike verifyPhoneNumber, which reads it from
            // StorageHelper.
            postObject.put("appKey", AppUtil.getAppKey(appContext));
            postObject.put("deviceKey", AppUtil.getDeviceKey(appContext));
            // The request goes to the IMSI check endpoint; its body holds only the delimited
            // identifiers and the app, device and version fields.
            HttpsURLConnection urlConnection = NetworkUtil.getHttpPostURLConnectionForJson(accessToken, postObject.toString(), _phoneNumberConfirmImsiCheckMethodUrl);
            int statusCode = urlConnection.getResponseCode();
            Logger.i(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Phone Number verification task(IMSI check method). Status Code: %d", statusCode));

            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    // The success body carries the same "phoneNumberKey" and "countryCode" keys as
                    // the other phone confirm endpoints.
                    BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    int ch;
                    while ((ch = inputStreamReader.read()) >= 0) {
                        response.append((char)ch);
                    }
                    String phoneNumberKey = NetworkUtil.getStringValueFromKeyJsonResponse("phoneNumberKey", response.toString());
                    String newRegionCode = NetworkUtil.getStringValueFromKeyJsonResponse("countryCode", response.toString());
                    // Same three-slot layout as verifyPhoneNumber: region code at 0, phone number
                    // key at 1, and null at 2.
                    result.setMetadata(new Object[] {newRegionCode, phoneNumberKey, null});
                    result.setStatus(VerificationStatus.VERIFICATION_SUCCESS);

                    // The result of this login is not checked, and unlike the other phone methods
                    // no profile or company version is stored on success.
                    LoginHelper.backgroundLogin(appContext, refreshToken);
                    break;

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                            // As elsewhere, the login runs on every 401; only the retry count and
                            // login status decide between retrying and giving up.
                            LoginResult loginResult = LoginHelper.backgroundLogin(appContext, refreshToken);
                            if (loginRetryTimes < 1 && loginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                                // The nested call passes the same list object and number, with the
                                // new tokens in the fourth and fifth positions.
                                result = verifyPhoneNumberImsiCheckMethod(appContext, phoneNumber, imsiList, loginResult.getAccessToken(), loginResult.getRefreshToken(), loginRetryTimes + 1);
                            }  else if (loginResult.getStatus() == AuthenticatorResultStatus.INVALID_SESSION_ID || loginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                                result.setStatus(VerificationStatus.UNAUTHORIZED);
                            } else {
                                result.setStatus(VerificationStatus.VERIFICATION_FAILED);
                                result.setStatusMessage(loginResult.getStatusMessage());
                            }
                    break;

                default:
                    // The error body is read through getErrorStream and its "code" field mapped
                    // the same way as in the other methods.
                    BufferedReader errorStreamReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "UTF-8"));
                    StringBuilder errResponse = new StringBuilder();
                    int erCh;
                    while ((erCh = errorStreamReader.read()) >= 0) {
                        errResponse.append((char)erCh);
                    }

                    Integer errorCode = NetworkUtil.getIntegerValueFromKeyJsonResponse("code", errResponse.toString());
                    String errorMessage = StatusMessageUtil.getStatusCode(errorCode);

                    // In this method only server code 2007 yields VERIFICATION_MISMATCH.
                    // Everything else yields VERIFICATION_FAILED.
                    if (errorCode != null && errorCode == 2007) {
                        result.setStatus(VerificationStatus.VERIFICATION_MISMATCH);
                    } else {
                        result.setStatus(VerificationStatus.VERIFICATION_FAILED);
                    }

                    // The message is attached whatever the status, so a mismatch also carries the
                    // server-derived text.
                    result.setStatusMessage(errorMessage);
                    Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while verifying phone number. Reason: %s", errorMessage));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while verifying phone number. Reason: %s", e.getMessage()));
        }
        catch(UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while verifying phone number. Reason: %s", e.getMessage()));
        }
        catch(IOException e) {
            e.printStackTrace();
            Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while verifying phone number. Reason: %s", e.getMessage()));
        }
        // On the 200 path the result holds metadata; on every other path the metadata is never
        // set.
        return result;
    }


    /**
     * The result starts as VERIFICATION_INIT_FAILED, so exceptions return that status. The 401 and
     * server-error branches set VERIFICATION_FAILED instead, so callers can receive either failure
     * status.
     */
    public static VerificationResult getOutgoingCallingNumberForVerification(Context appContext, String accessToken, String refreshToken, int loginRetryTimes) {
        VerificationResult result = new VerificationResult();
        // The status starts as an init failure because this call fetches a number for the next
        // step rather than confirming one.
        result.setStatus(VerificationStatus.VERIFICATION_INIT_FAILED);

        try {
            JSONObject postObject = new JSONObject();
            // The body holds only this flag and the app key; no phone number or region is sent to
            // fetch the outgoing number.
            postObject.put("smsEnabled",true);
            // The app key here is read from AppUtil, matching the IMSI method rather than the
            // other phone methods.
            postObject.put("appKey", AppUtil.getAppKey(appContext));
            // The request is a POST even though it only fetches a value, since the body carries
            // the two fields above.
            HttpsURLConnection urlConnection = NetworkUtil.getHttpPostURLConnectionForJson(accessToken, postObject.toString(), _phoneNumberConfirmOutgoingCallNumberRequestUrl);
            int statusCode = urlConnection.getResponseCode();
            Logger.i(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Phone Number verification outgoing calling number request. Status Code: %d", statusCode));

            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    int ch;
                    while ((ch = inputStreamReader.read()) >= 0) {
                        response.append((char)ch);
                    }
                    // The number the app should use is taken from the body's
                    // "outgoingCallingNumber" field and placed in metadata index 0.
                    String callingNumber = NetworkUtil.getStringValueFromKeyJsonResponse("outgoingCallingNumber", response.toString());
                    // Same three-slot shape as the phone methods, but index 0 carries the outgoing
                    // calling number and the other two slots are null.
                    result.setMetadata(new Object[] {callingNumber, null, null});
                    // A 200 maps to VERIFICATION_INIT_SUCCESS even if the body lacks the number
                    // field, since the status does not depend on the parsed value.
                    result.setStatus(VerificationStatus.VERIFICATION_INIT_SUCCESS);
                    break;

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    LoginResult loginResult = LoginHelper.backgroundLogin(appContext, refreshToken);
                    if (loginRetryTimes < 1 && loginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                        // This method takes no request arguments beyond the tokens, so the nested
                        // call passes only the new pair and the incremented count.
                        result = getOutgoingCallingNumberForVerification(appContext, loginResult.getAccessToken(), loginResult.getRefreshToken(), loginRetryTimes + 1);
                    }else if (loginResult.getStatus() == AuthenticatorResultStatus.INVALID_SESSION_ID || loginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                        result.setStatus(VerificationStatus.UNAUTHORIZED);
                    } else {
                        // A login failure here sets VERIFICATION_FAILED rather than the
                        // init-failure status the method started with.
                        result.setStatus(VerificationStatus.VERIFICATION_FAILED);
                        result.setStatusMessage(loginResult.getStatusMessage());
                    }
                    break;

                default:
                    // Any code other than 200 or 401 reads the error body and maps its "code"
                    // field, as in every other method.
                    BufferedReader errorStreamReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "UTF-8"));
                    StringBuilder errResponse = new StringBuilder();
                    int erCh;
                    while ((erCh = errorStreamReader.read()) >= 0) {
                        errResponse.append((char)erCh);
                    }

                    Integer errorCode = NetworkUtil.getIntegerValueFromKeyJsonResponse("code", errResponse.toString());
                    String errorMessage = StatusMessageUtil.getStatusCode(errorCode);

                    result.setStatus(VerificationStatus.VERIFICATION_FAILED);
                    result.setStatusMessage(errorMessage);
                    Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while verifying phone number. Reason: %s", errorMessage));
                    break;
            }
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while verifying phone number. Reason: %s", e.getMessage()));
        }catch(IOException e) {
            e.printStackTrace();
            Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while verifying phone number. Reason: %s", e.getMessage()));
        }catch (JSONException e){
            e.printStackTrace();
            Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while verifying phone number. Reason: %s", e.getMessage()));
        }
        return result;
    }


    /**
     * Same request as the incoming-call init, plus appType, sent to the SMS init URL. On 200 only
     * the status code is read; the response body is ignored.
     */
    public static VerificationResult initPhoneNumberVerificationSMSMethod(Context appContext, String accessToken, String refreshToken, String phoneNumber, String prevConfirmedPhoneNumber, String regionCode, int loginRetryTimes) {
        VerificationResult result = new VerificationResult();
        // This SMS init mirrors the incoming-call init in status handling, including
        // VERIFICATION_INIT_FAILED as the result for exceptions.
        result.setStatus(VerificationStatus.VERIFICATION_INIT_FAILED);

        try {
            JSONObject postObject = new JSONObject();
            postObject.put("phoneNumber", phoneNumber);
            postObject.put("prevConfirmedPhoneNumber", prevConfirmedPhoneNumber);
            postObject.put("mqqtKey",StorageHelper.getAppInstanceUniqueKey(appContext));
            postObject.put("regionCode", regionCode);
            postObject.put("companyVersion",SettingsConstants.getCompanyVersion());
            postObject.put("appType", SettingsConstants.getAppType(appContext));
            // The request goes to the SMS init URL, and as with the incoming-call init no body is
            // read on success.
            HttpsURLConnection urlConnection = NetworkUtil.getHttpPostURLConnectionForJson(accessToken, postObject.toString(), _phoneNumberVerificationSMSInitUrl);
            int statusCode = urlConnection.getResponseCode();
            Logger.i(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Phone number verification  init task (SMS method). Status Code: %d", statusCode));

            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    // Success carries no metadata, so the caller gets only the init-success status
                    // to act on.
                    result.setStatus(VerificationStatus.VERIFICATION_INIT_SUCCESS);
                    break;

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    LoginResult loginResult = LoginHelper.backgroundLogin(appContext, refreshToken);
                    if (loginRetryTimes < 1 && loginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                        // All request values are passed on unchanged to the nested call, which
                        // rebuilds the same body with the new token.
                        result = initPhoneNumberVerificationSMSMethod(appContext, loginResult.getAccessToken(), loginResult.getRefreshToken(), phoneNumber, prevConfirmedPhoneNumber ,regionCode, loginRetryTimes + 1);
                    } else if (loginResult.getStatus() == AuthenticatorResultStatus.INVALID_SESSION_ID || loginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                        result.setStatus(VerificationStatus.UNAUTHORIZED);
                    } else {
                        result.setStatus(VerificationStatus.VERIFICATION_INIT_FAILED);
                        result.setStatusMessage(loginResult.getStatusMessage());
                    }
                    break;

                default:
                    // Error bodies are read and mapped as in the other init method; there is no
                    // mismatch handling on the init path.
                    BufferedReader errorStreamReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    int ch;
                    while ((ch = errorStreamReader.read()) >= 0) {
                        response.append((char)ch);
                    }

                    Integer errorCode = NetworkUtil.getIntegerValueFromKeyJsonResponse("code", response.toString());
                    String errorMessage = StatusMessageUtil.getStatusCode(errorCode);

                    result.setStatus(VerificationStatus.VERIFICATION_INIT_FAILED);
                    result.setStatusMessage(errorMessage);
                    Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while phone number verification init task (SMS method). Reason: %s", errorMessage));
                    break;
            }

        }
        catch (IOException | JSONException e) {
            e.printStackTrace();
            Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while Phone number verification init task (SMS method). Exception Type:%s, Reason: %s",  e.getClass().getSimpleName(), e.getMessage()));
        }

        return result;
    }


    /**
     * Same flow and error mapping as verifyPhoneNumber, with the received code added to the
     * request. The stored arrived-call count is not reset on success here.
     */
    public static VerificationResult verifyPhoneNumberSMS(Context appContext, String accessToken, String refreshToken, String code, String phoneNumber, String regionCode, int loginRetryTimes) {
        VerificationResult result = new VerificationResult();
        // As in verifyPhoneNumber, exceptions below replace this status with a FAILED_DUE_TO_*
        // value, so only a finished request that the other branches reject ends here.
        result.setStatus(VerificationStatus.VERIFICATION_FAILED);

        try {
            JSONObject postObject = new JSONObject();
            // The received code is sent under "code" in addition to the number, region and app,
            // device and version keys shared with verifyPhoneNumber.
            postObject.put("code", code);
            postObject.put("phoneNumber",phoneNumber);
            postObject.put("smsEnabled",true);
            postObject.put("mqqtKey",StorageHelper.getAppInstanceUniqueKey(appContext));
            postObject.put("regionCode",regionCode);
            // Like verifyPhoneNumber, this reads the app key from StorageHelper rather than
            // AppUtil.
            postObject.put("appKey", StorageHelper.getAppKey(appContext));
            postObject.put("deviceKey", AppUtil.getDeviceKey(appContext));
            postObject.put("companyVersion", SettingsConstants.getCompanyVersion());
            postObject.put("appType", SettingsConstants.getAppType(appContext));
            // The request goes to the SMS confirm endpoint; the body carries no calling number and
            // no arrived-call count.
            HttpsURLConnection urlConnection = NetworkUtil.getHttpPostURLConnectionForJson(accessToken, postObject.toString(), _phoneNumberConfirmSMSUrl);
            int statusCode = urlConnection.getResponseCode();
            // The log line reuses the incoming-call wording, so a log entry from this method reads
            // the same as one from verifyPhoneNumber.
            Logger.i(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Phone Number verification task (Incoming call method). Status Code: %d", statusCode));

            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    // The success body gives the same two keys as the incoming-call confirm, read
                    // from the same response text.
                    BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    int ch;
                    while ((ch = inputStreamReader.read()) >= 0) {
                        response.append((char)ch);
                    }
                    String phoneNumberKey = NetworkUtil.getStringValueFromKeyJsonResponse("phoneNumberKey", response.toString());
                    String newRegionCode = NetworkUtil.getStringValueFromKeyJsonResponse("countryCode", response.toString());
                    // Same three-slot layout as the other phone methods, so callers can read any
                    // confirm result the same way.
                    result.setMetadata(new Object[] {newRegionCode, phoneNumberKey, null});
                    result.setStatus(VerificationStatus.VERIFICATION_SUCCESS);

                    // Order on success: store the company version, register the number when app
                    // behaviour is 0, log in again and store the profile only if that login
                    // succeeds, then add to the recent numbers.
                    StorageHelper.writeCompanyVersion(appContext, SettingsConstants.getCompanyVersion());


                     if (StorageHelper.getAppBehaviour(appContext) == 0) {
                        // Registration uses this call's tokens and its result is ignored, exactly
                        // as in verifyPhoneNumber.
                        GeneralMessageHelper.addPhoneNumber(appContext, accessToken, refreshToken, StorageHelper.getUserName(appContext), phoneNumber, SettingsConstants.getAppType(appContext),0);
                    }

                    // The profile is stored only when this login succeeds; the verification status
                    // is already set and does not depend on it.
                    LoginResult loginResult = LoginHelper.backgroundLogin(appContext, refreshToken);
                    if (loginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                        StorageHelper.writeUserProfile(appContext, loginResult.getUserProfile());
                    }
                    StorageSqlHelper.addToRecentPhoneNumbers(appContext, code, ExtraKeys.RECENT_CALL_ON_CLI_EXPIRE_TIME_IN_SECONDS);
                    break;

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                            LoginResult anotherLoginResult = LoginHelper.backgroundLogin(appContext, refreshToken);
                            if (loginRetryTimes < 1 && anotherLoginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                                // The code, number and region are passed through unchanged to the
                                // nested call, with the new tokens in the second and third
                                // positions.
                                result = verifyPhoneNumberSMS(appContext, anotherLoginResult.getAccessToken(), anotherLoginResult.getRefreshToken(), code, phoneNumber, regionCode, loginRetryTimes + 1);
                            } else if (anotherLoginResult.getStatus() == AuthenticatorResultStatus.INVALID_SESSION_ID || anotherLoginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                                result.setStatus(VerificationStatus.UNAUTHORIZED);
                            } else {
                                result.setStatus(VerificationStatus.VERIFICATION_FAILED);
                                result.setStatusMessage(anotherLoginResult.getStatusMessage());
                            }
                    break;

                default:
                    // Error bodies are read and mapped exactly as in verifyPhoneNumber, including
                    // the mismatch check on the same two codes below.
                    BufferedReader errorStreamReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "UTF-8"));
                    StringBuilder errResponse = new StringBuilder();
                    int erCh;
                    while ((erCh = errorStreamReader.read()) >= 0) {
                        errResponse.append((char)erCh);
                    }

                    Integer errorCode = NetworkUtil.getIntegerValueFromKeyJsonResponse("code", errResponse.toString());
                    String errorMessage = StatusMessageUtil.getStatusCode(errorCode);

                    if (errorCode != null && (errorCode == 2002 || errorCode == 2003)) {
                        result.setStatus(VerificationStatus.VERIFICATION_MISMATCH);
                    } else {
                        result.setStatus(VerificationStatus.VERIFICATION_FAILED);
                    }

                    // The mapped message is attached whether the status is VERIFICATION_MISMATCH
                    // or VERIFICATION_FAILED.
                    result.setStatusMessage(errorMessage);
                    Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while verifying phone number. Reason: %s", errorMessage));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while verifying phone number. ExceptionType: %s, Reason: %s",  e.getClass().getSimpleName(), e.getMessage()));
            result.setStatus(VerificationStatus.FAILED_DUE_TO_CRITICAL_ERROR);
        }
        catch(UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while verifying phone number. ExceptionType: %s, Reason: %s",  e.getClass().getSimpleName(), e.getMessage()));
            result.setStatus(VerificationStatus.FAILED_DUE_TO_CRITICAL_ERROR);
        }
        catch(IOException e) {
            e.printStackTrace();
            Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while verifying phone number. ExceptionType: %s, Reason: %s",  e.getClass().getSimpleName(), e.getMessage()));
            // The same ConnectException check as in verifyPhoneNumber decides between the
            // transient and the critical status.
            if (e instanceof ConnectException) {
                result.setStatus(VerificationStatus.FAILED_DUE_TO_TRANSIENT_ERROR);
            } else {
                result.setStatus(VerificationStatus.FAILED_DUE_TO_CRITICAL_ERROR);
            }
        }
        // Metadata is set only on the 200 path, so a caller that reads index 0 or 1 after any
        // other status finds no array set by this call.
        return result;
    }


    /**
     * accessToken and refreshToken come after phoneNumber and currentRegion here. The nested call
     * on 401 passes the new tokens in those same positions.
     */
    public static VerificationResult verifyPhoneNumberAutomaticMethod(Context appContext, String phoneNumber, String currentRegion, String accessToken, String refreshToken, int loginRetryTimes) {
        VerificationResult result = new VerificationResult();
        // Every exception handler in this method only prints the stack trace, so this status is
        // also the result for network and JSON failures.
        result.setStatus(VerificationStatus.VERIFICATION_FAILED);

        try {
            JSONObject postObject = new JSONObject();
            // The number and current region are sent with the install key, app key, device key,
            // company version and app type, but with no code or calling number.
            postObject.put("phoneNumber", phoneNumber);
            postObject.put("mqqtKey",StorageHelper.getAppInstanceUniqueKey(appContext));
            postObject.put("regionCode",currentRegion);
            postObject.put("smsEnabled",true);
            postObject.put("companyVersion",SettingsConstants.getCompanyVersion());
            postObject.put("appKey", StorageHelper.getAppKey(appContext));
            postObject.put("deviceKey", AppUtil.getDeviceKey(appContext));
            postObject.put("appType", SettingsConstants.getAppType(appContext));
            // The request goes to the automatic confirm endpoint with the same token handling as
            // the other phone methods.
            HttpsURLConnection urlConnection = NetworkUtil.getHttpPostURLConnectionForJson(accessToken, postObject.toString(), _phoneNumberConfirmAutomaticMethodUrl);
            int statusCode = urlConnection.getResponseCode();
            // As in verifyEmail, this status line goes to android.util.Log directly rather than
            // through Logger.
            Log.i("VerificationHelper", String.format("Phone Number verification task(Automatic method). Status Code: %d", statusCode));

            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:

                    // The success body is read fully before the two key lookups below.
                    BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    int ch;
                    while ((ch = inputStreamReader.read()) >= 0) {
                        response.append((char)ch);
                    }
                    String phoneNumberKey = NetworkUtil.getStringValueFromKeyJsonResponse("phoneNumberKey", response.toString());
                    String newRegionCode = NetworkUtil.getStringValueFromKeyJsonResponse("countryCode", response.toString());
                    // Same three-slot layout as the other phone confirm methods.
                    result.setMetadata(new Object[] {newRegionCode, phoneNumberKey, null});
                    // The status is set before the login and registration, so a later IOException
                    // from either would still leave VERIFICATION_SUCCESS, since the handlers below
                    // do not change the status.
                    result.setStatus(VerificationStatus.VERIFICATION_SUCCESS);

                    // Unlike verifyPhoneNumber and verifyPhoneNumberSMS, the company version is
                    // written here only when the background login succeeds. The number is also
                    // registered after the login, not before it.
                    LoginResult loginResult = LoginHelper.backgroundLogin(appContext, refreshToken);
                    if (loginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                        // Profile and company version are written together, so when the login
                        // fails neither is updated.
                        StorageHelper.writeUserProfile(appContext, loginResult.getUserProfile());
                        StorageHelper.writeCompanyVersion(appContext, SettingsConstants.getCompanyVersion());
                    }

                    // Registration still runs even when the background login failed, since it sits
                    // outside the login check.
                    if (StorageHelper.getAppBehaviour(appContext) == 0) {
                        GeneralMessageHelper.addPhoneNumber(appContext, accessToken, refreshToken, StorageHelper.getUserName(appContext), phoneNumber, SettingsConstants.getAppType(appContext),0);
                    }
                    break;

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                            LoginResult anotherLoginResult = LoginHelper.backgroundLogin(appContext, refreshToken);
                            if (loginRetryTimes < 1 && anotherLoginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                                // The nested call passes the number and region first and the new
                                // tokens after them, matching this method's own parameter order.
                                result = verifyPhoneNumberAutomaticMethod(appContext, phoneNumber, currentRegion, anotherLoginResult.getAccessToken(), anotherLoginResult.getRefreshToken(), loginRetryTimes + 1);
                            } else if (anotherLoginResult.getStatus() == AuthenticatorResultStatus.INVALID_SESSION_ID || anotherLoginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                                result.setStatus(VerificationStatus.UNAUTHORIZED);
                            } else {
                                result.setStatus(VerificationStatus.VERIFICATION_FAILED);
                                result.setStatusMessage(anotherLoginResult.getStatusMessage());
                            }
                    break;

                default:
                    // Error bodies are read and mapped as in verifyPhoneNumber, with the same
                    // mismatch codes below.
                    BufferedReader errorStreamReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "UTF-8"));
                    StringBuilder errResponse = new StringBuilder();
                    int erCh;
                    while ((erCh = errorStreamReader.read()) >= 0) {
                        errResponse.append((char)erCh);
                    }

                    Integer errorCode = NetworkUtil.getIntegerValueFromKeyJsonResponse("code", errResponse.toString());
                    String errorMessage = StatusMessageUtil.getStatusCode(errorCode);

                    if (errorCode != null && (errorCode == 2002 || errorCode == 2003)) {
                        result.setStatus(VerificationStatus.VERIFICATION_MISMATCH);
                    } else {
                        result.setStatus(VerificationStatus.VERIFICATION_FAILED);
                    }

                    // The mapped message is attached for both mismatch and failure, as in the
                    // other confirm methods.
                    result.setStatusMessage(errorMessage);
                    Logger.e(appContext, "BACKEND_SERVICES_DI", "VerificationHelper", String.format("Error occurred while verifying phone number. Reason: %s", errorMessage));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        // With no status change in the catches, callers cannot tell a network failure from a
        // rejected number in this method's result.
        return result;
    }
}
