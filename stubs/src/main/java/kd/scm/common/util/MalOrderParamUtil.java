/* Replacement for the scm common module's MalOrderParamUtil: the mall order parameters. */
package kd.scm.common.util;

/**
 * Mall order parameters are system parameters of app "mal" (see ParamUtil).
 */
public final class MalOrderParamUtil {
    private static final String MAL_APP_ID = "mal";

    private MalOrderParamUtil() {
    }

    /**
     * The id (as text) of the currency mall orders use by default, parameter "defaultcurrency";
     * null when not set.
     */
    public static String getDefaultCurrency() {
        return ParamUtil.getSysCtrlParam(MAL_APP_ID, "defaultcurrency");
    }
}
