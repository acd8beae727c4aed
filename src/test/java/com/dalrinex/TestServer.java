package com.dalrinex;

import com.dalrinex.server.StandInServer;

/**
 * The one stand-in server of a test run. Test classes share one class loader, and ApiEndpoints and
 * ApiUrls fix their base URL when first used, so every test points the SDK at this same server.
 */
public final class TestServer {
    private static StandInServer server;

    public static synchronized StandInServer get() {
        if (server == null) {
            try {
                server = new StandInServer(0).start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }
}
