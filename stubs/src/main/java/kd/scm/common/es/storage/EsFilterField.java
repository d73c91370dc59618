/* Replacement for the scm common module's EsFilterField: one condition of a goods search. */
package kd.scm.common.es.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A condition on one document field: compare type cp (=, in, !=, not in, >, >=, <, <=, like,
 * match, ...) against the keywords. and/or join another condition to this one in place and
 * return this one; the joined condition counts as one parenthesised group and the joins are read
 * left to right, so a.or(b).and(c) is (a or b) and c.
 */
public class EsFilterField {
    private final String name;
    private final String cp;
    private final Object[] keywords;
    // Groups joined on, in call order.
    private final List<Join> joins = new ArrayList<>();

    public EsFilterField(String name, String cp, Object[] keywords) {
        this.name = name;
        this.cp = cp;
        this.keywords = keywords == null ? new Object[0] : keywords;
    }

    public EsFilterField and(EsFilterField other) {
        joins.add(new Join(true, other));
        return this;
    }

    public EsFilterField or(EsFilterField other) {
        joins.add(new Join(false, other));
        return this;
    }

    public String getName() {
        return name;
    }

    public String getCp() {
        return cp;
    }

    public Object[] getKeywords() {
        return keywords;
    }

    /**
     * This condition, then each joined group in turn.
     */
    boolean matches(Map<String, Object> document) {
        boolean result = GoodsSearchIndex.test(document.get(name), cp, keywords);
        for (Join join : joins) {
            result = join.and ? result && join.field.matches(document) : result || join.field.matches(document);
        }
        return result;
    }

    private static final class Join {
        private final boolean and;
        private final EsFilterField field;

        private Join(boolean and, EsFilterField field) {
            this.and = and;
            this.field = field;
        }
    }
}
