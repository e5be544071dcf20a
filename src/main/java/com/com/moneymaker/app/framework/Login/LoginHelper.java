package com.com.moneymaker.app.framework.Login;

import android.content.Context;
import android.util.Log;

import com.com.moneymaker.app.framework.Account.AccountInfoHelper;
import com.com.moneymaker.app.framework.Account.UserProfileUpdateResult;
import com.com.moneymaker.app.framework.Account.UserProfileUpdateStatus;
import com.com.moneymaker.app.framework.AppUtil;
import com.com.moneymaker.app.framework.General.GeneralUpdateResult;
import com.com.moneymaker.app.framework.General.GeneralUpdateStatus;
import com.com.moneymaker.app.framework.NetworkUtil;
import com.com.moneymaker.app.framework.StatusMessageUtil;
import com.com.moneymaker.app.framework.StorageHelper;
import com.com.moneymaker.app.framework.UserProfile;
import com.com.moneymaker.app.framework.Util.SettingsConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginHelper {

    /**
     * These URLs are built once, when the class is initialised. A base URL changed in
     * SettingsConstants afterwards is not seen by this class.
     */
    private static String _loginUrlString = SettingsConstants.getBaseUrl() + "/oauth/token";
    private static String _signupUrlString = SettingsConstants.getBasePublicUrl() + "/v2/signup";
    private static String _forgottenPasswordUrlString = SettingsConstants.getBasePublicUrl() + "/forgotpassword";
    private static String _resetPasswordUrlString = SettingsConstants.getBaseAuthenticatedUrl() + "/resetpassword";
    private static String _phoneNumberLoginUrlString = SettingsConstants.getBasePublicUrl() + "/v2/phoneNumberLogin";
    private static String _phoneNumberBackgroundLoginUrlString = SettingsConstants.getBasePublicUrl() + "/v3/backgroundLogin";
    private static String _checkNumberRequestStatusUrlString = SettingsConstants.getBasePublicUrl() + "/v2/checkNumberRequestStatus";
    private static String _checkPinCodeForChildStatusURLString = SettingsConstants.getBasePublicUrl() + "/v2/checkPinCodeForChildStatus";
    private static String addToBlockedListUrlString = SettingsConstants.getBasePublicUrl() + "/v2/addToBlockedList";
    private static String tryRemovePreviousAdminLoginsUrlString = SettingsConstants.getBaseAuthenticatedUrl() + "/v2/tryRemovePreviousAdminLogins";

    /**
     * Sent with every password-grant request as client_secret, alongside client_id.
     */
    private static String _clientSecret = "YOUR_CLIENT_SECRET";
    private static String _clientId = "clientapp";

    public static LoginResult login(Context context, String clientUsername, String clientPassword, String appUniqueInstanceKey, int companyVersion)
    {
        // This default is what the method returns for any status other than 200, 400 and 401. A
        // 500 or 503 therefore reports a critical error, not INVALID_CREDENTIALS.
        LoginResult loginResult = new LoginResult(AuthenticatorResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, null, null, null, null);

        try {
            Map<String, Object> httpParameterMap = new LinkedHashMap<>();

            httpParameterMap.put("password", clientPassword);
            httpParameterMap.put("username", clientUsername);
            httpParameterMap.put("grant_type", "password");
            httpParameterMap.put("scope", "read write");
            httpParameterMap.put("client_secret", _clientSecret);
            httpParameterMap.put("client_id", _clientId);

            // An OAuth password grant sent as a form-encoded body. The client id and secret travel
            // in the body along with the user's credentials.
            HttpsURLConnection urlConnection = NetworkUtil.getHttpPostURLConnectionForText(getPostDataBytes(httpParameterMap), _loginUrlString);

            int responseCode = urlConnection.getResponseCode();

            Log.i("LoginHelper", String.format("Login action. Status Code: %d", responseCode));

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                StringBuilder responseStrBuilder = new StringBuilder();

                // The reader has already decoded UTF-8, so each int read is one UTF-16 char. The
                // loop ends at -1 (end of stream) and reads the whole body into memory.
                int inputStr;
                while ((inputStr = streamReader.read()) >= 0)
                    responseStrBuilder.append((char) inputStr);

                // Read the tokens from the response.
                String accessToken = NetworkUtil.getStringValueFromKeyJsonResponse("access_token", responseStrBuilder.toString());
                String refreshToken = NetworkUtil.getStringValueFromKeyJsonResponse("refresh_token", responseStrBuilder.toString());
                String accessTokenExpiresIn = NetworkUtil.getStringValueFromKeyJsonResponse("expires_in", responseStrBuilder.toString());
                // expires_in must be a decimal integer string. Long.parseLong throws
                // NumberFormatException otherwise, and that exception is not among those caught
                // below.
                long expiresIn = Long.parseLong(accessTokenExpiresIn);

                //
                // When the user authentication is successful, then proceed and retrieve user profile information using the access token.
                //
                UserProfileUpdateResult userProfileResult = AccountInfoHelper.getUserProfileInfo(context, accessToken, refreshToken, 0);

                // Login counts as successful only when the follow-up profile fetch with the new
                // tokens also succeeds.
                if (userProfileResult.getStatus() == UserProfileUpdateStatus.SUCCESS)
                    return new LoginResult(AuthenticatorResultStatus.LOGIN_SUCCESSFUL, accessToken, refreshToken, userProfileResult.getUserProfile());
                else
                    return new LoginResult(AuthenticatorResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, null, null, null,
                            String.format("Failed while validating new installation. Reason: '%s'", userProfileResult.getStatusMessage()));
            }
            else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                loginResult = new LoginResult(AuthenticatorResultStatus.INVALID_CREDENTIALS, null, null, null, null);
            }

        } catch (MalformedURLException e) {
            // MalformedURLException, UnsupportedEncodingException and ProtocolException all extend
            // IOException, so their clauses must stay before the IOException one or the code will
            // not compile. Every clause gives the same critical-error result.
            loginResult = new LoginResult(AuthenticatorResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, null, null, null, "Internal server error occurred.");
            e.printStackTrace();
        }  catch (UnsupportedEncodingException e) {
            loginResult = new LoginResult(AuthenticatorResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, null, null, null, "Internal server error occurred.");
            e.printStackTrace();
        } catch (ProtocolException e) {
            loginResult = new LoginResult(AuthenticatorResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, null, null, null, "Internal server error occurred.");
            e.printStackTrace();
        } catch (IOException e) {
            loginResult = new LoginResult(AuthenticatorResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, null, null, null, "Internal server error occurred.");
            e.printStackTrace();
        }

        return loginResult;
    }

    public static LoginResult backgroundLogin(Context context, String sessionID)
    {
        // The result starts as INVALID_SESSION_ID; a 200 response makes it a successful login,
        // and the error branch and the catch clauses replace it.
        LoginResult loginResult = new LoginResult(AuthenticatorResultStatus.INVALID_SESSION_ID, null, null, null, null);

        try {
            // The stored user name and app key are URL-encoded into the query string, as
            // getPostDataBytes encodes its values, so a '+' or '&' in an email reaches the server as is.
            String url = String.format("%s?username=%s&appKey=%s&appType=%d", _phoneNumberBackgroundLoginUrlString,
                    URLEncoder.encode(StorageHelper.getUserName(context), "UTF-8"), URLEncoder.encode(StorageHelper.getAppKey(context), "UTF-8"), SettingsConstants.getAppType(context));

            HttpsURLConnection urlConnection = NetworkUtil.getHttpGetURLConnection(url);
            int responseCode = urlConnection.getResponseCode();

            Log.i("LoginHelper", String.format("Phone number login action. Status Code: %d", responseCode));

            if (responseCode == HttpsURLConnection.HTTP_OK)
            {
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                StringBuilder responseStrBuilder = new StringBuilder();

                int inputStr;
                while ((inputStr = streamReader.read()) >= 0)
                {
                    responseStrBuilder.append((char) inputStr);
                }
                // Read the encrypted tokens from the response.
                String accessToken = NetworkUtil.getStringValueFromKeyJsonResponse("key1", responseStrBuilder.toString());
                String refreshToken = NetworkUtil.getStringValueFromKeyJsonResponse("key2", responseStrBuilder.toString());

                // The server sends both tokens encrypted under "key1" and "key2". They are
                // decrypted here and only the decrypted form is stored and returned.
                accessToken = AppUtil.decryptText(accessToken);
                refreshToken = AppUtil.decryptText(refreshToken);

                // The decrypted tokens are stored before the profile fetch, so they remain stored
                // even if that fetch fails.
                StorageHelper.writeAccessToken(context, accessToken);
                StorageHelper.writeRefreshToken(context, refreshToken);
                //
                // When the user authentication is successful, then proceed and retrieve user profile information using the access token.
                //
                // The tokens are new, so the fetch counts as a retry: a 401 on them does not start
                // another background login.
                UserProfileUpdateResult userProfileResult = AccountInfoHelper.getUserProfileInfo(context, accessToken, refreshToken, 1);

                if (userProfileResult.getStatus() == UserProfileUpdateStatus.SUCCESS) {
                    UserProfile userProfile = userProfileResult.getUserProfile();

                    StorageHelper.writeUserProfile(context, userProfile);
                    loginResult.setUserProfile(userProfile);
                }

                // Success is reported whether or not the profile fetch worked. If it failed, the result
                // keeps no user profile. The tokens are read back from storage, so the caller gets
                // exactly what was persisted above.
                loginResult.setStatus(AuthenticatorResultStatus.LOGIN_SUCCESSFUL);
                loginResult.setAccessToken(StorageHelper.getAccessToken(context));
                loginResult.setRefreshToken(StorageHelper.getRefreshToken(context));
            }
            else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode < 600) {
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "UTF-8"));
                StringBuilder responseStrBuilder = new StringBuilder();

                int inputStr;
                while ((inputStr = streamReader.read()) >= 0) {
                    responseStrBuilder.append((char) inputStr);
                }

                Integer statusCode = NetworkUtil.getIntegerValueFromKeyJsonResponse("code", responseStrBuilder.toString());
                // The mapped message may be null when the code is unknown. That null is stored as
                // the status message.
                String statusMessage = StatusMessageUtil.getStatusCode(statusCode);

                // An error body without a "code" field is a critical error. For code 2014, the
                // stored profile's user name is overwritten and saved back.
                if (statusCode != null && statusCode == 2014) {
                    loginResult = new LoginResult(AuthenticatorResultStatus.INVALID_SESSION_ID, null, null, null, statusMessage);

                    UserProfile userProfile = StorageHelper.readUserProfile(context);
                    userProfile.setUserName("invalid@valid.commm");

                    StorageHelper.writeUserProfile(context, userProfile);
                } else {
                    loginResult = new LoginResult(AuthenticatorResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, null, null, null, statusMessage);
                }
            }
        } catch (MalformedURLException e) {
            loginResult = new LoginResult(AuthenticatorResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, null, null, null, "Internal server error occurred.");
            e.printStackTrace();
        }  catch (UnsupportedEncodingException e) {
            loginResult = new LoginResult(AuthenticatorResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, null, null, null, "Internal server error occurred.");
            e.printStackTrace();
        } catch (ProtocolException e) {
            loginResult = new LoginResult(AuthenticatorResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, null, null, null, "Internal server error occurred.");
            e.printStackTrace();
        } catch (IOException e) {
            loginResult = new LoginResult(AuthenticatorResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, null, null, null, "Internal server error occurred.");
            e.printStackTrace();
        }
        return loginResult;
    }

    public static SignUpResult signUp(Context context, String clientUsername, String phoneNumber, String regionCode, String passwordDigest, String appUniqueInstanceKey, int mqttClient) {
        SignUpResult signUpResult = new SignUpResult(AuthenticatorResultStatus.INVALID_PARAMETERS, null);

        try {
            JSONObject jObject = new JSONObject();
            jObject.put("clientUsername", clientUsername);
            jObject.put("passwordDigest", passwordDigest);
            jObject.put("phoneNumber", phoneNumber);
            jObject.put("regionCode", regionCode);
            jObject.put("appInstanceUniqueKey", appUniqueInstanceKey);
            // The flag is true only when mqttClient is 0. For example, passing 0 sends
            // "mqttClient": true, and passing 1 or -1 sends false.
            jObject.put("mqttClient", mqttClient == 0);
            jObject.put("companyVersion", SettingsConstants.getCompanyVersion());
            // Company version and app type come from settings rather than from the caller's
            // arguments.
            jObject.put("appType", SettingsConstants.getAppType(context));

            HttpsURLConnection httpsURLConnection = NetworkUtil.getHttpPostURLConnectionForJson(jObject.toString(), _signupUrlString);

            int responseCode = httpsURLConnection.getResponseCode();

            Log.i("LoginHelper", String.format("SignUp action. Status Code: %d", responseCode));

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                // The password digest is sent as the login password, so login succeeds only if the
                // server accepts the same digest it stored at sign-up.
                LoginResult loginResult = LoginHelper.login(context, clientUsername, passwordDigest, appUniqueInstanceKey, mqttClient);

                // Sign up succeeded; report the outcome of the following login.
                if (loginResult.getStatus() == AuthenticatorResultStatus.LOGIN_SUCCESSFUL) {
                    // SIGNUP_SUCCESSFUL carries the login's tokens and profile. When the account
                    // was created but the login failed, the status says so and the tokens are
                    // null.
                    signUpResult = new SignUpResult(AuthenticatorResultStatus.SIGNUP_SUCCESSFUL, loginResult.getAccessToken(), loginResult.getRefreshToken(), loginResult.getUserProfile(), loginResult.getStatusMessage());
                } else {
                    signUpResult = new SignUpResult(AuthenticatorResultStatus.SIGNUP_SUCCESSFUL_LOGIN_FAILED, null, null, null, loginResult.getStatusMessage());
                }
            } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST || responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getErrorStream(), "UTF-8"));

                StringBuilder responseStrBuilder = new StringBuilder();
                int inputStr;
                while ((inputStr = streamReader.read()) >= 0) {
                    responseStrBuilder.append((char) inputStr);
                }

                String validationMessage = NetworkUtil.getStringValueFromKeyJsonResponse("details", responseStrBuilder.toString());
                Integer statusCode = NetworkUtil.getIntegerValueFromKeyJsonResponse("code", responseStrBuilder.toString());
                String statusMessage = StatusMessageUtil.getStatusCode(statusCode);

                // When the code has no mapped message, the server's "details" text is shown
                // instead. It may itself be null, giving "Reason: 'null'".
                if (statusMessage == null) {
                    statusMessage = String.format("Error occurred during signup. Reason: '%s'", validationMessage);
                }

                signUpResult = new SignUpResult(AuthenticatorResultStatus.INVALID_PARAMETERS, statusMessage);
            }
        } catch (MalformedURLException e) {
            signUpResult = new SignUpResult(AuthenticatorResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, "Internal server error occurred");
            e.printStackTrace();
        }  catch (UnsupportedEncodingException e) {
            signUpResult = new SignUpResult(AuthenticatorResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, "Internal server error occurred");
            e.printStackTrace();
        } catch (ProtocolException e) {
            signUpResult = new SignUpResult(AuthenticatorResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, "Internal server error occurred");
            e.printStackTrace();
        } catch (IOException e) {
            signUpResult = new SignUpResult(AuthenticatorResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, "Internal server error occurred");
            e.printStackTrace();
        } catch (JSONException e) {
            signUpResult = new SignUpResult(AuthenticatorResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, "Internal server error occurred");
            e.printStackTrace();
        }

        return signUpResult;
    }

    public static PasswordResetResult handleForgottenPassword(String userName) {
        PasswordResetResult passwordResetResult = new PasswordResetResult(false, "");

        try {
            JSONObject jObject = new JSONObject();
            jObject.put("clientUsername", userName);

            HttpsURLConnection httpsURLConnection = NetworkUtil.getHttpPostURLConnectionForJson(jObject.toString(), _forgottenPasswordUrlString);

            int responseCode = httpsURLConnection.getResponseCode();

            Log.i("LoginHelper", String.format("Handle forgotten password action. Status Code: %d", responseCode));

            // Only 400 and 500 have their error body read. Any other non-200 status returns false
            // with an empty message.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                passwordResetResult = new PasswordResetResult(true, "");
            } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST || responseCode == HttpsURLConnection.HTTP_INTERNAL_ERROR) {
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getErrorStream(), "UTF-8"));

                StringBuilder responseStrBuilder = new StringBuilder();
                int inputStr;
                while ((inputStr = streamReader.read()) >= 0) {
                    responseStrBuilder.append((char) inputStr);
                }

                Integer statusCode = NetworkUtil.getIntegerValueFromKeyJsonResponse("code", responseStrBuilder.toString());
                String statusMessage = StatusMessageUtil.getStatusCode(statusCode);

                passwordResetResult = new PasswordResetResult(false, statusMessage);
            }
        } catch (MalformedURLException e) {
            passwordResetResult = new PasswordResetResult(false, "Internal server error occurred");
            e.printStackTrace();
        }  catch (UnsupportedEncodingException e) {
            passwordResetResult = new PasswordResetResult(false, "Internal server error occurred");
            e.printStackTrace();
        } catch (ProtocolException e) {
            passwordResetResult = new PasswordResetResult(false, "Internal server error occurred");
            e.printStackTrace();
        } catch (IOException e) {
            passwordResetResult = new PasswordResetResult(false, "Internal server error occurred");
            e.printStackTrace();
        } catch (JSONException e) {
            passwordResetResult = new PasswordResetResult(false, "Internal server error occurred");
            e.printStackTrace();
        }

        return passwordResetResult;
    }

    public static PasswordResetResult resetPassword(String accessToken, String oldPassword, String newPassword) {
        PasswordResetResult passwordResetResult = new PasswordResetResult(false, "");

        try {
            JSONObject jObject = new JSONObject();
            jObject.put("currentPassword", oldPassword);
            jObject.put("newPassword",  newPassword);

            // This overload passes the access token, so the request is made as the signed-in user.
            // An expired token ends up in the error branch below.
            HttpsURLConnection httpsURLConnection = NetworkUtil.getHttpPostURLConnectionForJson(accessToken, jObject.toString(), _resetPasswordUrlString);

            int responseCode = httpsURLConnection.getResponseCode();

            Log.i("LoginHelper", String.format("Handle forgotten password action. Status Code: %d", responseCode));

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                passwordResetResult = new PasswordResetResult(true, "");
            } else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode < 600) {
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getErrorStream(), "UTF-8"));

                StringBuilder responseStrBuilder = new StringBuilder();
                int inputStr;
                while ((inputStr = streamReader.read()) >= 0) {
                    responseStrBuilder.append((char) inputStr);
                }

                Integer statusCode = NetworkUtil.getIntegerValueFromKeyJsonResponse("code", responseStrBuilder.toString());
                String statusMessage = StatusMessageUtil.getStatusCode(statusCode);

                passwordResetResult = new PasswordResetResult(false, statusMessage);
            }
        } catch (MalformedURLException e) {
            passwordResetResult = new PasswordResetResult(false, "Internal server error occurred");
            e.printStackTrace();
        }  catch (UnsupportedEncodingException e) {
            passwordResetResult = new PasswordResetResult(false, "Internal server error occurred");
            e.printStackTrace();
        } catch (ProtocolException e) {
            passwordResetResult = new PasswordResetResult(false, "Internal server error occurred");
            e.printStackTrace();
        } catch (IOException e) {
            passwordResetResult = new PasswordResetResult(false, "Internal server error occurred");
            e.printStackTrace();
        } catch (JSONException e) {
            passwordResetResult = new PasswordResetResult(false, "Internal server error occurred");
            e.printStackTrace();
        }

        return passwordResetResult;
    }

    private static byte[] getPostDataBytes(Map<String, Object> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        // The LinkedHashMap in login keeps insertion order, so the body is sent in that order. The
        // first flag keeps a '&' off the front. Example body:
        // password=…&username=…&grant_type=password&scope=read+write&client_secret=…&client_id=clientapp.
        for (Map.Entry<String, Object> entry : params.entrySet())
        {
            if (first)
                first = false;
            else
                result.append('&');

            // URLEncoder writes a space as '+'. In keys the replace turns that into %20, so the
            // key "a b" is sent as a%20b.
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8").replace("+", "%20"));
            result.append('=');
            // Values are encoded as they are: a space goes out as '+' (scope "read write" as
            // read+write) and a '+' in the value as %2B, so a password keeps its '+'.
            result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }

        // After encoding, every character is ASCII, so the UTF-8 bytes are the same as the
        // characters.
        return result.toString().getBytes("UTF-8");
    }

    /**
     * Maps a failed status to user-facing text. Statuses not listed, including LOGIN_SUCCESSFUL,
     * give an empty string.
     */
    public static String getErrorMessageForAuthStatus(LoginResult result) {
        switch (result.getStatus()) {
            case FAILED_DUE_TO_CRITICAL_ERROR:
                return "Error occurred. Try Again Later." +
                        ((result.getStatusMessage() != null) ? "\nReason: " + result.getStatusMessage() : "");
            case INVALID_CREDENTIALS:
                return "Invalid Username or Password";
            case TEMPORARILY_BLOCKED:
                return "Your account is temporarily blocked. Try Again Later";
            default:
                return "";
        }
    }

    public static PhoneNumberLoginResult phoneNumberLogin(Context context, String phoneNumber, String regionCode) {
        PhoneNumberLoginResult phoneNumberLoginResult = new PhoneNumberLoginResult(PhoneNumberLoginResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, null, null, null, null);

        try {
            // The phone number goes into the query unencoded. A leading '+' or any '&' is sent as
            // is and reaches the server in whatever form its query parser gives it.
            String url = String.format("%s?phoneNumber=%s&appType=%d", _phoneNumberLoginUrlString, phoneNumber, SettingsConstants.getAppType(context));

            HttpsURLConnection urlConnection = NetworkUtil.getHttpGetURLConnection(url);
            int responseCode = urlConnection.getResponseCode();

            Log.i("LoginHelper", String.format("Phone number login action. Status Code: %d", responseCode));

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                StringBuilder responseStrBuilder = new StringBuilder();

                int inputStr;
                while ((inputStr = streamReader.read()) >= 0) {
                    responseStrBuilder.append((char) inputStr);
                }

                // Read the encrypted tokens from the response.
                String accessToken = NetworkUtil.getStringValueFromKeyJsonResponse("key1", responseStrBuilder.toString());
                String refreshToken = NetworkUtil.getStringValueFromKeyJsonResponse("key2", responseStrBuilder.toString());

                accessToken = AppUtil.decryptText(accessToken);
                refreshToken = AppUtil.decryptText(refreshToken);
                StorageHelper.writeAccessToken(context, accessToken);
                StorageHelper.writeRefreshToken(context, refreshToken);

                // When the user authentication is successful, then proceed and retrieve user profile information using the access token.
                UserProfileUpdateResult userProfileResult = AccountInfoHelper.getUserProfileInfo(context, accessToken, refreshToken, 0);

                if (userProfileResult.getStatus() == UserProfileUpdateStatus.SUCCESS) {
                    UserProfile userProfile = userProfileResult.getUserProfile();
                    // The phone number and region passed in override whatever the server profile
                    // holds, and the result is saved before returning.
                    userProfile.setPhoneNumber(phoneNumber);
                    userProfile.setRegionCode(regionCode);
                    StorageHelper.writeUserProfile(context, userProfile);
                    phoneNumberLoginResult = new PhoneNumberLoginResult(PhoneNumberLoginResultStatus.SUCCESSFUL, accessToken, refreshToken, userProfile);
                } else {
                    // A profile failure still returns the tokens, and they are already stored
                    // above, so the caller can retry the profile fetch without logging in again.
                    phoneNumberLoginResult = new PhoneNumberLoginResult(PhoneNumberLoginResultStatus.USER_DATA_ERROR, accessToken, refreshToken, null, userProfileResult.getStatusMessage());
                }
            } else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode < 600) {
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "UTF-8"));
                StringBuilder responseStrBuilder = new StringBuilder();

                int inputStr;
                while ((inputStr = streamReader.read()) >= 0)
                    responseStrBuilder.append((char) inputStr);

                Integer statusCode = NetworkUtil.getIntegerValueFromKeyJsonResponse("code", responseStrBuilder.toString());
                String statusMessage = StatusMessageUtil.getStatusCode(statusCode);

                // Every 4xx or 5xx here is reported as a critical error, with the message mapped
                // from the server's "code". Other non-200 codes keep the initial critical status
                // with a null message.
                phoneNumberLoginResult.setStatus(PhoneNumberLoginResultStatus.FAILED_DUE_TO_CRITICAL_ERROR);
                phoneNumberLoginResult.setStatusMessage(statusMessage);
            }
        } catch (MalformedURLException e) {
            phoneNumberLoginResult = new PhoneNumberLoginResult(PhoneNumberLoginResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, null, null, null, "Internal server error occurred.");
            e.printStackTrace();
        }  catch (UnsupportedEncodingException e) {
            phoneNumberLoginResult = new PhoneNumberLoginResult(PhoneNumberLoginResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, null, null, null, "Internal server error occurred.");
            e.printStackTrace();
        } catch (ProtocolException e) {
            phoneNumberLoginResult = new PhoneNumberLoginResult(PhoneNumberLoginResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, null, null, null, "Internal server error occurred.");
            e.printStackTrace();
        } catch (IOException e) {
            phoneNumberLoginResult = new PhoneNumberLoginResult(PhoneNumberLoginResultStatus.FAILED_DUE_TO_CRITICAL_ERROR, null, null, null, "Internal server error occurred.");
            e.printStackTrace();
        }

        return phoneNumberLoginResult;
    }

    public static CheckNumberRequestStatusResult checkNumberRequestStatus(Context context, String phoneNumber) {
        CheckNumberRequestStatusResult checkNumberRequestStatusResult = new CheckNumberRequestStatusResult();
        // This status is kept for responses outside 200 and 400–599, for example redirects, with
        // no message.
        checkNumberRequestStatusResult.setStatus(NumberRequestStatus.FAILED_DUE_TO_CRITICAL_ERROR);

        try {
            String url = String.format("%s?phoneNumber=%s", _checkNumberRequestStatusUrlString, phoneNumber);

            HttpsURLConnection urlConnection = NetworkUtil.getHttpGetURLConnection(url);
            int responseCode = urlConnection.getResponseCode();

            Log.i("LoginHelper", String.format("Check number request status action. Status Code: %d", responseCode));

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                StringBuilder responseStrBuilder = new StringBuilder();

                int inputStr;
                while ((inputStr = streamReader.read()) >= 0) {
                    responseStrBuilder.append((char) inputStr);
                }

                Integer status = NetworkUtil.getIntegerValueFromKeyJsonResponse("status", responseStrBuilder.toString());
                String adminUser = NetworkUtil.getStringValueFromKeyJsonResponse("adminUser", responseStrBuilder.toString());
                // The server's "status" number is used directly as an index into
                // NumberRequestStatus.values(), so the order of the enum constants must match the
                // server's numbering. A missing "status" fails when it is unboxed, and a number
                // outside the constant range throws ArrayIndexOutOfBoundsException. Neither is
                // among the exceptions caught below.
                checkNumberRequestStatusResult.setStatus(NumberRequestStatus.values()[status]);
                // adminUser is taken from the same body and may be null if the server omits it.
                checkNumberRequestStatusResult.setAdminUser(adminUser);
            } else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode < 600) {
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "UTF-8"));
                StringBuilder responseStrBuilder = new StringBuilder();

                int inputStr;
                while ((inputStr = streamReader.read()) >= 0)
                    responseStrBuilder.append((char) inputStr);

                Integer statusCode = NetworkUtil.getIntegerValueFromKeyJsonResponse("code", responseStrBuilder.toString());
                String statusMessage = StatusMessageUtil.getStatusCode(statusCode);

                checkNumberRequestStatusResult.setStatus(NumberRequestStatus.FAILED_DUE_TO_CRITICAL_ERROR);
                checkNumberRequestStatusResult.setStatusMessage(statusMessage);
            }
        } catch (MalformedURLException e) {
            checkNumberRequestStatusResult = new CheckNumberRequestStatusResult(NumberRequestStatus.FAILED_DUE_TO_CRITICAL_ERROR, "Internal server error occurred.");
            e.printStackTrace();
        }  catch (UnsupportedEncodingException e) {
            checkNumberRequestStatusResult = new CheckNumberRequestStatusResult(NumberRequestStatus.FAILED_DUE_TO_CRITICAL_ERROR, "Internal server error occurred.");
            e.printStackTrace();
        } catch (ProtocolException e) {
            checkNumberRequestStatusResult = new CheckNumberRequestStatusResult(NumberRequestStatus.FAILED_DUE_TO_CRITICAL_ERROR, "Internal server error occurred.");
            e.printStackTrace();
        } catch (IOException e) {
            checkNumberRequestStatusResult = new CheckNumberRequestStatusResult(NumberRequestStatus.FAILED_DUE_TO_CRITICAL_ERROR, "Internal server error occurred.");
            e.printStackTrace();
        }

        return checkNumberRequestStatusResult;
    }

    public static GeneralUpdateResult checkPinCodeForChild(Context context, String phoneNumber, String pinCode) {
        GeneralUpdateResult checkPinCodeForChildResult = new GeneralUpdateResult();
        // Responses outside 200 and 400–599 keep this critical status with no message.
        checkPinCodeForChildResult.setStatus(GeneralUpdateStatus.FAILED_DUE_TO_CRITICAL_ERROR);

        try {
            // Phone number and PIN are placed in the query string unencoded, so both must already
            // be query-safe.
            String url = String.format("%s?phoneNumber=%s&pinCode=%s", _checkPinCodeForChildStatusURLString, phoneNumber, pinCode);

            HttpsURLConnection urlConnection = NetworkUtil.getHttpGetURLConnection(url);
            int responseCode = urlConnection.getResponseCode();

            Log.i("LoginHelper", String.format("CheckPinCodeForChild status action. Status Code: %d", responseCode));

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                StringBuilder responseStrBuilder = new StringBuilder();

                int inputStr;
                while ((inputStr = streamReader.read()) >= 0) {
                    responseStrBuilder.append((char) inputStr);
                }

                Integer status = NetworkUtil.getIntegerValueFromKeyJsonResponse("status", responseStrBuilder.toString());
                // The server's "status" number indexes GeneralUpdateStatus.values() directly, so
                // the enum's constant order must match the server's numbering. A missing or
                // out-of-range value throws a runtime exception that none of the catch clauses
                // handle.
                checkPinCodeForChildResult.setStatus(GeneralUpdateStatus.values()[status]);
            } else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode < 600) {
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "UTF-8"));
                StringBuilder responseStrBuilder = new StringBuilder();

                int inputStr;
                while ((inputStr = streamReader.read()) >= 0)
                    responseStrBuilder.append((char) inputStr);

                Integer statusCode = NetworkUtil.getIntegerValueFromKeyJsonResponse("code", responseStrBuilder.toString());
                String statusMessage = StatusMessageUtil.getStatusCode(statusCode);

                checkPinCodeForChildResult.setStatus(GeneralUpdateStatus.FAILED_DUE_TO_CRITICAL_ERROR);
                checkPinCodeForChildResult.setStatusMessage(statusMessage);
            }
        } catch (MalformedURLException e) {
            checkPinCodeForChildResult = new GeneralUpdateResult(GeneralUpdateStatus.FAILED_DUE_TO_CRITICAL_ERROR, "Internal server error occurred.");
            e.printStackTrace();
        }  catch (UnsupportedEncodingException e) {
            checkPinCodeForChildResult = new GeneralUpdateResult(GeneralUpdateStatus.FAILED_DUE_TO_CRITICAL_ERROR, "Internal server error occurred.");
            e.printStackTrace();
        } catch (ProtocolException e) {
            checkPinCodeForChildResult = new GeneralUpdateResult(GeneralUpdateStatus.FAILED_DUE_TO_CRITICAL_ERROR, "Internal server error occurred.");
            e.printStackTrace();
        } catch (IOException e) {
            checkPinCodeForChildResult = new GeneralUpdateResult(GeneralUpdateStatus.FAILED_DUE_TO_CRITICAL_ERROR, "Internal server error occurred.");
            e.printStackTrace();
        }

        return checkPinCodeForChildResult;
    }

    public static GeneralUpdateResult addToBlockedNumberList(Context context, String phoneNumber, String reason) {
        // For status codes outside 200 and 400–599, this default-constructed result is returned
        // unchanged.
        GeneralUpdateResult generalUpdateResult = new GeneralUpdateResult();

        try {
            JSONObject jObject = new JSONObject();
            jObject.put("phoneNumber", phoneNumber);
            jObject.put("reason", reason);

            HttpsURLConnection httpsURLConnection = NetworkUtil.getHttpPostURLConnectionForJson(jObject.toString(), addToBlockedListUrlString);
            int responseCode = httpsURLConnection.getResponseCode();
            Log.i("LoginHelper", String.format("Handle addToBlockedNumberList response. Status Code: %d", responseCode));

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                generalUpdateResult = new GeneralUpdateResult(GeneralUpdateStatus.SUCCESS, "");
            } else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode < 600) {
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getErrorStream(), "UTF-8"));
                StringBuilder responseStrBuilder = new StringBuilder();

                int inputStr;
                while ((inputStr = streamReader.read()) >= 0)
                    responseStrBuilder.append((char) inputStr);

                Integer statusCode = NetworkUtil.getIntegerValueFromKeyJsonResponse("code", responseStrBuilder.toString());
                String statusMessage = StatusMessageUtil.getStatusCode(statusCode);

                // Server-side errors are reported as transient here, while exceptions below are
                // reported as critical. Callers can tell the two apart by status.
                generalUpdateResult = new GeneralUpdateResult(GeneralUpdateStatus.FAILED_DUE_TO_TRANSIENT_ERROR, statusMessage);
            }
        } catch (MalformedURLException e) {
            generalUpdateResult = new GeneralUpdateResult(GeneralUpdateStatus.FAILED_DUE_TO_CRITICAL_ERROR, "Internal server error occurred");
            e.printStackTrace();
        }  catch (UnsupportedEncodingException e) {
            generalUpdateResult = new GeneralUpdateResult(GeneralUpdateStatus.FAILED_DUE_TO_CRITICAL_ERROR, "Internal server error occurred");
            e.printStackTrace();
        } catch (ProtocolException e) {
            generalUpdateResult = new GeneralUpdateResult(GeneralUpdateStatus.FAILED_DUE_TO_CRITICAL_ERROR, "Internal server error occurred");
            e.printStackTrace();
        } catch (IOException e) {
            generalUpdateResult = new GeneralUpdateResult(GeneralUpdateStatus.FAILED_DUE_TO_CRITICAL_ERROR, "Internal server error occurred");
            e.printStackTrace();
        } catch (JSONException e) {
            generalUpdateResult = new GeneralUpdateResult(GeneralUpdateStatus.FAILED_DUE_TO_CRITICAL_ERROR, "Internal server error occurred");
            e.printStackTrace();
        }

        return generalUpdateResult;
    }

    /**
     * Makes the request and only logs the response code. Nothing is returned and every exception
     * is swallowed, so callers cannot learn whether earlier admin logins were removed.
     */
    public static void tryRemovePreviousAdminLogins(Context context, String accessToken) {
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("appKey", AppUtil.getAppKey(context));
            jObject.put("deviceKey", AppUtil.getDeviceKey(context));

            HttpsURLConnection httpsURLConnection = NetworkUtil.getHttpPostURLConnectionForJson(accessToken, jObject.toString(), tryRemovePreviousAdminLoginsUrlString);
            int responseCode = httpsURLConnection.getResponseCode();

            Log.i("LoginHelper", String.format("Handle TryRemovePreviousAdminLoginsTask action. Status Code: %d", responseCode));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }  catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
