package kd.scm.pmm.business.service;

import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceParam;

/**
 * @description 商品监控服务接口
 */
public interface IPmmGoodsMonitorService {

    /**
     * @return 是否命中监控规则
     * @description 是否命中监控规则
     * @param handleParam MonitorRuleServiceParam
     */
   boolean isMatchMonitorRule(MonitorRuleServiceParam handleParam);

}
