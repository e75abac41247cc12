package com.synotix.lafdict;

import android.content.Context;

import com.brilefen.utils.HttpAccelerator;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Starts, once per test run, the stand-in server (stubs/server, as a child process: its org.json
 * would clash with Android's) and the app's accelerator in front of it.
 */
public final class StandInServer {
    public static final int PORT = 18080;
    /**
     * The server's output, where it prints the SMS codes it would send; a server already running
     * (not started here) is named with -Dlafdict.server.log=<its output file>.
     */
    public static final File LOG = new File(System.getProperty("lafdict.server.log", "target/stand-in-server.log"));
    private static int acceleratorPort;

    /**
     * Runs the server jar unless something already listens on its port.
     */
    public static synchronized void ensureStarted() throws Exception {
        if (listening()) {
            return;
        }
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar",
                "../stubs/server/target/lafdict-server.jar").redirectErrorStream(true)
                .redirectOutput(LOG).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 200 && !listening(); i++) {
            Thread.sleep(50);
        }
        if (!listening()) {
            throw new IllegalStateException("the stand-in server did not start");
        }
    }

    /**
     * The accelerator runs from the app's assets as LafdictApplication starts it, and relays to the server.
     */
    public static synchronized int acceleratorPort(Context context) throws Exception {
        ensureStarted();
        if (acceleratorPort <= 0) {
            acceleratorPort = new HttpAccelerator().start(context);
        }
        if (acceleratorPort <= 0) {
            throw new IllegalStateException("the accelerator did not start");
        }
        return acceleratorPort;
    }

    private static boolean listening() {
        try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
