/*
 * Exercises ProdPoolQueryServiceImpl.getProdPoolPriceMap in two forms: by goods ids and an org,
 * and by MalProdPool requests that carry a goods, org 100 and a quantity. Each goods is saved in
 * product management with its own tax and shop price, and may get a pool row with a mall status,
 * org visibility, tax price and rate, and ladder tiers. The result maps each goods id to a map of
 * price fields, so tests read taxprice, shopprice, price and the ladder entries by name. Ladder
 * prices depend on a pmm_sysparam row named latestladderprice, which the ladder tests save before
 * calling the service.
 */
package kd.scm.pmm.business.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.domain.MalProdPool;
import kd.scm.pmm.testsupport.HostTestBase;

class ProdPoolQueryServiceImplTest extends HostTestBase {

    private final ProdPoolQueryServiceImpl service = new ProdPoolQueryServiceImpl();

    private static long goods(String source, String taxprice, String shopprice) {
        // Tax rate 13 and currency 7 are fixed; the currency comes back on the ladder entries in
        // ladderPriceOfTheQuantityTier.
        return save("pmm_prodmanage", "source", source, "taxprice", new BigDecimal(taxprice),
                "shopprice", new BigDecimal(shopprice), "taxrate", new BigDecimal("13"), "curr_id", 7L)
                .getLong("id");
    }

    /** A pool row of the goods, with org rows (visible only to them when given) and ladder tiers {from, to, price}. */
    private static void pool(long goodsId, String mallstatus, String taxprice, String taxrate, long[] orgs,
                             String[]... tiers) {
        // The tax-exclusive price is fixed at 100 and never appears in the asserted results.
        DynamicObject pool = BusinessDataServiceHelper.newDynamicObject("pmm_prodpool");
        pool.set("goods_id", goodsId);
        pool.set("mallstatus", mallstatus);
        // An empty org array makes the pool visible to every org; any given orgs become
        // entryentity rows instead.
        pool.set("isgoodvisible", orgs.length == 0);
        pool.set("taxprice", new BigDecimal(taxprice));
        pool.set("price", new BigDecimal("100"));
        pool.set("taxrate", new BigDecimal(taxrate));
        for (long org : orgs) {
            pool.getDynamicObjectCollection("entryentity").addNew().set("orgname_id", org);
        }
        for (String[] tier : tiers) {
            // Tiers are stored in argument order, and a qtyto of 0 marks the open top tier.
            DynamicObject row = pool.getDynamicObjectCollection("priceentry").addNew();
            row.set("qtyfrom", new BigDecimal(tier[0]));
            row.set("qtyto", new BigDecimal(tier[1]));
            row.set("ladprice", new BigDecimal(tier[2]));
        }
        SaveServiceHelper.save(new DynamicObject[]{pool});
    }

    private static MalProdPool ask(long goodsId, String qty) {
        // Org 100 is fixed; only the goods and the quantity vary between requests.
        MalProdPool info = new MalProdPool();
        info.setGoodsId(goodsId);
        info.setOrgId(100L);
        info.setQty(new BigDecimal(qty));
        return info;
    }

    private static void ladderParam(String value) {
        // Saves a new parameter row on each call; a test that calls this not at all runs with no
        // such row.
        save("pmm_sysparam", "appid", "UUPIH+47DAK", "name", "latestladderprice", "value", value);
    }

    @Test
    void priceMapTakesPoolPriceThenProductManagement() {
        // One goods with a visible, sold pool at 113, and one without a pool whose product prices
        // 50 and 48 differ, so each returned field can be told apart.
        long inPool = goods("1", "99", "99");
        long notInPool = goods("1", "50", "48");
        pool(inPool, "B", "113", "13", new long[0]);
        List<Long> ids = new ArrayList<>(Arrays.asList(inPool, notInPool));

        // A mutable list, so the last assertion can show the service leaves the caller's list as
        // it was.
        Map<Long, Map<String, Object>> prices = service.getProdPoolPriceMap(ids, 100L);

        // The pool's tax price fills both taxprice and shopprice, in place of the product's 99.
        assertEquals(new BigDecimal("113"), prices.get(inPool).get("taxprice"));
        assertEquals(new BigDecimal("113"), prices.get(inPool).get("shopprice"));
        // Without a pool row, the product's own tax and shop prices are returned.
        assertEquals(new BigDecimal("50"), prices.get(notInPool).get("taxprice"));
        assertEquals(new BigDecimal("48"), prices.get(notInPool).get("shopprice"));
        assertEquals(2, ids.size());
    }

    @Test
    void poolRowCountsOnlyWhenSoldAndVisibleToTheOrg() {
        // Pools visible only to org 100, only to org 200, and a pool in mall status A that is
        // visible to all.
        long forOrg100 = goods("1", "1", "1");
        long forOrg200 = goods("1", "20", "21");
        long notSold = goods("2", "30", "31");
        pool(forOrg100, "B", "10", "13", new long[]{100L});
        pool(forOrg200, "B", "11", "13", new long[]{200L});
        pool(notSold, "A", "12", "13", new long[0]);

        // org 0 is the request's org (100)
        Map<Long, Map<String, Object>> prices = service.getProdPoolPriceMap(
                Arrays.asList(forOrg100, forOrg200, notSold), 0L);
        assertEquals(new BigDecimal("10"), prices.get(forOrg100).get("taxprice"));
        // The org-200 pool is not visible to the request's org, so this goods falls back to its
        // product shop price of 21.
        assertEquals(new BigDecimal("21"), prices.get(forOrg200).get("shopprice"));
        // The goods whose pool has mall status A gets no entry at all, not even a product
        // fallback.
        assertFalse(prices.containsKey(notSold));

        // Asking for org 200 swaps which goods uses its pool: forOrg200 now gets 11, and forOrg100
        // falls back to its product tax price 1.
        prices = service.getProdPoolPriceMap(Arrays.asList(forOrg100, forOrg200), 200L);
        assertEquals(new BigDecimal("11"), prices.get(forOrg200).get("taxprice"));
        assertEquals(new BigDecimal("1"), prices.get(forOrg100).get("taxprice"));
    }

    @Test
    void ladderPriceOfTheQuantityTier() {
        ladderParam("true");
        long goodsId = goods("1", "1", "1");
        // Tax rate 0 and tiers given high tier first; quantity 5 falls in the tier from 1 to 10.
        pool(goodsId, "B", "10", "0", new long[0],
                new String[]{"10", "0", "9.0"}, new String[]{"1", "10", "9.5"});

        Map<Long, Map<String, Object>> prices = service.getProdPoolPriceMap(
                Arrays.asList(ask(goodsId, "5")));

        Map<String, Object> price = prices.get(goodsId);
        assertEquals(new BigDecimal("9.5"), price.get("taxprice"));
        assertEquals(new BigDecimal("9.5"), price.get("shopprice"));
        // no tax rate: the price without tax is the ladder price
        assertEquals(new BigDecimal("9.5"), price.get("price"));
        // The ladder list comes back sorted by qtyfrom and carries the product's currency 7.
        @SuppressWarnings("unchecked")
        List<LadderPriceInfo> col = (List<LadderPriceInfo>) price.get("ladderPriceCol");
        assertEquals(new BigDecimal("1"), col.get(0).getQtyfrom());
        assertEquals(new BigDecimal("10"), col.get(1).getQtyfrom());
        assertEquals(7L, col.get(0).getCurr());
        // The range map keys each tier's start to its price, so start 10 maps to 9.0.
        @SuppressWarnings("unchecked")
        Map<BigDecimal, BigDecimal> range = (Map<BigDecimal, BigDecimal>) price.get("ladderPriceRange");
        assertEquals(new BigDecimal("9.0"), range.get(new BigDecimal("10")));
    }

    @Test
    void ladderTierChoiceAtItsEdges() {
        ladderParam("true");
        // Tiers run from 1 to 10 at 9.5 and from 10 upward at 9.0, with tax rate 13 on every pool.
        String[] low = {"1", "10", "9.5"};
        String[] high = {"10", "0", "9.0"};
        long atUpperBound = goods("1", "1", "1");
        long belowFirstTier = goods("1", "1", "1");
        long farAbove = goods("1", "1", "1");
        long oneTier = goods("1", "1", "1");
        pool(atUpperBound, "B", "10", "13", new long[0], low, high);
        pool(belowFirstTier, "B", "11.30", "13", new long[0], low, high);
        pool(farAbove, "B", "10", "13", new long[0], low, high);
        pool(oneTier, "B", "10", "13", new long[0], low);

        Map<Long, Map<String, Object>> prices = service.getProdPoolPriceMap(Arrays.asList(
                ask(atUpperBound, "10"), ask(belowFirstTier, "0.5"), ask(farAbove, "1000"), ask(oneTier, "5")));

        // Quantity 10 picks the upper tier, so a tier's start is inclusive and its end exclusive;
        // 9.0 / 1.13 = 7.9646, which shows with two decimals as 7.96.
        assertEquals(new BigDecimal("9.0"), prices.get(atUpperBound).get("taxprice"));
        // the price without tax is the ladder price divided by 1 + rate
        assertEquals(new BigDecimal("7.96"), prices.get(atUpperBound).get("price"));
        // no tier matches: the pool's tax-inclusive price
        assertEquals(new BigDecimal("11.30"), prices.get(belowFirstTier).get("taxprice"));
        // 11.30 / 1.13 gives 10.00, kept at two decimals.
        assertEquals(new BigDecimal("10.00"), prices.get(belowFirstTier).get("price"));
        // Quantity 1000 lands in the top tier, since its end of 0 leaves it open.
        assertEquals(new BigDecimal("9.0"), prices.get(farAbove).get("taxprice"));
        // a single price row is not a ladder
        assertEquals(new BigDecimal("10"), prices.get(oneTier).get("taxprice"));
        assertNull(prices.get(oneTier).get("ladderPriceCol"));
    }

    @Test
    void ladderPriceOnlyWhenTheParameterIsTrue() {
        // No parameter row is saved, so the ladder is ignored and the pool price of 10 applies
        // even at quantity 5.
        long goodsId = goods("1", "1", "1");
        pool(goodsId, "B", "10", "13", new long[0], new String[]{"1", "10", "9.5"}, new String[]{"10", "0", "9.0"});

        Map<String, Object> price = service.getProdPoolPriceMap(Arrays.asList(ask(goodsId, "5"))).get(goodsId);
        assertEquals(new BigDecimal("10"), price.get("taxprice"));
        assertNull(price.get("ladderPriceCol"));

        // An explicit "false" gives the same result as having no row.
        ladderParam("false");
        price = service.getProdPoolPriceMap(Arrays.asList(ask(goodsId, "5"))).get(goodsId);
        assertEquals(new BigDecimal("10"), price.get("taxprice"));
    }
}
