/*
 * Exercises ProdPoolCommandServiceImpl against saved business objects: audit confirmation of
 * listing and download bills, pool creation from protocol models and from bare goods, pool
 * auditing, and unlinking goods from pools. Static helpers save goods (pmm_prodmanage), pools
 * (pmm_prodpool) and audit bills (pmm_prodaudit) with entry rows and ladder sub-rows, and the ids
 * their saves return tie these objects together. Each test builds its own data, calls one or two
 * service methods, then reloads the objects by id and checks status codes, prices and tier order.
 * Every test that supplies ladder tiers gives them high tier first, so the tier assertions also
 * check that the service sorts them by starting quantity.
 */
package kd.scm.pmm.business.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pmm.business.model.prodpool.LadderPrice;
import kd.scm.pmm.business.model.prodpool.ProdPool;
import kd.scm.pmm.testsupport.HostTestBase;

class ProdPoolCommandServiceImplTest extends HostTestBase {

    /**
     * JUnit Jupiter creates a new test instance per method by default, so each test gets a fresh
     * service object.
     */
    private final ProdPoolCommandServiceImpl service = new ProdPoolCommandServiceImpl();

    /**
     * Reads one object of the entity by id; tests call it after the service call so the assertions
     * see the values the service left behind.
     */
    private static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, entity);
    }

    /** Today's midnight moved by the given number of days. */
    private static Date day(int offset) {
        // Clearing the time fields before the shift makes every call with the same offset return
        // the same instant, so day(0) taken twice in one test compares equal. For example, day(-1)
        // called at any time of day yields yesterday at 00:00:00.000 in the default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return calendar.getTime();
    }

    private static long goods(String status) {
        // Saves a product through the base class helper, which takes alternating field names and
        // values. Only the status varies between tests, while tax price 1 and create org 100 let
        // later assertions tell product values from pool values.
        return save("pmm_prodmanage", "name", "Pen", "status", status, "mallstatus", "B",
                "taxprice", new BigDecimal("1"), "createorg_id", 100L).getLong("id");
    }

    private static long pool(long goods, long protocol, long protocolEntry) {
        // Protocol and entry id 0 give the no-protocol pool used throughout. The pool's tax price
        // of 5 differs from the product's 1 and from every bill price, so a 5 that is still there
        // shows the service left that pool alone.
        return save("pmm_prodpool", "goods_id", goods, "protocol_id", protocol, "protocolentry_id", protocolEntry,
                "mallstatus", "B", "taxprice", new BigDecimal("5")).getLong("id");
    }

    /** Links the goods to its no-protocol pool, as the product's protocol entry. */
    private static void linkPool(long goods, long pool, long protocol) {
        DynamicObject product = load("pmm_prodmanage", goods);
        // The pool side of the link is the goods_id set by pool(). This row adds the product side,
        // holding the pool and protocol ids, and the whole product is saved again so the row is
        // stored.
        DynamicObject link = product.getDynamicObjectCollection("protocolentry").addNew();
        link.set("prodpool_id", pool);
        link.set("protocol_id", protocol);
        SaveServiceHelper.save(new DynamicObject[]{product});
    }

    private static DynamicObject bill(String biztype, long protocol) {
        // The bill is left unsaved so rows can still be added. Org 100 matches the create org of
        // every goods, and the tests use biztype "1" for listing confirmation and "2" for download
        // confirmation.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pmm_prodaudit");
        bill.set("biztype", biztype);
        bill.set("protocolid_id", protocol);
        bill.set("org_id", 100L);
        return bill;
    }

    /** An audit entry; tiers are {from, to, price}. */
    private static DynamicObject row(DynamicObject bill, long goods, long protocolEntry, String result,
                                     String taxprice, String[]... tiers) {
        // Each call appends one entry to the bill's entryentity and returns it, so the caller can
        // still set dates, lead time or source fields. The tax-exclusive price is fixed at 100;
        // only the tax-inclusive price varies.
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("goods_id", goods);
        row.set("protocolentry_id", protocolEntry);
        row.set("entryresult", result);
        row.set("taxprice", new BigDecimal(taxprice));
        row.set("price", new BigDecimal("100"));
        // Tiers are added in argument order without sorting, and a qtyto of 0 is used for the open
        // top tier, as in {"10", "0", "9"}.
        for (String[] tier : tiers) {
            DynamicObject sub = row.getDynamicObjectCollection("subentryentity").addNew();
            sub.set("qtyfrom", new BigDecimal(tier[0]));
            sub.set("qtyto", new BigDecimal(tier[1]));
            sub.set("ladprice", new BigDecimal(tier[2]));
        }
        return row;
    }

    private static long saveBill(DynamicObject bill) {
        // prodAuditCfm takes bill ids, so the bill has to be saved first; the id of the single
        // saved object is returned.
        return SaveServiceHelper.save(new DynamicObject[]{bill})[0].getLong("id");
    }

    private static List<BigDecimal> tierStarts(DynamicObject pool) {
        // Collects qtyfrom in stored row order, so comparing with decimals("1", "10") checks both
        // the values and that the lower tier comes first.
        List<BigDecimal> starts = new ArrayList<>();
        for (DynamicObject tier : pool.getDynamicObjectCollection("priceentry")) {
            starts.add(tier.getBigDecimal("qtyfrom"));
        }
        return starts;
    }

    private static List<BigDecimal> decimals(String... values) {
        // List.equals compares elements with BigDecimal.equals, which also compares scale, so "1"
        // matches a stored 1 but not a stored 1.0.
        List<BigDecimal> list = new ArrayList<>();
        for (String value : values) {
            list.add(new BigDecimal(value));
        }
        return list;
    }

    private static LadderPrice tier(String from, String to, String price) {
        // Builds the model tier used by the protocol creation path, with the same {from, to,
        // price} layout as the bill sub-rows.
        LadderPrice tier = new LadderPrice();
        tier.setQtyfrom(new BigDecimal(from));
        tier.setQtyto(new BigDecimal(to));
        tier.setLadprice(new BigDecimal(price));
        return tier;
    }

    private static ProdPool prodPool(long productId, Date effect, Date invalid) {
        // Protocol id 5 is fixed for every model pool, and the org list starts empty and mutable;
        // callers set the name, prices, tiers or orgs a case needs.
        ProdPool pool = new ProdPool();
        pool.setProductId(productId);
        pool.setProtocolId(5L);
        pool.setEffectDate(effect);
        pool.setInvalidDate(invalid);
        pool.setOrgIdList(new ArrayList<Long>());
        return pool;
    }

    private Map<Long, DynamicObject> createdByGoods(ProdPool... pools) {
        // The LinkedHashSet keeps the argument order when handing the pools to the service. The
        // result is indexed by goods_id so each case can be picked by its goods number; two pools
        // with the same product id would leave only the one put last in the map.
        Map<Long, DynamicObject> byGoods = new HashMap<>();
        for (DynamicObject created : service.addNewProdPoolByProtocol(new LinkedHashSet<>(Arrays.asList(pools)))) {
            byGoods.put(created.getLong("goods_id"), created);
        }
        return byGoods;
    }

    @Test
    void listingConfirmationWithoutProtocolAuditsGoodsAndUpdatesItsPool() {
        // The goods starts in status A with a no-protocol pool that is linked from the product
        // side, and the listing confirmation is expected to find and update that pool.
        long goods = goods("A");
        long pool = pool(goods, 0L, 0L);
        linkPool(goods, pool, 0L);
        // An open monitor log (deal status A) on the same goods and pool; the confirmation is
        // expected to void it.
        long log = save("pmm_goodsrulelog", "goodsid", goods, "goodspool_id", pool, "dealstatus", "A").getLong("id");
        DynamicObject bill = bill("1", 0L);
        // Result "1" with tax price 113 and two tiers, given high tier first.
        DynamicObject row = row(bill, goods, 0L, "1", "113", new String[]{"10", "0", "9"}, new String[]{"1", "10", "9.5"});
        // An effect date in the past gives effect status B below; the protocol test sets tomorrow
        // and gets D instead.
        row.set("priceeffectdate", day(-1));
        row.set("leadtime", 3);

        service.prodAuditCfm(Collections.singletonList(saveBill(bill)));

        DynamicObject product = load("pmm_prodmanage", goods);
        // Confirmation moves the goods from status A to C and copies the bill's tax price into the
        // product's shop price.
        assertEquals("C", product.getString("status"));
        assertEquals(new BigDecimal("113"), product.getBigDecimal("shopprice"));
        DynamicObject updated = load("pmm_prodpool", pool);
        assertEquals(new BigDecimal("113"), updated.getBigDecimal("taxprice"));
        assertEquals("B", updated.getString("effectstatus"));
        // Price type B goes with ladder tiers; pools created without tiers get A in the other
        // tests.
        assertEquals("B", updated.getString("pricetype"));
        assertEquals(decimals("1", "10"), tierStarts(updated));
        assertEquals(3, updated.getInt("leadtime"));
        DynamicObject voided = load("pmm_goodsrulelog", log);
        assertEquals("C", voided.getString("dealstatus"));
        // The remark is compared against the exact text the service writes, so any change to that
        // text breaks this assertion.
        assertEquals("因商品相关信息调整，未达到阈值/生成新的监控日志，作废监控日志", voided.getString("remark"));
    }

    @Test
    void listingConfirmationWithProtocolUpdatesItsPoolOrCreatesOne() {
        // The protocol carries two org rows (100 and 300) and two entryentity1 rows with plan ids
        // 55 and 66. The new pool is expected to copy the orgs and take the plan of the entry it
        // is created for.
        DynamicObject protocol = BusinessDataServiceHelper.newDynamicObject("pmm_protocol");
        protocol.set("org_id", 100L);
        protocol.set("isgoodvisible", Boolean.FALSE);
        protocol.set("purmode", "2");
        protocol.getDynamicObjectCollection("entryentity").addNew().set("orgname_id", 100L);
        protocol.getDynamicObjectCollection("entryentity").addNew().set("orgname_id", 300L);
        protocol.getDynamicObjectCollection("entryentity1").addNew().set("purplanid", 55L);
        protocol.getDynamicObjectCollection("entryentity1").addNew().set("purplanid", 66L);
        SaveServiceHelper.save(new DynamicObject[]{protocol});
        long protocolId = protocol.getLong("id");
        // Row ids exist only after the save, which is why they are read here and not earlier.
        long entry1 = protocol.getDynamicObjectCollection("entryentity1").get(0).getLong("id");
        long entry2 = protocol.getDynamicObjectCollection("entryentity1").get(1).getLong("id");
        long pooled = goods("C");
        long unpooled = goods("C");
        // Only the first goods gets a pool, on entry1; the second has none on entry2, so one bill
        // exercises both update and creation.
        long pool = pool(pooled, protocolId, entry1);
        DynamicObject bill = bill("1", protocolId);
        // The future effect date set on this row is what yields mall status and effect status D on
        // the updated pool.
        row(bill, pooled, entry1, "1", "113", new String[]{"10", "0", "9"}, new String[]{"1", "10", "9.5"})
                .set("priceeffectdate", day(1));
        // No tiers on this row, so the created pool gets price type A.
        row(bill, unpooled, entry2, "1", "60");

        service.prodAuditCfm(Collections.singletonList(saveBill(bill)));

        DynamicObject updated = load("pmm_prodpool", pool);
        assertEquals(new BigDecimal("113"), updated.getBigDecimal("taxprice"));
        assertEquals("D", updated.getString("mallstatus"));
        assertEquals("D", updated.getString("effectstatus"));
        assertEquals(decimals("1", "10"), tierStarts(updated));
        // prodAuditCfm does not return the created pool, so it is found by a goods filter, and
        // exactly one must exist.
        DynamicObject[] created = BusinessDataServiceHelper.load("pmm_prodpool", "id",
                new QFilter("goods", "=", unpooled).toArray());
        assertEquals(1, created.length);
        DynamicObject newPool = created[0];
        assertEquals("C", newPool.getString("status"));
        assertEquals("B", newPool.getString("mallstatus"));
        assertEquals(new BigDecimal("60"), newPool.getBigDecimal("taxprice"));
        assertEquals(entry2, newPool.getLong("protocolentry_id"));
        // 66 is the plan of entry2, the second entryentity1 row, not of the first.
        assertEquals(66L, newPool.getLong("purplan_id"));
        // Create org 100 is the protocol's own org.
        assertEquals(100L, newPool.getLong("createorg_id"));
        assertEquals("A", newPool.getString("pricetype"));
        DynamicObjectCollection orgs = newPool.getDynamicObjectCollection("entryentity");
        // The orgs are compared in order, so the copy must keep the protocol's row order.
        assertEquals(Arrays.asList(100L, 300L),
                Arrays.asList(orgs.get(0).getLong("orgname_id"), orgs.get(1).getLong("orgname_id")));
    }

    @Test
    void disagreedListingSendsTheMatchingPoolsBackForChange() {
        // One goods with a no-protocol pool, and a second goods with two pools under the same
        // protocol on different entries.
        long noProtocolGoods = goods("C");
        long noProtocolPool = pool(noProtocolGoods, 0L, 0L);
        DynamicObject protocol = BusinessDataServiceHelper.newDynamicObject("pmm_protocol");
        // Two empty entry rows are enough; only their ids are used.
        protocol.getDynamicObjectCollection("entryentity1").addNew();
        protocol.getDynamicObjectCollection("entryentity1").addNew();
        SaveServiceHelper.save(new DynamicObject[]{protocol});
        long protocolId = protocol.getLong("id");
        long entry1 = protocol.getDynamicObjectCollection("entryentity1").get(0).getLong("id");
        long entry2 = protocol.getDynamicObjectCollection("entryentity1").get(1).getLong("id");
        long protocolGoods = goods("C");
        long refusedPool = pool(protocolGoods, protocolId, entry1);
        long otherEntryPool = pool(protocolGoods, protocolId, entry2);
        DynamicObject noProtocolBill = bill("1", 0L);
        // Result "2" rows, one on the no-protocol bill and one on entry1 of the protocol bill.
        row(noProtocolBill, noProtocolGoods, 0L, "2", "1");
        DynamicObject protocolBill = bill("1", protocolId);
        row(protocolBill, protocolGoods, entry1, "2", "1");

        // Both bills are confirmed in a single call.
        service.prodAuditCfm(Arrays.asList(saveBill(noProtocolBill), saveBill(protocolBill)));

        // In the no-protocol case, both the pool and the product move to mall status C.
        assertEquals("C", load("pmm_prodpool", noProtocolPool).getString("mallstatus"));
        assertEquals("C", load("pmm_prodmanage", noProtocolGoods).getString("mallstatus"));
        // In the protocol case, only the pool whose entry matches the row changes; the pool on
        // entry2 and the product keep mall status B.
        assertEquals("C", load("pmm_prodpool", refusedPool).getString("mallstatus"));
        assertEquals("B", load("pmm_prodpool", otherEntryPool).getString("mallstatus"));
        assertEquals("B", load("pmm_prodmanage", protocolGoods).getString("mallstatus"));
    }

    @Test
    void downloadConfirmationHandlesMonitorLogsAndFailsForUnknownGoods() {
        // Two goods: sourceGoods is referenced by a log through the bill row's source fields,
        // while goods has a no-protocol pool and a pool under protocol 9.
        long sourceGoods = goods("C");
        long goods = goods("C");
        long ownPool = pool(goods, 0L, 0L);
        long protocolPool = pool(goods, 9L, 0L);
        // Three open logs: one on sourceGoods, one keyed to goods with its no-protocol pool, and
        // one keyed to goods with its protocol pool.
        long sourceLog = save("pmm_goodsrulelog", "goodsid", sourceGoods, "dealstatus", "A").getLong("id");
        long sameKeyLog = save("pmm_goodsrulelog", "goodsid", goods, "goodspool_id", ownPool, "dealstatus", "A")
                .getLong("id");
        long otherKeyLog = save("pmm_goodsrulelog", "goodsid", goods, "goodspool_id", protocolPool,
                "dealstatus", "A").getLong("id");
        DynamicObject bill = bill("2", 0L);
        DynamicObject fromLog = row(bill, sourceGoods, 0L, "1", "1");
        // The row points back to the log by source type and by the log id written as a string.
        fromLog.set("srcbilltype", "pmm_goodsrulelog");
        fromLog.set("srcbillid", String.valueOf(sourceLog));
        // A row without source fields, on the no-protocol entry of goods.
        row(bill, goods, 0L, "1", "1");

        service.prodAuditCfm(Collections.singletonList(saveBill(bill)));

        DynamicObject handled = load("pmm_goodsrulelog", sourceLog);
        // The referenced log is marked handled (B) with result "2".
        assertEquals("B", handled.getString("dealstatus"));
        assertEquals("2", handled.getString("result"));
        // The log on the same goods and pool as the plain row is voided with the fixed remark
        // text, while the log on the protocol pool stays open (A).
        DynamicObject voided = load("pmm_goodsrulelog", sameKeyLog);
        assertEquals("C", voided.getString("dealstatus"));
        assertEquals("因商城端发起商品下架，作废监控日志", voided.getString("remark"));
        assertEquals("A", load("pmm_goodsrulelog", otherKeyLog).getString("dealstatus"));

        DynamicObject unknown = bill("2", 0L);
        // A goods id that none of the saved goods has.
        row(unknown, 987654321L, 0L, "1", "1");
        // The bill is saved outside the lambda, so only prodAuditCfm can raise the expected
        // exception.
        List<Long> unknownBill = Collections.singletonList(saveBill(unknown));
        assertThrows(KDBizException.class, () -> service.prodAuditCfm(unknownBill));
    }

    @Test
    void poolCreatedByProtocolIsSavedAndAudited() {
        long goods = goods("C");
        // Effect date yesterday and invalid date tomorrow place today inside the range.
        ProdPool pool = prodPool(goods, day(-1), day(1));
        pool.setName("Pen");
        pool.setTaxPrice(new BigDecimal("113"));
        pool.setCreateOrgID(100L);
        // Protocol entry 77 is stored as given, and orgs 100 and 200 are expected in entryentity
        // in this order.
        pool.setProtocolEntryID(77L);
        pool.setOrgIdList(Arrays.asList(100L, 200L));
        pool.setLadderPrices(new ArrayList<>(Arrays.asList(tier("10", "0", "9"), tier("1", "10", "9.5"))));

        // The created objects are returned to the caller, who passes them on to the audit call
        // below.
        List<DynamicObject> created = service.addNewProdPoolByProtocol(Collections.singleton(pool));

        assertEquals(1, created.size());
        DynamicObject newPool = created.get(0);
        assertEquals(goods, newPool.getLong("goods_id"));
        // Inside the date range the pool gets mall status B and sale status A, and price type B
        // because tiers were given.
        assertEquals("B", newPool.getString("mallstatus"));
        assertEquals("A", newPool.getString("salestatus"));
        assertEquals("B", newPool.getString("pricetype"));
        assertEquals(decimals("1", "10"), tierStarts(newPool));
        assertEquals(200L, newPool.getDynamicObjectCollection("entryentity").get(1).getLong("orgname_id"));

        // auditProdPool returns the ids as Objects; the first is cast to Long to reload the stored
        // pool.
        List<Object> audited = service.auditProdPool(created);

        assertEquals(1, audited.size());
        DynamicObject stored = load("pmm_prodpool", (Long) audited.get(0));
        // After the audit the pool has status C and keeps the model's tax price of 113.
        assertEquals("C", stored.getString("status"));
        assertEquals(new BigDecimal("113"), stored.getBigDecimal("taxprice"));
    }

    @Test
    void poolCreatedWithoutProtocolOnlyForGoodsWithoutAPool() {
        // Three goods in status A: one with no pool, one whose no-protocol pool is linked, and one
        // whose pool is linked under protocol 9.
        long fresh = goods("A");
        long linked = goods("A");
        long linkedPool = pool(linked, 0L, 0L);
        linkPool(linked, linkedPool, 0L);
        DynamicObject product = load("pmm_prodmanage", linked);
        // The product's tax price is raised to 30 after linking, to see whether the existing pool
        // takes it over.
        product.set("taxprice", new BigDecimal("30"));
        SaveServiceHelper.save(new DynamicObject[]{product});
        long underProtocol = goods("A");
        long protocolPool = pool(underProtocol, 9L, 0L);
        linkPool(underProtocol, protocolPool, 9L);

        // Only the fresh goods gets a new pool. The linked no-protocol pool takes the product's
        // tax price 30, while the protocol pool keeps its 5.
        List<DynamicObject> created = service.addNoProtocolProdPool(
                new HashSet<>(Arrays.asList(fresh, linked, underProtocol)));

        assertEquals(1, created.size());
        DynamicObject newPool = created.get(0);
        assertEquals(fresh, newPool.getLong("goods_id"));
        // A pool created without a protocol starts with mall status A, sale status B and effect
        // status D.
        assertEquals("A", newPool.getString("mallstatus"));
        assertEquals("B", newPool.getString("salestatus"));
        assertEquals("D", newPool.getString("effectstatus"));
        assertEquals(new BigDecimal("30"), load("pmm_prodpool", linkedPool).getBigDecimal("taxprice"));
        assertEquals(new BigDecimal("5"), load("pmm_prodpool", protocolPool).getBigDecimal("taxprice"));

        // The same audit path used for protocol pools sets status C here too.
        List<Object> audited = service.auditProdPool(created);
        assertEquals("C", load("pmm_prodpool", (Long) audited.get(0)).getString("status"));
    }

    @Test
    void effectStatusFollowsThePriceDates() {
        // Six model pools on goods ids 1 to 6, one per date case; the ids serve only as map keys
        // here.
        Date yesterday = day(-1);
        Date today = day(0);
        Date tomorrow = day(1);
        Map<Long, DynamicObject> created = createdByGoods(
                prodPool(1L, null, yesterday),
                prodPool(2L, null, today),
                prodPool(3L, tomorrow, null),
                prodPool(4L, today, null),
                prodPool(5L, tomorrow, yesterday),
                prodPool(6L, null, null));

        // Invalid date yesterday: effect status E and sale status B.
        assertEquals("E", created.get(1L).getString("effectstatus"));
        assertEquals("B", created.get(1L).getString("salestatus"));
        // An invalid date of today still counts as in effect: B, with sale status A.
        assertEquals("B", created.get(2L).getString("effectstatus"));
        assertEquals("A", created.get(2L).getString("salestatus"));
        // Effect date tomorrow: effect and mall status D, sale status A.
        assertEquals("D", created.get(3L).getString("effectstatus"));
        assertEquals("D", created.get(3L).getString("mallstatus"));
        assertEquals("A", created.get(3L).getString("salestatus"));
        // An effect date of today is in effect: B.
        assertEquals("B", created.get(4L).getString("effectstatus"));
        // Effect tomorrow together with invalid yesterday: the past invalid date decides, giving
        // E.
        assertEquals("E", created.get(5L).getString("effectstatus"));
        // No dates at all gives B, and with no tiers the price type is A.
        assertEquals("B", created.get(6L).getString("effectstatus"));
        assertEquals("A", created.get(6L).getString("pricetype"));
    }

    @Test
    void unlinkingGoodsLeavesPoolsOfAuditedGoods() {
        // Goods in status A and C, each with a no-protocol pool, plus a third goods that is not
        // passed to the service.
        long draft = goods("A");
        long audited = goods("C");
        long other = goods("A");
        long draftPool = pool(draft, 0L, 0L);
        long auditedPool = pool(audited, 0L, 0L);
        long otherPool = pool(other, 0L, 0L);

        service.deleteProdPoolRelation(new HashSet<>(Arrays.asList(draft, audited)));

        // The draft goods' pool loses its goods link (goods_id 0), the audited goods keeps its
        // link, and the goods that was not passed is untouched.
        assertEquals(0L, load("pmm_prodpool", draftPool).getLong("goods_id"));
        assertEquals(audited, load("pmm_prodpool", auditedPool).getLong("goods_id"));
        assertEquals(other, load("pmm_prodpool", otherPool).getLong("goods_id"));
    }
}
