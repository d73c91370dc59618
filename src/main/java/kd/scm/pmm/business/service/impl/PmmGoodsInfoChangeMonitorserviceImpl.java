/*
 * Decides which price-monitor rules a goods price change triggers. isMatchGoodsInfoChangeRule
 * first loads the goods' price history into the parameter. It then reads the single same-goods
 * rule record as one row per monitor entry and exits early when monitoring is off or when the
 * rule's product-obtain plan search finds the goods. It can narrow the entries to those whose
 * price band contains the tax price, then passes each remaining entry to the extension registered
 * under its price-rule number. Each matching extension result gets the entry's threshold, rule id,
 * control type and auto-down flag and is collected.
 */
package kd.scm.pmm.business.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.common.extension.ScmExtensionFactory;
import kd.scm.pmm.business.model.product.PmmProdObtain;
import kd.scm.pmm.business.service.IPmmGoodsInfoChangeMonitorservice;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;
import kd.scm.pmm.business.service.PmmProductObtainService;
import kd.sdk.scm.pmm.extpoint.IOperateMonitorRuleService;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceParam;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceResult;

public class PmmGoodsInfoChangeMonitorserviceImpl implements IPmmGoodsInfoChangeMonitorservice {

    /**
     * 相同商品规则业务模型Id
     */
    private static final long SAMERULEID = 1893437194405041152L;

    @Override
    public List<MonitorRuleServiceResult> isMatchGoodsInfoChangeRule(MonitorRuleServiceParam param) {
        dealParam(param);
        List<MonitorRuleServiceResult> matchRuleRecords = new ArrayList<>(16);
        DynamicObjectCollection goodsMonitorRules = getSameCompareCols();
        // The query repeats the rule header on every entry row, so header flags are read from the
        // first row; no rows means no matches.
        if (goodsMonitorRules.size() > 0) {
            boolean isgoodsmonitor = goodsMonitorRules.get(0).getBoolean("isgoodsmonitor");
            if (!isgoodsmonitor) {
                return matchRuleRecords;
            }
            long pmmProdObtainId = goodsMonitorRules.get(0).getLong("priceproductobtain");
            // 排除推品方案搜索到的商品
            Set<Long> removeGoodsIds = new HashSet<>(16);
            // A zero plan id means no product-obtain plan is set, so no goods are excluded.
            if (0 != pmmProdObtainId) {
                EsSearchParam esSearchParam = PmmBusinessServiceFactory.serviceOf(PmmProductObtainService.class)
                        .getEsSearchParamByProdObtain(new PmmProdObtain(pmmProdObtainId));
                Map<String, Object> paramMap = new HashMap<>(16);
                paramMap.put("esFilterFields", esSearchParam.getEsFilterFields());
                paramMap.put("pageSize", esSearchParam.getPageSize());
                // The search goes to the mal app's IMalSearchService with the plan's ES filter
                // fields and page size; a null result excludes nothing.
                EsResultVo esResultVo = (EsResultVo) DispatchServiceHelper.invokeBizService("scm", "mal",
                        "IMalSearchService", "search", new Object[]{paramMap});
                if (null != esResultVo) {
                    List<Map<String, Object>> resultData = esResultVo.getResultData();
                    for (Map<String, Object> map : resultData) {
                        if (null != map.get("goodsid")) {
                            // goodsid may arrive as a number or a string, so it is parsed through
                            // its string form; a non-numeric value would throw
                            // NumberFormatException.
                            removeGoodsIds.add(Long.parseLong(String.valueOf(map.get("goodsid"))));
                        }
                    }
                }
            }
            // Goods returned by the plan's search are exempt from monitoring, so no rule is
            // reported for them.
            if (removeGoodsIds.size() > 0 && removeGoodsIds.contains(param.getGoodsId())) {
                return matchRuleRecords;
            }

            boolean iscomparesameprice = goodsMonitorRules.get(0).getBoolean("ispricesameprice");
            BigDecimal taxPrice = param.getTaxPrice();
            Set<Long> needCheckEntrys = new HashSet<>(16);
            if (iscomparesameprice) {
                for (DynamicObject row : goodsMonitorRules) {
                    BigDecimal startPrice = row.getBigDecimal("pricemonitorentry.monitorstartprice");
                    if (null == startPrice) {
                        startPrice = BigDecimal.ZERO;
                    }
                    BigDecimal endPrice = row.getBigDecimal("pricemonitorentry.monitorendprice");

                    // The band includes its start and excludes its end. A missing start counts as
                    // zero, and a missing or zero end means no upper limit. With start 100 and end
                    // 200, prices 100 and 199.99 qualify but 200 does not; with end 0, a price of
                    // 5000 qualifies.
                    if (taxPrice.compareTo(startPrice) >= 0 && (null == endPrice || (0 == endPrice.compareTo(BigDecimal.ZERO))
                            || taxPrice.compareTo(endPrice) < 0)) {
                        needCheckEntrys.add(row.getLong("pricemonitorentry.id"));
                    }
                }
            }

            for (DynamicObject row : goodsMonitorRules) {
                long entryId = row.getLong("pricemonitorentry.id");
                // When band filtering is on, entries whose band missed the price are skipped; when
                // it is off, every entry is checked.
                if (iscomparesameprice && !needCheckEntrys.contains(entryId)) {
                    continue;
                }
                dealRuleEntry(row, param, matchRuleRecords);

            }
        }
        return matchRuleRecords;
    }

    /**
     * Self-operated goods read pmm_newpricelog filtered by goods and goods pool, while other
     * platforms read pbd_mallgoods_pricelog by mall goods. The aliases in the second selector map
     * its fields to taxprice, lastprice and adjustdate, so one loop reads both.
     */
    private void dealParam(MonitorRuleServiceParam param) {
        QFilter qFilter = null;
        String selectors = "";
        String formId = "";
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(param.getPlatform())) {
            qFilter = new QFilter("goods.id", "=", param.getGoodsId());
            qFilter.and(new QFilter("goodspool.id", "=", param.getGoodsPoolId()));
            selectors = "lastprice,taxprice,adjustdate";
            formId = "pmm_newpricelog";
        } else {
            qFilter = new QFilter("mallgoods.id", "=", param.getGoodsId());
            selectors = "mallgoods.priceinfo.price taxprice,price lastprice,modifytime adjustdate";
            formId = "pbd_mallgoods_pricelog";
        }
        if (StringUtils.isEmpty(formId)) {
            return;
        }
        DynamicObjectCollection goodsPriceLogs = QueryServiceHelper.query(formId, selectors, qFilter.toArray());
        List<Map<String, Object>> priceLogList = new ArrayList<>(16);
        Map<String, Object> priceLogDetailMap;
        for (DynamicObject rowPriceLog : goodsPriceLogs) {
            priceLogDetailMap = new HashMap<>(16);
            priceLogDetailMap.put("taxprice", rowPriceLog.getBigDecimal("taxprice"));
            priceLogDetailMap.put("lastprice", rowPriceLog.getBigDecimal("lastprice"));
            priceLogDetailMap.put("adjustdate", rowPriceLog.getDate("adjustdate"));
            priceLogList.add(priceLogDetailMap);
        }
        // The list replaces whatever the parameter held, one map per log keyed taxprice, lastprice
        // and adjustdate, and travels with the parameter to each rule extension.
        param.setPriceLogList(priceLogList);
    }

    private void dealRuleEntry(DynamicObject row, MonitorRuleServiceParam param, List<MonitorRuleServiceResult> matchRuleRecords) {
        String priceRuleNumber = row.getString("pricemonitorentry.monitorpricerule.number");
        String thresholdtype = row.getString("pricemonitorentry.monitorpricerule.thresholdtype");
        long priceruleId = row.getLong("pricemonitorentry.monitorpricerule.id");
        String samethreshold = row.getString("pricemonitorentry.monitorsamethreshold");
        String controltype = row.getString("pricemonitorentry.monitorcontroltype");
        boolean isSameAutodown = row.getBoolean("pricemonitorentry.monitorissameautodown");
        BigDecimal val = null;

        // Entries without a price-rule number are ignored.
        if (!StringUtils.isEmpty(priceRuleNumber)) {
            IOperateMonitorRuleService extension = ScmExtensionFactory.getExtensionFacotry(IOperateMonitorRuleService.class).getExtension(priceRuleNumber);
            // Threshold type 2 is a percentage: the percent sign is stripped, so "15%" becomes 15,
            // and an empty remainder skips the entry.
            if ("2".equals(thresholdtype)) {
                String replace = samethreshold.replace("%", "");
                if (StringUtils.isEmpty(replace)) {
                    return;
                }
                val = new BigDecimal(replace);
            }
            // Threshold type 3 parses the threshold as it is; any other type leaves val null for
            // the extension.
            if ("3".equals(thresholdtype)) {
                if (StringUtils.isEmpty(samethreshold)) {
                    return;
                }
                val = new BigDecimal(samethreshold);
            }

            MonitorRuleServiceResult matchMonitorRule = extension.isMatchMonitorRule(param, val);
            // Only a non-null result reporting a match is kept, after the entry's settings are
            // copied onto it.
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

    /**
     * Selects the header flags plus the price-monitor entry fields of the fixed same-goods rule
     * record, so the result has one row per entry.
     */
    private DynamicObjectCollection getSameCompareCols() {

        QFilter qFilter = new QFilter("id", QCP.equals, SAMERULEID);
        String selectors = "isgoodsmonitor,priceproductobtain,ispricesameprice," +
                "pricemonitorentry.id,pricemonitorentry.monitorpricerule.id," +
                "pricemonitorentry.monitorpricerule.thresholdtype,pricemonitorentry.monitorpricerule." +
                "number,pricemonitorentry.monitorstartprice,pricemonitorentry.monitorendprice," +
                "pricemonitorentry.monitorpricerule,pricemonitorentry.monitorsamethreshold," +
                "pricemonitorentry.monitorcontroltype,pricemonitorentry.monitorissameautodown";
        return QueryServiceHelper.query("pmm_samegoodsrule",
                selectors,
                qFilter.toArray());
    }

}
