/* Stand-in for the host platform: the object factory of the in-memory store. */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;

public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /**
     * A new, unsaved record of the entity, with id 0.
     */
    public DynamicObject newDynamicObject(String entityName) {
        return MemoryStore.newObject(entityName);
    }
}
