/*
 * Tests for the product-obtain service. The goods helper indexes goods documents, the scheme
 * helper saves an obtain scheme, and each test then checks two things: the goods that obtain
 * returns, and the search parameter built from the same scheme, often by running that parameter
 * against the search service. Between them the tests cover each acquisition mode: category,
 * supplier, sales, custom filter, custom select, plugin and an unknown mode. They also cover the
 * on-sale, source/platform and org-visibility rules, ordering, limits and per-category sorting.
 */
package kd.scm.pmm.business.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.pmm.business.model.product.PmmProdObtain;
import kd.scm.pmm.business.model.product.ProductObtainResult;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;
import kd.scm.pmm.business.service.PmmProductObtainService;
import kd.scm.pmm.testsupport.HostTestBase;

class PmmProductObtainServiceImplTest extends HostTestBase {

    /**
     * The service comes from the factory by its interface, so these tests exercise whatever
     * implementation the factory binds, including its hand-off to a plugin in mode "5".
     */
    private final PmmProductObtainService service = PmmBusinessServiceFactory.serviceOf(PmmProductObtainService.class);

    /** An on-sale goods document visible to every org; extra pairs add or override keys. */
    private static void goods(long id, Object... extra) {
        // Defaults go first and extra pairs are appended after them, so a repeated key such as
        // "mallstatus" or "source" lands later in the array; overriding relies on index taking the
        // later value for a key.
        List<Object> pairs = new ArrayList<>(Arrays.asList("goodsid", id, "number", "G" + id, "name", "Goods " + id,
                "source", "1", "mallstatus", "B", "isgoodvisible", true));
        pairs.addAll(Arrays.asList(extra));
        index(pairs.toArray());
    }

    /** A pmm_product_obtain scheme; "categorys" and "entryentity" take a list of ids as rows. */
    private static PmmProdObtain scheme(Object... pairs) {
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("pmm_product_obtain");
        // Pairs are read two at a time, so an odd-length argument fails with an index error on
        // pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            if ("categorys".equals(key) || "entryentity".equals(key)) {
                // The value for these two keys must be a List; each id becomes one new row,
                // holding a category id in fbasedataid_id or a goods id in goods_id.
                for (Object id : (List<?>) pairs[i + 1]) {
                    dyn.getDynamicObjectCollection(key).addNew()
                            .set("categorys".equals(key) ? "fbasedataid_id" : "goods_id", id);
                }
            } else {
                dyn.set(key, pairs[i + 1]);
            }
        }
        // The scheme is saved and the model is built from the stored id, so the service works from
        // the persisted scheme rather than this in-memory object.
        return new PmmProdObtain(SaveServiceHelper.save(new DynamicObject[]{dyn})[0].getLong("id"));
    }

    private static List<Long> ids(ProductObtainResult result) {
        // Order assertions on this list depend on the result map iterating its keys in the order
        // the service added them.
        return new ArrayList<>(result.getGoodsObjMap().keySet());
    }

    private static List<Long> search(EsSearchParam param) {
        // The search service is called with the parameter and 0L; each hit is a map and only
        // goodsid is kept, read through Number so any numeric type converts.
        EsResultVo vo = (EsResultVo) DispatchServiceHelper.invokeBizService("scm", "pbd", "PbdEsSearchService",
                "search", new Object[]{param, 0L});
        List<Long> res = new ArrayList<>();
        for (Map<String, Object> doc : vo.getResultData()) {
            res.add(((Number) doc.get("goodsid")).longValue());
        }
        return res;
    }

    @Test
    void obtainsCategoryGoodsOnSaleVisibleSortedAndLimited() {
        // Categories 11 and 12 hold goods 1, 2, 3, 5, 6 and 7. Goods 5 is not on sale ("A"), goods
        // 6 has source "2", which is outside platform "1", and goods 7 is hidden and listed only
        // for org 200. That leaves 1 (30), 2 (10) and 3 (20); ascending price gives 2, 3, 1, and
        // limit 2 keeps [2, 3].
        goods(1, "classid", 11L, "price", 30);
        goods(2, "classid", 12L, "price", 10);
        goods(3, "classid", 11L, "price", 20);
        goods(4, "classid", 13L, "price", 5);
        goods(5, "classid", 11L, "price", 1, "mallstatus", "A");
        goods(6, "classid", 11L, "price", 2, "source", "2");
        goods(7, "classid", 11L, "price", 3, "isgoodvisible", false, "orgids", Arrays.asList(200L));
        PmmProdObtain obtain = scheme("acquisition_mode", "1", "platform", "1", "categorys", Arrays.asList(11L, 12L),
                "orderby", "price_true", "limit", 2);

        ProductObtainResult result = service.obtain(obtain);
        assertEquals(Arrays.asList(2L, 3L), ids(result));
        assertEquals(2, result.getSize());
        assertEquals("1", result.getPlatform());

        // The parameter built from the same scheme carries the limit as its page size and, run
        // directly, returns the same ids as obtain.
        EsSearchParam param = service.getEsSearchParamByProdObtain(obtain);
        assertEquals(2, param.getPageSize());
        assertEquals(Arrays.asList(2L, 3L), search(param));
    }

    @Test
    void statusAndOrgVisibilityAndPageSizeRules() {
        // Mode "3" with no category keeps goods 1 and 2. Status "1" counts as on sale while "C"
        // does not, and of the two hidden goods only 2, whose org list includes 100, stays
        // visible.
        goods(1, "mallstatus", "1");
        goods(2, "isgoodvisible", false, "orgids", Arrays.asList(100L, 300L));
        goods(3, "isgoodvisible", false, "orgids", Arrays.asList(300L));
        goods(4, "mallstatus", "C");
        // limit 0 gives the default page of 60; sales without order keeps index order
        PmmProdObtain sales = scheme("acquisition_mode", "3", "platform", "1");
        assertEquals(60, service.getEsSearchParamByProdObtain(sales).getPageSize());
        assertEquals(Arrays.asList(1L, 2L), ids(service.obtain(sales)));

        // custom select is never paged by the limit
        PmmProdObtain select = scheme("acquisition_mode", "6", "limit", 1, "entryentity", Arrays.asList(1L, 3L, 4L));
        assertEquals(999, service.getEsSearchParamByProdObtain(select).getPageSize());
        // Of the selected goods 1, 3 and 4, goods 3 is hidden for this org and goods 4 has status
        // "C", so only 1 comes back.
        assertEquals(Collections.singletonList(1L), ids(service.obtain(select)));
    }

    @Test
    void supplierModeFiltersBySupplierUnlessNoneIsSet() {
        // Mode "2" with supplier 501 keeps goods 1 (10) and 3 (20), and "price_false" sorts them
        // descending to [3, 1]. With no supplier, all three come back as 2 (30), 3 (20), 1 (10).
        goods(1, "supplierid", 501L, "price", 10);
        goods(2, "supplierid", 502L, "price", 30);
        goods(3, "supplierid", 501L, "price", 20);
        DynamicObject supplier = save("bd_supplier", "id", 501L, "name", "Acme");
        PmmProdObtain bySupplier = scheme("acquisition_mode", "2", "platform", "1", "supplier", supplier,
                "orderby", "price_false");
        assertEquals(Arrays.asList(3L, 1L), ids(service.obtain(bySupplier)));

        PmmProdObtain anySupplier = scheme("acquisition_mode", "2", "platform", "1", "orderby", "price_false");
        assertEquals(Arrays.asList(2L, 3L, 1L), ids(service.obtain(anySupplier)));
    }

    @Test
    void salesOrderIsDescendingAndPlatformOnlySetForOneSource() {
        // "sales" with no suffix sorts descending, so 50, 20, 5 gives [2, 3, 1]. With no platform,
        // the source "2" goods stays in and the result reports no platform. Platform "1" drops
        // goods 2 and is echoed back in the result.
        goods(1, "sales", 5);
        goods(2, "sales", 50, "source", "2");
        goods(3, "sales", 20);
        ProductObtainResult all = service.obtain(scheme("acquisition_mode", "3", "orderby", "sales"));
        assertEquals(Arrays.asList(2L, 3L, 1L), ids(all));
        assertNull(all.getPlatform());

        ProductObtainResult self = service.obtain(scheme("acquisition_mode", "3", "platform", "1", "orderby", "sales"));
        assertEquals(Arrays.asList(3L, 1L), ids(self));
        assertEquals("1", self.getPlatform());
    }

    @Test
    void customFilterMapsSchemeConditionsToSearchFieldsAndEmptyFilterFindsNothing() {
        goods(1, "name", "Blue pen", "classid", 11L);
        goods(2, "name", "Red pen", "classid", 13L);
        goods(3, "name", "Stapler", "classid", 11L);
        goods(4, "name", "Pencil case", "classid", 12L, "source", "2");
        DynamicObject nameField = save("pbd_esmapping", "number", "name", "mappingfield", "goods.name");
        DynamicObject classField = save("pbd_esmapping", "number", "classid", "mappingfield", "goods.classid");
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("pbd_esconfig");
        config.set("indexentity_id", 555L);
        config.set("indexkey", "goods_idx");
        config.getDynamicObjectCollection("entryentity").addNew().set("esmapping", nameField);
        config.getDynamicObjectCollection("entryentity").addNew().set("esmapping", classField);
        config = SaveServiceHelper.save(new DynamicObject[]{config})[0];

        // The goods.unmapped row, if applied, would match no goods, yet goods 1 still returns, so
        // only rows whose field is in the config's mappings act as conditions. Goods 2 fails the
        // class list, goods 3 fails the name pattern, and goods 4 is class 12 but has source "2",
        // outside platform "1".
        PmmProdObtain custom = scheme("acquisition_mode", "4", "platform", "1", "goodsesconfig", config,
                "filtercondition", "{\"rows\":[{\"field\":\"goods.name\",\"compareType\":\"like\",\"value\":\"%pen%\"},"
                        + "{\"field\":\"goods.classid\",\"compareType\":\"in\",\"value\":[11,12]},"
                        + "{\"field\":\"goods.unmapped\",\"value\":\"x\"}]}");
        assertEquals(Collections.singletonList(1L), ids(service.obtain(custom)));

        // no platform and no search config: no condition at all, so nothing is fetched
        PmmProdObtain empty = scheme("acquisition_mode", "4");
        assertEquals(0, service.obtain(empty).getSize());
        EsSearchParam emptyParam = service.getEsSearchParamByProdObtain(empty);
        assertNull(emptyParam.getEsFilterFields());
        assertTrue(search(emptyParam).isEmpty());
    }

    @Test
    void sortInCategoryLimitsEachCategoryAndParamRequeriesTheCollectedGoods() {
        // With sort_in_category, each category is sorted and limited on its own. Class 11
        // ascending puts 3 (20) before 1 (30); class 12 puts 2 (10) before 4 (40). Limit 1
        // therefore keeps [3, 2], following the scheme's category order.
        goods(1, "classid", 11L, "price", 30);
        goods(2, "classid", 12L, "price", 10);
        goods(3, "classid", 11L, "price", 20);
        goods(4, "classid", 12L, "price", 40);
        PmmProdObtain obtain = scheme("acquisition_mode", "1", "platform", "1", "categorys", Arrays.asList(11L, 12L),
                "sort_in_category", true, "orderby", "price_true", "limit", 1);

        ProductObtainResult result = service.obtain(obtain);
        assertEquals(Arrays.asList(3L, 2L), ids(result));
        assertEquals(2, result.getSize());

        EsSearchParam param = service.getEsSearchParamByProdObtain(obtain);
        // The parameter does not repeat the category query; its first filter is a goodsid list
        // holding the collected ids in collection order.
        EsFilterField first = param.getEsFilterFields().get(0);
        assertEquals("goodsid", first.getName());
        assertEquals(Arrays.asList(3L, 2L), Arrays.asList(first.getKeywords()));
        // Page size 10 lets both ids fit in one page; the search then returns [2, 3], not the
        // collected order [3, 2].
        param.setPageSize(10);
        assertEquals(Arrays.asList(2L, 3L), search(param));
    }

    @Test
    void unknownModeGivesNothingAndPluginModeDelegates() {
        goods(1);
        // An unrecognised mode "9" gives an empty map and a parameter with no filters and page
        // size 0.
        PmmProdObtain unknown = scheme("acquisition_mode", "9", "platform", "1");
        assertTrue(service.obtain(unknown).getGoodsObjMap().isEmpty());
        EsSearchParam param = service.getEsSearchParamByProdObtain(unknown);
        assertNull(param.getEsFilterFields());
        assertEquals(0, param.getPageSize());

        // Mode "5" names a plugin class. A size of 7 can only come from LimitPlugin reading the
        // scheme's limit, so the service must build the plugin for this scheme and return its
        // result.
        PmmProdObtain plugin = scheme("acquisition_mode", "5", "limit", 7, "plugin", LimitPlugin.class.getName());
        assertEquals(7, service.obtain(plugin).getSize());
    }

    /** A plugin as a host project would register one: it answers with the scheme's limit as size. */
    public static class LimitPlugin implements PmmProductObtainService {
        private final PmmProdObtain prodObtain;

        public LimitPlugin(PmmProdObtain prodObtain) {
            this.prodObtain = prodObtain;
        }

        @Override
        public ProductObtainResult obtain(PmmProdObtain ignored) {
            ProductObtainResult result = new ProductObtainResult();
            // The size is read from the scheme handed to the constructor; the argument passed to
            // obtain is not used.
            result.setSize(prodObtain.getLimit());
            return result;
        }

        @Override
        public EsSearchParam getEsSearchParamByProdObtain(PmmProdObtain ignored) {
            return null;
        }
    }
}
