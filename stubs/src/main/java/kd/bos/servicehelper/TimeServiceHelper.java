/* Stand-in for the host platform: server time, which is this machine's time here. */
package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class TimeServiceHelper {

    private TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }

    /**
     * Today as "yyyy-MM-dd".
     */
    public static String formatToday() {
        return new SimpleDateFormat("yyyy-MM-dd").format(now());
    }
}
