/*
 * Decides which price-monitoring rules fire for one goods item, using the single pmm_samegoodsrule
 * record identified by SAMERULEID. isGoodsMatchSameCompareRule first lets dealParam attach the top
 * same-style search hit to the parameter object, then loads the rule flags and the compare
 * entries. It drops goods that fall inside the configured product-obtain set, keeps the entries
 * whose price band holds the goods' tax price, and passes each remaining entry to an extension
 * looked up by price rule number. batchGetSameGoodsRuleEsFilterByGoodsIds builds the per-goods
 * search conditions that both dealParam and the matching path depend on. The class holds no
 * instance state, so calls share nothing but the fixed rule record.
 */
package kd.scm.pmm.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.common.extension.ScmExtensionFactory;
import kd.scm.malcore.domain.GoodsSameRule;
import kd.scm.malcore.util.MalConfigUtil;
import kd.scm.pmm.business.model.product.PmmProdObtain;
import kd.sdk.scm.pmm.extpoint.IOperateMonitorRuleService;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceParam;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceResult;

/**
 * 商品相同规则
 */
public class PmmGoodsSameRuleService {

    private static final Log log = LogFactory.getLog(PmmGoodsSameRuleService.class);
    /**
     * Id of the one pmm_samegoodsrule record that both getSameCompareCols and getSameGoodsCols
     * read, so every rule decision here comes from that record.
     */
    private static final long SAMERULEID = 1893437194405041152L;

    /**
     * Returns one result per compare entry whose extension reports a match. The list is empty when
     * monitoring is off, when there are no compare entries, or when the goods is in the excluded
     * product set. dealParam must run first because it stores the same-goods hit on param, which
     * the extensions then receive.
     */
    public List<MonitorRuleServiceResult> isGoodsMatchSameCompareRule(MonitorRuleServiceParam param) {
        this.dealParam(param);
        List<MonitorRuleServiceResult> matchRuleRecords = new ArrayList<>(16);

        // Only the rule's goods-monitor flag is used from this lookup; it gates the whole matching
        // path.
        GoodsSameRule rule = this.getSameGoodsRuleEsFilterByGoodsId(param.getGoodsId(), param.getPlatform());
        // The query yields one row per compare entry. Header fields such as productobtain and
        // iscomparesameprice are read from the first row, and entry fields are read from every
        // row.
        DynamicObjectCollection sameComparerules = this.getSameCompareCols();
        if (rule.isGoodsMonitor() && sameComparerules.size() > 0) {
            DynamicObject info = sameComparerules.get(0);
            // 产品剔除
            long pmmProdObtainId = info.getLong("productobtain");
            Set<Long> removeGoodsIds = new HashSet<>(16);
            // A zero id means no product-obtain setting, so no goods are excluded.
            if (0 != pmmProdObtainId) {
                EsSearchParam esSearchParam = PmmBusinessServiceFactory.serviceOf(PmmProductObtainService.class)
                        .getEsSearchParamByProdObtain(new PmmProdObtain(pmmProdObtainId));
                Map<String, Object> paramMap = new HashMap<>(16);
                // Only the filter fields and page size of the built search parameter are forwarded
                // to the mal search service.
                paramMap.put("esFilterFields", esSearchParam.getEsFilterFields());
                paramMap.put("pageSize", esSearchParam.getPageSize());
                EsResultVo esResultVo = (EsResultVo) DispatchServiceHelper.invokeBizService("scm", "mal",
                        "IMalSearchService", "search", new Object[]{paramMap});
                if (null != esResultVo) {
                    List<Map<String, Object>> resultData = esResultVo.getResultData();
                    for (Map<String, Object> map : resultData) {
                        if (null != map.get("goodsid")) {
                            // goodsid values are parsed through their string form, so a
                            // non-numeric value throws NumberFormatException.
                            removeGoodsIds.add(Long.parseLong(String.valueOf(map.get("goodsid"))));
                        }
                    }
                }
            }
            // A goods found in the product-obtain result set is exempt from monitoring, so an
            // empty list is returned before any entry is evaluated.
            if (removeGoodsIds.size() > 0 && removeGoodsIds.contains(param.getGoodsId())) {
                return matchRuleRecords;
            }
            boolean iscomparesameprice = info.getBoolean("iscomparesameprice");
            BigDecimal taxPrice = param.getTaxPrice();
            // 获取匹配的分录
            Set<Long> needCheckEntrys = new HashSet<>(16);
            if (iscomparesameprice) {
                for (DynamicObject row : sameComparerules) {
                    BigDecimal startPrice = row.getBigDecimal("samecompareentry.startprice");
                    // A missing start price is treated as zero, so the band is open at the bottom.
                    if (null == startPrice) startPrice = BigDecimal.ZERO;
                    BigDecimal endPrice = row.getBigDecimal("samecompareentry.endprice");
                    // Band test: start <= price < end, and a null or zero end means no upper
                    // limit. With start 100 and end 200, a price of 150 matches and 200 does not.
                    // With end 0, any price from 100 upward matches.
                    if (taxPrice.compareTo(startPrice) >= 0 && (null == endPrice || endPrice.compareTo(BigDecimal.ZERO) == 0 || taxPrice.compareTo(endPrice) < 0)) {
                        needCheckEntrys.add(row.getLong("samecompareentry.id"));
                    }
                }
            }

            // 获取规则条件
            for (DynamicObject row : sameComparerules) {
                long entryId = row.getLong("samecompareentry.id");
                // When price comparison is off, every entry is evaluated. When it is on, only
                // entries whose band held the tax price are evaluated.
                if (iscomparesameprice && !needCheckEntrys.contains(entryId)) {
                    continue;
                }
                this.dealRuleEntry(row, param, matchRuleRecords);
            }
        }
        return matchRuleRecords;
    }

    // 处理入参
    private void dealParam(MonitorRuleServiceParam param) {
        // A zero goods id skips the lookup and leaves param without a same-goods map.
        if (0 == param.getGoodsId()) {
            return;
        }
        GoodsSameRule goodsSameRule = this.getSameGoodsRuleEsFilterByGoodsId(param.getGoodsId(), param.getPlatform());
        // 构建sort条件
        if (null != goodsSameRule && null != goodsSameRule.getEsFilterFields() && goodsSameRule.getEsFilterFields().size() > 0) {
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("esFilterFields", goodsSameRule.getEsFilterFields());// 查同款商品
            // Results are sorted by price_true and only one hit is requested. That first document
            // becomes param's same-goods map, which the extensions later compare against.
            paramMap.put("sort", "price_true");
            paramMap.put("pageSize", 1);
            EsResultVo esResultVo = (EsResultVo) DispatchServiceHelper.invokeBizService("scm", "mal",
                    "IMalSearchService", "search", new Object[]{paramMap});
            if (null != esResultVo && esResultVo.getResultData().size() > 0) {
                param.setSameGoodsMap(esResultVo.getResultData().get(0));
            }
        }
    }

    // 处理规则
    private void dealRuleEntry(DynamicObject row, MonitorRuleServiceParam param, List<MonitorRuleServiceResult> matchRuleRecords) {
        String priceRuleNumber = row.getString("samecompareentry.pricerule.number");// 编码
        String thresholdtype = row.getString("samecompareentry.pricerule.thresholdtype");// 阈值类型
        long priceruleId = row.getLong("samecompareentry.pricerule.id");// 价格规则id
        String samethreshold = row.getString("samecompareentry.samethreshold");// 阈值
        String controltype = row.getString("samecompareentry.controltype");// 控制类型
        boolean isSameAutodown = row.getBoolean("samecompareentry.issameautodown");// 是否自动下架
        BigDecimal val = null;// 收集的阈值参数
        if (!StringUtils.isEmpty(priceRuleNumber)) {
            // The extension implementation is chosen by the price rule's number, so each price
            // rule number needs a registered extension.
            IOperateMonitorRuleService extension = ScmExtensionFactory.getExtensionFacotry(IOperateMonitorRuleService.class)
                    .getExtension(priceRuleNumber);
            if ("2".equals(thresholdtype)) {
                // For threshold type 2, percent signs are stripped before parsing, so "15%"
                // becomes 15. A threshold left empty after stripping ends processing without
                // recording a result.
                String replace = samethreshold.replace("%", "");
                if (StringUtils.isEmpty(replace)) {
                    return;
                }
                val = new BigDecimal(replace);
            }
            // For threshold type 3, the raw text is parsed as a number. For any other type, val
            // stays null and the extension receives null.
            if ("3".equals(thresholdtype)) {
                if (StringUtils.isEmpty(samethreshold)) {
                    return;
                }
                val = new BigDecimal(samethreshold);
            }
            MonitorRuleServiceResult matchMonitorRule = extension.isMatchMonitorRule(param, val);
            // On a match, the entry's threshold, rule id, control type, auto-down flag and
            // threshold type are copied onto the extension's result before it is collected.
            if (null != matchMonitorRule && matchMonitorRule.isMatch()) {
                matchMonitorRule.setThreshold(samethreshold);
                matchMonitorRule.setRuleId(priceruleId);
                matchMonitorRule.setBizOperate(controltype);
                matchMonitorRule.setIsAutoDown(isSameAutodown);
                matchMonitorRule.setThresholdType(thresholdtype);

                matchRuleRecords.add(matchMonitorRule);
            }
        }
    }

    private DynamicObjectCollection getSameCompareCols() {
        QFilter qFilter = new QFilter("id", "=", SAMERULEID);
        String selectors = "productobtain,iscomparesameprice,samecompareentry.id,samecompareentry.pricerule.id,samecompareentry.pricerule.thresholdtype,samecompareentry.pricerule.number,samecompareentry.startprice,samecompareentry.endprice,samecompareentry.pricerule,samecompareentry.samethreshold,samecompareentry.controltype,samecompareentry.issameautodown";
        return QueryServiceHelper.query("pmm_samegoodsrule", selectors, qFilter.toArray());
    }

    /**
     * 批量获取相同商品规则
     * pmm_samegoodsrule
     * 同款比价规则：1893437194405041152
     *
     * @param goodsIds 商品id
     * @return 返回同款比价规则
     */
    public Map<Long, GoodsSameRule> batchGetSameGoodsRuleEsFilterByGoodsIds(Set<Long> goodsIds) {
        // Result keys are goods ids. When no rule record exists, the map is returned empty.
        Map<Long, GoodsSameRule> goodsSameRuleMap = new HashMap<>(16);
        log.info("batchGetSameGoodsRuleEsFilterByGoodsIds.goodsIds:" + SerializationUtils.toJsonString(goodsIds));

        // 获取关联规则
        DynamicObjectCollection sameGoodsrules = this.getSameGoodsCols();
        GoodsSameRule goodsSameRule = null;
        if (null != sameGoodsrules && sameGoodsrules.size() > 0) {
            // This flag-only instance has no filter fields. It is shared by every goods id in the
            // two early-return paths below.
            goodsSameRule = new GoodsSameRule();
            goodsSameRule.setSimilar(sameGoodsrules.get(0).getBoolean("issimilar"));
            goodsSameRule.setSamekind(sameGoodsrules.get(0).getBoolean("issamekind"));
            goodsSameRule.setAutoCompare(sameGoodsrules.get(0).getBoolean("isautocompare"));
            goodsSameRule.setGoodsMonitor(sameGoodsrules.get(0).getBoolean("isgoodsmonitor"));
            // Every goods id maps to the same instance, so a change to one map value affects all
            // of them.
            if (!sameGoodsrules.get(0).getBoolean("issamekind")) {// 设置不用获取ES关键字了
                for (Long goodsId : goodsIds) {
                    goodsSameRuleMap.put(goodsId, goodsSameRule);
                }
                log.info("batchGetSameGoodsRuleEsFilterByGoodsIds.goodsMap:" + SerializationUtils.toJsonString(goodsSameRuleMap));
                return goodsSameRuleMap;
            }
            // Groups property numbers by entry id. Several rows can share one entry id, one row
            // for each property selected in that entry, and each row adds its number to that
            // entry's list.
            Map<Long, List<String>> entryMap = new HashMap<>(16);
            for (DynamicObject row : sameGoodsrules) {
                long entryId = row.getLong("entryentity.id");
                String esPropNumber = row.getString("entryentity.samerule.fbasedataid.number");
                List<String> propsList = new ArrayList<>(16);
                if (null != entryMap.get(entryId)) {
                    propsList = entryMap.get(entryId);
                }
                propsList.add(esPropNumber);
                entryMap.put(entryId, propsList);
            }

            // One search fetches all requested goods. The page size equals the number of ids, so
            // the documents fit on a single page.
            EsFilterField goodsIdEsFilterField = new EsFilterField("goodsid", "in", goodsIds.toArray());
            EsSearchParam searchParam = new EsSearchParam();
            searchParam.setEsFilterFields(Collections.singletonList(goodsIdEsFilterField));
            searchParam.setPageSize(goodsIds.size());
            searchParam.setPageNum(0);// 下标从0开始
            // 获取ES
            EsResultVo esResultVo = (EsResultVo) DispatchServiceHelper.invokeBizService("scm", "pbd",
                    "PbdEsSearchService", "search", new Object[]{searchParam, MalConfigUtil.DEFAULT_ESCONFIGID});
            // When no goods are found in the index, all ids fall back to the shared flag-only
            // rule.
            if (esResultVo.getTotalHits() <= 0) {
                for (Long goodsId : goodsIds) {
                    goodsSameRuleMap.put(goodsId, goodsSameRule);
                }
                log.info("batchGetSameGoodsRuleEsFilterByGoodsIds.goodsMap:" + SerializationUtils.toJsonString(goodsSameRuleMap));
                return goodsSameRuleMap;
            }
            List<Map<String, Object>> resultData = esResultVo.getResultData();
            // Each goods builds its own condition and list, so one goods' rule never carries
            // another's conditions.
            for (Map<String, Object> esGoodsObj : resultData) {
                // Properties within one entry are ANDed and entries are ORed. With entry A holding
                // brand and model and entry B holding barcode, the condition becomes (brand=X AND
                // model=Y) OR barcode=Z.
                EsFilterField allEsFilterField = null;
                List<EsFilterField> esFilterFields = new ArrayList<>(16);
                for (Map.Entry<Long, List<String>> ruleEntry : entryMap.entrySet()) {
                    List<String> pros = ruleEntry.getValue();
                    EsFilterField esFilterField = null;
                    for (String key : pros) {
                        // The property number is used directly as the key into the goods document.
                        // Properties that are empty on this goods are left out of the condition.
                        Object value = esGoodsObj.get(key);
                        if (!ObjectUtils.isEmpty(value)) {
                            if (null == esFilterField) {
                                esFilterField = new EsFilterField(key, "=", new Object[]{value});
                            } else {
                                esFilterField.and(new EsFilterField(key, "=", new Object[]{value}));
                            }
                        }
                    }
                    // An entry whose properties are all empty on this goods adds nothing to the OR
                    // chain.
                    if (null != esFilterField) {
                        if (allEsFilterField == null) {
                            allEsFilterField = esFilterField;
                        } else {
                            allEsFilterField.or(esFilterField);
                        }
                    }
                }
                // A goods with no usable property value gets no map entry at all, and the
                // single-goods lookup then falls back to a flag-only rule.
                if (null != allEsFilterField) {
                    GoodsSameRule newGoodsSameRule = new GoodsSameRule();
                    newGoodsSameRule.setSimilar(sameGoodsrules.get(0).getBoolean("issimilar"));
                    newGoodsSameRule.setSamekind(sameGoodsrules.get(0).getBoolean("issamekind"));
                    newGoodsSameRule.setAutoCompare(sameGoodsrules.get(0).getBoolean("isautocompare"));
                    newGoodsSameRule.setGoodsMonitor(sameGoodsrules.get(0).getBoolean("isgoodsmonitor"));

                    esFilterFields.add(allEsFilterField);
                    newGoodsSameRule.setEsFilterFields(esFilterFields);
                    // The sort comes from the goodssort header field, and only goods that receive
                    // filter conditions get it.
                    newGoodsSameRule.setSort(sameGoodsrules.get(0).getString("goodssort"));
                    // The map key is taken from the returned document's goodsid, not from the
                    // requested set. Documents without one are skipped.
                    Object gid = esGoodsObj.get("goodsid");
                    if (!ObjectUtils.isEmpty(gid)) {
                        goodsSameRuleMap.put(Long.parseLong(String.valueOf(gid)), newGoodsSameRule);
                    }
                }

            }
        }
        log.info("batchGetSameGoodsRuleEsFilterByGoodsIds.goodsSameRuleMap:" + SerializationUtils.toJsonString(goodsSameRuleMap));
        return goodsSameRuleMap;
    }


    /**
     * pmm_samegoodsrule
     * 同款比价规则：1893437194405041152
     *
     * @param goodsId 商品id
     * @return 返回同款比价规则
     */
    public GoodsSameRule getSameGoodsRuleEsFilterByGoodsId(long goodsId, String source) {
        log.info("getSameGoodsRuleEsFilterByGoodsId.goodsId:" + goodsId);
        Set<Long> goodsIds = new HashSet<>(16);
        goodsIds.add(goodsId);
        GoodsSameRule goodsSameRule = null;
        Map<Long, GoodsSameRule> goodsSameRuleMap = this.batchGetSameGoodsRuleEsFilterByGoodsIds(goodsIds);
        // A goods missing from the batch result, because it was not indexed or had no usable
        // property values, gets a rule rebuilt from a fresh query. That rule carries the four
        // flags only, with no filter fields or sort.
        if (null != goodsSameRuleMap.get(goodsId)) {
            goodsSameRule = goodsSameRuleMap.get(goodsId);
        } else {
            DynamicObjectCollection sameGoodsrules = this.getSameGoodsCols();
            GoodsSameRule newGoodsSameRule = new GoodsSameRule();
            newGoodsSameRule.setSimilar(sameGoodsrules.get(0).getBoolean("issimilar"));
            newGoodsSameRule.setSamekind(sameGoodsrules.get(0).getBoolean("issamekind"));
            newGoodsSameRule.setAutoCompare(sameGoodsrules.get(0).getBoolean("isautocompare"));
            newGoodsSameRule.setGoodsMonitor(sameGoodsrules.get(0).getBoolean("isgoodsmonitor"));
            goodsSameRule = newGoodsSameRule;
        }
        log.info("getSameGoodsRuleEsFilterByGoodsId.goodsSameRule:" + SerializationUtils.toJsonString(goodsSameRule));
        return goodsSameRule;
    }


    private DynamicObject getGoodsCols(StringBuilder stringBuilder, long goodsId, String source) {
        // Drops the builder's last character, so "a,b," becomes "a,b" before it is used as the
        // selector list.
        String goodsSelectors = stringBuilder.substring(0, stringBuilder.length() - 1);
        QFilter goodsQFilters = null;
        String formId = "";
        // Self-platform goods are read from pmm_prodpool by goods.id. Goods from any other source
        // are read from pbd_mallgoods_status by mallgoods.id, and only one row is returned.
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
            goodsQFilters = new QFilter("goods.id", "=", goodsId);
            formId = "pmm_prodpool";
        } else {
            goodsQFilters = new QFilter("mallgoods.id", "=", goodsId);
            formId = "pbd_mallgoods_status";
        }
        return QueryServiceHelper.queryOne(formId, goodsSelectors, goodsQFilters.toArray());
    }

    private DynamicObjectCollection getEsMappingPropertys(Set<String> esNumbers, String source) {
        // Looks up the mapping fields for the given property numbers, restricted to the index
        // entity that matches the platform: pmm_prodpool for self-platform goods and
        // pbd_mallgoods_status otherwise.
        QFilter esqFilter = new QFilter("number", "in", esNumbers);
        // 不同平台取不同的映射
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
            esqFilter.and(new QFilter("indexentity.number", "=", "pmm_prodpool"));
        } else {
            esqFilter.and(new QFilter("indexentity.number", "=", "pbd_mallgoods_status"));
        }
        // 取ES映射字段
        String esSelectors = "mappingfield,number";
        return QueryServiceHelper.query("pbd_esmapping_property", esSelectors, esqFilter.toArray());
    }

    // 取配置
    private DynamicObjectCollection getSameGoodsCols() {
        QFilter qFilter = new QFilter("id", "=", SAMERULEID);
        // Selects the four header flags, the sort and the entry id. The multi-valued property data
        // yields one row per selected property, which the batch method groups by entry id.
        String selectors = "isautocompare,isgoodsmonitor,issimilar,issamekind,entryentity.id,goodssort,entryentity.samerule.fbasedataid.mappingfield mappingfield,entryentity.samerule.fbasedataid.id,entryentity.samerule.fbasedataid.number number,entryentity.samerule.fbasedataid.number";
        return QueryServiceHelper.query("pmm_samegoodsrule", selectors, qFilter.toArray());
    }

}
