/*
 * Holds an in-memory, mutable list of VPN nodes seeded from built-in vless links. Callers can
 * replace the list, swap in a node's new latency, and look nodes up by id, with a fallback to the
 * first node.
 */
package com.pellatec.vps.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NodeRepository {
    private static final String[] DEFAULT_NODE_URIS = new String[]{
            "vless://00000000-0000-0000-0000-000000000001@node1.example:443?encryption=none&flow=xtls-rprx-vision&security=tls&sni=node1.example&fp=chrome&insecure=0&allowInsecure=0&type=tcp&headerType=none&host=node1.example#jap-vps",
            "vless://00000000-0000-0000-0000-000000000002@node2.example:443?encryption=none&security=tls&sni=node2.example&type=ws&host=node2.example&path=%2Fohlpws#krvpn"
    };

    private final List<VpnNode> nodes;

    public NodeRepository() {
        nodes = new ArrayList<>();
        for (String uri : DEFAULT_NODE_URIS) {
            // parse throws on any link that is not vless or is malformed, so every built-in entry
            // must parse or construction fails.
            nodes.add(VlessUriParser.parse(uri));
        }
    }

    public List<VpnNode> getNodes() {
        // This is a read-only view over the live list, so later replaceNodes or updateLatency
        // calls show through any view already handed out.
        return Collections.unmodifiableList(nodes);
    }

    public void replaceNodes(List<VpnNode> nextNodes) {
        nodes.clear();
        nodes.addAll(nextNodes);
    }

    public void updateLatency(String nodeId, int latencyMs) {
        for (int i = 0; i < nodes.size(); i++) {
            VpnNode node = nodes.get(i);
            if (node.getId().equals(nodeId)) {
                // The stored entry is replaced by the result of withLatencyMs. Only the first node
                // with a matching id is updated, and an unknown id changes nothing.
                nodes.set(i, node.withLatencyMs(latencyMs));
                return;
            }
        }
    }

    public VpnNode findById(String id) {
        for (VpnNode node : nodes) {
            if (node.getId().equals(id)) {
                return node;
            }
        }
        // An unknown id falls back to the first node, so the result is null only when the list is
        // empty.
        return nodes.isEmpty() ? null : nodes.get(0);
    }
}
