// Stand-in for the sing-box core library (libbox), which no registry here serves and no JVM can
// load: only the members that the app calls.
package io.nekohasekai.libbox;

/**
 * One network interface of the device, as the platform describes it to the core. The stand-in
 * routes nothing by it, so its values are dropped.
 */
public final class NetworkInterface {
    public void setName(String value) {
    }

    public void setIndex(int value) {
    }

    public void setMtu(int value) {
    }

    public void setType(int value) {
    }

    public void setMetered(boolean value) {
    }

    public void setFlags(int value) {
    }

    public void setAddresses(StringIterator value) {
    }

    public void setDnsServer(StringIterator value) {
    }
}
