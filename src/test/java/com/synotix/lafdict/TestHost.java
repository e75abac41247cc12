package com.synotix.lafdict;

import java.net.URL;

/** What the tests need of the host that a device has and the JVM lacks. */
public class TestHost {
    /**
     * Routes http URLs through Android's own HTTP stack, as on a device (the JVM's rejects PATCH).
     * The factory can be set once per JVM; later calls keep it.
     */
    public static void useAndroidHttp() {
        try {
            URL.setURLStreamHandlerFactory(p -> "http".equals(p) ? new com.android.okhttp.HttpHandler() : null);
        } catch (Error alreadySet) {
            // set by an earlier test class
        }
    }
}
