/*
 * Decides whether the item's tax price is above a competing same-kind goods price by more than the
 * configured amount val. The comparison goods come from the same-goods map on the param when that
 * map is not empty. Otherwise the code loads the same-goods search filter for the goods and
 * platform, asks the mall search service for one hit sorted by price_true, and uses that hit.
 * dealResult reads price, source and goodsid from the chosen map and fills the shared result,
 * which starts out unmatched.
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
 * 竞品金额低于{0}
 */
public class GoodsSameKindLowerPriceRuleServiceImpl implements IOperateMonitorRuleService {

    @Override
    public MonitorRuleServiceResult isMatchMonitorRule(MonitorRuleServiceParam param, BigDecimal val) {
        MonitorRuleServiceResult result = new MonitorRuleServiceResult();
        // The result starts unmatched, so every early return and every path that finds no
        // comparison goods reports no match.
        result.setMatch(Boolean.FALSE);

        // 没有值不匹配
        if (null == val || val.compareTo(BigDecimal.ZERO) == 0) {
            // Both a null threshold and a threshold of 0 end here, so a rule configured at 0 never
            // matches.
            return result;
        }

        // 获取同款商品信息，有值不需要获取最低价商品信息
        Map<String, Object> sameGoodsMap = param.getSameGoodsMap();
        if (null != sameGoodsMap && sameGoodsMap.size() > 0) {
            dealResult(param, result, sameGoodsMap, val);
        } else {
            PmmGoodsSameRuleService service = new PmmGoodsSameRuleService();
            GoodsSameRule goodsSameRule = service.getSameGoodsRuleEsFilterByGoodsId(param.getGoodsId(), param.getPlatform());
            // Without filter fields no search runs and the result stays unmatched.
            if (null != goodsSameRule.getEsFilterFields() && goodsSameRule.getEsFilterFields().size() > 0) {
                // 根据条件组装查询参数
                Map<String, Object> paramMap = new HashMap<>(16);
                paramMap.put("esFilterFields", goodsSameRule.getEsFilterFields());
                paramMap.put("sort", "price_true");// 从低到高排列
                // A page size of 1 with the ascending price sort makes the single hit the
                // lowest-priced matching goods.
                paramMap.put("pageSize", 1);// 查询最低价商品
                // 调用商城搜索服务
                EsResultVo esResultVo = (EsResultVo)DispatchServiceHelper.invokeBizService("scm",
                        "mal", "IMalSearchService", "search",
                        new Object[] {paramMap});
                // 取第一条结果判断
                if (null != esResultVo && esResultVo.getResultData().size() > 0) {
                    // An empty hit list skips dealResult and leaves the result unmatched.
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
        // Self-platform sources set the compare source to pmm_prodmanage; every other source keeps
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

        // A missing or zero competitor price counts as a match on its own, before the tax price is
        // read, and leaves actualVal unset.
        if (minPrice.compareTo(BigDecimal.ZERO) == 0) {
            result.setMatch(Boolean.TRUE);
            result.setCompareObjId(goodsid);
            result.setCompareValue(minPrice);
            result.setCompareSource(goodsType);
            return;
        }
        // 原币价
        BigDecimal taxprice = param.getTaxPrice();
        // With no tax price the result stays unmatched.
        if (null != taxprice) {
            // 比较
            BigDecimal sub = taxprice.subtract(minPrice);
            // e.g. tax price 120, competitor 100, val 15: sub is 20, and 20 > 15 matches with
            // actualVal "20". A sub equal to val does not match.
            if (sub.compareTo(val) > 0) {
                result.setMatch(Boolean.TRUE);
                result.setCompareObjId(goodsid);
                result.setCompareValue(minPrice);
                result.setActualVal(String.valueOf(sub));
                result.setCompareSource(goodsType);
            }
        }
    }
}
