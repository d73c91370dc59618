/*
 * Declares inventory operations for goods: a stock query for a list of SKUs, plus methods that
 * add, cancel or confirm locked quantities and add or modify current quantities. Each change
 * method takes a GoodsInventoryHandleParam and reports through a GoodsInventoryHandleResult.
 */
package kd.scm.pmm.business.service;

import java.util.List;

import kd.scm.malcore.domain.GoodsInventory;
import kd.scm.malcore.domain.GoodsInventoryHandleParam;
import kd.scm.malcore.domain.GoodsInventoryHandleResult;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;

/**
 * Callers obtain it through PmmBusinessServiceFactory.serviceOf, which registers one shared
 * GoodsInventoryServiceImpl for this interface.
 */
public interface GoodsInventoryService {

    /**
     * 查询商品库存
     */
    List<GoodsInventory> queryGoodsInventory(List<GoodsInventoryHandleSku> goodsInventoryHandleSkuList);

    /**
     新增商品的锁定库存
     */
    GoodsInventoryHandleResult addGoodsLockInventoryQty(GoodsInventoryHandleParam goodsInventoryHandleParam);

    /**
     取消商品的锁定库存
     */
    GoodsInventoryHandleResult cancelGoodsLockInventoryQty(GoodsInventoryHandleParam goodsInventoryHandleParam);


    /**
     确认使用商品的锁定库存
     */
    GoodsInventoryHandleResult confirmGoodsLockInventoryQty(GoodsInventoryHandleParam goodsInventoryHandleParam);

    /**
     新增商品的当前库存
     */
    GoodsInventoryHandleResult addGoodsCurrentInventoryQty(GoodsInventoryHandleParam goodsInventoryHandleParam);

    /**
     修改商品的当前库存
     */
    GoodsInventoryHandleResult modifyGoodsCurrentInventoryQty(GoodsInventoryHandleParam goodsInventoryHandleParam);
}
