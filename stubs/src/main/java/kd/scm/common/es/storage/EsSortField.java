/* Replacement for the scm common module's EsSortField: one sort key of a goods search. */
package kd.scm.common.es.storage;

public class EsSortField {
    private final String field;
    private final boolean ascending;

    public EsSortField(String field, boolean ascending) {
        this.field = field;
        this.ascending = ascending;
    }

    String getField() {
        return field;
    }

    boolean isAscending() {
        return ascending;
    }
}
