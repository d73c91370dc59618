/* Stand-in for the host platform: reads the in-memory store as the database would, with paths
   through references and entries, filters, selectors with aliases and order by. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Rows follow the deepest entry that the selectors reach (else the deepest one the filters
 * reach): a record gives one row per row of that entry, or one row with nulls when it has none,
 * and a filter on a field of that entry tests the same row. A filter on another entry holds when
 * any of its rows matches. In rows and filters a reference stands for its id (0 when empty).
 */
public final class StoreQuery {

    private StoreQuery() {
    }

    /**
     * Copies of the whole records of the entity that match every filter, in save order or sorted
     * by orderBy ("f1 desc, f2").
     */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        synchronized (MemoryStore.class) {
            List<QFilter> filterList = filterList(filters);
            List<String> filterPaths = new ArrayList<>();
            collectPaths(filterList, filterPaths);
            List<Hit> hits = new ArrayList<>();
            for (DynamicObject record : MemoryStore.records(entity)) {
                List<String> chain = chain(record, Collections.<String>emptyList(), filterPaths);
                for (Map<String, DynamicObject> binding : expand(record, chain)) {
                    if (matchesAll(filterList, record, binding)) {
                        hits.add(new Hit(record, new HashMap<String, DynamicObject>(), null));
                        break;
                    }
                }
            }
            sort(hits, orderBy);
            List<DynamicObject> result = new ArrayList<>(hits.size());
            for (Hit hit : hits) {
                result.add(MemoryStore.copy(hit.record));
            }
            return result;
        }
    }

    /**
     * Rows keyed by column name: a selector is "path" or "path alias", named by its alias, else by
     * its path text.
     */
    public static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters,
                                                String orderBy) {
        synchronized (MemoryStore.class) {
            List<String[]> columns = columns(selectors);
            List<String> selectorPaths = new ArrayList<>();
            for (String[] column : columns) {
                selectorPaths.add(column[0]);
            }
            List<QFilter> filterList = filterList(filters);
            List<String> filterPaths = new ArrayList<>();
            collectPaths(filterList, filterPaths);
            DynamicObjectType rowType = new DynamicObjectType(entity);
            List<Hit> hits = new ArrayList<>();
            for (DynamicObject record : MemoryStore.records(entity)) {
                List<String> chain = chain(record, selectorPaths, filterPaths);
                for (Map<String, DynamicObject> binding : expand(record, chain)) {
                    if (!matchesAll(filterList, record, binding)) {
                        continue;
                    }
                    DynamicObject row = new DynamicObject(rowType);
                    for (String[] column : columns) {
                        List<Object> values = new ArrayList<>(1);
                        walk(record, column[0].split("\\."), 0, "", binding, false, true, values);
                        row.values.put(column[1], values.isEmpty() ? null : values.get(0));
                    }
                    hits.add(new Hit(record, binding, row));
                }
            }
            sort(hits, orderBy);
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
            for (Hit hit : hits) {
                rows.add(hit.row);
            }
            return rows;
        }
    }

    private static List<QFilter> filterList(QFilter[] filters) {
        List<QFilter> list = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    list.add(filter);
                }
            }
        }
        return list;
    }

    private static void collectPaths(List<QFilter> filters, List<String> paths) {
        for (QFilter filter : filters) {
            paths.add(filter.getProperty());
            for (QFilter.Nest nest : filter.getNests()) {
                collectPaths(Collections.singletonList(nest.getFilter()), paths);
            }
        }
    }

    private static List<String[]> columns(String selectors) {
        List<String[]> columns = new ArrayList<>();
        if (selectors == null) {
            return columns;
        }
        for (String selector : selectors.split(",")) {
            String[] words = selector.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            columns.add(new String[]{words[0], words.length > 1 ? words[words.length - 1] : words[0]});
        }
        return columns;
    }

    /**
     * The entries (as path prefixes) that rows follow for this record: the longest entry chain of
     * the selectors, else of the filters, lengthened by a filter chain that continues it.
     */
    private static List<String> chain(DynamicObject record, List<String> selectorPaths, List<String> filterPaths) {
        List<String> chain = new ArrayList<>();
        for (String path : selectorPaths) {
            List<String> candidate = entriesOn(record, path);
            if (candidate.size() > chain.size()) {
                chain = candidate;
            }
        }
        for (String path : filterPaths) {
            List<String> candidate = entriesOn(record, path);
            if (candidate.size() > chain.size() && candidate.subList(0, chain.size()).equals(chain)) {
                chain = candidate;
            }
        }
        return chain;
    }

    /** The path prefixes at which a path passes through an entry of this record. */
    private static List<String> entriesOn(DynamicObject record, String path) {
        List<String> entries = new ArrayList<>();
        String[] segments = path.split("\\.");
        DynamicObject current = record;
        String prefix = "";
        for (int i = 0; i < segments.length - 1 && current != null; i++) {
            prefix = prefix.isEmpty() ? segments[i] : prefix + "." + segments[i];
            Object value = current.get(segments[i]);
            if (value instanceof DynamicObjectCollection) {
                entries.add(prefix);
                DynamicObject next = null;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row != null && row.get(segments[i + 1]) != null) {
                        next = row;
                        break;
                    }
                }
                current = next;
            } else if (value instanceof DynamicObject) {
                current = (DynamicObject) value;
            } else if (value instanceof Number) {
                current = MemoryStore.stored(value);
            } else {
                current = null;
            }
        }
        return entries;
    }

    /** One binding (entry path prefix to row, null when the entry has no rows) per row. */
    private static List<Map<String, DynamicObject>> expand(DynamicObject record, List<String> chain) {
        List<Map<String, DynamicObject>> bindings = new ArrayList<>();
        expand(record, chain, 0, new HashMap<String, DynamicObject>(), bindings);
        return bindings;
    }

    private static void expand(DynamicObject record, List<String> chain, int level,
                               Map<String, DynamicObject> binding, List<Map<String, DynamicObject>> bindings) {
        if (level == chain.size()) {
            bindings.add(new HashMap<>(binding));
            return;
        }
        String entry = chain.get(level);
        List<Object> found = new ArrayList<>(1);
        walk(record, entry.split("\\."), 0, "", binding, false, false, found);
        Object rows = found.isEmpty() ? null : found.get(0);
        if (!(rows instanceof DynamicObjectCollection) || ((DynamicObjectCollection) rows).isEmpty()) {
            for (int i = level; i < chain.size(); i++) {
                binding.put(chain.get(i), null);
            }
            bindings.add(new HashMap<>(binding));
            for (int i = level; i < chain.size(); i++) {
                binding.remove(chain.get(i));
            }
            return;
        }
        for (DynamicObject row : (DynamicObjectCollection) rows) {
            binding.put(entry, row);
            expand(record, chain, level + 1, binding, bindings);
        }
        binding.remove(entry);
    }

    /**
     * Collects the values at the end of a path. An entry on the binding gives its bound row; another
     * entry gives all its rows (fanOut) or its first row. In row mode a reference gives its id (0
     * when empty, also for x.id) and an entry gives null.
     */
    private static void walk(DynamicObject current, String[] segments, int i, String prefix,
                             Map<String, DynamicObject> binding, boolean fanOut, boolean rowMode, List<Object> out) {
        String name = segments[i];
        String path = prefix.isEmpty() ? name : prefix + "." + name;
        Object value = current.get(name);
        boolean last = i == segments.length - 1;
        if (value instanceof DynamicObjectCollection && !last) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            if (binding.containsKey(path)) {
                DynamicObject row = binding.get(path);
                if (row == null) {
                    out.add(null);
                } else {
                    walk(row, segments, i + 1, path, binding, fanOut, rowMode, out);
                }
            } else if (rows.isEmpty()) {
                out.add(null);
            } else if (fanOut) {
                for (DynamicObject row : rows) {
                    walk(row, segments, i + 1, path, binding, true, rowMode, out);
                }
            } else {
                walk(rows.get(0), segments, i + 1, path, binding, false, rowMode, out);
            }
            return;
        }
        if (last) {
            out.add(rowMode ? rowValue(current, name, value) : value);
            return;
        }
        boolean idNext = i + 2 == segments.length && "id".equals(segments[i + 1]);
        if (value == null) {
            out.add(rowMode && idNext ? (Object) 0L : null);
        } else if (value instanceof DynamicObject) {
            walk((DynamicObject) value, segments, i + 1, path, binding, fanOut, rowMode, out);
        } else if (value instanceof Number) {
            DynamicObject target = idNext ? null : MemoryStore.stored(value);
            if (idNext) {
                out.add(MemoryStore.toId(value));
            } else if (target == null) {
                out.add(null);
            } else {
                walk(target, segments, i + 1, path, binding, fanOut, rowMode, out);
            }
        } else {
            out.add(null);
        }
    }

    private static Object rowValue(DynamicObject owner, String name, Object value) {
        if (value instanceof DynamicObject) {
            return MemoryStore.toId(value);
        }
        if (value instanceof DynamicObjectCollection) {
            return null;
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if ((value == null || value instanceof Number) && MemoryStore.isReference(owner.type.getName(), name)) {
            return MemoryStore.toId(value);
        }
        return value;
    }

    private static boolean matchesAll(List<QFilter> filters, DynamicObject record, Map<String, DynamicObject> binding) {
        for (QFilter filter : filters) {
            if (!matches(filter, record, binding)) {
                return false;
            }
        }
        return true;
    }

    /** The filter's own condition, then each and/or group left to right. */
    private static boolean matches(QFilter filter, DynamicObject record, Map<String, DynamicObject> binding) {
        boolean result = test(filter, record, binding);
        for (QFilter.Nest nest : filter.getNests()) {
            if (nest.isAnd()) {
                result = result && matches(nest.getFilter(), record, binding);
            } else {
                result = result || matches(nest.getFilter(), record, binding);
            }
        }
        return result;
    }

    private static boolean test(QFilter filter, DynamicObject record, Map<String, DynamicObject> binding) {
        List<Object> values = new ArrayList<>();
        walk(record, filter.getProperty().split("\\."), 0, "", binding, true, true, values);
        if (values.isEmpty()) {
            values.add(null);
        }
        String cp = filter.getCP().trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        for (Object value : values) {
            if (test(value, cp, filter.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static boolean test(Object actual, String cp, Object expected) {
        switch (cp) {
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            case "in":
                return in(actual, expected);
            case "not in":
                return !in(actual, expected);
            case "like":
            case "match":
                return anyMatch(actual, "like", expected);
            case "not like":
                return !anyMatch(actual, "like", expected);
            case "!=":
            case "<>":
                return !anyMatch(actual, "=", expected);
            default:
                return anyMatch(actual, cp, expected);
        }
    }

    private static boolean in(Object actual, Object expected) {
        for (Object item : items(expected)) {
            if (compare(actual, item) == 0) {
                return true;
            }
        }
        return false;
    }

    /** A collection or array as the value of a single-value operator: any of its items. */
    private static boolean anyMatch(Object actual, String cp, Object expected) {
        if (expected instanceof Collection || expected != null && expected.getClass().isArray()) {
            for (Object item : items(expected)) {
                if (single(actual, cp, item)) {
                    return true;
                }
            }
            return false;
        }
        return single(actual, cp, expected);
    }

    private static boolean single(Object actual, String cp, Object expected) {
        if ("like".equals(cp)) {
            return like(actual, expected);
        }
        int order = compare(actual, expected);
        if (order == INCOMPARABLE) {
            return false;
        }
        switch (cp) {
            case "=":
                return order == 0;
            case ">":
                return order > 0;
            case ">=":
                return order >= 0;
            case "<":
                return order < 0;
            case "<=":
                return order <= 0;
            default:
                throw new IllegalArgumentException("Unsupported compare type: " + cp);
        }
    }

    private static boolean like(Object actual, Object pattern) {
        String text = actual == null ? "" : text(actual);
        String regex = "";
        // Only % acts as a wildcard in this stub, and _ is matched literally through
        // Pattern.quote, unlike SQL LIKE, where _ also stands for any single character.
        String[] parts = text(pattern).split("%", -1);
        for (int i = 0; i < parts.length; i++) {
            regex += (i > 0 ? ".*" : "") + (parts[i].isEmpty() ? "" : Pattern.quote(parts[i]));
        }
        return Pattern.compile(regex, Pattern.DOTALL).matcher(text).matches();
    }

    private static List<Object> items(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        List<Object> items = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                items.add(java.lang.reflect.Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    private static final int INCOMPARABLE = Integer.MIN_VALUE;

    /**
     * Compares a stored value with a filter value, as the database would: an empty value is 0
     * against a number, "" against a text and false against a boolean; numbers compare by value
     * whatever their type, a number against a text by text, and texts without trailing blanks.
     */
    private static int compare(Object actual, Object expected) {
        if (expected == null) {
            return actual == null ? 0 : INCOMPARABLE;
        }
        if (actual == null) {
            if (expected instanceof Number) {
                actual = 0L;
            } else if (expected instanceof String) {
                actual = "";
            } else if (expected instanceof Boolean) {
                actual = Boolean.FALSE;
            } else {
                return INCOMPARABLE;
            }
        }
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return Boolean.compare(bool(actual), bool(expected));
        }
        if (actual instanceof Number && expected instanceof Number) {
            return decimal(actual).compareTo(decimal(expected));
        }
        if (actual instanceof Date && expected instanceof Date) {
            return Long.compare(((Date) actual).getTime(), ((Date) expected).getTime());
        }
        if (actual instanceof DynamicObject) {
            actual = MemoryStore.toId(actual);
        }
        if (expected instanceof DynamicObject) {
            expected = MemoryStore.toId(expected);
            return compare(actual, expected);
        }
        return rtrim(text(actual)).compareTo(rtrim(text(expected)));
    }

    private static boolean bool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(text(value).trim()) || "true".equalsIgnoreCase(text(value).trim()));
    }

    private static BigDecimal decimal(Object number) {
        if (number instanceof BigDecimal) {
            return (BigDecimal) number;
        }
        if (number instanceof BigInteger) {
            return new BigDecimal((BigInteger) number);
        }
        if (number instanceof Double || number instanceof Float) {
            return BigDecimal.valueOf(((Number) number).doubleValue());
        }
        return BigDecimal.valueOf(((Number) number).longValue());
    }

    private static String text(Object value) {
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    private static String rtrim(String text) {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == ' ') {
            end--;
        }
        return text.substring(0, end);
    }

    /** Stable sort by "f1 desc, f2": a column of the row, else a path from the record; nulls first. */
    private static void sort(List<Hit> hits, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        final List<String[]> orders = new ArrayList<>();
        for (String item : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                orders.add(new String[]{words[0], words.length > 1 ? words[1].toLowerCase(Locale.ROOT) : "asc"});
            }
        }
        for (Hit hit : hits) {
            for (String[] order : orders) {
                Object key;
                if (hit.row != null && hit.row.values.containsKey(order[0])) {
                    key = hit.row.values.get(order[0]);
                } else {
                    List<Object> values = new ArrayList<>(1);
                    walk(hit.record, order[0].split("\\."), 0, "", hit.binding, false, true, values);
                    key = values.isEmpty() ? null : values.get(0);
                }
                hit.keys.add(key);
            }
        }
        Collections.sort(hits, (a, b) -> {
            for (int i = 0; i < orders.size(); i++) {
                int order = sortOrder(a.keys.get(i), b.keys.get(i));
                if (order != 0) {
                    return "desc".equals(orders.get(i)[1]) ? -order : order;
                }
            }
            return 0;
        });
    }

    private static int sortOrder(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return decimal(a).compareTo(decimal(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        return text(a).compareTo(text(b));
    }

    /** A matched record with its entry rows and, for queries, the row built from it. */
    private static final class Hit {
        final DynamicObject record;
        final Map<String, DynamicObject> binding;
        final DynamicObject row;
        final List<Object> keys = new ArrayList<>();

        Hit(DynamicObject record, Map<String, DynamicObject> binding, DynamicObject row) {
            this.record = record;
            this.binding = binding;
            this.row = row;
        }
    }
}
