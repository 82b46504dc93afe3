// Stand-in for the device's per-uid traffic counters under Robolectric, which answer UNSUPPORTED:
// here they count what setUidBytes last gave, starting at zero.
package stubs;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TrafficStats.class)
public class ShadowUidTrafficStats {
    private static long rxBytes;
    private static long txBytes;

    public static void setUidBytes(long rx, long tx) {
        rxBytes = rx;
        txBytes = tx;
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return rxBytes;
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return txBytes;
    }

    public static void reset() {
        setUidBytes(0L, 0L);
    }
}
