/*
 * Wraps a JSON-over-HTTP service for accounts, server nodes with connection settings, usage and
 * connection reporting, subscriptions, referral withdrawals, plans and orders. Each public call
 * builds an org.json body, hands it with an optional bearer token to the private request method,
 * and turns the returned object into one of the immutable nested value classes through a matching
 * private parse method. The client keeps nothing between calls: every request opens its own
 * connection and the caller passes the token each time. Parsers read nested values with opt*
 * getters and fall back to defaults, while required top-level keys are read with get* and raise
 * JSONException when absent. HTTP statuses of 400 and above come back as ApiException, a subtype
 * of IOException that carries the status code.
 */
package com.pellatec.vps.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance fields, so the result of every call depends only on its arguments, the server
 * reply and the base-URL system property read inside request.
 */
public final class ApiClient {
    /**
     * Default service root; request appends each path, which always starts with a slash, straight
     * onto it, so a trailing slash here would give a doubled slash in every URL.
     */
    private static final String BASE_URL = "https://service.example";
    /**
     * Limit in milliseconds for opening the TCP connection; going past it makes HttpURLConnection
     * throw SocketTimeoutException, which callers see as a plain IOException.
     */
    private static final int CONNECT_TIMEOUT_MS = 12000;
    /**
     * Applies to each blocking read rather than to the whole exchange, so a slow server that keeps
     * sending data can take longer than 12 seconds in total without failing.
     */
    private static final int READ_TIMEOUT_MS = 12000;

    /**
     * The address goes under both email and username. The reply is parsed but discarded, so
     * success is only the absence of an exception.
     */
    public void sendRegisterCode(String email) throws IOException, JSONException {
        JSONObject body = new JSONObject()
                .put("email", email)
                .put("username", email);
        // Sent without a token, so no Authorization header is added.
        request("POST", "/api/auth/register-code", null, body);
    }

    public AuthResponse register(
            String email,
            String password,
            String code,
            String deviceId
    ) throws IOException, JSONException {
        // Delegates with an empty invite code, which the five-argument overload leaves out of the
        // body.
        return register(email, password, code, deviceId, "");
    }

    public AuthResponse register(
            String email,
            String password,
            String code,
            String deviceId,
            String inviteCode
    ) throws IOException, JSONException {
        // The same address fills email and username, matching the login and reset bodies.
        JSONObject body = new JSONObject()
                .put("email", email)
                .put("username", email)
                .put("code", code)
                .put("password", password)
                .put("deviceId", deviceId);
        // Null or blank invite codes are left out entirely; any other value is trimmed first, so "
        // AB12 " is sent as "AB12" and "   " adds no key at all.
        if (inviteCode != null && inviteCode.trim().length() > 0) {
            body.put("inviteCode", inviteCode.trim());
        }
        // parseAuthResponse never fails on missing fields: a reply without a token or user gives
        // empty strings, so an empty getToken() is how a tokenless success shows up.
        return parseAuthResponse(request("POST", "/api/auth/register", null, body));
    }

    /**
     * Same body shape as register minus code and invite; no token is passed because the call is
     * what obtains one.
     */
    public AuthResponse login(String email, String password, String deviceId) throws IOException, JSONException {
        JSONObject body = new JSONObject()
                .put("email", email)
                .put("username", email)
                .put("password", password)
                .put("deviceId", deviceId);
        // The token and user id in the result come from this reply; later calls need that token
        // passed back in explicitly.
        return parseAuthResponse(request("POST", "/api/auth/login", null, body));
    }

    /**
     * Body matches sendRegisterCode but targets the reset endpoint; the reply is ignored apart
     * from its status.
     */
    public void sendPasswordResetCode(String email) throws IOException, JSONException {
        JSONObject body = new JSONObject()
                .put("email", email)
                .put("username", email);
        request("POST", "/api/auth/password-reset-code", null, body);
    }

    /**
     * Posts without a token; the new password travels under password, with the address doubled
     * into username as in the other auth calls.
     */
    public void resetPassword(String email, String code, String newPassword) throws IOException, JSONException {
        JSONObject body = new JSONObject()
                .put("email", email)
                .put("username", email)
                .put("code", code)
                .put("password", newPassword);
        request("POST", "/api/auth/reset-password", null, body);
    }

    /**
     * Needs a token. The current password is sent under both currentPassword and oldPassword and
     * the new one under both newPassword and password, so the body carries four keys for two
     * values.
     */
    public void changePassword(String token, String currentPassword, String newPassword) throws IOException, JSONException {
        JSONObject body = new JSONObject()
                .put("currentPassword", currentPassword)
                .put("oldPassword", currentPassword)
                .put("newPassword", newPassword)
                .put("password", newPassword);
        // Returns nothing; a wrong current password can surface only as ApiException from request.
        request("POST", "/api/auth/change-password", token, body);
    }

    /**
     * Same as reportUsage(token, usedBytes): same endpoint, zero seconds.
     */
    public Subscription reportTrialUsage(String token, long usedBytes) throws IOException, JSONException {
        return reportUsage(token, usedBytes);
    }

    public Subscription reportUsage(String token, long usedBytes) throws IOException, JSONException {
        // Reports zero elapsed seconds along with the byte count.
        return reportUsage(token, usedBytes, 0L);
    }

    /**
     * Each figure goes out under two keys, bytes as usedBytes and totalBytes, seconds as
     * usedSeconds and durationSeconds.
     */
    public Subscription reportUsage(String token, long usedBytes, long usedSeconds) throws IOException, JSONException {
        JSONObject body = new JSONObject()
                .put("usedBytes", usedBytes)
                .put("totalBytes", usedBytes)
                .put("usedSeconds", usedSeconds)
                .put("durationSeconds", usedSeconds);
        JSONObject response = request("POST", "/api/usage", token, body);
        // The reply must hold a subscription object; without one getJSONObject throws
        // JSONException even though the usage post itself succeeded.
        return parseSubscription(response.getJSONObject("subscription"));
    }

    public void reportConnectionStatus(String token, String status, String nodeId, String nodeName) throws IOException, JSONException {
        // Null node id or name becomes an empty string, so both keys are always in the body;
        // org.json's put drops a key whose value is null. A null status gets no such treatment.
        JSONObject body = new JSONObject()
                .put("status", status)
                .put("nodeId", nodeId == null ? "" : nodeId)
                .put("nodeName", nodeName != null ? nodeName : "");
        request("POST", "/api/connection", token, body);
    }

    /**
     * Needs a nodes array in the reply; an empty array gives an empty list.
     */
    public List<VpnNode> fetchNodes(String token) throws IOException, JSONException {
        JSONObject response = request("GET", "/api/nodes", token, null);
        JSONArray array = response.getJSONArray("nodes");
        List<VpnNode> nodes = new ArrayList<>();
        // Elements are read with getJSONObject, so one non-object entry throws and no partial list
        // is returned; order follows the array.
        for (int index = 0; index < array.length(); index += 1) {
            nodes.add(parseNode(array.getJSONObject(index)));
        }
        return nodes;
    }

    public NodeDetailResponse fetchNodeDetail(String token, String nodeId) throws IOException, JSONException {
        // The id is percent-encoded so characters such as '/' or spaces stay inside one path
        // segment; a null id fails in encodePathSegment when it calls length().
        String path = "/api/nodes/" + encodePathSegment(nodeId);
        JSONObject response = request("GET", path, token, null);
        // Unlike fetchNodes, the subscription is optional here: when absent the result carries a
        // null Subscription and an empty raw string, while a missing node object throws.
        JSONObject subscription = response.optJSONObject("subscription");
        return new NodeDetailResponse(
                parseNode(response.getJSONObject("node")),
                subscription != null ? parseSubscription(subscription) : null,
                subscription == null ? "" : subscription.toString()
        );
    }

    public Subscription fetchSubscription(String token) throws IOException, JSONException {
        // Drops the raw JSON and keeps only the parsed Subscription.
        return fetchSubscriptionResponse(token).getSubscription();
    }

    public SubscriptionResponse fetchSubscriptionResponse(String token) throws IOException, JSONException {
        JSONObject response = request("GET", "/api/subscription", token, null);
        JSONObject subscriptionJson = response.getJSONObject("subscription");
        // Keeps the subscription's JSON text next to the parsed object; parseSubscriptionRaw can
        // rebuild a Subscription from exactly that text.
        return new SubscriptionResponse(parseSubscription(subscriptionJson), subscriptionJson.toString());
    }

    public Subscription requestReferralWithdrawal(String token, String chain, String address) throws IOException, JSONException {
        // Convenience form that discards the raw JSON of the updated subscription.
        return requestReferralWithdrawalResponse(token, chain, address).getSubscription();
    }

    /**
     * Posts chain and address with the token; the reply carries the updated subscription, so the
     * new pending withdrawal is visible without a second fetch.
     */
    public SubscriptionResponse requestReferralWithdrawalResponse(String token, String chain, String address) throws IOException, JSONException {
        JSONObject body = new JSONObject()
                .put("chain", chain)
                .put("address", address);
        JSONObject response = request("POST", "/api/referral/withdrawal-request", token, body);
        JSONObject subscriptionJson = response.getJSONObject("subscription");
        return new SubscriptionResponse(parseSubscription(subscriptionJson), subscriptionJson.toString());
    }

    /**
     * Parses stored text with the same rules as live replies; text that is not a JSON object
     * throws JSONException.
     */
    public Subscription parseSubscriptionRaw(String rawJson) throws JSONException {
        return parseSubscription(new JSONObject(rawJson));
    }

    /**
     * Both plans and paymentCurrencies arrays are required; a reply missing either fails with
     * JSONException even if the other is present. Each list keeps the server's order.
     */
    public PlansResponse fetchPlans(String token) throws IOException, JSONException {
        JSONObject response = request("GET", "/api/plans", token, null);
        JSONArray plansArray = response.getJSONArray("plans");
        JSONArray currenciesArray = response.getJSONArray("paymentCurrencies");
        List<Plan> plans = new ArrayList<>();
        List<PaymentCurrency> currencies = new ArrayList<>();
        for (int index = 0; index < plansArray.length(); index += 1) {
            plans.add(parsePlan(plansArray.getJSONObject(index)));
        }
        for (int index = 0; index < currenciesArray.length(); index += 1) {
            currencies.add(parsePaymentCurrency(currenciesArray.getJSONObject(index)));
        }
        return new PlansResponse(plans, currencies);
    }

    public AppConfig fetchAppConfig(String token) throws IOException, JSONException {
        JSONObject response = request("GET", "/api/app-config", token, null);
        // A missing config object or usdcInviteUrl key yields an AppConfig with an empty URL
        // rather than an error.
        JSONObject config = response.optJSONObject("config");
        return new AppConfig(config != null ? config.optString("usdcInviteUrl", "") : "");
    }

    /**
     * Sends the chosen plan and currency; the reply must contain an order object or getJSONObject
     * throws.
     */
    public Order createOrder(String token, String planId, String payCurrency) throws IOException, JSONException {
        JSONObject body = new JSONObject()
                .put("planId", planId)
                .put("payCurrency", payCurrency);
        JSONObject response = request("POST", "/api/orders", token, body);
        return parseOrder(response.getJSONObject("order"));
    }

    public Order fetchOrder(String token, String orderId) throws IOException, JSONException {
        // Same encoding as fetchNodeDetail so an order id cannot change which path is requested.
        String path = "/api/orders/" + encodePathSegment(orderId);
        JSONObject response = request("GET", path, token, null);
        return parseOrder(response.getJSONObject("order"));
    }

    public Order fetchCurrentOrder(String token) throws IOException, JSONException {
        JSONObject response = request("GET", "/api/orders/current", token, null);
        // No current order is reported as a null return, not as an exception, so callers must
        // null-check the result.
        JSONObject order = response.optJSONObject("order");
        return order != null ? parseOrder(order) : null;
    }

    /**
     * Username prefers the user's email and falls back to its username:
     * {"user":{"id":"7","username":"a"}} gives userId "7" and username "a". Without a user object
     * both are empty.
     */
    private AuthResponse parseAuthResponse(JSONObject response) {
        JSONObject user = response.optJSONObject("user");
        return new AuthResponse(
                response.optString("token", ""),
                user != null ? user.optString("id", "") : "",
                user == null ? "" : user.optString("email", user.optString("username", ""))
        );
    }

    /**
     * Defaults chain through earlier fields: a missing name takes the id and a missing region
     * takes the name, so {"id":"n1"} gives name and region both "n1". Latency defaults to -1 and
     * status to "unknown".
     */
    private VpnNode parseNode(JSONObject item) {
        String id = item.optString("id", "");
        String name = item.optString("name", id);
        String region = item.optString("region", name);
        String city = item.optString("city", "");
        String countryCode = item.optString("countryCode", "");
        int latencyMs = item.optInt("latencyMs", -1);
        String status = item.optString("status", "unknown");
        JSONObject connection = item.optJSONObject("connection");
        // Without a connection object only the endpoint and transport are filled, taking probeHost
        // and probePort first and host and port second, with port 0 when neither exists; the other
        // connection strings are empty and allowInsecure is false.
        if (connection == null) {
            return new VpnNode(
                    id,
                    name,
                    item.optString("probeHost", item.optString("host", "")),
                    item.optInt("probePort", item.optInt("port", 0)),
                    "",
                    "",
                    item.optString("transport", ""),
                    "",
                    "",
                    "",
                    "",
                    "",
                    false,
                    "",
                    region,
                    city,
                    countryCode,
                    latencyMs,
                    status
            );
        }
        // A non-empty rawUri takes precedence over every structured connection field, which are
        // read only when it is empty or parsing it fails.
        String rawUri = connection.optString("rawUri", "");
        if (rawUri.length() > 0) {
            try {
                // Only IllegalArgumentException is caught; any other exception from
                // VlessUriParser.parse leaves parseNode and reaches the caller of the fetch
                // method.
                return VlessUriParser.parse(rawUri, id, name, region, city, countryCode, latencyMs, status);
            } catch (IllegalArgumentException ignored) {
                // rawUri 无法解析时，使用结构化字段。
            }
        }
        // Structured defaults: port 443, security "tls", fingerprint "chrome", transport from the
        // connection, then the node item, then "tcp". rawUri is still passed, so it keeps the
        // unparseable string when parsing failed.
        return new VpnNode(
                id,
                name,
                connection.optString("host", ""),
                connection.optInt("port", 443),
                connection.optString("uuid", ""),
                connection.optString("security", "tls"),
                connection.optString("transport", item.optString("transport", "tcp")),
                connection.optString("sni", ""),
                connection.optString("hostHeader", ""),
                connection.optString("path", ""),
                connection.optString("flow", ""),
                connection.optString("fingerprint", "chrome"),
                connection.optBoolean("allowInsecure", false),
                rawUri,
                region,
                city,
                countryCode,
                latencyMs,
                status
        );
    }

    /**
     * Reads three optional sections: top-level subscription fields, trial, and referral with
     * pendingWithdrawal and withdrawals nested inside it. A missing trial or referral object makes
     * all of its values false, zero or empty.
     */
    private Subscription parseSubscription(JSONObject response) {
        JSONObject trial = response.optJSONObject("trial");
        JSONObject referral = response.optJSONObject("referral");
        // pendingWithdrawal is only looked up inside referral, so it is null whenever referral is.
        JSONObject pendingWithdrawal = referral == null ? null : referral.optJSONObject("pendingWithdrawal");
        List<ReferralWithdrawal> withdrawals = new ArrayList<>();
        JSONArray withdrawalsArray = referral == null ? null : referral.optJSONArray("withdrawals");
        // Entries that are not objects are skipped instead of failing the parse, so the list can
        // be shorter than the array.
        if (withdrawalsArray != null) {
            for (int index = 0; index < withdrawalsArray.length(); index += 1) {
                JSONObject withdrawal = withdrawalsArray.optJSONObject(index);
                if (withdrawal != null) {
                    withdrawals.add(parseReferralWithdrawal(withdrawal));
                }
            }
        }
        // The three booleans are read first because accessActive's default is built from them.
        boolean active = response.optBoolean("active", false);
        boolean trialAvailable = trial != null && trial.optBoolean("available", false);
        boolean trialActive = trial != null && trial.optBoolean("active", false);
        // accessActive comes from the server when present and is derived otherwise: active false
        // with trial {"available":true} gives true, while active false with no trial object gives
        // false.
        boolean accessActive = response.optBoolean("accessActive", active || trialAvailable || trialActive);
        // accessType defaults to "subscription" only when active is true, else empty, and
        // subscriptionTimeActive defaults to active. minWithdrawPoints is 1000 when referral
        // exists without that key but 0 when referral is absent.
        return new Subscription(
                active,
                accessActive,
                response.optString("accessType", active ? "subscription" : ""),
                response.optString("planId", ""),
                response.optLong("subscriptionUntil", 0L),
                response.optLong("subscriptionTrafficLimitBytes", 0L),
                response.optLong("subscriptionUsedBytes", 0L),
                response.optLong("subscriptionRemainingBytes", 0L),
                response.optBoolean("subscriptionTrafficExhausted", false),
                response.optBoolean("subscriptionTimeActive", active),
                response.optLong("serverTime", 0L),
                trial != null && trial.optBoolean("eligible", false),
                trialAvailable,
                trialActive,
                trial != null && trial.optBoolean("ended", false),
                trial != null && trial.optBoolean("trafficExhausted", false),
                trial != null && trial.optBoolean("timeExpired", false),
                trial == null ? 0L : trial.optLong("startedAt", 0L),
                trial == null ? 0L : trial.optLong("expiresAt", 0L),
                trial == null ? 0L : trial.optLong("durationSeconds", 0L),
                trial == null ? 0L : trial.optLong("usedSeconds", 0L),
                trial == null ? 0L : trial.optLong("remainingSeconds", 0L),
                trial == null ? 0L : trial.optLong("usedBytes", 0L),
                trial == null ? 0L : trial.optLong("remainingBytes", 0L),
                trial == null ? 0L : trial.optLong("trafficLimitBytes", 0L),
                referral == null ? "" : referral.optString("inviteCode", ""),
                referral == null ? 0L : referral.optLong("pointsBalance", 0L),
                referral == null ? 0L : referral.optLong("pointsTotalEarned", 0L),
                referral == null ? 0L : referral.optLong("minWithdrawPoints", 1000L),
                referral != null && referral.optBoolean("canWithdraw", false),
                referral == null ? "" : referral.optString("withdrawAddress", ""),
                referral == null ? "" : referral.optString("withdrawChain", ""),
                referral != null && referral.optBoolean("withdrawalPending", false),
                pendingWithdrawal == null ? "" : pendingWithdrawal.optString("chain", ""),
                pendingWithdrawal == null ? "" : pendingWithdrawal.optString("address", ""),
                pendingWithdrawal == null ? 0L : pendingWithdrawal.optLong("points", 0L),
                pendingWithdrawal == null ? 0D : pendingWithdrawal.optDouble("amountUsdc", 0D),
                withdrawals
        );
    }

    /**
     * Every field is optional; strings default to empty and numbers to 0, so an empty object
     * yields a withdrawal with a blank id and status.
     */
    private ReferralWithdrawal parseReferralWithdrawal(JSONObject item) {
        return new ReferralWithdrawal(
                item.optString("id", ""),
                item.optString("status", ""),
                item.optString("chain", ""),
                item.optString("chainLabel", ""),
                item.optString("address", ""),
                item.optLong("points", 0L),
                item.optDouble("amountUsdc", 0D),
                item.optString("txid", ""),
                item.optLong("createdAt", 0L),
                item.optLong("paidAt", 0L)
        );
    }

    /**
     * Original and invite prices fall back to amountUsd, so {"amountUsd":10} gives 10 for all
     * three with hasInviteDiscount false. The byte and gigabyte limits are read independently of
     * each other.
     */
    private Plan parsePlan(JSONObject item) {
        return new Plan(
                item.optString("id", ""),
                item.optString("name", ""),
                item.optInt("amountUsd", 0),
                item.optInt("originalAmountUsd", item.optInt("amountUsd", 0)),
                item.optInt("inviteAmountUsd", item.optInt("amountUsd", 0)),
                item.optBoolean("hasInviteDiscount", false),
                item.optInt("durationDays", 0),
                item.optLong("trafficLimitBytes", 0L),
                item.optInt("trafficLimitGb", 0),
                item.optString("description", "")
        );
    }

    /**
     * All four fields default to empty strings when the server omits them.
     */
    private PaymentCurrency parsePaymentCurrency(JSONObject item) {
        return new PaymentCurrency(
                item.optString("id", ""),
                item.optString("asset", ""),
                item.optString("network", ""),
                item.optString("label", "")
        );
    }

    /**
     * paymentAmount is read as a string, keeping the server's textual form of the amount, while
     * amountUsd is an int; timestamps default to 0 and text to empty.
     */
    private Order parseOrder(JSONObject item) {
        return new Order(
                item.optString("id", ""),
                item.optString("status", ""),
                item.optString("planId", ""),
                item.optString("planName", ""),
                item.optInt("amountUsd", 0),
                item.optString("payCurrency", ""),
                item.optString("paymentProvider", ""),
                item.optString("paymentUrl", ""),
                item.optString("paymentAddress", ""),
                item.optString("paymentAmount", ""),
                item.optString("paymentNetwork", ""),
                item.optString("paymentAsset", ""),
                item.optLong("expiresAt", 0L),
                item.optString("txHash", ""),
                item.optString("explorerUrl", ""),
                item.optLong("subscriptionUntil", 0L)
        );
    }

    private JSONObject request(String method, String path, String token, JSONObject body) throws IOException, JSONException {
        // Each call opens a fresh connection and blocks until the full response is read.
        // The base URL may be pointed elsewhere, such as a server on this machine, with the system
        // property com.pellatec.vps.apiBaseUrl.
        URL url = new URL(System.getProperty("com.pellatec.vps.apiBaseUrl", BASE_URL) + path);
        // The cast holds for http and https base URLs; a base URL with another scheme would make
        // openConnection return a different type and throw ClassCastException.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // A null or empty token adds no Authorization header; the auth methods pass null, and
        // every other method forwards the caller's token as given.
        if (token != null && token.length() > 0) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            // Output must be enabled before getOutputStream, or HttpURLConnection refuses to send
            // a body.
            connection.setDoOutput(true);
            // Encoded once to UTF-8 so the exact byte count is known before anything is written.
            byte[] requestBody = body.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends that count as Content-Length and streams the bytes instead
            // of buffering the whole body inside the connection.
            connection.setFixedLengthStreamingMode(requestBody.length);
            // The stream is closed before getResponseCode, which then finishes sending the request
            // and waits for the status line.
            try (OutputStream output = connection.getOutputStream()) {
                output.write(requestBody);
            }
        }

        // For statuses of 400 and above getInputStream would throw, so the body is read from the
        // error stream instead, which may be null.
        int status = connection.getResponseCode();
        String responseText = readResponse(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
        // An empty body becomes an empty object, so callers that then use getJSONObject fail with
        // JSONException. A body that is not a JSON object throws JSONException here, before the
        // status check, even for error statuses.
        JSONObject response = responseText.length() == 0 ? new JSONObject() : new JSONObject(responseText);
        if (status >= 400) {
            // The server's error field becomes the exception message; otherwise a fixed message
            // ending in the status is used, so status 503 with body {} gives a message ending in
            // 503.
            String message = response.optString("error", "服务器请求失败：" + status);
            throw new ApiException(status, message);
        }
        return response;
    }

    /**
     * Null input, which getErrorStream can return, counts as an empty body.
     */
    private String readResponse(InputStream input) throws IOException {
        if (input == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // Decodes as UTF-8 whatever charset the reply declares; closing the reader also closes the
        // underlying stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are appended without separators, so line breaks between JSON tokens vanish
                // from the text handed to the parser.
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * Keeps ASCII letters, digits, '-', '_' and '.', and percent-encodes every other char as its
     * UTF-8 bytes in uppercase hex, so "a b" becomes "a%20b" and "é" becomes "%C3%A9".
     */
    private String encodePathSegment(String value) {
        StringBuilder encoded = new StringBuilder();
        for (int index = 0; index < value.length(); index += 1) {
            char current = value.charAt(index);
            boolean unreserved = (current >= 'a' && current <= 'z')
                    || (current >= 'A' && current <= 'Z')
                    || (current >= '0' && current <= '9')
                    || current == '-'
                    || current == '_'
                    || current == '.';
            if (unreserved) {
                encoded.append(current);
            } else {
                // Each char is encoded on its own, giving one to three bytes for chars outside
                // ASCII.
                byte[] bytes = String.valueOf(current).getBytes(StandardCharsets.UTF_8);
                for (byte item : bytes) {
                    encoded.append('%');
                    // item & 0xFF maps the signed byte to 0..255, so a byte such as 0xC3 prints as
                    // "C3" rather than "ffffffc3".
                    String hex = Integer.toHexString(item & 0xFF).toUpperCase();
                    // Values below 16 give a single hex digit and are zero-padded, so a newline
                    // (10) becomes "%0A".
                    if (hex.length() == 1) {
                        encoded.append('0');
                    }
                    encoded.append(hex);
                }
            }
        }
        return encoded.toString();
    }

    /**
     * When built by parseAuthResponse none of the three values is null; missing parts are empty
     * strings.
     */
    public static final class AuthResponse {
        private final String token;
        private final String userId;
        private final String username;

        AuthResponse(String token, String userId, String username) {
            this.token = token;
            this.userId = userId;
            this.username = username;
        }

        public String getToken() {
            return token;
        }

        public String getUserId() {
            return userId;
        }

        public String getUsername() {
            return username;
        }
    }

    /**
     * subscription is null when the detail reply had none, and the raw JSON is then empty; the
     * constructor also turns a null raw string into empty.
     */
    public static final class NodeDetailResponse {
        private final VpnNode node;
        private final Subscription subscription;
        private final String subscriptionRawJson;

        NodeDetailResponse(VpnNode node, Subscription subscription, String subscriptionRawJson) {
            this.node = node;
            this.subscription = subscription;
            this.subscriptionRawJson = subscriptionRawJson == null ? "" : subscriptionRawJson;
        }

        public VpnNode getNode() {
            return node;
        }

        public Subscription getSubscription() {
            return subscription;
        }

        public String getSubscriptionRawJson() {
            return subscriptionRawJson;
        }
    }

    /**
     * Pairs a parsed Subscription with its source JSON text; the constructor turns a null text
     * into an empty string so getRawJson never returns null.
     */
    public static final class SubscriptionResponse {
        private final Subscription subscription;
        private final String rawJson;

        SubscriptionResponse(Subscription subscription, String rawJson) {
            this.subscription = subscription;
            this.rawJson = rawJson == null ? "" : rawJson;
        }

        public Subscription getSubscription() {
            return subscription;
        }

        public String getRawJson() {
            return rawJson;
        }
    }

    /**
     * Immutable snapshot of access, trial and referral state; timestamps and durations are longs
     * in the server's units and 0 when absent. The constructor is package-private, so outside the
     * package instances come from ApiClient's parsing.
     */
    public static final class Subscription {
        private final boolean active;
        private final boolean accessActive;
        private final String accessType;
        private final String planId;
        private final long subscriptionUntil;
        private final long subscriptionTrafficLimitBytes;
        private final long subscriptionUsedBytes;
        private final long subscriptionRemainingBytes;
        private final boolean subscriptionTrafficExhausted;
        private final boolean subscriptionTimeActive;
        private final long serverTime;
        private final boolean trialEligible;
        private final boolean trialAvailable;
        private final boolean trialActive;
        private final boolean trialEnded;
        private final boolean trialTrafficExhausted;
        private final boolean trialTimeExpired;
        private final long trialStartedAt;
        private final long trialExpiresAt;
        private final long trialDurationSeconds;
        private final long trialUsedSeconds;
        private final long trialRemainingSeconds;
        private final long trialUsedBytes;
        private final long trialRemainingBytes;
        private final long trialTrafficLimitBytes;
        private final String inviteCode;
        private final long referralPointsBalance;
        private final long referralPointsTotalEarned;
        private final long referralMinWithdrawPoints;
        private final boolean referralCanWithdraw;
        private final String referralWithdrawAddress;
        private final String referralWithdrawChain;
        private final boolean referralWithdrawalPending;
        private final String pendingWithdrawalChain;
        private final String pendingWithdrawalAddress;
        private final long pendingWithdrawalPoints;
        private final double pendingWithdrawalUsdc;
        private final List<ReferralWithdrawal> referralWithdrawals;

        Subscription(
                boolean active,
                boolean accessActive,
                String accessType,
                String planId,
                long subscriptionUntil,
                long subscriptionTrafficLimitBytes,
                long subscriptionUsedBytes,
                long subscriptionRemainingBytes,
                boolean subscriptionTrafficExhausted,
                boolean subscriptionTimeActive,
                long serverTime,
                boolean trialEligible,
                boolean trialAvailable,
                boolean trialActive,
                boolean trialEnded,
                boolean trialTrafficExhausted,
                boolean trialTimeExpired,
                long trialStartedAt,
                long trialExpiresAt,
                long trialDurationSeconds,
                long trialUsedSeconds,
                long trialRemainingSeconds,
                long trialUsedBytes,
                long trialRemainingBytes,
                long trialTrafficLimitBytes,
                String inviteCode,
                long referralPointsBalance,
                long referralPointsTotalEarned,
                long referralMinWithdrawPoints,
                boolean referralCanWithdraw,
                String referralWithdrawAddress,
                String referralWithdrawChain,
                boolean referralWithdrawalPending,
                String pendingWithdrawalChain,
                String pendingWithdrawalAddress,
                long pendingWithdrawalPoints,
                double pendingWithdrawalUsdc,
                List<ReferralWithdrawal> referralWithdrawals
        ) {
            this.active = active;
            this.accessActive = accessActive;
            this.accessType = accessType;
            this.planId = planId;
            this.subscriptionUntil = subscriptionUntil;
            this.subscriptionTrafficLimitBytes = subscriptionTrafficLimitBytes;
            this.subscriptionUsedBytes = subscriptionUsedBytes;
            this.subscriptionRemainingBytes = subscriptionRemainingBytes;
            this.subscriptionTrafficExhausted = subscriptionTrafficExhausted;
            this.subscriptionTimeActive = subscriptionTimeActive;
            this.serverTime = serverTime;
            this.trialEligible = trialEligible;
            this.trialAvailable = trialAvailable;
            this.trialActive = trialActive;
            this.trialEnded = trialEnded;
            this.trialTrafficExhausted = trialTrafficExhausted;
            this.trialTimeExpired = trialTimeExpired;
            this.trialStartedAt = trialStartedAt;
            this.trialExpiresAt = trialExpiresAt;
            this.trialDurationSeconds = trialDurationSeconds;
            this.trialUsedSeconds = trialUsedSeconds;
            this.trialRemainingSeconds = trialRemainingSeconds;
            this.trialUsedBytes = trialUsedBytes;
            this.trialRemainingBytes = trialRemainingBytes;
            this.trialTrafficLimitBytes = trialTrafficLimitBytes;
            this.inviteCode = inviteCode;
            this.referralPointsBalance = referralPointsBalance;
            this.referralPointsTotalEarned = referralPointsTotalEarned;
            this.referralMinWithdrawPoints = referralMinWithdrawPoints;
            this.referralCanWithdraw = referralCanWithdraw;
            this.referralWithdrawAddress = referralWithdrawAddress;
            this.referralWithdrawChain = referralWithdrawChain;
            this.referralWithdrawalPending = referralWithdrawalPending;
            this.pendingWithdrawalChain = pendingWithdrawalChain;
            this.pendingWithdrawalAddress = pendingWithdrawalAddress;
            this.pendingWithdrawalPoints = pendingWithdrawalPoints;
            this.pendingWithdrawalUsdc = pendingWithdrawalUsdc;
            // A null list becomes a new empty list so getReferralWithdrawals never returns null; a
            // non-null list is stored as passed, not copied.
            this.referralWithdrawals = referralWithdrawals == null ? new ArrayList<>() : referralWithdrawals;
        }

        public boolean isActive() {
            return active;
        }

        /**
         * Returns the server's accessActive or, when that key was absent, the value derived from
         * active and the trial flags, so it can be true while isActive is false.
         */
        public boolean hasAccess() {
            return accessActive;
        }

        /**
         * "subscription" by default when active, empty when not, unless the server sent its own
         * value.
         */
        public String getAccessType() {
            return accessType;
        }

        public String getPlanId() {
            return planId;
        }

        public long getSubscriptionUntil() {
            return subscriptionUntil;
        }

        public long getSubscriptionTrafficLimitBytes() {
            return subscriptionTrafficLimitBytes;
        }

        public long getSubscriptionUsedBytes() {
            return subscriptionUsedBytes;
        }

        public long getSubscriptionRemainingBytes() {
            return subscriptionRemainingBytes;
        }

        public boolean isSubscriptionTrafficExhausted() {
            return subscriptionTrafficExhausted;
        }

        /**
         * Defaults to isActive() when the server omits it.
         */
        public boolean isSubscriptionTimeActive() {
            return subscriptionTimeActive;
        }

        public long getServerTime() {
            return serverTime;
        }

        /**
         * Every trial getter reads false or 0 when the reply had no trial object.
         */
        public boolean isTrialEligible() {
            return trialEligible;
        }

        public boolean isTrialAvailable() {
            return trialAvailable;
        }

        public boolean isTrialActive() {
            return trialActive;
        }

        public boolean isTrialEnded() {
            return trialEnded;
        }

        public boolean isTrialTrafficExhausted() {
            return trialTrafficExhausted;
        }

        public boolean isTrialTimeExpired() {
            return trialTimeExpired;
        }

        public long getTrialStartedAt() {
            return trialStartedAt;
        }

        public long getTrialExpiresAt() {
            return trialExpiresAt;
        }

        public long getTrialDurationSeconds() {
            return trialDurationSeconds;
        }

        public long getTrialUsedSeconds() {
            return trialUsedSeconds;
        }

        public long getTrialRemainingSeconds() {
            return trialRemainingSeconds;
        }

        public long getTrialUsedBytes() {
            return trialUsedBytes;
        }

        public long getTrialRemainingBytes() {
            return trialRemainingBytes;
        }

        public long getTrialTrafficLimitBytes() {
            return trialTrafficLimitBytes;
        }

        public String getInviteCode() {
            return inviteCode;
        }

        public long getReferralPointsBalance() {
            return referralPointsBalance;
        }

        public long getReferralPointsTotalEarned() {
            return referralPointsTotalEarned;
        }

        /**
         * 1000 when the referral section omits the value, 0 when there was no referral section at
         * all.
         */
        public long getReferralMinWithdrawPoints() {
            return referralMinWithdrawPoints;
        }

        public boolean canWithdrawReferral() {
            return referralCanWithdraw;
        }

        public String getReferralWithdrawAddress() {
            return referralWithdrawAddress;
        }

        public String getReferralWithdrawChain() {
            return referralWithdrawChain;
        }

        /**
         * Read from the referral flag alone; the pending chain, address, points and amount come
         * from a separate nested object and can be empty even when this is true.
         */
        public boolean hasPendingReferralWithdrawal() {
            return referralWithdrawalPending;
        }

        public String getPendingWithdrawalChain() {
            return pendingWithdrawalChain;
        }

        public String getPendingWithdrawalAddress() {
            return pendingWithdrawalAddress;
        }

        public long getPendingWithdrawalPoints() {
            return pendingWithdrawalPoints;
        }

        /**
         * Stored as a double, so it carries the usual floating-point rounding of the JSON number.
         */
        public double getPendingWithdrawalUsdc() {
            return pendingWithdrawalUsdc;
        }

        /**
         * Returns the stored list itself, so changes made through it are seen by every other
         * holder of this object.
         */
        public List<ReferralWithdrawal> getReferralWithdrawals() {
            return referralWithdrawals;
        }
    }

    /**
     * One entry of the referral withdrawal history; all values default to empty or 0 when the
     * server omits them.
     */
    public static final class ReferralWithdrawal {
        private final String id;
        private final String status;
        private final String chain;
        private final String chainLabel;
        private final String address;
        private final long points;
        private final double amountUsdc;
        private final String txid;
        private final long createdAt;
        private final long paidAt;

        ReferralWithdrawal(
                String id,
                String status,
                String chain,
                String chainLabel,
                String address,
                long points,
                double amountUsdc,
                String txid,
                long createdAt,
                long paidAt
        ) {
            this.id = id;
            this.status = status;
            this.chain = chain;
            this.chainLabel = chainLabel;
            this.address = address;
            this.points = points;
            this.amountUsdc = amountUsdc;
            this.txid = txid;
            this.createdAt = createdAt;
            this.paidAt = paidAt;
        }

        public String getId() {
            return id;
        }

        public String getStatus() {
            return status;
        }

        public String getChain() {
            return chain;
        }

        public String getChainLabel() {
            return chainLabel;
        }

        public String getAddress() {
            return address;
        }

        public long getPoints() {
            return points;
        }

        public double getAmountUsdc() {
            return amountUsdc;
        }

        public String getTxid() {
            return txid;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public long getPaidAt() {
            return paidAt;
        }
    }

    /**
     * Prices are whole USD ints; originalAmountUsd and inviteAmountUsd equal amountUsd unless the
     * server sends them.
     */
    public static final class Plan {
        private final String id;
        private final String name;
        private final int amountUsd;
        private final int originalAmountUsd;
        private final int inviteAmountUsd;
        private final boolean hasInviteDiscount;
        private final int durationDays;
        private final long trafficLimitBytes;
        private final int trafficLimitGb;
        private final String description;

        Plan(
                String id,
                String name,
                int amountUsd,
                int originalAmountUsd,
                int inviteAmountUsd,
                boolean hasInviteDiscount,
                int durationDays,
                long trafficLimitBytes,
                int trafficLimitGb,
                String description
        ) {
            this.id = id;
            this.name = name;
            this.amountUsd = amountUsd;
            this.originalAmountUsd = originalAmountUsd;
            this.inviteAmountUsd = inviteAmountUsd;
            this.hasInviteDiscount = hasInviteDiscount;
            this.durationDays = durationDays;
            this.trafficLimitBytes = trafficLimitBytes;
            this.trafficLimitGb = trafficLimitGb;
            this.description = description;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getAmountUsd() {
            return amountUsd;
        }

        public int getOriginalAmountUsd() {
            return originalAmountUsd;
        }

        public int getInviteAmountUsd() {
            return inviteAmountUsd;
        }

        public boolean hasInviteDiscount() {
            return hasInviteDiscount;
        }

        public int getDurationDays() {
            return durationDays;
        }

        public long getTrafficLimitBytes() {
            return trafficLimitBytes;
        }

        public int getTrafficLimitGb() {
            return trafficLimitGb;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * One payment option from the plans reply; each field is an empty string when the server omits
     * it.
     */
    public static final class PaymentCurrency {
        private final String id;
        private final String asset;
        private final String network;
        private final String label;

        PaymentCurrency(String id, String asset, String network, String label) {
            this.id = id;
            this.asset = asset;
            this.network = network;
            this.label = label;
        }

        public String getId() {
            return id;
        }

        public String getAsset() {
            return asset;
        }

        public String getNetwork() {
            return network;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * All fields default to empty or 0 when the server omits them; paymentAmount stays a string
     * while amountUsd is an int.
     */
    public static final class Order {
        private final String id;
        private final String status;
        private final String planId;
        private final String planName;
        private final int amountUsd;
        private final String payCurrency;
        private final String paymentProvider;
        private final String paymentUrl;
        private final String paymentAddress;
        private final String paymentAmount;
        private final String paymentNetwork;
        private final String paymentAsset;
        private final long expiresAt;
        private final String txHash;
        private final String explorerUrl;
        private final long subscriptionUntil;

        Order(
                String id,
                String status,
                String planId,
                String planName,
                int amountUsd,
                String payCurrency,
                String paymentProvider,
                String paymentUrl,
                String paymentAddress,
                String paymentAmount,
                String paymentNetwork,
                String paymentAsset,
                long expiresAt,
                String txHash,
                String explorerUrl,
                long subscriptionUntil
        ) {
            this.id = id;
            this.status = status;
            this.planId = planId;
            this.planName = planName;
            this.amountUsd = amountUsd;
            this.payCurrency = payCurrency;
            this.paymentProvider = paymentProvider;
            this.paymentUrl = paymentUrl;
            this.paymentAddress = paymentAddress;
            this.paymentAmount = paymentAmount;
            this.paymentNetwork = paymentNetwork;
            this.paymentAsset = paymentAsset;
            this.expiresAt = expiresAt;
            this.txHash = txHash;
            this.explorerUrl = explorerUrl;
            this.subscriptionUntil = subscriptionUntil;
        }

        public String getId() {
            return id;
        }

        public String getStatus() {
            return status;
        }

        public String getPlanId() {
            return planId;
        }

        public String getPlanName() {
            return planName;
        }

        public int getAmountUsd() {
            return amountUsd;
        }

        public String getPayCurrency() {
            return payCurrency;
        }

        public String getPaymentProvider() {
            return paymentProvider;
        }

        public String getPaymentUrl() {
            return paymentUrl;
        }

        public String getPaymentAddress() {
            return paymentAddress;
        }

        public String getPaymentAmount() {
            return paymentAmount;
        }

        public String getPaymentNetwork() {
            return paymentNetwork;
        }

        public String getPaymentAsset() {
            return paymentAsset;
        }

        public long getExpiresAt() {
            return expiresAt;
        }

        public String getTxHash() {
            return txHash;
        }

        public String getExplorerUrl() {
            return explorerUrl;
        }

        public long getSubscriptionUntil() {
            return subscriptionUntil;
        }
    }

    /**
     * Holds the two lists exactly as fetchPlans built them, in server order, without copying.
     */
    public static final class PlansResponse {
        private final List<Plan> plans;
        private final List<PaymentCurrency> paymentCurrencies;

        PlansResponse(List<Plan> plans, List<PaymentCurrency> paymentCurrencies) {
            this.plans = plans;
            this.paymentCurrencies = paymentCurrencies;
        }

        public List<Plan> getPlans() {
            return plans;
        }

        public List<PaymentCurrency> getPaymentCurrencies() {
            return paymentCurrencies;
        }
    }

    /**
     * usdcInviteUrl is empty, never null, when the reply lacks a config object or that key.
     */
    public static final class AppConfig {
        private final String usdcInviteUrl;

        AppConfig(String usdcInviteUrl) {
            this.usdcInviteUrl = usdcInviteUrl;
        }

        public String getUsdcInviteUrl() {
            return usdcInviteUrl;
        }
    }

    /**
     * Extends IOException so it passes through every method's throws clause; callers tell server
     * rejections from transport failures with instanceof and read the HTTP status from
     * getStatusCode.
     */
    public static final class ApiException extends IOException {
        private final int statusCode;

        /**
         * The message is the server's error text when the body had one, otherwise the fixed text
         * ending in the status code.
         */
        ApiException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}
