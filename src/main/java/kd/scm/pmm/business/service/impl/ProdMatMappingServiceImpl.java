/*
 * Reads and writes the product-to-material mapping records (pmm_prodmatmapping) and resolves the
 * materials that a goods category maps to. The save path works in three steps: it updates existing
 * mapping records for the given products, then creates records for the rest using product data
 * from pmm_prodmanage, then saves both batches and throws if either save fails. Category lookup
 * goes from pmm_categorymatmapping to a material group, then lists that group's materials from
 * bd_materialgroupdetail.
 */
package kd.scm.pmm.business.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.constant.BillAssistConstant;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pmm.business.model.product.ProdMatMapping;
import kd.scm.pmm.business.service.ProdMatMappingService;

/**
 * 商品-物料映射服务
 */
public class ProdMatMappingServiceImpl implements ProdMatMappingService {
    private static final Log log = LogFactory.getLog(ProdMatMappingServiceImpl.class);
    private static final String PMM_PRODMATMAPPING = "pmm_prodmatmapping";
    private static final String GOODS = "goods";
    private static final String MATERIAL = "material";

    /**
     * 根据商品查询映射
     */
    @Override
    public Set<ProdMatMapping> queryProdsByMatId(Set<Long> productIds) {
        // Empty input returns at once, so no query is built with an empty IN list.
        if (productIds.isEmpty()) {
            return new HashSet<>();
        }
        // The filter is on the goods field, so the input set holds product ids and each result
        // pairs a product with its mapped material.
        DynamicObjectCollection prodMatMappingDynColl = QueryServiceHelper.query(PMM_PRODMATMAPPING, "id,goods,material",
                new QFilter[]{new QFilter(GOODS, QCP.in, productIds)});
        Set<ProdMatMapping> prodMatMappings = new HashSet<>(prodMatMappingDynColl.size());
        StringBuilder logMesg = new StringBuilder();
        for (DynamicObject prodMatMappingDyn : prodMatMappingDynColl) {
            ProdMatMapping prodMatMapping = new ProdMatMapping(prodMatMappingDyn.getLong(GOODS), prodMatMappingDyn.getLong(MATERIAL));
            logMesg.append("ProdMatMappingServiceImpl:queryProdsByMatId:").append(prodMatMapping.toString()).append(System.lineSeparator());
            prodMatMappings.add(prodMatMapping);
        }
        log.info(logMesg.toString());
        return prodMatMappings;
    }

    /**
     * Delegates to the map-returning save and discards the product-to-mapping-id result; failures
     * still surface as the same KDBizException.
     */
    @Override
    public void saveProdMatMapping(Set<ProdMatMapping> prodMatMappings) {
        this.saveProdMatMappingWithRes(prodMatMappings);
    }

    /**
     * 保存商品物料映射，返回商品id与映射id的对应关系
     */
    @Override
    public Map<Long, Long> saveProdMatMappingWithRes(Set<ProdMatMapping> prodMatMappings) {
        if (prodMatMappings.isEmpty()) {
            return new HashMap<>();
        }
        Map<Long, Long> res = new HashMap<>(prodMatMappings.size());
        // When two input mappings share a product id, the one put last wins, so each product ends
        // up with at most one target material.
        Map<Long, ProdMatMapping> prodIdAndMappingMap = new HashMap<>(prodMatMappings.size());
        prodMatMappings.forEach(item -> prodIdAndMappingMap.put(item.getProductId(), item));
        List<DynamicObject> updateDynList = new ArrayList<>(prodMatMappings.size());
        List<DynamicObject> newDynList = new ArrayList<>(prodMatMappings.size());
        // Sorting by modifytime descending matters: if a product has several mapping records, the
        // first one met here is the most recently modified, and only that one is updated (see the
        // removal below).
        DynamicObject[] mappingDynArray = BusinessDataServiceHelper.load(PMM_PRODMATMAPPING,
                DynamicObjectUtil.getSelectfields(PMM_PRODMATMAPPING, false),
                new QFilter[]{new QFilter(GOODS, QCP.in, prodIdAndMappingMap.keySet())}, "modifytime desc");
        log.info("@@@saveProdMatMappingWithRes:mappingDynArray.length:" + mappingDynArray.length);
        StringBuilder logSb = new StringBuilder("materialMapping:");
        for (DynamicObject mappingDyn : mappingDynArray) {
            // Records whose product is no longer in the map are skipped, which includes older
            // duplicate records for a product already handled.
            ProdMatMapping prodMatMapping = prodIdAndMappingMap.get(mappingDyn.getLong("goods_id"));
            if (prodMatMapping != null) {
                mappingDyn.set("material_id", prodMatMapping.getMaterialId());
                // Category and purchase type are cleared whenever the material changes, on updated
                // records as well as new ones.
                mappingDyn.set("category", null);
                mappingDyn.set("purchasetype", null);
                // Removing the product leaves only products that have no mapping record, and those
                // get new records in the loop below.
                prodIdAndMappingMap.remove(mappingDyn.getLong("goods_id"));
                updateDynList.add(mappingDyn);
                res.put(mappingDyn.getLong("goods_id"), mappingDyn.getLong("id"));
                logSb.append("update:").append("goodsId:").append(mappingDyn.getLong("goods_id")).append("materialId:").append(mappingDyn.getLong("id"));
            }
        }
        // Each remaining product must exist in pmm_prodmanage, because the loaded record is read
        // without a null check for its source and is stored as the goods reference.
        Map<Long, DynamicObject> prodDynMap = getProdDynMap(prodIdAndMappingMap);
        // One id is pre-generated per new record; count walks this array in step with the map
        // iteration, so ids and entries line up.
        long[] pks = DBServiceHelper.genLongIds(PMM_PRODMATMAPPING, prodIdAndMappingMap.size());
        int count = 0;
        StringBuilder logMesg = new StringBuilder();
        for (Map.Entry<Long, ProdMatMapping> prodMatMappingEntry : prodIdAndMappingMap.entrySet()) {
            ProdMatMapping prodMatMapping = prodMatMappingEntry.getValue();
            logMesg.append("ProdMatMappingServiceImpl:saveProdMatMapping:").append(prodMatMapping.toString()).append(System.lineSeparator());
            DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject(PMM_PRODMATMAPPING);
            newDynamicObject.set("id", pks[count]);
            DynamicObject goodsDyn = prodDynMap.get(prodMatMapping.getProductId());
            newDynamicObject.set("goods", goodsDyn);
            // The product's source becomes the mapping's platform; for any source other than the
            // self platform, the product id is also written to ecgoods_id.
            newDynamicObject.set("platform", goodsDyn.getString("source"));
            if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsDyn.getString("source"))) {
                newDynamicObject.set("ecgoods_id", goodsDyn.getLong("id"));
            }
            newDynamicObject.set("material_id", prodMatMapping.getMaterialId());
            newDynamicObject.set("radiogroupfield", "1");
            newDynamicObject.set("category", null);
            newDynamicObject.set("purchasetype", null);
            newDynamicObject.set("creator", RequestContext.get().getCurrUserId());
            newDynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            newDynamicObject.set("billdate", TimeServiceHelper.now());
            newDynamicObject.set("createtime", TimeServiceHelper.now());
            newDynamicObject.set("modifytime", TimeServiceHelper.now());
            newDynList.add(newDynamicObject);
            // The result maps each product id to its mapping record id: the existing id for
            // updates, the generated id for new records.
            res.put(prodMatMappingEntry.getKey(), pks[count]);
            logSb.append("add:").append("goodsId:").append(prodMatMappingEntry.getKey()).append("materialId:").append(pks[count]);
            count++;
        }
        logMesg.append(logSb);
        log.info(logMesg.toString());

        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));

        // Both saves run before either result is checked, so a failed update is reported only
        // after the add batch has already been attempted; an empty batch is still passed to save.
        OperationResult updateResult = OperationServiceHelper.executeOperate("save", PMM_PRODMATMAPPING,
                updateDynList.toArray(new DynamicObject[0]), option);
        OperationResult addResult = OperationServiceHelper.executeOperate("save", PMM_PRODMATMAPPING,
                newDynList.toArray(new DynamicObject[0]), option);

        // The first failed batch throws KDBizException with the joined error and validation
        // details; the update result is checked first.
        if (!updateResult.isSuccess()) {
            String errorInfoDetails = ExceptionUtil.getErrorInfoDetails(updateResult.getAllErrorOrValidateInfo());
            log.info("ProdMatMappingServiceImpl:商品物料映射失败：" + errorInfoDetails);
            throw new KDBizException(errorInfoDetails);
        }
        log.info("ProdMatMappingServiceImpl:商品物料映射成功:" + SerializationUtils.toJsonString(updateResult.getSuccessPkIds()));

        if (!addResult.isSuccess()) {
            String errorInfoDetails = ExceptionUtil.getErrorInfoDetails(addResult.getAllErrorOrValidateInfo());
            log.info("ProdMatMappingServiceImpl:商品物料映射失败：" + errorInfoDetails);
            throw new KDBizException(errorInfoDetails);
        }
        log.info("ProdMatMappingServiceImpl:商品物料映射成功:" + SerializationUtils.toJsonString(addResult.getSuccessPkIds()));
        return res;
    }

    /**
     * 按商品id加载商品，key->商品id
     */
    private Map<Long, DynamicObject> getProdDynMap(Map<Long, ProdMatMapping> prodIdAndMappingMap) {
        Map<Long, DynamicObject> prodDynMap = new HashMap<>(prodIdAndMappingMap.size());
        // Only id, the mapping-status fields and source are loaded, and source is the only one
        // this class reads.
        DynamicObject[] prodDynArray = BusinessDataServiceHelper.load("pmm_prodmanage",
                "id,prodmatmapping,prodmatmappingstatus,prodmatmappingtype,source",
                new QFilter[]{new QFilter("id", QCP.in, prodIdAndMappingMap.keySet())});
        for (DynamicObject prod : prodDynArray) {
            prodDynMap.put(prod.getLong("id"), prod);
        }
        return prodDynMap;
    }

    /**
     * Returns an empty map when the category has no mapping; otherwise a single-entry map from the
     * given category id to its material ids, which may be an empty list.
     */
    @Override
    public Map<Long, List<Long>> getMaterialIdsByGoodsCategoryMapping(Long goodsCategoryId) {
        Map<Long, List<Long>> goodsCategoryIdsAndMaterialIdsMap = new HashMap<>(8);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("pmm_categorymatmapping", "materialgroup",
                new QFilter[]{new QFilter("goodscategory", QCP.equals, goodsCategoryId)});
        if (dynamicObject == null) {
            return goodsCategoryIdsAndMaterialIdsMap;
        }
        long materialCategoryId = dynamicObject.getLong("materialgroup");
        // Materials are limited to the given group under the standard
        // BillAssistConstant.MATERIAL_STANDARD_ID, so group membership under other standards is
        // ignored.
        QFilter qFilter = new QFilter("group", QCP.equals, materialCategoryId);
        qFilter.and("standard", QCP.equals, BillAssistConstant.MATERIAL_STANDARD_ID);
        List<Long> materials = new ArrayList<>();
        // Try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
                "bd_materialgroupdetail", "material,group,standard", qFilter.toArray(), null)) {
            for (Row row : dataSet) {
                materials.add(row.getLong("material"));
            }
        }
        goodsCategoryIdsAndMaterialIdsMap.put(goodsCategoryId, materials);
        return goodsCategoryIdsAndMaterialIdsMap;
    }
}
