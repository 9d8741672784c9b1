package com.velvitia.wellappmessenger.testutil;

import stubserver.StubServer;

/**
 * Starts the replacement messenger server of stubs/server once for the whole test JVM.
 */
public final class TestServer {
    private TestServer() {
    }

    public static void ensureStarted() {
        try {
            StubServer.start();
        } catch (Exception e) {
            throw new IllegalStateException("replacement server did not start", e);
        }
    }
}
