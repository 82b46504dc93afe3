/*
 * Keeps the VPN state in a private SharedPreferences file, so the service can write it from its
 * worker thread and screens can read it later. Each write replaces all four values together and
 * stamps the current time, and a disconnected state always stores an empty node id. Before any
 * write, reads give not connected, no node, the disconnected text and a time of 0.
 */
package com.pellatec.vps.vpn;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last VPN state that the service wrote: connected or not, the node, a message for the status
 * line and when it was written.
 */
public final class VpnStatusStore {
    private static final String PREFS = "vpn_status";
    private static final String KEY_CONNECTED = "connected";
    private static final String KEY_NODE_ID = "node_id";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_UPDATED_AT = "updated_at";
    private static final String DISCONNECTED_MESSAGE = "未连接";

    private final SharedPreferences preferences;

    public VpnStatusStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setConnected(String nodeId, String message) {
        // The message is stored as given; setConnected has no default text.
        write(true, nodeId, message);
    }

    public void setDisconnected() {
        setDisconnected(DISCONNECTED_MESSAGE);
    }

    public void setDisconnected(String message) {
        write(false, "", message);
    }

    public boolean isConnected() {
        return preferences.getBoolean(KEY_CONNECTED, false);
    }

    public String getNodeId() {
        return preferences.getString(KEY_NODE_ID, "");
    }

    public String getMessage() {
        return preferences.getString(KEY_MESSAGE, DISCONNECTED_MESSAGE);
    }

    public long getUpdatedAtMillis() {
        return preferences.getLong(KEY_UPDATED_AT, 0L);
    }

    private void write(boolean connected, String nodeId, String message) {
        // One editor sets all four keys and a single apply commits them, so a reader never sees a
        // new connected flag paired with an old node id; apply writes to disk in the background.
        preferences.edit()
                .putBoolean(KEY_CONNECTED, connected)
                .putString(KEY_NODE_ID, nodeId)
                .putString(KEY_MESSAGE, message)
                .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
                .apply();
    }
}
