/* Replacement for the scm common module's SRMStoreDataTraceHelper: saves records whose change history is kept. */
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The records are saved; no change history is kept here.
 */
public final class SRMStoreDataTraceHelper {

    private SRMStoreDataTraceHelper() {
    }

    public static void saveStoreData(DynamicObject[] dataEntities) {
        if (dataEntities != null && dataEntities.length > 0) {
            SaveServiceHelper.save(dataEntities);
        }
    }
}
