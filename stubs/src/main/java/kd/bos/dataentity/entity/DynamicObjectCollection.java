/* Stand-in for the host platform: the rows of an entry (or the rows of a query). */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType itemType;

    DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    DynamicObjectType getItemType() {
        return itemType;
    }

    /**
     * Appends a new row with id 0 (given on save) and seq set to its 1-based position.
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        row.values.put("id", 0L);
        row.values.put("seq", size() + 1);
        add(row);
        return row;
    }
}
