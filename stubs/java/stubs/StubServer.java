// Stand-in for the service's server (sign-in, billing, nodes), which is not reachable here: every
// path that ApiClient calls, answered from the state that the requests build. Plans, payment
// networks and nodes come from stub-server.json. Orders stay unpaid: only test code calls markPaid.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Serves a JSON API over HTTP on a loopback port picked by the system, keeping accounts, sessions,
 * one-time codes and orders in memory maps. The constructor reads stub-server.json, then binds one
 * loopback socket per node. It keeps the sockets of online nodes listening and closes those of
 * offline nodes, so only online nodes accept probes on the recorded ports. Each request goes
 * through handle, which parses the body, strips a "Bearer " prefix from the Authorization header
 * and calls route while holding the server's lock, the same lock that lastCode, markPaid and
 * expire take. route answers the sign-up, sign-in and reset paths first, resolves the token to an
 * account for all other paths (401 if it is unknown), and turns a thrown Failure into that status
 * with an "error" field. Call start before url, and stop to shut the HTTP server and close the
 * node sockets still open.
 */
public final class StubServer {
    private static final long TRIAL_LIMIT_BYTES = 100L * 1024L * 1024L;
    private static final long TRIAL_SECONDS = 3600L;
    private static final long ORDER_SECONDS = 30L * 60L;
    private static final long MIN_WITHDRAW_POINTS = 1000L;
    /** An inviter earns a fifth of each paid order, at 100 points to the US dollar. */
    private static final long REWARD_POINTS_PER_USD = 20L;

    private final SecureRandom random = new SecureRandom();
    private final JSONObject data;
    private final HttpServer http;
    private final List<ServerSocket> nodeListeners = new ArrayList<>();
    private final Map<String, Integer> nodePorts = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();

    private StubServer() throws IOException, JSONException {
        try (InputStream input = StubServer.class.getResourceAsStream("/stub-server.json")) {
            data = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        // An online node is a port that accepts connections here; an offline one a port just closed.
        JSONArray nodes = data.getJSONArray("nodes");
        for (int index = 0; index < nodes.length(); index++) {
            JSONObject node = nodes.getJSONObject(index);
            ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            nodePorts.put(node.getString("id"), socket.getLocalPort());
            if (node.optBoolean("online")) {
                nodeListeners.add(socket);
            } else {
                socket.close();
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
    }

    public static StubServer start() throws IOException, JSONException {
        StubServer server = new StubServer();
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() throws IOException {
        http.stop(0);
        for (ServerSocket socket : nodeListeners) {
            socket.close();
        }
    }

    /** The last code "mailed" to this address, for sign-up or for a password reset. */
    public synchronized String lastCode(String email) {
        return lastCodes.get(email);
    }

    /** For tests alone: the payment arrives, and the plan starts or extends as a paid order does. */
    public synchronized void markPaid(String orderId) {
        Order order = orders.get(orderId);
        Account account = order.owner;
        long now = now();
        account.everPaid = true;
        account.planId = order.plan.optString("id");
        account.until = Math.max(now, account.until) + order.plan.optLong("durationDays") * 86400L;
        account.limitBytes = order.plan.optLong("trafficLimitGb") * 1024L * 1024L * 1024L;
        account.usedBytes = 0L;
        order.status = "paid";
        order.subscriptionUntil = account.until;
        if (account.invitedBy != null) {
            account.invitedBy.points += order.amountUsd * REWARD_POINTS_PER_USD;
            account.invitedBy.totalEarned += order.amountUsd * REWARD_POINTS_PER_USD;
        }
    }

    /** For tests alone: the order's time runs out now. */
    public synchronized void expire(String orderId) {
        orders.get(orderId).expiresAt = now();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            token = token == null ? "" : token.replaceFirst("^Bearer ", "");
            synchronized (this) {
                reply = route(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath(), body, token);
            }
        } catch (Failure failure) {
            status = failure.status;
            reply = error(failure.getMessage());
        } catch (JSONException failure) {
            status = 400;
            reply = error("请求格式错误");
        } catch (RuntimeException failure) {
            status = 500;
            reply = error(String.valueOf(failure));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private JSONObject route(String request, JSONObject body, String token) throws JSONException {
        String email = body.optString("email").trim().toLowerCase(Locale.ROOT);
        switch (request) {
            case "POST /api/auth/register-code":
                if (accounts.containsKey(email)) {
                    throw new Failure(400, "该邮箱已注册");
                }
                mail("register", email);
                return new JSONObject();
            case "POST /api/auth/register":
                return register(email, body);
            case "POST /api/auth/login":
                Account account = accounts.get(email);
                if (account == null || !account.password.equals(body.optString("password"))) {
                    throw new Failure(400, "邮箱或密码错误");
                }
                return signIn(account);
            case "POST /api/auth/password-reset-code":
                if (accounts.containsKey(email)) {
                    mail("reset", email);
                }
                return new JSONObject();
            case "POST /api/auth/reset-password":
                takeCode("reset", email, body.optString("code"));
                accounts.get(email).password = newPassword(body.optString("password"));
                return new JSONObject();
            default:
                break;
        }
        Account account = sessions.get(token);
        if (account == null) {
            throw new Failure(401, "登录已失效，请重新登录");
        }
        String path = request.substring(request.indexOf(' ') + 1);
        switch (request) {
            case "POST /api/auth/change-password":
                if (!account.password.equals(body.optString("currentPassword"))) {
                    throw new Failure(400, "当前密码错误");
                }
                account.password = newPassword(body.optString("newPassword"));
                return new JSONObject();
            case "POST /api/usage":
                addUsage(account, body.optLong("usedBytes"));
                return subscriptionReply(account);
            case "POST /api/connection":
                // The trial clock starts with the first connection.
                if ("connected".equals(body.optString("status")) && trialAvailable(account)) {
                    account.trialStartedAt = now();
                }
                return new JSONObject();
            case "GET /api/nodes":
                return nodeList();
            case "GET /api/subscription":
                return subscriptionReply(account);
            case "POST /api/referral/withdrawal-request":
                return withdraw(account, body.optString("chain"), body.optString("address"));
            case "GET /api/plans":
                return plans(account);
            case "GET /api/app-config":
                return new JSONObject().put("config", new JSONObject().put("usdcInviteUrl", data.optString("usdcInviteUrl")));
            case "POST /api/orders":
                return createOrder(account, body.optString("planId"), body.optString("payCurrency"));
            case "GET /api/orders/current":
                for (int index = account.orders.size() - 1; index >= 0; index--) {
                    Order order = account.orders.get(index);
                    if ("waiting".equals(order.status(now()))) {
                        return new JSONObject().put("order", order.toJson(now()));
                    }
                }
                return new JSONObject();
            default:
                break;
        }
        if (request.startsWith("GET /api/nodes/")) {
            return nodeDetail(account, decode(path.substring("/api/nodes/".length())));
        }
        if (request.startsWith("GET /api/orders/")) {
            Order order = orders.get(decode(path.substring("/api/orders/".length())));
            if (order == null || order.owner != account) {
                throw new Failure(404, "订单不存在");
            }
            return new JSONObject().put("order", order.toJson(now()));
        }
        throw new Failure(404, "接口不存在");
    }

    private JSONObject register(String email, JSONObject body) throws JSONException {
        if (accounts.containsKey(email)) {
            throw new Failure(400, "该邮箱已注册");
        }
        String inviteCode = body.optString("inviteCode");
        Account inviter = null;
        if (!inviteCode.isEmpty()) {
            for (Account other : accounts.values()) {
                if (other.inviteCode.equalsIgnoreCase(inviteCode)) {
                    inviter = other;
                }
            }
            if (inviter == null) {
                throw new Failure(400, "邀请码无效");
            }
        }
        String password = newPassword(body.optString("password"));
        takeCode("register", email, body.optString("code"));
        Account account = new Account(email, password);
        account.id = "u" + (accounts.size() + 1);
        account.inviteCode = Long.toString(1_000_000L + random.nextInt(1_000_000), 36).toUpperCase(Locale.ROOT);
        account.invitedBy = inviter;
        accounts.put(email, account);
        return signIn(account);
    }

    /** A new sign-in revokes the account's earlier token, so only the latest device stays in. */
    private JSONObject signIn(Account account) throws JSONException {
        sessions.remove(account.token);
        account.token = UUID.randomUUID().toString();
        sessions.put(account.token, account);
        return new JSONObject()
                .put("token", account.token)
                .put("user", new JSONObject().put("id", account.id).put("email", account.email));
    }

    private void mail(String purpose, String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Failure(400, "邮箱格式错误");
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        codes.put(purpose + ":" + email, code);
        lastCodes.put(email, code);
        System.out.println("[stub mail] to " + email + ": " + code);
    }

    private void takeCode(String purpose, String email, String code) {
        if (code.isEmpty() || !code.equals(codes.get(purpose + ":" + email))) {
            throw new Failure(400, "验证码错误或已过期");
        }
        codes.remove(purpose + ":" + email);
    }

    private String newPassword(String password) {
        if (password.length() < 6) {
            throw new Failure(400, "密码至少 6 位");
        }
        return password;
    }

    private boolean trialAvailable(Account account) {
        return !account.everPaid && account.trialStartedAt == 0L;
    }

    private void addUsage(Account account, long bytes) {
        long now = now();
        if (account.until > now && (account.limitBytes == 0L || account.usedBytes < account.limitBytes)) {
            account.usedBytes += bytes;
        } else if (!account.everPaid && account.trialStartedAt > 0L) {
            account.trialUsedBytes += bytes;
        }
    }

    private JSONObject subscriptionReply(Account account) throws JSONException {
        return new JSONObject().put("subscription", subscription(account));
    }

    private JSONObject subscription(Account account) throws JSONException {
        long now = now();
        boolean timeActive = account.until > now;
        boolean exhausted = account.limitBytes > 0L && account.usedBytes >= account.limitBytes;
        boolean active = timeActive && !exhausted;
        boolean started = account.trialStartedAt > 0L;
        long trialExpiresAt = started ? account.trialStartedAt + TRIAL_SECONDS : 0L;
        boolean trialExhausted = account.trialUsedBytes >= TRIAL_LIMIT_BYTES;
        boolean trialTimeExpired = started && now >= trialExpiresAt;
        boolean trialEnded = started && (trialExhausted || trialTimeExpired);
        boolean trialAvailable = trialAvailable(account);
        boolean trialActive = !account.everPaid && started && !trialEnded;
        long trialUsedSeconds = started ? Math.min(TRIAL_SECONDS, now - account.trialStartedAt) : 0L;
        JSONObject trial = new JSONObject()
                .put("eligible", !account.everPaid)
                .put("available", trialAvailable)
                .put("active", trialActive)
                .put("ended", trialEnded)
                .put("trafficExhausted", trialExhausted)
                .put("timeExpired", trialTimeExpired)
                .put("startedAt", account.trialStartedAt)
                .put("expiresAt", trialExpiresAt)
                .put("durationSeconds", TRIAL_SECONDS)
                .put("usedSeconds", trialUsedSeconds)
                .put("remainingSeconds", TRIAL_SECONDS - trialUsedSeconds)
                .put("usedBytes", account.trialUsedBytes)
                .put("remainingBytes", Math.max(0L, TRIAL_LIMIT_BYTES - account.trialUsedBytes))
                .put("trafficLimitBytes", TRIAL_LIMIT_BYTES);
        JSONObject pending = null;
        JSONArray withdrawals = new JSONArray();
        for (int index = account.withdrawals.size() - 1; index >= 0; index--) {
            JSONObject withdrawal = account.withdrawals.get(index);
            withdrawals.put(withdrawal);
            if ("pending".equals(withdrawal.optString("status"))) {
                pending = withdrawal;
            }
        }
        JSONObject referral = new JSONObject()
                .put("inviteCode", account.inviteCode)
                .put("pointsBalance", account.points)
                .put("pointsTotalEarned", account.totalEarned)
                .put("minWithdrawPoints", MIN_WITHDRAW_POINTS)
                .put("canWithdraw", pending == null && account.points >= MIN_WITHDRAW_POINTS)
                .put("withdrawAddress", account.withdrawAddress)
                .put("withdrawChain", account.withdrawChain)
                .put("withdrawalPending", pending != null)
                .put("withdrawals", withdrawals);
        if (pending != null) {
            referral.put("pendingWithdrawal", pending);
        }
        return new JSONObject()
                .put("active", active)
                .put("accessActive", active || trialAvailable || trialActive)
                .put("accessType", active ? "subscription" : (trialAvailable || trialActive ? "trial" : ""))
                .put("planId", account.planId)
                .put("subscriptionUntil", account.until)
                .put("subscriptionTrafficLimitBytes", account.limitBytes)
                .put("subscriptionUsedBytes", account.usedBytes)
                .put("subscriptionRemainingBytes", Math.max(0L, account.limitBytes - account.usedBytes))
                .put("subscriptionTrafficExhausted", timeActive && exhausted)
                .put("subscriptionTimeActive", timeActive)
                .put("serverTime", now)
                .put("trial", trial)
                .put("referral", referral);
    }

    private JSONObject withdraw(Account account, String chain, String address) throws JSONException {
        for (JSONObject withdrawal : account.withdrawals) {
            if ("pending".equals(withdrawal.optString("status"))) {
                throw new Failure(400, "已有提现申请处理中");
            }
        }
        if (!"bsc".equals(chain) && !"polygon".equals(chain)) {
            throw new Failure(400, "只支持 BSC 和 Polygon 链");
        }
        if (!address.matches("0x[a-fA-F0-9]{40}")) {
            throw new Failure(400, "提现地址格式错误");
        }
        if (account.points < MIN_WITHDRAW_POINTS) {
            throw new Failure(400, "积分不足 " + MIN_WITHDRAW_POINTS + "，暂不能提现");
        }
        account.withdrawals.add(new JSONObject()
                .put("id", "w" + (account.withdrawals.size() + 1))
                .put("status", "pending")
                .put("chain", chain)
                .put("chainLabel", "bsc".equals(chain) ? "BSC" : "Polygon")
                .put("address", address)
                .put("points", account.points)
                .put("amountUsdc", account.points / 100.0)
                .put("createdAt", now()));
        account.points = 0L;
        account.withdrawAddress = address;
        account.withdrawChain = chain;
        return subscriptionReply(account);
    }

    private JSONObject nodeList() throws JSONException {
        JSONArray nodes = new JSONArray();
        JSONArray source = data.getJSONArray("nodes");
        for (int index = 0; index < source.length(); index++) {
            nodes.put(publicNode(source.getJSONObject(index)));
        }
        return new JSONObject().put("nodes", nodes);
    }

    private JSONObject publicNode(JSONObject node) throws JSONException {
        return new JSONObject()
                .put("id", node.getString("id"))
                .put("name", node.getString("name"))
                .put("region", node.getString("region"))
                .put("city", node.getString("city"))
                .put("countryCode", node.getString("countryCode"))
                .put("status", node.optBoolean("online") ? "online" : "offline")
                .put("probeHost", "127.0.0.1")
                .put("probePort", nodePorts.get(node.getString("id")));
    }

    /** The connection link carries the account's own user id; it needs a plan or a trial. */
    private JSONObject nodeDetail(Account account, String nodeId) throws JSONException {
        JSONObject reply = subscriptionReply(account);
        if (!reply.getJSONObject("subscription").getBoolean("accessActive")) {
            throw new Failure(402, "请先开通会员");
        }
        JSONArray source = data.getJSONArray("nodes");
        for (int index = 0; index < source.length(); index++) {
            JSONObject node = source.getJSONObject(index);
            if (node.getString("id").equals(nodeId)) {
                String rawUri = "vless://" + account.uuid + "@127.0.0.1:" + nodePorts.get(nodeId)
                        + "?" + node.getString("query") + "#" + encode(node.getString("name"));
                return reply.put("node", publicNode(node).put("connection", new JSONObject().put("rawUri", rawUri)));
            }
        }
        throw new Failure(404, "节点不存在");
    }

    private JSONObject plans(Account account) throws JSONException {
        JSONArray plans = new JSONArray();
        JSONArray source = data.getJSONArray("plans");
        for (int index = 0; index < source.length(); index++) {
            JSONObject plan = source.getJSONObject(index);
            plans.put(new JSONObject(plan.toString())
                    .put("amountUsd", price(account, plan))
                    .put("originalAmountUsd", plan.getInt("amountUsd"))
                    .put("hasInviteDiscount", account.invitedBy != null)
                    .put("trafficLimitBytes", plan.getLong("trafficLimitGb") * 1024L * 1024L * 1024L));
        }
        return new JSONObject().put("plans", plans).put("paymentCurrencies", data.getJSONArray("paymentCurrencies"));
    }

    private int price(Account account, JSONObject plan) {
        return account.invitedBy != null ? plan.optInt("inviteAmountUsd") : plan.optInt("amountUsd");
    }

    /**
     * An on-chain order gets its own address and an amount with a serial in its last digits, so a
     * payment can be matched to it; a card order gets a payment page instead.
     */
    private JSONObject createOrder(Account account, String planId, String currencyId) throws JSONException {
        JSONObject plan = find(data.getJSONArray("plans"), planId, "套餐不存在");
        JSONObject currency = find(data.getJSONArray("paymentCurrencies"), currencyId, "收款网络不存在");
        Order order = new Order();
        order.id = "o" + (orders.size() + 1);
        order.owner = account;
        order.plan = plan;
        order.currency = currency;
        order.amountUsd = price(account, plan);
        order.expiresAt = now() + ORDER_SECONDS;
        if ("card".equals(currency.optString("provider"))) {
            order.paymentUrl = url() + "/pay/" + order.id;
        } else {
            StringBuilder address = new StringBuilder("0x");
            for (int index = 0; index < 40; index++) {
                address.append(Character.forDigit(random.nextInt(16), 16));
            }
            order.paymentAddress = address.toString();
            order.paymentAmount = String.format(Locale.ROOT, "%d.%04d", order.amountUsd, orders.size() + 1);
        }
        orders.put(order.id, order);
        account.orders.add(order);
        return new JSONObject().put("order", order.toJson(now()));
    }

    private JSONObject find(JSONArray items, String id, String missing) throws JSONException {
        for (int index = 0; index < items.length(); index++) {
            if (items.getJSONObject(index).getString("id").equals(id)) {
                return items.getJSONObject(index);
            }
        }
        throw new Failure(400, missing);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static final class Account {
        final String email;
        final String uuid = UUID.randomUUID().toString();
        final List<JSONObject> withdrawals = new ArrayList<>();
        final List<Order> orders = new ArrayList<>();
        String password;
        String id;
        String token = "";
        String inviteCode;
        Account invitedBy;
        String planId = "";
        long until;
        long limitBytes;
        long usedBytes;
        boolean everPaid;
        long trialStartedAt;
        long trialUsedBytes;
        long points;
        long totalEarned;
        String withdrawAddress = "";
        String withdrawChain = "";

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    private static final class Order {
        String id;
        Account owner;
        JSONObject plan;
        JSONObject currency;
        int amountUsd;
        String status = "waiting";
        String paymentUrl = "";
        String paymentAddress = "";
        String paymentAmount = "";
        long expiresAt;
        long subscriptionUntil;

        String status(long now) {
            return "waiting".equals(status) && now >= expiresAt ? "expired" : status;
        }

        JSONObject toJson(long now) throws JSONException {
            return new JSONObject()
                    .put("id", id)
                    .put("status", status(now))
                    .put("planId", plan.optString("id"))
                    .put("planName", plan.optString("name"))
                    .put("amountUsd", amountUsd)
                    .put("payCurrency", currency.optString("id"))
                    .put("paymentProvider", currency.optString("provider", "crypto"))
                    .put("paymentUrl", paymentUrl)
                    .put("paymentAddress", paymentAddress)
                    .put("paymentAmount", paymentAmount)
                    .put("paymentNetwork", currency.optString("network"))
                    .put("paymentAsset", currency.optString("asset"))
                    .put("expiresAt", expiresAt)
                    .put("subscriptionUntil", subscriptionUntil);
        }
    }

    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
