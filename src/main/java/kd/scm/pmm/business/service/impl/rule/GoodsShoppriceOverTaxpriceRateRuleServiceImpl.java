/*
 * For goods outside the self platform, measures how far the tax price sits above the shop price as
 * a percentage of the shop price, and matches when that percentage exceeds val.
 */
package kd.scm.pmm.business.service.impl.rule;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.sdk.scm.pmm.extpoint.IOperateMonitorRuleService;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceParam;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceResult;

/**
 * 商城价比自有平台售价上方C%
 */
public class GoodsShoppriceOverTaxpriceRateRuleServiceImpl implements IOperateMonitorRuleService {

    @Override
    public MonitorRuleServiceResult isMatchMonitorRule(MonitorRuleServiceParam param, BigDecimal val) {
        MonitorRuleServiceResult result = new MonitorRuleServiceResult();
        // 自有平台商品不匹配
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(param.getPlatform())) {
            result.setMatch(Boolean.FALSE);
            return result;
        }
        // 配置没有，不匹配
        if (null == val) {
            // Only null is rejected; a val of 0 matches any positive gap.
            result.setMatch(Boolean.FALSE);
            return result;
        }

        BigDecimal price = param.getTaxPrice();// 自有平台商品原币价
        BigDecimal mallprice = param.getShopPirce();// 来源平台商品原币价
        // The shop price must be positive, both for the comparison to make sense and to keep the
        // divide below off zero.
        if (null != price && null != mallprice && mallprice.compareTo(BigDecimal.ZERO) > 0 && price.compareTo(mallprice) > 0) {
            // The ratio is rounded half-up to four places and then multiplied by 100, so
            // setScale(2) only drops zeros. e.g. tax 115, shop 100: 0.1500, then 15.00.
            BigDecimal div = price.subtract(mallprice).divide(mallprice, 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(2);// 竞品价高出商城的%
            if (div.compareTo(val) > 0) {
                // With 15.00 against a val of 10 this matches and actualVal reads "15.00%". A
                // percentage equal to val does not match.
                result.setMatch(Boolean.TRUE);
                result.setCompareObjId(param.getGoodsId());
                result.setCompareValue(mallprice);
                result.setActualVal(div + "%");
                result.setCompareSource("pbd_mallgoods");
                return result;
            }
        }
        // This is reached when either price is missing, the shop price is not positive, the tax
        // price is not above the shop price, or the percentage does not exceed val.
        result.setMatch(Boolean.FALSE);
        return result;
    }
}
