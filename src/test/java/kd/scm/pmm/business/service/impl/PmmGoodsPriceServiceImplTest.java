/*
 * Tests addGoodsPriceHistoryRecords. Each GoodsPriceHistoryRecord names a goods, a protocol and a
 * protocol entry; a pool row with the same goods and protocol entry fills the record with the
 * goods' number, name and currency and the pool's price type, prices and tax rate. The service
 * then saves one pmm_newpricelog row for each record that has a number, filled or given.
 */
package kd.scm.pmm.business.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.domain.GoodsPriceHistoryRecord;
import kd.scm.pmm.testsupport.HostTestBase;

class PmmGoodsPriceServiceImplTest extends HostTestBase {

    private static final long PROTOCOL = 11L;
    private static final long PROTOCOL_ENTRY = 12L;

    /**
     * Every pool row uses protocol 11 and entry 12, price 100, tax rate 13 and tax rate id 9; only
     * the goods, price type and tax price vary.
     */
    private static long pool(long goodsId, String priceType, int taxPrice) {
        return save("pmm_prodpool", "goods_id", goodsId, "protocol_id", PROTOCOL, "protocolentry_id", PROTOCOL_ENTRY,
                "pricetype", priceType, "taxprice", BigDecimal.valueOf(taxPrice), "price", new BigDecimal("100"),
                "taxrate", new BigDecimal("13"), "taxrateid", 9L).getLong("id");
    }

    /**
     * Each record carries last price 110 and source bill type pmm_priceaudit; the test sets its
     * protocol entry and bill number.
     */
    private static GoodsPriceHistoryRecord record(long goodsId, long protocolEntryId, String billNo) {
        GoodsPriceHistoryRecord record = new GoodsPriceHistoryRecord();
        record.setGoodsId(goodsId);
        record.setProtocolId(PROTOCOL);
        record.setProtocolEntryId(protocolEntryId);
        record.setLastPrice(new BigDecimal("110"));
        record.setSrcBillNo(billNo);
        record.setSrcBillType("pmm_priceaudit");
        return record;
    }

    /**
     * Sorted by source bill number, so the list positions match PR-1, PR-2 and PR-3 in order.
     */
    private static DynamicObjectCollection priceLogs() {
        return QueryServiceHelper.query("pmm_newpricelog",
                "goodspool,goods,pricetype,curr,lastprice,taxprice,shopprice,price,taxrate,taxrateid,name,number,srcbillno",
                new QFilter[0], "srcbillno");
    }

    @Test
    void addGoodsPriceHistoryRecordsFillsRecordsFromThePoolAndSavesLogRows() {
        // The goods' currency id 7 is expected on the log row.
        long goodsId = save("pmm_goods", "number", "G1", "name", "Pen", "curr_id", 7L).getLong("id");
        long poolId = pool(goodsId, "B", 113);
        List<GoodsPriceHistoryRecord> records = new ArrayList<>();
        records.add(record(goodsId, PROTOCOL_ENTRY, "PR-1"));

        new PmmGoodsPriceServiceImpl().addGoodsPriceHistoryRecords(records);

        // The service writes the filled values back into the caller's record as well as into the
        // log.
        assertEquals("G1", records.get(0).getNumber());
        DynamicObjectCollection logs = priceLogs();
        assertEquals(1, logs.size());
        DynamicObject log = logs.get(0);
        assertEquals(poolId, log.getLong("goodspool"));
        assertEquals(goodsId, log.getLong("goods"));
        assertEquals("B", log.getString("pricetype"));
        assertEquals(7L, log.getLong("curr"));
        assertEquals(110, log.getBigDecimal("lastprice").intValueExact());
        // Both tax price and shop price take the pool's tax price 113, while price keeps the
        // pool's 100.
        assertEquals(113, log.getBigDecimal("taxprice").intValueExact());
        assertEquals(113, log.getBigDecimal("shopprice").intValueExact());
        assertEquals(100, log.getBigDecimal("price").intValueExact());
        assertEquals(13, log.getBigDecimal("taxrate").intValueExact());
        assertEquals(9L, log.getLong("taxrateid"));
        assertEquals("Pen", log.getString("name"));
        assertEquals("G1", log.getString("number"));
        assertEquals("PR-1", log.getString("srcbillno"));
    }

    @Test
    void recordsWithoutMatchingPoolRowKeepTheirOwnValuesAndNeedANumber() {
        long goodsId = save("pmm_goods", "number", "G1", "name", "Pen").getLong("id");
        // Price type "A" on the pool must reach the log of PR-1.
        pool(goodsId, "A", 113);
        List<GoodsPriceHistoryRecord> records = new ArrayList<>();
        records.add(record(goodsId, PROTOCOL_ENTRY, "PR-1"));
        // Other protocol entry: no pool row fills it, and without a number of its own it is not saved.
        records.add(record(goodsId, 99L, "PR-2"));
        // Other protocol entry with the caller's own number: saved as given, not as a ladder price.
        GoodsPriceHistoryRecord own = record(goodsId, 98L, "PR-3");
        own.setNumber("OWN");
        own.setLadPrice(true);
        own.setTaxprice(new BigDecimal("50"));
        records.add(own);

        new PmmGoodsPriceServiceImpl().addGoodsPriceHistoryRecords(records);

        // Records that are not saved stay in the caller's list.
        assertEquals(3, records.size());
        DynamicObjectCollection logs = priceLogs();
        // PR-2 has no pool row and no number, so only PR-1 and PR-3 are logged.
        assertEquals(2, logs.size());
        assertEquals("PR-1", logs.get(0).getString("srcbillno"));
        assertEquals("A", logs.get(0).getString("pricetype"));
        assertEquals("PR-3", logs.get(1).getString("srcbillno"));
        assertEquals("OWN", logs.get(1).getString("number"));
        assertEquals("B", logs.get(1).getString("pricetype"));
        assertEquals(50, logs.get(1).getBigDecimal("taxprice").intValueExact());
        // With no pool row the log's pool stays 0, and the record's own number and tax price 50
        // are used.
        assertEquals(0L, logs.get(1).getLong("goodspool"));
    }
}
