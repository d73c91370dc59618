/* Stand-in for the host platform: the result of an operation on the in-memory store. */
package kd.bos.entity.operate.result;

import java.util.List;

public class OperationResult {

    private final List<Object> successPkIds;
    private final List<IOperateInfo> errors;

    /**
     * @param successPkIds the pks the operation succeeded on
     * @param errors one error per pk it failed on
     */
    public OperationResult(List<Object> successPkIds, List<IOperateInfo> errors) {
        this.successPkIds = successPkIds;
        this.errors = errors;
    }

    /**
     * True when no pk failed (so also for an empty operation).
     */
    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }
}
