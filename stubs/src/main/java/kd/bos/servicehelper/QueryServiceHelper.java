/* Stand-in for the host platform: queries on the in-memory store, giving rows keyed by column. */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.StoreQuery;
import kd.bos.orm.query.QFilter;

/**
 * Selectors are "a, b.c, d.e alias": a column is named by its alias, else by its path text, and a
 * reference selected alone gives its id (0 if empty). There is one row per row of the deepest
 * entry that the selectors or filters reach; a record with no rows there still gives one row, with
 * nulls. Order by is "f1 desc, f2".
 */
public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBys) {
        return StoreQuery.query(entityName, selectFields, filters, orderBys);
    }

    /**
     * The first row, or null.
     */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * @param algoKey the name of the query (not used here)
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields,
                                       QFilter[] filters, String orderBys) {
        return new DataSet(query(entityName, selectFields, filters, orderBys));
    }
}
