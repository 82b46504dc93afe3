/*
 * Connects the platform callbacks of a native proxy core (libbox's PlatformInterface, loaded by
 * reflection) to Android's VpnService. createProxy builds a dynamic proxy, and handlePlatformCall
 * routes each call on it by method name. A call either gets a constant answer or goes to a helper
 * that builds the TUN device, finds a connection's owning app, lists network interfaces, reads CA
 * certificates or posts a notification. Two pieces of state persist between calls: the current TUN
 * descriptor, which openTun replaces and closeTun releases, and the default-network callback with
 * the core's listener, which startDefaultInterfaceMonitor sets and closeDefaultInterfaceMonitor
 * clears. Values sent to the core are wrapped in reflective iterator proxies, and values received
 * from it are walked through their hasNext/next methods.
 */
package com.pellatec.vps.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.system.OsConstants;
import android.util.Base64;

import com.pellatec.vps.R;
import com.pellatec.vps.ui.MainActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every libbox type is resolved by name at runtime through LIBBOX_PACKAGE, so the core library is
 * never referenced at compile time here.
 */
final class AndroidSingBoxPlatform {
    /**
     * The trailing dot lets a simple class name be appended directly, so "PlatformInterface"
     * becomes a fully qualified name for Class.forName.
     */
    private static final String LIBBOX_PACKAGE = "io.nekohasekai.libbox.";
    /**
     * The same id is used to create the channel on API 26+ and to build each notification, so the
     * two must stay equal.
     */
    private static final String NOTIFICATION_CHANNEL = "sing_box_events";

    private final VpnService service;
    /**
     * Holds at most one open TUN descriptor; it is null before the first openTun and after
     * closeTun.
     */
    private ParcelFileDescriptor tunFileDescriptor;
    private ConnectivityManager.NetworkCallback defaultNetworkCallback;
    /**
     * The core's listener object, reached only through reflection; it is null while no monitor is
     * wanted.
     */
    private Object defaultInterfaceListener;

    AndroidSingBoxPlatform(VpnService service) {
        this.service = service;
    }

    /**
     * The proxy is created with PlatformInterface's own class loader, so it is visible to the
     * core. It throws ClassNotFoundException if libbox is not on the classpath.
     */
    Object createProxy() throws Exception {
        Class<?> platformClass = Class.forName(LIBBOX_PACKAGE + "PlatformInterface");
        return Proxy.newProxyInstance(
                platformClass.getClassLoader(),
                new Class<?>[] { platformClass },
                (proxy, method, args) -> handlePlatformCall(method, args)
        );
    }

    /**
     * The monitor is stopped first, which also drops the listener. The field is then nulled before
     * closing, so a second call finds nothing to close. Close errors are swallowed.
     */
    void closeTun() {
        closeDefaultInterfaceMonitor();
        ParcelFileDescriptor fd = tunFileDescriptor;
        tunFileDescriptor = null;
        if (fd != null) {
            try {
                fd.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Dispatch looks only at the method name, not its parameters. Any name not matched below
     * returns LibboxReflection.defaultValue for the declared return type rather than throwing.
     */
    private Object handlePlatformCall(Method method, Object[] args) throws Exception {
        String name = method.getName();
        if ("localDNSTransport".equals(name)) {
            return null;
        }
        if ("usePlatformAutoDetectInterfaceControl".equals(name)) {
            // Answering true pairs with the next branch, where the platform itself protects each
            // socket the core hands over.
            return true;
        }
        if ("autoDetectInterfaceControl".equals(name)) {
            // args[0] is taken as a socket descriptor, and VpnService.protect keeps its traffic
            // outside the tunnel. A missing or non-numeric argument is ignored, and protect's
            // boolean result is discarded.
            if (args != null && args.length > 0 && args[0] instanceof Number) {
                service.protect(((Number) args[0]).intValue());
            }
            return null;
        }
        if ("openTun".equals(name)) {
            // This assumes args is non-null with at least one element; otherwise the array access
            // throws.
            return openTun(args[0]);
        }
        if ("useProcFS".equals(name)) {
            // Returns true only below API 29, the same cut-off at which findConnectionOwner
            // refuses to run.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
        }
        if ("findConnectionOwner".equals(name)) {
            return findConnectionOwner(args);
        }
        if ("startDefaultInterfaceMonitor".equals(name)) {
            // A null args array passes a null listener, so updateDefaultInterface returns without
            // notifying anyone.
            startDefaultInterfaceMonitor(args == null ? null : args[0]);
            return null;
        }
        if ("closeDefaultInterfaceMonitor".equals(name)) {
            closeDefaultInterfaceMonitor();
            return null;
        }
        if ("getInterfaces".equals(name)) {
            return createNetworkInterfaceIterator();
        }
        if ("underNetworkExtension".equals(name) || "includeAllNetworks".equals(name)) {
            return false;
        }
        if ("readWIFIState".equals(name)) {
            return null;
        }
        if ("systemCertificates".equals(name)) {
            // Certificates are read eagerly into a list, and only then wrapped as a
            // StringIterator.
            return createStringIterator(readSystemCertificates().iterator());
        }
        if ("clearDNSCache".equals(name)) {
            return null;
        }
        if ("sendNotification".equals(name)) {
            sendCoreNotification(args == null ? null : args[0]);
            return null;
        }
        if ("startNeighborMonitor".equals(name) || "closeNeighborMonitor".equals(name)) {
            return null;
        }
        if ("registerMyInterface".equals(name)) {
            return null;
        }
        return LibboxReflection.defaultValue(method.getReturnType());
    }

    private int openTun(Object options) throws Exception {
        // The session name is the app name. The MTU falls back to 9000 when the options carry no
        // "mtu".
        VpnService.Builder builder = service.new Builder()
                .setSession(service.getString(R.string.app_name))
                .setMtu(LibboxReflection.getIntProperty(options, "mtu", 9000));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29+ the framework treats a VPN as metered by default, so this reports it as
            // unmetered.
            builder.setMetered(false);
        }
        addAddresses(builder, LibboxReflection.getProperty(options, "inet4Address", null));
        addAddresses(builder, LibboxReflection.getProperty(options, "inet6Address", null));
        // autoRoute defaults to true. When it is false, only the addresses are set, with no DNS
        // server, routes or per-app rules.
        if (LibboxReflection.getBooleanProperty(options, "autoRoute", true)) {
            addDnsServer(builder, options);
            addRoutes(builder, LibboxReflection.getProperty(options, "inet4RouteRange", null), "0.0.0.0", 0);
            addRoutes(builder, LibboxReflection.getProperty(options, "inet6RouteRange", null), "::", 0);
            Object include = LibboxReflection.getProperty(options, "includePackage", null);
            Object exclude = LibboxReflection.getProperty(options, "excludePackage", null);
            // This runs before the package rules. With no include list, this app is disallowed, so
            // its own traffic bypasses the tunnel. With an include list, the app is already
            // outside the tunnel unless it is named there.
            addSelfBypassIfNeeded(builder, include);
            addPackageRules(builder, include, true);
            addPackageRules(builder, exclude, false);
        }
        // establish returns null when the VPN has not been prepared or its permission was revoked.
        // That case becomes an exception here.
        ParcelFileDescriptor fd = builder.establish();
        if (fd == null) {
            throw new IllegalStateException("android: VPN permission missing or revoked");
        }
        // Only the old descriptor is closed: the default-network monitor and its listener stay.
        ParcelFileDescriptor previous = tunFileDescriptor;
        tunFileDescriptor = fd;
        if (previous != null) {
            try {
                previous.close();
            } catch (Exception ignored) {
            }
        }
        // Only the integer is returned. The ParcelFileDescriptor stays in tunFileDescriptor, so
        // the next openTun or closeTun closes this number.
        return fd.getFd();
    }

    /**
     * Each element exposes address() and prefix(). A scope suffix is stripped, so "fe80::1%tun0"
     * with prefix 64 becomes addAddress("fe80::1", 64). A null iterator adds nothing.
     */
    private void addAddresses(VpnService.Builder builder, Object iterator) throws Exception {
        while (hasNext(iterator)) {
            Object prefix = next(iterator);
            String address = stringValue(LibboxReflection.invoke(prefix, "address"));
            int length = ((Number) LibboxReflection.invoke(prefix, "prefix")).intValue();
            builder.addAddress(address, length);
        }
    }

    private void addDnsServer(VpnService.Builder builder, Object options) {
        Object dnsServerAddress = LibboxReflection.getProperty(options, "dnsServerAddress", null);
        Object value = LibboxReflection.getProperty(dnsServerAddress, "value", "172.19.0.2");
        try {
            builder.addDnsServer(String.valueOf(value));
        } catch (Exception ignored) {
            builder.addDnsServer("1.1.1.1");
        }
    }

    private void addRoutes(VpnService.Builder builder, Object iterator, String fallbackAddress, int fallbackPrefix)
            throws Exception {
        boolean hasRoute = false;
        while (hasNext(iterator)) {
            Object routeRange = next(iterator);
            String address = stringValue(LibboxReflection.invoke(routeRange, "address"));
            int prefix = ((Number) LibboxReflection.invoke(routeRange, "prefix")).intValue();
            builder.addRoute(address, prefix);
            hasRoute = true;
        }
        if (!hasRoute) {
            builder.addRoute(fallbackAddress, fallbackPrefix);
        }
    }

    /**
     * Packages that are not installed raise NameNotFoundException and are skipped. Other builder
     * exceptions propagate to openTun.
     */
    private void addPackageRules(VpnService.Builder builder, Object iterator, boolean allowed) throws Exception {
        while (hasNext(iterator)) {
            String packageName = stringValue(next(iterator));
            try {
                if (allowed) {
                    builder.addAllowedApplication(packageName);
                } else {
                    builder.addDisallowedApplication(packageName);
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
    }

    /**
     * If probing the iterator throws, the failure is swallowed and no self-exclusion is added.
     */
    private void addSelfBypassIfNeeded(VpnService.Builder builder, Object includePackage) {
        try {
            if (!hasNext(includePackage)) {
                builder.addDisallowedApplication(service.getPackageName());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The listener is stored before closing the old callback, and close is called with false. The
     * no-argument close would null the listener just set.
     */
    private void startDefaultInterfaceMonitor(Object listener) {
        defaultInterfaceListener = listener;
        closeDefaultInterfaceMonitor(false);
        ConnectivityManager connectivityManager =
                (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        defaultNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                updateDefaultInterface(connectivityManager, network);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                updateDefaultInterface(connectivityManager, network);
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                updateDefaultInterface(connectivityManager, network);
            }
        };
        // registerDefaultNetworkCallback exists from API 24. Below that, a request for any
        // INTERNET-capable network is used instead. In both branches the active network is pushed
        // at once rather than waiting for the first callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(defaultNetworkCallback);
            updateDefaultInterface(connectivityManager, connectivityManager.getActiveNetwork());
        } else {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            connectivityManager.registerNetworkCallback(request, defaultNetworkCallback);
            updateDefaultInterface(connectivityManager, connectivityManager.getActiveNetwork());
        }
    }

    private void closeDefaultInterfaceMonitor() {
        closeDefaultInterfaceMonitor(true);
    }

    /**
     * The field is nulled before unregistering, so repeated calls do nothing. Errors from
     * unregisterNetworkCallback, such as an unknown callback, are swallowed.
     */
    private void closeDefaultInterfaceMonitor(boolean clearListener) {
        ConnectivityManager.NetworkCallback callback = defaultNetworkCallback;
        defaultNetworkCallback = null;
        if (callback != null) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                connectivityManager.unregisterNetworkCallback(callback);
            } catch (Exception ignored) {
            }
        }
        if (clearListener) {
            defaultInterfaceListener = null;
        }
    }

    private void updateDefaultInterface(ConnectivityManager connectivityManager, Network network) {
        // The field is read once into a local so that a concurrent close cannot null it between
        // the check and the call.
        Object listener = defaultInterfaceListener;
        if (listener == null || network == null) {
            return;
        }
        try {
            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (linkProperties == null || networkCapabilities == null || linkProperties.getInterfaceName() == null) {
                return;
            }
            NetworkInterface networkInterface = NetworkInterface.getByName(linkProperties.getInterfaceName());
            if (networkInterface == null) {
                return;
            }
            // "Expensive" means the network lacks NOT_METERED. "Constrained" means it lacks
            // NOT_CONGESTED, a capability checked only from API 28; below that it is always false.
            boolean expensive = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            boolean constrained = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED);
            // The listener receives, in this order: the interface name, the kernel index,
            // expensive and constrained. Any reflection failure is swallowed.
            LibboxReflection.invoke(
                    listener,
                    "updateDefaultInterface",
                    linkProperties.getInterfaceName(),
                    networkInterface.getIndex(),
                    expensive,
                    constrained
            );
        } catch (Exception ignored) {
        }
    }

    /**
     * args must be ordered as protocol, source address, source port, destination address and
     * destination port. The addresses arrive as text and are wrapped in InetSocketAddress.
     */
    private Object findConnectionOwner(Object[] args) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw new IllegalStateException("android: connection owner lookup requires API 29");
        }
        int ipProtocol = ((Number) args[0]).intValue();
        String sourceAddress = String.valueOf(args[1]);
        int sourcePort = ((Number) args[2]).intValue();
        String destinationAddress = String.valueOf(args[3]);
        int destinationPort = ((Number) args[4]).intValue();

        ConnectivityManager connectivityManager =
                (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        int uid = connectivityManager.getConnectionOwnerUid(
                ipProtocol,
                new InetSocketAddress(sourceAddress, sourcePort),
                new InetSocketAddress(destinationAddress, destinationPort)
        );
        // Process.INVALID_UID is what the framework returns when no socket matches the 5-tuple.
        if (uid == Process.INVALID_UID) {
            throw new IllegalStateException("android: connection owner not found");
        }

        Object result = LibboxReflection.newInstance(LIBBOX_PACKAGE + "ConnectionOwner");
        LibboxReflection.setProperty(result, "userId", uid);
        // Several packages can share one uid. The first becomes userName, and all of them are
        // offered as the package list.
        String[] packages = service.getPackageManager().getPackagesForUid(uid);
        if (packages == null || packages.length == 0) {
            return result;
        }
        LibboxReflection.setProperty(result, "userName", packages[0]);
        List<String> values = new ArrayList<>();
        for (String item : packages) {
            values.add(item);
        }
        Object packageIterator = createStringIterator(values.iterator());
        // When tryInvoke yields null, the code falls back to setting the single androidPackageName
        // property.
        if (LibboxReflection.tryInvoke(result, "setAndroidPackageNames", packageIterator) == null) {
            LibboxReflection.trySetProperty(result, "androidPackageName", packages[0]);
        }
        return result;
    }

    /**
     * Java interfaces are indexed by name once, then joined with each ConnectivityManager network.
     * Networks without link properties, capabilities or a matching Java interface are left out.
     */
    private Object createNetworkInterfaceIterator() throws Exception {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        Map<String, NetworkInterface> javaInterfaces = new HashMap<>();
        Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
        while (enumeration.hasMoreElements()) {
            NetworkInterface networkInterface = enumeration.nextElement();
            javaInterfaces.put(networkInterface.getName(), networkInterface);
        }

        List<Object> values = new ArrayList<>();
        for (Network network : connectivityManager.getAllNetworks()) {
            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (linkProperties == null || networkCapabilities == null || linkProperties.getInterfaceName() == null) {
                continue;
            }
            NetworkInterface javaInterface = javaInterfaces.get(linkProperties.getInterfaceName());
            if (javaInterface == null) {
                continue;
            }
            values.add(createNetworkInterface(linkProperties, networkCapabilities, javaInterface));
        }
        return createIterator(LIBBOX_PACKAGE + "NetworkInterfaceIterator", values.iterator());
    }

    private Object createNetworkInterface(
            LinkProperties linkProperties,
            NetworkCapabilities networkCapabilities,
            NetworkInterface networkInterface
    ) throws Exception {
        Object result = LibboxReflection.newInstance(LIBBOX_PACKAGE + "NetworkInterface");
        LibboxReflection.setProperty(result, "name", linkProperties.getInterfaceName());
        LibboxReflection.setProperty(result, "index", networkInterface.getIndex());
        LibboxReflection.setProperty(result, "mtu", networkInterface.getMTU());
        LibboxReflection.setProperty(result, "type", detectNetworkType(networkCapabilities));
        LibboxReflection.setProperty(
                result,
                "metered",
                !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        );
        LibboxReflection.setProperty(result, "flags", readInterfaceFlags(networkInterface, networkCapabilities));
        LibboxReflection.setProperty(result, "addresses", createStringIterator(readInterfaceAddresses(networkInterface).iterator()));
        LibboxReflection.setProperty(result, "dnsServer", createStringIterator(readDnsServers(linkProperties).iterator()));
        return result;
    }

    /**
     * Wi-Fi is checked before cellular, and cellular before Ethernet. A network with none of
     * these, such as a VPN, maps to InterfaceTypeOther. The numeric value is read from a static
     * field of libbox's Libbox class.
     */
    private int detectNetworkType(NetworkCapabilities networkCapabilities) throws Exception {
        String constantName = "InterfaceTypeOther";
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            constantName = "InterfaceTypeWIFI";
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            constantName = "InterfaceTypeCellular";
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            constantName = "InterfaceTypeEthernet";
        }
        return Class.forName(LIBBOX_PACKAGE + "Libbox").getField(constantName).getInt(null);
    }

    /**
     * UP and RUNNING come from the INTERNET capability, not from kernel flags. If a
     * NetworkInterface query throws, the flags set so far are returned.
     */
    private int readInterfaceFlags(NetworkInterface networkInterface, NetworkCapabilities networkCapabilities) {
        int flags = 0;
        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            flags |= OsConstants.IFF_UP | OsConstants.IFF_RUNNING;
        }
        try {
            if (networkInterface.isLoopback()) {
                flags |= OsConstants.IFF_LOOPBACK;
            }
            if (networkInterface.isPointToPoint()) {
                flags |= OsConstants.IFF_POINTOPOINT;
            }
            if (networkInterface.supportsMulticast()) {
                flags |= OsConstants.IFF_MULTICAST;
            }
        } catch (Exception ignored) {
        }
        return flags;
    }

    private List<String> readInterfaceAddresses(NetworkInterface networkInterface) {
        List<String> result = new ArrayList<>();
        for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
            if (address.getAddress() == null) {
                continue;
            }
            String host;
            if (address.getAddress() instanceof Inet6Address) {
                try {
                    host = Inet6Address.getByAddress(address.getAddress().getAddress()).getHostAddress();
                } catch (Exception ignored) {
                    host = address.getAddress().getHostAddress();
                }
            } else {
                host = address.getAddress().getHostAddress();
            }
            result.add(host + "/" + address.getNetworkPrefixLength());
        }
        return result;
    }

    private List<String> readDnsServers(LinkProperties linkProperties) {
        List<String> result = new ArrayList<>();
        for (InetAddress address : linkProperties.getDnsServers()) {
            result.add(address.getHostAddress());
        }
        return result;
    }

    /**
     * The AndroidCAStore keystore holds both the system and the user-installed CAs. Each
     * certificate becomes a PEM block whose base64 body sits on one line (NO_WRAP). A failure
     * returns whatever was collected before it.
     */
    private List<String> readSystemCertificates() {
        List<String> result = new ArrayList<>();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            keyStore.load(null, null);
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                Certificate certificate = keyStore.getCertificate(aliases.nextElement());
                if (certificate == null) {
                    continue;
                }
                result.add("-----BEGIN CERTIFICATE-----\n"
                        + Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP)
                        + "\n-----END CERTIFICATE-----");
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * The channel is created on every call; creating it again with the same id only updates its
     * name. A notification with the same typeID replaces the earlier one, and the id defaults to
     * 1002. Every error is swallowed.
     */
    private void sendCoreNotification(Object coreNotification) {
        if (coreNotification == null) {
            return;
        }
        try {
            NotificationManager notificationManager =
                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String typeName = String.valueOf(LibboxReflection.getProperty(coreNotification, "typeName", "sing-box"));
                NotificationChannel channel = new NotificationChannel(
                        NOTIFICATION_CHANNEL,
                        typeName,
                        NotificationManager.IMPORTANCE_HIGH
                );
                notificationManager.createNotificationChannel(channel);
            }
            Intent intent = new Intent(service, MainActivity.class);
            // FLAG_IMMUTABLE is set because Android 12+ requires a mutability flag on every
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    service,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(service, NOTIFICATION_CHANNEL)
                    : new Notification.Builder(service);
            Notification notification = builder
                    .setContentTitle(String.valueOf(LibboxReflection.getProperty(coreNotification, "title", "sing-box")))
                    .setContentText(String.valueOf(LibboxReflection.getProperty(coreNotification, "body", "")))
                    .setSmallIcon(R.drawable.ic_vpn_key)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();
            int typeId = LibboxReflection.getIntProperty(coreNotification, "typeID", 1002);
            notificationManager.notify(typeId, notification);
        } catch (Exception ignored) {
        }
    }

    /**
     * hasNext and next delegate to the given Java iterator, so the proxy can be walked once only.
     * Other methods get fixed answers.
     */
    private Object createStringIterator(Iterator<String> values) throws Exception {
        return Proxy.newProxyInstance(
                Class.forName(LIBBOX_PACKAGE + "StringIterator").getClassLoader(),
                new Class<?>[] { Class.forName(LIBBOX_PACKAGE + "StringIterator") },
                (proxy, method, args) -> {
                    if ("len".equals(method.getName())) {
                        return 0;
                    }
                    if ("hasNext".equals(method.getName())) {
                        return values.hasNext();
                    }
                    if ("next".equals(method.getName())) {
                        return values.next();
                    }
                    return LibboxReflection.defaultValue(method.getReturnType());
                }
        );
    }

    /**
     * This is the generic form of the iterator proxy for non-string elements, for example
     * NetworkInterfaceIterator. It is consumed once, like the string version.
     */
    private Object createIterator(String interfaceName, Iterator<Object> values) throws Exception {
        Class<?> iteratorClass = Class.forName(interfaceName);
        return Proxy.newProxyInstance(
                iteratorClass.getClassLoader(),
                new Class<?>[] { iteratorClass },
                (proxy, method, args) -> {
                    if ("hasNext".equals(method.getName())) {
                        return values.hasNext();
                    }
                    if ("next".equals(method.getName())) {
                        return values.next();
                    }
                    return LibboxReflection.defaultValue(method.getReturnType());
                }
        );
    }

    /**
     * A null iterator counts as empty, and any answer other than Boolean.TRUE ends the loop.
     */
    private boolean hasNext(Object iterator) throws Exception {
        return iterator != null && Boolean.TRUE.equals(LibboxReflection.invoke(iterator, "hasNext"));
    }

    private Object next(Object iterator) throws Exception {
        return LibboxReflection.invoke(iterator, "next");
    }

    private String stringValue(Object value) {
        if (value == null) {
            return "";
        }
        String result = String.valueOf(value);
        int percent = result.indexOf('%');
        return percent >= 0 ? result.substring(0, percent) : result;
    }
}
