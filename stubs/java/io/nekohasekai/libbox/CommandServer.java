// Stand-in for the sing-box core library (libbox), which no registry here serves and no JVM can
// load: only the members that the app calls.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one service from a config: opens the tunnel that its tun inbound describes through the
 * platform, follows the default interface and reads the interfaces and certificates it would route
 * with. No packets are forwarded.
 */
public final class CommandServer {
    private final PlatformInterface platform;
    private boolean started;
    private InterfaceUpdateListener defaultInterface;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.platform = platform;
    }

    public void start() {
        started = true;
    }

    public void startOrReloadService(String config, OverrideOptions options) throws Exception {
        if (!started) {
            throw new IllegalStateException("command server is not started");
        }
        Libbox.checkConfig(config);
        closeService();
        // As in the core, the default interface is followed before the tun inbound opens.
        defaultInterface = new InterfaceUpdateListener();
        platform.startDefaultInterfaceMonitor(defaultInterface);
        JSONArray inbounds = new JSONObject(config).optJSONArray("inbounds");
        for (int index = 0; inbounds != null && index < inbounds.length(); index++) {
            JSONObject inbound = inbounds.getJSONObject(index);
            if ("tun".equals(inbound.optString("type"))) {
                platform.openTun(new TunOptions(inbound));
            }
        }
        NetworkInterfaceIterator interfaces = platform.getInterfaces();
        while (interfaces.hasNext()) {
            interfaces.next();
        }
        StringIterator certificates = platform.systemCertificates();
        while (certificates.hasNext()) {
            certificates.next();
        }
    }

    /** Stops following the default interface and lets go of the tunnel; the platform closes it. */
    public void closeService() throws Exception {
        if (defaultInterface != null) {
            platform.closeDefaultInterfaceMonitor(defaultInterface);
            defaultInterface = null;
        }
    }

    public void close() throws Exception {
        closeService();
        started = false;
    }
}
