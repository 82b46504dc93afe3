/*
 * Times a plain TCP connect to a node's host and port, returning elapsed milliseconds, or -2 for
 * invalid node data or any connect failure.
 */
package com.pellatec.vps.data;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class NodeLatencyTester {
    private NodeLatencyTester() {}

    /**
     * A timeoutMs of 0 makes Socket.connect wait with no time limit.
     */
    public static int measureTcpLatency(VpnNode node, int timeoutMs) {
        if (node == null || node.getHost().length() == 0 || node.getPort() <= 0) {
            return -2;
        }
        long started = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(node.getHost(), node.getPort()), timeoutMs);
            long elapsedMs = (System.nanoTime() - started) / 1_000_000L;
            // The result is clamped to at least 1, so a sub-millisecond connect reads as 1 and
            // never 0, and a negative value can only mean failure.
            return (int) Math.max(1L, elapsedMs);
        } catch (IOException | RuntimeException ignored) {
            return -2;
        }
    }
}
