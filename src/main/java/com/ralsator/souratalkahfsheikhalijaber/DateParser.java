package com.ralsator.souratalkahfsheikhalijaber;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RFC 822 (pubDate), with or without the weekday, with a numeric
 * zone or a name such as GMT, UT or EST, and two- or four-digit years; ISO 8601 as a fallback.
 */
public class DateParser {
    private static final String[] PATTERNS = {
            "d MMM yy HH:mm:ss Z", "d MMM yy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"
    };

    /**
     * Never null, since callers use the result directly: text that is no date gives new Date(0).
     */
    public static Date parse(String text) {
        if (text != null) {
            String s = text.trim();
            // The weekday adds nothing and is often wrong or localised.
            s = s.substring(s.indexOf(',') + 1).trim();
            int space = s.lastIndexOf(' ');
            s = s.substring(0, space + 1) + zoneOffset(s.substring(space + 1));
            // ISO 8601: drop fractions of seconds, write "Z" and "+hh:mm" as RFC 822 offsets.
            s = s.replaceFirst("(\\d\\d)\\.\\d+", "$1").replaceFirst("Z$", "+0000")
                    .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            for (String pattern : PATTERNS) {
                try {
                    return new SimpleDateFormat(pattern, Locale.US).parse(s);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return new Date(0);
    }

    /**
     * RFC 822 zone names as numeric offsets; anything else is returned unchanged.
     */
    private static String zoneOffset(String zone) {
        switch (zone) {
            case "UT":
            case "UTC":
            case "GMT":
            case "Z":
                return "+0000";
            case "EDT":
                return "-0400";
            case "EST":
            case "CDT":
                return "-0500";
            case "CST":
            case "MDT":
                return "-0600";
            case "MST":
            case "PDT":
                return "-0700";
            case "PST":
                return "-0800";
            default:
                return zone;
        }
    }
}
