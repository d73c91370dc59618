/* Replacement for the scm common module's ExceptionUtil: error texts for logs and messages. */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * The messages of an operation's errors, one per line; empty text when there are none.
     */
    public static String getErrorInfoDetails(List<IOperateInfo> errors) {
        StringBuilder details = new StringBuilder();
        if (errors != null) {
            for (IOperateInfo error : errors) {
                if (details.length() > 0) {
                    details.append('\n');
                }
                details.append(error.getMessage());
            }
        }
        return details.toString();
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }
}
