/* Replacement for the scm common module's DynamicObjectUtil: property lists of an entity. */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * The properties of an entity, or of the rows of one of its entries, are the names its stored
 * records carry (as the platform's metadata gives them).
 */
public final class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /**
     * The entity's header properties as selector text "a,b,c"; withEntries adds each entry's row
     * properties as "entry.x".
     */
    public static String getSelectfields(String entityName, boolean withEntries) {
        List<String> fields = new ArrayList<>();
        addFields(MetadataServiceHelper.getDataEntityType(entityName), "", withEntries, fields);
        return String.join(",", fields);
    }

    /**
     * The selectors followed by the row properties of the entity's entry as "entry.x";
     * withEntries adds its sub-entries' row properties as "entry.sub.x".
     */
    public static String getEntrySelectfields(String selectors, String entityName, String entryName,
                                              boolean withEntries) {
        List<String> fields = new ArrayList<>();
        if (selectors != null && !selectors.isEmpty()) {
            fields.add(selectors);
        }
        DynamicObjectType rowType = new DynamicObjectType(entityName + "." + entryName);
        addFields(rowType, entryName + ".", withEntries, fields);
        return String.join(",", fields);
    }

    /**
     * The properties of the object's type, split by kind: "allProList" the scalar and reference
     * properties (the pk id left out, so copying them between objects never copies identity),
     * "entryProList" the entries.
     */
    public static Map<String, List<String>> getDifferDynamicProperties(DynamicObject object) {
        List<String> all = new ArrayList<>();
        List<String> entries = new ArrayList<>();
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                entries.add(property.getName());
            } else if (!"id".equals(property.getName())) {
                all.add(property.getName());
            }
        }
        Map<String, List<String>> properties = new HashMap<>(4);
        properties.put("allProList", all);
        properties.put("entryProList", entries);
        return properties;
    }

    private static void addFields(DynamicObjectType type, String prefix, boolean withEntries, List<String> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                if (withEntries) {
                    addFields(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(),
                            prefix + property.getName() + ".", true, fields);
                }
            } else {
                fields.add(prefix + property.getName());
            }
        }
    }
}
