package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the app's backend, which cannot be had here: a small HTTPS server on this machine
 * with in-memory state that serves the paths and bodies the app's server helpers use (accounts,
 * OAuth password grant, background and phone number logins, profiles, referral codes, admin pin
 * codes for child numbers, email and phone verification, privacy policy and terms, blocked numbers,
 * problem reports).
 *
 * Where the real backend would mail a code, send an SMS, place a verification call or ask a
 * carrier, this stub writes to its outbox (printed on the console) or reads its carrier registry.
 * Its own API for the person running it and for tests:
 *   GET  /stub/outbox?to=ADDRESS             the latest message sent to an email address or number
 *   POST /stub/carrier?imsi=I&phoneNumber=N  registers a SIM (IMSI) of a number with the carrier
 *
 * Start alone: java stubs/BackendStub.java [port] [PKCS12 keystore, password changeit]
 */
public class BackendStub {
    /** The passphrase the app's AppUtil.decryptText shares with the server for login tokens. */
    private static final String TOKEN_TRANSPORT_PASSPHRASE = "lazymoney-token-transport";
    private static final long ACCESS_TOKEN_SECONDS = 3600;
    private static final double SIGN_UP_BONUS_USD = 5.0;
    private static final double REFERRAL_BONUS_USD = 2.0;

    static class Account {
        String userName, passwordHash, phoneNumber, regionCode, referralCode, parentReferralCode, refreshToken;
        boolean verifiedAccount, verifiedPhoneNumber, bonusGranted;
        double referralIncome;
        String emailCode, pendingPhoneNumber, pendingCode, pendingCallingNumber, outgoingCallingNumber;
        final Set<String> appKeys = new HashSet<>();
        final Set<String> phoneNumbers = new HashSet<>();
    }

    static class Token {
        final Account account;
        final long expiresAt;

        Token(Account account, long expiresAt) {
            this.account = account;
            this.expiresAt = expiresAt;
        }
    }

    /** What a handler answers: a status code and a JSON body. */
    static class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    interface Handler {
        Reply handle(Map<String, String> query, Map<String, String> body, Account account) throws Exception;
    }

    private final SecureRandom _random = new SecureRandom();
    private final Map<String, Account> _accounts = new HashMap<>();
    private final Map<String, Token> _accessTokens = new HashMap<>();
    private final Map<String, String> _pinCodes = new HashMap<>();
    private final Set<String> _approvedChildNumbers = new HashSet<>();
    private final Map<String, String> _carrier = new HashMap<>();
    private final Map<String, List<String>> _outbox = new HashMap<>();
    private final List<String> _blockedNumbers = new ArrayList<>();
    private final List<String> _problemReports = new ArrayList<>();
    private final Map<String, Handler> _publicRoutes = new HashMap<>();
    private final Map<String, Handler> _authenticatedRoutes = new HashMap<>();
    private HttpsServer _server;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18443;
        start(port, args.length > 1 ? args[1] : "target/test.p12");
        System.out.println("Backend stub listening on https://localhost:" + port);
    }

    public static BackendStub start(int port, String keystorePath) throws Exception {
        BackendStub stub = new BackendStub();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        stub._server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        stub._server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        stub._server.createContext("/", stub::serve);
        stub._server.start();
        return stub;
    }

    private BackendStub() {
        _publicRoutes.put("/oauth/token", this::passwordGrant);
        _publicRoutes.put("/public/v2/signup", this::signUp);
        _publicRoutes.put("/public/forgotpassword", this::forgottenPassword);
        _publicRoutes.put("/public/v2/phoneNumberLogin", this::phoneNumberLogin);
        _publicRoutes.put("/public/v3/backgroundLogin", this::backgroundLogin);
        _publicRoutes.put("/public/v2/checkNumberRequestStatus", this::checkNumberRequestStatus);
        _publicRoutes.put("/public/v2/checkPinCodeForChildStatus", this::checkPinCodeForChild);
        _publicRoutes.put("/public/v2/addToBlockedList", this::addToBlockedList);
        _publicRoutes.put("/public/v2/privacyPolicy", (q, b, a) -> policy("Privacy Policy", q));
        _publicRoutes.put("/public/v2/termsAndConditions", (q, b, a) -> policy("Terms and Conditions", q));
        _publicRoutes.put("/public/v2/reportProblem", this::reportProblem);
        _publicRoutes.put("/stub/outbox", this::readOutbox);
        _publicRoutes.put("/stub/carrier", this::registerSim);
        _authenticatedRoutes.put("/api/resetpassword", this::resetPassword);
        _authenticatedRoutes.put("/api/v2/tryRemovePreviousAdminLogins", this::tryRemovePreviousAdminLogins);
        _authenticatedRoutes.put("/api/v2/userProfile", (q, b, a) -> ok(profile(a)));
        _authenticatedRoutes.put("/api/v2/updateUserProfile", this::updateUserProfile);
        _authenticatedRoutes.put("/api/v2/activityData", this::activityData);
        _authenticatedRoutes.put("/api/v2/addPhoneNumber", this::addPhoneNumber);
        _authenticatedRoutes.put("/api/v2/initVerifyEmail", this::initVerifyEmail);
        _authenticatedRoutes.put("/api/v2/confirmEmail", this::confirmEmail);
        _authenticatedRoutes.put("/api/verifyReferralCode", this::verifyReferralCode);
        _authenticatedRoutes.put("/api/v2/initVerifyPhoneNumber", this::initVerifyPhoneNumberByCall);
        _authenticatedRoutes.put("/api/v2/initVerifyPhoneNumberViaSMS", this::initVerifyPhoneNumberBySms);
        _authenticatedRoutes.put("/api/v2/confirmPhoneNumber", (q, b, a) -> confirmPending(a, b, "callingNumber", a.pendingCallingNumber));
        _authenticatedRoutes.put("/api/v2/confirmPhoneNumberViaSMS", (q, b, a) -> confirmPending(a, b, "code", a.pendingCode));
        _authenticatedRoutes.put("/api/v2/confirmPhoneNumberAutomatic", (q, b, a) -> confirmPending(a, b, null, null));
        _authenticatedRoutes.put("/api/v2/confirmPhoneNumberImsiCheck", this::confirmByImsi);
        _authenticatedRoutes.put("/api/v2/getCallingNumberForOutgoingCallVerification", this::outgoingCallingNumber);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            URI uri = exchange.getRequestURI();
            Map<String, String> query = parseForm(uri.getRawQuery());
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> body = contentType != null && contentType.startsWith("application/x-www-form-urlencoded")
                    ? parseForm(text) : parseJson(text);
            Handler handler = _publicRoutes.get(uri.getPath());
            if (handler != null) {
                reply = handler.handle(query, body, null);
            } else if ((handler = _authenticatedRoutes.get(uri.getPath())) != null) {
                Account account = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
                reply = account == null ? new Reply(401, json("code", 2014)) : handler.handle(query, body, account);
            } else {
                reply = new Reply(404, json("code", 1001));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, json("code", 1001, "details", String.valueOf(e)));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Account authenticate(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer "))
            return null;
        Token token = _accessTokens.get(authorization.substring(7));
        return token == null || token.expiresAt < System.currentTimeMillis() ? null : token.account;
    }

    // ---- accounts and logins

    private Reply passwordGrant(Map<String, String> q, Map<String, String> form, Account a) {
        Account account = _accounts.get(form.get("username"));
        if (!"password".equals(form.get("grant_type")) || !"clientapp".equals(form.get("client_id")))
            return new Reply(400, json("error", "invalid_request"));
        if (account == null || !account.passwordHash.equals(sha256Hex(form.get("password"))))
            return new Reply(400, json("error", "invalid_grant"));
        String accessToken = issueTokens(account);
        return ok(json("access_token", accessToken, "refresh_token", account.refreshToken, "token_type", "bearer",
                "expires_in", String.valueOf(ACCESS_TOKEN_SECONDS)));
    }

    private Reply signUp(Map<String, String> q, Map<String, String> b, Account a) {
        String userName = b.get("clientUsername");
        String phoneNumber = digits(b.get("phoneNumber"));
        if (userName == null || !userName.contains("@") || b.get("passwordDigest") == null || phoneNumber.isEmpty())
            return new Reply(400, json("code", 1001, "details", "clientUsername, passwordDigest and phoneNumber are required"));
        if (_accounts.containsKey(userName))
            return new Reply(400, json("code", 2001, "details", "user exists"));
        if (ownerOf(phoneNumber) != null)
            return new Reply(400, json("code", 2004, "details", "number exists"));
        Account account = new Account();
        account.userName = userName;
        account.passwordHash = sha256Hex(b.get("passwordDigest"));
        account.phoneNumber = phoneNumber;
        account.regionCode = b.get("regionCode");
        // a number the carrier knows is taken as verified, as the real backend's carrier check does
        account.verifiedPhoneNumber = _carrier.containsValue(phoneNumber);
        account.referralCode = newCode(6);
        account.phoneNumbers.add(phoneNumber);
        if (b.get("appInstanceUniqueKey") != null)
            account.appKeys.add(b.get("appInstanceUniqueKey"));
        _accounts.put(userName, account);
        return ok("{}");
    }

    private Reply forgottenPassword(Map<String, String> q, Map<String, String> b, Account a) throws Exception {
        Account account = _accounts.get(b.get("clientUsername"));
        if (account == null)
            return new Reply(400, json("code", 2009));
        String temporaryPassword = newCode(8);
        // the app sends Base64(SHA-256(password)) as the password
        account.passwordHash = sha256Hex(Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(temporaryPassword.getBytes(StandardCharsets.UTF_8))));
        send(account.userName, "Your temporary password: " + temporaryPassword);
        return ok("{}");
    }

    private Reply resetPassword(Map<String, String> q, Map<String, String> b, Account account) {
        if (!account.passwordHash.equals(sha256Hex(b.get("currentPassword"))) || b.get("newPassword") == null)
            return new Reply(400, json("code", 2008));
        account.passwordHash = sha256Hex(b.get("newPassword"));
        return ok("{}");
    }

    private Reply backgroundLogin(Map<String, String> q, Map<String, String> b, Account a) throws Exception {
        Account account = _accounts.get(q.get("username"));
        if (account == null || !account.appKeys.contains(q.get("appKey")))
            return new Reply(400, json("code", 2014));
        return encryptedTokens(account);
    }

    private Reply phoneNumberLogin(Map<String, String> q, Map<String, String> b, Account a) throws Exception {
        String phoneNumber = digits(q.get("phoneNumber"));
        Account account = ownerOf(phoneNumber);
        if (account == null || !_approvedChildNumbers.contains(phoneNumber))
            return new Reply(400, json("code", 2009));
        return encryptedTokens(account);
    }

    private Reply tryRemovePreviousAdminLogins(Map<String, String> q, Map<String, String> b, Account account) {
        account.appKeys.clear();
        account.appKeys.add(b.get("appKey"));
        return ok("{}");
    }

    private Reply checkNumberRequestStatus(Map<String, String> q, Map<String, String> b, Account a) {
        String phoneNumber = digits(q.get("phoneNumber"));
        Account admin = ownerOf(phoneNumber);
        if (admin == null)
            return ok(json("status", 0));
        String pinCode = newCode(4);
        _pinCodes.put(phoneNumber, pinCode);
        send(admin.userName, String.format("Pin code for +%s: %s", phoneNumber, pinCode));
        return ok(json("status", 1, "adminUser", admin.userName));
    }

    private Reply checkPinCodeForChild(Map<String, String> q, Map<String, String> b, Account a) {
        String phoneNumber = digits(q.get("phoneNumber"));
        String pinCode = _pinCodes.get(phoneNumber);
        if (pinCode == null)
            return new Reply(400, json("code", 2009));
        if (!pinCode.equals(q.get("pinCode")))
            return ok(json("status", 1));
        _approvedChildNumbers.add(phoneNumber);
        return ok(json("status", 0));
    }

    private Reply addToBlockedList(Map<String, String> q, Map<String, String> b, Account a) {
        if (digits(b.get("phoneNumber")).isEmpty())
            return new Reply(400, json("code", 1001));
        _blockedNumbers.add(digits(b.get("phoneNumber")) + " " + b.get("reason"));
        return ok("{}");
    }

    private Reply addPhoneNumber(Map<String, String> q, Map<String, String> b, Account account) {
        String phoneNumber = digits(b.get("phoneNumber"));
        Account owner = ownerOf(phoneNumber);
        if (phoneNumber.isEmpty() || (owner != null && owner != account))
            return new Reply(400, json("code", 2004));
        account.phoneNumbers.add(phoneNumber);
        return ok("{}");
    }

    private Reply updateUserProfile(Map<String, String> q, Map<String, String> b, Account account) {
        String userName = b.get("userName");
        String phoneNumber = digits(b.get("phoneNumber"));
        if (userName == null || !userName.contains("@") || phoneNumber.isEmpty())
            return new Reply(400, json("code", 1001));
        if (!userName.equals(account.userName) && _accounts.containsKey(userName))
            return new Reply(400, json("code", 2001));
        Account owner = ownerOf(phoneNumber);
        if (owner != null && owner != account)
            return new Reply(400, json("code", 2004));
        boolean reloginRequired = !userName.equals(account.userName);
        if (reloginRequired) {
            _accounts.remove(account.userName);
            account.userName = userName;
            account.verifiedAccount = false;
            _accounts.put(userName, account);
            _accessTokens.values().removeIf(token -> token.account == account);
            account.refreshToken = null;
            account.appKeys.clear();
        }
        if (!phoneNumber.equals(account.phoneNumber)) {
            account.phoneNumbers.remove(account.phoneNumber);
            account.phoneNumber = phoneNumber;
            account.phoneNumbers.add(phoneNumber);
            account.verifiedPhoneNumber = false;
        }
        account.regionCode = b.get("regionCode");
        String profile = profile(account);
        return ok(profile.substring(0, profile.length() - 1) + ",\"reloginRequired\":" + reloginRequired + "}");
    }

    private Reply activityData(Map<String, String> q, Map<String, String> b, Account account) {
        int referralCount = 0;
        for (Account other : _accounts.values())
            if (account.referralCode.equals(other.parentReferralCode))
                referralCount++;
        return ok(json("referralCount", referralCount, "referralIncome", account.referralIncome));
    }

    // ---- verification

    private Reply initVerifyEmail(Map<String, String> q, Map<String, String> b, Account account) {
        account.emailCode = newCode(6);
        send(account.userName, "Your email verification code: " + account.emailCode);
        return ok("{}");
    }

    /** 200 when the bonus is granted (phone number verified too), 202 when verified without it. */
    private Reply confirmEmail(Map<String, String> q, Map<String, String> b, Account account) {
        if (account.emailCode == null || !account.emailCode.equals(b.get("emailCode")))
            return new Reply(400, json("code", 2005));
        account.emailCode = null;
        account.verifiedAccount = true;
        if (!account.verifiedPhoneNumber || account.bonusGranted)
            return new Reply(202, "{}");
        account.bonusGranted = true;
        return ok("{}");
    }

    private Reply verifyReferralCode(Map<String, String> q, Map<String, String> b, Account account) {
        String code = b.get("parentReferralCode");
        if (account.parentReferralCode != null)
            return ok(json("verified", false, "statusMessage", "A referral code is already registered for this account."));
        for (Account other : _accounts.values()) {
            if (other != account && other.referralCode.equals(code)) {
                account.parentReferralCode = code;
                return ok(json("verified", true, "parentReferralCode", code));
            }
        }
        return ok(json("verified", false, "statusMessage", "No account has this referral code."));
    }

    private Reply initVerifyPhoneNumberByCall(Map<String, String> q, Map<String, String> b, Account account) {
        account.pendingPhoneNumber = digits(b.get("phoneNumber"));
        account.pendingCallingNumber = "1555" + newCode(7);
        send(account.pendingPhoneNumber, "Verification call from +" + account.pendingCallingNumber);
        return ok("{}");
    }

    private Reply initVerifyPhoneNumberBySms(Map<String, String> q, Map<String, String> b, Account account) {
        account.pendingPhoneNumber = digits(b.get("phoneNumber"));
        account.pendingCode = newCode(6);
        send(account.pendingPhoneNumber, "Your phone number verification code: " + account.pendingCode);
        return ok("{}");
    }

    /** Confirms the pending number: 2003 for another number, 2002 when the given proof differs. */
    private Reply confirmPending(Account account, Map<String, String> b, String proofKey, String expected) {
        String phoneNumber = digits(b.get("phoneNumber"));
        if (account.pendingPhoneNumber == null || !account.pendingPhoneNumber.equals(phoneNumber))
            return new Reply(400, json("code", 2003));
        if (proofKey != null && (expected == null || !expected.equals(digits(b.get(proofKey)))))
            return new Reply(400, json("code", 2002));
        return verifiedPhoneNumber(account, phoneNumber, b.get("regionCode"));
    }

    private Reply confirmByImsi(Map<String, String> q, Map<String, String> b, Account account) {
        for (String imsi : String.valueOf(b.get("imsiList")).split(","))
            if (account.phoneNumber.equals(_carrier.get(imsi.trim())))
                return verifiedPhoneNumber(account, account.phoneNumber, account.regionCode);
        return new Reply(400, json("code", 2007));
    }

    private Reply outgoingCallingNumber(Map<String, String> q, Map<String, String> b, Account account) {
        account.outgoingCallingNumber = "1555" + newCode(7);
        return ok(json("outgoingCallingNumber", account.outgoingCallingNumber));
    }

    private Reply verifiedPhoneNumber(Account account, String phoneNumber, String regionCode) {
        account.phoneNumbers.remove(account.phoneNumber);
        account.phoneNumber = phoneNumber;
        account.phoneNumbers.add(phoneNumber);
        account.regionCode = regionCode;
        account.verifiedPhoneNumber = true;
        account.pendingPhoneNumber = account.pendingCode = account.pendingCallingNumber = null;
        return ok(json("phoneNumberKey", newCode(12), "countryCode", regionCode));
    }

    // ---- content, reports and the stub's own API

    private Reply policy(String title, Map<String, String> q) {
        String countryCode = q.get("countryCode");
        if (countryCode == null || !Arrays.asList(Locale.getISOCountries()).contains(countryCode))
            return new Reply(404, json("code", 1001));
        String country = new Locale("", countryCode).getDisplayCountry(Locale.ENGLISH);
        return ok(json("content", String.format("<h1>%s</h1><p>%s for users in %s (app behaviour %s).</p>",
                title, title, country, q.get("appBehaviour"))));
    }

    private Reply reportProblem(Map<String, String> q, Map<String, String> b, Account a) {
        if (b.get("ticketId") == null || b.get("heading") == null)
            return new Reply(400, json("code", 1001));
        String report = String.format("Ticket %s from %s: %s\n%s\n--- log ---\n%s",
                b.get("ticketId"), b.get("userName"), b.get("heading"), b.get("description"), b.get("logDump"));
        _problemReports.add(report);
        send("support", report);
        return ok("{}");
    }

    private Reply readOutbox(Map<String, String> q, Map<String, String> b, Account a) {
        List<String> messages = _outbox.get(address(q.get("to")));
        return ok(json("message", messages == null ? null : messages.get(messages.size() - 1)));
    }

    private Reply registerSim(Map<String, String> q, Map<String, String> b, Account a) {
        _carrier.put(q.get("imsi"), digits(q.get("phoneNumber")));
        return ok("{}");
    }

    // ---- helpers

    private void send(String to, String message) {
        _outbox.computeIfAbsent(address(to), key -> new ArrayList<>()).add(message);
        System.out.printf("[outbox] to %s: %s%n", to, message);
    }

    private static String address(String to) {
        return to == null || to.contains("@") || to.equals("support") ? to : digits(to);
    }

    private Account ownerOf(String phoneNumber) {
        for (Account account : _accounts.values())
            if (account.phoneNumbers.contains(phoneNumber))
                return account;
        return null;
    }

    private String issueTokens(Account account) {
        String accessToken = newCode(32);
        _accessTokens.put(accessToken, new Token(account, System.currentTimeMillis() + ACCESS_TOKEN_SECONDS * 1000));
        account.refreshToken = newCode(32);
        return accessToken;
    }

    private Reply encryptedTokens(Account account) throws Exception {
        String accessToken = issueTokens(account);
        return ok(json("key1", encrypt(accessToken), "key2", encrypt(account.refreshToken)));
    }

    private String encrypt(String text) throws Exception {
        byte[] iv = new byte[16];
        _random.nextBytes(iv);
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(TOKEN_TRANSPORT_PASSPHRASE.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] message = Arrays.copyOf(iv, 16 + encrypted.length);
        System.arraycopy(encrypted, 0, message, 16, encrypted.length);
        return Base64.getEncoder().encodeToString(message);
    }

    private String profile(Account a) {
        return json("userName", a.userName, "phoneNumber", a.phoneNumber, "regionCode", a.regionCode,
                "verifiedAccount", a.verifiedAccount, "verifiedPhoneNumber", a.verifiedPhoneNumber,
                "referralCode", a.referralCode, "parentReferralCode", a.parentReferralCode,
                "signUpBonusAmountInUsd", SIGN_UP_BONUS_USD, "referralBonusAmountInUsd", REFERRAL_BONUS_USD);
    }

    private String newCode(int length) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++)
            code.append(_random.nextInt(10));
        return code.toString();
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    private static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply ok(String body) {
        return new Reply(200, body);
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty())
            return values;
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** Reads a flat JSON object; every value is kept as text (null for JSON null). */
    static Map<String, String> parseJson(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        int[] at = {0};
        skip(text, at, "{");
        while (at[0] < text.length() && text.charAt(at[0]) != '}') {
            String key = readValue(text, at);
            skip(text, at, ":");
            values.put(key, readValue(text, at));
            skip(text, at, ",");
        }
        return values;
    }

    private static void skip(String text, int[] at, String punctuation) {
        while (at[0] < text.length() && (Character.isWhitespace(text.charAt(at[0])) || punctuation.indexOf(text.charAt(at[0])) >= 0))
            at[0]++;
    }

    private static String readValue(String text, int[] at) {
        skip(text, at, "");
        if (text.charAt(at[0]) != '"') {
            int start = at[0];
            while (at[0] < text.length() && ",}".indexOf(text.charAt(at[0])) < 0)
                at[0]++;
            String literal = text.substring(start, at[0]).trim();
            return literal.equals("null") ? null : literal;
        }
        StringBuilder value = new StringBuilder();
        for (at[0]++; text.charAt(at[0]) != '"'; at[0]++) {
            char c = text.charAt(at[0]);
            if (c == '\\') {
                c = text.charAt(++at[0]);
                if (c == 'u') {
                    c = (char) Integer.parseInt(text.substring(at[0] + 1, at[0] + 5), 16);
                    at[0] += 4;
                } else {
                    c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                }
            }
            value.append(c);
        }
        at[0]++;
        return value.toString();
    }

    /** Writes a flat JSON object from key, value pairs, leaving out null values. */
    static String json(Object... keysAndValues) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value == null)
                continue;
            if (out.length() > 1)
                out.append(',');
            out.append(quote(keysAndValues[i].toString())).append(':');
            out.append(value instanceof String ? quote((String) value) : value.toString());
        }
        return out.append('}').toString();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\')
                out.append('\\').append(c);
            else if (c < 0x20)
                out.append(String.format("\\u%04x", (int) c));
            else
                out.append(c);
        }
        return out.append('"').toString();
    }
}
