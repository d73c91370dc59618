/*
 * For goods outside the self platform, matches when the tax price exceeds the shop price by more
 * than the absolute amount val, and stores that difference as the actual value.
 */
package kd.scm.pmm.business.service.impl.rule;

import java.math.BigDecimal;

import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.sdk.scm.pmm.extpoint.IOperateMonitorRuleService;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceParam;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceResult;

/**
 * 竞品价格高于自有平台商品售价{0}
 */
public class GoodsShoppriceOverTaxpriceRuleServiceImpl implements IOperateMonitorRuleService {

    @Override
    public MonitorRuleServiceResult isMatchMonitorRule(MonitorRuleServiceParam param, BigDecimal val) {
        MonitorRuleServiceResult result = new MonitorRuleServiceResult();
        // 自有平台商品不匹配
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(param.getPlatform())) {
            result.setMatch(Boolean.FALSE);
            return result;
        }
        // 配置没有值或为0不匹配
        if (null == val || val.compareTo(BigDecimal.ZERO) == 0) {
            // A missing or zero threshold ends the check with no match.
            result.setMatch(Boolean.FALSE);
            return result;
        }
        BigDecimal price = param.getTaxPrice();// 自有平台商品原币价
        BigDecimal mallprice = param.getShopPirce();// 来源平台商品
        if (null != price && null != mallprice && mallprice.compareTo(BigDecimal.ZERO) > 0 && price.compareTo(mallprice) > 0) {
            // The shop price must be positive and below the tax price before the difference is
            // taken.
            BigDecimal div = price.subtract(mallprice);
            // e.g. tax 130, shop 100, val 20: the difference is 30, and 30 > 20 matches with
            // actualVal "30". A difference of exactly 20 does not.
            if (div.compareTo(val) > 0) {
                result.setMatch(Boolean.TRUE);
                result.setCompareObjId(param.getGoodsId());
                result.setCompareValue(mallprice);
                result.setActualVal(String.valueOf(div));
                result.setCompareSource("pbd_mallgoods");
                return result;
            }
        }
        // Every path that does not match falls through to here.
        result.setMatch(Boolean.FALSE);
        return result;
    }
}
