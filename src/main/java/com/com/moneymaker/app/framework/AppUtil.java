/*
 * Collects stateless static helpers used across the app. They decrypt tokens the server sends,
 * mask user names for display and send problem reports without blocking the caller. Others query
 * Android for installed packages, granted permissions, the call screening role and usage-stats
 * access. None keeps state of its own; what they read comes from StorageHelper, a passed-in
 * Storage or Android system services.
 */
package com.com.moneymaker.app.framework;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.com.moneymaker.app.framework.Logging.Logger;
import com.com.moneymaker.app.framework.Util.SettingsConstants;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class AppUtil {
    /**
     * The server sends the tokens of a background or phone number login as Base64 of a 16-byte IV
     * followed by AES/CBC/PKCS5 cipher text, under a key derived from this shared passphrase.
     */
    private static final String TOKEN_TRANSPORT_PASSPHRASE = "lazymoney-token-transport";
    /**
     * Built on the public base rather than the authenticated one, and the report is posted without
     * an access token.
     */
    private static final String REPORT_PROBLEM_URL = SettingsConstants.getBasePublicUrl() + "/v2/reportProblem";

    /** Null when the text is null or cannot be decrypted. */
    public static String decryptText(String encryptedText) {
        if (encryptedText == null)
            return null;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input; the catch below
            // turns that into null.
            byte[] data = Base64.decode(encryptedText, Base64.DEFAULT);
            // The AES-128 key is the first 16 bytes of the passphrase's SHA-256 digest, recomputed
            // on every call.
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(TOKEN_TRANSPORT_PASSPHRASE.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is the first 16 decoded bytes. Input shorter than 16 bytes makes
            // IvParameterSpec throw IllegalArgumentException, which also yields null.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            // Decrypts everything after the IV. A wrong key or corrupted data normally fails the
            // padding check with BadPaddingException, a GeneralSecurityException, so the method
            // returns null.
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getAppKey(Context context) {
        return StorageHelper.getAppKey(context);
    }

    public static String getDeviceKey(Context context) {
        // ANDROID_ID is a per-device value; from Android 8 on it also differs per app signing key.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Keeps the first two characters of the name before '@' and the domain: jo******@example.com. */
    public static String hideUserName(String userName) {
        // null gives an empty string, never null.
        if (userName == null)
            return "";
        int at = userName.indexOf('@');
        // Without an '@' the whole text counts as the name, so "abcdef" becomes "ab****".
        int nameLength = at < 0 ? userName.length() : at;
        int shown = Math.min(2, nameLength);
        StringBuilder hidden = new StringBuilder(userName.substring(0, shown));
        for (int i = shown; i < nameLength; i++)
            hidden.append('*');
        // substring(nameLength) keeps the '@' and the domain, or is empty when there is no '@'.
        return hidden.append(userName.substring(nameLength)).toString();
    }

    /** Sends the report with the app's log dump on a background thread. */
    public static void sendErrorReportToServer(final Context context, final String ticketId, final String heading, final String description) {
        // Starts a new thread for each report. The method returns at once, and the outcome is only
        // logged, never returned to the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject report = new JSONObject()
                            .put("ticketId", ticketId)
                            .put("heading", heading)
                            .put("description", description)
                            .put("userName", StorageHelper.getUserName(context))
                            .put("logDump", Logger.getLogDump());
                    HttpsURLConnection connection = NetworkUtil.getHttpPostURLConnectionForJson(report.toString(), REPORT_PROBLEM_URL);
                    Logger.i(context, "REPORT", "AppUtil", String.format("Problem report %s sent. Status Code: %d", ticketId, connection.getResponseCode()));
                } catch (Exception e) {
                    Logger.e(context, "REPORT", "AppUtil", String.format("Problem report %s failed. Reason: %s", ticketId, e.getMessage()));
                }
            }
        }).start();
    }

    public static String removePlusFromPhoneNumberIfExists(String phoneNumber) {
        // Strips a single leading '+', so "+15551234" becomes "15551234"; null passes through
        // unchanged.
        return phoneNumber != null && phoneNumber.startsWith("+") ? phoneNumber.substring(1) : phoneNumber;
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // NameNotFoundException is the only signal of absence. From Android 11 on, a package
            // hidden by package visibility rules also reads as not installed.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showLongToastInCenter(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void hideSoftKeyboard(Activity activity) {
        // getCurrentFocus is null when no view has focus, and then there is no keyboard window to
        // hide.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * True when the phone state permission (and the call log one, when asked for) is granted;
     * otherwise asks for the missing ones with the request code and returns false.
     */
    public static boolean checkPhoneNumberVerificationPermission(Activity activity, int requestCode, boolean includeCallLog) {
        List<String> missing = new ArrayList<>();
        for (String permission : includeCallLog
                ? new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG}
                : new String[]{Manifest.permission.READ_PHONE_STATE}) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty())
            return true;
        // Only the missing permissions are requested. The answer arrives later in the activity's
        // onRequestPermissionsResult with this requestCode, so false here means "not yet granted",
        // not "denied".
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    /** Whether this app screens calls: it holds the call screening role, or before Q is the default dialer. */
    public static boolean isCallScreeningEnabled(Context context) {
        // RoleManager exists only from Android 10 (Q) on; older versions fall back to checking
        // whether this app is the default dialer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return context.getSystemService(RoleManager.class).isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        return context.getPackageName().equals(telecomManager.getDefaultDialerPackage());
    }

    public static boolean hasEnabledCallBlockNotifierApps(Context context, Storage storage) {
        return !getEnabledCallBlockNotifierApps(context, storage).isEmpty();
    }

    /** The installed and enabled apps among the storage's call block notifier apps. */
    public static List<String> getEnabledCallBlockNotifierApps(Context context, Storage storage) {
        List<String> enabled = new ArrayList<>();
        // Packages that are not installed, and installed ones that are disabled, are both left
        // out.
        for (String packageName : storage.getCallBlockNotifierApps()) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
                if (info.enabled)
                    enabled.add(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return enabled;
    }

    public static boolean isUsageStatPermissionGiven(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts as given; every other mode, MODE_DEFAULT included, returns
        // false.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }
}
