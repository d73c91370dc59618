package kd.scm.pmm.business.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scm.pmm.business.model.product.ProdMatMapping;

/**
 * <p>商品物料映射关系服务<br/>
 * <p>服务于ProdMatMappingService.
 */
public interface ProdMatMappingService {

    /***
     *
     * @param productIds 商品id集合
     * @return 根据物料信息，查询物料和商品之前的关系。<T> Set<ProdMatMapping>返回物料和商品映射类的集合
     */
    Set<ProdMatMapping> queryProdsByMatId(Set<Long> productIds);

    /**
     *
     * @param prodMatMappings 物料和商品之间的映射集合
     *                        保存物料和商品之间的映射集合（物料关联商品的接口，根据keyfact避免关系的重复保存）
     */
    void saveProdMatMapping(Set<ProdMatMapping> prodMatMappings);
    /***
     *
     * @param prodMatMappings 物料和商品之间的映射集合
     * @return Map<Long,Long>保存物料和商品之间的映射集合，并且返回系统中不存在物料的id，商品的id的映射集合（物料关联商品的接口，根据keyfact避免关系的重复保存）
     */
    Map<Long, Long> saveProdMatMappingWithRes(Set<ProdMatMapping> prodMatMappings);
    /**
     * @param goodscategoryId 商品类目id
     * @Return Map<Long,List<Long>>根据商品类目，返回该商品类目关联（包含子类目）的物料集合。
     */
    Map<Long, List<Long>> getMaterialIdsByGoodsCategoryMapping(Long goodscategoryId);

}
