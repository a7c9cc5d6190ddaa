/*
 * Converts between text and epoch milliseconds using a pattern, building a new SimpleDateFormat on
 * every call so that no formatter is shared between calls or threads.
 */
package com.adventnet.servicedesk.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime {

    /**
     * The time of the text read with the pattern, or -1 when the text is empty or unparsable.
     */
    public static long dateInLong(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    public static String longdateToString(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }
}
