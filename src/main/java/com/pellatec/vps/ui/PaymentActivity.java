/*
 * Runs the subscription purchase screen. Once a stored login is confirmed, it fetches plans and
 * payment currencies on background threads, builds radio buttons from them, and restores any order
 * the server reports as current. Every created, fetched or refreshed order passes through
 * renderOrder. That method records the order as lastOrder, locks or unlocks the selection, shows a
 * QR code for any payment address, and starts or stops a one-second countdown driven by a
 * main-looper Handler. Each network call posts its UI work back with runOnUiThread, and the outer
 * catch handlers treat an ApiException with status 401 as a revoked session that sends the user to
 * login.
 */
package com.pellatec.vps.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pellatec.vps.R;
import com.pellatec.vps.data.ApiClient;
import com.pellatec.vps.data.SessionStore;
import com.pellatec.vps.data.SubscriptionCacheStore;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * When onCreate redirects to login, the view fields stay null; the later lifecycle callbacks avoid
 * touching them only because lastOrder and optionsLoaded are still unset in that case.
 */
public class PaymentActivity extends Activity {
    private final ApiClient apiClient = new ApiClient();
    /**
     * Bound to the main looper, so countdown ticks run on the UI thread and can write to
     * orderCountdownText directly.
     */
    private final Handler countdownHandler = new Handler(Looper.getMainLooper());

    private SessionStore sessionStore;
    private SubscriptionCacheStore subscriptionCacheStore;
    private TextView statusText;
    private TextView orderCountdownText;
    private RadioGroup planGroup;
    private RadioGroup currencyGroup;
    private Button payButton;
    private Button refreshButton;
    private Button copyAddressButton;
    private Button getUsdcButton;
    private ImageView paymentQrImage;
    private TextView paymentQrHintText;

    /**
     * Id of the last rendered order; refreshSubscription looks it up first, before asking for the
     * server's current order.
     */
    private String lastOrderId;
    /**
     * Starts empty and stays empty until loadAppConfig succeeds; an empty value hides the get-USDC
     * button.
     */
    private String usdcInviteUrl = "";
    /**
     * The order each countdown tick reads; renderOrder and startCountdown set it, and
     * copyPaymentAddress takes the address from it.
     */
    private ApiClient.Order lastOrder;
    /**
     * Becomes true only after plans load successfully; onResume refreshes silently only once it is
     * set.
     */
    private boolean optionsLoaded;

    /**
     * Re-posts itself one second later only while updateCountdown returns true, so the loop ends
     * by itself when the order expires, is paid, or is gone.
     */
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (updateCountdown()) {
                countdownHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionStore = new SessionStore(this);
        subscriptionCacheStore = new SubscriptionCacheStore(this);
        // Without a login, no layout is inflated; openLogin finishes this activity and the return
        // skips every view lookup.
        if (!sessionStore.isLoggedIn()) {
            openLogin();
            return;
        }

        setContentView(R.layout.activity_payment);
        statusText = findViewById(R.id.paymentStatusText);
        orderCountdownText = findViewById(R.id.orderCountdownText);
        planGroup = findViewById(R.id.planGroup);
        currencyGroup = findViewById(R.id.currencyGroup);
        payButton = findViewById(R.id.payButton);
        refreshButton = findViewById(R.id.refreshSubscriptionButton);
        copyAddressButton = findViewById(R.id.copyAddressButton);
        getUsdcButton = findViewById(R.id.getUsdcButton);
        paymentQrImage = findViewById(R.id.paymentQrImage);
        paymentQrHintText = findViewById(R.id.paymentQrHintText);
        Button backButton = findViewById(R.id.backButton);

        payButton.setOnClickListener(view -> createOrder());
        refreshButton.setOnClickListener(view -> refreshSubscription(false));
        copyAddressButton.setOnClickListener(view -> copyPaymentAddress());
        getUsdcButton.setOnClickListener(view -> openUsdcInvite());
        backButton.setOnClickListener(view -> finish());
        // The two loads run on separate threads, so their results reach the UI thread in whichever
        // order they complete.
        loadOptions();
        loadAppConfig();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the ticks removed in onPause; the remaining time is recomputed from the wall
        // clock, so time spent paused shows at once.
        if (lastOrder != null) {
            startCountdown(lastOrder);
        }
        // Picks up payments made while the screen was hidden, such as on a page opened by
        // openPaymentUrlIfNeeded, without toasts. On first start this is skipped, because
        // loadOptions from onCreate has not finished yet.
        if (optionsLoaded) {
            refreshSubscription(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No ticks run while the activity is paused; onResume starts them again for lastOrder.
        countdownHandler.removeCallbacks(countdownRunnable);
    }

    @Override
    protected void onDestroy() {
        // Drops any queued tick so none runs against a destroyed activity.
        countdownHandler.removeCallbacks(countdownRunnable);
        super.onDestroy();
    }

    /**
     * Fetches plans with the stored token, then on the UI thread rebuilds both radio groups and
     * resets the order UI. Only when at least one payment currency exists does it allow paying and
     * ask for the current order. setLoading(true) keeps both buttons disabled until the result
     * arrives.
     */
    private void loadOptions() {
        setLoading(true, "正在获取套餐...");
        new Thread(() -> {
            try {
                ApiClient.PlansResponse plansResponse = apiClient.fetchPlans(sessionStore.getToken());
                runOnUiThread(() -> {
                    renderPlans(plansResponse);
                    optionsLoaded = true;
                    boolean hasCryptoCurrency = plansResponse.getPaymentCurrencies().size() > 0;
                    setPaymentSelectionEnabled(true);
                    setLoading(false, hasCryptoCurrency
                            ? "选择套餐和收款网络后创建链上支付订单。"
                            : "服务器还没有配置收款地址。");
                    // setLoading(false) has just enabled the pay button; this disables it again
                    // when the server offers no currency.
                    payButton.setEnabled(hasCryptoCurrency);
                    payButton.setText("创建支付订单");
                    // Clears the QR code and countdown before loadCurrentOrder may restore a
                    // pending order.
                    showPaymentQr(null);
                    stopCountdown();
                    if (hasCryptoCurrency) {
                        loadCurrentOrder();
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // A 401 ends the session; any other failure leaves the screen in its loading
                    // text replaced by the error.
                    if (isAuthExpired(error)) {
                        handleSessionRevoked();
                    } else {
                        setLoading(false, "获取套餐失败：" + errorMessage(error));
                        Toast.makeText(this, "获取套餐失败：" + errorMessage(error), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, "fetch-payment-options").start();
    }

    /**
     * A null result means there is no current order and the default selection stays. Failures
     * other than 401 are dropped without a message.
     */
    private void loadCurrentOrder() {
        new Thread(() -> {
            try {
                ApiClient.Order currentOrder = apiClient.fetchCurrentOrder(sessionStore.getToken());
                runOnUiThread(() -> {
                    if (currentOrder != null) {
                        renderOrder(currentOrder);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isAuthExpired(error)) {
                        handleSessionRevoked();
                    }
                });
            }
        }, "fetch-current-order").start();
    }

    private void loadAppConfig() {
        new Thread(() -> {
            try {
                ApiClient.AppConfig appConfig = apiClient.fetchAppConfig(sessionStore.getToken());
                runOnUiThread(() -> {
                    usdcInviteUrl = appConfig.getUsdcInviteUrl();
                    renderUsdcButton();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isAuthExpired(error)) {
                        handleSessionRevoked();
                    } else {
                        // A failed config load hides the button rather than keeping an older URL.
                        usdcInviteUrl = "";
                        renderUsdcButton();
                    }
                });
            }
        }, "fetch-app-config").start();
    }

    /**
     * A null URL counts as empty, so the button is shown and enabled only for a non-empty link.
     */
    private void renderUsdcButton() {
        boolean hasUrl = usdcInviteUrl != null && usdcInviteUrl.length() > 0;
        getUsdcButton.setVisibility(hasUrl ? View.VISIBLE : View.GONE);
        getUsdcButton.setEnabled(hasUrl);
    }

    private void openUsdcInvite() {
        if (usdcInviteUrl == null || usdcInviteUrl.length() == 0) {
            Toast.makeText(this, "暂时没有可用的 USDC 获取链接", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Any exception from startActivity, such as no app able to handle the URL, becomes a
            // toast instead of a crash.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(usdcInviteUrl)));
        } catch (Exception error) {
            Toast.makeText(this, "无法打开链接，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each radio button gets a runtime-generated id and carries the plan or currency id as its
     * tag. selectedTag and selectRadioByTag match on the tag, never on the view id. The first
     * option of each group is checked by default, so a non-empty list always has a selection.
     */
    private void renderPlans(ApiClient.PlansResponse plansResponse) {
        planGroup.removeAllViews();
        currencyGroup.removeAllViews();

        for (ApiClient.Plan plan : plansResponse.getPlans()) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setId(View.generateViewId());
            radioButton.setTag(plan.getId());
            // With an invite discount, the label shows the discounted amount with the original in
            // brackets; otherwise it shows the original price alongside the price with an inviter.
            String priceText = plan.hasInviteDiscount()
                    ? "优惠价 $" + plan.getAmountUsd() + "（原价 $" + plan.getOriginalAmountUsd() + "）"
                    : "原价 $" + plan.getOriginalAmountUsd() + " · 有邀请人 $" + plan.getInviteAmountUsd();
            radioButton.setText(plan.getName()
                    + " · " + priceText
                    + " · " + plan.getDurationDays() + " 天"
                    + " · " + plan.getTrafficLimitGb() + "GB"
                    + "\n" + plan.getDescription());
            radioButton.setTextColor(getResources().getColor(R.color.text_primary));
            planGroup.addView(radioButton);
        }
        if (planGroup.getChildCount() > 0) {
            planGroup.check(planGroup.getChildAt(0).getId());
        }

        for (ApiClient.PaymentCurrency currency : plansResponse.getPaymentCurrencies()) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setId(View.generateViewId());
            radioButton.setTag(currency.getId());
            radioButton.setText(currency.getLabel());
            radioButton.setTextColor(getResources().getColor(R.color.text_primary));
            currencyGroup.addView(radioButton);
        }
        if (currencyGroup.getChildCount() > 0) {
            currencyGroup.check(currencyGroup.getChildAt(0).getId());
        }
    }

    /**
     * Both groups must yield non-empty tags, or it stops with a toast. The old QR code and
     * countdown are cleared before the request, so a stale order is not shown while loading. After
     * success, the order is rendered, and a pending order's payment URL is opened; orders without
     * a URL are left to the QR code.
     */
    private void createOrder() {
        String planId = selectedTag(planGroup);
        String payCurrency = selectedTag(currencyGroup);
        if (planId.length() == 0 || payCurrency.length() == 0) {
            Toast.makeText(this, "请选择套餐和支付网络", Toast.LENGTH_SHORT).show();
            return;
        }

        setLoading(true, "正在创建支付订单...");
        showPaymentQr(null);
        stopCountdown();
        new Thread(() -> {
            try {
                ApiClient.Order order = apiClient.createOrder(sessionStore.getToken(), planId, payCurrency);
                runOnUiThread(() -> {
                    // Clears the loading text first; renderOrder then writes the order text over
                    // it.
                    setLoading(false, "");
                    renderOrder(order);
                    if (isOrderPending(order)) {
                        openPaymentUrlIfNeeded(order);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isAuthExpired(error)) {
                        handleSessionRevoked();
                    } else {
                        showPaymentQr(null);
                        stopCountdown();
                        setLoading(false, "创建订单失败：" + errorMessage(error));
                        Toast.makeText(this, "创建订单失败：" + errorMessage(error), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, "create-payment-order").start();
    }

    /**
     * Prefers the last known order by id. A failed lookup, or no id, falls back to the server's
     * current order. The subscription is fetched before any UI work, so a failure in either
     * remaining call lands in the outer catch and nothing is rendered.
     */
    private void refreshSubscription(boolean silent) {
        new Thread(() -> {
            try {
                ApiClient.Order refreshedOrder = null;
                if (lastOrderId != null && lastOrderId.length() > 0) {
                    try {
                        refreshedOrder = apiClient.fetchOrder(sessionStore.getToken(), lastOrderId);
                    } catch (Exception ignored) {
                    }
                }
                if (refreshedOrder == null) {
                    refreshedOrder = apiClient.fetchCurrentOrder(sessionStore.getToken());
                }
                // Java lambdas may capture only effectively final locals, and refreshedOrder is
                // reassigned above.
                ApiClient.Order currentOrder = refreshedOrder;
                ApiClient.SubscriptionResponse subscriptionResponse = apiClient.fetchSubscriptionResponse(sessionStore.getToken());
                ApiClient.Subscription subscription = subscriptionResponse.getSubscription();
                runOnUiThread(() -> {
                    // The subscription is cached before rendering, whatever the branch below
                    // decides.
                    cacheSubscription(subscriptionResponse);
                    if (currentOrder != null) {
                        renderOrder(currentOrder);
                    }
                    // Active with no order resets to the creation state and shows the expiry time.
                    // Active with an order keeps renderOrder's text and only toasts. Inactive with
                    // an order adds a not-yet-detected note. Inactive without an order shows the
                    // note alone. In silent mode the inactive cases leave the status unchanged.
                    if (subscription.isActive() && currentOrder == null) {
                        stopCountdown();
                        showPaymentQr(null);
                        setPaymentSelectionEnabled(true);
                        payButton.setText("创建支付订单");
                        statusText.setText("会员已开通\n到期时间：" + formatTime(subscription.getSubscriptionUntil()));
                        if (!silent) {
                            Toast.makeText(this, "会员已开通", Toast.LENGTH_SHORT).show();
                        }
                    } else if (subscription.isActive()) {
                        if (!silent) {
                            Toast.makeText(this, "会员已开通", Toast.LENGTH_SHORT).show();
                        }
                    } else if (currentOrder != null && !silent) {
                        statusText.setText(buildOrderText(currentOrder) + "\n\n还没有检测到付款。链上确认可能需要一点时间。");
                    } else if (!silent) {
                        statusText.setText("还没有检测到付款。链上确认可能需要一点时间。");
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isAuthExpired(error)) {
                        handleSessionRevoked();
                    } else if (!silent) {
                        Toast.makeText(this, "刷新失败：" + errorMessage(error), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, "refresh-subscription").start();
    }

    /**
     * Records the order as lastOrder even when it is paid or expired, so later refreshes look it
     * up by id. It selects the matching radios; a tag no longer offered leaves the selection as it
     * was. A pending order that has not expired by the clock locks the selection and shows the
     * countdown and QR code. Otherwise the selection is unlocked and paid takes precedence over
     * expired.
     */
    private void renderOrder(ApiClient.Order order) {
        lastOrderId = order.getId();
        lastOrder = order;
        selectRadioByTag(planGroup, order.getPlanId());
        selectRadioByTag(currencyGroup, order.getPayCurrency());
        boolean pendingOrder = isOrderPending(order);
        boolean expiredOrder = isOrderExpired(order);
        if (pendingOrder && !expiredOrder) {
            setPaymentSelectionEnabled(false);
            payButton.setText("显示当前订单");
            statusText.setText(buildOrderText(order));
            startCountdown(order);
            showPaymentQr(order);
        } else {
            setPaymentSelectionEnabled(true);
            payButton.setText("创建支付订单");
            showPaymentQr(null);
            if (isOrderPaid(order)) {
                stopCountdown();
                statusText.setText(buildOrderText(order));
            } else if (expiredOrder || "expired".equalsIgnoreCase(order.getStatus())) {
                showExpiredOrder();
            } else {
                stopCountdown();
                statusText.setText(buildOrderText(order));
            }
        }
    }

    /**
     * Checks in order: paid, then expired by clock or status, then card payment, and otherwise a
     * crypto transfer with network, asset, exact amount and address. Times are epoch seconds
     * passed through formatTime.
     */
    private String buildOrderText(ApiClient.Order order) {
        if (isOrderPaid(order)) {
            String until = order.getSubscriptionUntil() > 0
                    ? "\n会员到期时间：" + formatTime(order.getSubscriptionUntil())
                    : "";
            return "订单已支付，会员已开通。"
                    + "\n\n套餐：" + order.getPlanName()
                    + "\n金额：$" + order.getAmountUsd()
                    + "\n订单：" + order.getId() + until;
        }
        if (isOrderExpired(order) || "expired".equalsIgnoreCase(order.getStatus())) {
            return "订单已过期，请重新创建支付订单。"
                    + "\n\n订单：" + order.getId();
        }
        // The card text is chosen for provider "stripe" in any case, or whenever a payment URL is
        // present; for example, provider "" with a non-empty URL still takes this branch.
        boolean stripeOrder = "stripe".equalsIgnoreCase(order.getPaymentProvider())
                || order.getPaymentUrl().length() > 0;
        if (stripeOrder) {
            return "未支付订单，请在 " + formatTime(order.getExpiresAt()) + " 前完成信用卡支付。"
                    + "\n\n支付方式：信用卡 / 借记卡"
                    + "\n套餐：" + order.getPlanName()
                    + "\n金额：$" + order.getAmountUsd()
                    + "\n\n支付页面会自动打开。付款完成后回到 App，点击“刷新会员状态”。"
                    + "\n订单：" + order.getId();
        }
        return "未支付订单，请在 " + formatTime(order.getExpiresAt()) + " 前付款。"
                + "\n\n网络：" + order.getPaymentNetwork()
                + "\n资产：" + order.getPaymentAsset()
                + "\n金额：" + order.getPaymentAmount() + " " + order.getPaymentAsset()
                + "\n地址：" + order.getPaymentAddress()
                + "\n\n必须发送精确金额。发送后点击“刷新会员状态”。"
                + "\n订单：" + order.getId();
    }

    private void openPaymentUrlIfNeeded(ApiClient.Order order) {
        // A null order or an empty URL does nothing, which covers orders paid by address.
        String paymentUrl = order == null ? "" : order.getPaymentUrl();
        if (paymentUrl.length() == 0) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl)));
        } catch (Exception error) {
            Toast.makeText(this, "无法打开支付页面，请复制链接到浏览器", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets lastOrder even for non-pending orders, so copyPaymentAddress and later ticks see it. It
     * removes any queued tick first, so repeated calls never stack two loops ticking twice a
     * second. The first update runs immediately, so the text appears without a one-second delay.
     */
    private void startCountdown(ApiClient.Order order) {
        lastOrder = order;
        countdownHandler.removeCallbacks(countdownRunnable);
        if (order == null || order.getExpiresAt() <= 0 || !isOrderPending(order)) {
            stopCountdown();
            return;
        }
        orderCountdownText.setVisibility(View.VISIBLE);
        if (updateCountdown()) {
            countdownHandler.postDelayed(countdownRunnable, 1000);
        }
    }

    /**
     * Hides and empties the countdown line, unlike showExpiredOrder, which keeps it visible with a
     * message.
     */
    private void stopCountdown() {
        countdownHandler.removeCallbacks(countdownRunnable);
        orderCountdownText.setVisibility(View.GONE);
        orderCountdownText.setText("");
    }

    /**
     * Returns true only when another tick is wanted. expiresAt is in seconds, so the millisecond
     * clock is divided by 1000. For example, expiresAt 1000 seconds ahead shows 16分40秒 and returns
     * true; at zero or below it switches to the expired state and returns false.
     */
    private boolean updateCountdown() {
        if (lastOrder == null || lastOrder.getExpiresAt() <= 0) {
            stopCountdown();
            return false;
        }
        if (isOrderPaid(lastOrder)) {
            stopCountdown();
            return false;
        }
        if ("expired".equalsIgnoreCase(lastOrder.getStatus())) {
            showExpiredOrder();
            return false;
        }
        long remainingSeconds = lastOrder.getExpiresAt() - System.currentTimeMillis() / 1000;
        if (remainingSeconds <= 0) {
            showExpiredOrder();
            return false;
        }
        orderCountdownText.setText("订单倒计时：" + formatDuration(remainingSeconds));
        orderCountdownText.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Hours appear only when non-zero and are not padded; for example, 3725 seconds gives
     * 1小时02分05秒 and 59 gives 00分59秒. Locale.US keeps the digits ASCII.
     */
    private String formatDuration(long totalSeconds) {
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d小时%02d分%02d秒", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d分%02d秒", minutes, seconds);
    }

    /**
     * Unlocks the plan and currency choice so a new order can be created, and leaves the expiry
     * message visible on the countdown line.
     */
    private void showExpiredOrder() {
        countdownHandler.removeCallbacks(countdownRunnable);
        orderCountdownText.setText("订单已过期，请重新创建订单");
        orderCountdownText.setVisibility(View.VISIBLE);
        showPaymentQr(null);
        setPaymentSelectionEnabled(true);
        payButton.setText("创建支付订单");
        statusText.setText("订单已过期，请重新创建支付订单。");
    }

    private void copyPaymentAddress() {
        // Reads lastOrder rather than the screen, so the address comes from the most recently
        // rendered or counted-down order.
        String address = lastOrder == null ? "" : lastOrder.getPaymentAddress();
        if (address.length() == 0) {
            Toast.makeText(this, "暂无可复制的收款地址", Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // getSystemService may return null, in which case the user is asked to copy by hand.
        if (clipboardManager == null) {
            Toast.makeText(this, "复制失败，请手动复制地址", Toast.LENGTH_SHORT).show();
            return;
        }
        clipboardManager.setPrimaryClip(ClipData.newPlainText("DogeVps payment address", address));
        Toast.makeText(this, "收款地址已复制", Toast.LENGTH_SHORT).show();
    }

    /**
     * A null order or an empty address hides the QR code, the hint and the copy button, which is
     * how card orders appear. If encoding fails, the image is hidden but the copy button stays, so
     * the address can still be copied.
     */
    private void showPaymentQr(ApiClient.Order order) {
        String address = order == null ? "" : order.getPaymentAddress();
        if (address.length() == 0) {
            paymentQrImage.setImageBitmap(null);
            paymentQrImage.setVisibility(View.GONE);
            paymentQrHintText.setVisibility(View.GONE);
            copyAddressButton.setVisibility(View.GONE);
            return;
        }

        copyAddressButton.setVisibility(View.VISIBLE);
        copyAddressButton.setEnabled(true);
        try {
            paymentQrImage.setImageBitmap(createQrBitmap(address, dpToPx(220)));
            paymentQrImage.setVisibility(View.VISIBLE);
            paymentQrHintText.setText("扫描二维码发送到收款地址，金额必须按上方精确填写。");
            paymentQrHintText.setVisibility(View.VISIBLE);
        } catch (WriterException error) {
            paymentQrImage.setImageBitmap(null);
            paymentQrImage.setVisibility(View.GONE);
            paymentQrHintText.setVisibility(View.GONE);
            Toast.makeText(this, "生成二维码失败：" + errorMessage(error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Encodes as UTF-8 with error correction level M and a one-module quiet zone. QRCodeWriter
     * scales the matrix to the requested size, so each bitmap pixel maps to one matrix cell. At
     * 220 dp and density 3 that is 660 by 660, or 435,600 setPixel calls, all on the calling
     * thread.
     */
    private Bitmap createQrBitmap(String content, int sizePx) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < sizePx; y++) {
            for (int x = 0; x < sizePx; x++) {
                bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel; for example, 220 dp at density 2.75 gives 605.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns "" when nothing is checked (id -1), the view is missing, or the tag is null, so
     * callers only need to test the length.
     */
    private String selectedTag(RadioGroup group) {
        int checkedId = group.getCheckedRadioButtonId();
        if (checkedId == -1) {
            return "";
        }
        Object tag = group.findViewById(checkedId) == null ? null : group.findViewById(checkedId).getTag();
        return tag == null ? "" : tag.toString();
    }

    /**
     * The first child whose tag string equals the given id is checked. A null or empty tag, or no
     * match, leaves the current selection alone.
     */
    private void selectRadioByTag(RadioGroup group, String tag) {
        if (tag == null || tag.length() == 0) {
            return;
        }
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            Object childTag = child.getTag();
            if (childTag != null && tag.equals(childTag.toString())) {
                group.check(child.getId());
                return;
            }
        }
    }

    /**
     * Each radio button is enabled or disabled individually, because disabling a ViewGroup does
     * not disable its children.
     */
    private void setPaymentSelectionEnabled(boolean enabled) {
        setRadioGroupEnabled(planGroup, enabled);
        setRadioGroupEnabled(currencyGroup, enabled);
    }

    private void setRadioGroupEnabled(RadioGroup group, boolean enabled) {
        for (int index = 0; index < group.getChildCount(); index++) {
            group.getChildAt(index).setEnabled(enabled);
        }
    }

    /**
     * Compares case-insensitively against three statuses; getStatus must not return null, or
     * toLowerCase throws.
     */
    private boolean isOrderPending(ApiClient.Order order) {
        if (order == null) {
            return false;
        }
        String status = order.getStatus().toLowerCase(Locale.US);
        return "waiting".equals(status)
                || "detecting".equals(status)
                || "creating".equals(status);
    }

    /**
     * A positive subscriptionUntil counts as paid whatever the status says.
     */
    private boolean isOrderPaid(ApiClient.Order order) {
        if (order == null) {
            return false;
        }
        String status = order.getStatus().toLowerCase(Locale.US);
        return "paid".equals(status)
                || "finished".equals(status)
                || order.getSubscriptionUntil() > 0;
    }

    /**
     * expiresAt is epoch seconds; zero or negative means no deadline, so such an order is never
     * expired by the clock.
     */
    private boolean isOrderExpired(ApiClient.Order order) {
        return order != null
                && order.getExpiresAt() > 0
                && order.getExpiresAt() <= System.currentTimeMillis() / 1000;
    }

    /**
     * Loading disables both the pay and refresh buttons; the status text is always overwritten,
     * and "" clears it.
     */
    private void setLoading(boolean loading, String status) {
        payButton.setEnabled(!loading);
        refreshButton.setEnabled(!loading);
        statusText.setText(status);
    }

    /**
     * Multiplies epoch seconds by 1000 and formats in the device's default time zone; for example,
     * 86400 gives 1970-01-02 00:00 under UTC. Zero or negative values give "".
     */
    private String formatTime(long timestamp) {
        if (timestamp <= 0) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                .format(new Date(timestamp * 1000));
    }

    /**
     * Falls back to the simple class name, such as SocketTimeoutException, when the exception has
     * no message.
     */
    private String errorMessage(Exception error) {
        String message = error.getMessage();
        return message == null || message.length() == 0
                ? error.getClass().getSimpleName()
                : message;
    }

    /**
     * Stores the raw JSON under the current user id; an empty or null body is not saved.
     */
    private void cacheSubscription(ApiClient.SubscriptionResponse subscriptionResponse) {
        if (subscriptionResponse == null || subscriptionCacheStore == null) {
            return;
        }
        String rawJson = subscriptionResponse.getRawJson();
        if (rawJson != null && rawJson.length() != 0) {
            subscriptionCacheStore.save(sessionStore.getUserId(), rawJson);
        }
    }

    /**
     * Only an ApiException can count as expired. Network and parsing exceptions are treated as
     * ordinary failures.
     */
    private boolean isAuthExpired(Exception error) {
        return error instanceof ApiClient.ApiException
                && ((ApiClient.ApiException) error).getStatusCode() == 401;
    }

    /**
     * Can run more than once when several requests fail with 401 at about the same time.
     */
    private void handleSessionRevoked() {
        sessionStore.clear();
        Toast.makeText(this, "账号已在其他设备登录，请重新登录", Toast.LENGTH_LONG).show();
        openLogin();
    }

    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes this activity and the rest of its task, so
        // Back cannot return to the payment screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
