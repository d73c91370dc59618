/*
 * Flags goods whose total tax-inclusive order amount exceeds the threshold `val`. It queries
 * `mal_order` lines for the goods with billstatus C and entry status A or B, sums their taxamount,
 * and reports a match when the sum is strictly greater than `val`.
 */
package kd.scm.pmm.business.service.impl.rule;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.scm.pmm.extpoint.IOperateMonitorRuleService;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceParam;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceResult;

public class GoodsPurAmountOverRuleServiceImpl implements IOperateMonitorRuleService {

	@Override
	public MonitorRuleServiceResult isMatchMonitorRule(MonitorRuleServiceParam param, BigDecimal val) {
		//判断是否满足当前操作
		MonitorRuleServiceResult result = new MonitorRuleServiceResult();
		result.setMatch(Boolean.FALSE);
		// Null input or a goods id of 0 returns not matched without querying.
		if(null==param||null==val) {
			return result;
		}
		
		long goodsId = param.getGoodsId();
		if(0==goodsId) {
			return result;
		}
		QFilter qFilter = new QFilter("entryentity.goods.id", "=", goodsId);
		qFilter.and(new QFilter("billstatus", "=", "C"));
		 
		qFilter.and(new QFilter("entryentity.entrystatus", "=","A")
				.or(new QFilter("entryentity.entrystatus", "=","B")));
		
		// The field is aliased as taxamount so each row can be read by that short name.
		DynamicObjectCollection orders = QueryServiceHelper.query("mal_order", "entryentity.taxamount taxamount",
				qFilter.toArray());
		
		BigDecimal sumAmount=BigDecimal.ZERO;
		for(DynamicObject order:orders) {
			// Null amounts are skipped rather than treated as zero, so the sum is never added to
			// null.
			if(null==order.getBigDecimal("taxamount")) {
				continue;
			}
			sumAmount = sumAmount.add(order.getBigDecimal("taxamount"));
		}
		
		// For example, amounts 300 and 250 sum to 550, which matches a `val` of 500. compareValue
		// is the threshold itself, and no compare object id is set.
		if(sumAmount.compareTo(val)>0) {
			result.setMatch(Boolean.TRUE);
			result.setCompareValue(val);
			result.setActualVal(String.valueOf(sumAmount));
		}		
		
		return result;
	}
	


}
