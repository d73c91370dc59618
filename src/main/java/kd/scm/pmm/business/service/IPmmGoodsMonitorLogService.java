package kd.scm.pmm.business.service;

import java.util.Collection;
import java.util.List;

import kd.scm.malcore.domain.GoodsMonitorLog;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceParam;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceResult;

/**
 * Reads and writes goods monitor alarm records.
 */
public interface IPmmGoodsMonitorLogService {

    /**
     * 根据商品获取监控日志
     * @param goodsIds 商品ID
     * @return GoodsMonitorLog集合
     */
    Collection<GoodsMonitorLog> queryMonitorLogsByGoods(List<String> goodsIds, List<Long> goodsPoolIds);

    /**
     * 新增或修改监控报警记录
     * @param handlerParam 限定参数
     * @param results  命中的结果
     */
    void addMonitorLogInfos(MonitorRuleServiceParam handlerParam,List<MonitorRuleServiceResult> results);
}
