package com.brilefen.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ISO8601 {

    public static Date fromString(String datetime) throws ParseException {
        String basetime = datetime.replace("Z", "+00:00").replaceFirst("(\\.\\d{3})\\d{3}", "$1");
        // The input needs six fraction digits (microseconds, cut to milliseconds) and an offset,
        // with "Z" first rewritten to +00:00. A new SimpleDateFormat is built per call because
        // instances are not thread-safe.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH);
        return simpleDateFormat.parse(basetime);
    }

    public static String toString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'XXX", Locale.ENGLISH);
        // XXX already writes the offset with a colon
        return sdf.format(date);
    }
}
