/*
 * Flags an e-commerce mall goods whose current tax-inclusive price exceeds its earliest recorded
 * price by more than an absolute amount `val`. Null params, null thresholds and self-platform
 * goods return a not-matched result. Price logs supplied in the param are sorted oldest first, and
 * the first entry gives both the base and the current price. Without them, the stored price log
 * rows for the goods are queried. Both paths end in `dealResult`, which compares the plain
 * difference with `val`.
 */
package kd.scm.pmm.business.service.impl.rule;

import java.math.BigDecimal;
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

public class EcGoodsOverFirstUpRuleServiceImpl implements IOperateMonitorRuleService {
	@Override
	public MonitorRuleServiceResult isMatchMonitorRule(MonitorRuleServiceParam param, BigDecimal val) {
		// Every return path hands back this one result object, and it stays not matched unless
		// `dealResult` sets it.
		MonitorRuleServiceResult result=new MonitorRuleServiceResult();
		result.setMatch(Boolean.FALSE);
		if(null==param||EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(param.getPlatform())) {
			result.setMatch(Boolean.FALSE);
			return result;
		}
		if(null==val) {
			result.setMatch(Boolean.FALSE);
			return result;
		}
		List<Map<String, Object>> priceLogList = param.getPriceLogList();
		if(null!=priceLogList&&priceLogList.size()>0) {
			// Ascending by adjustdate, so index 0 is the earliest adjustment; undated entries
			// sort before dated ones.
			priceLogList.sort((m1, m2)-> {
				Object srcAdjustdate = m1.get("adjustdate");
	            Object tarAdjustdate = m2.get("adjustdate");
	            if (null != srcAdjustdate && null != tarAdjustdate) {
	            	Date srcDate=DateUtil.string2date(String.valueOf(srcAdjustdate), "yyyy-MM-dd HH:mm:ss");
	            	Date tarDate=DateUtil.string2date(String.valueOf(tarAdjustdate), "yyyy-MM-dd HH:mm:ss");	            	
	            	if(srcDate.after(tarDate)) {
	            		return 1;
	            	}
	            	else if(srcDate.before(tarDate)) {
	            		return -1;
	            	}                   
	            }
	            // Equal or missing dates end here; false sorts before true, so entries without an
	            // adjustdate come ahead of dated ones.
	            return Boolean.compare(null != srcAdjustdate, null != tarAdjustdate);
			});		
			BigDecimal firstPrice=BigDecimal.ZERO;
			BigDecimal taxprice=BigDecimal.ZERO;
			// The earliest adjustment supplies lastprice as the base and taxprice as the current
			// price; a field that is absent stays zero.
			Map<String, Object> priceLogMap = priceLogList.get(0);		
			if(null!=priceLogMap.get("lastprice")) {
				firstPrice=new BigDecimal(String.valueOf(priceLogMap.get("lastprice")));
			}
			if(null!=priceLogMap.get("taxprice")) {
				taxprice=new BigDecimal(String.valueOf(priceLogMap.get("taxprice")));
			}
			dealResult(param, result, firstPrice, taxprice, val);
		}
		else {	
			//当前价格与首条价格变更记录相比
			QFilter qFilter=new QFilter("mallgoods.id", "=", param.getGoodsId());
			// Rows are ordered newest first by modifytime, each with the goods' current price and
			// the logged price.
			DynamicObjectCollection malGoodsPriceLogs = QueryServiceHelper.query("pbd_mallgoods_pricelog", "mallgoods.priceinfo.price,price",
					qFilter.toArray(), "modifytime desc");
			if(malGoodsPriceLogs.size()>0) {
				BigDecimal firstPrice =BigDecimal.ZERO;
				// The current price comes from the first row.
				BigDecimal taxprice = malGoodsPriceLogs.get(0).getBigDecimal("mallgoods.priceinfo.price");
				// The loop leaves firstPrice holding the last row's price, which is the oldest log
				// in this descending order.
				for(DynamicObject row:malGoodsPriceLogs) {
					firstPrice=row.getBigDecimal("price");					
				}
				dealResult(param, result, firstPrice, taxprice, val);
			}
		}
		
	
		return result;
	}
	
	/**
	 * Matches only when taxprice minus firstPrice is strictly greater than `val`; a base of zero
	 * or less is ignored.
	 */
	private void dealResult(MonitorRuleServiceParam param,MonitorRuleServiceResult result,BigDecimal firstPrice,BigDecimal taxprice, BigDecimal val) {
		if(firstPrice.compareTo(BigDecimal.ZERO)>0) {
			BigDecimal sub=taxprice.subtract(firstPrice);
			// For example, taxprice 12.5 and firstPrice 10 give 2.5, which matches a `val` of 2
			// but not a `val` of 2.5.
			if(sub.compareTo(val)>0) {
				result.setMatch(Boolean.TRUE);
				result.setCompareObjId(param.getGoodsId());
				result.setCompareValue(firstPrice);
				// The difference is reported as a plain number, without a percent sign.
				result.setActualVal(String.valueOf(sub));
				result.setCompareSource("pbd_mallgoods");				
			}			
		}		
	}
}
