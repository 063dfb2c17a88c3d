package com.oblarel.utility;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO-8601 dates as the server writes them, e.g. "2016-05-01T12:30:00", "2016-05-01T12:30:00Z",
 * "2016-05-01T12:30:00.123+08:00" or "2016-05-01". Times without a zone are local times.
 */
public class ISODateUtils {

    private static final String LOCAL_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Formats a time as local ISO date and time, e.g. "2016-05-01T12:30:00".
     */
    public static String format(long time) {
        return new SimpleDateFormat(LOCAL_PATTERN, Locale.US).format(new Date(time));
    }

    /**
     * Parses an ISO date, with or without time, fraction and zone. Returns null when the text is
     * empty or not such a date.
     */
    public static Date parse(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String value = text.trim().replace(' ', 'T');
        TimeZone zone = null;
        if (value.endsWith("Z")) {
            zone = TimeZone.getTimeZone("UTC");
            value = value.substring(0, value.length() - 1);
        } else {
            int t = value.indexOf('T');
            int sign = Math.max(value.lastIndexOf('+'), value.lastIndexOf('-'));
            if (t > 0 && sign > t) {
                String offset = value.substring(sign);
                if (offset.length() == 5 && offset.indexOf(':') < 0) {
                    offset = offset.substring(0, 3) + ":" + offset.substring(3);
                }
                zone = TimeZone.getTimeZone("GMT" + offset);
                value = value.substring(0, sign);
            }
        }
        int dot = value.indexOf('.');
        if (dot > 0) {
            value = value.substring(0, dot);
        }
        String pattern;
        if (value.indexOf('T') < 0) {
            pattern = "yyyy-MM-dd";
        } else if (value.length() - value.indexOf('T') <= 6) {
            pattern = "yyyy-MM-dd'T'HH:mm";
        } else {
            pattern = LOCAL_PATTERN;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        if (zone != null) {
            format.setTimeZone(zone);
        }
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
