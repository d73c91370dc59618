/*
 * Flags goods whose tax-inclusive price is more than a percentage threshold `val` above the lowest
 * price among its same-kind goods. The lowest-priced comparison goods comes either from
 * `sameGoodsMap` in the param or from a mall search. That search is built from the same-goods rule
 * filter fields for the goods and platform, and only its first hit is used. `dealResult` reads
 * price, source and goodsid from that map, treats a zero minimum as an automatic match and
 * otherwise compares the percentage rise with `val`.
 */
package kd.scm.pmm.business.service.impl.rule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.malcore.domain.GoodsSameRule;
import kd.scm.pmm.business.service.PmmGoodsSameRuleService;
import kd.sdk.scm.pmm.extpoint.IOperateMonitorRuleService;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceParam;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceResult;

public class GoodsSameKindLowerPriceRateRuleServiceImpl implements IOperateMonitorRuleService {
	@Override
	public MonitorRuleServiceResult isMatchMonitorRule(MonitorRuleServiceParam param, BigDecimal val) {
		MonitorRuleServiceResult result=new MonitorRuleServiceResult();
		result.setMatch(Boolean.FALSE);
		// A null or zero threshold returns not matched before any lookup.
		if(null==val||val.compareTo(BigDecimal.ZERO)==0) {
			return result;
		}
		// A non-empty supplied map is used directly as the comparison goods, with no search.
		Map<String, Object> sameGoodsMap = param.getSameGoodsMap();
		if(null!=sameGoodsMap&&sameGoodsMap.size()>0) {
			dealResult(param, result, sameGoodsMap, val);
		}
		else {
			PmmGoodsSameRuleService service=new PmmGoodsSameRuleService();
			GoodsSameRule goodsSameRule=service.getSameGoodsRuleEsFilterByGoodsId(param.getGoodsId(),param.getPlatform());			
			dealEsFilterFields(param, result, val, goodsSameRule);
		}	
		return result;
	}
	
	private void dealEsFilterFields(MonitorRuleServiceParam param,MonitorRuleServiceResult result, BigDecimal val,GoodsSameRule goodsSameRule) {
		// Without filter fields no search is made, so the result stays not matched.
		if(null==goodsSameRule.getEsFilterFields()||goodsSameRule.getEsFilterFields().size()<=0) {  
			return;
		}
		Map<String, Object> paramMap = new HashMap<>(16);
		paramMap.put("esFilterFields", goodsSameRule.getEsFilterFields());
		paramMap.put("sort", "price_true");
		// Only one hit is requested and only that hit is compared.
		paramMap.put("pageSize", 1);
		EsResultVo esResultVo=(EsResultVo)DispatchServiceHelper.invokeBizService("scm", "mal", "IMalSearchService", "search", new Object[] {paramMap});
		if(null!=esResultVo&&esResultVo.getResultData().size()>0) {
			Map<String, Object> lowGoodsMap=esResultVo.getResultData().get(0);
			dealResult(param, result, lowGoodsMap, val);
		}
	}
	
	private void dealResult(MonitorRuleServiceParam param,MonitorRuleServiceResult result, Map<String, Object> lowGoodsMap,BigDecimal val) {
		Object priceStr=lowGoodsMap.get("price");
		// 来源平台
		Object source = lowGoodsMap.get("source");
		String goodsType = "pbd_mallgoods";
		// Self-platform comparison goods are reported against `pmm_prodmanage`, and all others
		// against `pbd_mallgoods`.
		if(source.equals(EcPlatformEnum.ECPLATFORM_SELF.getVal())) {
			goodsType = "pmm_prodmanage";
		}
		long goodsid=0L;
		// A missing goodsid leaves the compare object id at 0.
		if(null!=lowGoodsMap.get("goodsid")) {
			goodsid=Long.parseLong(String.valueOf(lowGoodsMap.get("goodsid")));
		}
		BigDecimal minPrice=BigDecimal.ZERO;
		if(null!=priceStr) {
			minPrice=new BigDecimal(String.valueOf(priceStr));
		}
		//最低价为0 指定 满足
		if(minPrice.compareTo(BigDecimal.ZERO)==0) {
			result.setMatch(Boolean.TRUE);
			result.setCompareObjId(goodsid);
			result.setCompareValue(BigDecimal.ZERO);
			result.setCompareSource(goodsType);
			return;
		}
		// A null tax price leaves the result not matched.
		BigDecimal taxprice = param.getTaxPrice();
		if(null!=taxprice) {
			// For example, taxprice 11 and minPrice 10 give 0.1000, then 10.0000, then 10.00,
			// which matches a `val` of 5 and is reported as "10.00%".
			BigDecimal divide = taxprice.subtract(minPrice).divide(minPrice, 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(2);
			if(divide.compareTo(val)>0) {
				result.setMatch(Boolean.TRUE);
				result.setCompareObjId(goodsid);
				result.setCompareValue(minPrice);
				result.setActualVal(divide+"%");
				result.setCompareSource(goodsType);
			}
		}
	}
	
}
