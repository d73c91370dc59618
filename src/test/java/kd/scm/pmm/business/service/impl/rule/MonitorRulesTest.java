/*
 * Exercises the goods monitor rules through IOperateMonitorRuleService, each looked up by number
 * in the ScmExtensionFactory registry and called with a MonitorRuleServiceParam and a threshold.
 * Every param is built for goods 11 and pool 21 with a platform code, a tax price, a shop price
 * and an optional same-goods map. The result reports a match flag, the actual value as text, the
 * compare value, and the compared object's id and source. Price-log rules are checked with logs in
 * the param and again with stored log rows, and same-kind rules with a given map and again through
 * the goods search index. Tests step the threshold to just under and then exactly to the computed
 * value, showing that matches are strict.
 */
package kd.scm.pmm.business.service.impl.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.extension.ScmExtensionFactory;
import kd.scm.pmm.testsupport.HostTestBase;
import kd.sdk.scm.pmm.extpoint.IOperateMonitorRuleService;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceParam;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceResult;

/**
 * The 13 goods monitor rules, each found by its number through the registry as the monitor
 * services find them.
 */
class MonitorRulesTest extends HostTestBase {

    /**
     * Ids put on every param; results are expected to report GOODS as the compared object, and the
     * stored logs are keyed to both ids.
     */
    private static final long GOODS = 11L;
    private static final long POOL = 21L;

    @Test
    void registryGivesTheRuleForANumberAndNullForAnUnknownOne() {
        // Tax price 130 against shop price 100 is a difference of 30, so threshold 29.99 matches,
        // and the compare value is the shop price.
        MonitorRuleServiceResult hit = rule("GoodsShoppriceOverTaxprice")
                .isMatchMonitorRule(param("2", "130", null, "100"), new BigDecimal("29.99"));
        assertEquals(Arrays.asList(true, "30", new BigDecimal("100"), GOODS, "pbd_mallgoods"), Arrays.asList(hit.isMatch(),
                hit.getActualVal(), hit.getCompareValue(), hit.getCompareObjId(), hit.getCompareSource()));
        // An unknown number gives null, not an exception.
        assertNull(rule("NoSuchRule"));
        for (String number : Arrays.asList("EcGoodsOverFirstUpRate", "EcGoodsOverFirstUp", "EcGoodsOverLastUpRate",
                "EcGoodsOverLastUp", "GoodsPurAmountOver", "GoodsSameKindLowerPriceRate", "GoodsSameKindLowerPrice",
                "GoodsSameKindMTLowerPrice", "GoodsShoppriceMTTaxprice", "GoodsShoppriceOverTaxpriceRate",
                "GoodsShoppriceOverTaxprice", "SelfGoodsOverFirstUpRate", "SelfGoodsOverFirstUp")) {
            // Each number resolves to an implementation class named after it plus RuleServiceImpl.
            assertEquals(number + "RuleServiceImpl", rule(number).getClass().getSimpleName());
        }
    }

    /**
     * Logs: 2024-01-01 price 80 -> 100 (first), 2024-03-01 price 90 -> 100 (last), given newest
     * first, as params and as stored price-log rows. Each rule matches just under its edge, not
     * at it, not on the other platform, not without a threshold, and not on a zero baseline.
     */
    @ParameterizedTest
    @CsvSource({
            "EcGoodsOverFirstUp, 2, 19.99, 20, 20, 80, pbd_mallgoods",
            "EcGoodsOverFirstUpRate, 2, 24.99, 25, 25.00%, 80, pbd_mallgoods",
            "EcGoodsOverLastUp, 2, 9.99, 10, 10, 90, pbd_mallgoods",
            "EcGoodsOverLastUpRate, 2, 11.1, 11.11, 11.11%, 90, pbd_mallgoods",
            "SelfGoodsOverFirstUp, 1, 19.99, 20, 20, 80, pmm_prodmanage",
            "SelfGoodsOverFirstUpRate, 1, 24.99, 25, 25.00%, 80, pmm_prodmanage"})
    void priceLogRulesFromParamLogsAndFromStore(String number, String platform, String below, String edge,
                                                String actual, String baseline, String source) {
        IOperateMonitorRuleService rule = rule(number);
        // The platform that is not the rule's own, used to show the rule ignores it.
        String other = "1".equals(platform) ? "2" : "1";
        // With the given logs, the current tax price 100 is measured against the oldest log's last
        // price (80) or the newest (90): rises of 20 and 10, or 20/80 = 25.00% and 10/90 = 11.11%.
        MonitorRuleServiceResult hit = rule.isMatchMonitorRule(withLogs(param(platform, "100", null, "0")), dec(below));
        assertTrue(hit.isMatch());
        assertEquals(actual, hit.getActualVal());
        // Compared by value, so the baseline's scale does not matter.
        assertEquals(0, dec(baseline).compareTo(hit.getCompareValue()));
        assertEquals(GOODS, hit.getCompareObjId());
        assertEquals(source, hit.getCompareSource());
        // At exactly the computed value there is no match.
        assertFalse(rule.isMatchMonitorRule(withLogs(param(platform, "100", null, "0")), dec(edge)).isMatch());
        assertFalse(rule.isMatchMonitorRule(withLogs(param(other, "100", null, "0")), dec(below)).isMatch());
        // A null threshold never matches.
        assertFalse(rule.isMatchMonitorRule(withLogs(param(platform, "100", null, "0")), null).isMatch());
        // 30 logs on three days in between, many on the same day, leave the same first and last log.
        MonitorRuleServiceParam crowded = param(platform, "100", null, "0");
        crowded.setPriceLogList(new ArrayList<>(Collections.singletonList(log("2024-01-01", 80, 100))));
        for (int i = 0; i < 30; i++) {
            // i % 3 spreads the 30 logs over three consecutive days, ten on each day.
            crowded.getPriceLogList().add(log("2024-02-0" + (1 + i % 3), 85, 95));
        }
        crowded.getPriceLogList().add(log("2024-03-01", 90, 100));
        assertEquals(actual, rule.isMatchMonitorRule(crowded, dec(below)).getActualVal());
        MonitorRuleServiceParam noBaseline = param(platform, "100", null, "0");
        // A first log without a last price gives no baseline, and then even a threshold of -1
        // fails.
        noBaseline.setPriceLogList(new ArrayList<>(Collections.singletonList(log("2024-01-01", null, 100))));
        assertFalse(rule.isMatchMonitorRule(noBaseline, new BigDecimal("-1")).isMatch());

        // From here on the param has no logs, so the rule has to read the stored rows.
        storePriceLogs();
        MonitorRuleServiceResult stored = rule.isMatchMonitorRule(param(platform, "100", null, "0"), dec(below));
        assertTrue(stored.isMatch());
        assertEquals(actual, stored.getActualVal());
        assertEquals(0, dec(baseline).compareTo(stored.getCompareValue()));
        assertFalse(rule.isMatchMonitorRule(param(platform, "100", null, "0"), dec(edge)).isMatch());
    }

    @Test
    void purchaseAmountSumsApprovedOrderLinesOfTheGoodsInStatusAOrB() {
        // An approved order (billstatus C) with GOODS lines in statuses A, B and C and a line of
        // goods 99, plus a draft order with a GOODS line.
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("mal_order");
        order.set("billstatus", "C");
        orderLine(order, GOODS, "A", "30");
        orderLine(order, GOODS, "B", "20");
        orderLine(order, GOODS, "C", "1000");
        orderLine(order, 99L, "A", "500");
        DynamicObject draft = BusinessDataServiceHelper.newDynamicObject("mal_order");
        draft.set("billstatus", "A");
        orderLine(draft, GOODS, "A", "700");
        SaveServiceHelper.save(new DynamicObject[]{order, draft});

        IOperateMonitorRuleService rule = rule("GoodsPurAmountOver");
        // Only the A and B lines of the approved order count: 30 + 20 = 50, so 49.99 matches, and
        // the compare value is the threshold itself.
        MonitorRuleServiceResult hit = rule.isMatchMonitorRule(param("2", "0", null, "0"), new BigDecimal("49.99"));
        assertTrue(hit.isMatch());
        assertEquals("50", hit.getActualVal());
        assertEquals(new BigDecimal("49.99"), hit.getCompareValue());
        assertFalse(rule.isMatchMonitorRule(param("2", "0", null, "0"), new BigDecimal("50")).isMatch());
        MonitorRuleServiceParam noGoods = param("2", "0", null, "0");
        // Goods id 0 never matches, even against a zero threshold.
        noGoods.setGoodsId(0L);
        assertFalse(rule.isMatchMonitorRule(noGoods, BigDecimal.ZERO).isMatch());
    }

    /** The match just under the edge of GoodsShoppriceOverTaxprice is the registry test's. */
    @Test
    void shopPriceRulesCompareOwnTaxPriceWithShopPrice() {
        // The difference of 30 equals threshold 30, so there is no match; a zero threshold or
        // platform 1 also gives none.
        IOperateMonitorRuleService over = rule("GoodsShoppriceOverTaxprice");
        assertFalse(over.isMatchMonitorRule(param("2", "130", null, "100"), new BigDecimal("30")).isMatch());
        assertFalse(over.isMatchMonitorRule(param("2", "130", null, "100"), BigDecimal.ZERO).isMatch());
        assertFalse(over.isMatchMonitorRule(param("1", "130", null, "100"), BigDecimal.ONE).isMatch());

        IOperateMonitorRuleService rate = rule("GoodsShoppriceOverTaxpriceRate");
        // Tax price 115 over shop price 100 is 15/100 = 15.00%, so 14.99 matches and 15 does not.
        MonitorRuleServiceResult hit = rate.isMatchMonitorRule(param("2", "115", null, "100"), new BigDecimal("14.99"));
        assertTrue(hit.isMatch());
        assertEquals("15.00%", hit.getActualVal());
        assertEquals(new BigDecimal("100"), hit.getCompareValue());
        assertFalse(rate.isMatchMonitorRule(param("2", "115", null, "100"), new BigDecimal("15")).isMatch());
        // A zero shop price gives no rate, and so no match even at threshold -1.
        assertFalse(rate.isMatchMonitorRule(param("2", "115", null, "0"), new BigDecimal("-1")).isMatch());
        assertFalse(rate.isMatchMonitorRule(param("1", "115", null, "100"), BigDecimal.ONE).isMatch());

        // This rule is called with a null threshold and matches whenever the tax price exceeds the
        // shop price, by any amount such as 0.01.
        IOperateMonitorRuleService above = rule("GoodsShoppriceMTTaxprice");
        hit = above.isMatchMonitorRule(param("2", "100.01", null, "100"), null);
        assertTrue(hit.isMatch());
        assertEquals("100.01", hit.getActualVal());
        assertEquals(new BigDecimal("100"), hit.getCompareValue());
        assertFalse(above.isMatchMonitorRule(param("2", "100", null, "100"), null).isMatch());
        assertFalse(above.isMatchMonitorRule(param("1", "100.01", null, "100"), null).isMatch());
    }

    /**
     * Same-goods map given: own tax price 120 against a same-kind price of 100 (an absolute rise
     * of 20, 20.00%), a zero same-kind price always matching, a self-platform hit compared as
     * pmm_prodmanage.
     */
    @ParameterizedTest
    @CsvSource({
            "GoodsSameKindLowerPrice, 19.99, 20, 20",
            "GoodsSameKindLowerPriceRate, 19.99, 20, 20.00%"})
    void sameKindRulesWithGivenSameGoods(String number, String below, String edge, String actual) {
        // In each case the same-goods price 100 is the compare value, and goods 9 from the map is
        // the compared object.
        IOperateMonitorRuleService rule = rule(number);
        MonitorRuleServiceResult hit = rule.isMatchMonitorRule(param("2", "120", sameGoods(100, "2"), "0"), dec(below));
        assertEquals(Arrays.asList(true, actual, new BigDecimal("100"), 9L, "pbd_mallgoods"), Arrays.asList(hit.isMatch(),
                hit.getActualVal(), hit.getCompareValue(), hit.getCompareObjId(), hit.getCompareSource()));
        assertFalse(rule.isMatchMonitorRule(param("2", "120", sameGoods(100, "2"), "0"), dec(edge)).isMatch());
        // A zero threshold fails here, as it does for the shop-price rules.
        assertFalse(rule.isMatchMonitorRule(param("2", "120", sameGoods(100, "2"), "0"), BigDecimal.ZERO).isMatch());
        // A same-kind price of 0 with source "1" matches even at the edge threshold and is
        // reported as a pmm_prodmanage comparison.
        MonitorRuleServiceResult free = rule.isMatchMonitorRule(param("2", "120", sameGoods(0, "1"), "0"), dec(edge));
        assertTrue(free.isMatch());
        assertEquals("pmm_prodmanage", free.getCompareSource());
        assertEquals(0, BigDecimal.ZERO.compareTo(free.getCompareValue()));
    }

    @Test
    void sameKindAboveLowestMatchesOnlyAboveItWhateverTheThreshold() {
        IOperateMonitorRuleService rule = rule("GoodsSameKindMTLowerPrice");
        // Matches at 100.01 against 100 with no threshold; equal prices do not match.
        MonitorRuleServiceResult hit = rule.isMatchMonitorRule(param("2", "100.01", sameGoods(100, "2"), "0"), null);
        assertEquals(Arrays.asList(true, "100.01", new BigDecimal("100"), 9L), Arrays.asList(hit.isMatch(),
                hit.getActualVal(), hit.getCompareValue(), hit.getCompareObjId()));
        assertFalse(rule.isMatchMonitorRule(param("2", "100", sameGoods(100, "2"), "0"), null).isMatch());
    }

    /**
     * No same-goods map: the rule finds the cheapest goods of the same class through the goods
     * search (the same-goods rule compares on classid); a cheaper goods of another class is not
     * one. A goods missing from the index gets no search filters and never matches.
     */
    @ParameterizedTest
    @CsvSource({
            "GoodsSameKindLowerPrice, 20",
            "GoodsSameKindLowerPriceRate, 20.00%",
            "GoodsSameKindMTLowerPrice, 120"})
    void sameKindRulesFindTheCheapestSameKindGoodsBySearch(String number, String actual) {
        // The property numbered classid is the field the same-goods rule compares on, set as the
        // base data of its nested samerule row.
        DynamicObject property = save("pbd_esmapping_property", "number", "classid");
        DynamicObject sameRule = BusinessDataServiceHelper.newDynamicObject("pmm_samegoodsrule");
        sameRule.set("id", 1893437194405041152L);
        sameRule.set("issamekind", true);
        sameRule.getDynamicObjectCollection("entryentity").addNew().getDynamicObjectCollection("samerule").addNew()
                .set("fbasedataid", property);
        SaveServiceHelper.save(new DynamicObject[]{sameRule});
        // Index rows: goods 11 at 120 and goods 12 at 100 share class 7, while goods 13 at 50 is
        // in class 8 and must be passed over even though it is cheaper.
        index("goodsid", GOODS, "classid", 7L, "price", new BigDecimal("120"), "source", "2");
        index("goodsid", 12L, "classid", 7L, "price", new BigDecimal("100"), "source", "2");
        index("goodsid", 13L, "classid", 8L, "price", new BigDecimal("50"), "source", "2");

        IOperateMonitorRuleService rule = rule(number);
        // Goods 12 is found: 120 against 100 gives 20 or 20.00%, and the above-lowest rule reports
        // the own price 120.
        MonitorRuleServiceResult hit = rule.isMatchMonitorRule(param("2", "120", null, "0"), new BigDecimal("19.99"));
        assertEquals(Arrays.asList(true, actual, new BigDecimal("100"), 12L), Arrays.asList(hit.isMatch(),
                hit.getActualVal(), hit.getCompareValue(), hit.getCompareObjId()));
        MonitorRuleServiceParam unindexed = param("2", "120", null, "0");
        // Goods 77 has no index row.
        unindexed.setGoodsId(77L);
        assertFalse(rule.isMatchMonitorRule(unindexed, new BigDecimal("19.99")).isMatch());
    }

    private static IOperateMonitorRuleService rule(String number) {
        // The registry returns the extension registered under the number, or null when there is
        // none.
        return ScmExtensionFactory.getExtensionFacotry(IOperateMonitorRuleService.class).getExtension(number);
    }

    /**
     * A null same-goods map makes the same-kind rules search the index; the shop price is set
     * through setShopPirce.
     */
    private static MonitorRuleServiceParam param(String platform, String taxPrice, Map<String, Object> same,
                                                 String shopPrice) {
        MonitorRuleServiceParam param = new MonitorRuleServiceParam();
        param.setGoodsId(GOODS);
        param.setGoodsPoolId(POOL);
        param.setPlatform(platform);
        param.setTaxPrice(new BigDecimal(taxPrice));
        param.setShopPirce(new BigDecimal(shopPrice));
        param.setSameGoodsMap(same);
        return param;
    }

    private static MonitorRuleServiceParam withLogs(MonitorRuleServiceParam param) {
        // Two logs, newest first: the later one from 90 to 100, the earlier one from 80 to 100.
        param.setPriceLogList(new ArrayList<>(Arrays.asList(log("2024-03-01", 90, 100), log("2024-01-01", 80, 100))));
        return param;
    }

    private static Map<String, Object> log(String day, Integer lastPrice, int taxPrice) {
        // Each log is a plain map of adjust time, last price (null allowed) and new tax price.
        Map<String, Object> log = new HashMap<>();
        log.put("adjustdate", Timestamp.valueOf(day + " 10:00:00"));
        log.put("lastprice", lastPrice == null ? null : new BigDecimal(lastPrice));
        log.put("taxprice", new BigDecimal(taxPrice));
        return log;
    }

    private static Map<String, Object> sameGoods(int price, String source) {
        // The compared goods is always id 9.
        Map<String, Object> same = new HashMap<>();
        same.put("price", new BigDecimal(price));
        same.put("source", source);
        same.put("goodsid", 9L);
        return same;
    }

    /**
     * Stored logs of the goods, newest first, for both platforms; an older row of another goods
     * and of another pool would lower the first price if the filters failed.
     */
    private static void storePriceLogs() {
        // The mall goods is saved under GOODS with a current price of 100, so the stored logs can
        // reference it.
        DynamicObject mallGoods = BusinessDataServiceHelper.newDynamicObject("pbd_mallgoods");
        mallGoods.set("id", GOODS);
        mallGoods.getDynamicObjectCollection("priceinfo").addNew().set("price", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[]{mallGoods});
        DynamicObject otherGoods = save("pbd_mallgoods", "number", "other");
        // Two logs of GOODS at 90 (newer) and 80 (older), then an older log of the other goods at
        // 10.
        save("pbd_mallgoods_pricelog", "mallgoods", mallGoods, "price", new BigDecimal("90"), "modifytime", day("2024-03-01"));
        save("pbd_mallgoods_pricelog", "mallgoods", mallGoods, "price", new BigDecimal("80"), "modifytime", day("2024-01-01"));
        save("pbd_mallgoods_pricelog", "mallgoods", otherGoods, "price", new BigDecimal("10"), "modifytime", day("2023-01-01"));
        // pmm_newpricelog rows on GOODS and POOL with last prices 90 and 80, then an older row on
        // pool 22 at 10.
        save("pmm_newpricelog", "goods_id", GOODS, "goodspool_id", POOL, "lastprice", new BigDecimal("90"),
                "taxprice", new BigDecimal("100"), "adjustdate", day("2024-03-01"));
        save("pmm_newpricelog", "goods_id", GOODS, "goodspool_id", POOL, "lastprice", new BigDecimal("80"),
                "taxprice", new BigDecimal("90"), "adjustdate", day("2024-01-01"));
        save("pmm_newpricelog", "goods_id", GOODS, "goodspool_id", 22L, "lastprice", new BigDecimal("10"),
                "taxprice", new BigDecimal("80"), "adjustdate", day("2023-01-01"));
    }

    private static void orderLine(DynamicObject order, long goods, String status, String amount) {
        // Each call adds one entry line with goods, entry status and tax amount.
        DynamicObject line = order.getDynamicObjectCollection("entryentity").addNew();
        line.set("goods_id", goods);
        line.set("entrystatus", status);
        line.set("taxamount", new BigDecimal(amount));
    }

    private static Timestamp day(String day) {
        // Uses the same fixed time of day as the log maps.
        return Timestamp.valueOf(day + " 10:00:00");
    }

    private static BigDecimal dec(String text) {
        return new BigDecimal(text);
    }
}
