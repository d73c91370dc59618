/* Stand-in for the host platform: a record of the in-memory store, holding property values by
   name, with references kept as objects or as ids and entries as DynamicObjectCollection. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * One record or entry row. A value is a scalar, a reference (a DynamicObject, or only its id as a
 * number) or an entry collection. {@code set("x_id", id)} sets reference x by id and
 * {@code get("x_id")} gives x's id (0 when empty); {@code get("a.b.c")} follows references.
 */
public class DynamicObject {

    final DynamicObjectType type;
    final Map<String, Object> values = new LinkedHashMap<>();

    DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /**
     * A name held as such wins; a dotted name follows references (an entry on the way gives
     * null, so does an empty reference, but {@code x.id} of an id-only reference is that id);
     * {@code x_id} gives the id of reference x.
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name.indexOf('.') > 0) {
            return follow(name);
        }
        if (name.endsWith("_id")) {
            return MemoryStore.toId(values.get(name.substring(0, name.length() - 3)));
        }
        return null;
    }

    /**
     * {@code x_id} sets reference x by id (0 or null empties it); {@code id} is kept as a Long.
     */
    public void set(String name, Object value) {
        if ("id".equals(name)) {
            values.put(name, MemoryStore.toId(value));
        } else if (name.endsWith("_id") && name.length() > 3) {
            String ref = name.substring(0, name.length() - 3);
            Object target = value;
            if (!(value instanceof DynamicObject)) {
                Long id = MemoryStore.toId(value);
                target = id == 0L ? null : id;
            }
            values.put(ref, target);
            MemoryStore.markReference(type.getName(), ref);
        } else {
            if (value instanceof DynamicObject) {
                MemoryStore.markReference(type.getName(), name);
            }
            values.put(name, value);
        }
    }

    /**
     * The text of any non-null value; a referenced object gives its id.
     */
    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getLong("id"))
                : String.valueOf(value);
    }

    /**
     * 0 for null; a referenced object gives its id.
     */
    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    /**
     * True only for Boolean.TRUE, "1" and "true".
     */
    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value instanceof String && ("1".equals(value) || "true".equalsIgnoreCase((String) value));
    }

    /**
     * BigDecimal.ZERO for null.
     */
    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /**
     * A reference held only as an id is looked up in the store (a copy); null when empty or when
     * no record has that id.
     */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        return MemoryStore.loadById(value);
    }

    /**
     * The entry collection of that name, empty and kept on first use.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(
                    new DynamicObjectType(type.getName() + "." + name));
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) value;
    }

    private Object follow(String path) {
        String[] segments = path.split("\\.");
        Object current = this;
        for (int i = 0; i < segments.length; i++) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            Object value = ((DynamicObject) current).get(segments[i]);
            if (i == segments.length - 1) {
                return value;
            }
            if (value instanceof Number) {
                if (i + 2 == segments.length && "id".equals(segments[i + 1])) {
                    return MemoryStore.toId(value);
                }
                value = MemoryStore.loadById(value);
            }
            current = value;
        }
        return null;
    }

    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }
}
