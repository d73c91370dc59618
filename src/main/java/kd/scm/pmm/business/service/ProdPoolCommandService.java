package kd.scm.pmm.business.service;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pmm.business.model.prodpool.ProdPool;

/**
 * Commands that write the product pool and its audit records.
 */
public interface ProdPoolCommandService {

    /**
     * 对适应性记录提交变更
     * @param prodAuditIds
     */
    void prodAuditCfm(List<Long> prodAuditIds);

    /**
     *
     * @param prodPools 商品对象
     * @return 将商品池中已有商品过滤，返回没有的商品
     */
    List<DynamicObject> addNewProdPoolByProtocol(Set<ProdPool> prodPools);
    /**
     *
     * @param goodsIds 商品id
     * @return 将商品池中已有无协议商品记录过滤，返回没有的商品记录
     */
    List<DynamicObject> addNoProtocolProdPool(Set<Long> goodsIds);

    /**
     * 批量保存适应性
     * @param prodPoolObjs 商品池动态实体集合
     * @return 操作返回
     */
    List<Object> auditProdPool(List<DynamicObject> prodPoolObjs);

    /**
     * 删除物料和商品关系
     * @param prodPoolIds 商品池id
     */
    void deleteProdPoolRelation(Set<Long> prodPoolIds);


}
