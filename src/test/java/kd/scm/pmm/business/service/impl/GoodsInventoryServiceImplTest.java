/*
 * Tests the goods inventory service against stored pmm_inventory rows. A query reports goods that
 * have a row in the goods' base unit as tracked, and reports other goods as unlimited. Each order
 * movement (lock, cancel lock, confirm lock, return stock, modify) changes qty, lockedqty and
 * availableqty and writes one pmm_inventory_log row per affected SKU. Helpers save goods whose
 * base unit is UNIT, save inventory rows with availableqty precomputed, and wrap SKUs in a
 * one-order handle param. assertStock and logs read the stored results back after each call.
 */
package kd.scm.pmm.business.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.domain.GoodsInventory;
import kd.scm.malcore.domain.GoodsInventoryHandleOrder;
import kd.scm.malcore.domain.GoodsInventoryHandleParam;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;
import kd.scm.pmm.business.service.GoodsInventoryService;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;
import kd.scm.pmm.testsupport.HostTestBase;

class GoodsInventoryServiceImplTest extends HostTestBase {

    /**
     * Every goods saved by goods() has UNIT as its base unit; rows in OTHER_UNIT are the ones the
     * service must not treat as that goods' stock.
     */
    private static final long UNIT = 501L;
    private static final long OTHER_UNIT = 502L;
    /**
     * Creation time of every row saved by inventory(); return-stock calls compare an order's audit
     * date with it.
     */
    private static final Date CREATED = Timestamp.valueOf("2024-03-01 10:00:00");

    private final GoodsInventoryService service = PmmBusinessServiceFactory.serviceOf(GoodsInventoryService.class);

    private static long goods(String number) {
        return save("pmm_goods", "number", number, "unit_id", UNIT).getLong("id");
    }

    /**
     * availableqty is stored as qty minus locked so a fresh row is consistent, e.g. 10 and 3 give
     * 7.
     */
    private static long inventory(long goodsId, long unitId, int qty, int locked) {
        return save("pmm_inventory", "goods_id", goodsId, "unit_id", unitId, "qty", BigDecimal.valueOf(qty),
                "lockedqty", BigDecimal.valueOf(locked), "availableqty", BigDecimal.valueOf(qty - locked),
                "createtime", CREATED).getLong("id");
    }

    private static GoodsInventoryHandleSku sku(long goodsId, int qty) {
        GoodsInventoryHandleSku sku = new GoodsInventoryHandleSku();
        sku.setGoodsId(goodsId);
        sku.setQty(BigDecimal.valueOf(qty));
        return sku;
    }

    /**
     * The entity and operation names are fixed here and are copied into the log rows; auditDate
     * may be null, as in the lock, confirm and modify calls below.
     */
    private static GoodsInventoryHandleParam order(String billNo, Date auditDate, GoodsInventoryHandleSku... skus) {
        GoodsInventoryHandleOrder order = new GoodsInventoryHandleOrder();
        order.setBillNo(billNo);
        order.setEntityName("mal_order");
        order.setOperationName("submit");
        order.setAuditDate(auditDate);
        // Copied into an ArrayList so the order's list is not the fixed-size view Arrays.asList
        // returns.
        order.setSkuList(new ArrayList<>(Arrays.asList(skus)));
        GoodsInventoryHandleParam param = new GoodsInventoryHandleParam();
        param.getGoodsInventoryHandleOrderList().add(order);
        return param;
    }

    /** qty, lockedqty, availableqty of a stored inventory row. */
    private static void assertStock(long inventoryId, int qty, int locked, int available) {
        DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(inventoryId, "pmm_inventory");
        assertEquals(qty, row.getBigDecimal("qty").intValueExact(), "qty");
        assertEquals(locked, row.getBigDecimal("lockedqty").intValueExact(), "lockedqty");
        assertEquals(available, row.getBigDecimal("availableqty").intValueExact(), "availableqty");
    }

    /** The log rows as "bill:servicetype:changeqty:currentqty/lockedqty/availableqty", in save order. */
    private static List<String> logs() {
        List<String> result = new ArrayList<>();
        // An empty QFilter array selects every log row; the expected lists rely on rows coming
        // back in save order.
        DynamicObjectCollection rows = QueryServiceHelper.query("pmm_inventory_log",
                "entitybillno,servicetype,changeqty,currentqty,lockedqty,availableqty,goods,unit", new QFilter[0]);
        for (DynamicObject row : rows) {
            result.add(row.getString("entitybillno") + ":" + row.getString("servicetype") + ":"
                    + row.getBigDecimal("changeqty").intValue() + ":" + row.getBigDecimal("currentqty").intValue()
                    + "/" + row.getBigDecimal("lockedqty").intValue() + "/" + row.getBigDecimal("availableqty").intValue());
        }
        return result;
    }

    @Test
    void queryReportsBaseUnitRowsAsTrackedAndOtherGoodsAsUnlimited() {
        // Four SKUs name three goods: G1 twice, G2 with stock only in OTHER_UNIT, and G3 with no
        // row at all.
        long tracked = goods("G1");
        long otherUnitOnly = goods("G2");
        long noRow = goods("G3");
        inventory(tracked, UNIT, 10, 3);
        inventory(otherUnitOnly, OTHER_UNIT, 50, 0);

        List<GoodsInventory> result = service.queryGoodsInventory(
                Arrays.asList(sku(tracked, 1), sku(otherUnitOnly, 1), sku(noRow, 1), sku(tracked, 2)));

        Map<Long, GoodsInventory> byGoods = new HashMap<>();
        for (GoodsInventory inventory : result) {
            byGoods.put(inventory.getGoodsId(), inventory);
        }
        // Three results, not four: the second SKU for the tracked goods adds no entry.
        assertEquals(3, result.size());
        GoodsInventory stock = byGoods.get(tracked);
        assertFalse(stock.isUnlimited());
        assertEquals(10, stock.getCurrentQty().intValueExact());
        assertEquals(3, stock.getLockedQty().intValueExact());
        // Available 7 is current 10 minus locked 3.
        assertEquals(7, stock.getAvailableQty().intValueExact());
        assertTrue(byGoods.get(otherUnitOnly).isUnlimited());
        assertTrue(byGoods.get(noRow).isUnlimited());
    }

    @Test
    void orderMovementsLockCancelConfirmAndReturnStockWithLogRows() {
        long goodsId = goods("G1");
        long inventoryId = inventory(goodsId, UNIT, 10, 3);
        Date audited = Timestamp.valueOf("2024-03-02 10:00:00");

        // Trace from 10/3/7: locking 2 gives 10/5/5; cancelling 1 gives 10/4/6; confirming 2 takes
        // it from both qty and locked, giving 8/2/6; returning 2 adds to qty and available, giving
        // 10/2/8.
        service.addGoodsLockInventoryQty(order("SO-1", audited, sku(goodsId, 2)));
        assertStock(inventoryId, 10, 5, 5);
        service.cancelGoodsLockInventoryQty(order("SO-2", audited, sku(goodsId, 1)));
        assertStock(inventoryId, 10, 4, 6);
        service.confirmGoodsLockInventoryQty(order("SO-3", audited, sku(goodsId, 2)));
        assertStock(inventoryId, 8, 2, 6);
        service.addGoodsCurrentInventoryQty(order("SO-4", audited, sku(goodsId, 2)));
        assertStock(inventoryId, 10, 2, 8);

        // Service types 1 to 4 follow lock, cancel, confirm and return. changeqty is the positive
        // SKU qty, and the three numbers after it are the row's state after the move.
        assertEquals(Arrays.asList("SO-1:1:2:10/5/5", "SO-2:2:1:10/4/6", "SO-3:3:2:8/2/6", "SO-4:4:2:10/2/8"), logs());
        // The log also records the goods, the row's unit, and the order's entity and operation
        // names.
        DynamicObject log = QueryServiceHelper.queryOne("pmm_inventory_log", "goods,unit,entityname,operationname",
                new QFilter[]{new QFilter("entitybillno", "=", "SO-1")});
        assertEquals(goodsId, log.getLong("goods"));
        assertEquals(UNIT, log.getLong("unit"));
        assertEquals("mal_order", log.getString("entityname"));
        assertEquals("submit", log.getString("operationname"));
    }

    @Test
    void modifySetsStockAndCreatesMissingRow() {
        long existing = goods("G1");
        long missing = goods("G2");
        long inventoryId = inventory(existing, UNIT, 10, 3);
        GoodsInventoryHandleSku existingSku = sku(existing, 20);
        // The SKU's unit differs from the row's, yet the row keeps UNIT, as the query at the end
        // shows.
        existingSku.setUnit(OTHER_UNIT);
        // Two SKUs for the goods without a row. Only one row is created: it takes supplier and
        // category from the first SKU and ends with qty 5 from the second.
        GoodsInventoryHandleSku firstNewSku = sku(missing, 4);
        firstNewSku.setUnit(UNIT);
        firstNewSku.setSupplier(77L);
        firstNewSku.setCategory(88L);
        GoodsInventoryHandleSku newSku = sku(missing, 5);
        newSku.setUnit(UNIT);

        service.modifyGoodsCurrentInventoryQty(order("ADJ-1", null, existingSku, firstNewSku, newSku));

        // Modify sets qty to 20 and keeps locked 3, so available becomes 17.
        assertStock(inventoryId, 20, 3, 17);
        DynamicObjectCollection createdRows = QueryServiceHelper.query("pmm_inventory", "id,qty,availableqty,unit,supplier,goodsclass",
                new QFilter[]{new QFilter("goods", "=", missing)});
        assertEquals(1, createdRows.size());
        DynamicObject created = createdRows.get(0);
        assertEquals(5, created.getBigDecimal("qty").intValueExact());
        assertEquals(5, created.getBigDecimal("availableqty").intValueExact());
        assertEquals(UNIT, created.getLong("unit"));
        assertEquals(77L, created.getLong("supplier"));
        assertEquals(88L, created.getLong("goodsclass"));
        // One type-5 log per SKU. The second new-goods SKU logs 5/0/5 after 4/0/4, so the row
        // created for the first one is reused rather than duplicated.
        assertEquals(Arrays.asList("ADJ-1:5:20:20/3/17", "ADJ-1:5:4:4/0/4", "ADJ-1:5:5:5/0/5"), logs());
        // The created row is in the goods' base unit and the loaded row keeps it, so both are tracked.
        List<GoodsInventory> stock = service.queryGoodsInventory(Arrays.asList(sku(existing, 1), sku(missing, 1)));
        assertEquals(2, stock.size());
        assertFalse(stock.get(0).isUnlimited() || stock.get(1).isUnlimited());
    }

    @Test
    void movementsSkipGoodsWithoutBaseUnitRow() {
        long otherUnitOnly = goods("G1");
        long otherRow = inventory(otherUnitOnly, OTHER_UNIT, 10, 0);
        long unknownGoods = goods("G2");

        // Neither goods has a UNIT row, so lock and confirm change nothing and log nothing, and
        // the OTHER_UNIT row stays 10/0/10.
        service.addGoodsLockInventoryQty(order("SO-1", null, sku(otherUnitOnly, 2), sku(unknownGoods, 2)));
        service.confirmGoodsLockInventoryQty(order("SO-2", null, sku(otherUnitOnly, 2)));

        assertStock(otherRow, 10, 0, 10);
        assertTrue(logs().isEmpty());
    }

    @Test
    void stockIsReturnedOnlyForOrdersAuditedAfterTheRowWasCreated() {
        long goodsId = goods("G1");
        long inventoryId = inventory(goodsId, UNIT, 10, 0);

        // An audit date before CREATED and one equal to it both leave the row untouched; only the
        // later date, one second after CREATED, adds the 2.
        service.addGoodsCurrentInventoryQty(order("OLD", Timestamp.valueOf("2024-02-28 10:00:00"), sku(goodsId, 2)));
        service.addGoodsCurrentInventoryQty(order("SAME", CREATED, sku(goodsId, 2)));
        assertStock(inventoryId, 10, 0, 10);
        assertTrue(logs().isEmpty());

        service.addGoodsCurrentInventoryQty(order("NEW", Timestamp.valueOf("2024-03-01 10:00:01"), sku(goodsId, 2)));
        assertStock(inventoryId, 12, 0, 12);
        assertEquals(Arrays.asList("NEW:4:2:12/0/12"), logs());
    }
}
