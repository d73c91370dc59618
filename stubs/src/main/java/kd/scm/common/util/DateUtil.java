/* Replacement for the scm common module's DateUtil: date parsing and formatting with patterns. */
package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtil {

    private DateUtil() {
    }

    /**
     * Parses as SimpleDateFormat does, so text after the pattern is ignored (a timestamp's
     * ".0" under "yyyy-MM-dd HH:mm:ss"); null for null or text the pattern cannot read.
     */
    public static Date string2date(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The day of the date at its last second, as "yyyy-MM-dd 23:59:59"; null for null.
     */
    public static String getFormatEndDate(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(date) + " 23:59:59";
    }
}
