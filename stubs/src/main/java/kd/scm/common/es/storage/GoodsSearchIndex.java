/* Replacement for the goods full-text index behind the pbd and mal search services: an in-memory document list. */
package kd.scm.common.es.storage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Goods documents are maps keyed by the index fields the callers read (goodsid, number, name,
 * source, price, classid, supplierid, mallstatus, isgoodvisible, orgids, ...). A field may hold a
 * collection or an array, such as orgids; a condition then holds when it holds for any element.
 *
 * Values compare as the platform's filters do: two numbers by value whatever their Java type, a
 * Boolean against text by "true"/"1", anything else by its text. Range conditions and sorting
 * compare numbers, or text that reads as a number, by value and dates by time.
 */
public final class GoodsSearchIndex {
    private static final List<Map<String, Object>> DOCUMENTS = new ArrayList<>();

    private GoodsSearchIndex() {
    }

    /**
     * Adds a copy of the document; documents are searched in the order they were added.
     */
    public static void addDocument(Map<String, Object> document) {
        synchronized (DOCUMENTS) {
            DOCUMENTS.add(new LinkedHashMap<>(document));
        }
    }

    /**
     * Removes every document, for tests.
     */
    public static void clear() {
        synchronized (DOCUMENTS) {
            DOCUMENTS.clear();
        }
    }

    /**
     * Documents matching every filter, sorted by the sort fields in turn (ties keep the order
     * added, missing values last), cut to page pageNum of pageSize; the total counts all matches.
     */
    static EsResultVo search(List<EsFilterField> filters, List<EsSortField> sorts, int pageNum, int pageSize) {
        List<Map<String, Object>> hits = new ArrayList<>();
        synchronized (DOCUMENTS) {
            for (Map<String, Object> document : DOCUMENTS) {
                if (matchesAll(document, filters)) {
                    hits.add(document);
                }
            }
        }
        if (sorts != null && !sorts.isEmpty()) {
            hits.sort(sortOrder(sorts));
        }
        List<Map<String, Object>> page = new ArrayList<>();
        long from = (long) Math.max(pageNum, 0) * Math.max(pageSize, 0);
        long to = Math.min(from + Math.max(pageSize, 0), hits.size());
        for (long i = from; i < to; i++) {
            page.add(new LinkedHashMap<>(hits.get((int) i)));
        }
        return new EsResultVo(page, hits.size());
    }

    private static boolean matchesAll(Map<String, Object> document, List<EsFilterField> filters) {
        if (filters == null) {
            return true;
        }
        for (EsFilterField filter : filters) {
            if (filter != null && !filter.matches(document)) {
                return false;
            }
        }
        return true;
    }

    private static Comparator<Map<String, Object>> sortOrder(List<EsSortField> sorts) {
        return (d1, d2) -> {
            for (EsSortField sort : sorts) {
                Object v1 = d1.get(sort.getField());
                Object v2 = d2.get(sort.getField());
                if (v1 == null || v2 == null) {
                    if (v1 != v2) {
                        return v1 == null ? 1 : -1;
                    }
                    continue;
                }
                int c = compare(v1, v2);
                if (c != 0) {
                    return sort.isAscending() ? c : -c;
                }
            }
            return 0;
        };
    }

    /**
     * One condition against one document value.
     */
    static boolean test(Object value, String cp, Object[] keywords) {
        String op = cp == null ? "" : cp.trim().toLowerCase(Locale.ROOT);
        List<Object> values = elements(value);
        switch (op) {
            case "=":
            case "in":
                return anyEquals(values, keywords);
            case "!=":
            case "<>":
            case "not in":
                return !anyEquals(values, keywords);
            case ">":
            case ">=":
            case "<":
            case "<=":
                return anyInRange(values, op, keywords);
            case "like":
            case "match":
                return anyLike(values, keywords);
            case "not like":
                return !anyLike(values, keywords);
            case "is null":
                return values.isEmpty() || values.stream().allMatch(v -> String.valueOf(v).isEmpty());
            case "is not null":
                return !test(value, "is null", keywords);
            default:
                throw new IllegalArgumentException("Unsupported search compare type: " + cp);
        }
    }

    private static List<Object> elements(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            values.addAll(Arrays.asList((Object[]) value));
        } else {
            values.add(value);
        }
        values.removeIf(v -> v == null);
        return values;
    }

    private static boolean anyEquals(List<Object> values, Object[] keywords) {
        for (Object value : values) {
            for (Object keyword : keywords) {
                if (keyword != null && sameValue(value, keyword)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean anyInRange(List<Object> values, String op, Object[] keywords) {
        if (keywords.length == 0 || keywords[0] == null) {
            return false;
        }
        for (Object value : values) {
            int c = compare(value, keywords[0]);
            if ((">".equals(op) && c > 0) || (">=".equals(op) && c >= 0)
                    || ("<".equals(op) && c < 0) || ("<=".equals(op) && c <= 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A keyword with % is a wildcard pattern over the whole text; one without is looked for
     * anywhere in the text.
     */
    private static boolean anyLike(List<Object> values, Object[] keywords) {
        for (Object value : values) {
            String text = String.valueOf(value);
            for (Object keyword : keywords) {
                if (keyword == null) {
                    continue;
                }
                String pattern = String.valueOf(keyword);
                boolean hit;
                if (pattern.contains("%")) {
                    List<String> parts = new ArrayList<>();
                    for (String part : pattern.split("%", -1)) {
                        parts.add(Pattern.quote(part));
                    }
                    hit = Pattern.compile(String.join(".*", parts), Pattern.DOTALL).matcher(text).matches();
                } else {
                    hit = text.contains(pattern);
                }
                if (hit) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return readBoolean(a) == readBoolean(b);
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private static boolean readBoolean(Object o) {
        String text = String.valueOf(o);
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    private static int compare(Object a, Object b) {
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /**
     * The value as a number, or null when it is neither a number nor text that reads as one.
     */
    private static BigDecimal toDecimal(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number || o instanceof String) {
            try {
                return new BigDecimal(o.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
