/* Stand-in for the host platform: saves records into the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /**
     * Gives each record and entry row with id 0 a new id, stores a copy of each record (replacing
     * the stored record with that id) and returns the objects given.
     */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        return MemoryStore.save(dataEntities);
    }
}
