// Stand-in for the sing-box core library (libbox), which no registry here serves and no JVM can
// load: only the members that the app calls.
package io.nekohasekai.libbox;

/** One network interface of the device, as the platform describes it to the core. */
public final class NetworkInterface {
    String name;
    int index;
    int mtu;
    int type;
    boolean metered;
    int flags;
    StringIterator addresses;
    StringIterator dnsServer;

    public void setName(String value) {
        name = value;
    }

    public void setIndex(int value) {
        index = value;
    }

    public void setMtu(int value) {
        mtu = value;
    }

    public void setType(int value) {
        type = value;
    }

    public void setMetered(boolean value) {
        metered = value;
    }

    public void setFlags(int value) {
        flags = value;
    }

    public void setAddresses(StringIterator value) {
        addresses = value;
    }

    public void setDnsServer(StringIterator value) {
        dnsServer = value;
    }
}
