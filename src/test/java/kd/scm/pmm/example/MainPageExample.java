/*
 * Sets up a process-wide request context and saves one goods-fetching scheme, whose id is the only
 * link the service gets to it. It then adds six goods documents to GoodsSearchIndex, runs
 * PmmProductObtainService.obtain with that scheme id and prints the returned goods. The scheme
 * must be saved and the goods indexed before obtain runs.
 */
package kd.scm.pmm.example;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.es.storage.GoodsSearchIndex;
import kd.scm.pmm.business.model.product.PmmProdObtain;
import kd.scm.pmm.business.model.product.ProductObtainResult;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;
import kd.scm.pmm.business.service.PmmProductObtainService;

/**
 * The library's one short example. It plays the host's part: a logged-in request, a goods-fetching
 * scheme ("the three cheapest self-operated goods of category 11") and a few goods in the search
 * index; then fetches the goods as a main-page floor does, and prints them.
 */
public class MainPageExample {

    public static void main(String[] args) {
        // RequestContext here is one object for the whole process, so these values are what the
        // service sees throughout the run.
        RequestContext context = RequestContext.getOrCreate();
        context.setCurrUserId(1L);
        context.setUserName("buyer");
        context.setOrgId(100L);
        context.setAccountId("acct-1");
        context.setTenantId("tenant-1");
        context.setTraceId("example");

        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("pmm_product_obtain");
        scheme.set("acquisition_mode", "1");
        scheme.set("platform", "1");
        scheme.set("orderby", "price_true");
        scheme.set("limit", 3);
        // The category is set through the _id name with a plain number, so the entry holds only
        // the id 11 and not a loaded record.
        scheme.getDynamicObjectCollection("categorys").addNew().set("fbasedataid_id", 11L);
        // The id is taken from the saved record that save returns.
        long schemeId = SaveServiceHelper.save(new DynamicObject[]{scheme})[0].getLong("id");

        // Four of these goods have category 11 and status B. With a limit of three, the lowest
        // priced of them are Pencil at 0.80, Ballpoint pen at 2.30 and Gel pen at 3.10, which
        // leaves Fountain pen at 18.50 out.
        addGoods(1L, "Fountain pen", "18.50", 11L, "B");
        addGoods(2L, "Ballpoint pen", "2.30", 11L, "B");
        addGoods(3L, "Gel pen", "3.10", 11L, "B");
        addGoods(4L, "Marker", "1.20", 11L, "A");
        addGoods(5L, "Desk lamp", "25.00", 12L, "B");
        addGoods(6L, "Pencil", "0.80", 11L, "B");

        ProductObtainResult result = PmmBusinessServiceFactory.serviceOf(PmmProductObtainService.class)
                .obtain(new PmmProdObtain(schemeId));

        System.out.println("Fetched " + result.getSize() + " goods from platform " + result.getPlatform() + ":");
        for (Map<String, Object> goods : result.getGoodsObjMap().values()) {
            System.out.println("  " + goods.get("number") + "  " + goods.get("name") + "  " + goods.get("price"));
        }
    }

    /** One goods document, on sale ("B") or not, visible to every org. */
    private static void addGoods(long id, String name, String price, long classId, String mallStatus) {
        Map<String, Object> document = new HashMap<>();
        document.put("goodsid", id);
        // The number is "G00" followed by the id, so id 1 gives G001, while an id of 10 would give
        // G0010.
        document.put("number", "G00" + id);
        document.put("name", name);
        document.put("source", "1");
        // Building the price from text keeps the exact decimal and its scale, so 18.50 stays 18.50
        // rather than passing through a double.
        document.put("price", new BigDecimal(price));
        document.put("classid", classId);
        document.put("mallstatus", mallStatus);
        document.put("isgoodvisible", true);
        GoodsSearchIndex.addDocument(document);
    }
}
