/*
 * Flags an e-commerce mall goods whose current tax-inclusive price exceeds its most recent
 * recorded price by more than an absolute amount `val`. Null params, null thresholds and
 * self-platform goods return the default not-matched result. Price logs supplied in the param are
 * sorted in place by adjustdate, and the last entry supplies both prices. Without them, the stored
 * price logs are queried oldest first, the last row gives the base and the first row gives the
 * current price. `dealResult` then compares the plain difference with `val`.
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

public class EcGoodsOverLastUpRuleServiceImpl implements IOperateMonitorRuleService {
	@Override
	public MonitorRuleServiceResult isMatchMonitorRule(MonitorRuleServiceParam param, BigDecimal val) {
		MonitorRuleServiceResult result=new MonitorRuleServiceResult();
		// Not matched is the default for every path that never reaches `dealResult`.
		result.setMatch(Boolean.FALSE);
		if(null==param||EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(param.getPlatform())) {
			return result;
		}
		if(null==val) {
			return result;
		}
		List<Map<String, Object>> priceLogList = param.getPriceLogList();
		if(null!=priceLogList&&priceLogList.size()>0) {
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
	            // Entries with equal or missing dates compare here; false ranks below true, so
	            // undated logs precede dated ones.
	            return Boolean.compare(null != srcAdjustdate, null != tarAdjustdate);
			});			
			BigDecimal lastPrice=BigDecimal.ZERO;
			BigDecimal taxprice=BigDecimal.ZERO;
			// After the ascending sort, the last element is the latest dated adjustment, so its
			// lastprice is the base and its taxprice is the current price.
			Map<String, Object> priceLogMap = priceLogList.get(priceLogList.size()-1);		
			if(null!=priceLogMap.get("lastprice")) {
				lastPrice=new BigDecimal(String.valueOf(priceLogMap.get("lastprice")));
			}
			if(null!=priceLogMap.get("taxprice")) {
				taxprice=new BigDecimal(String.valueOf(priceLogMap.get("taxprice")));
			}
			dealResult(param,result,lastPrice,taxprice,val);
		}
		else {
			//当前价格与最新一条价格变更记录相比
			QFilter qFilter=new QFilter("mallgoods.id", "=", param.getGoodsId());
			// Ascending modifytime makes the last row the newest log.
			DynamicObjectCollection malGoodsPriceLogs = QueryServiceHelper.query("pbd_mallgoods_pricelog", "mallgoods.priceinfo.price,price",
					qFilter.toArray(), "modifytime asc");
			if(malGoodsPriceLogs.size()>0) {
				BigDecimal lastPrice =BigDecimal.ZERO;
				// The current price is read from the first row.
				BigDecimal taxprice = malGoodsPriceLogs.get(0).getBigDecimal("mallgoods.priceinfo.price");
				// Each iteration overwrites lastPrice, so the newest row's price is what remains.
				for(DynamicObject row:malGoodsPriceLogs) {
					lastPrice=row.getBigDecimal("price");					
				}
				dealResult(param, result, lastPrice, taxprice, val);
			}
		}		
		return result;
	}
	
	/**
	 * Matches only when taxprice minus lastPrice is strictly greater than `val`; a zero or
	 * negative base skips the check.
	 */
	private void dealResult(MonitorRuleServiceParam param,MonitorRuleServiceResult result,BigDecimal lastPrice,BigDecimal taxprice, BigDecimal val) {
		if(lastPrice.compareTo(BigDecimal.ZERO)>0) {
			// For example, taxprice 105 and lastPrice 100 give 5, which matches a `val` of 4 but
			// not a `val` of 5.
			BigDecimal sub=taxprice.subtract(lastPrice);
			if(sub.compareTo(val)>0) {
				result.setMatch(Boolean.TRUE);
				result.setCompareObjId(param.getGoodsId());
				result.setCompareValue(lastPrice);
				// The difference is stored as plain text, for example "5".
				result.setActualVal(String.valueOf(sub));
				result.setCompareSource("pbd_mallgoods");				
			}			
		}		
	}
}
