/*
 * Rebuilds the pmm_newpricelog price history for goods up to a cut-off date. The entry point first
 * deletes log rows whose adjust date is on or before that date. It then collects the distinct
 * goods ids named by pmm_prodaudit entries confirmed by then and hands them to upgrade in pages.
 * For each page, upgrade maps each goods, protocol and protocol-entry key to a pool id, and
 * gathers records from pmm_prodaudit and then pmm_priceaudit into one map under the same keys. It
 * sorts each list by adjust date, chains previous prices and saves all the rows in one save
 * operation, with fresh maps for each page.
 */
package kd.scm.pmm.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.malcore.domain.GoodsPriceHistoryRecord;

/**
 * <p>升级脚本<br/>
 * <p>服务于PmmSelfGoodsUpgradeService.
 */
public class PmmSelfGoodsUpgradeService {

    private static Log logger = LogFactory.getLog(PmmSelfGoodsUpgradeService.class);
    /**
     * The number of goods ids handed to one upgrade call; it bounds the size of each "in" filter.
     * It is static but not final.
     */
    private static int Page_Index_Max = 1000;

    /**
     * 入口
     */
    public void selfGoodsUpgradeExecuteService(Date date) {
        logger.info("input date=" + date);
        // 删除老数据
        logger.info("delete data start");
        // The delete runs first and covers every date up to the cut-off. Rows that an earlier run
        // wrote with an adjust date in that range are removed before being written again, so
        // repeating the run with the same date does not double them.
        deleteRecord(date);
        logger.info("delete data end");
        // This selection filters only on confirm date. The later queries also test business type,
        // entry result and confirm status, so a selected goods id can yield no records and then
        // adds nothing.
        QFilter qFilter = new QFilter("cfmdate", "<=", date);
        // 获取所有适应性信息
        String selectors = "entryentity.goods.id";
        List<Long> idList = new ArrayList<Long>(16);
        // 查询适应性来找到所有被升级商品
        try (DataSet dataSet = QueryServiceHelper
                .queryDataSet("PmmSelfGoodsUpgradeServiceImpl", "pmm_prodaudit",
                        selectors,
                        qFilter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // A goods id appears once for each audit entry that names it; the copies are
                // dropped below, so each goods falls on one page only.
                idList.add(row.getLong("entryentity.goods.id"));
            }
        }
        // LinkedHashSet keeps the order in which ids were first seen, so the same query result
        // always splits into the same pages.
        idList = new ArrayList<Long>(new LinkedHashSet<Long>(idList));
        logger.info("pmm_prodpool.count=" + idList.size());
        if (idList.size() > 0) {
            // Ceiling division. For 2500 ids, 2500 / 1000 = 2 with remainder 500, so there are 3
            // pages: [0,1000), [1000,2000) and [2000,2500).
            int pageSize = idList.size() / Page_Index_Max;
            if (idList.size() % Page_Index_Max != 0) {
                pageSize++;
            }
            for (int pageIndex = 0; pageIndex < pageSize; pageIndex++) {
                List<Long> updateIdList;
                // Only the last page can run past the end. With 2500 ids, page 2 gives (2+1)*1000
                // = 3000 > 2500, so its end is clipped to 2500.
                if ((pageIndex + 1) * Page_Index_Max > idList.size()) {
                    // subList is a view of idList, which is not changed while the pages are
                    // processed.
                    updateIdList = idList.subList(pageIndex * Page_Index_Max, idList.size());
                } else {
                    updateIdList = idList.subList(pageIndex * Page_Index_Max,
                            (pageIndex + 1) * Page_Index_Max);
                }
                // Each page queries its own rows and saves its own records; a goods' audits are all
                // on the page that holds its id.
                upgrade(updateIdList, date);

            }
        }

    }

    /**
     * 删除调整日期不晚于指定日期的数据
     */
    private void deleteRecord(Date date) {
        QFilter qFilter = new QFilter("adjustdate", "<=", date);
        DeleteServiceHelper.delete("pmm_newpricelog", qFilter.toArray());
    }

    /**
     * 升级方法
     */
    private void upgrade(List<Long> updateIdList, Date date) {
        // The keys are goods id + protocol id + protocol entry id, joined as plain strings with no
        // separator. getProdPoolMap and both deal methods build them the same way, so lookups
        // between the maps line up.
        Map<String, List<GoodsPriceHistoryRecord>> priceMap = new HashMap<String, List<GoodsPriceHistoryRecord>>(16);
        Map<String, Long> prodPoolMap = getProdPoolMap(updateIdList);
        // 处理适应性升价
        dealProdAuditPriceMap(updateIdList, priceMap, prodPoolMap, date);
        // 直接核价升价
        dealPriceAuditPriceMap(updateIdList, priceMap, prodPoolMap, date);
        // 将历史价格按时间调整进行排序
        for (Map.Entry<String, List<GoodsPriceHistoryRecord>> entry : priceMap.entrySet()) {
            List<GoodsPriceHistoryRecord> values = entry.getValue();
            if (values.size() > 1) {
                // Sorts each list by ascending adjust date. If either record has a null date, the
                // two compare as equal.
                Collections.sort(values, new Comparator<GoodsPriceHistoryRecord>() {
                    @Override
                    public int compare(GoodsPriceHistoryRecord p1, GoodsPriceHistoryRecord p2) {
                        if (null != p2.getAdjustdate() && null != p1.getAdjustdate()
                                && p2.getAdjustdate().before(p1.getAdjustdate())) {
                            return 1;
                        }
                        if (null != p2.getAdjustdate() && null != p1.getAdjustdate()
                                && p2.getAdjustdate().after(p1.getAdjustdate())) {
                            return -1;
                        }
                        return 0;
                    }
                });
            }
        }
        // 初始化价格历史中的最后一个价格
        for (Map.Entry<String, List<GoodsPriceHistoryRecord>> entry : priceMap.entrySet()) {
            List<GoodsPriceHistoryRecord> values = entry.getValue();
            // Every list has at least one element, because a key is only put into the map together
            // with a record. get(0) therefore does not fail.
            GoodsPriceHistoryRecord firstGoodsPriceHistoryRecord = values.get(0);
            // Each record's previous price is reassigned here, including the taxprice_old value
            // that price audits set. The earliest record gets its own new price. Each later record
            // gets the new price of the record before it. For new prices 10, 12 and 15 in date
            // order, the previous prices become 10, 10 and 12.
            firstGoodsPriceHistoryRecord.setLastPrice(firstGoodsPriceHistoryRecord.getLaestPrice());
            BigDecimal lastPrice = firstGoodsPriceHistoryRecord.getLastPrice();
            for (int i = 1; i < values.size(); i++) {
                GoodsPriceHistoryRecord goodsPriceHistoryRecord = values.get(i);
                goodsPriceHistoryRecord.setLastPrice(lastPrice);
                lastPrice = goodsPriceHistoryRecord.getLaestPrice();
            }

        }
        // 执行新增
        doAddPriceHistoryRecords(priceMap);
    }

    /**
     * 按商品、协议、协议行组合键映射商品池id
     */
    private Map<String, Long> getProdPoolMap(List<Long> updateIdList) {
        // Selects every pool row for the page's goods, whatever its protocol. When two rows share
        // the same joined key, the later row's id wins.
        QFilter qFilter = new QFilter("goods.id", "in", updateIdList);
        String selectors = "id,protocolentry,goods.id,protocol";
        Map<String, Long> prodPoolMap = new HashMap<String, Long>(16);
        try (DataSet dataSet = QueryServiceHelper
                .queryDataSet("PmmSelfGoodsUpgradeServiceImpl", "pmm_prodpool", selectors,
                        qFilter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String key = row.getString("goods.id") + row.getString("protocol") + row
                        .getString("protocolentry");
                prodPoolMap.put(key, row.getLong("id"));
            }
        }
        return prodPoolMap;
    }

    /**
     * 汇总价格历史记录并保存为价格日志
     *
     * @param priceMap
     */
    private void doAddPriceHistoryRecords(Map<String, List<GoodsPriceHistoryRecord>> priceMap) {
        // Flattens all keys' lists into one list. Each list is still in date order, but the order
        // between keys follows the HashMap.
        List<GoodsPriceHistoryRecord> goodsPriceHistoryRecords = new ArrayList<GoodsPriceHistoryRecord>(16);
        for (Map.Entry<String, List<GoodsPriceHistoryRecord>> entry : priceMap.entrySet()) {
            goodsPriceHistoryRecords.addAll(entry.getValue());
        }
        List<DynamicObject> goodsInfos = new ArrayList<DynamicObject>(16);
        goodsInfos.addAll(addGoodPriceDyn(goodsPriceHistoryRecords));
        // addGoodPriceDyn skips records without a goods number, so this list can be shorter than
        // the record list, or empty. When it is empty, no save is run.
        if (goodsInfos.size() > 0) {
            OperateOption option = OperateOption.create();
            // These option variables are passed to the save operation as strings.
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            OperationResult saveResult = OperationServiceHelper.executeOperate("save",
                    "pmm_newpricelog", goodsInfos.toArray(new DynamicObject[0]), option);
            // A partial failure is only logged. No exception is thrown, and the rows that did save
            // are kept.
            if (saveResult.getSuccessPkIds().size() != goodsInfos.size()) {
                logger.info("saveerror" + ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
            }
        }
    }

    /**
     * 协议调整历史价格
     */
    private List<DynamicObject> addGoodPriceDyn(
            List<GoodsPriceHistoryRecord> goodsPriceHistoryRecords) {

        List<DynamicObject> addDyns = new ArrayList<DynamicObject>(16);
        for (GoodsPriceHistoryRecord goodsInfo : goodsPriceHistoryRecords) {
            // Records without a goods number are skipped, so they are never saved to the log.
            if (StringUtils.isEmpty(goodsInfo.getNumber())) {
                continue;
            }
            DynamicObject info = BusinessDataServiceHelper
                    .newDynamicObject("pmm_newpricelog");
            info.set("goodspool", goodsInfo.getGoodsPoolId());
            info.set("goods", goodsInfo.getGoodsId());
            // The deal methods set the flag exactly when the source row's pricetype is "B". This
            // maps it back to "B", and anything else to "A".
            if (goodsInfo.isLadPrice()) {
                info.set("pricetype", "B");
            } else {
                info.set("pricetype", "A");
            }

            info.set("curr", goodsInfo.getCurr());
            // A null previous price is stored as zero.
            info.set("lastprice",
                    goodsInfo.getLastPrice() == null ? BigDecimal.ZERO : goodsInfo.getLastPrice());
            info.set("srcentitybilltype", goodsInfo.getSrcBillType());
            info.set("srcbillid", goodsInfo.getSrcBillId());
            info.set("srcbillno", goodsInfo.getSrcBillNo());
            info.set("adjustdate", goodsInfo.getAdjustdate());
            info.set("remark", goodsInfo.getNote());
            info.set("auditorg", goodsInfo.getAuditorg());
            info.set("taxprice", goodsInfo.getTaxprice());
            // The shop price is filled from the tax-inclusive price, not from a separate
            // shop-price value.
            info.set("shopprice", goodsInfo.getTaxprice());
            info.set("taxrateid", goodsInfo.getTaxrateid());
            info.set("taxrate", goodsInfo.getTaxrate());
            info.set("price", goodsInfo.getPrice());
            info.set("name", goodsInfo.getName());
            info.set("number", goodsInfo.getNumber());
            info.set("origin", goodsInfo.getOrigin());

            info.set("creator", goodsInfo.getCreatorId());
            info.set("createtime", goodsInfo.getCreateDate());
            info.set("auditor", goodsInfo.getAuditorId());
            info.set("auditdate", goodsInfo.getAuditDate());
            addDyns.add(info);
        }
        return addDyns;
    }

    /**
     * 直接核价升价,通过价格池
     */
    private void dealPriceAuditPriceMap(List<Long> updateIdList,
                                        Map<String, List<GoodsPriceHistoryRecord>> priceMap, Map<String, Long> prodPoolMap, Date date) {
        // Only confirmed price audits (status "B") count, and only those confirmed on or before
        // the cut-off, matching the range that deleteRecord cleared.
        QFilter reqQF = new QFilter("entryentity.goods", "in", updateIdList);
        reqQF.and(new QFilter("cfmstatus", "=", "B"));
        reqQF.and(new QFilter("cfmdate", "<=", date));
        // The protocol and protocol entry come through the entry's pool record. This lets the key
        // match the one built from pmm_prodpool.
        String reqSelectors = "curr,creator,createtime,origin,id,billno,org,cfmdate,cfmstatus,cfm,entryentity.goods goods,entryentity.note note,entryentity.shopprice shopprice,entryentity.taxprice taxprice,entryentity.price price,"
                + "entryentity.taxrate taxrate,entryentity.taxrateid taxrateid,entryentity.prodpool prodpool,entryentity.prodpool.protocol protocol,"
                + "entryentity.pricetype pricetype,entryentity.prodpool.protocolentry protocolentry,"
                + "entryentity.taxprice_old taxprice_old,entryentity.goods.number number,entryentity.goods.name name";
        try (DataSet dataSet = QueryServiceHelper
                .queryDataSet("PmmSelfGoodsUpgradeServiceImpl_pmm_priceaudit", "pmm_priceaudit",
                        reqSelectors, reqQF.toArray(), null)) {
            while (dataSet.hasNext()) {
                // A fresh list is made for each row and replaced by the existing list when the key
                // is already present. The put at the end then either adds a new list or stores the
                // same one again.
                List<GoodsPriceHistoryRecord> goodsPriceHistoryRecords = new ArrayList<GoodsPriceHistoryRecord>(16);
                Row row = dataSet.next();
                long goods = row.getLong("goods");
                long protocolId = row.getLong("protocol");
                long protocolentryId = row.getLong("protocolentry");
                String key = row.getString("goods") + row.getString("protocol") + row
                        .getString("protocolentry");
                if (null != priceMap.get(key)) {
                    goodsPriceHistoryRecords = priceMap.get(key);
                }
                GoodsPriceHistoryRecord goodsPriceHistoryRecord = new GoodsPriceHistoryRecord();
                // When no pool row has this key, the pool id is left unset on the record.
                if (null != prodPoolMap.get(key)) {
                    goodsPriceHistoryRecord.setGoodsPoolId(prodPoolMap.get(key));
                }
                goodsPriceHistoryRecord.setGoodsId(goods);
                goodsPriceHistoryRecord.setProtocolId(protocolId);
                goodsPriceHistoryRecord.setProtocolEntryId(protocolentryId);
                // The confirm date serves as both the adjust date, which drives sorting and
                // deletion, and the audit date.
                goodsPriceHistoryRecord.setAdjustdate(row.getDate("cfmdate"));
                goodsPriceHistoryRecord.setAuditorg(row.getLong("org"));

                goodsPriceHistoryRecord.setSrcBillId(row.getString("id"));
                goodsPriceHistoryRecord.setSrcBillNo(row.getString("billno"));
                goodsPriceHistoryRecord.setOrigin(row.getString("origin"));
                goodsPriceHistoryRecord.setSrcBillType("pmm_priceaudit");
                goodsPriceHistoryRecord.setNote(row.getString("note"));
                goodsPriceHistoryRecord.setCreateDate(row.getDate("createtime"));
                goodsPriceHistoryRecord.setCreatorId(row.getLong("creator"));
                goodsPriceHistoryRecord.setAuditDate(row.getDate("cfmdate"));
                goodsPriceHistoryRecord.setAuditorId(row.getLong("cfm"));

                // The new price is the entry's tax-inclusive price. The following row only serves
                // as the previous price until upgrade reassigns it.
                goodsPriceHistoryRecord.setLaestPrice(row.getBigDecimal("taxprice"));
                goodsPriceHistoryRecord.setCurr(row.getLong("curr"));
                goodsPriceHistoryRecord.setNumber(row.getString("number"));
                goodsPriceHistoryRecord.setName(row.getString("name"));
                goodsPriceHistoryRecord.setTaxprice(row.getBigDecimal("taxprice"));
                goodsPriceHistoryRecord.setPrice(row.getBigDecimal("price"));
                goodsPriceHistoryRecord.setTaxrateid(row.getLong("taxrateid"));
                goodsPriceHistoryRecord.setTaxrate(row.getBigDecimal("taxrate"));
                // Every previous price set here is overwritten by the chaining loop in upgrade.
                goodsPriceHistoryRecord.setLastPrice(row.getBigDecimal("taxprice_old"));
                if ("B".equals(row.getString("pricetype"))) {
                    goodsPriceHistoryRecord.setLadPrice(Boolean.TRUE);
                } else {
                    goodsPriceHistoryRecord.setLadPrice(Boolean.FALSE);
                }

                goodsPriceHistoryRecords.add(goodsPriceHistoryRecord);
                priceMap.put(key, goodsPriceHistoryRecords);
            }
        }

    }

    /**
     * 适应性升价,通过价格池
     */
    private void dealProdAuditPriceMap(List<Long> updateIdList,
                                       Map<String, List<GoodsPriceHistoryRecord>> priceMap, Map<String, Long> prodPoolMap, Date date) {
        QFilter reqQF = new QFilter("entryentity.goods", "in", updateIdList);
        // Only business type "1" audits whose entry result is "1" and which were confirmed by the
        // cut-off are turned into records.
        reqQF.and(new QFilter("biztype", "=", "1"));
        reqQF.and(new QFilter("entryentity.entryresult", "=", "1"));
        reqQF.and(new QFilter("cfmdate", "<=", date));
        // Unlike price audits, the protocol and protocol entry come from the audit itself, and the
        // tax rate fields come from the goods record, not from the entry.
        String reqSelectors = "entryentity.goods.id goods,protocolid,entryentity.protocolentry.id protocolentry,org,id,"
                + "billno,origin,entryentity.note note,creator,createtime,cfmdate,cfm,entryentity.taxprice taxprice,entryentity.price price,"
                + "curr,entryentity.goods.number number,entryentity.goods.name name,"
                + "entryentity.goods.taxrateid taxrateid,entryentity.goods.taxrate taxrate,"
                + "entryentity.pricetype pricetype";
        try (DataSet dataSet = QueryServiceHelper
                .queryDataSet("PmmSelfGoodsUpgradeServiceImpl", "pmm_prodaudit", reqSelectors,
                        reqQF.toArray(), null)) {
            while (dataSet.hasNext()) {
                List<GoodsPriceHistoryRecord> goodsPriceHistoryRecords = new ArrayList<GoodsPriceHistoryRecord>(16);
                Row row = dataSet.next();
                long goods = row.getLong("goods");
                long protocolId = row.getLong("protocolid");
                long protocolentryId = row.getLong("protocolentry");
                String key = row.getString("goods") + row.getString("protocolid") + row
                        .getString("protocolentry");
                if (null != priceMap.get(key)) {
                    goodsPriceHistoryRecords = priceMap.get(key);
                }
                GoodsPriceHistoryRecord goodsPriceHistoryRecord = new GoodsPriceHistoryRecord();
                if (null != prodPoolMap.get(key)) {
                    goodsPriceHistoryRecord.setGoodsPoolId(prodPoolMap.get(key));
                }
                goodsPriceHistoryRecord.setGoodsId(goods);
                goodsPriceHistoryRecord.setProtocolId(protocolId);
                goodsPriceHistoryRecord.setProtocolEntryId(protocolentryId);
                goodsPriceHistoryRecord.setAdjustdate(row.getDate("cfmdate"));
                goodsPriceHistoryRecord.setAuditorg(row.getLong("org"));
                goodsPriceHistoryRecord.setSrcBillId(row.getString("id"));
                goodsPriceHistoryRecord.setSrcBillNo(row.getString("billno"));
                goodsPriceHistoryRecord.setOrigin(row.getString("origin"));
                // The source bill type depends on origin. Origin "1" is logged as ent_prodrequest,
                // and any other value, including null, as pmm_prodaudit.
                if ("1".equals(row.getString("origin"))) {
                    goodsPriceHistoryRecord.setSrcBillType("ent_prodrequest");
                } else {
                    goodsPriceHistoryRecord.setSrcBillType("pmm_prodaudit");
                }
                goodsPriceHistoryRecord.setNote(row.getString("note"));
                goodsPriceHistoryRecord.setCreateDate(row.getDate("createtime"));

                goodsPriceHistoryRecord.setCreatorId(row.getLong("creator"));
                goodsPriceHistoryRecord.setAuditDate(row.getDate("cfmdate"));
                goodsPriceHistoryRecord.setAuditorId(row.getLong("cfm"));
                // No previous price is set for these records. The chaining loop in upgrade fills
                // it in.
                goodsPriceHistoryRecord.setLaestPrice(row.getBigDecimal("taxprice"));
                goodsPriceHistoryRecord.setCurr(row.getLong("curr"));
                goodsPriceHistoryRecord.setNumber(row.getString("number"));
                goodsPriceHistoryRecord.setName(row.getString("name"));
                goodsPriceHistoryRecord.setTaxprice(row.getBigDecimal("taxprice"));
                goodsPriceHistoryRecord.setPrice(row.getBigDecimal("price"));
                goodsPriceHistoryRecord.setTaxrateid(row.getLong("taxrateid"));
                goodsPriceHistoryRecord.setTaxrate(row.getBigDecimal("taxrate"));

                if ("B".equals(row.getString("pricetype"))) {
                    goodsPriceHistoryRecord.setLadPrice(Boolean.TRUE);
                } else {
                    goodsPriceHistoryRecord.setLadPrice(Boolean.FALSE);
                }
                goodsPriceHistoryRecords.add(goodsPriceHistoryRecord);
                // The record is added to the shared map. The price-audit pass then appends to
                // these same lists.
                priceMap.put(key, goodsPriceHistoryRecords);
            }
        }

    }
}
