/*
 * Tests for the service that links goods to materials. The tests save goods and mapping rows, call
 * the service, and read stored rows back by id to check what it wrote or changed. They cover
 * updating an existing mapping versus adding a new one, how platform and the ecgoods link are
 * filled from the goods source, which of several old rows is updated, looking up materials through
 * a category's material group, and empty inputs.
 */
package kd.scm.pmm.business.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.constant.BillAssistConstant;
import kd.scm.pmm.business.model.product.ProdMatMapping;
import kd.scm.pmm.testsupport.HostTestBase;

class ProdMatMappingServiceImplTest extends HostTestBase {

    private final ProdMatMappingServiceImpl service = new ProdMatMappingServiceImpl();

    /**
     * Reads a mapping row back by id so tests can check exactly what the service stored.
     */
    private static DynamicObject mapping(long mappingId) {
        return BusinessDataServiceHelper.loadSingleFromCache(mappingId, "pmm_prodmatmapping");
    }

    @Test
    void savesNewAndUpdatesExistingMappingThenQueriesThem() {
        // G1 already has a mapping (material 7, category 5); G2 has none. The save returns a map
        // from goods id to mapping id. G1's existing row is updated to material 11 with its
        // category cleared. G2 gets a new row whose platform "2" copies the goods source and whose
        // ecgoods links back to G2.
        long oldGoods = save("pmm_prodmanage", "number", "G1", "source", "2").getLong("id");
        long newGoods = save("pmm_prodmanage", "number", "G2", "source", "2").getLong("id");
        long existing = save("pmm_prodmatmapping", "goods_id", oldGoods, "material_id", 7L,
                "category_id", 5L, "modifytime", new Timestamp(1000L)).getLong("id");

        Map<Long, Long> res = service.saveProdMatMappingWithRes(new HashSet<>(Arrays.asList(
                new ProdMatMapping(oldGoods, 11L), new ProdMatMapping(newGoods, 22L))));

        assertEquals(existing, res.get(oldGoods).longValue());
        assertEquals(2, res.size());
        assertEquals(11L, mapping(existing).getLong("material_id"));
        assertNull(mapping(existing).get("category"));
        DynamicObject added = mapping(res.get(newGoods));
        assertEquals(22L, added.getLong("material_id"));
        assertEquals("2", added.getString("platform"));
        assertEquals(newGoods, added.getLong("ecgoods_id"));

        // Given the two goods ids, the query returns both pairs with the new materials; the set
        // comparison uses ProdMatMapping's equals.
        Set<ProdMatMapping> found = service.queryProdsByMatId(new HashSet<>(Arrays.asList(oldGoods, newGoods)));
        assertEquals(new HashSet<>(Arrays.asList(new ProdMatMapping(oldGoods, 11L), new ProdMatMapping(newGoods, 22L))),
                found);
    }

    @Test
    void materialsOfGoodsCategoryComeFromItsGroupUnderTheMaterialStandard() {
        // Category 300 maps to group 40. Only 501 is in group 40 under the material standard: 502
        // uses standard 1 and 503 is in group 41. Category 999 has no mapping and gives an empty
        // map.
        save("pmm_categorymatmapping", "goodscategory_id", 300L, "materialgroup_id", 40L);
        save("bd_materialgroupdetail", "material_id", 501L, "group_id", 40L, "standard_id", BillAssistConstant.MATERIAL_STANDARD_ID);
        save("bd_materialgroupdetail", "material_id", 502L, "group_id", 40L, "standard_id", 1L);
        save("bd_materialgroupdetail", "material_id", 503L, "group_id", 41L, "standard_id", BillAssistConstant.MATERIAL_STANDARD_ID);

        Map<Long, List<Long>> res = service.getMaterialIdsByGoodsCategoryMapping(300L);

        assertEquals(Collections.singletonMap(300L, Collections.singletonList(501L)), res);
        assertTrue(service.getMaterialIdsByGoodsCategoryMapping(999L).isEmpty());
    }

    @Test
    void selfGoodsGetNoEcGoodsLinkAndOnlyTheNewestOfOldRowsIsUpdated() {
        // With two rows for one goods, only the one with the later modifytime (2000) is updated to
        // material 9, and the older row keeps 1. A new row for goods of source "1" gets ecgoods_id
        // 0.
        long self = save("pmm_prodmanage", "number", "S1", "source", "1").getLong("id");
        long older = save("pmm_prodmatmapping", "goods_id", self, "material_id", 1L,
                "modifytime", new Timestamp(1000L)).getLong("id");
        long newer = save("pmm_prodmatmapping", "goods_id", self, "material_id", 2L,
                "modifytime", new Timestamp(2000L)).getLong("id");
        long selfNew = save("pmm_prodmanage", "number", "S2", "source", "1").getLong("id");

        Map<Long, Long> res = service.saveProdMatMappingWithRes(new HashSet<>(Arrays.asList(
                new ProdMatMapping(self, 9L), new ProdMatMapping(selfNew, 8L))));

        assertEquals(newer, res.get(self).longValue());
        assertEquals(9L, mapping(newer).getLong("material_id"));
        assertEquals(1L, mapping(older).getLong("material_id"));
        assertEquals(0L, mapping(res.get(selfNew)).getLong("ecgoods_id"));
    }

    @Test
    void emptyInputsQueryAndSaveNothing() {
        // Empty sets give empty results, and the query with no filter shows that no mapping row
        // was written.
        assertTrue(service.queryProdsByMatId(new HashSet<Long>()).isEmpty());
        assertTrue(service.saveProdMatMappingWithRes(new HashSet<ProdMatMapping>()).isEmpty());
        assertTrue(QueryServiceHelper.query("pmm_prodmatmapping", "id", null).isEmpty());
    }
}
