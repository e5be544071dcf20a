package com.com.moneymaker.app.framework;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the HTTPS connections of the server helpers and reads their flat JSON bodies. A request's
 * body is written when the connection is returned and sent by getResponseCode(), which reads the
 * answer; it is not streamed, so an error answer's body stays readable from getErrorStream()
 * whatever its status (a 401 too).
 */
public class NetworkUtil {
    private static final int TIMEOUT_MILLISECONDS = 15000;

    public static HttpsURLConnection getHttpGetURLConnection(String url) throws IOException {
        return getHttpGetURLConnection(null, url);
    }

    public static HttpsURLConnection getHttpGetURLConnection(String accessToken, String url) throws IOException {
        return open(accessToken, url, "GET", null, null);
    }

    public static HttpsURLConnection getHttpPostURLConnectionForJson(String json, String url) throws IOException {
        return getHttpPostURLConnectionForJson(null, json, url);
    }

    public static HttpsURLConnection getHttpPostURLConnectionForJson(String accessToken, String json, String url) throws IOException {
        return open(accessToken, url, "POST", "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Posts a form-encoded body. */
    public static HttpsURLConnection getHttpPostURLConnectionForText(byte[] body, String url) throws IOException {
        return open(null, url, "POST", "application/x-www-form-urlencoded", body);
    }

    private static HttpsURLConnection open(String accessToken, String url, String method, String contentType, byte[] body) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
        connection.setReadTimeout(TIMEOUT_MILLISECONDS);
        connection.setRequestProperty("Accept", "application/json");
        if (accessToken != null)
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection;
    }

    /** The body of the answer, from the error stream for a status of 400 or more. */
    public static String readResponse(HttpsURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null)
            return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) >= 0; )
            out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    /** The value as text (numbers too), or null when the key is missing or the body is not JSON. */
    public static String getStringValueFromKeyJsonResponse(String key, String response) {
        JSONObject object = parse(response);
        return object == null || object.isNull(key) ? null : object.opt(key).toString();
    }

    public static Integer getIntegerValueFromKeyJsonResponse(String key, String response) {
        JSONObject object = parse(response);
        if (object == null || object.isNull(key))
            return null;
        try {
            return object.getInt(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /** False when the key is missing. */
    public static boolean getBooleanValueFromKeyJsonResponse(String key, String response) {
        JSONObject object = parse(response);
        return object != null && object.optBoolean(key);
    }

    private static JSONObject parse(String response) {
        try {
            return new JSONObject(response);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
