/*
 * Tracks this app UID's network bytes per VPN session and as a running total, persisted in
 * SharedPreferences so figures outlive the process. beginSession records the current TrafficStats
 * counters as a base; each snapshot while active recomputes session bytes as current minus base
 * and adds them to the stored total only in the returned value. endSession folds the session into
 * the stored total and keeps it as the last session; with no active session it does nothing. When
 * the counters report unsupported, the session is marked inactive and unsupported.
 */
package com.pellatec.vps.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Process;

public final class TrafficUsageStore {
    private static final String PREFS = "traffic_usage";
    private static final String KEY_ACTIVE = "active";
    private static final String KEY_SUPPORTED = "supported";
    /**
     * Counter readings taken at beginSession; session bytes are measured from these.
     */
    private static final String KEY_BASE_RX = "base_rx";
    private static final String KEY_BASE_TX = "base_tx";
    private static final String KEY_SESSION_STARTED_AT = "session_started_at";
    private static final String KEY_SESSION_RX = "session_rx";
    private static final String KEY_SESSION_TX = "session_tx";
    /**
     * Byte counts of the most recently ended session.
     */
    private static final String KEY_LAST_RX = "last_rx";
    private static final String KEY_LAST_TX = "last_tx";
    /**
     * Totals from ended sessions only; snapshot adds the active session on read.
     */
    private static final String KEY_TOTAL_RX = "total_rx";
    private static final String KEY_TOTAL_TX = "total_tx";

    private final SharedPreferences preferences;

    public TrafficUsageStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A session becomes active only when both counters are supported; otherwise bases and start
     * time are zeroed and snapshots report unsupported. Calling this again while active restarts
     * the session from 0 without adding its earlier bytes to the total, since only endSession does
     * that.
     */
    public void beginSession() {
        long rx = currentRxBytes();
        long tx = currentTxBytes();
        boolean supported = rx != TrafficStats.UNSUPPORTED && tx != TrafficStats.UNSUPPORTED;
        preferences.edit()
                .putBoolean(KEY_ACTIVE, supported)
                .putBoolean(KEY_SUPPORTED, supported)
                .putLong(KEY_BASE_RX, supported ? rx : 0)
                .putLong(KEY_BASE_TX, supported ? tx : 0)
                .putLong(KEY_SESSION_STARTED_AT, supported ? System.currentTimeMillis() : 0)
                .putLong(KEY_SESSION_RX, 0)
                .putLong(KEY_SESSION_TX, 0)
                .apply();
    }

    /**
     * Takes a fresh snapshot so the figures include bytes up to this call; if that snapshot found
     * the counters unsupported, active is already false and nothing is written.
     */
    public void endSession() {
        Snapshot snapshot = snapshot();
        if (!snapshot.active) {
            return;
        }
        preferences.edit()
                .putBoolean(KEY_ACTIVE, false)
                .putLong(KEY_BASE_RX, 0)
                .putLong(KEY_BASE_TX, 0)
                .putLong(KEY_SESSION_STARTED_AT, 0)
                .putLong(KEY_SESSION_RX, 0)
                .putLong(KEY_SESSION_TX, 0)
                .putLong(KEY_LAST_RX, snapshot.sessionRxBytes)
                .putLong(KEY_LAST_TX, snapshot.sessionTxBytes)
                .putLong(KEY_TOTAL_RX, snapshot.totalRxBytes)
                .putLong(KEY_TOTAL_TX, snapshot.totalTxBytes)
                .apply();
    }

    /**
     * Not read-only: while active it rewrites the stored session bytes and may clear active when
     * counters turn unsupported, so active is reread after the update.
     */
    public Snapshot snapshot() {
        // Defaults to true before any session has begun.
        boolean supported = preferences.getBoolean(KEY_SUPPORTED, true);
        boolean active = preferences.getBoolean(KEY_ACTIVE, false);
        if (active) {
            supported = updateActiveSession();
            active = preferences.getBoolean(KEY_ACTIVE, false);
        }
        long sessionRx = preferences.getLong(KEY_SESSION_RX, 0);
        long sessionTx = preferences.getLong(KEY_SESSION_TX, 0);
        // E.g. a stored total of 1000 rx and a session of 250 gives 1250 while active; after
        // endSession the stored total itself is 1250 and the session is 0.
        long totalRx = preferences.getLong(KEY_TOTAL_RX, 0) + (active ? sessionRx : 0);
        long totalTx = preferences.getLong(KEY_TOTAL_TX, 0) + (active ? sessionTx : 0);
        return new Snapshot(
                supported,
                active,
                preferences.getLong(KEY_SESSION_STARTED_AT, 0),
                sessionRx,
                sessionTx,
                preferences.getLong(KEY_LAST_RX, 0),
                preferences.getLong(KEY_LAST_TX, 0),
                totalRx,
                totalTx
        );
    }

    /**
     * Returns false and marks the store inactive and unsupported when either counter is
     * unsupported.
     */
    private boolean updateActiveSession() {
        long rx = currentRxBytes();
        long tx = currentTxBytes();
        if (rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED) {
            preferences.edit()
                    .putBoolean(KEY_ACTIVE, false)
                    .putBoolean(KEY_SUPPORTED, false)
                    .apply();
            return false;
        }
        // A missing base defaults to the current reading, giving a zero session instead of the
        // whole UID counter.
        long baseRx = preferences.getLong(KEY_BASE_RX, rx);
        long baseTx = preferences.getLong(KEY_BASE_TX, tx);
        preferences.edit()
                .putLong(KEY_SESSION_RX, Math.max(0, rx - baseRx))
                .putLong(KEY_SESSION_TX, Math.max(0, tx - baseTx))
                .apply();
        return true;
    }

    /**
     * TrafficStats counts bytes for this app's whole UID and returns TrafficStats.UNSUPPORTED when
     * the device cannot report it.
     */
    private long currentRxBytes() {
        return TrafficStats.getUidRxBytes(Process.myUid());
    }

    private long currentTxBytes() {
        return TrafficStats.getUidTxBytes(Process.myUid());
    }

    /**
     * Immutable figures from one snapshot call; when active is true the totals already include the
     * session bytes.
     */
    public static final class Snapshot {
        public final boolean supported;
        public final boolean active;
        public final long sessionStartedAtMillis;
        public final long sessionRxBytes;
        public final long sessionTxBytes;
        public final long lastRxBytes;
        public final long lastTxBytes;
        public final long totalRxBytes;
        public final long totalTxBytes;

        Snapshot(
                boolean supported,
                boolean active,
                long sessionStartedAtMillis,
                long sessionRxBytes,
                long sessionTxBytes,
                long lastRxBytes,
                long lastTxBytes,
                long totalRxBytes,
                long totalTxBytes
        ) {
            this.supported = supported;
            this.active = active;
            this.sessionStartedAtMillis = sessionStartedAtMillis;
            this.sessionRxBytes = sessionRxBytes;
            this.sessionTxBytes = sessionTxBytes;
            this.lastRxBytes = lastRxBytes;
            this.lastTxBytes = lastTxBytes;
            this.totalRxBytes = totalRxBytes;
            this.totalTxBytes = totalTxBytes;
        }
    }
}
