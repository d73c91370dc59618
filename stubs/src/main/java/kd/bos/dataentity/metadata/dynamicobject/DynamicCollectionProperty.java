/* Stand-in for the host platform: an entry of an entity, with the type of its rows. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {

    private final DynamicObjectType itemType;

    DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    /**
     * The type of the entry's rows; its properties are the names those rows carry.
     */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
