/*
 * Shows the signed-in user's account screen: membership or trial status, referral code and points,
 * withdrawal history, and actions for renewing, changing password, inviting, withdrawing referral
 * points as USDC and logging out. onCreate sends the user to login when there is no session.
 * Otherwise it renders a cached subscription snapshot at once and fetches a fresh one from
 * ApiClient when the cache is older than two minutes. The three network calls each run on their
 * own thread and post results back through runOnUiThread. There, renderSubscription updates
 * latestSubscription, which the invite, copy and withdraw actions read. A 401 from any of these
 * calls disconnects the VPN, clears the session and returns to login.
 */
package com.pellatec.vps.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pellatec.vps.R;
import com.pellatec.vps.data.ApiClient;
import com.pellatec.vps.data.SessionStore;
import com.pellatec.vps.data.SubscriptionCacheStore;
import com.pellatec.vps.vpn.VpnConnectionService;
import com.pellatec.vps.vpn.VpnStatusStore;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AccountActivity extends Activity {
    /**
     * Prefix for the invite link. inviteUrl appends the URL-encoded invite code to it, and the QR
     * code in the invite dialog encodes the result.
     */
    private static final String INVITE_URL_BASE = "https://vpn.example/register?invite=";
    /**
     * Cache age limit: 2 × 60 × 1000 = 120000 ms. A cached subscription younger than this
     * suppresses the network fetch in onCreate and onResume.
     */
    private static final long SUBSCRIPTION_CACHE_TTL_MS = 2L * 60L * 1000L;
    private final ApiClient apiClient = new ApiClient();
    private SessionStore sessionStore;
    private VpnStatusStore statusStore;
    private SubscriptionCacheStore subscriptionCacheStore;
    private TextView usernameText;
    private TextView subscriptionText;
    private TextView referralText;
    private TextView withdrawalHistoryText;
    private TextView versionText;
    private Button copyInviteButton;
    private Button inviteJoinButton;
    private Button withdrawButton;
    /**
     * Prevents overlapping fetches. It is set and cleared only on the UI thread, so no
     * synchronization is used. onCreate and the first onResume both ask for a refresh, and this
     * flag turns the second call into a no-op while the first is in flight.
     */
    private boolean subscriptionRefreshing;
    /**
     * The last subscription passed to renderSubscription, from the cache or the network. It is
     * null until the first render, and the invite, copy and withdraw actions refuse to run while
     * it is null.
     */
    private ApiClient.Subscription latestSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stores are created before the login check, so onResume can still test sessionStore
        // after onCreate has bailed out to the login screen.
        sessionStore = new SessionStore(this);
        statusStore = new VpnStatusStore(this);
        subscriptionCacheStore = new SubscriptionCacheStore(this);
        // Without a session the activity finishes before setContentView, so every view field stays
        // null and none of the code below may run.
        if (!sessionStore.isLoggedIn()) {
            openLogin();
            return;
        }

        setContentView(R.layout.activity_account_v2);
        usernameText = findViewById(R.id.accountUsernameText);
        subscriptionText = findViewById(R.id.accountSubscriptionText);
        referralText = findViewById(R.id.accountReferralText);
        withdrawalHistoryText = findViewById(R.id.accountWithdrawalHistoryText);
        versionText = findViewById(R.id.accountVersionText);
        copyInviteButton = findViewById(R.id.accountCopyInviteButton);
        inviteJoinButton = findViewById(R.id.accountInviteJoinButton);
        Button invitePeopleButton = findViewById(R.id.accountReferralEarnButton);
        Button renewButton = findViewById(R.id.accountRenewButton);
        Button changePasswordButton = findViewById(R.id.accountPasswordButton);
        Button usdcButton = findViewById(R.id.accountUsdcButton);
        withdrawButton = findViewById(R.id.accountWithdrawButton);
        Button backButton = findViewById(R.id.accountBackButton);
        Button logoutButton = findViewById(R.id.accountLogoutButton);

        usernameText.setText("账号：" + sessionStore.getUsername());
        // Placeholder texts stay visible until cached or fetched data is rendered, or until a
        // fetch fails with nothing shown yet.
        subscriptionText.setText("正在获取会员信息...");
        referralText.setText("邀请信息加载中...");
        withdrawalHistoryText.setText("提现历史加载中...");
        renewButton.setOnClickListener(view -> startActivity(new Intent(this, PaymentActivity.class)));
        changePasswordButton.setOnClickListener(view -> startActivity(new Intent(this, ChangePasswordActivity.class)));
        usdcButton.setOnClickListener(view -> openUsdcInvite(usdcButton));
        invitePeopleButton.setOnClickListener(view -> startActivity(new Intent(this, ReferralEarnActivity.class)));
        copyInviteButton.setOnClickListener(view -> copyInviteCode());
        inviteJoinButton.setOnClickListener(view -> showInviteDialog());
        withdrawButton.setOnClickListener(view -> showWithdrawDialog());
        backButton.setOnClickListener(view -> finish());
        logoutButton.setOnClickListener(view -> logout());
        versionText.setText("Version: " + resolveVersionName());
        // Cached data is rendered first so the screen fills at once. The refresh that follows only
        // goes to the network when the cache is missing or older than the TTL.
        restoreCachedSubscription();
        refreshSubscriptionIfNeeded(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The login check matters because after the early return in onCreate the view fields are
        // null, and a refresh result would have nothing to render into.
        if (sessionStore != null && sessionStore.isLoggedIn()) {
            refreshSubscriptionIfNeeded(false);
        }
    }

    /**
     * force skips the freshness test. Both callers pass false, so a fetch only happens when
     * shouldRefreshSubscription reports the cache as stale.
     */
    private void refreshSubscriptionIfNeeded(boolean force) {
        if (!force && !shouldRefreshSubscription()) {
            return;
        }
        refreshSubscription();
    }

    private void refreshSubscription() {
        if (subscriptionRefreshing) {
            return;
        }
        subscriptionRefreshing = true;
        new Thread(() -> {
            try {
                // This runs on the worker thread. The response is handed back through
                // runOnUiThread because views may only be touched on the main thread.
                ApiClient.SubscriptionResponse response = apiClient.fetchSubscriptionResponse(sessionStore.getToken());
                runOnUiThread(() -> {
                    subscriptionRefreshing = false;
                    // The raw JSON is cached before rendering, so a later visit within the TTL can
                    // skip this request.
                    cacheSubscription(response.getSubscription(), response.getRawJson());
                    renderSubscription(response.getSubscription());
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    subscriptionRefreshing = false;
                    // A 401 ends the session. Other failures keep whatever is already on screen
                    // and only replace the placeholder when nothing has been rendered yet.
                    if (isAuthExpired(exception)) {
                        handleSessionRevoked();
                    } else if (latestSubscription == null) {
                        subscriptionText.setText("会员信息获取失败，请稍后重试");
                    }
                });
            }
        }, "account-subscription").start();
    }

    /**
     * Returns "-" when the package lookup throws.
     */
    private String resolveVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception exception) {
            return "-";
        }
    }

    /**
     * Branches are checked in priority order, so an active plan wins over any trial state. A plan
     * whose time is still valid but whose traffic is used up gets its own message instead of
     * falling through to the trial texts. The method also stores latestSubscription and refreshes
     * the referral and history sections from the same object.
     */
    private void renderSubscription(ApiClient.Subscription subscription) {
        latestSubscription = subscription;
        renderReferral(subscription);
        renderWithdrawalHistory(subscription);
        if (subscription.isActive()) {
            subscriptionText.setText("会员状态：已开通\n"
                    + "到期时间：" + formatTime(subscription.getSubscriptionUntil()) + "\n"
                    + "剩余流量：" + formatBytes(subscription.getSubscriptionRemainingBytes()));
        } else if (subscription.isSubscriptionTimeActive() && subscription.isSubscriptionTrafficExhausted()) {
            subscriptionText.setText("套餐流量已用完\n请续费会员继续使用");
        } else if (subscription.isTrialActive()) {
            subscriptionText.setText("免费试用：使用中\n"
                    + "剩余流量：" + formatBytes(subscription.getTrialRemainingBytes()) + "\n"
                    + "到期时间：" + formatTime(subscription.getTrialExpiresAt()));
        } else if (subscription.isTrialAvailable()) {
            subscriptionText.setText("免费试用：100MB 或 1小时\n首次连接后开始计时");
        } else if (subscription.isTrialEnded()) {
            // For an ended trial, used-up traffic is reported ahead of time expiry when both flags
            // are set. If neither flag is set, a generic "ended" text is shown.
            String reason = subscription.isTrialTrafficExhausted()
                    ? "流量已用完"
                    : subscription.isTrialTimeExpired() ? "时间已结束" : "已结束";
            subscriptionText.setText("免费试用：" + reason + "\n请续费会员继续使用");
        } else {
            subscriptionText.setText("会员状态：未开通\n开通会员后即可连接节点");
        }
    }

    private void renderReferral(ApiClient.Subscription subscription) {
        String inviteCode = subscription.getInviteCode();
        // A null or empty code is displayed as "-", which inviteUrl also treats as no code.
        if (inviteCode == null || inviteCode.length() == 0) {
            inviteCode = "-";
        }
        long balance = subscription.getReferralPointsBalance();
        // The progress line shows either that the threshold is reached or the server-supplied
        // minimum. A pending withdrawal replaces it with the chain name and the amount to two
        // decimals; for example, 12.5 shows as 12.50 USDC.
        String progress = subscription.canWithdrawReferral()
                ? "已达到提现门槛"
                : "满 " + subscription.getReferralMinWithdrawPoints() + " 积分可提现";
        if (subscription.hasPendingReferralWithdrawal()) {
            progress = "提现申请处理中："
                    + formatChain(subscription.getPendingWithdrawalChain())
                    + " · "
                    + String.format(Locale.US, "%.2f USDC", subscription.getPendingWithdrawalUsdc());
        }
        referralText.setText("邀请码："
                + inviteCode
                + "\n当前积分："
                + balance
                + "\n累计积分："
                + subscription.getReferralPointsTotalEarned()
                + "\n"
                + progress);
        // The button stays disabled while the server reports a pending withdrawal. A render with
        // nothing pending enables it again, which also undoes the disable in submitWithdrawal.
        withdrawButton.setEnabled(!subscription.hasPendingReferralWithdrawal());
    }

    private void renderWithdrawalHistory(ApiClient.Subscription subscription) {
        List<ApiClient.ReferralWithdrawal> withdrawals = subscription.getReferralWithdrawals();
        // A null list and an empty list both produce the short "none" text.
        if (withdrawals == null || withdrawals.isEmpty()) {
            withdrawalHistoryText.setText("提现历史：暂无");
            return;
        }
        StringBuilder builder = new StringBuilder("提现历史");
        // At most five entries are listed, in the order the server returned them. With seven
        // entries, five are shown, followed by a note naming the limit of 5.
        int limit = Math.min(withdrawals.size(), 5);
        for (int index = 0; index < limit; index++) {
            ApiClient.ReferralWithdrawal withdrawal = withdrawals.get(index);
            // Any status other than the exact string "pending" is displayed as completed.
            boolean pending = "pending".equals(withdrawal.getStatus());
            builder.append("\n\n")
                    .append(pending ? "处理中" : "已完成")
                    .append(" · ")
                    .append(formatChainLabel(withdrawal.getChain(), withdrawal.getChainLabel()))
                    .append(" · ")
                    .append(String.format(Locale.US, "%.2f USDC", withdrawal.getAmountUsdc()))
                    .append("（")
                    .append(withdrawal.getPoints())
                    .append(" 积分）");
            String address = withdrawal.getAddress();
            // The address and TXID lines are added only when present, so an entry without a
            // transaction hash shows no TXID line.
            if (address != null && address.length() > 0) {
                builder.append("\n地址：").append(address);
            }
            String txid = withdrawal.getTxid();
            if (txid != null && txid.length() > 0) {
                builder.append("\nTXID：").append(txid);
            }
            // Pending entries show their creation time. Others show the later of paid and created
            // time, so a paid time of 0 falls back to the creation time.
            long displayTime = pending ? withdrawal.getCreatedAt() : Math.max(withdrawal.getPaidAt(), withdrawal.getCreatedAt());
            String timeText = formatTime(displayTime);
            // formatTime returns an empty string for non-positive times, and the time line is then
            // omitted.
            if (timeText.length() > 0) {
                builder.append("\n时间：").append(timeText);
            }
        }
        if (withdrawals.size() > limit) {
            builder.append("\n\n仅显示最近 ").append(limit).append(" 条");
        }
        withdrawalHistoryText.setText(builder.toString());
    }

    private String inviteUrl(String inviteCode) {
        // Returns an empty string for a missing code or the "-" placeholder. Callers treat an
        // empty result as no invite code.
        if (inviteCode == null || inviteCode.length() == 0 || "-".equals(inviteCode)) {
            return "";
        }
        // Uri.encode percent-escapes the code, so characters such as spaces or ampersands cannot
        // break the query parameter.
        return INVITE_URL_BASE + Uri.encode(inviteCode);
    }

    /**
     * Copies the bare code, not the link. The invite dialog's positive button calls this method as
     * well.
     */
    private void copyInviteCode() {
        if (latestSubscription == null) {
            Toast.makeText(this, "邀请信息还在加载", Toast.LENGTH_SHORT).show();
            return;
        }
        String code = latestSubscription.getInviteCode();
        if (code == null || code.length() == 0) {
            Toast.makeText(this, "暂无邀请码", Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // If the clipboard service is unavailable, nothing is copied and no toast is shown.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("DogeVps invite code", code));
            Toast.makeText(this, "邀请码已复制", Toast.LENGTH_SHORT).show();
        }
    }

    private void showInviteDialog() {
        if (latestSubscription == null) {
            Toast.makeText(this, "邀请信息还在加载", Toast.LENGTH_SHORT).show();
            return;
        }
        String inviteCode = latestSubscription.getInviteCode();
        String inviteUrl = inviteUrl(inviteCode);
        // Checks the built URL instead of the raw code, so the "-" placeholder is rejected too.
        if (inviteUrl.length() == 0) {
            Toast.makeText(this, "暂无邀请码", Toast.LENGTH_SHORT).show();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Padding and image size are given in dp and converted with dpToPx, so the dialog keeps
        // its proportions across screen densities.
        int pad = dpToPx(18);
        layout.setPadding(pad, dpToPx(8), pad, 0);

        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dpToPx(220), dpToPx(220));
        imageParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageView.setLayoutParams(imageParams);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        TextView hintView = new TextView(this);
        hintView.setText("让朋友扫码注册，邀请码会自动带入。");
        hintView.setGravity(Gravity.CENTER);
        hintView.setTextColor(getResources().getColor(R.color.text_secondary));
        hintView.setTextSize(14);
        hintView.setPadding(0, dpToPx(10), 0, 0);

        // The QR bitmap is built before the views are attached. If encoding fails, the method
        // returns and the dialog is never shown.
        try {
            // The bitmap is generated at the ImageView's pixel size. For example, 220 dp at
            // density 3 gives a 660 × 660 bitmap.
            Bitmap bitmap = createQrBitmap(inviteUrl, dpToPx(220));
            imageView.setImageBitmap(bitmap);
        } catch (WriterException exception) {
            Toast.makeText(this, "生成二维码失败", Toast.LENGTH_SHORT).show();
            return;
        }

        layout.addView(imageView);
        layout.addView(hintView);
        new AlertDialog.Builder(this)
                .setTitle("邀请加入")
                .setView(layout)
                .setNegativeButton("关闭", null)
                .setPositiveButton("复制邀请码", (dialog, which) -> copyInviteCode())
                .show();
    }

    private void showWithdrawDialog() {
        if (latestSubscription == null) {
            Toast.makeText(this, "邀请信息还在加载", Toast.LENGTH_SHORT).show();
            return;
        }
        if (latestSubscription.hasPendingReferralWithdrawal()) {
            Toast.makeText(this, "已有提现申请处理中", Toast.LENGTH_SHORT).show();
            return;
        }
        // Blocks when the balance is below the server-supplied minimum. A balance exactly equal to
        // the minimum may proceed.
        if (latestSubscription.getReferralPointsBalance() < latestSubscription.getReferralMinWithdrawPoints()) {
            Toast.makeText(this, "最低 1000 积分（10 USDC）才可以提现", Toast.LENGTH_LONG).show();
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(18);
        layout.setPadding(pad, dpToPx(8), pad, 0);

        // Radio button ids: 1 = BSC, 2 = Polygon
        RadioGroup chainGroup = new RadioGroup(this);
        chainGroup.setOrientation(RadioGroup.HORIZONTAL);
        RadioButton bscButton = new RadioButton(this);
        bscButton.setId(1);
        bscButton.setText("BSC");
        RadioButton polygonButton = new RadioButton(this);
        polygonButton.setId(2);
        polygonButton.setText("Polygon");
        chainGroup.addView(bscButton);
        chainGroup.addView(polygonButton);
        String savedChain = latestSubscription.getReferralWithdrawChain();
        // Preselects the chain saved on the account: exactly "polygon" picks Polygon, and any
        // other value, including null, picks BSC.
        chainGroup.check("polygon".equals(savedChain) ? 2 : 1);

        EditText addressInput = new EditText(this);
        addressInput.setHint("USDC 提现地址（0x...）");
        addressInput.setSingleLine(true);
        addressInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Prefills the address saved on the account, so a repeat withdrawal needs no retyping.
        addressInput.setText(latestSubscription.getReferralWithdrawAddress());

        TextView noteView = new TextView(this);
        noteView.setText("最低提现 1000 积分 = 10 USDC，只支持 BSC 和 Polygon 链。");
        noteView.setTextColor(getResources().getColor(R.color.text_secondary));
        noteView.setTextSize(14);
        noteView.setPadding(0, dpToPx(10), 0, 0);

        layout.addView(chainGroup);
        layout.addView(addressInput);
        layout.addView(noteView);

        new AlertDialog.Builder(this)
                .setTitle("申请提现")
                .setView(layout)
                .setNegativeButton("取消", null)
                .setPositiveButton("提交", (dialog, which) -> {
                    // Any checked id other than 2 is sent as "bsc". The address is trimmed, so
                    // stray spaces from pasting do not fail validation.
                    String chain = chainGroup.getCheckedRadioButtonId() == 2 ? "polygon" : "bsc";
                    String address = addressInput.getText().toString().trim();
                    submitWithdrawal(chain, address);
                })
                .show();
    }

    private void submitWithdrawal(String chain, String address) {
        // Validation runs on the UI thread before any request, so an invalid address costs no
        // network call and leaves the button enabled.
        if (!isValidUsdcAddress(address)) {
            Toast.makeText(this, "请输入正确的 USDC 地址", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled to stop double submission. On success, renderSubscription sets the button from
        // the pending flag; on failure it is re-enabled directly.
        withdrawButton.setEnabled(false);
        new Thread(() -> {
            try {
                ApiClient.SubscriptionResponse response = apiClient.requestReferralWithdrawalResponse(
                        sessionStore.getToken(),
                        chain,
                        address
                );
                runOnUiThread(() -> {
                    // The server answers with the updated subscription, so the pending request and
                    // the new balance appear without a separate fetch.
                    cacheSubscription(response.getSubscription(), response.getRawJson());
                    renderSubscription(response.getSubscription());
                    Toast.makeText(this, "提现申请已提交，等待处理", Toast.LENGTH_LONG).show();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    withdrawButton.setEnabled(true);
                    if (isAuthExpired(exception)) {
                        handleSessionRevoked();
                    } else {
                        Toast.makeText(this, "提交失败：" + exception.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, "referral-withdrawal").start();
    }

    private boolean isValidUsdcAddress(String address) {
        // Only the format is checked: "0x" followed by exactly 40 hex digits in any letter case,
        // for a total of 42 characters.
        return address != null && address.matches("^0x[a-fA-F0-9]{40}$");
    }

    /**
     * Maps the server's chain keys to display names. Any unknown or null key falls back to the
     * generic "USDC".
     */
    private String formatChain(String chain) {
        if ("polygon".equals(chain)) {
            return "Polygon";
        }
        if ("bsc".equals(chain)) {
            return "BSC";
        }
        return "USDC";
    }

    /**
     * A non-empty label from the server takes precedence over the local mapping.
     */
    private String formatChainLabel(String chain, String label) {
        if (label != null && label.length() > 0) {
            return label;
        }
        return formatChain(chain);
    }

    /**
     * Renders the QR code pixel by pixel, turning dark modules opaque black and light ones opaque
     * white. Error correction level M and a one-module margin are passed as hints, and UTF-8 lets
     * non-ASCII content encode correctly.
     */
    private Bitmap createQrBitmap(String content, int size) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 1);
        // The writer scales the code to at least the requested size, so every coordinate the loop
        // below reads lies inside the matrix.
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return bitmap;
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel; for example, 18 dp at density 2.75 is 49.5, which becomes
        // 50 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Stops the VPN through the service's disconnect action before local state is cleared. It then
     * wipes the cached subscription and the session and returns to login.
     */
    private void logout() {
        Intent disconnect = new Intent(this, VpnConnectionService.class).setAction("com.pellatec.vps.action.DISCONNECT");
        startService(disconnect);
        statusStore.setDisconnected();
        if (subscriptionCacheStore != null) {
            subscriptionCacheStore.clear();
        }
        sessionStore.clear();
        openLogin();
    }

    /**
     * The button is disabled for the whole fetch and re-enabled on every outcome, so repeated taps
     * cannot start parallel requests.
     */
    private void openUsdcInvite(Button actionButton) {
        actionButton.setEnabled(false);
        new Thread(() -> {
            try {
                ApiClient.AppConfig config = apiClient.fetchAppConfig(sessionStore.getToken());
                String url = config.getUsdcInviteUrl();
                runOnUiThread(() -> {
                    actionButton.setEnabled(true);
                    if (url == null || url.length() == 0) {
                        Toast.makeText(this, "暂时没有可用的 USDC 链接", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        // Opening the link is wrapped because the launch can throw, for example
                        // when no app handles the URL. A failure shows a toast instead of
                        // crashing.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception exception) {
                        Toast.makeText(this, "无法打开链接，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    actionButton.setEnabled(true);
                    if (isAuthExpired(exception)) {
                        handleSessionRevoked();
                    } else {
                        Toast.makeText(this, "获取链接失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, "account-usdc-link").start();
    }

    private void showComingSoon(String feature) {
        Toast.makeText(this, feature + "功能会在后续版本开放", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only non-empty raw JSON is stored. It is keyed by the current user id, and
     * restoreCachedSubscription looks it up by the same id.
     */
    private void cacheSubscription(ApiClient.Subscription subscription, String rawJson) {
        if (subscription == null) {
            return;
        }
        if (subscriptionCacheStore != null && rawJson != null && rawJson.length() > 0) {
            subscriptionCacheStore.save(sessionStore.getUserId(), rawJson);
        }
    }

    /**
     * The store is given apiClient to turn the stored JSON back into a Subscription. Returns false
     * when there is no store or no entry for this user.
     */
    private boolean restoreCachedSubscription() {
        if (subscriptionCacheStore == null) {
            return false;
        }
        SubscriptionCacheStore.CachedSubscription cached = subscriptionCacheStore.load(
                sessionStore.getUserId(),
                apiClient
        );
        if (cached == null) {
            return false;
        }
        renderSubscription(cached.getSubscription());
        return true;
    }

    private boolean shouldRefreshSubscription() {
        // True when there is no store, or when the store does not report this user's entry as
        // fresh within 120000 ms.
        return subscriptionCacheStore == null
                || !subscriptionCacheStore.isFresh(sessionStore.getUserId(), SUBSCRIPTION_CACHE_TTL_MS);
    }

    /**
     * Only an ApiException with HTTP status 401 counts as an expired session. Network errors and
     * other status codes are handled as ordinary failures.
     */
    private boolean isAuthExpired(Exception exception) {
        return exception instanceof ApiClient.ApiException
                && ((ApiClient.ApiException) exception).getStatusCode() == 401;
    }

    /**
     * Disconnects the VPN like logout does, but records a reason with the disconnected status and
     * tells the user the account was signed in elsewhere before returning to login.
     */
    private void handleSessionRevoked() {
        Intent disconnect = new Intent(this, VpnConnectionService.class).setAction("com.pellatec.vps.action.DISCONNECT");
        startService(disconnect);
        statusStore.setDisconnected("账号已在其他设备登录，请重新登录");
        sessionStore.clear();
        Toast.makeText(this, "账号已在其他设备登录，请重新登录", Toast.LENGTH_LONG).show();
        openLogin();
    }

    /**
     * The input is in seconds and is multiplied by 1000 for Date. Zero or negative means unknown
     * and yields an empty string. The output uses the device's default time zone.
     */
    private String formatTime(long epochSeconds) {
        if (epochSeconds <= 0L) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(epochSeconds * 1000L));
    }

    /**
     * Values below 1024 are printed as bytes; larger values are divided by 1024 repeatedly, up to
     * TB. For example, 1536 gives 1.5 KB, and 157286400 gives 150 MB with no decimal, because
     * results of 100 or more drop the fraction.
     */
    private String formatBytes(long value) {
        if (value < 1024L) {
            return value + " B";
        }
        double size = value;
        String[] units = {"KB", "MB", "GB", "TB"};
        int index = -1;
        while (size >= 1024D && index < units.length - 1) {
            size /= 1024D;
            index++;
        }
        // index is at least 0 here, because a value of 1024 or more always passes through the loop
        // once.
        return String.format(Locale.US, size >= 100 ? "%.0f %s" : "%.1f %s", size, units[index]);
    }

    /**
     * NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to the account screen
     * after logout or revocation. finish also ends this instance.
     */
    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
