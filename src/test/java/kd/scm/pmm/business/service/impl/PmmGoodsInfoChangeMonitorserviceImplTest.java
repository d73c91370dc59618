/*
 * Tests isMatchGoodsInfoChangeRule against the shared rule record, built with the helpers of
 * PmmGoodsMonitorServiceImplTest. Each case adds rows to the price-monitor section, stores the
 * rule, calls the service for a platform "2" goods with tax price 130 and shop price 100, and
 * compares the rule ids or results returned. The cases cover price bands filtered by the tax
 * price, percentage thresholds, and goods excluded by a product-obtain scheme.
 */
package kd.scm.pmm.business.service.impl;

import static kd.scm.pmm.business.service.impl.PmmGoodsMonitorServiceImplTest.entry;
import static kd.scm.pmm.business.service.impl.PmmGoodsMonitorServiceImplTest.mallGoods;
import static kd.scm.pmm.business.service.impl.PmmGoodsMonitorServiceImplTest.param;
import static kd.scm.pmm.business.service.impl.PmmGoodsMonitorServiceImplTest.ruleRecord;
import static kd.scm.pmm.business.service.impl.PmmGoodsMonitorServiceImplTest.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pmm.testsupport.HostTestBase;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceResult;

public class PmmGoodsInfoChangeMonitorserviceImplTest extends HostTestBase {

    private static final String SECTION = "pricemonitorentry";
    private static final String OVER = "GoodsShoppriceOverTaxprice";
    private static final String OVER_RATE = "GoodsShoppriceOverTaxpriceRate";

    /**
     * Collects the returned rule ids into a set, so the assertions ignore result order and
     * duplicates.
     */
    private static Set<Long> matchedRules(long goodsId) {
        List<MonitorRuleServiceResult> results = new PmmGoodsInfoChangeMonitorserviceImpl()
                .isMatchGoodsInfoChangeRule(param(goodsId, "2", "130", "100"));
        Set<Long> ids = new HashSet<>();
        for (MonitorRuleServiceResult result : results) {
            ids.add(result.getRuleId());
        }
        return ids;
    }

    private static Set<Long> ids(long... ids) {
        Set<Long> set = new HashSet<>();
        for (long id : ids) {
            set.add(id);
        }
        return set;
    }

    @Test
    void priceBandsStartInclusiveEndExclusiveZeroEndOpen() {
        long goodsId = mallGoods("G1");
        DynamicObject rule = ruleRecord(true);
        // With this switch on, an entry is checked only when the tax price 130 lies in its
        // start/end band.
        rule.set("ispricesameprice", true);
        // Band 130 to 200 holds 130 because the start is inclusive.
        long from130 = entry(rule, SECTION, OVER, "3", "20", 130, 200, false);
        // Band 100 to 130 leaves 130 out because the end is exclusive.
        long upTo130 = entry(rule, SECTION, OVER, "3", "20", 100, 130, false);
        // An end of 0 means no upper bound, but 130 is under the start of 150, so this band is
        // skipped.
        long from150 = entry(rule, SECTION, OVER, "3", "20", 150, 0, false);
        // With no start and no end the band holds any price.
        long unbounded = entry(rule, SECTION, OVER, "3", "20", null, null, false);
        store(rule);
        // Tax price 130: only the bands holding it are checked.
        assertEquals(ids(from130, unbounded), matchedRules(goodsId));

        // With the switch off every entry is checked, and all four match since the difference 30
        // exceeds 20.
        rule.set("ispricesameprice", false);
        store(rule);
        assertEquals(ids(from130, upTo130, from150, unbounded), matchedRules(goodsId));
    }

    @Test
    void percentageThresholdDropsThePercentSignAndSkipsAnEmptyOne() {
        long goodsId = mallGoods("G1");
        DynamicObject rule = ruleRecord(true);
        // Own 130 over shop 100 is 30.00%.
        long over25 = entry(rule, SECTION, OVER_RATE, "2", "25%", null, null, true);
        // A threshold of 30% equal to the actual 30.00% is no match.
        entry(rule, SECTION, OVER_RATE, "2", "30%", null, null, false);
        // A threshold that is only "%" has no number left once the sign is dropped, so it is
        // skipped.
        entry(rule, SECTION, OVER_RATE, "2", "%", null, null, false);
        store(rule);

        List<MonitorRuleServiceResult> results = new PmmGoodsInfoChangeMonitorserviceImpl()
                .isMatchGoodsInfoChangeRule(param(goodsId, "2", "130", "100"));

        assertEquals(1, results.size());
        MonitorRuleServiceResult result = results.get(0);
        assertEquals(over25, result.getRuleId());
        // The threshold is reported as entered, percent sign included, while the actual value is
        // formatted to two decimals with a percent sign.
        assertEquals("25%", result.getThreshold());
        assertEquals("2", result.getThresholdType());
        assertEquals("2", result.getBizOperate());
        assertTrue(result.getIsAutoDown());
        assertEquals("30.00%", result.getActualVal());
    }

    @Test
    void goodsFoundByTheExclusionSchemeAreNotChecked() {
        long excluded = mallGoods("G1");
        long checked = mallGoods("G2");
        DynamicObject supplier = save("bd_supplier", "name", "S");
        // The scheme selects goods by acquisition mode "2" on platform "2" for supplier S.
        DynamicObject scheme = save("pmm_product_obtain", "acquisition_mode", "2", "platform", "2",
                "supplier", supplier);
        // Indexes only the excluded goods under supplier S, with source "2", mall status "B" and
        // visible, so the scheme finds it and not the second goods.
        index("goodsid", excluded, "source", "2", "supplierid", supplier.getLong("id"), "mallstatus", "B",
                "isgoodvisible", true);
        DynamicObject rule = ruleRecord(true);
        // Goods found by this scheme are left out of the rule check.
        rule.set("priceproductobtain", scheme);
        long over = entry(rule, SECTION, OVER, "3", "20", null, null, false);
        store(rule);

        assertEquals(ids(), matchedRules(excluded));
        assertEquals(ids(over), matchedRules(checked));
    }
}
