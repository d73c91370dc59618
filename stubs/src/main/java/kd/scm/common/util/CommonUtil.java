/* Replacement for the scm common module's CommonUtil: checks of operation results. */
package kd.scm.common.util;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public final class CommonUtil {

    private CommonUtil() {
    }

    /**
     * Throws a KDBizException carrying the error messages when the operation failed; a null or
     * successful result passes.
     */
    public static void check(OperationResult result) {
        if (result != null && !result.isSuccess()) {
            throw new KDBizException(ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo()));
        }
    }
}
