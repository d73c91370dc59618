/* Stand-in for the host platform: text checks. */
package kd.bos.dataentity.utils;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null and "".
     */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * True for null and for a value whose text is only blanks.
     */
    public static boolean isBlank(Object value) {
        return value == null || String.valueOf(value).trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }
}
