/* Replacement for the malcore module's MalConfigUtil: the mall's search configuration. */
package kd.scm.malcore.util;

public final class MalConfigUtil {
    /**
     * The goods search configuration, the same id the product obtain service falls back to.
     */
    public static final Long DEFAULT_ESCONFIGID = 1560871593289408512L;

    private MalConfigUtil() {
    }
}
