/*
 * Tests PmmSelfGoodsUpgradeService.selfGoodsUpgradeExecuteService, which rebuilds pmm_newpricelog
 * rows from the listing audits and price audits of one goods in one pool. Each test saves audit
 * bills through two helpers, runs the service with a fixed cutoff, then reads the price log back,
 * ordered by adjust date, as short strings. The first test checks how prices chain across the two
 * bill kinds. The second checks which bills and which older log rows the cutoff and the status
 * fields keep out.
 */
package kd.scm.pmm.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pmm.testsupport.HostTestBase;

class PmmSelfGoodsUpgradeServiceTest extends HostTestBase {

    /**
     * Passed as the service's cutoff. The second test puts one log row exactly at this time and
     * another one second after it.
     */
    private static final Timestamp CUTOFF = Timestamp.valueOf("2024-04-01 00:00:00");

    private long goodsId;
    private long poolId;

    @BeforeEach
    void goodsInPool() {
        // The goods has tax rate 13, and its pool row carries protocol 11 and protocol entry 12,
        // the same ids the listing audits below use.
        goodsId = save("pmm_goods", "number", "G1", "name", "Pen", "taxrateid", 9L,
                "taxrate", new BigDecimal("13")).getLong("id");
        poolId = save("pmm_prodpool", "goods_id", goodsId, "protocol_id", 11L, "protocolentry_id", 12L).getLong("id");
    }

    /** A listing audit (pmm_prodaudit) of the goods, confirmed on the given day. */
    private void prodAudit(String billNo, String day, int taxPrice, String origin, String bizType, String entryResult) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pmm_prodaudit");
        bill.set("billno", billNo);
        bill.set("biztype", bizType);
        bill.set("origin", origin);
        bill.set("protocolid", 11L);
        // The confirm time is always 10:00 on the given day, so bills on different days sort by
        // day, and a day after the cutoff falls past it.
        bill.set("cfmdate", Timestamp.valueOf(day + " 10:00:00"));
        bill.set("org_id", 100L);
        bill.set("curr_id", 7L);
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("goods_id", goodsId);
        entry.set("protocolentry_id", 12L);
        // The entry result and the biz type are passed in, so the second test can save bills with
        // "2" in them, and those bills give no log row.
        entry.set("entryresult", entryResult);
        entry.set("pricetype", "A");
        entry.set("taxprice", BigDecimal.valueOf(taxPrice));
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /** A price audit (pmm_priceaudit) of the goods' pool row, confirmed on the given day. */
    private void priceAudit(String billNo, String day, int taxPrice, String cfmStatus) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pmm_priceaudit");
        bill.set("billno", billNo);
        // The tests pass "B" for a bill that gives a log row and "A" for one that does not.
        bill.set("cfmstatus", cfmStatus);
        bill.set("cfmdate", Timestamp.valueOf(day + " 10:00:00"));
        bill.set("curr_id", 7L);
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("goods_id", goodsId);
        entry.set("prodpool_id", poolId);
        entry.set("pricetype", "B");
        entry.set("taxprice", BigDecimal.valueOf(taxPrice));
        // The old price 99 never shows up as lastprice in the expected logs; lastprice there comes
        // from the previous log in the chain.
        entry.set("taxprice_old", new BigDecimal("99"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /** The price log rows as "bill:source type:pricetype:lastprice->taxprice", oldest first. */
    private static List<String> priceLogs() {
        List<String> result = new ArrayList<>();
        // Rows come back ordered by adjustdate. The KEPT row in the second test shows that an
        // unset string prints as null and an unset lastprice as 0.
        for (DynamicObject row : QueryServiceHelper.query("pmm_newpricelog",
                "srcbillno,srcentitybilltype,pricetype,lastprice,taxprice,adjustdate", new QFilter[0], "adjustdate")) {
            result.add(row.getString("srcbillno") + ":" + row.getString("srcentitybilltype") + ":"
                    + row.getString("pricetype") + ":" + row.getBigDecimal("lastprice").intValue() + "->"
                    + row.getBigDecimal("taxprice").intValue());
        }
        return result;
    }

    @Test
    void upgradeChainsPricesOfBothAuditKindsByConfirmDate() {
        // Bills are saved newest first, so the expected chain shows the service orders them by
        // confirm date, not by save order.
        prodAudit("PA-2", "2024-03-01", 15, "2", "1", "1");
        priceAudit("PR-1", "2024-02-01", 12, "B");
        prodAudit("PA-1", "2024-01-01", 10, "1", "1", "1");

        new PmmSelfGoodsUpgradeService().selfGoodsUpgradeExecuteService(CUTOFF);

        // PA-1 (January, price 10) opens the chain with lastprice equal to its own price: 10->10.
        // PR-1 (February, 12) takes the last price 10, and PA-2 (March, 15) takes 12. PA-1's
        // origin "1" gives source type ent_prodrequest, while PA-2, with origin "2", keeps
        // pmm_prodaudit.
        assertEquals(Arrays.asList("PA-1:ent_prodrequest:A:10->10", "PR-1:pmm_priceaudit:B:10->12",
                "PA-2:pmm_prodaudit:A:12->15"), priceLogs());
        // The log row also copies the goods number, name and tax rate from pmm_goods, the pool id,
        // and the bill's currency 7.
        DynamicObject first = QueryServiceHelper.queryOne("pmm_newpricelog", "goodspool,goods,number,name,curr,taxrate",
                new QFilter[]{new QFilter("srcbillno", "=", "PA-1")});
        assertEquals(poolId, first.getLong("goodspool"));
        assertEquals(goodsId, first.getLong("goods"));
        assertEquals("G1", first.getString("number"));
        assertEquals("Pen", first.getString("name"));
        assertEquals(7L, first.getLong("curr"));
        assertEquals(13, first.getBigDecimal("taxrate").intValueExact());
    }

    @Test
    void onlyConfirmedAuditsUpToTheCutoffAreRebuiltAndOnlyOlderLogsReplaced() {
        // Origin is null here, so unlike in the first test the source type stays pmm_prodaudit.
        prodAudit("PA-1", "2024-01-01", 10, null, "1", "1");
        // An audit naming the goods 1000 times more puts its id on two pages of 1000.
        DynamicObject many = BusinessDataServiceHelper.newDynamicObject("pmm_prodaudit");
        // This bill has only a confirm date and goods ids, with no bill number or price. It gives
        // no log row of its own, and PA-1 still appears only once.
        many.set("cfmdate", Timestamp.valueOf("2024-01-05 10:00:00"));
        for (int i = 0; i < 1000; i++) {
            many.getDynamicObjectCollection("entryentity").addNew().set("goods_id", goodsId);
        }
        SaveServiceHelper.save(new DynamicObject[]{many});
        // LATE is confirmed after the cutoff, OTHER-BIZ has biz type "2", REJECTED has entry
        // result "2", and UNCONFIRMED has status "A"; none of them shows up in the logs.
        prodAudit("LATE", "2024-05-01", 11, "2", "1", "1");
        prodAudit("OTHER-BIZ", "2024-01-02", 12, "2", "2", "1");
        prodAudit("REJECTED", "2024-01-03", 13, "2", "1", "2");
        priceAudit("UNCONFIRMED", "2024-01-04", 14, "A");
        // STALE sits exactly at the cutoff and is replaced, while KEPT, one second later,
        // survives.
        save("pmm_newpricelog", "srcbillno", "STALE", "adjustdate", Timestamp.valueOf("2024-04-01 00:00:00"),
                "taxprice", BigDecimal.ONE);
        save("pmm_newpricelog", "srcbillno", "KEPT", "adjustdate", Timestamp.valueOf("2024-04-01 00:00:01"),
                "taxprice", BigDecimal.ONE);

        new PmmSelfGoodsUpgradeService().selfGoodsUpgradeExecuteService(CUTOFF);

        // PA-1 is alone in its chain, so its lastprice equals its own price 10.
        assertEquals(Arrays.asList("PA-1:pmm_prodaudit:A:10->10", "KEPT:null:null:0->1"), priceLogs());
    }
}
