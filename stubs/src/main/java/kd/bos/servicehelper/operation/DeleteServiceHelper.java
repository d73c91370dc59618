/* Stand-in for the host platform: deletes records of the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.dataentity.entity.StoreQuery;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /**
     * Deletes the records of the entity matching every filter and gives their number.
     */
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : StoreQuery.find(entityName, filters, null)) {
            if (MemoryStore.delete(entityName, record.get("id"))) {
                count++;
            }
        }
        return count;
    }
}
