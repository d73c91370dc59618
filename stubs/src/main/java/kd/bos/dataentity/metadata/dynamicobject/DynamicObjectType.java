/* Stand-in for the host platform: the type of a record or entry row. Its properties are the
   names the stored records carry, read from the in-memory store. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;

import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.dataentity.metadata.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;

    /**
     * @param name the entity name, or entity.entry (entity.entry.subentry ...) for entry rows
     */
    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Every name carried by the stored records (or entry rows) of this type, "id" included; an
     * entry is a {@link DynamicCollectionProperty}. Empty while nothing of the type is stored.
     */
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        for (Map.Entry<String, Boolean> entry : MemoryStore.propertyNames(name).entrySet()) {
            if (entry.getValue()) {
                properties.add(new DynamicCollectionProperty(entry.getKey(),
                        new DynamicObjectType(name + "." + entry.getKey())));
            } else {
                properties.add(new DynamicProperty(entry.getKey()));
            }
        }
        return properties;
    }
}
