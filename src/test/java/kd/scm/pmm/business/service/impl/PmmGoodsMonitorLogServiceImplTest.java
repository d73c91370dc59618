/*
 * Tests both sides of PmmGoodsMonitorLogServiceImpl. queryMonitorLogsByGoods reads open monitor
 * logs of the given goods, keeps rule rows by control type and pool, and merges them into one
 * GoodsMonitorLog per goods. addMonitorLogInfos writes a log for matched rule results and, for an
 * auto-down hit, raises a down bill: an EC audit bill on platform "2" when the EC parameter is on,
 * or an audit bill for a goods that has a pool id. The shared rule record's monitoring switch is
 * stored before each query, as the expected results change with it.
 */
package kd.scm.pmm.business.service.impl;

import static kd.scm.pmm.business.service.impl.PmmGoodsMonitorServiceImplTest.mallGoods;
import static kd.scm.pmm.business.service.impl.PmmGoodsMonitorServiceImplTest.param;
import static kd.scm.pmm.business.service.impl.PmmGoodsMonitorServiceImplTest.ruleRecord;
import static kd.scm.pmm.business.service.impl.PmmGoodsMonitorServiceImplTest.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.domain.GoodsMonitorLog;
import kd.scm.malcore.domain.GoodsMonitorRuleLog;
import kd.scm.pmm.business.service.IPmmGoodsMonitorLogService;
import kd.scm.pmm.testsupport.HostTestBase;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceParam;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceResult;

public class PmmGoodsMonitorLogServiceImplTest extends HostTestBase {

    private final IPmmGoodsMonitorLogService service = new PmmGoodsMonitorLogServiceImpl();

    /** A monitor log of the goods with one rule row per control type, rules named after it. */
    private static void log(long goodsId, String platform, long poolId, String dealStatus, String... controlTypes) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("pmm_goodsrulelog");
        log.set("goodsid", goodsId);
        // The goods number is derived from the id, so the test can check it is read back from the
        // log.
        log.set("goodsnum", "N" + goodsId);
        log.set("platform", platform);
        log.set("goodspool_id", poolId);
        log.set("dealstatus", dealStatus);
        for (String controlType : controlTypes) {
            DynamicObject row = log.getDynamicObjectCollection("rulelogentry").addNew();
            row.set("controltype", controlType);
            // Each rule is named after its control type, so ruleNames shows which rows survived.
            row.set("rule", save("pmm_monitorrule", "name", "rule" + controlType));
        }
        store(log);
    }

    /**
     * Renders each rule row as "name:controlType" in the order the log holds them.
     */
    private static List<String> ruleNames(GoodsMonitorLog log) {
        List<String> names = new ArrayList<>();
        for (GoodsMonitorRuleLog ruleLog : log.getGoodsMonitorRuleLogs()) {
            names.add(ruleLog.getRuleName() + ":" + ruleLog.getControlType());
        }
        return names;
    }

    /**
     * A matched result with business operation "2", threshold type "2", threshold 25% and actual
     * value 30.00%.
     */
    private static MonitorRuleServiceResult hit(boolean autoDown) {
        MonitorRuleServiceResult result = new MonitorRuleServiceResult();
        result.setMatch(true);
        result.setBizOperate("2");
        result.setThresholdType("2");
        result.setThreshold("25%");
        result.setActualVal("30.00%");
        result.setIsAutoDown(autoDown);
        return result;
    }

    /**
     * Selecting the entry field rulelogentry.actualval yields one row per rule entry of each log.
     */
    private static DynamicObjectCollection logsOf(long goodsId) {
        return QueryServiceHelper.query("pmm_goodsrulelog", "dealstatus,result,supplier,goodspool,curr,"
                + "rulelogentry.actualval", new QFilter("goodsid", "=", goodsId).toArray());
    }

    @Test
    void openAlarmsOfGoodsListPendingAndDownRules() {
        store(ruleRecord(true));
        // An open log of goods 501 with control types "2" and "3"; only the type "2" row is
        // expected back.
        log(501L, "2", 0L, "A", "2", "3");

        // An empty pool list still finds goods 501, whose log has pool 0.
        Collection<GoodsMonitorLog> logs = service.queryMonitorLogsByGoods(
                Collections.singletonList("501"), Collections.<Long>emptyList());

        assertEquals(1, logs.size());
        GoodsMonitorLog log = logs.iterator().next();
        assertEquals(501L, log.getGoodsId());
        assertEquals("N501", log.getGoodsNum());
        // The log's platform "2" comes back as the source.
        assertEquals("2", log.getSource());
        assertEquals(Collections.singletonList("rule2:2"), ruleNames(log));
    }

    @Test
    void openAlarmsSkipHandledLogsAndSelfGoodsOfOtherPoolsAndMergePerGoods() {
        store(ruleRecord(false));
        log(501L, "2", 0L, "A", "1");
        // With monitoring off and only a control type "1" row, the query gives null rather than an
        // empty collection.
        assertNull(service.queryMonitorLogsByGoods(Collections.singletonList("501"), Collections.<Long>emptyList()));

        store(ruleRecord(true));
        // A second open log of goods 501 whose type "2" row joins the earlier type "1" row.
        log(501L, "2", 0L, "A", "2");
        // Deal status "B" marks a handled log, which is skipped.
        log(501L, "2", 0L, "B", "2");
        // Goods 601 on platform "1" has logs in pools 61, 62 and 63; pool 63 is not in the pool
        // list, so its log is left out.
        log(601L, "1", 61L, "A", "1");
        log(601L, "1", 62L, "A", "2");
        log(601L, "1", 63L, "A", "1");

        Collection<GoodsMonitorLog> logs = service.queryMonitorLogsByGoods(Arrays.asList("501", "601"),
                Arrays.asList(61L, 62L));

        assertEquals(2, logs.size());
        for (GoodsMonitorLog log : logs) {
            if (log.getGoodsId() == 501L) {
                // Rows of both open logs of goods 501 are merged into one entry.
                assertEquals(Arrays.asList("rule1:1", "rule2:2"), ruleNames(log));
            } else {
                assertEquals(Arrays.asList("rule1:1", "rule2:2"), ruleNames(log));
                // Rows from pools 61 and 62 are merged, and pool 62 is the one reported.
                assertEquals(62L, log.getGoodsPoolId());
            }
        }
    }

    @Test
    void autoDownOnEcPlatformAuditsADownBillOnlyWhenTheEcParamIsOn() {
        long goodsId = mallGoods("G1");
        DynamicObject supplier = save("bd_supplier", "name", "S");
        // An enabled EC admission on platform "2" that links the supplier, from which the log and
        // bill take their supplier.
        save("pmm_ecadmit", "enable", true, "openstatus", "2", "platform", "2", "tenantid", "tenant-1",
                "malsupplier", supplier);
        // The ec_product_op parameter set to "true" turns on the automatic EC down bill.
        DynamicObject param = save("pmm_sysparam", "appid", "UUPIH+47DAK", "name", "ec_product_op", "value", "true");
        MonitorRuleServiceParam goods = param(goodsId, "2", "130", "100");

        service.addMonitorLogInfos(goods, Collections.singletonList(hit(true)));

        DynamicObjectCollection logs = logsOf(goodsId);
        assertEquals(1, logs.size());
        // After a successful down the log is marked handled ("B") with result "1".
        assertEquals("B", logs.get(0).getString("dealstatus"));
        assertEquals("1", logs.get(0).getString("result"));
        assertEquals(supplier.getLong("id"), logs.get(0).getLong("supplier"));
        assertEquals("30.00%", logs.get(0).getString("rulelogentry.actualval"));
        // One EC audit bill is expected, audited ("C"), of business type "2", carrying the param's
        // shop price 100.
        DynamicObjectCollection bills = QueryServiceHelper.query("pmm_ecprodaudit",
                "billstatus,biztype,supplier,platform,entryentity.goods,entryentity.shopprice", null);
        assertEquals(1, bills.size());
        assertEquals("C", bills.get(0).getString("billstatus"));
        assertEquals("2", bills.get(0).getString("biztype"));
        assertEquals(supplier.getLong("id"), bills.get(0).getLong("supplier"));
        assertEquals(goodsId, bills.get(0).getLong("entryentity.goods"));
        assertEquals(0, new BigDecimal("100").compareTo(bills.get(0).getBigDecimal("entryentity.shopprice")));

        // Turning the parameter off leaves the next log open ("A") with result "4" and creates no
        // new bill.
        param.set("value", "false");
        store(param);
        service.addMonitorLogInfos(goods, Collections.singletonList(hit(true)));
        logs = logsOf(goodsId);
        assertEquals(2, logs.size());
        assertEquals("A", logs.get(1).getString("dealstatus"));
        assertEquals("4", logs.get(1).getString("result"));
        assertEquals(1, QueryServiceHelper.query("pmm_ecprodaudit", "id", null).size());
    }

    @Test
    void autoDownOfSelfPoolGoodsConfirmsTheDownBillAndAFailedDownWritesNoLog() {
        // A currency of precision 1, carried to the log through the goods.
        DynamicObject yuan = save("bd_currency", "sign", "$", "priceprecision", 1);
        DynamicObject goods = save("pmm_prodmanage", "number", "P1", "name", "Pad", "curr", yuan);
        DynamicObject pool = save("pmm_prodpool", "goods", goods, "taxprice", new BigDecimal("130"),
                "auditorg_id", 100L, "pricetype", "A");
        MonitorRuleServiceParam param = param(goods.getLong("id"), "1", "130", "100");
        // Setting a pool id routes the down through the audit bill rather than the EC bill.
        param.setGoodsPoolId(pool.getLong("id"));

        service.addMonitorLogInfos(param, Collections.singletonList(hit(true)));

        DynamicObjectCollection logs = logsOf(goods.getLong("id"));
        assertEquals(1, logs.size());
        assertEquals("B", logs.get(0).getString("dealstatus"));
        assertEquals("1", logs.get(0).getString("result"));
        assertEquals(pool.getLong("id"), logs.get(0).getLong("goodspool"));
        assertEquals(yuan.getLong("id"), logs.get(0).getLong("curr"));
        // The audit bill is expected with bill and confirm status "B" and entry result "1".
        DynamicObjectCollection bills = QueryServiceHelper.query("pmm_prodaudit",
                "billstatus,cfmstatus,biztype,entryentity.goods,entryentity.entryresult", null);
        assertEquals(1, bills.size());
        assertEquals("B", bills.get(0).getString("billstatus"));
        assertEquals("B", bills.get(0).getString("cfmstatus"));
        assertEquals(goods.getLong("id"), bills.get(0).getLong("entryentity.goods"));
        assertEquals("1", bills.get(0).getString("entryentity.entryresult"));

        // A pool row whose goods record is gone: the down bill's download fails.
        DynamicObject orphan = save("pmm_prodpool", "goods_id", 987654L, "auditorg_id", 100L);
        MonitorRuleServiceParam orphanParam = param(987654L, "1", "130", "100");
        orphanParam.setGoodsPoolId(orphan.getLong("id"));
        // The service's exception reaches the caller, and no log is left for that goods.
        assertThrows(KDBizException.class,
                () -> service.addMonitorLogInfos(orphanParam, Collections.singletonList(hit(true))));
        assertEquals(0, logsOf(987654L).size());
    }
}
