/*
 * Validates and applies submit and withdraw actions on SPU records and their SKU mapping entries.
 * Each handle method returns success and failure counts plus accumulated message text, which the
 * matching show method turns into form notifications. Submit checks each SPU header, then each
 * entry's SKU, then rejects SKUs claimed twice in the batch or busy in another SPU or change bill,
 * before marking the survivors and writing the SPU number onto the product records. Withdraw moves
 * entries from A to C and resets the SPU to saved once all its entries are C. An empty
 * selectEntryIdAndRowIndexs map puts every entry in scope, with rows reported by seq; otherwise
 * only the listed entry ids count, reported as index plus one.
 */
package kd.scm.pmm.business.service.impl;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pmm.business.service.IPmmSpuValidatorService;

public class PmmSpuValidatorServiceImpl implements IPmmSpuValidatorService {

    /**
     * Returns keys successNum and failNum (ints) and msg (the StringBuilder). Entries and SPUs are
     * changed only in memory here; the product records are the only thing saved. Tracking is keyed
     * by goods_id, so each SKU maps to at most one entry and one SPU across the whole batch.
     */
    @Override
    public Map<String, Object> submitHandleAndValid(DynamicObject[] spus,Map<Long,Integer> selectEntryIdAndRowIndexs){
        Map<String, Object> res = new HashMap<>(8);
        int successNum = 0;
        int failNum = 0;
        StringBuilder msg = new StringBuilder();
        Map<Long,DynamicObject> skuAndSpuEntryMap =new HashMap<>(64);//记录将要提交的sku与分录的关系
        Map<Long,DynamicObject> skuAndSpuMap =new HashMap<>(64);//记录将要提交的sku与spu的关系
        // Keyed by SPU number and read later by writeSkuBySpu to know which number to write onto
        // each SKU.
        Map<String,Map<Long,DynamicObject>> spu_entryMap =new HashMap<>(16);//记录将要提交的spu下的sku分录
        for (DynamicObject spu : spus) {
            Map<Long,DynamicObject> spuEntryMap =new HashMap<>(64);//记录将要提交的spu下的sku分录
            String number = spu.getString("number");
            DynamicObjectCollection spuskumapentry = spu.getDynamicObjectCollection("spuskumapentry");
            // An SPU with origin "1" adds exactly one failure, however many entries it has, and
            // none of its entries are examined.
            if("1".equals(spu.getString("origin"))){
                msg.append(ResManager.loadKDString("{0}:供应商维护的商品SPU，不允许修改。", "PmmSpuValidatorServiceImpl_0", "scm-pmm-business", number)).append("\n");
                failNum++;
                continue;
            }
            if(!checkSpuInfo(spu,msg)){
                // Counts only in-scope entries: all of them with no selection, otherwise the
                // selected ids, so an SPU with 3 entries and 2 selected adds 2.
                failNum += spuskumapentry.stream().filter(k-> selectEntryIdAndRowIndexs.isEmpty() || selectEntryIdAndRowIndexs.containsKey(k.getLong("id"))).count();
                continue;
            }
            for (DynamicObject entry : spuskumapentry) {
                long entryId = entry.getLong("id");
                // With a selection, entries not chosen are ignored entirely and are counted
                // neither way.
                if(!selectEntryIdAndRowIndexs.containsKey(entryId) && !selectEntryIdAndRowIndexs.isEmpty()){
                    continue;
                }
                if(!checkAttributeConsistency(spu,entry,msg,selectEntryIdAndRowIndexs)){
                    failNum++;
                    continue;
                }
                // Only confirm status C or D is submittable. skuAndSpuMap lives across SPUs, so a
                // goods_id seen earlier in this SPU or in a previous one is caught here.
                if ("C".equals(entry.getString("confirmstatus")) || "D".equals(entry.getString("confirmstatus"))) {
                    DynamicObject firstSpu = skuAndSpuMap.get(entry.getLong("goods_id"));
                    // Both the earlier and the current entry fail. A third occurrence still finds
                    // firstSpu, because skuAndSpuMap keeps it, but the earlier entry is already
                    // gone, so only the current one is reported.
                    if(firstSpu != null){
                        // The earlier entry comes out of this SPU's map, or out of skuAndSpuEntryMap
                        // when it belongs to an SPU already processed, so neither entry is submitted.
                        DynamicObject firstSpuEntry = spuEntryMap.containsKey(entry.getLong("goods_id")) ? spuEntryMap.remove(entry.getLong("goods_id")) : skuAndSpuEntryMap.remove(entry.getLong("goods_id"));//移除先前记录的同一SKU分录
                        if(null != firstSpuEntry){
                            failNum++;
                            // Row number: seq for whole-bill submits, else the selected zero-based
                            // index plus one (index 0 gives row 1).
                            int firstRowIndex = selectEntryIdAndRowIndexs.isEmpty() ? firstSpuEntry.getInt("seq") : selectEntryIdAndRowIndexs.get(firstSpuEntry.getLong("id")) + 1;
                            msg.append(ResManager.loadKDString("{0}：第{1}行，SKU被多个SPU同时关联，不允许同时提交。", "PmmSpuValidatorServiceImpl_1", "scm-pmm-business", firstSpu.getString("number"), firstRowIndex)).append("\n");
                        }
                        int rowIndex = selectEntryIdAndRowIndexs.isEmpty() ? entry.getInt("seq") : selectEntryIdAndRowIndexs.get(entryId) + 1;
                        msg.append(ResManager.loadKDString("{0}：第{1}行，SKU被多个SPU同时关联，不允许同时提交。", "PmmSpuValidatorServiceImpl_1", "scm-pmm-business", number, rowIndex)).append("\n");
                        failNum++;
                        continue;
                    }
                    // An SKU recorded here can still be removed by a later duplicate or by
                    // checkSkuIsRelatingOtherBill.
                    spuEntryMap.put(entry.getLong("goods_id"),entry);
                    skuAndSpuMap.put(entry.getLong("goods_id"),spu);
                } else {
                    // Whole-bill submits count this failure without a message; submitMessageShow
                    // relies on an empty msg to show its tip instead of the failure dialog.
                    if(!selectEntryIdAndRowIndexs.isEmpty()){
                        msg.append(ResManager.loadKDString("{0}：第{1}行，仅支持确认状态为待提交/已驳回的分录进行提交。", "PmmSpuValidatorServiceImpl_2", "scm-pmm-business", number, selectEntryIdAndRowIndexs.get(entryId) + 1)).append("\n");
                    }
                    failNum++;
                }
            }
            // The stored map is the same object as spuEntryMap, so the pruning below reaches it
            // too; putAll copies its mappings into the batch-wide map.
            spu_entryMap.put(number,spuEntryMap);
            skuAndSpuEntryMap.putAll(spuEntryMap);
        }
        // Must run before the status updates below, because it removes SKUs from both maps that
        // are pending in another SPU or under change; those fail, and are neither set to submitted
        // nor given this SPU's number.
        int toSubmitNum = skuAndSpuEntryMap.size();
        checkSkuIsRelatingOtherBill(skuAndSpuEntryMap,skuAndSpuMap,selectEntryIdAndRowIndexs,msg);
        // Entries removed by the check are failures, e.g. 5 queued and 2 removed adds 2 to
        // failNum.
        failNum += toSubmitNum - skuAndSpuEntryMap.size();
        // Prunes each SPU's entry map to the surviving SKUs so writeSkuBySpu writes the SPU number
        // only for entries that were actually submitted.
        spu_entryMap.values().forEach(entryMap -> entryMap.keySet().retainAll(skuAndSpuEntryMap.keySet()));
        for (Map.Entry<Long, DynamicObject> objectEntry : skuAndSpuEntryMap.entrySet()) {
            DynamicObject entry = objectEntry.getValue();
            Long prodId = objectEntry.getKey();
            // Survivors get confirm status B, entry result "1" and a note reset to a single space.
            entry.set("confirmstatus","B");
            entry.set("entryresult", "1");
            entry.set("note", " ");
            // The check above removes an SKU from both maps together, so its SPU is found here.
            if(null != skuAndSpuMap.get(prodId)){
                // Runs once per surviving entry, so an SPU is set to submitted if at least one of
                // its entries survives; an SPU whose entries all failed keeps its status.
                skuAndSpuMap.get(prodId).set("status", BillStatusEnum.SUBMIT.getVal());
            }
            // successNum counts entries, not SPUs.
            successNum++;
        }
        //回写SKU关联的SPU编码
        writeSkuBySpu(spu_entryMap);
        res.put("successNum",successNum);
        res.put("failNum",failNum);
        res.put("msg",msg);
        return res;
    }

    /**
     * Builds goods id to SPU number from entries that have goods, loads those pmm_prodmanage
     * records with only id, spunumber and mulmodel, sets spunumber and mulmodel true, and saves
     * them in one call. No query runs when no entry has goods.
     */
    private void writeSkuBySpu(Map<String, Map<Long, DynamicObject>> spu_entryMap) {
        Map<Long,String> goods_SpuNoMap =new HashMap<>(16);
        for (Map.Entry<String, Map<Long, DynamicObject>> objectEntry : spu_entryMap.entrySet()) {
            Map<Long, DynamicObject> entryMap = objectEntry.getValue();
            for(Map.Entry<Long, DynamicObject> skuEntry : entryMap.entrySet()){
                DynamicObject entry = skuEntry.getValue();
                if(null != entry.get("goods")) {
                    goods_SpuNoMap.put(entry.getLong("goods.id"), objectEntry.getKey());
                }
            }
        }
        if(goods_SpuNoMap.size() > 0) {
            QFilter qFilter = new QFilter("id", "in", goods_SpuNoMap.keySet());
            DynamicObject[] prods = BusinessDataServiceHelper.load("pmm_prodmanage", "id,spunumber,mulmodel", qFilter.toArray());
            for (DynamicObject prod : prods) {
                if(null != goods_SpuNoMap.get(prod.getLong("id"))){
                    prod.set("spunumber", goods_SpuNoMap.get(prod.getLong("id")));
                    prod.set("mulmodel", true);
                }
            }
            if(prods.length > 0) {
                SaveServiceHelper.save(prods);
            }
        }
    }

    /**
     * Checks run in order and stop at the first failing group with one message: voided status E,
     * then enable "0", then submittable entries, base attributes, sale attributes and sale values.
     * The sale-value loop reports every empty row before failing.
     */
    private boolean checkSpuInfo(DynamicObject spu,StringBuilder msg) {
        String number = spu.getString("number");
        String status = spu.getString("status");
        String enable = spu.getString("enable");
        if ("E".equals(status)) {
            msg.append(MessageFormat.format(ResManager.loadKDString("{0}：单据已作废，不允许提交。", "PmmSpuValidatorServiceImpl_3", "scm-pmm-business"), number)).append("\n");
            return false;
        } else if ("0".equals(enable)) {
            msg.append(MessageFormat.format(ResManager.loadKDString("{0}：单据已禁用，不允许提交。", "PmmSpuValidatorServiceImpl_4", "scm-pmm-business"), number)).append("\n");
            return false;
        }
        DynamicObjectCollection spuskumapentry = spu.getDynamicObjectCollection("spuskumapentry");
        DynamicObjectCollection baseattributeentry = spu.getDynamicObjectCollection("baseattributeentry");
        DynamicObjectCollection saleattributeentry = spu.getDynamicObjectCollection("saleattributeentry");
        // 关联SKU分录中没有待提交/已驳回的分录时不可提交
        if (checkSkuMap(spuskumapentry)) {
            msg.append(MessageFormat.format(ResManager.loadKDString("{0}：关联SKU分录没有可提交的分录。", "PmmSpuValidatorServiceImpl_5", "scm-pmm-business"), number)).append("\n");
            return false;
        }
        if (baseattributeentry.size() == 0) {
            msg.append(ResManager.loadKDString("{0}：请填写基本规格分录必录项。", "PmmSpuValidatorServiceImpl_6", "scm-pmm-business", number)).append("\n");
            return false;
        }
        if (saleattributeentry.size() == 0) {
            msg.append(ResManager.loadKDString("{0}：请填写销售规格分录必录项。", "PmmSpuValidatorServiceImpl_7", "scm-pmm-business", number)).append("\n");
            return false;
        }
        boolean isMsg = false;
        for (DynamicObject row : saleattributeentry) {
            DynamicObjectCollection saleatrvalueentry = row.getDynamicObjectCollection("saleatrvalueentry");
            if (saleatrvalueentry.size() == 0) {
                msg.append(ResManager.loadKDString("{0}：第{1}行销售规格对应的销售规格值为空。", "PmmSpuValidatorServiceImpl_8", "scm-pmm-business", number, row.getInt("seq"))).append("\n");
                isMsg = true;
            }
        }
        if (isMsg) {
            return false;
        }
        if (spuskumapentry.size() == 0) {
            msg.append(ResManager.loadKDString("{0}：请填写关联SKU分录必录项。", "PmmSpuValidatorServiceImpl_9", "scm-pmm-business", number)).append("\n");
            return false;
        }
        return true;
    }


    /**
     * Returns false as soon as one entry has goods set and confirm status C or D; returns true
     * otherwise, and for an empty collection.
     */
    private boolean checkSkuMap(DynamicObjectCollection spuSkuMapCol) {
        for (DynamicObject spuDy : spuSkuMapCol) {
            DynamicObject goods = spuDy.getDynamicObject("goods");
            if (goods != null && ("C".equals(spuDy.getString("confirmstatus"))
                    || "D".equals(spuDy.getString("confirmstatus")))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Required attribute value ids are the SPU's base attribute values plus this entry's sale
     * attribute values. The SKU must exist with status C and enable "1", must not be bound to
     * another SPU number, and must match the SPU's category and supplier. Its attribute values
     * must then cover every required id. Stops at the first failure with one message.
     */
    private boolean checkAttributeConsistency(DynamicObject spu,DynamicObject entry,StringBuilder msg
            ,Map<Long,Integer> selectEntryIdAndRowIndexs) {
        DynamicObjectCollection baseattributeentry = spu.getDynamicObjectCollection("baseattributeentry");
        // 对比属性
        List<String> spuAttributes = baseattributeentry.stream().map(e -> e.getString("prodattributevalue_id")).collect(Collectors.toList());
        entry.getDynamicObjectCollection("spuatrdetailentry").forEach(e -> spuAttributes.add(e.getString("saleprodattributevalueid_id")));
        DynamicObject sku = entry.getDynamicObject("goods");
        String number = spu.getString("number");
        // An entry id of 0 falls back to seq even when a selection exists; otherwise the selected
        // index plus one is used.
        int seq = !selectEntryIdAndRowIndexs.isEmpty() && entry.getLong("id") != 0 ? selectEntryIdAndRowIndexs.get(entry.getLong("id")) + 1: entry.getInt("seq");
        if (null == sku || !"C".equals(sku.getString("status"))
                || !"1".equals(sku.getString("enable"))) {
            msg.append(ResManager.loadKDString("{0}：第{1}行，关联的SKU未审核或不存在，请先新增或审核SKU再重新关联后提交采购方。", "PmmSpuValidatorServiceImpl_10", "scm-pmm-business", number, seq)).append("\n");
            return false;
        } else if(StringUtils.isNotBlank(sku.getString("spunumber"))
                && !sku.getString("spunumber").equals(spu.getString("number"))){
            msg.append(ResManager.loadKDString("{0}：第{1}行，SKU已关联SPU，不能再次关联。", "PmmSpuValidatorServiceImpl_11", "scm-pmm-business", number, seq)).append("\n");
            return false;
        }
        if (spu.getLong("group_id") != (sku.getLong("category_id"))) {
            msg.append(ResManager.loadKDString("{0}：第{1}行，SKU与SPU商品分类不一致。", "PmmSpuValidatorServiceImpl_13", "scm-pmm-business", number, seq)).append("\n");
            return false;
        }
        if (spu.getLong("supplier_id") != (sku.getLong("supplier_id"))) {
            msg.append(ResManager.loadKDString("{0}：第{1}行，SKU与SPU所属商家不一致。", "PmmSpuValidatorServiceImpl_14", "scm-pmm-business", number, seq)).append("\n");
            return false;
        }
        //sku属性可以包含spu，spu属性必须包含于sku
        DynamicObjectCollection skuAttributeEntries = sku.getDynamicObjectCollection("prodattributeentry");
        Set<String> skuAttributes = skuAttributeEntries.stream().map(e -> e.getString("prodattributevalue_id")).collect(Collectors.toSet());
        // Containment is one-way: with SPU values {a,b}, an SKU with {a,b,c} passes and one with
        // {a} fails.
        for (String spuAttribute : spuAttributes) {
            if (!skuAttributes.contains(spuAttribute)) {
                msg.append(ResManager.loadKDString("{0}：第{1}行，SKU商品规格未包含SPU商品规格。", "PmmSpuValidatorServiceImpl_15", "scm-pmm-business", number, seq)).append("\n");
                return false;
            }
        }
        return true;
    }

    //过滤sku是否被其他spu关联或正在变更中
    private void checkSkuIsRelatingOtherBill(Map<Long,DynamicObject> skuAndSpuEntryMap,Map<Long,DynamicObject> skuAndSpuMap
            ,Map<Long,Integer> selectEntryIdAndRowIndexs,StringBuilder msg) {
        QFilter qFilter = new QFilter("spuskumapentry.goods", "in", skuAndSpuEntryMap.keySet());
        qFilter.and("spuskumapentry.confirmstatus","=","A");
        qFilter.and("status", "!=", "E");
        // try-with-resources closes each DataSet even if a row handler throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ent_spu", "number,"
                + "spuskumapentry.goods goods,spuskumapentry.id", qFilter.toArray(), "number")) {
            dataSet.forEach(row -> {
                //遍历存在关联关系的sku，把提交分录中的sku移除
                // A second row for an SKU already removed finds no SPU and is skipped.
                DynamicObject spu = skuAndSpuMap.get(row.getLong("goods"));
                // A row whose SPU number equals the submitting SPU's number does not block, so the
                // SPU's own entries awaiting confirmation leave its other entries unaffected.
                if(null != spu && !StringUtils.isEmpty(spu.getString("number")) && !spu.getString("number").equals(row.getString("number"))) {
                    skuAndSpuMap.remove(row.getLong("goods"));
                    DynamicObject entry = skuAndSpuEntryMap.remove(row.getLong("goods"));
                    long entryId = entry.getLong("id");
                    int rowIndex = !selectEntryIdAndRowIndexs.isEmpty() && entry.getLong("id") != 0 ? selectEntryIdAndRowIndexs.get(entryId) + 1 : entry.getInt("seq");
                    msg.append(ResManager.loadKDString("{0}：第{1}行，SKU已被SPU【{2}】关联且采购方确认中。", "PmmSpuValidatorServiceImpl_16", "scm-pmm-business",
                            spu.getString("number"),rowIndex,row.getString("number"))).append("\n");
                }
            });
        }
        // The key set is taken after the first pass, so SKUs already removed are not queried
        // again.
        QFilter changeQFilter = new QFilter("prod", "in", skuAndSpuEntryMap.keySet());
        changeQFilter.and("billstatus", "in", Arrays.asList("B","C"));
        changeQFilter.and("cfmstatus", "!=", "B");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ent_prodchange_manage", "billno,"
                + "prod.id goods,prod.number goodsnumber", changeQFilter.toArray(), "billno")) {
            dataSet.forEach(row -> {
                // A second change bill for an SKU already removed finds no entry and is skipped.
                DynamicObject entry = skuAndSpuEntryMap.remove(row.getLong("goods"));
                // The SPU is removed as well, so the submit loop neither counts this SKU nor sets
                // that SPU's status on its behalf.
                DynamicObject spu = skuAndSpuMap.remove(row.getLong("goods"));
                if (null == entry) {
                    return;
                }
                long entryId = entry.getLong("id");
                int rowIndex = !selectEntryIdAndRowIndexs.isEmpty() && entry.getLong("id") != 0 ? selectEntryIdAndRowIndexs.get(entryId) + 1 : entry.getInt("seq");
                msg.append(ResManager.loadKDString("{0}：第{1}行，SKU【{2}】正在变更中【{3}】，无法关联，请删除。"
                        , "PmmSpuValidatorServiceImpl_17", "scm-pmm-business", spu.getString("number"),rowIndex, row
                                .getString("goodsnumber"),row.getString("billno"))).append("\n");
            });
        }
    }

    /**
     * 提交提示
     */
    @Override
    public void submitMessageShow(Map<String, Object> res, IFormView view,Map<Long,Integer> selectEntryIdAndRowIndexs) {
        int successNum = (int) res.get("successNum");
        int failNum = (int) res.get("failNum");
        StringBuilder msg = (StringBuilder) res.get("msg");
        if (successNum > 0 && (failNum == 0 || selectEntryIdAndRowIndexs.isEmpty())) {
            view.showSuccessNotification(ResManager.loadKDString("提交成功。", "PmmSpuValidatorServiceImpl_19", "scm-pmm-business"));
        } else if (successNum > 0 && failNum > 0) {
            String message = ResManager.loadKDString("共{0}条分录，提交成功{1}条，失败{2}条", "PmmSpuValidatorServiceImpl_18", "scm-pmm-business", successNum + failNum, successNum, failNum);
            view.showMessage(message, msg.toString(), MessageTypes.Default);
        } else if (successNum == 0 && selectEntryIdAndRowIndexs.isEmpty() && msg.length() == 0) {
            view.showTipNotification(ResManager.loadKDString("只能提交存在待提交分录的单据。", "PmmSpuValidatorServiceImpl_20", "scm-pmm-business"));
        } else {
            view.showMessage(ResManager.loadKDString("提交失败。", "PmmSpuValidatorServiceImpl_21", "scm-pmm-business"), msg.toString(), MessageTypes.Default);
        }
    }

    @Override
    public Map<String, Object> unSubmitHandleAndValid(DynamicObject[] spus,Map<Long,Integer> selectEntryIdAndRowIndexs){
        Map<String, Object> res = new HashMap<>(8);
        int successNum = 0;
        int failNum = 0;
        StringBuilder msg = new StringBuilder();
        for (DynamicObject spu : spus) {
            if("1".equals(spu.getString("origin"))){
                msg.append(ResManager.loadKDString("{0}:供应商维护的商品SPU，不允许修改。", "PmmSpuValidatorServiceImpl_22", "scm-pmm-business",spu.getString("number"))).append("\n");
                failNum++;
                continue;
            }
            String status = spu.getString("status");
            String enable = spu.getString("enable");
            DynamicObjectCollection spuskumapentry = spu.getDynamicObjectCollection("spuskumapentry");
            if ("E".equals(status)) {
                msg.append(MessageFormat.format(ResManager.loadKDString("{0}：单据已作废，不允许撤销。", "PmmSpuValidatorServiceImpl_23", "scm-pmm-business"), spu.getString("number"))).append("\n");
                failNum += spuskumapentry.stream().filter(k-> selectEntryIdAndRowIndexs.isEmpty() || selectEntryIdAndRowIndexs.containsKey(k.getLong("id"))).count();
                continue;
            } else if ("0".equals(enable)) {
                msg.append(MessageFormat.format(ResManager.loadKDString("{0}：单据已禁用，不允许撤销。", "PmmSpuValidatorServiceImpl_24", "scm-pmm-business"), spu.getString("number"))).append("\n");
                failNum += spuskumapentry.stream().filter(k-> selectEntryIdAndRowIndexs.isEmpty() || selectEntryIdAndRowIndexs.containsKey(k.getLong("id"))).count();
                continue;
            }
            for (DynamicObject entry : spuskumapentry) {
                long entryId = entry.getLong("id");
                if(!selectEntryIdAndRowIndexs.isEmpty() && !selectEntryIdAndRowIndexs.containsKey(entryId)){
                    continue;
                }
                if ("A".equals(entry.getString("confirmstatus"))) {
                    entry.set("confirmstatus", "C");
                    successNum++;
                } else {
                    if (!selectEntryIdAndRowIndexs.isEmpty()) {
                        msg.append(ResManager.loadKDString("{0}：第{1}行，仅支持确认状态为待确认的分录进行撤销。", "PmmSpuValidatorServiceImpl_25", "scm-pmm-business"
                                , spu.getString("number"), selectEntryIdAndRowIndexs.get(entryId) + 1)).append("\n");
                    }
                    failNum++;
                }
            }
            // The check looks at every entry, selected or not, e.g. with one A entry withdrawn and
            // the other already C, the SPU goes back to saved.
            if (checkEntryConfirmStatusAllChange(spu)) {
                spu.set("status", BillStatusEnum.SAVE.getVal());
            }
        }
        res.put("successNum",successNum);
        res.put("failNum",failNum);
        res.put("msg",msg);
        return res;
    }

    /**
     * Returns false at the first entry whose confirm status is not C; an empty collection returns
     * true.
     */
    private boolean checkEntryConfirmStatusAllChange(DynamicObject spu) {
        DynamicObjectCollection spuskumapentry = spu.getDynamicObjectCollection("spuskumapentry");
        for (DynamicObject entry : spuskumapentry) {
            String confirmstatus = entry.getString("confirmstatus");
            if (!"C".equals(confirmstatus)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 撤销提示
     */
    @Override
    public void unSubmitMessageShow(Map<String, Object> res, IFormView view,Map<Long,Integer> selectEntryIdAndRowIndexs) {
        int successNum = (int) res.get("successNum");
        int failNum = (int) res.get("failNum");
        StringBuilder msg = (StringBuilder) res.get("msg");
        if ((successNum > 0
                && (failNum == 0 || selectEntryIdAndRowIndexs.isEmpty())) ||
                (successNum == 0 && failNum == 0)) {
            view.showSuccessNotification(ResManager.loadKDString("撤销成功。", "PmmSpuValidatorServiceImpl_26", "scm-pmm-business"));
        } else if (successNum > 0 && failNum > 0) {
            String message = ResManager.loadKDString("共{0}条分录，撤销成功{1}条，失败{2}条", "PmmSpuValidatorServiceImpl_27", "scm-pmm-business", successNum + failNum, successNum, failNum);
            view.showMessage(message, msg.toString(), MessageTypes.Default);
        } else if (successNum == 0 && selectEntryIdAndRowIndexs.isEmpty() && msg.length() == 0 && failNum > 0) {
            view.showTipNotification(ResManager.loadKDString("只能撤销存在待确认分录的单据。", "PmmSpuValidatorServiceImpl_28", "scm-pmm-business"));
        } else {
            view.showMessage(ResManager.loadKDString("撤销失败。", "PmmSpuValidatorServiceImpl_29", "scm-pmm-business"), msg.toString(), MessageTypes.Default);
        }
    }

}
