package kd.scm.pmm.business.service;

import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.pmm.business.model.product.PmmProdObtain;
import kd.scm.pmm.business.model.product.ProductObtainResult;

/**
 * 商品获取服务
 */
public interface PmmProductObtainService {

    /**
     * 获取商品
     *
     * @param prodObtain 组件参数
     * @return 获取结果
     */
    ProductObtainResult obtain(PmmProdObtain prodObtain);

    /**
     * 获取ES过滤条件
     *
     * @param prodObtain 组件参数
     * @return ES过滤
     */
    EsSearchParam getEsSearchParamByProdObtain(PmmProdObtain prodObtain);
}
