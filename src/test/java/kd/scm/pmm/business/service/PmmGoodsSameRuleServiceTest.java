/*
 * Tests PmmGoodsSameRuleService with rule records built by helpers from
 * PmmGoodsMonitorServiceImplTest and goods documents put into the search index with index. The
 * first two tests turn a stored same-goods rule into search filters for one goods and run those
 * filters through the mal search service to see which goods ids they find. The third test checks
 * price comparison entries against the cheapest same goods. Each test builds its rule and calls
 * store before the service reads it.
 */
package kd.scm.pmm.business.service;

import static kd.scm.pmm.business.service.impl.PmmGoodsMonitorServiceImplTest.entry;
import static kd.scm.pmm.business.service.impl.PmmGoodsMonitorServiceImplTest.param;
import static kd.scm.pmm.business.service.impl.PmmGoodsMonitorServiceImplTest.ruleRecord;
import static kd.scm.pmm.business.service.impl.PmmGoodsMonitorServiceImplTest.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.malcore.domain.GoodsSameRule;
import kd.scm.pmm.testsupport.HostTestBase;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceResult;

public class PmmGoodsSameRuleServiceTest extends HostTestBase {

    /**
     * Name of the rule's entry collection that holds the same-goods compare entries passed to
     * entry.
     */
    private static final String SECTION = "samecompareentry";

    /** The rule record with same-kind matching on, sorted by price. */
    private static DynamicObject sameKindRule() {
        DynamicObject rule = ruleRecord(true);
        rule.set("issamekind", true);
        // This sort value is what GoodsSameRule.getSort hands back in the first test.
        rule.set("goodssort", "price_true");
        return rule;
    }

    /** A same-goods entry: goods alike in all these search properties. */
    private static void sameBy(DynamicObject rule, String... properties) {
        // Each call adds one entryentity row whose samerule collection points at one saved
        // pbd_esproperty per property. All properties in one row must match together, while rows
        // from separate calls are alternatives, as the second test shows.
        DynamicObject row = rule.getDynamicObjectCollection("entryentity").addNew();
        for (String property : properties) {
            row.getDynamicObjectCollection("samerule").addNew()
                    .set("fbasedataid", save("pbd_esproperty", "number", property));
        }
    }

    /** The goods ids the rule's search filters find. */
    private static Set<Object> found(GoodsSameRule rule) {
        // Runs the rule's filters through the search service with a page size of 50, which is more
        // than the handful of goods indexed in these tests, and collects the goodsid of each hit.
        Map<String, Object> search = new HashMap<>();
        search.put("esFilterFields", rule.getEsFilterFields());
        search.put("pageSize", 50);
        EsResultVo result = (EsResultVo) DispatchServiceHelper.invokeBizService("scm", "mal", "IMalSearchService",
                "search", search);
        Set<Object> ids = new HashSet<>();
        for (Map<String, Object> document : result.getResultData()) {
            ids.add(document.get("goodsid"));
        }
        return ids;
    }

    /**
     * A HashSet, so the expected ids compare with found's result regardless of order.
     */
    private static Set<Object> ids(Object... ids) {
        Set<Object> set = new HashSet<>();
        for (Object id : ids) {
            set.add(id);
        }
        return set;
    }

    @Test
    void sameGoodsRuleFiltersOnTheGoodsOwnPropertyValues() {
        DynamicObject rule = sameKindRule();
        sameBy(rule, "brand", "model");
        store(rule);
        // Goods 1 and 2 share brand X and model M1. Goods 3 shares only the brand, so the
        // brand-and-model row leaves it out.
        index("goodsid", 1L, "brand", "X", "model", "M1");
        index("goodsid", 2L, "brand", "X", "model", "M1");
        index("goodsid", 3L, "brand", "X", "model", "M2");

        // The filters are built from goods 1's own indexed values, brand X and model M1, so they
        // find goods 1 itself and goods 2.
        GoodsSameRule sameRule = new PmmGoodsSameRuleService().getSameGoodsRuleEsFilterByGoodsId(1L, "2");

        assertEquals(ids(1L, 2L), found(sameRule));
        assertEquals("price_true", sameRule.getSort());
        assertTrue(sameRule.isGoodsMonitor());
        assertTrue(sameRule.isSamekind());

        // The batch form returns a map keyed by goods id. Goods 3's filters carry its own model
        // M2, so they find only goods 3.
        Map<Long, GoodsSameRule> batch = new PmmGoodsSameRuleService()
                .batchGetSameGoodsRuleEsFilterByGoodsIds(new HashSet<>(Arrays.asList(1L, 3L)));
        assertEquals(ids(1L, 2L), found(batch.get(1L)));
        assertEquals(ids(3L), found(batch.get(3L)));
    }

    @Test
    void entriesAreAlternativesMissingValuesAreLeftOutAndNoFilterWithoutIndexOrSameKind() {
        DynamicObject rule = sameKindRule();
        sameBy(rule, "brand", "model");
        sameBy(rule, "spu");
        store(rule);
        // Goods 1 has no model, so the brand-and-model row filters on brand X alone and finds
        // goods 1 and 2. The spu row finds goods 1 and 4 through S1. The two rows are
        // alternatives, which gives 1, 2 and 4; goods 5 (brand Y, spu S2) matches neither.
        index("goodsid", 1L, "brand", "X", "spu", "S1");
        index("goodsid", 2L, "brand", "X", "model", "M2");
        index("goodsid", 4L, "brand", "Y", "spu", "S1");
        index("goodsid", 5L, "brand", "Y", "spu", "S2");
        PmmGoodsSameRuleService service = new PmmGoodsSameRuleService();

        assertEquals(ids(1L, 2L, 4L), found(service.getSameGoodsRuleEsFilterByGoodsId(1L, "2")));

        // Goods 9 was never indexed, so there are no values to filter on: the filters are null,
        // but the monitor flag still comes through.
        GoodsSameRule notIndexed = service.getSameGoodsRuleEsFilterByGoodsId(9L, "2");
        assertNull(notIndexed.getEsFilterFields());
        assertTrue(notIndexed.isGoodsMonitor());

        // With same-kind matching off, the filters are null even for indexed goods 1.
        rule.set("issamekind", false);
        store(rule);
        assertNull(service.getSameGoodsRuleEsFilterByGoodsId(1L, "2").getEsFilterFields());
    }

    @Test
    void compareEntriesInThePriceBandAreCheckedAgainstTheCheapestSameGoods() {
        DynamicObject rule = sameKindRule();
        rule.set("iscomparesameprice", true);
        sameBy(rule, "brand");
        // The entry with bounds 130 and 0 fires for goods priced 130, and the entry with bounds
        // 100 and 130 does not, so only the first amount entry appears in the results.
        long from130 = entry(rule, SECTION, "GoodsSameKindLowerPrice", "3", "20", 130, 0, false);
        entry(rule, SECTION, "GoodsSameKindLowerPrice", "3", "20", 100, 130, false);
        long rate25 = entry(rule, SECTION, "GoodsSameKindLowerPriceRate", "2", "25%", null, null, false);
        // The rate entry whose value is a bare "%" gives no result; only the 25% entry does.
        entry(rule, SECTION, "GoodsSameKindLowerPriceRate", "2", "%", null, null, false);
        store(rule);
        DynamicObject supplier = save("bd_supplier", "name", "S");
        // Goods 1 is the goods being checked, at price 130. Goods 2 and 3 share brand X at prices
        // 100 and 110, so goods 2 is the cheapest same goods.
        index("goodsid", 1L, "brand", "X", "price", 130, "source", "2", "supplierid", supplier.getLong("id"),
                "mallstatus", "B", "isgoodvisible", true);
        index("goodsid", 2L, "brand", "X", "price", 100, "source", "2");
        index("goodsid", 3L, "brand", "X", "price", 110, "source", "2");
        PmmGoodsSameRuleService service = new PmmGoodsSameRuleService();

        List<MonitorRuleServiceResult> results = service.isGoodsMatchSameCompareRule(param(1L, "2", "130", "0"));

        assertEquals(2, results.size());
        assertEquals(from130, results.get(0).getRuleId());
        assertEquals(2L, results.get(0).getCompareObjId());
        // The actual value is the price gap to the cheapest same goods: 130 minus 100 gives 30.
        assertEquals("30", results.get(0).getActualVal());
        assertEquals(rate25, results.get(1).getRuleId());
        // The rate is that gap over the cheapest price: 30 / 100 gives 30.00%, written with two
        // decimals.
        assertEquals("30.00%", results.get(1).getActualVal());

        rule.set("isgoodsmonitor", false);
        store(rule);
        // With goods monitoring off, the same call returns an empty list.
        assertTrue(service.isGoodsMatchSameCompareRule(param(1L, "2", "130", "0")).isEmpty());

        // Goods the exclusion scheme (the platform's goods of that supplier) finds are not checked.
        rule.set("isgoodsmonitor", true);
        // Monitoring was switched back on just above, so this empty result comes from the obtain
        // scheme alone.
        rule.set("productobtain", save("pmm_product_obtain", "acquisition_mode", "2", "platform", "2",
                "supplier", supplier));
        store(rule);
        assertTrue(service.isGoodsMatchSameCompareRule(param(1L, "2", "130", "0")).isEmpty());
    }
}
