/*
 * Sets up process-wide state for the app and hands it out to the rest of the program. A static
 * block runs when the class loads, before onCreate, and points the "com.synotix.lafdict" and
 * "com.brilefen" loggers at an AndroidLogHandler at FINEST level. onCreate builds and registers
 * the WxUtils and QQUtils helpers. getLafdictServices starts the HTTP accelerator and passes its
 * port to LafdictServices as a proxy port. sendData and receiveData form a one-shot mail slot that
 * passes objects between components by a generated id.
 */
package com.synotix.lafdict;

import android.app.Application;
import android.support.annotation.Nullable;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.utils.QQUtils;
import com.synotix.lafdict.utils.WxUtils;
import com.brilefen.utils.AndroidLogHandler;
import com.brilefen.utils.HttpAccelerator;
import com.brilefen.utils.IoUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LafdictApplication extends Application {

    private static final boolean debug = false;

    private final LafdictServices lafdictServices = new LafdictServices();
    private final HttpAccelerator httpAccelerator = new HttpAccelerator();
    /**
     * Holds objects from sendData until receiveData takes them; a plain HashMap with no locking,
     * keyed by generated UUID strings.
     */
    private final Map<String, Object> mailSlot = new HashMap<>();

    private WxUtils wxUtils;
    private QQUtils qqUtils;
    private boolean supportTTS;

    @Override
    public void onCreate() {
        super.onCreate();
        wxUtils = new WxUtils();
        wxUtils.regToWx(this);
        qqUtils = new QQUtils();
        qqUtils.regToQQ(this);
    }

    @Override
    public void onTerminate() {
        httpAccelerator.stop();
        super.onTerminate();
    }

    public LafdictServices getLafdictServices() {
        // Runs on every call, so start and tryToInitialize are repeated each time services are
        // requested; a port of zero or less leaves the services with no proxy port and no
        // port-change listener.
        int port = httpAccelerator.start(this);
        if (port > 0) {
            lafdictServices.setHttpProxyPort(port);
            httpAccelerator.setOnPortChanged(lafdictServices::setHttpProxyPort);
        }
        lafdictServices.tryToInitialize(this);
        return lafdictServices;
    }

    public WxUtils getWxUtils() {
        return wxUtils;
    }

    public QQUtils getQqUtils() {
        return qqUtils;
    }

    public <T> String sendData(T data) {
        // Each call gets a fresh UUID key, so sending the same object twice makes two separate
        // entries.
        String dataId = IoUtils.createUuidStr();
        mailSlot.put(dataId, data);
        return dataId;
    }

    @Nullable
    public<T> T receiveData(String dataId) {
        T value;
        try {
            // An unknown id gives null and the remove below does nothing; a found entry is removed
            // after reading, so each id can be received once.
            value = (T)mailSlot.get(dataId);
        } catch (ClassCastException e) {
            return null;
        }
        mailSlot.remove(dataId);
        return value;
    }

    static {
        // Existing handlers are removed first, so messages from these logger trees reach only the
        // AndroidLogHandler added next.
        Logger lafdictLogger = Logger.getLogger("com.synotix.lafdict");
        lafdictLogger.setLevel(Level.FINEST);
        Handler[] handlers = lafdictLogger.getHandlers();
        for (Handler handler : handlers) {
            lafdictLogger.removeHandler(handler);
        }
        lafdictLogger.addHandler(new AndroidLogHandler());
        lafdictLogger.finest("lafdict logger configured.");
        Logger brilefenLogger = Logger.getLogger("com.brilefen");
        brilefenLogger.setLevel(Level.FINEST);
        Handler[] brilefenHandlers = brilefenLogger.getHandlers();
        for (Handler handler : brilefenHandlers) {
            brilefenLogger.removeHandler(handler);
        }
        brilefenLogger.addHandler(new AndroidLogHandler());
        brilefenLogger.finest("brilefen logger configured.");
    }
}
