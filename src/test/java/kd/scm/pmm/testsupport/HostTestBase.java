package kd.scm.pmm.testsupport;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.es.storage.GoodsSearchIndex;

/**
 * Plays the host's part for a test: an empty store and goods index, and a logged-in request
 * context (user 1, org 100, account "acct-1").
 */
public abstract class HostTestBase {

    @BeforeEach
    void resetHost() {
        // The store and goods index are cleared before each test, so records and documents from
        // one test never reach the next.
        MemoryStore.clear();
        GoodsSearchIndex.clear();
        // The context is set again each time, because a test may have changed it.
        RequestContext context = RequestContext.getOrCreate();
        context.setCurrUserId(1L);
        context.setUserName("tester");
        context.setOrgId(100L);
        context.setAccountId("acct-1");
        context.setTenantId("tenant-1");
        context.setTraceId("trace-1");
    }

    /**
     * Saves a new record of the entity with the given property/value pairs and returns it as saved.
     */
    protected static DynamicObject save(String entity, Object... propertyValues) {
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(entity);
        // Pairs are property then value, and a later pair for the same property wins. An odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < propertyValues.length; i += 2) {
            dyn.set((String) propertyValues[i], propertyValues[i + 1]);
        }
        // Returns the record as the save gives it back, not the object built above.
        return SaveServiceHelper.save(new DynamicObject[]{dyn})[0];
    }

    /**
     * Adds one goods document to the search index from property/value pairs.
     */
    protected static void index(Object... propertyValues) {
        Map<String, Object> document = new HashMap<>();
        for (int i = 0; i < propertyValues.length; i += 2) {
            document.put((String) propertyValues[i], propertyValues[i + 1]);
        }
        GoodsSearchIndex.addDocument(document);
    }
}
