package com.pellatec.vps;

import com.pellatec.vps.data.VlessUriParser;
import com.pellatec.vps.data.VpnNode;
import com.pellatec.vps.vpn.SingBoxConfigBuilder;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SingBoxConfigBuilderTest {
    @Test
    public void tlsWebSocketAndFlowAppearOnlyWhenTheNodeHasThem() throws Exception {
        JSONObject full = proxy(VlessUriParser.parse(
                "vless://u@h.example:443?security=tls&sni=s.example&type=ws&host=cdn.example&flow=xtls-rprx-vision&fp=firefox"));
        assertEquals("xtls-rprx-vision", full.getString("flow"));
        assertEquals("s.example", full.getJSONObject("tls").getString("server_name"));
        assertEquals("firefox", full.getJSONObject("tls").getJSONObject("utls").getString("fingerprint"));
        assertEquals("/", full.getJSONObject("transport").getString("path"));
        assertEquals("cdn.example", full.getJSONObject("transport").getJSONObject("headers").getString("Host"));

        JSONObject plain = proxy(VlessUriParser.parse("vless://u@h.example:80?security=none&type=tcp"));
        assertEquals(80, plain.getInt("server_port"));
        assertFalse(plain.has("flow"));
        assertFalse(plain.has("tls"));
        assertFalse(plain.has("transport"));
    }

    @Test
    public void quotesAndControlCharactersAreEscaped() throws Exception {
        String odd = "a\"b\\c\nd\te\u0001";
        VpnNode node = new VpnNode("id", "n", "h", 443, odd, "TLS", "tcp", odd, "", "", "", "", false,
                "vless://u@h", "", "", "", -1, "");
        JSONObject proxy = proxy(node);
        assertEquals(odd, proxy.getString("uuid"));
        assertEquals(odd, proxy.getJSONObject("tls").getString("server_name"));
        assertFalse(proxy.getJSONObject("tls").has("utls"));
        assertTrue(new JSONObject(SingBoxConfigBuilder.build(node)).getJSONObject("route").has("final"));
    }

    private static JSONObject proxy(VpnNode node) throws Exception {
        return new JSONObject(SingBoxConfigBuilder.build(node)).getJSONArray("outbounds").getJSONObject(0);
    }
}
