/*
 * publish checks the handler's level and filter, shortens the logger name into a tag, maps the
 * record level onto an Android priority and prints the message plus any stack trace. Nothing is
 * buffered, so flush and close have nothing to do.
 */
package com.brilefen.utils;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Forwards java.util.logging records to android.util.Log, tagged with the logger's name.
 */
public class AndroidLogHandler extends Handler {
    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        // A null logger name gives an empty tag. Longer names keep their last 23 characters, so a
        // 30-character name loses its first 7.
        String tag = record.getLoggerName() == null ? "" : record.getLoggerName();
        if (tag.length() > 23) {
            tag = tag.substring(tag.length() - 23);
        }
        int level = record.getLevel().intValue();
        int priority;
        // CONFIG (700) falls between INFO and FINE, so it prints as DEBUG; FINER and FINEST print
        // as VERBOSE.
        if (level >= Level.SEVERE.intValue()) {
            priority = Log.ERROR;
        } else if (level >= Level.WARNING.intValue()) {
            priority = Log.WARN;
        } else if (level >= Level.INFO.intValue()) {
            priority = Log.INFO;
        } else if (level >= Level.FINE.intValue()) {
            priority = Log.DEBUG;
        } else {
            priority = Log.VERBOSE;
        }
        // The raw message is used, so {0}-style parameters are not filled in.
        String message = record.getMessage();
        if (record.getThrown() != null) {
            message = message + "\n" + Log.getStackTraceString(record.getThrown());
        }
        Log.println(priority, tag, message == null ? "" : message);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
