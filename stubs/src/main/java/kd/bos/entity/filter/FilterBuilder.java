/* Stand-in for the host platform: turns a FilterCondition into QFilters, one per row. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private final List<QFilter> filters = new ArrayList<>();

    /**
     * @param entityType the entity the condition is on (its fields are used as written)
     * @param condition the condition to build
     */
    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    /**
     * One QFilter per row with a field, in row order; the value of in / not in becomes a List.
     */
    public void buildFilter() {
        filters.clear();
        if (condition == null || condition.getRows() == null) {
            return;
        }
        for (FilterCondition.FilterRow row : condition.getRows()) {
            if (row == null || row.getField() == null || row.getField().trim().isEmpty()) {
                continue;
            }
            String cp = row.getCompareType() == null || row.getCompareType().trim().isEmpty()
                    ? "=" : row.getCompareType().trim();
            Object value = row.getValue();
            String type = cp.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
            if ("in".equals(type) || "not in".equals(type)) {
                value = toList(value);
            }
            filters.add(new QFilter(row.getField().trim(), cp, value));
        }
    }

    public List<QFilter> getQFilters() {
        return filters;
    }

    private static List<Object> toList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return new ArrayList<>(Arrays.asList((Object[]) value));
        }
        return value == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(value));
    }
}
