/* Stand-in for the host platform: id generation, from the in-memory store's one generator. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.MemoryStore;

public final class DBServiceHelper {

    private DBServiceHelper() {
    }

    /**
     * New ids, unique across the whole store (saves use the same generator).
     *
     * @param tableName the table the ids are for (not used here)
     */
    public static long[] genLongIds(String tableName, int count) {
        return MemoryStore.newIds(count);
    }
}
