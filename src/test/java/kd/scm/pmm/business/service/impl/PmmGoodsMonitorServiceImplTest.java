package kd.scm.pmm.business.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pmm.testsupport.HostTestBase;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceParam;

/**
 * Goods monitoring end to end; also holds the monitor set-up helpers the other monitor tests use.
 */
public class PmmGoodsMonitorServiceImplTest extends HostTestBase {

    /** The preset same-goods / price-monitor rule record the services read. */
    public static final long RULE_ID = 1893437194405041152L;

    /** The rule record (not yet saved) with its monitoring switch. */
    public static DynamicObject ruleRecord(boolean monitor) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("pmm_samegoodsrule");
        rule.set("id", RULE_ID);
        rule.set("isgoodsmonitor", monitor);
        return rule;
    }

    /**
     * Adds a row to section "pricemonitorentry" (fields prefixed "monitor") or "samecompareentry",
     * with control type "2", for a new monitor rule of that number and threshold type; gives the
     * monitor rule's id.
     */
    public static long entry(DynamicObject rule, String section, String number, String type, String threshold,
                             Integer start, Integer end, boolean autoDown) {
        // Only the price-monitor section prefixes its fields, e.g. "monitorpricerule" against
        // "pricerule".
        String p = "pricemonitorentry".equals(section) ? "monitor" : "";
        DynamicObject monitorRule = save("pmm_monitorrule", "number", number, "name", number, "thresholdtype", type);
        DynamicObject row = rule.getDynamicObjectCollection(section).addNew();
        row.set(p + "pricerule", monitorRule);
        row.set(p + "samethreshold", threshold);
        // A null bound stays null, leaving the band open on that side.
        row.set(p + "startprice", start == null ? null : new BigDecimal(start));
        row.set(p + "endprice", end == null ? null : new BigDecimal(end));
        // Every row added here has control type "2".
        row.set(p + "controltype", "2");
        row.set(p + "issameautodown", autoDown);
        return monitorRule.getLong("id");
    }

    public static void store(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /** A mall goods of platform "2": tax price 130, naked price 115, mall price 100, category 77. */
    public static long mallGoods(String number) {
        DynamicObject goods = BusinessDataServiceHelper.newDynamicObject("pbd_mallgoods");
        goods.set("number", number);
        goods.set("name", "Pen " + number);
        goods.set("group_id", 77L);
        goods.set("source", "2");
        DynamicObject price = goods.getDynamicObjectCollection("priceinfo").addNew();
        price.set("price", new BigDecimal("130"));
        price.set("nakedprice", new BigDecimal("115"));
        price.set("mallprice", new BigDecimal("100"));
        return SaveServiceHelper.save(new DynamicObject[]{goods})[0].getLong("id");
    }

    /**
     * Prices are passed as strings so they keep their exact scale, e.g. "130.455".
     */
    public static MonitorRuleServiceParam param(long goodsId, String platform, String taxPrice, String shopPrice) {
        MonitorRuleServiceParam param = new MonitorRuleServiceParam();
        param.setGoodsId(goodsId);
        param.setPlatform(platform);
        param.setTaxPrice(new BigDecimal(taxPrice));
        param.setShopPirce(new BigDecimal(shopPrice));
        return param;
    }

    /** Shop price 100 under an own tax price of 130: a difference of 30. */
    private static long overTaxpriceRule(boolean monitor, String threshold) {
        DynamicObject rule = ruleRecord(monitor);
        // Threshold type "3" with no band: the threshold compares against the plain price
        // difference.
        long ruleId = entry(rule, "pricemonitorentry", "GoodsShoppriceOverTaxprice", "3", threshold, null, null, false);
        store(rule);
        return ruleId;
    }

    private static DynamicObjectCollection logRows() {
        return QueryServiceHelper.query("pmm_goodsrulelog", "goodsid,goodsnum,dealstatus,result,platform,curr,"
                + "rulelogentry.controltype,rulelogentry.rule,rulelogentry.threshold,rulelogentry.actualval,"
                + "rulelogentry.compareval", null);
    }

    @Test
    void matchedRuleWritesAnOpenMonitorLogWithTheActualValueInCurrency() {
        long ruleId = overTaxpriceRule(true, "20");
        DynamicObject yuan = save("bd_currency", "sign", "¥", "priceprecision", 2);
        // The default currency comes from the "mal" parameter; its sign and precision 2 shape the
        // logged actual value.
        save("pmm_sysparam", "appid", "mal", "name", "defaultcurrency", "value", String.valueOf(yuan.getLong("id")));
        long goodsId = mallGoods("G1");

        // 130.455 over a shop price of 100: 30.455, rounded half up to the currency's precision.
        assertTrue(new PmmGoodsMonitorServiceImpl().isMatchMonitorRule(param(goodsId, "2", "130.455", "100")));

        DynamicObjectCollection rows = logRows();
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(goodsId, row.getLong("goodsid"));
        assertEquals("G1", row.getString("goodsnum"));
        assertEquals("A", row.getString("dealstatus"));
        // Result "4" with deal status A: an open alarm, since this row does not auto-down.
        assertEquals("4", row.getString("result"));
        assertEquals("2", row.getString("platform"));
        assertEquals(yuan.getLong("id"), row.getLong("curr"));
        assertEquals("2", row.getString("rulelogentry.controltype"));
        assertEquals(ruleId, row.getLong("rulelogentry.rule"));
        assertEquals("20", row.getString("rulelogentry.threshold"));
        assertEquals("¥30.46", row.getString("rulelogentry.actualval"));
        // The compare value is the shop price; compareTo ignores scale, so 100 and 100.00 are
        // equal.
        assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimal("rulelogentry.compareval")));
    }

    @Test
    void noMatchOrMonitoringOffOrUnknownGoodsWritesNoLog() {
        long goodsId = mallGoods("G1");
        PmmGoodsMonitorServiceImpl service = new PmmGoodsMonitorServiceImpl();
        // A difference equal to the fixed threshold is no match.
        overTaxpriceRule(true, "30");
        assertFalse(service.isMatchMonitorRule(param(goodsId, "2", "130", "100")));
        // Monitoring switched off: a rule that would match is not checked.
        overTaxpriceRule(false, "20");
        assertFalse(service.isMatchMonitorRule(param(goodsId, "2", "130", "100")));
        // The rule matches, but there is no goods to log it against.
        overTaxpriceRule(true, "20");
        // The match is still reported for unknown goods; the log is what is skipped.
        assertTrue(service.isMatchMonitorRule(param(987654L, "2", "130", "100")));
        assertEquals(0, logRows().size());
    }
}
