/*
 * Keeps per-goods stock records in pmm_inventory and writes a pmm_inventory_log row for each sku
 * it applies. queryGoodsInventory only reads quantities. The five update methods share one path:
 * getGoodsIdsAndQtyMap collects the goods ids, the records are loaded, and getSkuIdAndDynMap
 * indexes the base-unit records. Each matched record is then adjusted sku by sku and snapshotted
 * with getNewLogDyn, and saveDyn persists everything. Only records whose unit is the goods' own
 * unit take part; records in other units are loaded and resaved without change. After every
 * change, availableqty is recomputed as qty minus lockedqty.
 */
package kd.scm.pmm.business.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.malcore.domain.GoodsInventory;
import kd.scm.malcore.domain.GoodsInventoryHandleOrder;
import kd.scm.malcore.domain.GoodsInventoryHandleParam;
import kd.scm.malcore.domain.GoodsInventoryHandleResult;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;
import kd.scm.pmm.business.service.GoodsInventoryService;
import kd.scm.pmm.common.enums.InventoryServiceType;

public class GoodsInventoryServiceImpl implements GoodsInventoryService {

    private static final Log log = LogFactory.getLog(GoodsInventoryServiceImpl.class);

    /**
     * Returns one entry for each base-unit inventory row of the requested goods. Each requested
     * goods that has no such row gets an unlimited entry with no quantities instead. Example: skus
     * for goods 1 and 2, where only goods 1 has a base-unit row, give a limited entry for 1 and an
     * unlimited one for 2.
     */
    @Override
    public List<GoodsInventory> queryGoodsInventory(List<GoodsInventoryHandleSku> skuList) {
        log.info("@@@PmmGoodsInventoryServiceImpl.queryGoodsInventory:start");
        List<GoodsInventory> result = new ArrayList<>(skuList.size()*2);
        // Duplicates from skuList stay in this list, so a goods requested twice with no base-unit
        // row gets two unlimited entries.
        List<Long> goodsIds = skuList.stream().map(GoodsInventoryHandleSku::getGoodsId).collect(Collectors.toList());
        QFilter qFilter = new QFilter("goods", "in", goodsIds);
        // goods.unit is read as goodsunit so that each row can be compared with the goods' base
        // unit inside the same query.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"pmm_inventory","goods,goods.unit goodsunit,unit,qty,lockedqty,availableqty",qFilter.toArray(),null);) {
            for (Row row : dataSet) {
                // Rows in any other unit are ignored. A goods with two base-unit rows yields two
                // limited entries.
                if (row.getLong("unit").equals(row.getLong("goodsunit"))) {
                    GoodsInventory goodsInventory = new GoodsInventory();
                    goodsInventory.setGoodsId(row.getLong("goods"));
                    goodsInventory.setCurrentQty(row.getBigDecimal("qty"));
                    goodsInventory.setLockedQty(row.getBigDecimal("lockedqty"));
                    goodsInventory.setAvailableQty(row.getBigDecimal("availableqty"));
                    goodsInventory.setUnlimited(false);
                    // This removes every copy of the goods id. After the loop, goodsIds holds only
                    // goods with no matching base-unit row.
                    goodsIds.removeIf(row.getLong("goods")::equals);
                    result.add(goodsInventory);
                }
            }
        }
        for(Long goodsId:goodsIds){
            GoodsInventory goodsInventory = new GoodsInventory();
            goodsInventory.setGoodsId(goodsId);
            goodsInventory.setUnlimited(true);
            result.add(goodsInventory);
        }
        log.info("@@@PmmGoodsInventoryServiceImpl.queryGoodsInventory:end");
        return result;
    }

    /**
     * Reserves stock: each matched sku raises lockedqty by its qty and leaves qty alone. Example:
     * qty 10 and lockedqty 2 with a sku qty of 3 give lockedqty 5 and availableqty 5. A sku whose
     * goods has no base-unit record is skipped and gets no log row. The returned result is never
     * filled in.
     */
    @Override
    public GoodsInventoryHandleResult addGoodsLockInventoryQty(GoodsInventoryHandleParam goodsInventoryHandleParam) {
        log.info("@@@PmmGoodsInventoryServiceImpl.addGoodsLockInventoryQty:start");
        GoodsInventoryHandleResult goodsInventoryHandleResult = new GoodsInventoryHandleResult();
        List<GoodsInventoryHandleOrder> goodsInventoryHandleOrderList = goodsInventoryHandleParam.getGoodsInventoryHandleOrderList();
        // Only the key set of this map is used, as the goods filter for the load; the summed
        // quantities are not read.
        Map<Long, GoodsInventoryHandleSku> goodsIdsAndQtyMap = getGoodsIdsAndQtyMap(goodsInventoryHandleOrderList);
        DynamicObject[] inventoryDynArray = BusinessDataServiceHelper.load("pmm_inventory","goods,unit,qty,lockedqty,availableqty", new QFilter[]{new QFilter("goods", "in", goodsIdsAndQtyMap.keySet() )});
        // Records are updated per sku, not per summed total. Each sku is therefore applied and
        // logged on its own, and each log snapshot shows the running state after that sku.
        Map<Long, DynamicObject> skuIdAndDynMap = getSkuIdAndDynMap(inventoryDynArray);
        List<DynamicObject> logNewDyn = new ArrayList<>(goodsInventoryHandleOrderList.size());
        for (GoodsInventoryHandleOrder goodsInventoryHandleOrder:goodsInventoryHandleOrderList) {
            List<GoodsInventoryHandleSku> skuList = goodsInventoryHandleOrder.getSkuList();
            for(GoodsInventoryHandleSku sku : skuList){
                DynamicObject inventoryDyn = skuIdAndDynMap.get(sku.getGoodsId());
                if(inventoryDyn != null){
                    inventoryDyn.set("lockedqty",inventoryDyn.getBigDecimal("lockedqty").add(sku.getQty()));
                    // Computed from the lockedqty just set, so it must stay after that line.
                    inventoryDyn.set("availableqty",inventoryDyn.getBigDecimal("qty").subtract(inventoryDyn.getBigDecimal("lockedqty")));
                    DynamicObject newInventoryLogDyn = getNewLogDyn(goodsInventoryHandleOrder, inventoryDyn,sku);
                    newInventoryLogDyn.set("servicetype", InventoryServiceType.PREEMPTION.getVal());
                    logNewDyn.add(newInventoryLogDyn);
                }
            }
        }

        // The whole loaded array goes to updateinventory, including records that no sku changed.
        saveDyn(null,inventoryDynArray,logNewDyn);
        log.info("@@@PmmGoodsInventoryServiceImpl.addGoodsLockInventoryQty:end");
        return goodsInventoryHandleResult;
    }



    /**
     * Releases a reservation: lockedqty drops by each matched sku's qty, and availableqty rises by
     * the same amount. Example: qty 10 and lockedqty 5 with a sku of 3 give lockedqty 2 and
     * availableqty 8. Unmatched skus are skipped without a log row.
     */
    @Override
    public GoodsInventoryHandleResult cancelGoodsLockInventoryQty(GoodsInventoryHandleParam goodsInventoryHandleParam) {
        log.info("@@@PmmGoodsInventoryServiceImpl.cancelGoodsLockInventoryQty:start");
        GoodsInventoryHandleResult goodsInventoryHandleResult = new GoodsInventoryHandleResult();
        List<GoodsInventoryHandleOrder> goodsInventoryHandleOrderList = goodsInventoryHandleParam.getGoodsInventoryHandleOrderList();
        Map<Long, GoodsInventoryHandleSku> goodsIdsAndQtyMap = getGoodsIdsAndQtyMap(goodsInventoryHandleOrderList);
        DynamicObject[] inventoryDynArray = BusinessDataServiceHelper.load("pmm_inventory","goods,unit,qty,lockedqty,availableqty", new QFilter[]{new QFilter("goods", "in", goodsIdsAndQtyMap.keySet() )});
        Map<Long, DynamicObject> skuIdAndDynMap = getSkuIdAndDynMap(inventoryDynArray);
        List<DynamicObject> logNewDyn = new ArrayList<>(goodsInventoryHandleOrderList.size());
        for (GoodsInventoryHandleOrder goodsInventoryHandleOrder:goodsInventoryHandleOrderList) {
            List<GoodsInventoryHandleSku> skuList = goodsInventoryHandleOrder.getSkuList();
            for(GoodsInventoryHandleSku sku : skuList){
                DynamicObject inventoryDyn = skuIdAndDynMap.get(sku.getGoodsId());
                if(inventoryDyn != null){
                    inventoryDyn.set("lockedqty",inventoryDyn.getBigDecimal("lockedqty").subtract(sku.getQty()));
                    inventoryDyn.set("availableqty",inventoryDyn.getBigDecimal("qty").subtract(inventoryDyn.getBigDecimal("lockedqty")));
                    DynamicObject newInventoryLogDyn = getNewLogDyn(goodsInventoryHandleOrder, inventoryDyn,sku);
                    newInventoryLogDyn.set("servicetype", InventoryServiceType.RELEASE_PREEMPTION.getVal());
                    logNewDyn.add(newInventoryLogDyn);
                }
            }
        }

        saveDyn(null,inventoryDynArray,logNewDyn);
        log.info("@@@PmmGoodsInventoryServiceImpl.cancelGoodsLockInventoryQty:end");
        return goodsInventoryHandleResult;
    }

    /**
     * Turns a reservation into a deduction: lockedqty and qty both drop by the sku qty, so
     * availableqty does not change. Example: qty 10 and lockedqty 5 with a sku of 3 give qty 7,
     * lockedqty 2 and availableqty 5.
     */
    @Override
    public GoodsInventoryHandleResult confirmGoodsLockInventoryQty(GoodsInventoryHandleParam goodsInventoryHandleParam) {
        log.info("@@@PmmGoodsInventoryServiceImpl.confirmGoodsLockInventoryQty:start");
        GoodsInventoryHandleResult goodsInventoryHandleResult = new GoodsInventoryHandleResult();
        List<GoodsInventoryHandleOrder> goodsInventoryHandleOrderList = goodsInventoryHandleParam.getGoodsInventoryHandleOrderList();
        Map<Long, GoodsInventoryHandleSku> goodsIdsAndQtyMap = getGoodsIdsAndQtyMap(goodsInventoryHandleOrderList);
        DynamicObject[] inventoryDynArray = BusinessDataServiceHelper.load("pmm_inventory","goods,unit,qty,lockedqty,availableqty", new QFilter[]{new QFilter("goods", "in", goodsIdsAndQtyMap.keySet() )});
        Map<Long, DynamicObject> skuIdAndDynMap = getSkuIdAndDynMap(inventoryDynArray);
        List<DynamicObject> logNewDyn = new ArrayList<>(goodsInventoryHandleOrderList.size());
        for (GoodsInventoryHandleOrder goodsInventoryHandleOrder:goodsInventoryHandleOrderList) {
            List<GoodsInventoryHandleSku> skuList = goodsInventoryHandleOrder.getSkuList();
            for(GoodsInventoryHandleSku sku : skuList){
                DynamicObject inventoryDyn = skuIdAndDynMap.get(sku.getGoodsId());
                if(inventoryDyn != null){
                    inventoryDyn.set("lockedqty",inventoryDyn.getBigDecimal("lockedqty").subtract(sku.getQty()));
                    inventoryDyn.set("qty",inventoryDyn.getBigDecimal("qty").subtract(sku.getQty()));
                    // Must run after both sets above so that it sees the new qty and the new
                    // lockedqty.
                    inventoryDyn.set("availableqty",inventoryDyn.getBigDecimal("qty").subtract(inventoryDyn.getBigDecimal("lockedqty")));
                    DynamicObject newInventoryLogDyn = getNewLogDyn(goodsInventoryHandleOrder, inventoryDyn,sku);
                    newInventoryLogDyn.set("servicetype", InventoryServiceType.DEDUCTION.getVal());
                    logNewDyn.add(newInventoryLogDyn);
                }
            }
        }

        saveDyn(null,inventoryDynArray,logNewDyn);
        log.info("@@@PmmGoodsInventoryServiceImpl.confirmGoodsLockInventoryQty:end");
        return goodsInventoryHandleResult;
    }

    /**
     * Puts deducted stock back: qty rises by the sku qty and availableqty rises with it, while
     * lockedqty stays unchanged. Example: qty 7 and lockedqty 2 with a sku of 3 give qty 10 and
     * availableqty 8.
     */
    @Override
    public GoodsInventoryHandleResult addGoodsCurrentInventoryQty(GoodsInventoryHandleParam goodsInventoryHandleParam) {
        log.info("@@@PmmGoodsInventoryServiceImpl.addGoodsCurrentInventoryQty:start");
        GoodsInventoryHandleResult goodsInventoryHandleResult = new GoodsInventoryHandleResult();
        List<GoodsInventoryHandleOrder> goodsInventoryHandleOrderList = goodsInventoryHandleParam.getGoodsInventoryHandleOrderList();
        Map<Long, GoodsInventoryHandleSku> goodsIdsAndQtyMap = getGoodsIdsAndQtyMap(goodsInventoryHandleOrderList);
        // createtime is loaded here only for the audit-date check in the loop.
        DynamicObject[] inventoryDynArray = BusinessDataServiceHelper.load("pmm_inventory","goods,unit,qty,lockedqty,availableqty,createtime", new QFilter[]{new QFilter("goods", "in", goodsIdsAndQtyMap.keySet() )});
        Map<Long, DynamicObject> skuIdAndDynMap = getSkuIdAndDynMap(inventoryDynArray);
        List<DynamicObject> logNewDyn = new ArrayList<>(goodsInventoryHandleOrderList.size());
        for (GoodsInventoryHandleOrder goodsInventoryHandleOrder:goodsInventoryHandleOrderList) {
            List<GoodsInventoryHandleSku> skuList = goodsInventoryHandleOrder.getSkuList();
            for(GoodsInventoryHandleSku sku : skuList){
                DynamicObject inventoryDyn = skuIdAndDynMap.get(sku.getGoodsId());
                // after is strict, so an order audited at or before the record's createtime is
                // skipped, with no change and no log row.
                if(inventoryDyn != null && goodsInventoryHandleOrder.getAuditDate().after(inventoryDyn.getDate("createtime"))){
                    inventoryDyn.set("qty",inventoryDyn.getBigDecimal("qty").add(sku.getQty()));
                    inventoryDyn.set("availableqty",inventoryDyn.getBigDecimal("qty").subtract(inventoryDyn.getBigDecimal("lockedqty")));
                    DynamicObject newInventoryLogDyn = getNewLogDyn(goodsInventoryHandleOrder, inventoryDyn,sku);
                    newInventoryLogDyn.set("servicetype", InventoryServiceType.RELEASE_DEDUCTION.getVal());
                    logNewDyn.add(newInventoryLogDyn);
                }
            }
        }

        saveDyn(null,inventoryDynArray,logNewDyn);
        log.info("@@@PmmGoodsInventoryServiceImpl.addGoodsCurrentInventoryQty:end");
        return goodsInventoryHandleResult;
    }



    /**
     * Sets stock to absolute values: each sku's qty replaces the record's qty, and a goods without
     * a base-unit record gets a new record. New records are saved by addinventory and loaded ones
     * by updateinventory. Unlike the other updates, every sku here produces a log row.
     */
    @Override
    public GoodsInventoryHandleResult modifyGoodsCurrentInventoryQty(GoodsInventoryHandleParam goodsInventoryHandleParam) {
        log.info("@@@PmmGoodsInventoryServiceImpl.modifyGoodsCurrentInventoryQty:start");
        GoodsInventoryHandleResult goodsInventoryHandleResult = new GoodsInventoryHandleResult();
        List<GoodsInventoryHandleOrder> goodsInventoryHandleOrderList = goodsInventoryHandleParam.getGoodsInventoryHandleOrderList();
        Map<Long, GoodsInventoryHandleSku> goodsIdsAndQtyMap = getGoodsIdsAndQtyMap(goodsInventoryHandleOrderList);
        // Holds the records created below. They are not in inventoryDynArray, so saveDyn must
        // receive them separately.
        List<DynamicObject> newInventoryDynList = new ArrayList<>(goodsInventoryHandleOrderList.size());
        DynamicObject[] inventoryDynArray = BusinessDataServiceHelper.load("pmm_inventory","goods,unit,qty,lockedqty,availableqty,createtime", new QFilter[]{new QFilter("goods", "in", goodsIdsAndQtyMap.keySet() )});
        Map<Long, DynamicObject> skuIdAndDynMap = getSkuIdAndDynMap(inventoryDynArray);
        List<DynamicObject> logNewDyn = new ArrayList<>(goodsInventoryHandleOrderList.size());
        for (GoodsInventoryHandleOrder goodsInventoryHandleOrder:goodsInventoryHandleOrderList) {
            List<GoodsInventoryHandleSku> skuList = goodsInventoryHandleOrder.getSkuList();
            for(GoodsInventoryHandleSku sku : skuList){
                DynamicObject inventoryDyn = skuIdAndDynMap.get(sku.getGoodsId());
                // Newly created records are put into skuIdAndDynMap, so a later sku for the same
                // missing goods updates that record.
                if(inventoryDyn == null){
                    // A goods whose loaded records are all in another unit is absent from the map,
                    // so it also gets a new record here, beside the old ones.
                    inventoryDyn = BusinessDataServiceHelper.newDynamicObject("pmm_inventory");
                    inventoryDyn.set("supplier_id",sku.getSupplier());
                    inventoryDyn.set("bizpartner_id",sku.getBizpartner());
                    inventoryDyn.set("goods_id",sku.getGoodsId());
                    inventoryDyn.set("goodsclass_id",sku.getCategory());
                    inventoryDyn.set("creator", UserServiceHelper.getCurrentUserId());
                    inventoryDyn.set("createtime", TimeServiceHelper.now());
                    newInventoryDynList.add(inventoryDyn);
                    skuIdAndDynMap.put(sku.getGoodsId(), inventoryDyn);
                    // The unit is taken from the sku, so a new record only matches future lookups
                    // if the sku's unit is the goods' base unit. A loaded record keeps its unit.
                    inventoryDyn.set("unit_id",sku.getUnit());
                }
                // This is an overwrite, not an add. With several skus for the same goods, the last
                // one wins.
                inventoryDyn.set("qty",sku.getQty());
                // Uses the record's current lockedqty, so an open reservation survives the
                // overwrite. Example: lockedqty 4 and a new qty of 10 give availableqty 6.
                inventoryDyn.set("availableqty",inventoryDyn.getBigDecimal("qty").subtract(inventoryDyn.getBigDecimal("lockedqty")));
                DynamicObject newInventoryLogDyn = getNewLogDyn(goodsInventoryHandleOrder, inventoryDyn,sku);
                newInventoryLogDyn.set("servicetype", InventoryServiceType.MODIFY.getVal());
                logNewDyn.add(newInventoryLogDyn);
            }
        }
        saveDyn(newInventoryDynList,inventoryDynArray ,logNewDyn);
        log.info("@@@PmmGoodsInventoryServiceImpl.modifyGoodsCurrentInventoryQty:end");
        return goodsInventoryHandleResult;
    }


    /**
     * 获取sku：Qty
     * @param goodsInventoryHandleOrderList
     * @return
     */
    private Map<Long, GoodsInventoryHandleSku> getGoodsIdsAndQtyMap(List<GoodsInventoryHandleOrder> goodsInventoryHandleOrderList) {
        // Sums qty per goods id across all orders and keeps the goods number of the last sku seen.
        // Example: goods 7 with qty 2 in one order and qty 3 in another gives one entry with qty
        // 5. The first sku for a goods is added to a fresh object's qty, so that default must be
        // non-null for BigDecimal.add to work.
        Map<Long, GoodsInventoryHandleSku> goodsIdsAndQtyMap = new HashMap<>(goodsInventoryHandleOrderList.size());
        for (GoodsInventoryHandleOrder goodsInventoryHandleOrder:goodsInventoryHandleOrderList) {
            List<GoodsInventoryHandleSku> skuList = goodsInventoryHandleOrder.getSkuList();
            for(GoodsInventoryHandleSku sku : skuList){
                GoodsInventoryHandleSku goodsSku = goodsIdsAndQtyMap.getOrDefault(sku.getGoodsId(), new GoodsInventoryHandleSku());
                goodsSku.setGoodsId(sku.getGoodsId());
                goodsSku.setGoodsNumber(sku.getGoodsNumber());
                goodsSku.setQty(sku.getQty().add(goodsSku.getQty()));
                goodsIdsAndQtyMap.put(sku.getGoodsId(),goodsSku);
            }
        }
        return goodsIdsAndQtyMap;
    }

    /**
     * 获取skuId与库存对象Map
     * @param inventoryDynArray
     * @return
     */
    private Map<Long, DynamicObject> getSkuIdAndDynMap(DynamicObject[] inventoryDynArray) {
        // Indexes only the records whose unit is the goods' base unit, keyed by goods id, so every
        // lookup in the callers sees base-unit records only. If a goods has several such records,
        // the last one in the array wins, and the earlier ones are never adjusted by skus.
        Map<Long, DynamicObject> skuIdAndDynMap = new HashMap<>(inventoryDynArray.length);
        for(DynamicObject dynamicObject : inventoryDynArray){
            if(dynamicObject.getLong("unit_id") == dynamicObject.getDynamicObject("goods").getLong("unit_id")){
                skuIdAndDynMap.put(dynamicObject.getLong("goods_id"),dynamicObject);
            }
        }
        return skuIdAndDynMap;
    }

    /**
     * 生成新库存日志
     * @param goodsInventoryHandleOrder
     * @param inventoryDyn
     * @return
     */
    private DynamicObject getNewLogDyn(GoodsInventoryHandleOrder goodsInventoryHandleOrder, DynamicObject inventoryDyn,GoodsInventoryHandleSku sku) {
        // Takes a snapshot of the record's quantities, so it must be called after the caller has
        // changed them. changeqty is the sku's qty as given, with no sign; the caller sets
        // servicetype to tell which kind of change it was.
        DynamicObject logDyn = BusinessDataServiceHelper.newDynamicObject("pmm_inventory_log");
        logDyn.set("entitybillno", goodsInventoryHandleOrder.getBillNo());
        logDyn.set("operationname", goodsInventoryHandleOrder.getOperationName());
        logDyn.set("entityname", goodsInventoryHandleOrder.getEntityName());
        logDyn.set("creator", UserServiceHelper.getCurrentUserId());
        logDyn.set("createtime", TimeServiceHelper.now());
        logDyn.set("goods",inventoryDyn.getLong("goods_id"));
        logDyn.set("currentqty",inventoryDyn.getBigDecimal("qty"));
        logDyn.set("availableqty",inventoryDyn.getBigDecimal("availableqty"));
        logDyn.set("lockedqty",inventoryDyn.getBigDecimal("lockedqty"));
        logDyn.set("changeqty",sku.getQty());
        logDyn.set("unit",inventoryDyn.getLong("unit_id"));
        return logDyn;
    }

    /**
     * 保存库存
     * @param newInventoryDynList
     * @param inventoryDynArray
     */
    private void saveDyn(List<DynamicObject> newInventoryDynList, DynamicObject[] inventoryDynArray, List<DynamicObject> logNewDyn) {
        // The same option, with ishasright set to true, is passed to both operations below.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        OperationResult operationResult = null;
        if(newInventoryDynList != null && !newInventoryDynList.isEmpty()){
            // New records are added before the loaded ones are updated.
            operationResult = OperationServiceHelper.executeOperate("addinventory", "pmm_inventory", newInventoryDynList.toArray(new DynamicObject[0]), option);
            CommonUtil.check(operationResult);
        }

        // Runs even when no sku matched, because the array holds every loaded record, changed or
        // not.
        if(inventoryDynArray.length > 0){
            operationResult = OperationServiceHelper.executeOperate("updateinventory", "pmm_inventory", inventoryDynArray, option);
            CommonUtil.check(operationResult);
        }

        // Logs are saved only if the last operation run succeeded; if neither operation ran,
        // operationResult stays null and no log is written. The logs go through a plain save, not
        // through an operation.
        if(operationResult != null && operationResult.isSuccess()){
            SaveServiceHelper.save(logNewDyn.toArray(new DynamicObject[0]));
        }
    }
}
