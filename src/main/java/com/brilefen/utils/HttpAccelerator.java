/*
 * Launches an accelerator_client executable from the app's files directory and keeps it running on
 * a background thread. start picks the first executable binary for the device ABI and launches it
 * with settings.ini. It then reads the listening port as two bytes from the process's standard
 * output and returns that port, or 0 on any failure. The daemon thread waits on the process and
 * relaunches it each time it exits, reporting every new port through onPortChanged. This continues
 * until stop is called, a launch fails or a process exits within 3 seconds.
 */
package com.brilefen.utils;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpAccelerator {

    private static final Logger logger = Logger.getLogger(HttpAccelerator.class.getName());
    private OnPortChanged onPortChanged;
    private File workDir;
    private String acceleratorPath;
    /**
     * Shared between stop and the daemon thread, hence atomic; only stop writes it, and it is
     * never reset.
     */
    private final AtomicBoolean exiting = new AtomicBoolean(false);
    private Thread daemonThread;

    public void setOnPortChanged(OnPortChanged onPortChanged) {
        this.onPortChanged = onPortChanged;
    }

    /**
     * workDir doubles as a started flag. It is set before any check can fail, so a second call
     * returns 0 at once even when the first call found no binary or could not launch one.
     */
    public int start(Context context) {
        if(workDir != null) {
            return 0;
        }
        workDir = context.getFilesDir();
        AssertsUtils.extractAsserts(context);
        List<String> availablePaths = getAvailablePaths(context);
        // Paths come in preference order, so the native ABI wins over the 32-bit fallback when
        // both are executable.
        for(String path : availablePaths) {
            File file = new File(path);
            if(file.canExecute()) {
                acceleratorPath = path;
                break;
            } else {
                logger.warning(path + " is not executable.");
            }
        }

        if(IoUtils.isEmpty(acceleratorPath)) {
            logger.severe("No accelerator binary found. Accelerator is not started.");
            return 0;
        }
        Pair<Process, Integer> pair = startInternal();
        if(pair == null) {
            return 0;
        }
        final Process process = pair.first;
        if(process == null) {
            return 0;
        }
        // From here the daemon thread owns the process; start does not wait on it.
        daemonThread = new Thread(() -> keepAccelerator(process));
        daemonThread.start();
        return pair.second;
    }

    public void stop() {
        // The interrupt ends a blocked waitFor at once, and the daemon then destroys the process.
        // The flag covers a daemon that is not waiting, for example one in the middle of a
        // relaunch, so it stops at its next check.
        exiting.set(true);
        if(daemonThread != null) {
            daemonThread.interrupt();
        }
    }

    /**
     * 64-bit ABIs also list their 32-bit counterpart as a fallback. mips, mips64 and any
     * unrecognized name give an empty list, which leaves acceleratorPath empty, so start returns
     * 0.
     */
    private List<String> getAvailablePaths(Context context) {
        String fmt = context.getFilesDir().getAbsolutePath() + "/%s/accelerator_client";
        String arch = AssertsUtils.getArchName();
        List<String> paths = new ArrayList<>();
        if("arm64-v8a".equals(arch)) {
            paths.add(String.format(Locale.getDefault(), fmt, "arm64-v8a"));
            paths.add(String.format(Locale.getDefault(), fmt, "armeabi-v7a"));
        } else if("armeabi-v7a".equals(arch)) {
            paths.add(String.format(Locale.getDefault(), fmt, "armeabi-v7a"));
        } else if("x86_64".equals(arch)) {
            paths.add(String.format(Locale.getDefault(), fmt, "x86_64"));
            paths.add(String.format(Locale.getDefault(), fmt, "x86"));
        } else if("x86".equals(arch)) {
            paths.add(String.format(Locale.getDefault(), fmt, "x86"));
        } else if("mips".equals(arch) || "mips64".equals(arch)) {
            return paths;
        }
        return paths;
    }

    private void keepAccelerator(Process process) {
        if(IoUtils.isEmpty(acceleratorPath)) {
            return;
        }
        if(process == null) {
            return;
        }

        // Each pass waits for the current process to exit and then relaunches it; startInternal
        // reports the new port.
        while(!exiting.get()) {
            long startTime = System.currentTimeMillis();
            try {
                process.waitFor();
            } catch(InterruptedException e) {
                process.destroy();
                logger.fine("The accelerator is stopped.");
                return;
            }
            // A process that ran for under 3000 ms is not relaunched, so a binary that fails
            // immediately does not restart in a tight loop.
            if(System.currentTimeMillis() - startTime < 3000) {
                logger.severe("The accelerator exits in 3 seconds.");
                return;
            }
            // stop may have set the flag while the process was exiting, in which case it is not
            // relaunched.
            if(exiting.get()) {
                return;
            }
            Pair<Process, Integer> pair = startInternal();
            if(pair == null) {
                return;
            }
            process = pair.first;
            if(process == null) {
                return;
            }
        }
        // stop() came before the wait began, so the running process is ended here.
        process.destroy();
    }

    private Pair<Process, Integer> startInternal() {
        Process process = startAcceleratorProcess();
        if(process == null) {
            return null;
        }
        // startAcceleratorProcess leaves stdout as a pipe, so this read sees the process's first
        // output.
        int port = readPort(process);
        if(port <= 0) {
            logger.warning("The accelerator is started but has not port listened.");
            process.destroy();
            return null;
        }
        // Called on the thread that launched the process: start's caller for the first launch, the
        // daemon thread for relaunches.
        if(onPortChanged != null) {
            onPortChanged.portChanged(port);
        }
        logger.fine("The accelerator is started on " + port);
        return new Pair<>(process, port);
    }

    private Process startAcceleratorProcess() {
        if(IoUtils.isEmpty(acceleratorPath)) {
            return null;
        }

        ProcessBuilder processBuilder = new ProcessBuilder();
        List<String> command = new ArrayList<>();
        command.add(acceleratorPath);
        command.add("--config-file");
        command.add(workDir.getAbsolutePath() + "/settings.ini");
        processBuilder.command(command);
        processBuilder.directory(workDir);
        // ProcessBuilder.Redirect exists only from API 26, so older releases keep the default
        // piped stderr.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
        }
        try {
            return processBuilder.start();
        } catch(IOException e) {
            logger.log(Level.SEVERE, "can not start accelerator.", e);
        }
        return null;
    }

    private int readPort(Process process) {
        try {
            InputStream inputStream = process.getInputStream();
            byte[] data = new byte[2];
            // Reading fewer than two bytes, including -1 at end of stream, returns 0;
            // startInternal treats 0 as no port and destroys the process.
            if(inputStream.read(data) != 2) {
                return 0;
            }
            int port = IoUtils.asUInt16(data);
            // Keeps the low 16 bits if asUInt16 yields a negative int; for example, -1 & 0xFFFF is
            // 65535.
            if(port < 0) {
                port = port & 0xFFFF;
            }
            return port;
        } catch(IOException e) {
            logger.log(Level.SEVERE, "can not read port.", e);
            return 0;
        }
    }


    public interface OnPortChanged {
        void portChanged(int port);
    }
}
