/* Stand-in for the host platform: the metadata of an entity. Its properties are the names the
   stored records of the entity carry. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }
}
