/* Stand-in for the host platform: one row of a DataSet, with the getters of DynamicObject. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject values;

    /**
     * @param values the query row, keyed by column name
     */
    Row(DynamicObject values) {
        this.values = values;
    }

    public String getString(String column) {
        return values.getString(column);
    }

    /**
     * 0 for null.
     */
    public Long getLong(String column) {
        return values.getLong(column);
    }

    /**
     * BigDecimal.ZERO for null.
     */
    public BigDecimal getBigDecimal(String column) {
        return values.getBigDecimal(column);
    }

    public Date getDate(String column) {
        return values.getDate(column);
    }
}
