/* Stand-in for the host platform: operations on records of the in-memory store. Only submit,
   audit and delete are known here; the other operations are defined in host metadata that is
   not here, so they only save what they are given. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class OperationServiceHelper {

    private static final Log log = LogFactory.getLog(OperationServiceHelper.class);

    private OperationServiceHelper() {
    }

    /**
     * Saves the objects given, then runs the operation on them.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber,
                                                 DynamicObject[] dataEntities, OperateOption option) {
        // The option is ignored in this stub, while the platform hands it on to the operation it
        // runs.
        DynamicObject[] objects = dataEntities == null ? new DynamicObject[0] : dataEntities;
        MemoryStore.save(objects);
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            pks[i] = objects[i].get("id");
        }
        return run(operationKey, entityNumber, pks, objects);
    }

    /**
     * Runs the operation on the stored records with those pks.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
                                                 OperateOption option) {
        return run(operationKey, entityNumber, pks == null ? new Object[0] : pks, new DynamicObject[0]);
    }

    /**
     * submit sets the status to "B" and audit to "C" (the field is billstatus where the record has
     * one, else status; objects given get it too); delete removes the records; any other key
     * changes nothing. A pk that is not stored fails.
     */
    private static OperationResult run(String key, String entity, Object[] pks, DynamicObject[] objects) {
        List<Object> successPkIds = new ArrayList<>();
        List<IOperateInfo> errors = new ArrayList<>();
        for (Object pk : pks) {
            boolean done;
            if ("submit".equals(key) || "audit".equals(key)) {
                String status = "submit".equals(key) ? "B" : "C";
                String field = MemoryStore.setStatus(entity, pk, status);
                done = field != null;
                for (DynamicObject object : objects) {
                    if (done && pk.equals(object.get("id"))) {
                        object.set(field, status);
                    }
                }
            } else if ("delete".equals(key)) {
                done = MemoryStore.delete(entity, pk);
            } else {
                done = pk != null && MemoryStore.contains(entity, pk);
            }
            if (done) {
                successPkIds.add(pk);
            } else {
                errors.add(new OperateErrorInfo(key + " " + entity + ": no record with pk " + pk + "."));
            }
        }
        log.info("executeOperate key=" + key + " entity=" + entity + " pks=" + Arrays.toString(pks));
        return new OperationResult(successPkIds, errors);
    }
}
