// Stand-in for the sing-box core library (libbox), which no registry here serves and no JVM can
// load: only the members that the app calls.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The tunnel that a config's tun inbound asks for. The DNS server is the address after the first
 * IPv4 address, so 172.19.0.1/30 gives 172.19.0.2.
 */
public final class TunOptions {
    private final JSONObject inbound;

    TunOptions(JSONObject inbound) {
        this.inbound = inbound;
    }

    public int getMtu() {
        return inbound.optInt("mtu", 9000);
    }

    public boolean getAutoRoute() {
        return inbound.optBoolean("auto_route", false);
    }

    public RoutePrefixIterator getInet4Address() {
        return prefixes("address", false);
    }

    public RoutePrefixIterator getInet6Address() {
        return prefixes("address", true);
    }

    public RoutePrefixIterator getInet4RouteRange() {
        return prefixes("route_address", false);
    }

    public RoutePrefixIterator getInet6RouteRange() {
        return prefixes("route_address", true);
    }

    public StringIterator getIncludePackage() {
        return strings("include_package");
    }

    public StringIterator getExcludePackage() {
        return strings("exclude_package");
    }

    public StringBox getDnsServerAddress() {
        RoutePrefixIterator addresses = getInet4Address();
        if (!addresses.hasNext()) {
            return null;
        }
        String[] parts = addresses.next().address().split("\\.");
        parts[3] = String.valueOf(Integer.parseInt(parts[3]) + 1);
        return new StringBox(String.join(".", parts));
    }

    private RoutePrefixIterator prefixes(String key, boolean inet6) {
        List<RoutePrefix> values = new ArrayList<>();
        JSONArray array = inbound.optJSONArray(key);
        for (int index = 0; array != null && index < array.length(); index++) {
            String cidr = array.optString(index);
            if (cidr.contains(":") == inet6) {
                values.add(new RoutePrefix(cidr));
            }
        }
        return new RoutePrefixIterator(values);
    }

    private StringIterator strings(String key) {
        List<String> values = new ArrayList<>();
        JSONArray array = inbound.optJSONArray(key);
        for (int index = 0; array != null && index < array.length(); index++) {
            values.add(array.optString(index));
        }
        Iterator<String> iterator = values.iterator();
        return new StringIterator() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public String next() {
                return iterator.next();
            }
        };
    }
}
