/*
 * Turns a product acquisition config into Elasticsearch queries and returns the matching goods
 * keyed by goods id; plugin mode hands the whole job to the config's plugin instead. Each mode
 * builder collects its own filters (platform source, categories, supplier, custom conditions or
 * picked goods ids) and passes them to getEsSearchParam. That method appends the mall status and
 * organisation visibility filters to the same list, then sets sorting and paging. searchFromEs
 * sends the parameter to a remote search service and folds the hits into an ordered map. The
 * category mode with per-category sorting runs one query per category and merges the results.
 */
package kd.scm.pmm.business.service.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.common.es.storage.EsSortField;
import kd.scm.pmm.business.model.product.PmmProdObtain;
import kd.scm.pmm.business.model.product.ProductObtainResult;
import kd.scm.pmm.business.service.PmmProductObtainService;

public class PmmProductObtainServiceImpl implements PmmProductObtainService {


    private static final Log log = LogFactory.getLog(PmmProductObtainServiceImpl.class.getName());



    /**
     * Search config id used by searchFromEs when the config's own id is null or 0.
     */
    private static final Long DEFAULT_ESCONFIGID = 1560871593289408512L;

    /**
     * Separator in orderBy values of the form field_boolean: "price_true" becomes sort field
     * "price" with flag true.
     */
    private static final String SPLIT = "_";


    @Override
    public ProductObtainResult obtain(PmmProdObtain pmmProdObtain) {
        // Plugin mode never touches Elasticsearch here; whatever the config's plugin returns is
        // passed straight back.
        if (AcquisitionModeEnum.PLUGIN.getVal().equals(pmmProdObtain.getAcquisitionMode())) {
            return pmmProdObtain.getPlugin().obtain(pmmProdObtain);
        }
        return obtainFromEs(pmmProdObtain);
    }

    @Override
    public EsSearchParam getEsSearchParamByProdObtain(PmmProdObtain pmmProdObtain) {
        EsSearchParam esSearchParam = new EsSearchParam();
        if (AcquisitionModeEnum.CATEGORYS.getVal().equals(pmmProdObtain.getAcquisitionMode())) {
            // 类目获取
            if (pmmProdObtain.isSortInCategory()) {
                return getEsSearchParamBySortInCategory(pmmProdObtain);
            }
            return getEsSearchParamByCategorys(pmmProdObtain);
        } else if (AcquisitionModeEnum.SUPPLIER.getVal().equals(pmmProdObtain.getAcquisitionMode())) {
            // 供应商获取
            return getEsSearchParamBySupplier(pmmProdObtain);
        } else if (AcquisitionModeEnum.SALES.getVal().equals(pmmProdObtain.getAcquisitionMode())) {
            // 销量获取
            return getEsSearchParamBySales(pmmProdObtain);
        } else if (AcquisitionModeEnum.CUSTOM_FILTER.getVal().equals(pmmProdObtain.getAcquisitionMode())) {
            // 自定义获取
            return getEsSearchParamByCustomFilter(pmmProdObtain);
        } else if (AcquisitionModeEnum.CUSTOM_SELECT.getVal().equals(pmmProdObtain.getAcquisitionMode())) {
            return getEsSearchParamByCustomSelect(pmmProdObtain);
        }

        return esSearchParam;
    }

    /**
     * Runs one search per category, as obtainIfSortInCategory does, then turns the collected goods
     * ids into a single "goodsid in" query. An empty category list gives an empty id array in that
     * filter.
     */
    private EsSearchParam getEsSearchParamBySortInCategory(PmmProdObtain pmmProdObtain) {
        List<EsFilterField> esFilterFields = new ArrayList<>(8);
        if (StringUtils.isNotBlank(pmmProdObtain.getPlatform())) {
            esFilterFields.add(new EsFilterField("source", "=", new Object[] {pmmProdObtain.getPlatform()}));
        }
        // 逐个类目查询并汇总商品
        ProductObtainResult productObtainResult = new ProductObtainResult();
        int size = 0;
        for (Long categoryId : pmmProdObtain.getCategoryIds()) {
            EsFilterField esFilterField = new EsFilterField("classid", "=", new Object[] {categoryId});
            // The shared list holds the platform filter plus the current category only while that
            // category is searched. getEsSearchParam also appends its standard filters to this
            // list on each call.
            esFilterFields.add(esFilterField);
            ProductObtainResult categoryResult = searchFromEs(pmmProdObtain, getEsSearchParam(pmmProdObtain, esFilterFields));
            size += categoryResult.getSize();
            productObtainResult.getGoodsObjMap().putAll(categoryResult.getGoodsObjMap());
            // Removed by identity of this same object so the next category is not ANDed with this
            // one.
            esFilterFields.remove(esFilterField);
        }
        List<EsFilterField> esFilterFieldList = new ArrayList<>();
        // Ids are taken from the merged map, so a product found in two categories appears once.
        esFilterFieldList.add(new EsFilterField("goodsid", "in", productObtainResult.getGoodsObjMap().keySet().toArray()));
        return getEsSearchParam(pmmProdObtain, esFilterFieldList);
    }

    /**
     * 按获取方式从ES获取商品
     *
     * @param pmmProdObtain 商品获取配置
     * @return ProductObtainResult 商品获取结果
     */
    private ProductObtainResult obtainFromEs(PmmProdObtain pmmProdObtain) {
        // 类目获取
        if (AcquisitionModeEnum.CATEGORYS.getVal().equals(pmmProdObtain.getAcquisitionMode())) {
            if (pmmProdObtain.isSortInCategory()) {
                return obtainIfSortInCategory(pmmProdObtain);
            }
            return obtainByCategorys(pmmProdObtain);

        } else if (AcquisitionModeEnum.SUPPLIER.getVal().equals(pmmProdObtain.getAcquisitionMode())) {
            //供应商获取
            return obtainBySupplier(pmmProdObtain);

        } else if (AcquisitionModeEnum.SALES.getVal().equals(pmmProdObtain.getAcquisitionMode())) {
            //销量获取
            return obtainBySales(pmmProdObtain);

        } else if (AcquisitionModeEnum.CUSTOM_FILTER.getVal().equals(pmmProdObtain.getAcquisitionMode())) {
            //自定义获取
            return obtainByCustomFilter(pmmProdObtain);

        } else if (AcquisitionModeEnum.CUSTOM_SELECT.getVal().equals(pmmProdObtain.getAcquisitionMode())) {
            //自定义选择
            return obtainByCustomSelect(pmmProdObtain);
        }

        // Unmatched modes return an empty result rather than null.
        return new ProductObtainResult();
    }

    private ProductObtainResult obtainByCustomSelect(PmmProdObtain pmmProdObtain) {
        EsSearchParam esSearchParam = getEsSearchParamByCustomSelect(pmmProdObtain);
        return searchFromEs(pmmProdObtain, esSearchParam);
    }

    private EsSearchParam getEsSearchParamByCustomSelect(PmmProdObtain pmmProdObtain) {
        List<EsFilterField> esFilterFields = new ArrayList<>();
        // getGoodsIdByCustomSelect must not be null; its ids go into one "in" filter, and
        // getEsSearchParam then sets a fixed page size of 999 for this mode.
        esFilterFields.add(new EsFilterField("goodsid", "in", pmmProdObtain.getGoodsIdByCustomSelect().toArray()));
        return getEsSearchParam(pmmProdObtain, esFilterFields);
    }

    private ProductObtainResult obtainByCustomFilter(PmmProdObtain pmmProdObtain) {
        EsSearchParam esSearchParam = getEsSearchParamByCustomFilter(pmmProdObtain);
        return searchFromEs(pmmProdObtain, esSearchParam);
    }

    private EsSearchParam getEsSearchParamByCustomFilter(PmmProdObtain pmmProdObtain) {
        List<EsFilterField> esFilterFields = new ArrayList<>();
        if (StringUtils.isNotBlank(pmmProdObtain.getPlatform())) {
            esFilterFields.add(new EsFilterField("source", "=", new Object[] {pmmProdObtain.getPlatform()}));
        }
        // Custom conditions are ANDed after the optional platform filter.
        esFilterFields.addAll(pmmProdObtain.getEsFilterFieldsByCustom());
        // 未维护商品条件时返回空查询参数
        if (esFilterFields.isEmpty()) {
            // Only reached when there is no platform and no custom condition; this bare parameter
            // also lacks the mall status, organisation and paging settings.
            return new EsSearchParam();
        }
        return getEsSearchParam(pmmProdObtain, esFilterFields);
    }

    private ProductObtainResult obtainBySales(PmmProdObtain pmmProdObtain) {
        return searchFromEs(pmmProdObtain, getEsSearchParamBySales(pmmProdObtain));
    }

    /**
     * Sales mode adds no filter of its own; ordering comes from orderBy, where "sales" is expanded
     * in getEsSearchParam.
     */
    private EsSearchParam getEsSearchParamBySales(PmmProdObtain pmmProdObtain) {
        List<EsFilterField> esFilterFields = new ArrayList<>();
        if (StringUtils.isNotBlank(pmmProdObtain.getPlatform())) {
            esFilterFields.add(new EsFilterField("source", "=", new Object[] {pmmProdObtain.getPlatform()}));
        }
        return getEsSearchParam(pmmProdObtain, esFilterFields);
    }

    private ProductObtainResult obtainBySupplier(PmmProdObtain pmmProdObtain) {
        EsSearchParam esSearchParam = getEsSearchParamBySupplier(pmmProdObtain);
        return searchFromEs(pmmProdObtain, esSearchParam);
    }

    private EsSearchParam getEsSearchParamBySupplier(PmmProdObtain pmmProdObtain) {
        List<EsFilterField> esFilterFields = new ArrayList<>(8);
        if (StringUtils.isNotBlank(pmmProdObtain.getPlatform())) {
            esFilterFields.add(new EsFilterField("source", "=", new Object[] {pmmProdObtain.getPlatform()}));
        }
        // A supplier id of null or 0 means no supplier filter, so all suppliers match.
        if (pmmProdObtain.getSupplierId() != null && pmmProdObtain.getSupplierId() != 0L) {
            esFilterFields.add(new EsFilterField("supplierid", "=", new Object[] {pmmProdObtain.getSupplierId()}));
        }
        return getEsSearchParam(pmmProdObtain, esFilterFields);
    }

    private ProductObtainResult obtainByCategorys(PmmProdObtain pmmProdObtain) {
        EsSearchParam esSearchParam = getEsSearchParamByCategorys(pmmProdObtain);
        return searchFromEs(pmmProdObtain, esSearchParam);
    }

    private EsSearchParam getEsSearchParamByCategorys(PmmProdObtain pmmProdObtain) {
        List<EsFilterField> esFilterFields = new ArrayList<>(8);
        if (StringUtils.isNotBlank(pmmProdObtain.getPlatform())) {
            esFilterFields.add(new EsFilterField("source", "=", new Object[] {pmmProdObtain.getPlatform()}));
        }
        // All categories go into one "in" filter, so one query and one page limit cover them all;
        // getCategoryIds must not be null.
        EsFilterField esFilterField = new EsFilterField("classid", "in", pmmProdObtain.getCategoryIds().toArray());
        esFilterFields.add(esFilterField);
        return getEsSearchParam(pmmProdObtain, esFilterFields);
    }

    private ProductObtainResult obtainIfSortInCategory(PmmProdObtain pmmProdObtain) {
        List<EsFilterField> esFilterFields = new ArrayList<>(8);
        if (StringUtils.isNotBlank(pmmProdObtain.getPlatform())) {
            esFilterFields.add(new EsFilterField("source", "=", new Object[] {pmmProdObtain.getPlatform()}));
        }
        // 逐个类目查询并汇总商品
        ProductObtainResult productObtainResult = new ProductObtainResult();
        int size = 0;
        for (Long categoryId : pmmProdObtain.getCategoryIds()) {
            EsFilterField esFilterField = new EsFilterField("classid", "=", new Object[] {categoryId});
            esFilterFields.add(esFilterField);
            ProductObtainResult categoryResult = searchFromEs(pmmProdObtain, getEsSearchParam(pmmProdObtain, esFilterFields));
            // Sizes are summed per category, so a product found in two categories counts twice:
            // hits of 3 and 2 sharing one product give size 5 but 4 map entries.
            size += categoryResult.getSize();
            productObtainResult.getGoodsObjMap().putAll(categoryResult.getGoodsObjMap());
            esFilterFields.remove(esFilterField);
        }
        // Platform is left unset here, unlike single-query results from searchFromEs.
        productObtainResult.setSize(size);
        return productObtainResult;
    }


    private ProductObtainResult searchFromEs(PmmProdObtain pmmProdObtain, EsSearchParam esSearchParam) {
        ProductObtainResult productObtainResult = new ProductObtainResult();
        // A config id of null or 0 falls back to DEFAULT_ESCONFIGID.
        Long goodsEsConfigId = pmmProdObtain.getGoodsEsConfigId() != null && pmmProdObtain.getGoodsEsConfigId() != 0 ? pmmProdObtain.getGoodsEsConfigId() : DEFAULT_ESCONFIGID;
        // Calls the search service of the "pbd" app in the "scm" cloud through the dispatch
        // helper, passing the parameter and config id; the return value is cast to EsResultVo.
        EsResultVo esResultVo = (EsResultVo) DispatchServiceHelper.invokeBizService("scm", "pbd", "PbdEsSearchService",
                "search", new Object[] {esSearchParam, goodsEsConfigId});
        log.info("obtainFromEs:" + productObtainResult);
        List<Map<String, Object>> resultData = esResultVo.getResultData();
        Map<Long, Map<String, Object>> goodsObjMap = new LinkedHashMap<>(resultData.size());
        Set<String> sourceSet = new HashSet<>(resultData.size());
        for (Map<String, Object> goodsObj : resultData) {
            // goodsid may arrive as any type, so it is parsed from its string form. A repeated id
            // keeps its first position in the LinkedHashMap but takes the later hit's data.
            Long goodsId = Long.valueOf(String.valueOf(goodsObj.get("goodsid")));
            // A missing source becomes the string "null" and still counts as a distinct value.
            sourceSet.add(String.valueOf(goodsObj.get("source")));
            goodsObjMap.put(goodsId, goodsObj);
        }

        // 构建平台信息
        if (sourceSet.size() == 1) {
            for (String source : sourceSet) {
                productObtainResult.setPlatform(source);
            }
        }
        // Size counts distinct goods ids, not raw hits.
        productObtainResult.setSize(goodsObjMap.size());
        productObtainResult.setGoodsObjMap(goodsObjMap);

        return productObtainResult;
    }

    private EsSearchParam getEsSearchParam(PmmProdObtain pmmProdObtain, List<EsFilterField> esFilterFields) {
        EsSearchParam esSearchParam = new EsSearchParam();
        // Appends to the caller's list, so the caller's filters end up ANDed with mall status and
        // organisation visibility.
        esFilterFields.add(getMallstatusFilter());
        esFilterFields.add(getOrgEsFilter());
        // 指定排序内容
        if (StringUtils.isNotBlank(pmmProdObtain.getOrderBy())) {
            String sort = pmmProdObtain.getOrderBy();
            // "sales" is shorthand for "sales_false". Any other value needs field_boolean form,
            // because part [1] is read; a second part other than "true" parses as false.
            if ("sales".equals(pmmProdObtain.getOrderBy())) {
                sort = pmmProdObtain.getOrderBy() + SPLIT + "false";
            }
            EsSortField esSortField = new EsSortField(sort.split(SPLIT)[0], Boolean.parseBoolean(sort.split(SPLIT)[1]));
            esSearchParam.setEsSortFields(new EsSortField[] {esSortField});
        }
        esSearchParam.setEsFilterFields(esFilterFields);
        // Always the first page; only the page size varies.
        esSearchParam.setPageNum(0);
        // 获取方式为6时不分页，最多返回999条
        if (AcquisitionModeEnum.CUSTOM_SELECT.getVal().equals(pmmProdObtain.getAcquisitionMode())) {
            esSearchParam.setPageSize(999);
        } else {
            // A limit of 0 or less falls back to 60, so limit 0 gives 60 and limit 20 gives 20.
            esSearchParam.setPageSize(pmmProdObtain.getLimit() <= 0 ? 60 : pmmProdObtain.getLimit());
        }
        return esSearchParam;
    }

    private EsFilterField getOrgEsFilter() {
        // A product matches if it is visible to everyone or lists the current request's
        // organisation in orgids.
        EsFilterField res = new EsFilterField("isgoodvisible", "=", new Object[] {true});
        // 或对当前组织可见
        res.or(new EsFilterField("orgids", "in", new Object[] {RequestContext.get().getOrgId()}));
        return res;
    }


    private EsFilterField getMallstatusFilter() {
        // Accepts goods whose mallstatus is "B" or "1".
        return new EsFilterField("mallstatus", "=", new Object[] {"B"}).or(new EsFilterField("mallstatus", "=", new Object[] {"1"}));
    }
}
