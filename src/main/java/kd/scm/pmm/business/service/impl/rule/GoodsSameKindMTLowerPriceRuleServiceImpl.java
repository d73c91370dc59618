/*
 * Flags an item whose tax price is strictly above the lowest comparable same-kind goods price. The
 * comparison goods come either from the same-goods map on the param, when it is not empty, or from
 * a one-row mall search sorted by price_true that uses the same-goods filter fields for the goods
 * and platform. dealResult reads price, source and goodsid from that map and writes the outcome
 * into the shared result. The decision compares the two prices directly and uses no threshold.
 */
package kd.scm.pmm.business.service.impl.rule;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.malcore.domain.GoodsSameRule;
import kd.scm.pmm.business.service.PmmGoodsSameRuleService;
import kd.sdk.scm.pmm.extpoint.IOperateMonitorRuleService;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceParam;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceResult;

/**
 * 竞品价格比{0}低
 */
public class GoodsSameKindMTLowerPriceRuleServiceImpl implements IOperateMonitorRuleService {

    @Override
    public MonitorRuleServiceResult isMatchMonitorRule(MonitorRuleServiceParam param, BigDecimal val) {
        MonitorRuleServiceResult result = new MonitorRuleServiceResult();
        // The result starts unmatched, so a missing same-goods map, missing filter fields or an
        // empty search all report no match.
        result.setMatch(Boolean.FALSE);

        // 获取同款商品信息，有值不需要获取最低价商品信息
        Map<String, Object> sameGoodsMap = param.getSameGoodsMap();
        if (null != sameGoodsMap && sameGoodsMap.size() > 0) {
            dealResult(param, result, sameGoodsMap, val);
        } else {
            PmmGoodsSameRuleService service = new PmmGoodsSameRuleService();
            GoodsSameRule goodsSameRule = service.getSameGoodsRuleEsFilterByGoodsId(param.getGoodsId(), param.getPlatform());
            // Without filter fields the search is skipped entirely.
            if (null != goodsSameRule.getEsFilterFields() && goodsSameRule.getEsFilterFields().size() > 0) {
                // 根据条件组装查询参数
                Map<String, Object> paramMap = new HashMap<>(16);
                paramMap.put("esFilterFields", goodsSameRule.getEsFilterFields());
                paramMap.put("sort", "price_true");// 从低到高排列
                // The ascending price sort plus a page size of 1 returns only the cheapest
                // matching goods.
                paramMap.put("pageSize", 1);// 查询最低价商品
                // 调用商城搜索服务
                EsResultVo esResultVo = (EsResultVo)DispatchServiceHelper.invokeBizService("scm",
                        "mal", "IMalSearchService", "search",
                        new Object[] {paramMap});
                // 取第一条结果判断
                if (null != esResultVo && esResultVo.getResultData().size() > 0) {
                    Map<String, Object> lowGoodsMap = esResultVo.getResultData().get(0);
                    dealResult(param, result, lowGoodsMap, val);
                }
            }
        }
        return result;
    }

    private void dealResult(MonitorRuleServiceParam param, MonitorRuleServiceResult result,
                            Map<String, Object> sameGoodsMap, BigDecimal val) {
        // 同款商品价格
        Object priceStr = sameGoodsMap.get("price");

        Object source = sameGoodsMap.get("source"); //来源
        String goodsType = "pbd_mallgoods";
        // Self-platform sources report pmm_prodmanage as the compare source; all others report
        // pbd_mallgoods.
        if (source.equals(EcPlatformEnum.ECPLATFORM_SELF.getVal())) {
            goodsType = "pmm_prodmanage";
        }

        long goodsid = 0;
        if (null != sameGoodsMap.get("goodsid")) {
            goodsid = Long.parseLong(String.valueOf(sameGoodsMap.get("goodsid")));
        }
        BigDecimal minPrice = BigDecimal.ZERO;
        if (null != priceStr) {
            minPrice = new BigDecimal(String.valueOf(priceStr));
        }

        // A missing or zero competitor price is a match by itself, recorded without an actual
        // value.
        if (minPrice.compareTo(BigDecimal.ZERO) == 0) {
            result.setMatch(Boolean.TRUE);
            result.setCompareObjId(goodsid);
            result.setCompareValue(minPrice);
            result.setCompareSource(goodsType);
            return;
        }
        // 原币价
        BigDecimal taxprice = param.getTaxPrice();
        // A null tax price leaves the result unmatched.
        if (null != taxprice) {
            // 比较
            if (taxprice.compareTo(minPrice) > 0) {
                // e.g. tax price 105, competitor 100: this matches, and actualVal holds the tax
                // price "105", not the difference. Equal prices do not match.
                result.setMatch(Boolean.TRUE);
                result.setCompareObjId(goodsid);
                result.setCompareValue(minPrice);
                result.setActualVal(String.valueOf(taxprice));
                result.setCompareSource(goodsType);
            }
        }
    }
}
