/*
 * Flags goods outside the self platform whose tax price is strictly above the shop price,
 * recording the shop price as compare value; no threshold is applied.
 */
package kd.scm.pmm.business.service.impl.rule;

import java.math.BigDecimal;

import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.sdk.scm.pmm.extpoint.IOperateMonitorRuleService;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceParam;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceResult;

/**
 * 商城价在自有平台售价上方
 */
public class GoodsShoppriceMTTaxpriceRuleServiceImpl implements IOperateMonitorRuleService {

    @Override
    public MonitorRuleServiceResult isMatchMonitorRule(MonitorRuleServiceParam param, BigDecimal val) {
        MonitorRuleServiceResult result = new MonitorRuleServiceResult();
        result.setMatch(Boolean.FALSE);
        // 自有平台商品不匹配
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(param.getPlatform())) {
            // Goods on the self platform are never compared by this rule.
            result.setMatch(Boolean.FALSE);
            return result;
        }
        BigDecimal price = param.getTaxPrice();// 自有平台商品原币价
        BigDecimal mallprice = param.getShopPirce();// 来源平台商品
        // If either price is missing, or the prices are equal, the result stays unmatched. e.g.
        // tax 110, shop 100: match with actualVal "110".
        if (null != price && null != mallprice && price.compareTo(mallprice) > 0) {
            result.setMatch(Boolean.TRUE);
            result.setCompareObjId(param.getGoodsId());
            result.setCompareValue(mallprice);
            result.setActualVal(String.valueOf(price));
            result.setCompareSource("pbd_mallgoods");
        }
        return result;
    }
}
