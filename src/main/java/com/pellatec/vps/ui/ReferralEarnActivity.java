/*
 * Shows a signed-in user's referral invite code, point balances and withdrawal history, and lets
 * them share the invite as a QR code or request a USDC payout. onCreate sends logged-out users to
 * login, draws any cached subscription at once, then refreshReferral fetches a new copy on a
 * background thread unless the cache is still fresh. Results return on the UI thread, are cached
 * as raw JSON per user, and pass through renderReferral, which also keeps latestSubscription for
 * the buttons and dialogs to read. A withdrawal request takes the same route back through caching
 * and rendering. A 401 from either request signs the user out, disconnects the VPN service and
 * returns to login.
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

public class ReferralEarnActivity extends Activity {
	/**
	 * The invite code is URL-encoded and appended to this base to form the link drawn in the QR
	 * code.
	 */
	private static final String INVITE_URL_BASE = "https://invite-portal.example/register?invite=";
	/**
	 * A non-forced refresh is skipped while the cache is younger than this; 120000 ms is two
	 * minutes.
	 */
	private static final long SUBSCRIPTION_CACHE_TTL_MS = 120000L;

	private final ApiClient apiClient = new ApiClient();
	private SessionStore sessionStore;
	private VpnStatusStore statusStore;
	private SubscriptionCacheStore subscriptionCacheStore;

	private TextView summaryText;
	private TextView withdrawalHistoryText;
	private Button withdrawButton;
	/**
	 * The last subscription rendered, from cache or server; it is null until the first render, and
	 * copy, invite and withdraw all refuse to act while it is null.
	 */
	private ApiClient.Subscription latestSubscription;
	/**
	 * Set while a fetch thread runs so that overlapping refreshes are dropped; it is read and
	 * reset only on the UI thread.
	 */
	private boolean referralRefreshing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sessionStore = new SessionStore(this);
		statusStore = new VpnStatusStore(this);
		subscriptionCacheStore = new SubscriptionCacheStore(this);
		// The stores must be built first, because onResume and the revoke path use them; a
		// logged-out user leaves before any view is inflated, and onResume's own login check keeps
		// it from touching the null view fields.
		if (!sessionStore.isLoggedIn()) {
			openLogin();
			return;
		}
		setContentView(R.layout.activity_referral_earn);
		summaryText = findViewById(R.id.referralEarnSummaryText);
		withdrawalHistoryText = findViewById(R.id.referralWithdrawalHistoryText);
		Button copyInviteButton = findViewById(R.id.referralCopyInviteButton);
		Button inviteJoinButton = findViewById(R.id.referralInviteJoinButton);
		withdrawButton = findViewById(R.id.referralWithdrawButton);
		Button refreshButton = findViewById(R.id.referralRefreshButton);
		Button backButton = findViewById(R.id.referralBackButton);
		summaryText.setText("邀请信息加载中...");
		withdrawalHistoryText.setText("提现历史加载中...");
		copyInviteButton.setOnClickListener(view -> copyInviteCode());
		inviteJoinButton.setOnClickListener(view -> showInviteDialog());
		withdrawButton.setOnClickListener(view -> showWithdrawDialog());
		refreshButton.setOnClickListener(view -> refreshReferral(true));
		backButton.setOnClickListener(view -> finish());
		// Drawing the cache first gives the screen content before the network returns;
		// refreshReferral(false) then skips the fetch if that cache is still within the TTL.
		restoreCachedSubscription();
		refreshReferral(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// sessionStore is null only if onCreate did not get that far; the non-forced refresh is
		// skipped while the cache counts as fresh.
		if (sessionStore != null && sessionStore.isLoggedIn()) {
			refreshReferral(false);
		}
	}

	/**
	 * force bypasses only the freshness check, never the in-flight guard, so a manual refresh
	 * tapped during a running fetch is ignored.
	 */
	private void refreshReferral(boolean force) {
		if (!force && !shouldRefreshSubscription()) {
			return;
		}
		if (referralRefreshing) {
			return;
		}
		referralRefreshing = true;
		new Thread(() -> {
			try {
				ApiClient.SubscriptionResponse response = apiClient.fetchSubscriptionResponse(
					sessionStore.getToken()
				);
				// The response is cached before rendering so that the next non-forced refresh sees
				// a fresh cache.
				runOnUiThread(() -> {
					referralRefreshing = false;
					cacheSubscription(response.getSubscription(), response.getRawJson());
					renderReferral(response.getSubscription());
				});
			} catch (Exception error) {
				runOnUiThread(() -> {
					referralRefreshing = false;
					if (isAuthExpired(error)) {
						handleSessionRevoked();
						return;
					}
					// A failed fetch keeps whatever subscription is already shown and only
					// replaces the loading text when nothing has been rendered yet.
					if (latestSubscription == null) {
						summaryText.setText("邀请信息获取失败，请稍后重试");
					}
				});
			}
		}, "referral-earn-refresh").start();
	}

	/**
	 * Called after each successful fetch, withdrawal response or cache restore; it first stores
	 * the subscription for the click handlers, then builds the summary and history text.
	 */
	private void renderReferral(ApiClient.Subscription subscription) {
		latestSubscription = subscription;
		String inviteCode = subscription.getInviteCode();
		if (inviteCode == null || inviteCode.length() == 0) {
			inviteCode = "-";
		}
		long balance = subscription.getReferralPointsBalance();
		String message = subscription.canWithdrawReferral()
			? "已达到提现门槛"
			: "满 " + subscription.getReferralMinWithdrawPoints() + " 积分可提现";
		// A pending withdrawal overrides the threshold message and disables the withdraw button
		// below, so this screen allows only one outstanding request.
		if (subscription.hasPendingReferralWithdrawal()) {
			message = "提现申请处理中："
				+ formatChain(subscription.getPendingWithdrawalChain())
				+ " · "
				+ String.format(Locale.US, "%.2f USDC", subscription.getPendingWithdrawalUsdc());
		}
		summaryText.setText("邀请码："
			+ inviteCode
			+ "\n当前积分："
			+ balance
			+ "\n累计积分："
			+ subscription.getReferralPointsTotalEarned()
			+ "\n"
			+ message);
		withdrawButton.setEnabled(!subscription.hasPendingReferralWithdrawal());
		renderWithdrawalHistory(subscription);
	}

	private void renderWithdrawalHistory(ApiClient.Subscription subscription) {
		List<ApiClient.ReferralWithdrawal> withdrawals = subscription.getReferralWithdrawals();
		if (withdrawals == null || withdrawals.isEmpty()) {
			withdrawalHistoryText.setText("提现历史：暂无");
			return;
		}
		StringBuilder builder = new StringBuilder("提现历史");
		// At most eight records are listed, in the order the server returned them; with 11 records
		// the first 8 are shown, followed by a note.
		int limit = Math.min(withdrawals.size(), 8);
		for (int index = 0; index < limit; index++) {
			ApiClient.ReferralWithdrawal record = withdrawals.get(index);
			// Any status other than exactly pending is shown as completed.
			boolean pending = "pending".equals(record.getStatus());
			builder.append("\n\n")
				.append(pending ? "处理中" : "已完成")
				.append(" · ")
				.append(formatChainLabel(record.getChain(), record.getChainLabel()))
				.append(" · ")
				.append(String.format(Locale.US, "%.2f USDC", record.getAmountUsdc()))
				.append("（")
				.append(record.getPoints())
				.append(" 积分）");
			String address = record.getAddress();
			if (address != null && address.length() > 0) {
				builder.append("\n地址：").append(address);
			}
			String txid = record.getTxid();
			if (txid != null && txid.length() > 0) {
				builder.append("\nTXID：").append(txid);
			}
			// Pending rows show the request time, others the later of paid and created time, so a
			// zero paidAt falls back to createdAt; formatTime drops the line when the chosen time
			// is zero or negative.
			String time = formatTime(pending ? record.getCreatedAt() : Math.max(record.getPaidAt(), record.getCreatedAt()));
			if (time.length() > 0) {
				builder.append("\n时间：").append(time);
			}
		}
		if (withdrawals.size() > limit) {
			builder.append("\n\n仅显示最近 ").append(limit).append(" 条");
		}
		withdrawalHistoryText.setText(builder.toString());
	}

	private String inviteUrl(String inviteCode) {
		// A literal dash, the summary's placeholder for a missing code, is treated as no code, and
		// the empty result makes showInviteDialog report it as missing.
		if (inviteCode == null || inviteCode.length() == 0 || "-".equals(inviteCode)) {
			return "";
		}
		return INVITE_URL_BASE + Uri.encode(inviteCode);
	}

	private void copyInviteCode() {
		if (latestSubscription == null) {
			Toast.makeText(this, "邀请信息还在加载", Toast.LENGTH_SHORT).show();
			return;
		}
		String inviteCode = latestSubscription.getInviteCode();
		if (inviteCode == null || inviteCode.length() == 0) {
			Toast.makeText(this, "暂无邀请码", Toast.LENGTH_SHORT).show();
			return;
		}
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		if (clipboard != null) {
			// Copies the bare code, not the invite URL; if the clipboard service is null, nothing
			// is copied and no toast appears.
			clipboard.setPrimaryClip(ClipData.newPlainText("DogeVps invite code", inviteCode));
			Toast.makeText(this, "邀请码已复制", Toast.LENGTH_SHORT).show();
		}
	}

	private void showInviteDialog() {
		if (latestSubscription == null) {
			Toast.makeText(this, "邀请信息还在加载", Toast.LENGTH_SHORT).show();
			return;
		}
		String inviteUrl = inviteUrl(latestSubscription.getInviteCode());
		if (inviteUrl.length() == 0) {
			Toast.makeText(this, "暂无邀请码", Toast.LENGTH_SHORT).show();
			return;
		}
		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.CENTER_HORIZONTAL);
		// Sizes are given in dp and converted, so the dialog and its 220 dp QR image look the same
		// across screen densities.
		int pad = dpToPx(18);
		container.setPadding(pad, dpToPx(8), pad, 0);
		ImageView qrImage = new ImageView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(220), dpToPx(220));
		params.gravity = Gravity.CENTER_HORIZONTAL;
		qrImage.setLayoutParams(params);
		qrImage.setAdjustViewBounds(true);
		qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		TextView hint = new TextView(this);
		hint.setText("让朋友扫码注册，邀请码会自动带入。");
		hint.setGravity(Gravity.CENTER);
		hint.setTextColor(getResources().getColor(R.color.text_secondary));
		hint.setTextSize(14);
		hint.setPadding(0, dpToPx(10), 0, 0);
		// The bitmap is built before the dialog is shown, so an encoding failure shows a toast and
		// no dialog opens.
		try {
			// The bitmap's pixel size equals the view's pixel size, so FIT_CENTER draws it without
			// scaling.
			qrImage.setImageBitmap(createQrBitmap(inviteUrl, dpToPx(220)));
		} catch (WriterException error) {
			Toast.makeText(this, "生成二维码失败", Toast.LENGTH_SHORT).show();
			return;
		}
		container.addView(qrImage);
		container.addView(hint);
		new AlertDialog.Builder(this)
			.setTitle("邀请加入")
			.setView(container)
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
		// This check uses the server-supplied minimum; the form is reached only when there is no
		// pending request and the balance meets it.
		if (latestSubscription.getReferralPointsBalance() < latestSubscription.getReferralMinWithdrawPoints()) {
			Toast.makeText(this, "最低 1000 积分（10 USDC）才可以提现", Toast.LENGTH_LONG).show();
			return;
		}
		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		int pad = dpToPx(18);
		container.setPadding(pad, dpToPx(8), pad, 0);
		RadioGroup chainGroup = new RadioGroup(this);
		chainGroup.setOrientation(LinearLayout.HORIZONTAL);
		// View ids 1 and 2 identify the BSC and Polygon choices
		RadioButton bscButton = new RadioButton(this);
		bscButton.setId(1);
		bscButton.setText("BSC");
		RadioButton polygonButton = new RadioButton(this);
		polygonButton.setId(2);
		polygonButton.setText("Polygon");
		chainGroup.addView(bscButton);
		chainGroup.addView(polygonButton);
		// Preselects the chain saved on the subscription; any value other than polygon, including
		// null, preselects BSC.
		chainGroup.check("polygon".equals(latestSubscription.getReferralWithdrawChain()) ? 2 : 1);
		EditText addressInput = new EditText(this);
		addressInput.setHint("USDC 提现地址（0x...）");
		addressInput.setSingleLine(true);
		addressInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT
			| android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Prefills the last withdrawal address held on the subscription.
		addressInput.setText(latestSubscription.getReferralWithdrawAddress());
		TextView note = new TextView(this);
		note.setText("最低提现 1000 积分 = 10 USDC，只支持 BSC 和 Polygon 链。");
		note.setTextColor(getResources().getColor(R.color.text_secondary));
		note.setTextSize(14);
		note.setPadding(0, dpToPx(10), 0, 0);
		container.addView(chainGroup);
		container.addView(addressInput);
		container.addView(note);
		new AlertDialog.Builder(this)
			.setTitle("申请提现")
			.setView(container)
			.setNegativeButton("取消", null)
			.setPositiveButton("提交", (dialog, which) -> {
				// Any checked id except 2 maps to bsc; the address is trimmed before it is
				// validated.
				String chain = chainGroup.getCheckedRadioButtonId() == 2 ? "polygon" : "bsc";
				String address = addressInput.getText().toString().trim();
				submitWithdrawal(chain, address);
			})
			.show();
	}

	private void submitWithdrawal(String chain, String address) {
		// Validation runs after the dialog has closed, so a bad address shows a toast and the user
		// must reopen the dialog.
		if (!isValidUsdcAddress(address)) {
			Toast.makeText(this, "请输入正确的 USDC 地址", Toast.LENGTH_SHORT).show();
			return;
		}
		// On success renderReferral resets the button from the response's pending flag; on failure
		// it is re-enabled below.
		withdrawButton.setEnabled(false);
		new Thread(() -> {
			try {
				ApiClient.SubscriptionResponse response = apiClient.requestReferralWithdrawalResponse(
					sessionStore.getToken(),
					chain,
					address
				);
				runOnUiThread(() -> {
					cacheSubscription(response.getSubscription(), response.getRawJson());
					renderReferral(response.getSubscription());
					Toast.makeText(this, "提现申请已提交，等待处理", Toast.LENGTH_LONG).show();
				});
			} catch (Exception error) {
				runOnUiThread(() -> {
					withdrawButton.setEnabled(true);
					if (isAuthExpired(error)) {
						handleSessionRevoked();
						return;
					}
					Toast.makeText(this, "提交失败：" + error.getMessage(), Toast.LENGTH_SHORT).show();
				});
			}
		}, "referral-withdrawal").start();
	}

	private boolean isValidUsdcAddress(String address) {
		// Accepts exactly 0x followed by 40 hex digits in either case, 42 characters in all.
		return address != null && address.matches("^0x[a-fA-F0-9]{40}$");
	}

	/**
	 * Unknown or null chain ids fall back to the label USDC.
	 */
	private String formatChain(String chain) {
		if ("polygon".equals(chain)) return "Polygon";
		if ("bsc".equals(chain)) return "BSC";
		return "USDC";
	}

	/**
	 * A non-empty label from the server wins over the local mapping.
	 */
	private String formatChainLabel(String chain, String label) {
		if (label != null && label.length() > 0) {
			return label;
		}
		return formatChain(chain);
	}

	/**
	 * Encodes with UTF-8, medium error correction and a one-module quiet zone, then copies the
	 * matrix pixel by pixel as opaque black (set) or white (unset).
	 */
	private Bitmap createQrBitmap(String text, int sizePx) throws WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
		Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < sizePx; y++) {
			for (int x = 0; x < sizePx; x++) {
				bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
			}
		}
		return bitmap;
	}

	private int dpToPx(int dp) {
		// Rounds to the nearest pixel; at density 2.75, 18 dp gives 49.5, which rounds to 50.
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	/**
	 * Only the raw JSON is stored, keyed by user id; a null subscription or empty JSON leaves the
	 * existing cache untouched.
	 */
	private void cacheSubscription(ApiClient.Subscription subscription, String rawJson) {
		if (subscription == null) {
			return;
		}
		if (subscriptionCacheStore != null && rawJson != null && rawJson.length() > 0) {
			subscriptionCacheStore.save(sessionStore.getUserId(), rawJson);
		}
	}

	private boolean restoreCachedSubscription() {
		if (subscriptionCacheStore == null) {
			return false;
		}
		// null means no cached entry for this user, in which case the screen keeps its loading
		// text until the fetch returns.
		SubscriptionCacheStore.CachedSubscription cached = subscriptionCacheStore.load(sessionStore.getUserId(), apiClient);
		if (cached == null) {
			return false;
		}
		renderReferral(cached.getSubscription());
		return true;
	}

	private boolean shouldRefreshSubscription() {
		// Without a cache store every call refreshes.
		return subscriptionCacheStore == null || !subscriptionCacheStore.isFresh(sessionStore.getUserId(), SUBSCRIPTION_CACHE_TTL_MS);
	}

	private boolean isAuthExpired(Exception error) {
		// Only an HTTP 401 from ApiClient counts as a revoked session; any other failure keeps the
		// user signed in.
		return error instanceof ApiClient.ApiException
			&& ((ApiClient.ApiException) error).getStatusCode() == 401;
	}

	/**
	 * Sends the disconnect action to the VPN service and records the reason, wipes cached data and
	 * the session, then opens login, which also finishes this activity.
	 */
	private void handleSessionRevoked() {
		Intent disconnectIntent = new Intent(this, VpnConnectionService.class)
			.setAction("com.pellatec.vps.action.DISCONNECT");
		startService(disconnectIntent);
		statusStore.setDisconnected("账号已在其他设备登录，请重新登录");
		if (subscriptionCacheStore != null) {
			subscriptionCacheStore.clear();
		}
		sessionStore.clear();
		Toast.makeText(this, "账号已在其他设备登录，请重新登录", Toast.LENGTH_LONG).show();
		openLogin();
	}

	/**
	 * Server times are epoch seconds, so they are multiplied by 1000 for Date and formatted in the
	 * device's default time zone.
	 */
	private String formatTime(long epochSeconds) {
		if (epochSeconds <= 0) {
			return "";
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(epochSeconds * 1000));
	}

	private void openLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		// NEW_TASK together with CLEAR_TASK empties the back stack, so Back cannot return to
		// signed-in screens.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
