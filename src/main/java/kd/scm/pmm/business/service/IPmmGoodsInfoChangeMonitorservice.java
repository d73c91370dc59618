package kd.scm.pmm.business.service;

import java.util.List;

import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceParam;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceResult;

/**
 * @description 商品信息变化监控服务接口
 */
public interface IPmmGoodsInfoChangeMonitorservice {

    /**
     * @return class kd.sdk.scm.pmm.extpoint.MonitorRuleServiceResult
     * @description 命中监控规则，返回监控信息
     * @param handleParam MonitorRuleServiceParam
     */
    List<MonitorRuleServiceResult> isMatchGoodsInfoChangeRule(MonitorRuleServiceParam handleParam);

}
