// Stand-in for the sing-box core library (libbox), which no registry here serves and no JVM can
// load: only the members that the app calls.
package io.nekohasekai.libbox;

/** An address with its prefix length, read from "172.19.0.1/30". */
public final class RoutePrefix {
    private final String address;
    private final int prefix;

    RoutePrefix(String cidr) {
        int slash = cidr.indexOf('/');
        address = slash < 0 ? cidr : cidr.substring(0, slash);
        prefix = slash < 0 ? (address.contains(":") ? 128 : 32) : Integer.parseInt(cidr.substring(slash + 1));
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }
}
