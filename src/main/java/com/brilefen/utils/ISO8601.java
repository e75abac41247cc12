package com.brilefen.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ISO8601 {

    public static Date fromString(String datetime) throws ParseException {
        String basetime = datetime.replace("Z", "+00:00");
        // The input needs six fraction digits and an offset, with "Z" first rewritten to +00:00. A
        // new SimpleDateFormat is built per call because instances are not thread-safe.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX", Locale.ENGLISH);
        return simpleDateFormat.parse(basetime);
    }

    public static String toString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX", Locale.ENGLISH);
        // XXX already writes the offset with a colon
        return sdf.format(date);
    }
}
