package com.pellatec.vps.data;

/**
 * One server node as the server list or a vless:// link describes it. Immutable: a new latency
 * gives a new node. Every string is kept as given, so callers pass "" rather than null.
 */
public final class VpnNode {
    private final String id;
    private final String name;
    private final String host;
    private final int port;
    private final String uuid;
    private final String security;
    private final String transport;
    private final String sni;
    private final String hostHeader;
    private final String path;
    private final String flow;
    private final String fingerprint;
    private final boolean allowInsecure;
    private final String rawUri;
    private final String region;
    private final String city;
    private final String countryCode;
    private final int latencyMs;
    private final String status;

    public VpnNode(
            String id,
            String name,
            String host,
            int port,
            String uuid,
            String security,
            String transport,
            String sni,
            String hostHeader,
            String path,
            String flow,
            String fingerprint,
            boolean allowInsecure,
            String rawUri,
            String region,
            String city,
            String countryCode,
            int latencyMs,
            String status
    ) {
        this.id = id;
        this.name = name;
        this.host = host;
        this.port = port;
        this.uuid = uuid;
        this.security = security;
        this.transport = transport;
        this.sni = sni;
        this.hostHeader = hostHeader;
        this.path = path;
        this.flow = flow;
        this.fingerprint = fingerprint;
        this.allowInsecure = allowInsecure;
        this.rawUri = rawUri;
        this.region = region;
        this.city = city;
        this.countryCode = countryCode;
        this.latencyMs = latencyMs;
        this.status = status;
    }

    public VpnNode withLatencyMs(int nextLatencyMs) {
        return new VpnNode(id, name, host, port, uuid, security, transport, sni, hostHeader, path, flow,
                fingerprint, allowInsecure, rawUri, region, city, countryCode, nextLatencyMs, status);
    }

    /**
     * The service rebuilds the node from its vless:// link, so a connection needs the link as well
     * as the host, port and user id it names.
     */
    public boolean hasConnectionConfig() {
        return host.length() > 0 && port > 0 && uuid.length() > 0 && rawUri.length() > 0;
    }

    /**
     * The region (or the name when there is none), followed by the city when it adds something.
     */
    public String getDisplayLocation() {
        String place = region.length() > 0 ? region : name;
        return city.length() == 0 || city.equals(place) ? place : place + " · " + city;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUuid() {
        return uuid;
    }

    public String getSecurity() {
        return security;
    }

    public String getTransport() {
        return transport;
    }

    public String getSni() {
        return sni;
    }

    public String getHostHeader() {
        return hostHeader;
    }

    public String getPath() {
        return path;
    }

    public String getFlow() {
        return flow;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public boolean isAllowInsecure() {
        return allowInsecure;
    }

    public String getRawUri() {
        return rawUri;
    }

    public String getRegion() {
        return region;
    }

    public String getCity() {
        return city;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getLatencyMs() {
        return latencyMs;
    }

    public String getStatus() {
        return status;
    }
}
