/*
 * Runs the tunnel as a foreground VpnService, driven by CONNECT and DISCONNECT intents and by
 * revocation. onStartCommand and onRevoke only queue work on the worker. There, connect parses the
 * node from the intent extras, starts the runtime with a config built from it, records the session
 * start and schedules checkUsage. checkUsage and an explicit disconnect both end in disconnect,
 * which stops the runtime, reports traffic and status for a live node, writes the final status and
 * posts stop. Broadcasting, leaving the foreground and stopSelf all happen on the main thread
 * through mainHandler.
 */
package com.pellatec.vps.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pellatec.vps.R;
import com.pellatec.vps.data.ApiClient;
import com.pellatec.vps.data.SessionStore;
import com.pellatec.vps.data.VlessUriParser;
import com.pellatec.vps.data.VpnNode;
import com.pellatec.vps.ui.MainActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the tunnel for the node MainActivity sends with CONNECT. Connecting, the usage checks and
 * disconnecting all run in order on one worker thread, so the fields below are only touched there.
 * While connected it checks the trial or the plan in the CONNECT extras and ends the connection
 * when it runs out; the session's traffic is reported to the server once, when it ends.
 */
public class VpnConnectionService extends VpnService {
    private static final String TAG = "VpnConnectionService";
    private static final String ACTION_CONNECT = "com.pellatec.vps.action.CONNECT";
    private static final String ACTION_DISCONNECT = "com.pellatec.vps.action.DISCONNECT";
    private static final String ACTION_STATUS_CHANGED = "com.pellatec.vps.action.STATUS_CHANGED";
    private static final String CHANNEL_ID = "vpn_connection";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * This is both the first delay and the gap between checks, so a crossed limit is noticed
     * within about five seconds.
     */
    private static final long USAGE_CHECK_SECONDS = 5L;

    private final ApiClient apiClient = new ApiClient();
    private final SingBoxRuntime runtime = new ReflectiveSingBoxRuntime();
    /**
     * Having a single thread means connect, checkUsage and disconnect never overlap, which is what
     * lets the fields below go without locks.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VpnStatusStore statusStore;
    private TrafficUsageStore trafficUsageStore;
    private SessionStore sessionStore;
    private VpnNode connectedNode;
    /**
     * The whole CONNECT intent is kept so that limitReason and reportUsage can read the trial and
     * plan extras later.
     */
    private Intent limits;
    private long connectedAtMillis;
    private ScheduledFuture<?> usageCheck;

    @Override
    public void onCreate() {
        super.onCreate();
        statusStore = new VpnStatusStore(this);
        trafficUsageStore = new TrafficUsageStore(this);
        sessionStore = new SessionStore(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives an empty action, which matches neither branch and does nothing.
        String action = intent == null ? "" : intent.getAction();
        if (ACTION_CONNECT.equals(action)) {
            // A service started with startForegroundService must reach the foreground at once.
            startForeground(NOTIFICATION_ID, buildNotification(intent.getStringExtra("node_name")));
            worker.execute(() -> connect(intent));
        } else if (ACTION_DISCONNECT.equals(action)) {
            worker.execute(() -> disconnect(null));
        }
        // With START_NOT_STICKY the system does not restart a killed service on its own, so a
        // tunnel only comes back through a new CONNECT.
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // Called when the VPN permission is taken away; the same cleanup runs as for DISCONNECT.
        worker.execute(() -> disconnect(null));
    }

    @Override
    public void onDestroy() {
        // shutdownNow cancels pending checks and interrupts the worker, so runtime.stop is called
        // directly here on the main thread.
        worker.shutdownNow();
        runtime.stop();
        super.onDestroy();
    }

    private void connect(Intent intent) {
        try {
            VpnNode node = VlessUriParser.parse(
                    intent.getStringExtra("node_raw_uri"),
                    intent.getStringExtra("node_id"),
                    intent.getStringExtra("node_name"),
                    intent.getStringExtra("node_region"),
                    intent.getStringExtra("node_city"),
                    intent.getStringExtra("node_country_code"),
                    intent.getIntExtra("node_latency_ms", -1),
                    intent.getStringExtra("node_status"));
            // If parsing or starting throws, none of the session fields below are set, so a later
            // disconnect finds connectedNode null and skips the server reports.
            runtime.start(this, SingBoxConfigBuilder.build(node));
            connectedNode = node;
            limits = intent;
            connectedAtMillis = System.currentTimeMillis();
            // sessionBytes reads this session's counters from the store until endSession is called
            // in disconnect.
            trafficUsageStore.beginSession();
            statusStore.setConnected(node.getId(), "网络已保护");
            reportStatus("connected");
            // Scheduled only after limits and connectedAtMillis are set, because checkUsage reads
            // both.
            usageCheck = worker.scheduleWithFixedDelay(this::checkUsage, USAGE_CHECK_SECONDS, USAGE_CHECK_SECONDS, TimeUnit.SECONDS);
            // Posted after the status write above, so receivers that reread the store see the
            // connected state.
            mainHandler.post(this::broadcastStatus);
        } catch (Exception error) {
            Log.w(TAG, "connect failed", error);
            // Stops whatever the runtime may have started before it failed, then records the error
            // as the status.
            runtime.stop();
            statusStore.setDisconnected("连接失败：" + errorMessage(error));
            stop();
        }
    }

    private void checkUsage() {
        // Runs on the worker; a non-null reason ends the session and becomes the status message.
        String reason = limitReason(sessionBytes());
        if (reason != null) {
            disconnect(reason);
        }
    }

    /**
     * A null reason keeps whatever disconnected message the sender already wrote.
     */
    private void disconnect(String reason) {
        if (usageCheck != null) {
            // cancel(false) does not interrupt, which matters because this can be running inside
            // checkUsage, the very task being cancelled.
            usageCheck.cancel(false);
            usageCheck = null;
        }
        runtime.stop();
        // connectedNode guards the reports, so a disconnect with no live session (after a failed
        // connect, a second DISCONNECT or a revoke) sends nothing to the server.
        if (connectedNode != null) {
            // Usage is read before endSession below, while the snapshot still holds this session's
            // counters.
            reportUsage(sessionBytes());
            reportStatus("disconnected");
            connectedNode = null;
        }
        trafficUsageStore.endSession();
        if (reason != null) {
            statusStore.setDisconnected(reason);
        } else if (statusStore.isConnected()) {
            statusStore.setDisconnected();
        }
        stop();
    }

    /**
     * The trial ends on its traffic, its time or its expiry; a plan on its traffic or its date.
     * Returns null while access lasts.
     */
    private String limitReason(long sessionBytes) {
        long nowSeconds = System.currentTimeMillis() / 1000L;
        // When trial_enabled is true the plan extras are never consulted.
        if (limits.getBooleanExtra("trial_enabled", false)) {
            long limit = limits.getLongExtra("trial_traffic_limit_bytes", 0L);
            long used = limits.getLongExtra("trial_initial_used_bytes", 0L) + sessionBytes;
            long duration = limits.getLongExtra("trial_duration_seconds", 0L);
            long usedSeconds = limits.getLongExtra("trial_initial_used_seconds", 0L)
                    + (System.currentTimeMillis() - connectedAtMillis) / 1000L;
            long expiresAt = limits.getLongExtra("trial_expires_at", 0L);
            // Example: a limit of 1,000,000,000 bytes with 900,000,000 used before and 100,000,000
            // in this session gives used = 1,000,000,000, which meets the limit and ends the
            // trial. A limit of 0 means no traffic cap.
            if (limit > 0L && used >= limit) {
                return "免费试用流量已用完，请开通会员";
            }
            // Seconds used add the whole seconds of this connection to the earlier total: 3,000 s
            // plus 600 s reaches a 3,600 s duration. The expiry is compared with the current epoch
            // seconds, and 0 for either value disables that check.
            if ((duration > 0L && usedSeconds >= duration) || (expiresAt > 0L && nowSeconds >= expiresAt)) {
                return "免费试用时间已结束，请开通会员";
            }
            return null;
        }
        long limit = limits.getLongExtra("subscription_traffic_limit_bytes", 0L);
        long used = limits.getLongExtra("subscription_initial_used_bytes", 0L) + sessionBytes;
        // The plan's traffic cap applies only when subscription_limit_enabled is set and the limit
        // is positive.
        if (limits.getBooleanExtra("subscription_limit_enabled", false) && limit > 0L && used >= limit) {
            return "套餐流量已用完，请续费会员";
        }
        long until = limits.getLongExtra("subscription_expires_at", 0L);
        // An expiry of 0 means the plan has no end date.
        return until > 0L && nowSeconds >= until ? "会员已到期，请续费会员" : null;
    }

    /**
     * The live session, or the one MainActivity has just ended before asking to disconnect.
     */
    private long sessionBytes() {
        TrafficUsageStore.Snapshot snapshot = trafficUsageStore.snapshot();
        return snapshot.active
                ? snapshot.sessionRxBytes + snapshot.sessionTxBytes
                : snapshot.lastRxBytes + snapshot.lastTxBytes;
    }

    private void reportUsage(long sessionBytes) {
        // Nothing is sent for a session with no counted traffic.
        if (sessionBytes <= 0L) {
            return;
        }
        try {
            // The same trial flag that chose the limits chooses which usage call receives the
            // bytes.
            if (limits.getBooleanExtra("trial_enabled", false)) {
                apiClient.reportTrialUsage(sessionStore.getToken(), sessionBytes);
            } else {
                apiClient.reportUsage(sessionStore.getToken(), sessionBytes);
            }
        } catch (Exception error) {
            // A failed report is only logged and not retried, so the disconnect still completes.
            Log.w(TAG, "usage report failed", error);
        }
    }

    private void reportStatus(String status) {
        try {
            // Needs connectedNode to be set; connect calls this after setting it, and disconnect
            // calls it only inside its null check.
            apiClient.reportConnectionStatus(sessionStore.getToken(), status, connectedNode.getId(), connectedNode.getName());
        } catch (Exception error) {
            Log.w(TAG, "status report failed", error);
        }
    }

    private void stop() {
        mainHandler.post(() -> {
            // The broadcast goes out before the service leaves the foreground and stops, after the
            // worker has written the final status.
            broadcastStatus();
            stopForeground(true);
            stopSelf();
        });
    }

    private void broadcastStatus() {
        // setPackage limits delivery to this app's own receivers.
        sendBroadcast(new Intent(ACTION_STATUS_CHANGED).setPackage(getPackageName()));
    }

    private Notification buildNotification(String nodeName) {
        Notification.Builder builder;
        // Notification channels exist from Android 8.0 on; creating one with an existing id
        // updates it instead of adding another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "VPN 连接", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for pending
        // intents on Android 12 and later.
        PendingIntent openApp = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return builder
                .setContentTitle(getString(R.string.app_name))
                .setContentText("VPN 连接：" + (nodeName == null ? "" : nodeName))
                .setSmallIcon(R.drawable.ic_vpn_key)
                .setContentIntent(openApp)
                .setOngoing(true)
                .build();
    }

    private String errorMessage(Exception e) {
        String message = e.getMessage();
        // Falls back to the exception's class name so the status message never ends with an empty
        // reason.
        return message == null || message.length() == 0 ? e.getClass().getSimpleName() : message;
    }
}
