/*
 * Exercises link parsing and the node list without Android. Links are parsed by
 * VlessUriParser.parse, either alone, where the defaults apply, or with extra arguments that
 * override the id and carry location, latency and status. NodeRepository is checked from its
 * built-in links through latency updates to a full replacement.
 */
package com.pellatec.vps;

import com.pellatec.vps.data.NodeRepository;
import com.pellatec.vps.data.VlessUriParser;
import com.pellatec.vps.data.VpnNode;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The public data calls on their own: link parsing and the node repository. */
public class VlessUriParserTest {
    @Test
    public void bareLinkTakesTheDefaults() {
        VpnNode node = VlessUriParser.parse("vless://user-1@node.example");

        assertEquals(443, node.getPort());
        // With no fragment, the name is host:port and the id is that link text followed by "#" and
        // the name.
        assertEquals("node.example:443", node.getName());
        assertEquals("node.example:443#node.example:443", node.getId());
        assertEquals("tcp", node.getTransport());
        assertEquals("none", node.getSecurity());
        // With no sni parameter the server name falls back to the host.
        assertEquals("node.example", node.getSni());
        assertEquals("chrome", node.getFingerprint());
        assertEquals("user-1", node.getUuid());
        assertEquals(-1, node.getLatencyMs());
        assertEquals("unknown", node.getStatus());
        assertTrue(node.hasConnectionConfig());
    }

    @Test
    public void linkParametersAndOverridesAreKept() {
        // The extra arguments replace the id and supply location, latency and status.
        VpnNode node = VlessUriParser.parse(
                "vless://u@h.example:8443?type=ws&security=tls&host=cdn.example&path=%2Fp&allowInsecure=TRUE#a+b",
                "id-9", "", "日本", "东京", "JP", 12, "online");

        assertEquals("id-9", node.getId());
        // A "+" in the fragment decodes to a space.
        assertEquals("a b", node.getName());
        // Without sni, the host parameter gives both the server name and the Host header.
        assertEquals("cdn.example", node.getSni());
        assertEquals("cdn.example", node.getHostHeader());
        assertEquals("/p", node.getPath());
        // allowInsecure is matched without regard to case.
        assertTrue(node.isAllowInsecure());
        assertEquals("日本 · 东京", node.getDisplayLocation());
        assertEquals(12, node.getLatencyMs());
    }

    @Test
    public void otherSchemesAndBadEscapesAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> VlessUriParser.parse("vmess://u@h:443"));
        // A percent escape that is not hexadecimal is refused, as is a raw space in the link.
        assertThrows(IllegalArgumentException.class, () -> VlessUriParser.parse("vless://u@h:443?path=%zz"));
        assertThrows(IllegalArgumentException.class, () -> VlessUriParser.parse("vless://u@h:443 #space"));
    }

    @Test
    public void repositoryStartsWithBuiltInLinksAndUpdatesInPlace() {
        NodeRepository repository = new NodeRepository();
        VpnNode first = repository.getNodes().get(0);
        assertEquals("node1.example:443#jap-vps", first.getId());
        assertEquals("xtls-rprx-vision", first.getFlow());
        assertEquals("/ohlpws", repository.getNodes().get(1).getPath());

        repository.updateLatency(first.getId(), 42);
        // An unknown id is ignored and no node is added.
        repository.updateLatency("missing", 7);
        assertEquals(42, repository.findById(first.getId()).getLatencyMs());
        assertEquals(-1, repository.getNodes().get(1).getLatencyMs());
        // An unknown id returns the first node itself, not null.
        assertSame(repository.getNodes().get(0), repository.findById("missing"));

        repository.replaceNodes(Collections.emptyList());
        // Only after the list is emptied does findById return null.
        assertNull(repository.findById(first.getId()));
        assertFalse(repository.getNodes().iterator().hasNext());
    }
}
