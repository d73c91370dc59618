/*
 * Flags an e-commerce mall goods whose current tax-inclusive price has risen more than a
 * percentage threshold `val` above its earliest recorded price. Null params, null thresholds and
 * goods from the self platform never match. When the param carries price logs, they are sorted in
 * place and the earliest entry's lastprice and taxprice are used. Otherwise the
 * `pbd_mallgoods_pricelog` rows for the goods are queried. Both paths pass the base price and the
 * current price to `dealResult`, which fills in the result only when the threshold is exceeded.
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

public class EcGoodsOverFirstUpRateRuleServiceImpl implements IOperateMonitorRuleService {
	@Override
	public MonitorRuleServiceResult isMatchMonitorRule(MonitorRuleServiceParam param, BigDecimal val) {
		// The result starts as not matched, and each early return hands it back in that state.
		MonitorRuleServiceResult result=new MonitorRuleServiceResult();
		result.setMatch(Boolean.FALSE);
		if(null==param||EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(param.getPlatform())) {
			return result;
		}
		if(null==val) {
			result.setMatch(Boolean.FALSE);
			return result;
		}
		// The sort below reorders the list the caller placed in param, not a copy made here.
		List<Map<String, Object>> priceLogList = param.getPriceLogList();
		if(null!=priceLogList&&priceLogList.size()>0) {
			// Sorts ascending by adjustdate, so index 0 is the earliest log; entries missing a
			// date sort before dated ones.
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
	            // This is reached when the dates are equal or at least one is missing;
	            // `Boolean.compare` puts false before true, so two equal or two undated entries
	            // compare as 0.
	            return Boolean.compare(null != srcAdjustdate, null != tarAdjustdate);
			});		
			// Both prices default to zero, so a missing lastprice leaves firstPrice at zero and
			// dealResult then never matches.
			BigDecimal firstPrice=BigDecimal.ZERO;
			BigDecimal taxprice=BigDecimal.ZERO;
			// The list is non-empty here, so index 0 always exists; the earliest log's lastprice
			// is the base and its taxprice is the current price.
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
			// Rows come back newest first by modifytime, and each row carries the goods' current
			// price next to the logged price.
			DynamicObjectCollection malGoodsPriceLogs = QueryServiceHelper.query("pbd_mallgoods_pricelog", "mallgoods.priceinfo.price,price",
					qFilter.toArray(), "modifytime desc");
			if(malGoodsPriceLogs.size()>0) {
				BigDecimal firstPrice =BigDecimal.ZERO;
				// The current price is read from the first row only.
				BigDecimal taxprice = malGoodsPriceLogs.get(0).getBigDecimal("mallgoods.priceinfo.price");
				// Only the last row's value survives the loop, and in descending order that is the
				// oldest log.
				for(DynamicObject row:malGoodsPriceLogs) {
					firstPrice=row.getBigDecimal("price");					
				}
				dealResult(param, result, firstPrice, taxprice, val);
			}
		}			
		return result;
	}
	
	/**
	 * Matches only when the percentage rise of taxprice over firstPrice is strictly greater than
	 * `val`; a base of zero or less never matches and is never used as a divisor.
	 */
	private void dealResult(MonitorRuleServiceParam param,MonitorRuleServiceResult result,BigDecimal firstPrice,BigDecimal taxprice, BigDecimal val) {
		if(firstPrice.compareTo(BigDecimal.ZERO)>0) {
			// The quotient has 4 decimal places, so multiplying by 100 leaves two trailing zeros
			// and `setScale(2)` drops them exactly. For example, taxprice 12 and firstPrice 10
			// give 0.2000, then 20.0000, then 20.00, which matches a `val` of 15.
			BigDecimal divide=taxprice.subtract(firstPrice).divide(firstPrice,4,RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(2);
			if(divide.compareTo(val)>0) {
				result.setMatch(Boolean.TRUE);
				result.setCompareObjId(param.getGoodsId());
				result.setCompareValue(firstPrice);
				// The percentage is reported as text with a suffix, for example "20.00%".
				result.setActualVal(divide+"%");
				result.setCompareSource("pbd_mallgoods");				
			}			
		}		
	}
}
