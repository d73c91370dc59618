package kd.scm.pmm.business.service;

import java.util.List;
import java.util.Map;

import kd.scm.malcore.domain.MalProdPool;

/**
 * @Description 商品池查询服务
 */
public interface ProdPoolQueryService {

    /**
     *
     * @param goodsIds  商品ids
     * @param orgId 组织id
     * @return 通过商品ids和组织id 从商品池中获取价格信息 格式为Map<Long,Map<String,Object>>
     */
    Map<Long, Map<String, Object>> getProdPoolPriceMap(List<Long> goodsIds, long orgId);
    /**
     * Same price map as the other overload, built from pool objects given by the caller.
     */
    Map<Long, Map<String, Object>> getProdPoolPriceMap(List<MalProdPool> prodPools);

}
