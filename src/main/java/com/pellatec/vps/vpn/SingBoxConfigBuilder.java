/*
 * Assembles a complete sing-box JSON config for one VLESS node by appending fixed sections in
 * order: log, dns, inbounds, outbounds and route. Only the proxy outbound depends on the node;
 * every other section is constant text. Strings from the node go through quote for JSON escaping,
 * while the port and insecure flag are appended raw. Tags tie sections together: proxy, direct and
 * dns-out defined in outbounds are the targets named by the dns servers and route rules, so
 * renaming one means renaming its references.
 */
package com.pellatec.vps.vpn;

import com.pellatec.vps.data.VpnNode;

public final class SingBoxConfigBuilder {
    private SingBoxConfigBuilder() {
    }

    /**
     * Each helper writes its section with no leading or trailing comma, so build supplies the
     * separators; adding a section needs both a comma and a call.
     */
    public static String build(VpnNode node) {
        StringBuilder json = new StringBuilder();
        json.append("{");
        appendLog(json);
        json.append(",");
        appendDns(json);
        json.append(",");
        appendTunInbound(json);
        json.append(",");
        appendOutbounds(json, node);
        json.append(",");
        appendRoute(json);
        json.append("}");
        return json.toString();
    }

    private static void appendLog(StringBuilder json) {
        json.append("\"log\":{")
                .append("\"level\":\"info\",")
                .append("\"timestamp\":true")
                .append("}");
    }

    /**
     * The bootstrap server is reached through the direct outbound and remote-dns through proxy;
     * the rule on outbound any sends lookups made by outbounds themselves, such as resolving the
     * proxy host, to bootstrap-dns, and all other queries fall to remote-dns with IPv4 answers
     * preferred.
     */
    private static void appendDns(StringBuilder json) {
        json.append("\"dns\":{")
                .append("\"servers\":[")
                .append("{\"tag\":\"bootstrap-dns\",\"address\":\"223.5.5.5\",\"detour\":\"direct\"},")
                .append("{\"tag\":\"remote-dns\",\"address\":\"https://1.1.1.1/dns-query\",\"detour\":\"proxy\"}")
                .append("],")
                .append("\"rules\":[{\"outbound\":\"any\",\"server\":\"bootstrap-dns\"}],")
                .append("\"final\":\"remote-dns\",")
                .append("\"strategy\":\"prefer_ipv4\"")
                .append("}");
    }

    /**
     * The tun gets a /30 IPv4 and a /126 IPv6 address; with sniff_override_destination the sniffed
     * domain replaces the destination address of a connection.
     */
    private static void appendTunInbound(StringBuilder json) {
        json.append("\"inbounds\":[{")
                .append("\"type\":\"tun\",")
                .append("\"tag\":\"tun-in\",")
                .append("\"address\":[\"172.19.0.1/30\",\"fdfe:dcba:9876::1/126\"],")
                .append("\"auto_route\":true,")
                .append("\"strict_route\":true,")
                .append("\"stack\":\"mixed\",")
                .append("\"sniff\":true,")
                .append("\"sniff_override_destination\":true")
                .append("}]");
    }

    /**
     * The VLESS proxy comes first, then dns-out, direct and block, whose tags the dns and route
     * sections refer to.
     */
    private static void appendOutbounds(StringBuilder json, VpnNode node) {
        json.append("\"outbounds\":[");
        appendVlessOutbound(json, node);
        json.append(",{\"type\":\"dns\",\"tag\":\"dns-out\"}");
        json.append(",{\"type\":\"direct\",\"tag\":\"direct\"}");
        json.append(",{\"type\":\"block\",\"tag\":\"block\"}");
        json.append("]");
    }

    /**
     * flow is added only when non-empty, and TLS and WebSocket blocks only when security equals
     * tls or transport equals ws, compared case-insensitively; any other value yields an outbound
     * with neither block.
     */
    private static void appendVlessOutbound(StringBuilder json, VpnNode node) {
        json.append("{")
                .append("\"type\":\"vless\",")
                .append("\"tag\":\"proxy\",")
                .append("\"server\":").append(quote(node.getHost())).append(",")
                .append("\"server_port\":").append(node.getPort()).append(",")
                .append("\"uuid\":").append(quote(node.getUuid()));
        if (node.getFlow().length() > 0) {
            json.append(",\"flow\":").append(quote(node.getFlow()));
        }
        if ("tls".equalsIgnoreCase(node.getSecurity())) {
            appendTls(json, node);
        }
        if ("ws".equalsIgnoreCase(node.getTransport())) {
            appendWebSocketTransport(json, node);
        }
        json.append("}");
    }

    private static void appendTls(StringBuilder json, VpnNode node) {
        json.append(",\"tls\":{")
                .append("\"enabled\":true,")
                .append("\"server_name\":").append(quote(node.getSni())).append(",")
                .append("\"insecure\":").append(node.isAllowInsecure());
        // uTLS is enabled only when a fingerprint is set; otherwise the TLS object holds just
        // enabled, server_name and insecure.
        if (node.getFingerprint().length() > 0) {
            json.append(",\"utls\":{\"enabled\":true,\"fingerprint\":")
                    .append(quote(node.getFingerprint()))
                    .append("}");
        }
        json.append("}");
    }

    private static void appendWebSocketTransport(StringBuilder json, VpnNode node) {
        json.append(",\"transport\":{")
                .append("\"type\":\"ws\",")
                .append("\"path\":").append(quote(node.getPath().length() == 0 ? "/" : node.getPath()));
        // The Host header object is written only for a non-empty host header, leaving the
        // transport with just type and path otherwise.
        if (node.getHostHeader().length() > 0) {
            json.append(",\"headers\":{\"Host\":")
                    .append(quote(node.getHostHeader()))
                    .append("}");
        }
        json.append("}");
    }

    /**
     * Traffic sniffed as DNS goes to dns-out and everything else ends at proxy;
     * auto_detect_interface is switched on alongside the tun's auto_route.
     */
    private static void appendRoute(StringBuilder json) {
        json.append("\"route\":{")
                .append("\"auto_detect_interface\":true,")
                .append("\"rules\":[{\"protocol\":\"dns\",\"outbound\":\"dns-out\"}],")
                .append("\"final\":\"proxy\"")
                .append("}");
    }

    /**
     * Wraps the value in double quotes and escapes it by JSON string rules: backslash, quote and
     * five short control escapes get their two-character forms, other chars below 0x20 become a
     * unicode escape, and chars from 0x20 up, non-ASCII included, are copied unchanged.
     */
    private static String quote(String value) {
        StringBuilder escaped = new StringBuilder("\"");
        for (int index = 0; index < value.length(); index++) {
            char c = value.charAt(index);
            switch (c) {
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\b':
                    escaped.append("\\b");
                    break;
                case '\f':
                    escaped.append("\\f");
                    break;
                case '\n':
                    escaped.append("\\n");
                    break;
                case '\r':
                    escaped.append("\\r");
                    break;
                case '\t':
                    escaped.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        escaped.append(String.format("\\u%04x", (int) c));
                    } else {
                        escaped.append(c);
                    }
                    break;
            }
        }
        escaped.append('"');
        return escaped.toString();
    }
}
