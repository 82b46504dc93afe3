// Stand-in for the sing-box core library (libbox), which no registry here serves and no JVM can
// load: only the members that the app calls.
package io.nekohasekai.libbox;

/** Told by the platform which interface carries the device's default route. */
public final class InterfaceUpdateListener {
    volatile String interfaceName = "";
    volatile int interfaceIndex = -1;

    public void updateDefaultInterface(String name, int index, boolean expensive, boolean constrained) {
        interfaceName = name;
        interfaceIndex = index;
    }
}
