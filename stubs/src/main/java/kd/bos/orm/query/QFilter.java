/* Stand-in for the host platform: a filter on the records of the in-memory store. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A condition "property cp value" with and/or groups. and(...) and or(...) change this filter in
 * place and return it; each argument is one parenthesised group and the groups are read left to
 * right, so {@code new QFilter(a).or(b).and(c)} is (a or b) and c.
 *
 * <p>The property is a path that may pass through references ({@code goods.status}) and entries
 * ({@code entryentity.goods}). The compare types are =, !=, &lt;&gt;, &gt;, &gt;=, &lt;, &lt;=, in and
 * not in (a Collection or an array), like and not like (% wildcards), match (as like), is null and
 * is not null.
 */
public class QFilter {

    private static final Set<String> COMPARE_TYPES = new HashSet<>(Arrays.asList("=", "!=", "<>", ">",
            ">=", "<", "<=", "in", "not in", "like", "not like", "match", "is null", "is not null"));

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Nest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        if (property == null || cp == null
                || !COMPARE_TYPES.contains(cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " "))) {
            throw new IllegalArgumentException("Unsupported filter: " + property + " " + cp);
        }
        this.property = property.trim();
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Nest(true, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Nest(false, filter));
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    /**
     * The compare type as given.
     */
    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The and/or groups added to this filter, in order (read by the store).
     */
    public List<Nest> getNests() {
        return nests;
    }

    /**
     * One group joined to a filter by and or or.
     */
    public static final class Nest {
        private final boolean and;
        private final QFilter filter;

        Nest(boolean and, QFilter filter) {
            this.and = and;
            this.filter = filter;
        }

        public boolean isAnd() {
            return and;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
