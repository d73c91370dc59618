/* Stand-in for the host platform: loads records of the in-memory store. Every load gives copies
   of whole records, whatever the selector; "FromCache" loads read the same store. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.dataentity.entity.StoreQuery;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /**
     * A new, unsaved record of the entity, with id 0.
     */
    public static DynamicObject newDynamicObject(String entityName) {
        return MemoryStore.newObject(entityName);
    }

    /**
     * The records matching every filter, in save order.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /**
     * The records matching every filter, sorted by orderBy ("f1 desc, f2").
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
                                       String orderBy) {
        return StoreQuery.find(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /**
     * The record with that pk, or null.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return pk == null ? null : MemoryStore.load(entityName, pk);
    }

    /**
     * The first record matching every filter, or null.
     */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        List<DynamicObject> records = StoreQuery.find(entityName, filters, null);
        return records.isEmpty() ? null : records.get(0);
    }

    /**
     * The records matching every filter, by id.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (DynamicObject record : StoreQuery.find(entityName, filters, null)) {
            records.put(record.get("id"), record);
        }
        return records;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
                                                          QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    /**
     * The stored records among those pks, by id, in pk order.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject record = pk == null ? null : MemoryStore.load(entityName, pk);
            if (record != null) {
                records.put(record.get("id"), record);
            }
        }
        return records;
    }
}
