/*
 * Decides whether a goods change hits any monitoring rule. It runs two checks on the same
 * parameter: the goods-information-change check, then the same-goods price comparison check. Their
 * results are merged, with the change results first. Only when the merged list is non-empty are
 * the hits passed to the monitoring log service, and the method then returns true.
 */
package kd.scm.pmm.business.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pmm.business.service.IPmmGoodsInfoChangeMonitorservice;
import kd.scm.pmm.business.service.IPmmGoodsMonitorLogService;
import kd.scm.pmm.business.service.IPmmGoodsMonitorService;
import kd.scm.pmm.business.service.PmmGoodsSameRuleService;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceParam;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceResult;

public class PmmGoodsMonitorServiceImpl implements IPmmGoodsMonitorService {

    private static final Log log = LogFactory.getLog(PmmGoodsMonitorServiceImpl.class);

    /**
     * Both checks always run, even when the first already finds a hit, so hits from both rule
     * kinds reach the log together. A null or empty result from either checker adds nothing.
     * Example: one change hit and zero comparison hits give a one-element list, one log write and
     * true.
     */
    @Override
    public boolean isMatchMonitorRule(MonitorRuleServiceParam param) {
        log.info("PmmGoodsMonitorServiceImpl_param" + SerializationUtils.toJsonString(param));
        //判断商品信息变更
        log.info("PmmGoodsMonitorServiceImpl_IPmmGoodsInfoChangeMonitorservice_start");
        IPmmGoodsInfoChangeMonitorservice pmmGoodsInfoChangeMonitorservice = new PmmGoodsInfoChangeMonitorserviceImpl();
        List<MonitorRuleServiceResult> matchGoodsInfoChangeRule = pmmGoodsInfoChangeMonitorservice.isMatchGoodsInfoChangeRule(param);
        log.info("PmmGoodsMonitorServiceImpl_IPmmGoodsInfoChangeMonitorservice_end");
        //判断相同商品比价规则
        log.info("PmmGoodsMonitorServiceImpl_PmmGoodsSameRuleService_start");
        PmmGoodsSameRuleService sameRuleService = new PmmGoodsSameRuleService();
        List<MonitorRuleServiceResult> goodsMatchSameCompareRule = sameRuleService.isGoodsMatchSameCompareRule(param);
        log.info("PmmGoodsMonitorServiceImpl_PmmGoodsSameRuleService_end");
        //命中规则
        List<MonitorRuleServiceResult> matchRuleRecords = new ArrayList<>(16);
        if (null != matchGoodsInfoChangeRule && matchGoodsInfoChangeRule.size() > 0) {
            matchRuleRecords.addAll(matchGoodsInfoChangeRule);
        }
        if (null != goodsMatchSameCompareRule && goodsMatchSameCompareRule.size() > 0) {
            matchRuleRecords.addAll(goodsMatchSameCompareRule);
        }
        log.info("matchRuleRecords" + SerializationUtils.toJsonString(matchRuleRecords));
        // The log write happens before true is returned, so a caller that sees true knows the hits
        // were handed to the log service. With no hits nothing is written and false is returned.
        if (matchRuleRecords.size() > 0) {
            //添加到日志记录表中
            log.info("PmmGoodsMonitorServiceImpl_IPmmGoodsMonitorLogService_start");
            IPmmGoodsMonitorLogService logService = new PmmGoodsMonitorLogServiceImpl();
            logService.addMonitorLogInfos(param, matchRuleRecords);
            log.info("PmmGoodsMonitorServiceImpl_IPmmGoodsMonitorLogService_end");
            return true;
        }
        return false;
    }
}
