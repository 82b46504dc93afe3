package com.pellatec.vps.data;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class VlessUriParser {
    private VlessUriParser() {}

    public static VpnNode parse(String rawUri) {
        return parse(rawUri, null, null, "", "", "", -1, "unknown");
    }

    public static VpnNode parse(
            String rawUri,
            String overrideId,
            String overrideName,
            String region,
            String city,
            String countryCode,
            int latencyMs,
            String status
    ) {
        // URI.create throws IllegalArgumentException on malformed input, the same exception type
        // as a wrong scheme, so callers can handle both alike.
        URI uri = URI.create(rawUri);
        if (!"vless".equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException("Only vless:// links are supported");
        }

        Map<String, String> query = parseQuery(uri.getRawQuery());
        String host = uri.getHost() == null ? "" : uri.getHost();
        // A link without an explicit port uses 443.
        int port = uri.getPort() == -1 ? 443 : uri.getPort();
        // The part before "@" becomes the user id; URI.getUserInfo returns it already
        // percent-decoded.
        String userId = safe(uri.getUserInfo());
        // The fragment goes through URLDecoder, so "%20" and also "+" become spaces in the name.
        String fragmentName = decode(safe(uri.getRawFragment()));
        // For example, a link to example.org with no fragment is named "example.org:443".
        String defaultName = fragmentName.length() == 0 ? host + ":" + port : fragmentName;

        String transport = firstNonEmpty(query.get("type"), "tcp");
        String security = firstNonEmpty(query.get("security"), "none");
        // The SNI prefers the sni parameter, then the host parameter, then the URI host.
        String sni = firstNonEmpty(query.get("sni"), query.get("host"), host);
        String wsHost = firstNonEmpty(query.get("host"), "");
        String wsPath = firstNonEmpty(query.get("path"), "");
        String flow = firstNonEmpty(query.get("flow"), "");
        String fingerprint = firstNonEmpty(query.get("fp"), "chrome");
        // Either parameter set to "1", or to "true" in any letter case, enables the flag.
        boolean allowInsecure = isTruthy(query.get("allowInsecure")) || isTruthy(query.get("insecure"));
        // The default id joins endpoint and name, for example "example.org:443#name", so two links
        // to the same endpoint with different fragment names get different ids.
        String nodeId = overrideId == null || overrideId.length() == 0 ? host + ":" + port + "#" + defaultName : overrideId;
        String displayName = overrideName == null || overrideName.length() == 0 ? defaultName : overrideName;

        return new VpnNode(
                nodeId,
                displayName,
                host,
                port,
                userId,
                security,
                transport,
                sni,
                wsHost,
                wsPath,
                flow,
                fingerprint,
                allowInsecure,
                rawUri,
                safe(region),
                safe(city),
                safe(countryCode),
                latencyMs,
                safe(status)
        );
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery == null || rawQuery.length() == 0) {
            return values;
        }
        // Each pair splits on its first "=" only, so a value may itself contain "=". A key with no
        // "=" maps to an empty string, and a repeated key keeps its last value.
        String[] parts = rawQuery.split("&");
        for (String part : parts) {
            String[] pair = part.split("=", 2);
            String key = decode(pair[0]);
            String value = pair.length > 1 ? decode(pair[1]) : "";
            values.put(key, value);
        }
        return values;
    }

    private static String decode(String value) {
        try {
            // URLDecoder also throws IllegalArgumentException on a broken percent escape, and that
            // exception propagates. Only the encoding exception is caught, and UTF-8 is always
            // supported.
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static String firstNonEmpty(String primary, String fallback) {
        return primary == null || primary.length() == 0 ? fallback : primary;
    }

    private static String firstNonEmpty(String primary, String secondary, String fallback) {
        if (primary != null && primary.length() > 0) {
            return primary;
        }
        // A null fallback becomes an empty string, so this overload never returns null.
        return secondary == null || secondary.length() == 0 ? (fallback == null ? "" : fallback) : secondary;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static boolean isTruthy(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
