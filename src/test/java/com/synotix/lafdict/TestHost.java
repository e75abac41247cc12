package com.synotix.lafdict;

import android.os.Looper;

import java.net.URL;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    /**
     * Runs the main looper, where results are delivered, until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(5_000_000);
        }
    }
}
