/*
 * Tests checkGoodsProtocol on audit-confirm bills whose rows each point at a saved product and may
 * carry a pool id. The service is expected to return one "bill number, goods" line per row without
 * a pool, each followed by a blank line, and to save each such bill sent back with status "D" and
 * a suggestion text. Bills whose rows all have a pool are neither reported, changed nor saved.
 */
package kd.scm.pmm.business.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pmm.testsupport.HostTestBase;

class PmmAuditCfmValidatorServiceImplTest extends HostTestBase {

    private final PmmAuditCfmValidatorServiceImpl service = new PmmAuditCfmValidatorServiceImpl();

    /** An unsaved audit-confirm bill with one row per goods; a row has a pool when pool is not 0. */
    private static DynamicObject bill(String billno, long pool, String... goodsNames) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pmm_prodauditcfm");
        bill.set("billno", billno);
        bill.set("cfmstatus", "A");
        for (String name : goodsNames) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("goods_id", save("pmm_prodmanage", "name", name).getLong("id"));
            row.set("prodpool_id", pool);
        }
        return bill;
    }

    @Test
    void billsWithRowsOutsideAnyPoolAreSentBackAndSaved() {
        long pool = save("pmm_prodpool", "name", "Pool").getLong("id");
        DynamicObject mixed = bill("B1", pool, "Pen");
        // This extra row gets no prodpool_id, so bill B1 mixes a pooled row with an unpooled one.
        DynamicObject row = mixed.getDynamicObjectCollection("entryentity").addNew();
        row.set("goods_id", save("pmm_prodmanage", "name", "Ink").getLong("id"));
        DynamicObject inPool = bill("B2", pool, "Paper");

        StringBuilder res = service.checkGoodsProtocol(new DynamicObject[]{mixed, inPool});

        // Only the unpooled row of B1 is reported; the value shown is the name "Ink" given to the
        // saved product, as no number was set.
        assertEquals("单据编号：B1 商品编码：Ink\n\n", res.toString());
        // Reloading by id succeeds only because the service saved the sent-back bill and gave it
        // an id.
        DynamicObject saved = BusinessDataServiceHelper.loadSingleFromCache(mixed.getLong("id"), "pmm_prodauditcfm");
        assertEquals("D", saved.getString("cfmstatus"));
        assertEquals("因部分商品已关联协议，数据变化，打回重新申请。", saved.getString("suggestion"));
        // Bill B2 has every row in the pool, so its status stays "A".
        assertEquals("A", inPool.getString("cfmstatus"));
    }

    @Test
    void billsWhoseRowsAllHaveAPoolAreLeftUnsaved() {
        long pool = save("pmm_prodpool", "name", "Pool").getLong("id");
        DynamicObject bill = bill("B1", pool, "Pen", "Ink");

        assertEquals("", service.checkGoodsProtocol(new DynamicObject[]{bill}).toString());
        // An empty bill array gives an empty builder rather than null.
        assertEquals("", service.checkGoodsProtocol(new DynamicObject[0]).toString());
        // An id still at 0 shows the service never saved a bill whose rows all had a pool.
        assertEquals(0L, bill.getLong("id"));
        assertNull(bill.get("suggestion"));
    }
}
