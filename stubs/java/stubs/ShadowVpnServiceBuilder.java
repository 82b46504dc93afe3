// Stand-in for the Android tunnel device under Robolectric, where VpnService.Builder cannot parse
// addresses (InetAddress.parseNumericAddress is missing) nor reach the system's VPN manager. It
// records what the app configures and hands out a file-backed descriptor as the tunnel.
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** What the last established tunnel was given, as "address/prefix" strings. */
    public static final List<String> addresses = new ArrayList<>();
    public static final List<String> routes = new ArrayList<>();
    public static final List<String> dnsServers = new ArrayList<>();
    public static int mtu;
    public static ParcelFileDescriptor tunnel;

    @RealObject
    private VpnService.Builder builder;
    private final List<String> pendingAddresses = new ArrayList<>();
    private final List<String> pendingRoutes = new ArrayList<>();
    private final List<String> pendingDnsServers = new ArrayList<>();
    private int pendingMtu;

    /**
     * Keeps any address unchecked, whereas Android's builder throws IllegalArgumentException for
     * an address or prefix length it refuses.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        pendingAddresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        pendingRoutes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        pendingDnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int value) {
        pendingMtu = value;
        return builder;
    }

    /**
     * Always returns a temporary file as the tunnel, even where Android's establish would return
     * null because the app was not prepared.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File device = File.createTempFile("tun", ".dev");
        device.deleteOnExit();
        addresses.clear();
        addresses.addAll(pendingAddresses);
        routes.clear();
        routes.addAll(pendingRoutes);
        dnsServers.clear();
        dnsServers.addAll(pendingDnsServers);
        mtu = pendingMtu;
        tunnel = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
        return tunnel;
    }

    public static void reset() {
        addresses.clear();
        routes.clear();
        dnsServers.clear();
        mtu = 0;
        tunnel = null;
    }
}
