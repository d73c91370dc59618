package kd.scm.pmm.business.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description 审核、反审核服务接口
 */
public interface PmmAuditCfmValidatorService {

    /**
     * @description 不符合现行协议的商品对照关系，审核不能通过
     * @param selectedRows DynamicObject[]
     */
    StringBuilder checkGoodsProtocol(DynamicObject[] selectedRows);
}
