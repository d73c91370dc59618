/* Stand-in for the host platform: a saved filter condition, in a plain JSON form:
   {"rows":[{"field":"goods.name","compareType":"like","value":"%pen%"},
            {"field":"classid","compareType":"in","value":[1,2]}]}
   Rows are ANDed; compareType is any QFilter compare type ("=" when missing). */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<FilterRow> rows = new ArrayList<>();

    public List<FilterRow> getRows() {
        return rows;
    }

    public void setRows(List<FilterRow> rows) {
        this.rows = rows;
    }

    /**
     * One condition: field path, compare type and value (a list for in / not in).
     */
    public static class FilterRow {
        private String field;
        private String compareType;
        private Object value;

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
