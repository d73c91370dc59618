/*
 * Tests writeBackSpu, which links each Sku to a row of the SPU named by its spu number. A Sku is
 * accepted when its create org and supplier equal the SPU's, its base spec values include the
 * SPU's, and a map row with its sale value is free; the row then takes the goods id, number, name
 * and price. Each rejected Sku adds "number：message" to the "msg" entry, in list order, and its
 * goods loses its SPU link. The spu helper saves one SPU with free rows, and the sku helper saves
 * a goods record with a matching Sku.
 */
package kd.scm.pmm.business.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.malcore.domain.Sku;
import kd.scm.pmm.testsupport.HostTestBase;

class PmmProdManageAuditServiceImplTest extends HostTestBase {

    private final PmmProdManageAuditServiceImpl service = new PmmProdManageAuditServiceImpl();

    /** SPU-1 of org 100 and supplier 20 with base spec 101 and one empty SKU map row per sale value. */
    private static DynamicObject spu(long... saleValues) {
        DynamicObject spu = BusinessDataServiceHelper.newDynamicObject("pmm_spu");
        spu.set("number", "SPU-1");
        spu.set("orgfield_id", 100L);
        spu.set("supplier_id", 20L);
        // The SPU's only base spec value is 101, so a Sku holding {101, 102} includes it.
        spu.getDynamicObjectCollection("baseattributeentry").addNew().set("prodattributevalue_id", 101L);
        for (long saleValue : saleValues) {
            DynamicObject entry = spu.getDynamicObjectCollection("spuskumapentry").addNew();
            // A goods_id of 0 marks the row as free for a Sku to take.
            entry.set("goods_id", 0L);
            entry.set("skunumber", "");
            entry.set("skuname", "");
            entry.set("price", BigDecimal.ZERO);
            // Each row holds one sale value, which a Sku must carry to take the row.
            entry.getDynamicObjectCollection("spuatrdetailentry").addNew().set("saleprodattributevalueid_id", saleValue);
        }
        return SaveServiceHelper.save(new DynamicObject[]{spu})[0];
    }

    /** A goods record and its Sku of SPU-1, org 100, supplier 20, base spec 101. */
    private static Sku sku(String number, long saleValue) {
        long id = save("pmm_prodmanage", "number", number, "name", "Goods " + number, "price", new BigDecimal("9.50"),
                "spunumber", "SPU-1", "mulmodel", true).getLong("id");
        Sku sku = new Sku();
        sku.setId(id);
        sku.setNumber(number);
        sku.setSpu("SPU-1");
        sku.setCreateOrg(100L);
        sku.setSupplier(20L);
        sku.setBaseAttributeValues(new HashSet<>(Arrays.asList(101L, 102L)));
        sku.setSaleAttributeValues(new HashSet<>(Collections.singletonList(saleValue)));
        return sku;
    }

    /**
     * Reloads the SPU so the assertions see stored values, not the in-memory copy.
     */
    private static DynamicObject storedEntry(DynamicObject spu, int row) {
        return BusinessDataServiceHelper.loadSingleFromCache(spu.getLong("id"), "pmm_spu")
                .getDynamicObjectCollection("spuskumapentry").get(row);
    }

    @Test
    void writeBackLinksSkuToTheMatchingSpuRowAndCopiesSharedFields() {
        DynamicObject spu = spu(201L, 202L);
        // The row id is kept to show the row is updated in place rather than replaced.
        long rowId = spu.getDynamicObjectCollection("spuskumapentry").get(1).getLong("id");
        Sku sku = sku("SKU-A", 202L);

        Map<String, Object> res = service.writeBackSpu(new ArrayList<>(Collections.singletonList(sku)));

        // A run with no rejection gives an empty map.
        assertTrue(res.isEmpty());
        DynamicObject row = storedEntry(spu, 1);
        assertEquals(rowId, row.getLong("id"));
        assertEquals(sku.getId(), row.getLong("goods_id"));
        assertEquals("SKU-A", row.getString("skunumber"));
        assertEquals("Goods SKU-A", row.getString("skuname"));
        // Price, number and name come from the goods record, not from the Sku.
        assertEquals(new BigDecimal("9.50"), row.getBigDecimal("price"));
        // The row for sale value 201 stays free.
        assertEquals(0L, storedEntry(spu, 0).getLong("goods_id"));
    }

    @Test
    void mismatchingSkusAreReportedOnceEachAndTheirSpuLinkIsCleared() {
        DynamicObject spu = spu(201L, 202L);
        Sku taken = sku("TAKEN", 202L);
        Sku other = sku("OTHER", 202L);
        DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(spu.getLong("id"), "pmm_spu");
        // Row 202 now links OTHER, so TAKEN finds it already linked.
        stored.getDynamicObjectCollection("spuskumapentry").get(1).set("goods_id", other.getId());
        SaveServiceHelper.save(new DynamicObject[]{stored});
        Sku orgBad = sku("ORG", 201L);
        // Create org 101 differs from the SPU's org 100.
        orgBad.setCreateOrg(101L);
        Sku supplierBad = sku("SUP", 201L);
        supplierBad.setSupplier(21L);
        Sku baseBad = sku("BASE", 201L);
        // Base values {102} lack the SPU's 101.
        baseBad.setBaseAttributeValues(new HashSet<>(Collections.singletonList(102L)));
        // No row holds sale value 203; this is reported with the base spec message.
        Sku noRow = sku("NOROW", 203L);
        Sku good = sku("GOOD", 201L);
        Sku gone = sku("GONE", 201L);
        // No SPU has this number, so GONE gets the deleted-SPU message.
        gone.setSpu("SPU-DELETED");
        List<Sku> skus = new ArrayList<>(Arrays.asList(orgBad, supplierBad, baseBad, noRow, taken, good, gone));

        Map<String, Object> res = service.writeBackSpu(skus);

        assertEquals("ORG：SKU的采购组织与SPU审批组织不一致。\nSUP：SKU的采购组织与SPU所属商家不一致。\n"
                + "BASE：SKU商品规格未包含SPU商品规格。\nTAKEN：关联SKU分录已关联其他SKU。\n"
                + "NOROW：SKU商品规格未包含SPU商品规格。\nGONE：SPU已被删除。\n", res.get("msg").toString());
        // Rejected Skus stay in the caller's list.
        assertEquals(7, skus.size());
        // GOOD takes the free row 201 even though earlier Skus in the list were rejected.
        assertEquals(good.getId(), storedEntry(spu, 0).getLong("goods_id"));
        assertEquals(other.getId(), storedEntry(spu, 1).getLong("goods_id"));
        DynamicObject orgBadGoods = BusinessDataServiceHelper.loadSingleFromCache(orgBad.getId(), "pmm_prodmanage");
        // A rejected goods has its SPU number reset to a single space and mulmodel turned off.
        assertEquals(" ", orgBadGoods.getString("spunumber"));
        assertFalse(orgBadGoods.getBoolean("mulmodel"));
    }

    @Test
    void noSkusGiveAnEmptyResult() {
        // Both a null list and an empty list give an empty map.
        assertTrue(service.writeBackSpu(null).isEmpty());
        assertTrue(service.writeBackSpu(new ArrayList<Sku>()).isEmpty());
    }
}
