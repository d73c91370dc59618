/*
 * Records goods price history. Incoming records are matched to goods pool rows by goods, protocol
 * and protocol entry id. Each match is filled in with currency, code, name, prices and tax data
 * from the pool, and the records are then saved as pmm_newpricelog objects.
 * addGoodsPriceHistoryRecords does the lookup and enrichment, then hands the list to
 * addGoodPriceDyn, which turns each record that has a goods code into a log object. The caller's
 * list is changed in place: it is cleared and refilled with the deduplicated, enriched records
 * before saving.
 */
package kd.scm.pmm.business.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.malcore.domain.GoodsPriceHistoryRecord;
import kd.scm.pmm.business.service.PmmGoodsPriceService;

public class PmmGoodsPriceServiceImpl implements PmmGoodsPriceService {
    private static final Log log = LogFactory.getLog(PmmGoodsPriceServiceImpl.class.getName());

    @Override
    public void addGoodsPriceHistoryRecords(List<GoodsPriceHistoryRecord> goodsPriceHistoryRecords) {
        //构造商品信息的key值，key值为商品id+协议id+协议分录id
        Map<String, GoodsPriceHistoryRecord> goodsMap = new HashMap<>(16);
        Set<Long> goodsIds = new HashSet<>(16);
        for (GoodsPriceHistoryRecord info : goodsPriceHistoryRecords) {
            // Example: goods 1, protocol 2, entry 3 give the key "123". A later record with the
            // same key replaces an earlier one in the map, so only the last of any duplicates is
            // kept and saved.
            String key = String.valueOf(info.getGoodsId()) + String.valueOf(info.getProtocolId())
                    + String.valueOf(info.getProtocolEntryId());
            goodsMap.put(key, info);
            goodsIds.add(info.getGoodsId());
        }
        //查询商品池中的数据
        QFilter qFilter = new QFilter("goods.id", "in", goodsIds);
        String selectors = "protocol,protocolentry,goods.id,id,goods.taxprice,pricetype,goods.curr,taxprice,goods.name,goods.number,taxrateid,taxrate,price";
        // The query filters only by goods id, so it can return pool rows for other protocols of
        // the same goods; the key lookup below ignores those rows.
        DynamicObjectCollection pmmProdpools = QueryServiceHelper.query("pmm_prodpool", selectors, qFilter.toArray());
        for (DynamicObject row : pmmProdpools) {
            long goodsId = row.getLong("goods.id");
            long protocolentry = row.getLong("protocolentry");
            long protocol = row.getLong("protocol");
            //如果map中包含这个值，则原来数据需要将数据进行补充
            String key = String.valueOf(goodsId) + String.valueOf(protocol) + String.valueOf(protocolentry);
            String pricetype = row.getString("pricetype");
            // Pool rows with no matching record are skipped. Records with no matching pool row
            // keep only what the caller set.
            if (null != goodsMap.get(key)) {
                GoodsPriceHistoryRecord goodsPriceHistoryRecord = goodsMap.get(key);
                goodsPriceHistoryRecord.setCurr(row.getLong("goods.curr"));
                goodsPriceHistoryRecord.setNumber(row.getString("goods.number"));
                goodsPriceHistoryRecord.setName(row.getString("goods.name"));
                // The current pool tax price is stored as the record's last price, which later
                // becomes lastprice in the log. If several pool rows share a key, the last row
                // read wins.
                goodsPriceHistoryRecord.setLaestPrice(row.getBigDecimal("taxprice"));
                // The key was built from these same three ids, so this check repeats the map
                // lookup.
                if (protocol == goodsPriceHistoryRecord.getProtocolId()
                        && protocolentry == goodsPriceHistoryRecord.getProtocolEntryId()) {
                    goodsPriceHistoryRecord.setGoodsPoolId(row.getLong("id"));
                    // Pool price type B marks tiered pricing; any other value, including null,
                    // counts as not tiered.
                    if ("B".equals(pricetype)) {
                        goodsPriceHistoryRecord.setLadPrice(Boolean.TRUE);
                    } else {
                        goodsPriceHistoryRecord.setLadPrice(Boolean.FALSE);
                    }
                    goodsPriceHistoryRecord.setTaxprice(row.getBigDecimal("taxprice"));
                    goodsPriceHistoryRecord.setPrice(row.getBigDecimal("price"));
                    goodsPriceHistoryRecord.setTaxrateid(row.getLong("taxrateid"));
                    goodsPriceHistoryRecord.setTaxrate(row.getBigDecimal("taxrate"));
                }

            }
        }
        // Rebuilding from the map drops duplicate keys and leaves the list in hash order, not
        // input order. Because the list is refilled in place, the caller sees the enriched records
        // after the call.
        goodsPriceHistoryRecords.clear();
        for (Map.Entry<String, GoodsPriceHistoryRecord> entry : goodsMap.entrySet()) {
            goodsPriceHistoryRecords.add(entry.getValue());
        }
        //保存商品历史价格
        List<DynamicObject> goodsInfos = new ArrayList<>(16);
        goodsInfos.addAll(addGoodPriceDyn(goodsPriceHistoryRecords));
        // Nothing is saved for empty input, or when no record has a goods code.
        if (goodsInfos.size() > 0) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pmm_newpricelog",
                    goodsInfos.toArray(new DynamicObject[0]), option);
            // A partial failure is only logged with the collected error details; nothing is thrown
            // and the method returns normally.
            if (saveResult.getSuccessPkIds().size() != goodsInfos.size()) {
                //存在保存失败的数据，记录日志
                log.info("saveerror" + ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
            }
        }
    }

    /**
     * Builds one unsaved pmm_newpricelog object per record that has a goods code. Records without
     * a code are skipped, such as those that matched no pool row and whose code the caller did not
     * set.
     */
    private List<DynamicObject> addGoodPriceDyn(List<GoodsPriceHistoryRecord> goodsPriceHistoryRecords) {
        List<DynamicObject> addDyns = new ArrayList<>(16);
        for (GoodsPriceHistoryRecord goodsInfo : goodsPriceHistoryRecords) {
            if (StringUtils.isEmpty(goodsInfo.getNumber())) {
                continue;
            }
            DynamicObject info = BusinessDataServiceHelper.newDynamicObject("pmm_newpricelog");
            //商品池id
            info.set("goodspool", goodsInfo.getGoodsPoolId());
            //商品id
            info.set("goods", goodsInfo.getGoodsId());
            //价格类型，阶梯价为B，否则为A
            if (goodsInfo.isLadPrice()) {
                // The tiered flag set from pool type B is turned back into B here, and everything
                // else becomes A.
                info.set("pricetype", "B");
            } else {
                info.set("pricetype", "A");
            }
            //币种
            info.set("curr", goodsInfo.getCurr());
            //上次调整价格，为空时默认为0
            info.set("lastprice", goodsInfo.getLastPrice() == null ? BigDecimal.ZERO : goodsInfo.getLastPrice());
            //单据类型
            info.set("srcentitybilltype", goodsInfo.getSrcBillType());
            //单据id
            info.set("srcbillid", goodsInfo.getSrcBillId());
            //单据编号
            info.set("srcbillno", goodsInfo.getSrcBillNo());
            //调整日期
            info.set("adjustdate", goodsInfo.getAdjustdate());
            //备注
            info.set("remark", goodsInfo.getNote());
            //审批采购组织
            info.set("auditorg", goodsInfo.getAuditorg());
            //含税价
            info.set("taxprice", goodsInfo.getTaxprice());
            //店铺商品价格
            info.set("shopprice", goodsInfo.getTaxprice());
            //税率ID
            info.set("taxrateid", goodsInfo.getTaxrateid());
            //税率(%)
            info.set("taxrate", goodsInfo.getTaxrate());
            //不含税价
            info.set("price", goodsInfo.getPrice());
            //物料名称
            info.set("name", goodsInfo.getName());
            //物料编号
            info.set("number", goodsInfo.getNumber());
            //来源
            info.set("origin", goodsInfo.getOrigin());
            //创建人
            info.set("creator", goodsInfo.getCreatorId());
            //创建时间
            info.set("createtime", goodsInfo.getCreateDate());
            //审核人
            info.set("auditor", goodsInfo.getAuditorId());
            //审核时间
            info.set("auditdate", goodsInfo.getAuditDate());
            addDyns.add(info);
        }
        return addDyns;
    }
}
