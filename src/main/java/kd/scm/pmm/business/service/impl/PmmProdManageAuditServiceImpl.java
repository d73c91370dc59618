/*
 * Writes SKUs back to their SPUs. Each SKU is grouped under its SPU code, and the SPUs are loaded
 * by code. SKUs whose purchasing org, supplier or base attributes disagree with the SPU are
 * dropped with a message. The rest are bound to the SPU's SKU mapping entry whose sales attribute
 * values equal theirs. Product records for the SKU ids are loaded once up front and used to copy
 * shared fields into the bound entries. All messages collect in one StringBuilder; if there is any
 * message, writeBackSpu clears the SPU link on every loaded product after saving the SPUs.
 */
package kd.scm.pmm.business.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.malcore.domain.Sku;
import kd.scm.pmm.business.service.IPmmProdManageAuditService;

/**
 * 商品审批服务实现
 */
public class PmmProdManageAuditServiceImpl implements IPmmProdManageAuditService {

    /**
     * Returns an empty map for null or empty input. Otherwise it returns a map that holds the
     * joined messages under msg, and only when at least one message was produced. The input is
     * copied before iterating, so the caller's list is not modified.
     */
    @Override
    public Map<String, Object> writeBackSpu(List<Sku> skuLists) {
        Map<String, Object> res = new HashMap<>(8);
        if (skuLists == null || skuLists.isEmpty()) {
            return res;
        }
        List<Sku> skuList = new ArrayList<>(skuLists);
        StringBuilder error = new StringBuilder();
        // 用来查询 SPU 的编码
        List<String> spuList = new ArrayList<>(skuList.size());
        // 取出传入的SKU中对应的SPU
        Map<String, List<Sku>> spuAndSkusMap = new HashMap<>(skuList.size());

        // 提前获取关联 SKU 对应的商品信息
        Set<Long> goodsIdSet = new HashSet<>(16);

        for (Sku sku : skuList) {
            spuList.add(sku.getSpu());
            List<Sku> skus = spuAndSkusMap.computeIfAbsent(sku.getSpu(), k -> new ArrayList<>());
            skus.add(sku);
            // The SKU id is used directly as the pmm_prodmanage id in getProdMap.
            goodsIdSet.add(sku.getId());
        }
        //商品基础资料
        Map<Long, DynamicObject> prodMap = getProdMap(goodsIdSet);
        // 按编码查询 SPU
        QFilter qFilter = new QFilter("number", "in", spuList);
        String selectors = DynamicObjectUtil.getEntrySelectfields("", "pmm_spu", "spuskumapentry", false);
        DynamicObject[] spus = BusinessDataServiceHelper.load("pmm_spu", "id,number,orgfield,supplier,"
                + "baseattributeentry.prodattributevalue,spuatrdetailentry.saleprodattributevalueid,spuskumapentry.goods,"
                + selectors, qFilter.toArray());
        for (DynamicObject spu : spus) {
            // Removing each group here means that whatever remains in the map after this loop
            // belongs to codes with no loaded SPU. The next loop reports those SKUs as deleted.
            List<Sku> skus = spuAndSkusMap.remove(spu.getString("number"));
            //1.移除与 SPU 不一致的 SKU
            removeSkuDifferentFromSpu(skus, spu, error);
            if (skus != null && !skus.isEmpty()) {
                // 2.将 SKU 写入 SPU 的 SKU 映射分录
                setSkuToSkuEntryOrRemove(skus, spu, error, prodMap);
                // SKUs still in the list after setSkuToSkuEntryOrRemove matched no mapping entry,
                // so each one gets the spec-not-contained message.
                for (Sku sku : skus) {
                    error.append(ResManager.loadKDString("{0}：SKU商品规格未包含SPU商品规格。",
                            "PmmProdManageAuditServiceImpl_0", "scm-pmm-business", sku.getNumber())).append("\n");
                }
            }
        }

        // 未查到对应 SPU 的 SKU，提示 SPU 已被删除
        for (Map.Entry<String, List<Sku>> entry : spuAndSkusMap.entrySet()) {
            List<Sku> skus = entry.getValue();
            for (Sku sku : skus) {
                error.append(ResManager.loadKDString("{0}：SPU已被删除。", "EntProdManageAuditServiceImpl_5", "scm-ent-business", sku.getNumber()))
                        .append("\n");
            }
        }
        // 3.保存
        SaveServiceHelper.save(spus);
        if (error.length() > 0) {
            res.put("msg", error);
            List<DynamicObject> updateDyn = new ArrayList<>(16);
            // If there is any message, every product in the batch, valid ones included, gets its
            // SPU code reset to a single space and mulmodel set to false.
            for (Map.Entry<Long, DynamicObject> entry : prodMap.entrySet()) {
                DynamicObject prod = entry.getValue();
                prod.set("spunumber", " ");
                prod.set("mulmodel", false);
                updateDyn.add(prod);
            }
            if (updateDyn.size() > 0) {
                SaveServiceHelper.save(updateDyn.toArray(new DynamicObject[0]));
            }
        }
        return res;
    }

    /**
     * Loads the header fields plus the prodattributeentry fields for the given ids and keys the
     * rows by id. Ids with no row are absent from the map, and field copying is later skipped for
     * those SKUs.
     */
    private Map<Long, DynamicObject> getProdMap(Set<Long> goodsIdSet) {
        QFilter qFilter = new QFilter("id", "in", goodsIdSet);
        String selectors = DynamicObjectUtil.getSelectfields("pmm_prodmanage", false);
        selectors = DynamicObjectUtil.getEntrySelectfields(selectors, "pmm_prodmanage", "prodattributeentry", false);
        // 取出查询出来的 SKU  key：sku id value SKU 信息
        DynamicObject[] pmm_prodmanages = BusinessDataServiceHelper.load("pmm_prodmanage", selectors, qFilter.toArray());
        Map<Long, DynamicObject> prodMap = new HashMap<>(16);
        for (DynamicObject row : pmm_prodmanages) {
            prodMap.put(row.getLong("id"), row);
        }
        return prodMap;
    }

    /**
     * 1.移除与 SPU 不一致的 SKU
     */
    private void removeSkuDifferentFromSpu(List<Sku> skus, DynamicObject spu, StringBuilder error) {
        // 从 spu 获取 spu 信息
        long spuOrgId = spu.getLong("orgfield_id");
        long spuSupId = spu.getLong("supplier_id");
        List<Long> spuBaseAttributeValues = spu.getDynamicObjectCollection("baseattributeentry").stream().map(
                entry -> entry.getLong("prodattributevalue_id")).collect(Collectors.toList());
        // 根据创建组织、供应商和 SPU 基础属性值校验 SKU，不一致的移除
        if (null == skus) {
            return;
        }
        // Checks run in a fixed order: org, then supplier, then base attributes. The first failure
        // adds one message and removes the SKU, so a SKU that fails several checks is reported
        // once. Removal goes through the iterator because the list changes while it is looped.
        for (Iterator<Sku> iterator = skus.iterator(); iterator.hasNext(); ) {
            Sku sku = iterator.next();
            // 1.1 判断 组织、供应商、基础属性
            if (spuOrgId != sku.getCreateOrg()) {
                error.append(ResManager.loadKDString("{0}：SKU的采购组织与SPU审批组织不一致。", "EntProdManageAuditServiceImpl_0",
                        "scm-ent-business", sku.getNumber())).append("\n");
                iterator.remove();
                continue;
            } else if (spuSupId != sku.getSupplier()) {
                error.append(ResManager.loadKDString("{0}：SKU的采购组织与SPU所属商家不一致。", "EntProdManageAuditServiceImpl_1",
                        "scm-ent-business", sku.getNumber())).append("\n");
                iterator.remove();
                continue;
            } else if (!skuCheckSpuBaseAttribute(spuBaseAttributeValues, sku.getBaseAttributeValues())) {
                error.append(ResManager.loadKDString("{0}：SKU商品规格未包含SPU商品规格。", "PmmProdManageAuditServiceImpl_0",
                        "scm-ent-business", sku.getNumber())).append("\n");
                iterator.remove();
            }
        }
    }

    /**
     * The property name list comes from a newly created pmm_prodmanage object, so it depends on
     * the entity's fields, not on any loaded product.
     */
    private void setSkuToSkuEntryOrRemove(List<Sku> skus, DynamicObject spu, StringBuilder error, Map<Long, DynamicObject> prodMap) {
        Map<String, List<String>> prodProsMap = DynamicObjectUtil.getDifferDynamicProperties(ORM.create().
                newDynamicObject("pmm_prodmanage"));
        List<String> allProdProsList = prodProsMap.get("allProList");

        DynamicObjectCollection spuskumapentry = spu.getDynamicObjectCollection("spuskumapentry");
        // Entries form the outer loop, so each entry is tried against every remaining SKU. A SKU
        // removed by an earlier entry is not tried again.
        for (DynamicObject entry : spuskumapentry) {
            Map<String, List<String>> allSpuProsMap = DynamicObjectUtil.getDifferDynamicProperties(entry);
            List<String> allSpuEntryProsList = allSpuProsMap.get("allProList");
            DynamicObjectCollection spuatrdetailentry = entry.getDynamicObjectCollection("spuatrdetailentry");
            List<Long> spuEntryAttributeValues = spuatrdetailentry.stream()
                    .map(k -> k.getLong("saleprodattributevalueid_id")).collect(Collectors.toList());
            for (Iterator<Sku> iterator = skus.iterator(); iterator.hasNext(); ) {
                Sku sku = iterator.next();
                // SPU 中的销售属性和 SKU 相等
                boolean isContain = true;
                Set<Long> skuSaleAttributeValues = sku.getSaleAttributeValues();
                // A match needs equal sizes and every entry value present in the SKU set. Example:
                // entry values [10, 20] match SKU values {10, 20} but not {10, 20, 30}, because
                // the sizes differ.
                if (spuEntryAttributeValues.size() == skuSaleAttributeValues.size()) {
                    for (Long spuEntryAttributeValue : spuEntryAttributeValues) {
                        if (!skuSaleAttributeValues.contains(spuEntryAttributeValue)) {
                            isContain = false;
                            break;
                        }
                    }
                } else {
                    isContain = false;
                }
                // 销售属性一致
                if (isContain) {
                    //校验分录是否已关联其他商品
                    if (entry.getDynamicObject("goods") != null && sku.getId() != entry.getLong("goods.id")) {
                        error.append(ResManager.loadKDString("{0}：关联SKU分录已关联其他SKU。", "EntProdManageAuditServiceImpl_3",
                                "scm-ent-business", sku.getNumber())).append("\n");
                    } else {
                        //获取当前商品基础数据
                        DynamicObject prodInfo = prodMap.get(sku.getId());
                        for (String goodsPros : allProdProsList) {
                            // 赋值 SPU 中存在的字段
                            if (allSpuEntryProsList.contains(goodsPros) && null != prodInfo) {
                                entry.set(goodsPros, prodInfo.get(goodsPros));
                            }
                        }
                        //如果取到商品基础数据
                        if (null != prodMap.get(sku.getId()) && null != prodInfo) {
                            entry.set("goods_id", sku.getId());
                            entry.set("skunumber", prodInfo.getString("number"));
                            entry.set("skuname", prodInfo.getString("name"));
                        }
                    }
                    // A matched SKU is removed whether or not it was bound, so the SKUs the caller
                    // finds left in the list are exactly those that matched no entry.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns true when every SPU base value is in the SKU's set; extra SKU values are allowed,
     * and an SPU with no base values accepts any SKU. Example: SPU [1, 2] passes SKU {1, 2, 3} and
     * fails SKU {1}.
     */
    private boolean skuCheckSpuBaseAttribute(List<Long> spuBaseAttributeValues, Set<Long> skuBaseAttributeValues) {
        for (Long spuBaseAttributeValue : spuBaseAttributeValues) {
            if (!skuBaseAttributeValues.contains(spuBaseAttributeValue)) {
                return false;
            }
        }
        return true;
    }

}
