/*
 * Abstracts starting, stopping and detecting the sing-box engine for a VpnService.
 */
package com.pellatec.vps.vpn;

import android.net.VpnService;

public interface SingBoxRuntime {
    void start(VpnService service, String configJson) throws Exception;

    void stop();

    boolean isAvailable();
}
