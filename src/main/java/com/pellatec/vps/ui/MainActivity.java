/*
 * Runs the main screen of a VPN client: it checks the session, loads the node list and the user's
 * access state from the server, and starts or stops a VPN connection service. Work on the server
 * and node latency probes runs on background threads, and each result is handed back to the UI
 * thread with runOnUiThread. Connection status lives in a shared status store that the service can
 * change. A status broadcast and a one-second ticker redraw the screen between onResume and
 * onPause. Subscription and trial fields are filled from a server snapshot, or from a cached copy
 * of one, and are later turned into limits passed to the service on connect.
 */
package com.pellatec.vps.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pellatec.vps.R;
import com.pellatec.vps.data.ApiClient;
import com.pellatec.vps.data.NodeLatencyTester;
import com.pellatec.vps.data.NodeRepository;
import com.pellatec.vps.data.SessionStore;
import com.pellatec.vps.data.SubscriptionCacheStore;
import com.pellatec.vps.data.VpnNode;
import com.pellatec.vps.vpn.TrafficUsageStore;
import com.pellatec.vps.vpn.VpnConnectionService;
import com.pellatec.vps.vpn.VpnStatusStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {
    private static final int REQUEST_VPN = 100;
    private static final int REQUEST_NOTIFICATIONS = 101;
    /**
     * A stored "connected" state updated less than 5,000 ms ago is trusted as it is, so
     * reconcileVpnState does not check it against the running service and the VPN network.
     */
    private static final long VPN_STATE_GRACE_MS = 5_000L;
    /**
     * The cache is valid for 120,000 ms, which is two minutes. A refresh that is not forced does
     * nothing while the cached subscription is younger than this.
     */
    private static final long SUBSCRIPTION_CACHE_TTL_MS = 120_000L;

    private final ApiClient apiClient = new ApiClient();
    private VpnStatusStore statusStore;
    private TrafficUsageStore trafficUsageStore;
    private SubscriptionCacheStore subscriptionCacheStore;
    private final Handler trafficHandler = new Handler(Looper.getMainLooper());
    /**
     * Redraws the subscription and traffic text once a second and posts itself again each time.
     * startTrafficUpdates starts it and onPause removes it, so it runs only while the activity is
     * in the foreground.
     */
    private final Runnable trafficRunnable = new Runnable() {
        @Override
        public void run() {
            renderSubscription();
            renderTraffic();
            trafficHandler.postDelayed(this, 1_000L);
        }
    };
    private SessionStore sessionStore;
    private NodeRepository nodeRepository;
    private NodeAdapter nodeAdapter;
    /**
     * Holds the node whose configuration was fetched while the system VPN consent dialog is open,
     * so onActivityResult can start the service with it.
     */
    private VpnNode pendingNode;
    private TextView statusText;
    private TextView subscriptionText;
    private TextView trafficText;
    private Button connectButton;
    private Button subscribeButton;
    private Button refreshLatencyButton;
    private Button refreshSubscriptionButton;
    private boolean subscriptionActive;
    /**
     * Allows one subscription request at a time. It is set and cleared only on the UI thread, and
     * it is cleared on both the success path and the failure path.
     */
    private boolean subscriptionRefreshing;
    /**
     * Goes up by one at each latency refresh. Results posted by an earlier run carry a smaller
     * number and are dropped.
     */
    private int latencyRefreshGeneration;
    private long subscriptionUntil;
    private long subscriptionUsedBytes;
    private long subscriptionRemainingBytes;
    private long subscriptionTrafficLimitBytes;
    /**
     * Server clock minus device clock, in seconds, taken when the last snapshot was applied. It
     * lets trial expiry times be compared against server time.
     */
    private long serverTimeOffsetSeconds;
    private boolean paidSubscriptionActive;
    private boolean subscriptionTimeActive;
    private boolean subscriptionTrafficExhausted;
    private boolean hasSubscriptionSnapshot;
    private boolean trialEligible;
    private boolean trialAvailable;
    private boolean trialActive;
    private boolean trialEnded;
    private boolean trialTrafficExhausted;
    private boolean trialTimeExpired;
    private long trialExpiresAt;
    private long trialDurationSeconds;
    private long trialUsedSeconds;
    private long trialRemainingSeconds;
    /**
     * Device time in milliseconds when trialUsedSeconds was copied from a snapshot. Elapsed
     * connected time is counted from this point.
     */
    private long trialSecondsSyncedAtMillis;
    private long trialUsedBytes;
    private long trialRemainingBytes;
    private long trialTrafficLimitBytes;
    /**
     * Redraws the screen whenever the service broadcasts a status change. It is registered only
     * from onResume to onPause.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            renderStatus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionStore = new SessionStore(this);
        // Without a login the activity goes to the login screen and returns before any store or
        // view is created, which is why the render helpers check their fields for null.
        if (!sessionStore.isLoggedIn()) {
            openLogin();
            return;
        }
        nodeRepository = new NodeRepository();
        // The list starts empty and is filled only when loadNodes succeeds.
        nodeRepository.replaceNodes(Collections.emptyList());
        statusStore = new VpnStatusStore(this);
        trafficUsageStore = new TrafficUsageStore(this);
        subscriptionCacheStore = new SubscriptionCacheStore(this);
        setContentView(R.layout.activity_main);

        statusText = findViewById(R.id.statusText);
        subscriptionText = findViewById(R.id.subscriptionText);
        trafficText = findViewById(R.id.trafficText);
        connectButton = findViewById(R.id.connectButton);
        subscribeButton = findViewById(R.id.subscribeButton);
        refreshLatencyButton = findViewById(R.id.refreshLatencyButton);
        refreshSubscriptionButton = findViewById(R.id.refreshSubscriptionButton);
        Button accountButton = findViewById(R.id.accountButton);
        ListView nodeList = findViewById(R.id.nodeList);

        nodeAdapter = new NodeAdapter(this, nodeRepository.getNodes());
        nodeList.setAdapter(nodeAdapter);
        nodeList.setOnItemClickListener((parent, view, position, id) -> {
            VpnNode node = nodeAdapter.getItem(position);
            nodeAdapter.setSelectedNodeId(node.getId());
            renderStatus();
        });
        connectButton.setOnClickListener(view -> toggleConnection());
        subscribeButton.setOnClickListener(view -> openPayment());
        accountButton.setOnClickListener(view -> openAccount());
        refreshLatencyButton.setOnClickListener(view -> refreshNodeLatencies(true));
        refreshSubscriptionButton.setOnClickListener(view -> refreshSubscription(true, true));
        // Latency testing stays off until loadNodes has a non-empty list to probe.
        refreshLatencyButton.setEnabled(false);

        requestNotificationPermissionIfNeeded();

        // A stale "connected" flag is cleared before the first render. The cached subscription is
        // then shown at once, before the network answers. The non-forced refresh asks the server
        // only if that cache has expired.
        reconcileVpnState();
        restoreCachedSubscription();
        renderStatus();
        refreshSubscription(false, false);
        loadNodes();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground re-registers the receiver, checks the VPN state again,
        // refreshes the subscription if the cache is stale, and restarts the one-second ticker.
        registerReceiverCompat();
        reconcileVpnState();
        refreshSubscription(false, false);
        renderStatus();
        startTrafficUpdates();
    }

    @Override
    protected void onPause() {
        // Stops the ticker and the receiver so nothing updates views while the activity is in the
        // background.
        trafficHandler.removeCallbacks(trafficRunnable);
        unregisterReceiver(statusReceiver);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A VPN consent result starts the service with pendingNode when granted. When refused, it
        // shows a toast and re-enables the button. Either way pendingNode is cleared afterward.
        if (requestCode == REQUEST_VPN) {
            if (resultCode == RESULT_OK) {
                startVpnService(pendingNode);
            } else {
                Toast.makeText(this, "需要允许 VPN 权限后才能连接", Toast.LENGTH_SHORT).show();
                connectButton.setEnabled(true);
                renderStatus();
            }
            pendingNode = null;
        }
    }

    private void toggleConnection() {
        // When connected, the button disconnects. When not connected and without access, it opens
        // payment. Otherwise it fetches the full configuration for the selected node.
        if (statusStore.isConnected()) {
            disconnect();
        } else {
            if (!subscriptionActive) {
                openPayment();
                return;
            }
            fetchConnectionAndConnect(nodeAdapter.getSelectedNodeId());
        }
    }

    /**
     * Silent, non-forced refresh, so it asks the server only when the cache is stale.
     */
    private void refreshSubscription() {
        refreshSubscription(false, false);
    }

    /**
     * Forced refresh with an optional toast.
     */
    private void refreshSubscription(boolean showToast) {
        refreshSubscription(showToast, true);
    }

    /**
     * force skips the cache-age check. The refresh button passes (true, true) and always asks the
     * server, while lifecycle calls pass (false, false) and return early when the cache was saved
     * less than two minutes ago.
     */
    private void refreshSubscription(boolean showToast, boolean force) {
        if (!force && !shouldRefreshSubscription()) {
            return;
        }
        if (subscriptionRefreshing) {
            return;
        }
        subscriptionRefreshing = true;
        setSubscriptionRefreshing(true);
        // The request runs off the UI thread. Both outcomes go back through runOnUiThread, where
        // the in-flight flag is reset before anything else happens.
        new Thread(() -> {
            try {
                ApiClient.SubscriptionResponse response = apiClient.fetchSubscriptionResponse(sessionStore.getToken());
                ApiClient.Subscription subscription = response.getSubscription();
                runOnUiThread(() -> {
                    subscriptionRefreshing = false;
                    setSubscriptionRefreshing(false);
                    cacheSubscription(subscription, response.getRawJson());
                    renderStatus();
                    if (showToast) {
                        Toast.makeText(this, subscription.isActive() ? "会员已开通" : "会员状态已更新", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    subscriptionRefreshing = false;
                    setSubscriptionRefreshing(false);
                    // A 401 response means the session was revoked. The user is logged out and no
                    // failure toast is shown.
                    if (isAuthExpired(e)) {
                        handleSessionRevoked();
                        return;
                    }
                    if (showToast) {
                        Toast.makeText(this, "刷新会员状态失败：" + errorMessage(e), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, "refresh-subscription").start();
    }

    private void setSubscriptionRefreshing(boolean refreshing) {
        // Returns quietly when the button has not been bound yet.
        if (refreshSubscriptionButton == null) {
            return;
        }
        refreshSubscriptionButton.setEnabled(!refreshing);
        refreshSubscriptionButton.setText(refreshing ? "刷新中..." : "刷新会员");
    }

    private void loadNodes() {
        statusText.setText("正在从服务器获取节点...");
        // Connect stays disabled while nodes load. It is re-enabled only if the server returns at
        // least one node.
        connectButton.setEnabled(false);
        new Thread(() -> {
            try {
                List<VpnNode> nodes = apiClient.fetchNodes(sessionStore.getToken());
                runOnUiThread(() -> {
                    // The repository and the adapter get the same list so lookups by id and the
                    // visible rows agree. A silent latency test follows.
                    nodeRepository.replaceNodes(nodes);
                    nodeAdapter.replaceNodes(nodes);
                    connectButton.setEnabled(!nodes.isEmpty());
                    refreshLatencyButton.setEnabled(!nodes.isEmpty());
                    renderStatus();
                    refreshNodeLatencies(false);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isAuthExpired(e)) {
                        handleSessionRevoked();
                        return;
                    }
                    connectButton.setEnabled(false);
                    refreshLatencyButton.setEnabled(false);
                    Toast.makeText(this, "获取节点失败：" + errorMessage(e), Toast.LENGTH_SHORT).show();
                    statusText.setText("获取节点失败，请重新登录或稍后再试");
                });
            }
        }, "fetch-nodes").start();
    }

    private void refreshNodeLatencies(boolean showToast) {
        if (nodeRepository == null || nodeAdapter == null || refreshLatencyButton == null) {
            return;
        }
        // The copy gives the probe thread a fixed list, even if loadNodes replaces the
        // repository's nodes while probes run.
        List<VpnNode> snapshot = new ArrayList<>(nodeRepository.getNodes());
        if (snapshot.isEmpty()) {
            refreshLatencyButton.setEnabled(false);
            return;
        }
        // Example: two quick presses give runs 1 and 2. Callbacks from run 1 then see
        // latencyRefreshGeneration == 2 and are ignored, so old results cannot overwrite new ones.
        final int generation = ++latencyRefreshGeneration;
        refreshLatencyButton.setEnabled(false);
        refreshLatencyButton.setText("测速中...");
        // Every node is first set to -1, the same value a failed probe leaves. A result of 0 or
        // more counts as online.
        for (VpnNode node : snapshot) {
            updateNodeLatency(node.getId(), -1);
        }
        new Thread(() -> {
            int successCount = 0;
            // Nodes are probed one after another on this thread, and each result is posted as soon
            // as it is known instead of waiting for the whole list.
            for (VpnNode node : snapshot) {
                final int latencyMs = NodeLatencyTester.measureTcpLatency(node, 3000);
                if (latencyMs >= 0) {
                    successCount++;
                }
                final String nodeId = node.getId();
                runOnUiThread(() -> {
                    // Results from an older refresh run are dropped.
                    if (generation != latencyRefreshGeneration || isFinishing()) {
                        return;
                    }
                    updateNodeLatency(nodeId, latencyMs);
                });
            }
            final int finalSuccessCount = successCount;
            // The final step resets the button text and re-enables it only if rows exist. It also
            // drops results if a newer run started or the activity is finishing.
            runOnUiThread(() -> {
                if (generation != latencyRefreshGeneration || isFinishing()) {
                    return;
                }
                refreshLatencyButton.setText("刷新测速");
                refreshLatencyButton.setEnabled(nodeAdapter.getCount() > 0);
                if (showToast) {
                    Toast.makeText(this, "测速完成：" + finalSuccessCount + "/" + snapshot.size() + " 个节点在线", Toast.LENGTH_SHORT).show();
                }
                renderStatus();
            });
        }, "refresh-node-latency").start();
    }

    /**
     * Writes the latency to both the repository and the adapter so they stay in step.
     */
    private void updateNodeLatency(String nodeId, int latencyMs) {
        nodeRepository.updateLatency(nodeId, latencyMs);
        nodeAdapter.updateLatency(nodeId, latencyMs);
    }

    /**
     * An empty or null id stops here with a "choose a node" toast. Otherwise the node detail, with
     * its connection configuration, is fetched in the background and passed on to
     * prepareAndConnect.
     */
    private void fetchConnectionAndConnect(String nodeId) {
        if (nodeId == null || nodeId.length() == 0) {
            Toast.makeText(this, "请先选择节点", Toast.LENGTH_SHORT).show();
            return;
        }
        connectButton.setEnabled(false);
        connectButton.setText("获取配置中...");
        new Thread(() -> {
            try {
                ApiClient.NodeDetailResponse detail = apiClient.fetchNodeDetail(sessionStore.getToken(), nodeId);
                VpnNode node = detail.getNode();
                if (!node.hasConnectionConfig()) {
                    // Throwing inside the try sends this case to the catch branch, where its
                    // message appears in the failure toast.
                    throw new IllegalStateException("服务器没有返回完整连接配置");
                }
                runOnUiThread(() -> {
                    ApiClient.Subscription subscription = detail.getSubscription();
                    if (subscription != null) {
                        // The subscription in the detail response is applied before connecting, so
                        // the limits packed into the service intent use the newest values.
                        cacheSubscription(subscription, detail.getSubscriptionRawJson());
                    }
                    prepareAndConnect(node);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    connectButton.setEnabled(true);
                    connectButton.setText(R.string.connect);
                    if (isAuthExpired(e)) {
                        handleSessionRevoked();
                    } else if (e instanceof ApiClient.ApiException && ((ApiClient.ApiException) e).getStatusCode() == 402) {
                        subscriptionActive = false;
                        Toast.makeText(this, "请先开通会员", Toast.LENGTH_SHORT).show();
                        openPayment();
                    } else {
                        Toast.makeText(this, "获取连接配置失败：" + errorMessage(e), Toast.LENGTH_SHORT).show();
                    }
                    renderStatus();
                });
            }
        }, "fetch-node-detail").start();
    }

    /**
     * VpnService.prepare returns an intent when the user still has to grant consent, and null when
     * consent already exists. In the second case the service starts at once and pendingNode is
     * cleared here.
     */
    private void prepareAndConnect(VpnNode node) {
        pendingNode = node;
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            startActivityForResult(prepare, REQUEST_VPN);
        } else {
            startVpnService(node);
            pendingNode = null;
        }
    }

    private void startVpnService(VpnNode node) {
        // A null node re-enables the button and starts nothing.
        if (node == null) {
            connectButton.setEnabled(true);
            renderStatus();
            return;
        }
        // The trial and subscription limits are worked out now from the current fields and travel
        // as extras with the node's details.
        Intent intent = new Intent(this, VpnConnectionService.class)
                .setAction("com.pellatec.vps.action.CONNECT")
                .putExtra("node_id", node.getId())
                .putExtra("node_name", node.getName())
                .putExtra("node_raw_uri", node.getRawUri())
                .putExtra("node_region", node.getRegion())
                .putExtra("node_city", node.getCity())
                .putExtra("node_country_code", node.getCountryCode())
                .putExtra("node_latency_ms", node.getLatencyMs())
                .putExtra("node_status", node.getStatus())
                .putExtra("trial_enabled", shouldApplyTrialLimit())
                .putExtra("trial_expires_at", trialExpiresAt)
                .putExtra("trial_initial_used_bytes", trialUsedBytes)
                .putExtra("trial_initial_used_seconds", trialUsedSeconds)
                .putExtra("trial_traffic_limit_bytes", trialTrafficLimitBytes)
                .putExtra("trial_duration_seconds", trialDurationSeconds)
                .putExtra("subscription_limit_enabled", shouldApplySubscriptionLimit())
                .putExtra("subscription_expires_at", subscriptionUntil)
                .putExtra("subscription_initial_used_bytes", subscriptionUsedBytes)
                .putExtra("subscription_traffic_limit_bytes", subscriptionTrafficLimitBytes);
        // On API 26 and later, a service started from the app to run in the foreground has to be
        // started with startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        connectButton.setEnabled(true);
    }

    /**
     * Sends DISCONNECT to the service, ends the traffic session, and marks the status disconnected
     * right away without waiting for a broadcast, then redraws.
     */
    private void disconnect() {
        Intent intent = new Intent(this, VpnConnectionService.class).setAction("com.pellatec.vps.action.DISCONNECT");
        startService(intent);
        trafficUsageStore.endSession();
        statusStore.setDisconnected();
        renderStatus();
    }

    private void renderStatus() {
        // Returns when the views are not bound, for example after onCreate left early for login.
        if (statusText == null || subscriptionText == null || trafficText == null || connectButton == null || nodeAdapter == null) {
            return;
        }
        renderSubscription();
        renderTraffic();
        if (statusStore.isConnected()) {
            // While connected, the connected node is also marked as selected in the list, and
            // internal engine messages are replaced by displayStatusMessage.
            VpnNode node = nodeRepository.findById(statusStore.getNodeId());
            String message = displayStatusMessage(statusStore.getMessage());
            if (node != null) {
                nodeAdapter.setSelectedNodeId(node.getId());
                statusText.setText("已连接：" + node.getDisplayLocation() + "\n" + message);
            } else {
                statusText.setText(message);
            }
            connectButton.setText(R.string.disconnect);
            connectButton.setEnabled(true);
            subscribeButton.setVisibility(View.GONE);
        } else {
            VpnNode selected = nodeRepository.findById(nodeAdapter.getSelectedNodeId());
            String location = selected == null ? "节点" : selected.getDisplayLocation();
            if (subscriptionActive) {
                statusText.setText(statusStore.getMessage() + "\n已选择：" + location);
            } else if (subscriptionTimeActive && subscriptionTrafficExhausted) {
                statusText.setText("套餐流量已用完，请续费后继续连接。\n已选择：" + location);
            } else {
                statusText.setText("会员未开通，选择套餐后即可连接。\n已选择：" + location);
            }
            connectButton.setText(R.string.connect);
            // Connect is enabled only with access and at least one node. The subscribe button
            // shows only without access.
            connectButton.setEnabled(subscriptionActive && nodeAdapter.getCount() > 0);
            subscribeButton.setVisibility(subscriptionActive ? View.GONE : View.VISIBLE);
        }
    }

    // Clears a stale "connected" state when the service or the VPN network is gone.
    private void reconcileVpnState() {
        if (statusStore == null || trafficUsageStore == null || !statusStore.isConnected()) {
            return;
        }
        // An update time of 0 counts as unknown, not fresh. Example: an update 3,000 ms ago is
        // under 5,000, so the check stops here.
        long updatedAt = statusStore.getUpdatedAtMillis();
        boolean stateIsFresh = updatedAt > 0L
                && System.currentTimeMillis() - updatedAt < VPN_STATE_GRACE_MS;
        if (stateIsFresh) {
            return;
        }
        boolean serviceRunning = isServiceRunning(VpnConnectionService.class);
        boolean vpnTransportActive = isVpnNetworkActive();
        // Both the service and a VPN network must be present to keep the connected state. If only
        // the service runs, it is cleared and the service is also told to disconnect.
        if (serviceRunning && vpnTransportActive) {
            return;
        }
        trafficUsageStore.endSession();
        statusStore.setDisconnected("已断开");
        if (serviceRunning) {
            Intent intent = new Intent(this, VpnConnectionService.class)
                    .setAction("com.pellatec.vps.action.DISCONNECT");
            startService(intent);
        }
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Finds the service by comparing class names in the running-services list.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            ComponentName name = info.service;
            if (name != null && serviceClass.getName().equals(name.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private boolean isVpnNetworkActive() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Any network with VPN transport counts here, whichever app owns it.
        Network[] networks = manager.getAllNetworks();
        for (Network network : networks) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }

    private String displayStatusMessage(String message) {
        if (message == null || message.length() == 0) {
            return "网络已保护";
        }
        // Status messages that mention vless or the Chinese words for core and forwarding are
        // replaced with a generic protected or connecting text.
        if (message.toLowerCase(Locale.US).contains("vless")
                || message.contains("内核")
                || message.contains("转发")) {
            return statusStore.isConnected() ? "网络已保护" : "正在连接";
        }
        return message;
    }

    private void renderSubscription() {
        // Checks run in a fixed order: paid plan, then time left but traffic used up, then active
        // trial, then available trial, then ended trial, then none. With a limit set, remaining
        // traffic is limit minus live usage, so a 10 GiB limit with 9.5 GiB used shows "512 MB".
        // Without a limit, the server's remaining figure is shown.
        if (paidSubscriptionActive) {
            long usedBytes = currentSubscriptionUsedBytes();
            long remainingBytes = subscriptionTrafficLimitBytes > 0L
                    ? Math.max(0L, subscriptionTrafficLimitBytes - usedBytes)
                    : subscriptionRemainingBytes;
            subscriptionText.setText("会员状态：已开通\n"
                    + "到期时间：" + formatTime(subscriptionUntil) + "\n"
                    + "剩余流量：" + formatBytes(remainingBytes));
            subscriptionText.setTextColor(getResources().getColor(R.color.text_primary));
        } else if (subscriptionTimeActive && subscriptionTrafficExhausted) {
            subscriptionText.setText("套餐流量已用完\n请续费会员继续使用");
            subscriptionText.setTextColor(getResources().getColor(R.color.accent));
        } else if (trialActive) {
            long usedBytes = currentTrialUsedBytes();
            long remainingBytes = Math.max(0L, trialTrafficLimitBytes - usedBytes);
            long remainingSeconds = currentTrialRemainingSeconds();
            subscriptionText.setText("免费试用：使用中\n"
                    + "剩余流量：" + formatBytes(remainingBytes) + "\n"
                    + "剩余时间：" + formatDuration(remainingSeconds));
            subscriptionText.setTextColor(getResources().getColor(R.color.text_primary));
        } else if (trialAvailable) {
            subscriptionText.setText("免费试用：100MB 或 1小时\n首次连接后开始计时");
            subscriptionText.setTextColor(getResources().getColor(R.color.text_primary));
        } else if (trialEnded) {
            // Traffic used up takes priority over time expired as the reason shown.
            String reason = trialTrafficExhausted ? "流量已用完" : (trialTimeExpired ? "时间已结束" : "已结束");
            subscriptionText.setText("免费试用：" + reason + "\n请开通会员继续使用");
            subscriptionText.setTextColor(getResources().getColor(R.color.accent));
        } else {
            subscriptionText.setText("会员状态：未开通\n开通后即可连接节点");
            subscriptionText.setTextColor(getResources().getColor(R.color.accent));
        }
    }

    private void startTrafficUpdates() {
        // Any queued tick is removed first so repeated onResume calls never run two tickers at
        // once.
        trafficHandler.removeCallbacks(trafficRunnable);
        renderTraffic();
        trafficHandler.postDelayed(trafficRunnable, 1_000L);
    }

    private void renderTraffic() {
        if (trafficText == null || trafficUsageStore == null) {
            return;
        }
        TrafficUsageStore.Snapshot snapshot = trafficUsageStore.snapshot();
        if (!snapshot.supported) {
            trafficText.setText("流量统计：当前设备暂不支持");
            return;
        }
        // The label reads as the current session while a session is active or the store says
        // connected. Otherwise the last session's bytes are shown.
        String label = snapshot.active || statusStore.isConnected() ? "本次流量" : "上次流量";
        long currentRx = snapshot.active ? snapshot.sessionRxBytes : snapshot.lastRxBytes;
        long currentTx = snapshot.active ? snapshot.sessionTxBytes : snapshot.lastTxBytes;
        trafficText.setText(label + "：↓ " + formatBytes(currentRx)
                + " / ↑ " + formatBytes(currentTx) + "\n"
                + "累计流量：↓ " + formatBytes(snapshot.totalRxBytes)
                + " / ↑ " + formatBytes(snapshot.totalTxBytes));
    }

    private void applySubscription(ApiClient.Subscription subscription) {
        hasSubscriptionSnapshot = true;
        paidSubscriptionActive = subscription.isActive();
        subscriptionTimeActive = subscription.isSubscriptionTimeActive();
        subscriptionTrafficExhausted = subscription.isSubscriptionTrafficExhausted();
        subscriptionActive = subscription.hasAccess();
        subscriptionUntil = subscription.getSubscriptionUntil();
        subscriptionTrafficLimitBytes = subscription.getSubscriptionTrafficLimitBytes();
        subscriptionUsedBytes = subscription.getSubscriptionUsedBytes();
        subscriptionRemainingBytes = subscription.getSubscriptionRemainingBytes();
        // Example: server time 1,000 s and device time 990 s give an offset of +10.
        serverTimeOffsetSeconds = subscription.getServerTime() - System.currentTimeMillis() / 1000L;
        trialEligible = subscription.isTrialEligible();
        trialAvailable = subscription.isTrialAvailable();
        trialActive = subscription.isTrialActive();
        trialEnded = subscription.isTrialEnded();
        trialTrafficExhausted = subscription.isTrialTrafficExhausted();
        trialTimeExpired = subscription.isTrialTimeExpired();
        trialExpiresAt = subscription.getTrialExpiresAt();
        trialDurationSeconds = subscription.getTrialDurationSeconds();
        trialUsedSeconds = subscription.getTrialUsedSeconds();
        trialRemainingSeconds = subscription.getTrialRemainingSeconds();
        // Stamps the sync time so currentTrialUsedSeconds can add the time connected since this
        // snapshot.
        trialSecondsSyncedAtMillis = System.currentTimeMillis();
        trialUsedBytes = subscription.getTrialUsedBytes();
        trialRemainingBytes = subscription.getTrialRemainingBytes();
        trialTrafficLimitBytes = subscription.getTrialTrafficLimitBytes();
    }

    private void clearAccessState() {
        hasSubscriptionSnapshot = false;
        paidSubscriptionActive = false;
        subscriptionTimeActive = false;
        subscriptionTrafficExhausted = false;
        subscriptionActive = false;
        subscriptionUntil = 0L;
        subscriptionTrafficLimitBytes = 0L;
        subscriptionUsedBytes = 0L;
        subscriptionRemainingBytes = 0L;
        trialEligible = false;
        trialAvailable = false;
        trialActive = false;
        trialEnded = false;
        trialTrafficExhausted = false;
        trialTimeExpired = false;
        trialExpiresAt = 0L;
        trialDurationSeconds = 0L;
        trialUsedSeconds = 0L;
        trialRemainingSeconds = 0L;
        trialSecondsSyncedAtMillis = 0L;
        trialUsedBytes = 0L;
        trialRemainingBytes = 0L;
        trialTrafficLimitBytes = 0L;
        serverTimeOffsetSeconds = 0L;
    }

    private void cacheSubscription(ApiClient.Subscription subscription, String rawJson) {
        // A null subscription changes nothing. The raw JSON is saved under the user id only when
        // it is non-empty.
        if (subscription == null) {
            return;
        }
        applySubscription(subscription);
        if (subscriptionCacheStore != null && rawJson != null && rawJson.length() > 0) {
            subscriptionCacheStore.save(sessionStore.getUserId(), rawJson);
        }
    }

    private boolean restoreCachedSubscription() {
        if (subscriptionCacheStore == null) {
            return false;
        }
        // Returns false when there is no store or no cache for this user, and leaves the fields
        // unchanged.
        SubscriptionCacheStore.CachedSubscription cached = subscriptionCacheStore.load(sessionStore.getUserId(), apiClient);
        if (cached == null) {
            return false;
        }
        applySubscription(cached.getSubscription());
        return true;
    }

    private boolean shouldRefreshSubscription() {
        // A refresh is needed when there is no cache store or the user's cache is older than the
        // TTL.
        return subscriptionCacheStore == null
                || !subscriptionCacheStore.isFresh(sessionStore.getUserId(), SUBSCRIPTION_CACHE_TTL_MS);
    }

    private boolean shouldApplyTrialLimit() {
        // The trial limit applies only without a paid plan, for an eligible user whose trial is
        // active or still available, and only with a positive byte limit.
        return !paidSubscriptionActive
                && trialEligible
                && (trialActive || trialAvailable)
                && trialTrafficLimitBytes > 0L;
    }

    private boolean shouldApplySubscriptionLimit() {
        return paidSubscriptionActive && subscriptionTrafficLimitBytes > 0L;
    }

    private long currentServerSeconds() {
        // Device time in seconds shifted by the offset from the last snapshot, as an estimate of
        // server time.
        return System.currentTimeMillis() / 1000L + serverTimeOffsetSeconds;
    }

    private long currentTrialUsedBytes() {
        long used = trialUsedBytes;
        // Live session bytes are added only while the trial is active, the status is connected,
        // and a traffic session is active. Otherwise the snapshot's count is used as it is.
        if (trialActive && statusStore != null && statusStore.isConnected() && trafficUsageStore != null) {
            TrafficUsageStore.Snapshot snapshot = trafficUsageStore.snapshot();
            if (snapshot.active) {
                used += snapshot.sessionRxBytes + snapshot.sessionTxBytes;
            }
        }
        return Math.max(0L, used);
    }

    private long currentTrialUsedSeconds() {
        long used = trialUsedSeconds;
        if (trialActive && statusStore != null && statusStore.isConnected() && trafficUsageStore != null) {
            TrafficUsageStore.Snapshot snapshot = trafficUsageStore.snapshot();
            // Elapsed time is counted from the snapshot sync, or from the session start if no sync
            // happened. Example: 600 s used at sync and 90 s later gives 690.
            long startedAtMillis = trialSecondsSyncedAtMillis > 0L
                    ? trialSecondsSyncedAtMillis
                    : snapshot.sessionStartedAtMillis;
            if (startedAtMillis > 0L) {
                used += Math.max(0L, (System.currentTimeMillis() - startedAtMillis) / 1000L);
            }
        }
        return Math.max(0L, used);
    }

    private long currentTrialRemainingSeconds() {
        // The sources are tried in order: duration minus live usage, then the server's remaining
        // seconds, then expiry minus estimated server time. Example: 3600 − 690 = 2910 s, shown as
        // "48:30".
        if (trialDurationSeconds > 0L) {
            return Math.max(0L, trialDurationSeconds - currentTrialUsedSeconds());
        }
        if (trialRemainingSeconds > 0L) {
            return trialRemainingSeconds;
        }
        return Math.max(0L, trialExpiresAt - currentServerSeconds());
    }

    private long currentSubscriptionUsedBytes() {
        long used = subscriptionUsedBytes;
        // Same live adjustment as for trial bytes, applied only under a paid plan.
        if (paidSubscriptionActive && statusStore != null && statusStore.isConnected() && trafficUsageStore != null) {
            TrafficUsageStore.Snapshot snapshot = trafficUsageStore.snapshot();
            if (snapshot.active) {
                used += snapshot.sessionRxBytes + snapshot.sessionTxBytes;
            }
        }
        return Math.max(0L, used);
    }

    private String formatBytes(long bytes) {
        // Example: 1536 gives "1.5 KB", and 150 × 1024² gives "150 MB", since values of 100 or
        // more drop the decimal. The index stops at TB, so larger values stay in TB.
        if (bytes < 1024L) {
            return bytes + " B";
        }
        double value = bytes;
        String[] units = {"KB", "MB", "GB", "TB"};
        int index = -1;
        while (value >= 1024.0 && index < units.length - 1) {
            value /= 1024.0;
            index++;
        }
        return String.format(Locale.US, value >= 100.0 ? "%.0f %s" : "%.1f %s", value, units[index]);
    }

    private String formatDuration(long seconds) {
        // Minutes never roll over into hours, so 3600 s is shown as "60:00". Negative input is
        // shown as "00:00".
        long safeSeconds = Math.max(0L, seconds);
        long minutes = safeSeconds / 60L;
        long remainSeconds = safeSeconds % 60L;
        return String.format(Locale.US, "%02d:%02d", minutes, remainSeconds);
    }

    private void openPayment() {
        startActivity(new Intent(this, PaymentActivity.class));
    }

    private void openAccount() {
        startActivity(new Intent(this, AccountActivity.class));
    }

    private String formatTime(long epochSeconds) {
        // Zero or negative times give an empty string. Seconds are turned into milliseconds and
        // formatted in the device's default time zone.
        if (epochSeconds <= 0) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(epochSeconds * 1000));
    }

    private String errorMessage(Exception e) {
        String message = e.getMessage();
        // Falls back to the exception's class name when it has no message.
        return message == null || message.length() == 0 ? e.getClass().getSimpleName() : message;
    }

    private boolean isAuthExpired(Exception e) {
        return e instanceof ApiClient.ApiException && ((ApiClient.ApiException) e).getStatusCode() == 401;
    }

    /**
     * Sends DISCONNECT whether or not the service is running, ends the traffic session, clears the
     * cached subscription and the session, then goes to login.
     */
    private void handleSessionRevoked() {
        Intent disconnect = new Intent(this, VpnConnectionService.class)
                .setAction("com.pellatec.vps.action.DISCONNECT");
        startService(disconnect);
        if (trafficUsageStore != null) {
            trafficUsageStore.endSession();
        }
        if (statusStore != null) {
            statusStore.setDisconnected("账号已在其他设备登录，请重新登录");
        }
        if (subscriptionCacheStore != null) {
            subscriptionCacheStore.clear();
        }
        sessionStore.clear();
        Toast.makeText(this, "账号已在其他设备登录，请重新登录", Toast.LENGTH_LONG).show();
        openLogin();
    }

    private void requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 on, so nothing is requested
        // on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
        }
    }

    private void registerReceiverCompat() {
        IntentFilter filter = new IntentFilter("com.pellatec.vps.action.STATUS_CHANGED");
        // From API 33 a dynamic receiver has to state whether it is exported.
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this status action to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, filter);
        }
    }

    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Clearing the task keeps the user from going Back into this screen after logout, and
        // finish closes this instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
