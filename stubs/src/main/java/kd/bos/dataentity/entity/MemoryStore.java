/* Stand-in for the host platform: the one in-memory store of the process. It holds records by
   entity name; ids are unique across the whole store and come from one generator. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stored records are private copies: loads hand out copies, and a change reaches the store only
 * through {@link #save}, a status change or a delete. A stored reference is kept as the id of the
 * referenced object, and dates are kept as java.sql.Timestamp, as a database returns them.
 * A caller-set id may be saved under several entities, as the host's inherited entities share one
 * row (a pmm_floor record is also a pmm_component record); each entity keeps its own copy.
 */
public final class MemoryStore {

    private static final Map<String, Map<Long, DynamicObject>> RECORDS = new HashMap<>();
    /** Records and entry rows by id. */
    private static final Map<Long, DynamicObject> BY_ID = new HashMap<>();
    /** Entity of each stored record, by id. */
    private static final Map<Long, String> ENTITY_OF = new HashMap<>();
    /** Property names known to be references, by type name (entity, or entity.entry for rows). */
    private static final Map<String, Set<String>> REFERENCES = new HashMap<>();
    private static long nextId = 1000000000L;

    private MemoryStore() {
    }

    /**
     * Empties the store; the id generator keeps counting.
     */
    public static synchronized void clear() {
        RECORDS.clear();
        BY_ID.clear();
        ENTITY_OF.clear();
    }

    /**
     * A new, unsaved record of the entity (id 0).
     */
    public static DynamicObject newObject(String entity) {
        DynamicObject object = new DynamicObject(new DynamicObjectType(entity));
        object.values.put("id", 0L);
        return object;
    }

    public static synchronized long[] newIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = newId();
        }
        return ids;
    }

    /**
     * Gives each record and entry row with id 0 a new id, stores a copy of each record (replacing
     * the stored record of that entity with that id) and returns the objects given.
     */
    public static synchronized DynamicObject[] save(DynamicObject[] objects) {
        if (objects == null) {
            return new DynamicObject[0];
        }
        for (DynamicObject object : objects) {
            if (object == null) {
                continue;
            }
            assignIds(object);
            Long id = toId(object.values.get("id"));
            String entity = object.type.getName();
            remove(entity, id);
            DynamicObject stored = storedCopy(object);
            Map<Long, DynamicObject> records = RECORDS.get(entity);
            if (records == null) {
                records = new LinkedHashMap<>();
                RECORDS.put(entity, records);
            }
            records.put(id, stored);
            ENTITY_OF.put(id, entity);
            index(stored);
        }
        return objects;
    }

    /**
     * A copy of the record of the entity with that pk, or null.
     */
    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<Long, DynamicObject> records = RECORDS.get(entity);
        DynamicObject stored = records == null ? null : records.get(toId(pk));
        return stored == null ? null : copy(stored);
    }

    public static synchronized boolean contains(String entity, Object pk) {
        Map<Long, DynamicObject> records = RECORDS.get(entity);
        return records != null && records.containsKey(toId(pk));
    }

    /**
     * Sets the status of a stored record: the field is billstatus where the record has one, else
     * status. Gives the field set, or null when the record is not stored.
     */
    public static synchronized String setStatus(String entity, Object pk, String status) {
        Map<Long, DynamicObject> records = RECORDS.get(entity);
        DynamicObject stored = records == null ? null : records.get(toId(pk));
        if (stored == null) {
            return null;
        }
        String field = stored.values.containsKey("billstatus") ? "billstatus" : "status";
        stored.values.put(field, status);
        return field;
    }

    /**
     * Removes the record of the entity with that pk; false when it is not stored.
     */
    public static synchronized boolean delete(String entity, Object pk) {
        Long id = toId(pk);
        if (!contains(entity, id)) {
            return false;
        }
        remove(entity, id);
        return true;
    }

    /**
     * The names the stored records of a type carry, in first-seen order, each with whether it
     * holds an entry. A type name is an entity, or entity.entry[.subentry] for entry rows.
     */
    public static synchronized Map<String, Boolean> propertyNames(String typeName) {
        String[] path = typeName.split("\\.");
        List<DynamicObject> level = records(path[0]);
        for (int i = 1; i < path.length; i++) {
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject object : level) {
                Object value = object.values.get(path[i]);
                if (value instanceof DynamicObjectCollection) {
                    rows.addAll((DynamicObjectCollection) value);
                }
            }
            level = rows;
        }
        Map<String, Boolean> names = new LinkedHashMap<>();
        for (DynamicObject object : level) {
            for (Map.Entry<String, Object> entry : object.values.entrySet()) {
                boolean entryValue = entry.getValue() instanceof DynamicObjectCollection;
                Boolean known = names.get(entry.getKey());
                names.put(entry.getKey(), known != null && known || entryValue);
            }
        }
        return names;
    }

    /** The stored records of the entity, in save order (the store's own objects: read only). */
    static synchronized List<DynamicObject> records(String entity) {
        Map<Long, DynamicObject> records = RECORDS.get(entity);
        return records == null ? new ArrayList<DynamicObject>() : new ArrayList<>(records.values());
    }

    /** The stored record or entry row with that id (the store's own object: read only), or null. */
    static synchronized DynamicObject stored(Object pk) {
        return BY_ID.get(toId(pk));
    }

    /** A copy of the stored record or entry row with that id, or null. */
    static synchronized DynamicObject loadById(Object pk) {
        DynamicObject stored = BY_ID.get(toId(pk));
        return stored == null ? null : copy(stored);
    }

    static synchronized void markReference(String typeName, String name) {
        Set<String> names = REFERENCES.get(typeName);
        if (names == null) {
            names = new HashSet<>();
            REFERENCES.put(typeName, names);
        }
        names.add(name);
    }

    static synchronized boolean isReference(String typeName, String name) {
        Set<String> names = REFERENCES.get(typeName);
        return names != null && names.contains(name);
    }

    /** The id a value stands for: a number, a numeric text or a referenced object's id; else 0. */
    static Long toId(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toId(((DynamicObject) value).values.get("id"));
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            try {
                return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    /** A deep copy: entries and unsaved referenced objects are copied too. */
    static DynamicObject copy(DynamicObject object) {
        DynamicObject copy = new DynamicObject(object.type);
        for (Map.Entry<String, Object> entry : object.values.entrySet()) {
            copy.values.put(entry.getKey(), copyValue(entry.getValue()));
        }
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return copy((DynamicObject) value);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getItemType());
            for (DynamicObject row : rows) {
                copy.add(row == null ? null : copy(row));
            }
            return copy;
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    /** The copy kept in the store: a saved referenced object becomes its id, dates Timestamps. */
    private static DynamicObject storedCopy(DynamicObject object) {
        DynamicObject copy = new DynamicObject(object.type);
        for (Map.Entry<String, Object> entry : object.values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObject) {
                markReference(object.type.getName(), entry.getKey());
                long id = toId(value);
                copy.values.put(entry.getKey(), id != 0L ? (Object) id : storedCopy((DynamicObject) value));
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection stored = new DynamicObjectCollection(rows.getItemType());
                for (DynamicObject row : rows) {
                    if (row != null) {
                        stored.add(storedCopy(row));
                    }
                }
                copy.values.put(entry.getKey(), stored);
            } else {
                copy.values.put(entry.getKey(), copyValue(value));
            }
        }
        return copy;
    }

    private static void assignIds(DynamicObject object) {
        if (toId(object.values.get("id")) == 0L) {
            object.values.put("id", newId());
        } else {
            object.values.put("id", toId(object.values.get("id")));
        }
        for (Object value : object.values.values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row != null) {
                        assignIds(row);
                    }
                }
            }
        }
    }

    private static long newId() {
        while (BY_ID.containsKey(nextId)) {
            nextId++;
        }
        return nextId++;
    }

    private static void remove(String entity, Long id) {
        Map<Long, DynamicObject> records = RECORDS.get(entity);
        DynamicObject stored = records == null ? null : records.remove(id);
        if (stored == null) {
            return;
        }
        ENTITY_OF.remove(id, entity);
        unindex(stored);
    }

    private static void index(DynamicObject object) {
        BY_ID.put(toId(object.values.get("id")), object);
        for (Object value : object.values.values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    index(row);
                }
            }
        }
    }

    private static void unindex(DynamicObject object) {
        BY_ID.remove(toId(object.values.get("id")), object);
        for (Object value : object.values.values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    unindex(row);
                }
            }
        }
    }
}
