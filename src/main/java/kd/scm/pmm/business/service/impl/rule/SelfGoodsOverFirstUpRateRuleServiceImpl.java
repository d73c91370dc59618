/*
 * For self-platform goods, measures how far the current tax price has risen above the earliest
 * recorded price, as a percentage of that price, and matches when the rise exceeds val. Price
 * history comes from the param's price log list when it has entries. That list is sorted oldest
 * first, so its first entry supplies lastprice and the param supplies the current price. Otherwise
 * both prices are read from the pmm_newpricelog table for this goods and goods pool. Both paths
 * feed dealResult, which writes into the result created at the start.
 */
package kd.scm.pmm.business.service.impl.rule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.DateUtil;
import kd.sdk.scm.pmm.extpoint.IOperateMonitorRuleService;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceParam;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceResult;

/**
 * 自有商品涨价超原调价继续上涨C%
 */
public class SelfGoodsOverFirstUpRateRuleServiceImpl implements IOperateMonitorRuleService {

    @Override
    public MonitorRuleServiceResult isMatchMonitorRule(MonitorRuleServiceParam param, BigDecimal val) {
        MonitorRuleServiceResult result = new MonitorRuleServiceResult();
        // The result starts unmatched, so every early return below reports no match.
        result.setMatch(Boolean.FALSE);

        // 非自有平台商品不匹配
        if (null == param || !EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(param.getPlatform())) {
            // A null param, or any platform other than self, stops here.
            return result;
        }

        // 配置没有值不匹配
        if (null == val) {
            // Only null is rejected; a val of 0 matches any rise at all.
            return result;
        }

        // 获取调价记录
        List<Map<String, Object>> priceLogList = param.getPriceLogList();
        if (null != priceLogList && priceLogList.size() > 0) {
            // 按时间排序
            priceLogList.sort((m1, m2) -> {
                // Dates are parsed from strings in yyyy-MM-dd HH:mm:ss form and ordered ascending.
                Object srcAdjustdate = m1.get("adjustdate");
                Object tarAdjustdate = m2.get("adjustdate");
                if (null != srcAdjustdate && null != tarAdjustdate) {
                    Date srcDate = DateUtil.string2date(String.valueOf(srcAdjustdate), "yyyy-MM-dd HH:mm:ss");
                    Date tarDate = DateUtil.string2date(String.valueOf(tarAdjustdate), "yyyy-MM-dd HH:mm:ss");
                    if (srcDate.after(tarDate)) {
                        return 1;
                    } else if (srcDate.before(tarDate)) {
                        return -1;
                    }
                }
                // This is reached for equal dates, which give 0, or when a date is missing: an
                // entry without adjustdate sorts before one that has it.
                return Boolean.compare(null != srcAdjustdate, null != tarAdjustdate);
            });
            BigDecimal firstPrice = BigDecimal.ZERO; // 原价格
            BigDecimal taxprice = BigDecimal.ZERO;// 原币价
            Map<String, Object> priceLogMap = priceLogList.get(0);// 最早的一个调价记录
            // A missing lastprice leaves firstPrice at zero, which makes dealResult skip the
            // comparison.
            if (null != priceLogMap.get("lastprice")) {
                firstPrice = new BigDecimal(String.valueOf(priceLogMap.get("lastprice")));
            }

            // With no tax price on the param the current price counts as zero, which gives
            // -100.00% and matches only when val is below that.
            if (null != param.getTaxPrice()) {
                taxprice = param.getTaxPrice();
            }
            dealResult(param, result, firstPrice, taxprice, val);
        } else {
            // 调价记录没有，就去查询调价记录记录表
            // 查询同款商品pmm_newpricelog调价记录表
            QFilter qFilter = new QFilter("goods.id", "=", param.getGoodsId());
            // The query is narrowed to this goods within this goods pool.
            qFilter.and(new QFilter("goodspool.id", "=", Long.valueOf(param.getGoodsPoolId())));

            // Results are newest first: row 0 gives the latest taxprice, and the loop leaves
            // firstPrice at the oldest row's lastprice.
            DynamicObjectCollection pmmProdPriceLogs = QueryServiceHelper.query("pmm_newpricelog", "goods.id,goods.taxprice,lastprice,goodspool,taxprice", qFilter.toArray(), "adjustdate desc");
            BigDecimal firstPrice = BigDecimal.ZERO;
            BigDecimal taxprice = BigDecimal.ZERO;
            // An empty table result skips dealResult and leaves the outcome unmatched.
            if (pmmProdPriceLogs.size() > 0) {
                // Unlike the list path, the current price here comes from the newest log row, not
                // from the param.
                taxprice = pmmProdPriceLogs.get(0).getBigDecimal("taxprice");
                for (DynamicObject row : pmmProdPriceLogs) {
                    firstPrice = row.getBigDecimal("lastprice");
                }
                dealResult(param, result, firstPrice, taxprice, val);
            }
        }
        return result;
    }

    /**
     * Does nothing unless firstPrice is positive, which also guards the divide. e.g. first 100,
     * current 112.5: 0.1250, then 12.50%, matching when val < 12.50.
     */
    private void dealResult(final MonitorRuleServiceParam param, final MonitorRuleServiceResult result, final BigDecimal firstPrice, final BigDecimal taxprice, final BigDecimal val) {
        // 原价格大于0时才比较
        if (firstPrice.compareTo(BigDecimal.ZERO) > 0) {
            // 当前原币价格高出了第一次调价原币值，则为第一次涨价以后继续涨价了
            BigDecimal divide = taxprice.subtract(firstPrice).divide(firstPrice, 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(2);
            // A percentage equal to val does not match.
            if (divide.compareTo(val) > 0) {
                result.setMatch(Boolean.TRUE);
                result.setCompareObjId(param.getGoodsId());
                // The compare value is the earliest price, and actualVal carries the percentage
                // with a % sign.
                result.setCompareValue(firstPrice);
                result.setActualVal(divide + "%");
                // Matches from this rule always point at pmm_prodmanage.
                result.setCompareSource("pmm_prodmanage");
            }
        }
    }
}
