/*
 * Builds per-goods price maps (tax price, tax rate, net price, unit, cart price) for a mall. It
 * reads on-sale records in the goods pool for the buyer's organisation first, then fills any goods
 * not found there from the product management records. The order of the two queries matters: the
 * pool query removes each goods id it finds from a shared working list, so the fallback only sees
 * the leftovers. The overload that takes quantities can then, under a system parameter, replace
 * prices with the ladder price for each quantity and attach the ladder ranges.
 */
package kd.scm.pmm.business.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.domain.MalProdPool;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.pmm.business.service.ProdPoolQueryService;

/**
 * 商品池查询服务
 */
public class ProdPoolQueryServiceImpl implements ProdPoolQueryService {
    private static final Log log = LogFactory.getLog(ProdPoolQueryServiceImpl.class);

    /**
     * 查询出售商品相关价格
     */
    @Override
    public Map<Long, Map<String, Object>> getProdPoolPriceMap(List<Long> goodsIds, long orgId) {
        // A copy is taken because getSoldProdPoolPriceInfo removes found ids from the list; the
        // caller's list stays unchanged.
        List<Long> goodsIdClone = new ArrayList<>(goodsIds.size());
        goodsIds.forEach(goodsId -> goodsIdClone.add(goodsId));
        // A goods found in the pool takes its price from the pool; only goods missing there are
        // looked up in product management.
        Map<Long, Map<String, Object>> prodPoolPriceMap = new HashMap<>(goodsIds.size());
        //查询商品池情况
        this.getSoldProdPoolPriceInfo(goodsIdClone, prodPoolPriceMap, orgId);
        //查询商品管理情况
        this.getSoldOutProdPrice(goodsIdClone, prodPoolPriceMap);
        log.info("prodPoolPriceMap=" + SerializationUtils.toJsonString(prodPoolPriceMap));
        return prodPoolPriceMap;
    }

    /**
     * 查询出售商品相关量价
     */
    @Override
    public Map<Long, Map<String, Object>> getProdPoolPriceMap(List<MalProdPool> goodsInfos) {
        // Goods ids are collected into a new list for the same reason as the other overload: the
        // pool query shrinks this list.
        List<Long> goodsIdClone = new ArrayList<>(goodsInfos.size());
        goodsInfos.forEach(info -> goodsIdClone.add(info.getGoodsId()));
        // The organisation of the first item is used for every goods, so the list must not be
        // empty; an empty list throws IndexOutOfBoundsException.
        long orgId = goodsInfos.get(0).getOrgId();
        Map<Long, Map<String, Object>> prodPoolPriceMap = new HashMap<>(goodsInfos.size());
        //查询商品池情况
        this.getSoldProdPoolPriceInfo(goodsIdClone, prodPoolPriceMap, orgId);
        //查询商品管理情况
        this.getSoldOutProdPrice(goodsIdClone, prodPoolPriceMap);

        //计算阶梯价拼入
        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        // Ladder pricing applies only when the system control parameter latestladderprice parses
        // as true; otherwise pool and management prices are returned as queried.
        if (Boolean.parseBoolean(param)) {
            //查询价格(阶梯价) key->商品id  ；  value->在这个所定区间内后的价格
            Map<String, Object> ladderPriceAll = this.getLadderPriceAll(goodsInfos, orgId);
            // The three maps come from one getLadderPriceAll result under fixed string keys, so
            // these casts depend on the value types put there.
            Map<Long, BigDecimal> ladderPriceMap = (Map<Long, BigDecimal>) ladderPriceAll.get("goodsId_priceMap");
            Map<Long, Map<BigDecimal, BigDecimal>> ladderPriceRange = (Map<Long, Map<BigDecimal, BigDecimal>>) ladderPriceAll.get("ladderPriceRange");
            Map<Long, List<LadderPriceInfo>> goodsId_LadPriceColMap = (Map<Long, List<LadderPriceInfo>>) ladderPriceAll.get("ladderPriceCol");
            BigDecimal oneHundred = new BigDecimal("100.0");
            for (Map.Entry<Long, Map<String, Object>> entry : prodPoolPriceMap.entrySet()) {
                Long goodsId = entry.getKey();
                Map<String, Object> priceMap = entry.getValue();
                // Goods without a ladder price (no pool entry, or fewer than two price entries)
                // keep their queried prices.
                if (null == ladderPriceMap.get(goodsId)) {
                    continue;
                }
                BigDecimal ladderPrice = ladderPriceMap.get(goodsId);
                // The tax rate is held as a percentage, so it is parsed from its string form
                // before any scaling.
                BigDecimal taxRate = new BigDecimal(String.valueOf(priceMap.get("taxrate")));
                //含税价
                priceMap.put("taxprice", ladderPrice);
                //购物车价
                priceMap.put("shopprice", ladderPrice);
                //去掉税的价钱
                if (null != priceMap.get("taxrate") && taxRate.compareTo(BigDecimal.ZERO) != 0) {
                    // Example: taxrate 13 becomes 0.13; a ladder price of 113.00 then gives price
                    // 113.00 / 1.13 = 100.00.
                    taxRate = taxRate.divide(oneHundred, 2, BigDecimal.ROUND_HALF_UP);
                    // The scale is the ladder price's scale, but at least 2, rounded half up, so a
                    // whole-number price like 113 still yields two decimals.
                    BigDecimal price = ladderPrice.divide(BigDecimal.ONE.add(taxRate), Math.max(2, ladderPrice.scale()), BigDecimal.ROUND_HALF_UP);
                    priceMap.put("price", price);
                    //无税的话，含税 与 不含税一致
                } else {
                    // With no tax rate, or a rate of zero, the price without tax equals the ladder
                    // price.
                    priceMap.put("price", ladderPrice);
                }
                //阶梯价区间
                priceMap.put("ladderPriceRange", ladderPriceRange.get(goodsId));
                //前端阶梯价展示使用
                priceMap.put("ladderPriceCol", goodsId_LadPriceColMap.get(goodsId));
            }
        }
        log.info("prodPoolPriceMap=" + SerializationUtils.toJsonString(prodPoolPriceMap));
        return prodPoolPriceMap;
    }


    /**
     * 根据传入的数量计算阶梯价格
     */
    private Map<String, Object> getLadderPriceAll(List<MalProdPool> goodsInfos, long orgId) {
        //返回
        Map<String, Object> resMap = new HashMap<>(1024);
        //商品数量 key->商品id
        Map<Long, BigDecimal> goodsId_QtyMap = new HashMap<>(1024);
        //商品与价格对应
        Map<Long, BigDecimal> goodsId_priceMap = new HashMap<>(1024);
        //阶梯价商品树 key->商品ID
        Map<Long, List<LadderPriceInfo>> goodsId_LadPriceColMap = new HashMap<>(1024);
        //阶梯价列表
        Map<Long, Map<BigDecimal, BigDecimal>> ladderPriceRange = new HashMap<>(32);
        // If a goods id appears more than once in the input, the quantity of the last one wins.
        for (MalProdPool pool : goodsInfos) {
            goodsId_QtyMap.put(pool.getGoodsId(), pool.getQty());
        }
        // The same visibility and on-sale filter as the plain price query is used, so ladder
        // prices come only from pool records the buyer can see.
        QFilter qFilter = this.getProdPoolQFilter(new ArrayList<>(goodsId_QtyMap.keySet()), orgId);
        //查询商品池阶梯价行
        DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool",
                "taxprice,goods.curr,goods,priceentry.qtyfrom,priceentry.qtyto,priceentry.ladprice",
                qFilter.toArray(), "priceentry.qtyfrom asc");
        //key->goodsId
        Map<Long, List<DynamicObject>> goodsId_PoolsMap = new HashMap<>(1024);
        // Each row is one price entry of a pool record, already in ascending qtyfrom order;
        // grouping by goods keeps that order within each list.
        for (int i = 0; i < prodPools.size(); i++) {
            DynamicObject prod = prodPools.get(i);
            long id = prod.getLong("goods");
            //按商品汇总价格行
            List<DynamicObject> pools = new ArrayList<>(1024);
            if (null != goodsId_PoolsMap.get(id)) {
                pools = goodsId_PoolsMap.get(id);
            }
            pools.add(prod);
            goodsId_PoolsMap.put(id, pools);
        }
        //每个商品单独处理
        for (Map.Entry<Long, List<DynamicObject>> entry : goodsId_PoolsMap.entrySet()) {
            //阶梯价信息
            List<LadderPriceInfo> ladderPriceInfos = new ArrayList<>(1024);
            //价格区间  key->起始数量 value->阶梯价
            Map<BigDecimal, BigDecimal> rangeMap = new LinkedHashMap<>(32);
            Long goodsId = entry.getKey();
            // A missing or null quantity counts as zero, which usually falls below the first range
            // and so takes the fallback price.
            BigDecimal qty = BigDecimal.ZERO;
            //取传入的购买数量
            if (null != goodsId_QtyMap.get(goodsId)) {
                qty = goodsId_QtyMap.get(goodsId);
            }
            // Goods with fewer than two price rows are skipped, so they get no ladder price, range
            // or ladder list.
            List<DynamicObject> pools = entry.getValue();
            //过滤非阶梯价
            if (pools.size() < 2) {
                continue;
            }
            //单个商品，价格区间遍历
            for (DynamicObject pool : pools) {
                // A qtyto of zero marks an open upper bound. Example: rows [1,10) at 9.5 and [10,
                // 0) at 9.0 with qty 12: 12 is not below 10, so the first row fails; 12 is at
                // least 10 and the second qtyto is 0, so 9.0 is chosen.
                BigDecimal qtyfrom = pool.getBigDecimal("priceentry.qtyfrom");
                BigDecimal qtyto = pool.getBigDecimal("priceentry.qtyto");
                BigDecimal ladprice = pool.getBigDecimal("priceentry.ladprice");
                // The first matching row in ascending qtyfrom order wins; the upper bound is
                // exclusive, so a quantity equal to qtyto falls into the next row.
                if (qty.compareTo(qtyfrom) >= 0 && (qty.compareTo(qtyto) < 0 || qtyto.compareTo(BigDecimal.ZERO) == 0)) {
                    goodsId_priceMap.put(goodsId, ladprice);
                    break;
                }

            }
            //若没找到，则价格取的是含税价格
            if (null == goodsId_priceMap.get(goodsId)) {
                // If no range matches, the tax price of the first row is used.
                goodsId_priceMap.put(goodsId, pools.get(0).getBigDecimal("taxprice"));
            }
            //构建阶梯价树,生成区间值
            pools.forEach(item -> {
                // Keyed by qtyfrom in insertion order; a repeated qtyfrom keeps only the last
                // ladder price.
                rangeMap.put(item.getBigDecimal("priceentry.qtyfrom"), item.getBigDecimal("priceentry.ladprice"));
                ladderPriceInfos.add(new LadderPriceInfo(item.getBigDecimal("priceentry.qtyfrom"),
                        item.getBigDecimal("priceentry.qtyto"), item.getBigDecimal("priceentry.ladprice"),
                        item.getLong("goods.curr")));
            });
            ladderPriceRange.put(goodsId, rangeMap);
            //排序
            List<LadderPriceInfo> newLadderPriceInfos = ladderPriceInfos.stream().sorted(Comparator.comparing
                    (LadderPriceInfo::getQtyfrom)).collect(Collectors.toList());
            // The ladder list is sorted by qtyfrom again before it is stored, so its order does
            // not depend on the query's sort.
            goodsId_LadPriceColMap.put(goodsId, newLadderPriceInfos);
        }
        // The keys here must match the keys read by the callers and by getLadderPrice and
        // getLadderPriceRange.
        resMap.put("goodsId_priceMap", goodsId_priceMap);
        resMap.put("ladderPriceRange", ladderPriceRange);
        resMap.put("ladderPriceCol", goodsId_LadPriceColMap);
        return resMap;
    }

    /**
     * 根据传入的数量计算阶梯价格
     */
    private Map<Long, BigDecimal> getLadderPrice(List<MalProdPool> goodsInfos, long orgId) {
        // Runs the full ladder query and calculation, then keeps only the goods-to-price map.
        return (Map<Long, BigDecimal>) this.getLadderPriceAll(goodsInfos, orgId).get("goodsId_priceMap");
    }

    /**
     * Runs the full ladder query and calculation, then keeps only the per-goods range maps keyed
     * by starting quantity.
     */
    private Map<Long, Map<BigDecimal, BigDecimal>> getLadderPriceRange(List<MalProdPool> goodsInfos, long orgId) {
        return (Map<Long, Map<BigDecimal, BigDecimal>>) this.getLadderPriceAll(goodsInfos, orgId).get("ladderPriceRange");
    }


    /**
     * 查询出售中商品价格
     */
    private void getSoldProdPoolPriceInfo(List<Long> goodsIds, Map<Long, Map<String, Object>> prodPoolPriceMap, long orgId) {
        // The filter keeps only on-sale pool records visible to the organisation; see
        // getProdPoolQFilter.
        QFilter qFilter = this.getProdPoolQFilter(goodsIds, orgId);
        DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool",
                //商品id，协议ID,商品含税价，税id，税率，商品无税价,商品单位
                "id,goods,protocol,taxprice,taxrateid,taxrateid.taxrate,taxrate,price,unit", qFilter.toArray());
        // If several pool records match the same goods, the one read last replaces the earlier
        // entries in the map.
        for (DynamicObject prodPool : prodPools) {
            Map<String, Object> priceInfo = new HashMap<>(8);
            priceInfo.put("taxprice", prodPool.getBigDecimal("taxprice"));
            priceInfo.put("taxrateid", prodPool.getLong("taxrateid"));
            priceInfo.put("taxrateid.taxrate", prodPool.getBigDecimal("taxrateid.taxrate"));
            priceInfo.put("taxrate", prodPool.getBigDecimal("taxrate"));
            priceInfo.put("price", prodPool.getBigDecimal("price"));
            priceInfo.put("unit", prodPool.getLong("unit"));
            //购物车价格，默认与含税价格一致
            priceInfo.put("shopprice", prodPool.getBigDecimal("taxprice"));
            // The pool's tax price is also used as the cart price here, while the fallback reads a
            // separate shopprice field.
            prodPoolPriceMap.put(prodPool.getLong("goods"), priceInfo);
            // Removing the id from the shared list keeps getSoldOutProdPrice from querying this
            // goods again.
            goodsIds.remove(prodPool.getLong("goods"));
        }
    }

    /**
     * 获取商品过滤条件
     */
    private QFilter getProdPoolQFilter(List<Long> goodsIds, long orgId) {
        // An orgId of 0 means no organisation was given, so the organisation of the current
        // request is used.
        if (orgId == 0) {
            orgId = RequestContext.get().getOrgId();
        }
        QFilter qFilter = new QFilter("goods", QCP.in, goodsIds);
        // A record matches if it is visible to everyone, or if it is restricted and lists this
        // organisation in its entry rows.
        QFilter orgQFilter = new QFilter("isgoodvisible", QCP.equals, Boolean.TRUE)
                .or(new QFilter("isgoodvisible", QCP.equals, Boolean.FALSE)
                        .and(new QFilter("entryentity.orgname", QCP.equals, orgId)));
        qFilter.and(orgQFilter);
        // Only records in the SOLD mall status are returned; goods in any other status fall
        // through to the product management query.
        qFilter.and(new QFilter("mallstatus", QCP.equals, MallStatusEnum.SOLD.getVal()));
        return qFilter;
    }

    /**
     * 如果商品池中没有取到，就查询商品管理的价格
     */
    private void getSoldOutProdPrice(List<Long> goodsIds, Map<Long, Map<String, Object>> prodPoolPriceMap) {
        // Only goods ids left over from the pool query are queried here, further limited to
        // products whose source field is "1".
        QFilter qFilter = new QFilter("id", QCP.in, goodsIds);
        qFilter.and("source", QCP.equals, "1");
        DynamicObjectCollection prods = QueryServiceHelper.query("pmm_prodmanage",
                "id,taxprice,taxrateid,taxrateid.taxrate,taxrate,price,unit,shopprice",
                qFilter.toArray());
        for (DynamicObject prod : prods) {
            Map<String, Object> priceInfo = new HashMap<>(8);
            priceInfo.put("taxprice", prod.getBigDecimal("taxprice"));
            priceInfo.put("taxrateid", prod.getLong("taxrateid"));
            priceInfo.put("taxrateid.taxrate", prod.getBigDecimal("taxrateid.taxrate"));
            priceInfo.put("taxrate", prod.getBigDecimal("taxrate"));
            priceInfo.put("price", prod.getBigDecimal("price"));
            priceInfo.put("unit", prod.getLong("unit"));
            // Unlike the pool path, the cart price is read from the product's own shopprice field
            // rather than copied from the tax price.
            priceInfo.put("shopprice", prod.getBigDecimal("shopprice"));
            prodPoolPriceMap.put(prod.getLong("id"), priceInfo);
        }
    }
}
