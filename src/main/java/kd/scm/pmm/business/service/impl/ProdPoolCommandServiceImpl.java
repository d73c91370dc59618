/*
 * Turns confirmed product audit bills into changes on products, product pool rows and goods
 * monitoring logs. prodAuditCfm loads the audit bills as flat rows, one per entry and ladder
 * sub-entry. It first settles matching monitoring logs, then splits the rows by protocol presence,
 * biztype and entry result, and hands each group to a handler. Agreed rows have their products
 * audited; their pool rows are then created and pushed through save, submit and audit, or updated
 * and run through the "sold" operation. Disagreed rows get mall status BACKMODIFY, and other
 * agreed rows trigger the "download" operation. Audit rows and pool rows are matched by keys built
 * from the goods, protocol and protocol entry ids joined as strings.
 */
package kd.scm.pmm.business.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.enums.ProdEffectStatusEnum;
import kd.scm.malcore.enums.SaleStatusEnum;
import kd.scm.pmm.business.model.prodpool.LadderPrice;
import kd.scm.pmm.business.model.prodpool.ProdPool;
import kd.scm.pmm.business.service.ProdPoolCommandService;

public class ProdPoolCommandServiceImpl implements ProdPoolCommandService {

    /**
     * One static logger serves every method; the messages carry the method path so that each step
     * of one confirmation can be followed in the log.
     */
    private static Log log = LogFactory.getLog(ProdPoolCommandServiceImpl.class);

    /**
     * Entry point for a batch of audit bill ids. It reads every needed field in one query, sorts
     * the rows into five groups and runs only the handlers whose group is non-empty. An empty id
     * list gives an empty query result, so nothing is touched apart from the monitoring-log step,
     * which still runs.
     */
    @Override
    public void prodAuditCfm(List<Long> prodAuditId) {
        log.info("=====ProdPoolCommandServiceImpl.prodAuditCfm start=====");
        // The ids are logged as JSON before any work starts, so a failing batch can be replayed
        // from the log.
        log.info("ProdPoolCommandServiceImpl.prodAuditCfm prodAuditId:" + SerializationUtils.toJsonString(prodAuditId ));
        QFilter qFilter = new QFilter("id", "in", prodAuditId);
        // The query selects fields from both entryentity and its subentryentity, so the result
        // holds one flat row per ladder-price line. A bill with two goods, each with three ladder
        // lines, yields six rows, and every handler must merge rows that share a goods. The
        // aliases given here ("goods", "protocolid", "protocolentry", "ladprice" and so on) are
        // the names that every later method reads.
        DynamicObjectCollection prodAuditDynColl = QueryServiceHelper.query("pmm_prodaudit", "origin,id,billno,protocolid.id protocolid,protocolid.effectdate effectdate,protocolid.invaliddate invaliddate,protocolid.protocolstatus protocolstatus,biztype,entryentity.goods.id goods,entryentity.goods.taxrateid taxrateid,entryentity.goods.taxprice,entryentity.goods.taxrate taxrate,entryentity.goods.name goodsname,entryentity.note note,entryentity.taxprice taxprice,entryentity.price price,entryentity.entryresult entryresult,org,entryentity.srcbillid srcbillid,entryentity.srcbilltype srcbilltype,entryentity.unit.id unit,entryentity.protocolentry.purplanid purplan,entryentity.protocolentry.id protocolentry,entryentity.priceeffectdate priceeffectdate,entryentity.priceinvaliddate priceinvaliddate,entryentity.subentryentity.qtyfrom qtyfrom,entryentity.subentryentity.qtyto qtyto,entryentity.subentryentity.ladprice ladprice,entryentity.minorderqty minorderqty,entryentity.leadtime leadtime,creator,createtime,cfmdate,cfm",new QFilter[]{qFilter});

        log.info("ProdPoolCommandServiceImpl.prodAuditCfm prodAuditDynColl.size():" + prodAuditDynColl.size());
        //无协议同意接单
        List<DynamicObject> noProtocolProdAuditDynList = new ArrayList<>(prodAuditDynColl.size());
        //有协议同意接单
        List<DynamicObject> protocolProdAuditDynList = new ArrayList<>(prodAuditDynColl.size());
        //无协议不同意接单
        List<DynamicObject> noProtocolProdDisagreeAuditDynList = new ArrayList<>(prodAuditDynColl.size());
        //有协议不同意接单
        List<DynamicObject> protocolProdDisagreeAuditDynList = new ArrayList<>(prodAuditDynColl.size());
        //供应商从商城下载商品的接单
        List<DynamicObject> downloadAgreeAuditDynList = new ArrayList<>(prodAuditDynColl.size());

        // Each row lands in at most one list. With biztype "1", a protocol id of 0 gives the
        // no-protocol lists and any other id gives the protocol lists, split by whether
        // entryresult is "1". For any other biztype, only rows with entryresult "1" are kept, in
        // the download list. For example, protocolid 0, biztype "2" and entryresult "1" goes to
        // downloadAgreeAuditDynList, while the same row with entryresult "0" is dropped.
        for (DynamicObject prodAuditDyn : prodAuditDynColl) {
            // getLong gives 0 when the bill has no protocol, which is what the branch tests below
            // rely on.
            long protocolId = prodAuditDyn.getLong("protocolid");
            String biztype = prodAuditDyn.getString("biztype");
            String entryresult = prodAuditDyn.getString("entryresult");
            if (protocolId == 0 && "1".equals(biztype)){
                if ("1".equals(entryresult)){
                    noProtocolProdAuditDynList.add(prodAuditDyn);
                } else {
                    noProtocolProdDisagreeAuditDynList.add(prodAuditDyn);
                }
            } else if (protocolId != 0 && "1".equals(biztype)) {
                if ("1".equals(entryresult)){
                    protocolProdAuditDynList.add(prodAuditDyn);
                } else {
                    protocolProdDisagreeAuditDynList.add(prodAuditDyn);
                }
            } else {
                if ("1".equals(entryresult)){
                    downloadAgreeAuditDynList.add(prodAuditDyn);
                }
            }
        }

        // 1. 处理商品监控日志状态
        dealGoodsRuleLogStatus(prodAuditDynColl);
        // 2. 处理确认接单
        if (!noProtocolProdAuditDynList.isEmpty()){
            // The handlers run in a fixed order: agreed no-protocol, agreed protocol, the two
            // disagreement groups, then downloads. An exception thrown by an earlier handler, such
            // as the KDBizException from auditProdPool, stops every handler after it.
            uploadNoProtocolProd(noProtocolProdAuditDynList);
        }
        if (!protocolProdAuditDynList.isEmpty()){
            uploadProtocolProd(protocolProdAuditDynList);
        }
        if (!noProtocolProdDisagreeAuditDynList.isEmpty()){
            disagreeNoProtocolProd(noProtocolProdDisagreeAuditDynList);
        }
        if (!protocolProdDisagreeAuditDynList.isEmpty()){
            disagreeProtocolProd(protocolProdDisagreeAuditDynList);
        }
        if (!downloadAgreeAuditDynList.isEmpty()){
            downloadAgreeHandle(downloadAgreeAuditDynList);
        }
    }

    /**
     * 处理商品监控日志状态
     */
    private void dealGoodsRuleLogStatus(DynamicObjectCollection prodAuditDynColl) {
        // Only rows with entryresult "1" are considered. A row that comes from a monitoring log
        // (srcbilltype pmm_goodsrulelog with a source id) marks that log by id. Any other row
        // marks logs by a key of goods id, protocol id and protocol entry id. The two sets and two
        // maps collected here are the whole input of dealGoodsRulelog.
        Set<Long> goodsIds = new HashSet<>(16);
        Map<String, String> goodsMap = new HashMap<>(16);
        Map<String, String> goodsbizTypeMap = new HashMap<>(16);
        Set<Long> goodsRuleLogIds = new HashSet<>(16);
        Set<Long> goodsRuleLogDownIds = new HashSet<>(16);
        for (DynamicObject prodAuditDyn : prodAuditDynColl) {
            String biztype = prodAuditDyn.getString("biztype");
            String entryresult = prodAuditDyn.getString("entryresult");
            String srcBillId = prodAuditDyn.getString("srcbillid");
            String goodsId = prodAuditDyn.getString("goods");
            String srcBillType = prodAuditDyn.getString("srcbilltype");
            String protocolId = prodAuditDyn.getString("protocolid");
            // Empty protocol and entry ids become "0" so that the key matches the one
            // dealGoodsRulelog builds from the pool row, which applies the same fallback. For
            // goods 100 with no protocol and no entry, the key is "10000" on both sides.
            if (StringUtils.isEmpty(protocolId)) {
                protocolId = "0";
            }
            String protocolEntry = prodAuditDyn.getString("protocolentry");
            if (StringUtils.isEmpty(protocolEntry)) {
                protocolEntry = "0";
            }
            if ("1".equals(entryresult)){
                if ("pmm_goodsrulelog".equals(srcBillType) && !StringUtils.isEmpty(srcBillId)) {
                    //来源商城 监控预警
                    goodsRuleLogIds.add(Long.parseLong(srcBillId));
                    // A log row with biztype "2" is also put in the download set, so its log later
                    // gets result "2" as well as its status change.
                    if ("2".equals(biztype)) {
                        //从商城下载 即主动从商城下载
                        goodsRuleLogDownIds.add(Long.parseLong(srcBillId));
                    }
                } else {
                    if (!StringUtils.isEmpty(goodsId)) {
                        // Long.parseLong needs a numeric goods id here; the empty check above
                        // keeps blank ids out of both the set and the maps.
                        goodsIds.add(Long.parseLong(goodsId));
                        // goodsMap and goodsbizTypeMap share the same key. When two rows produce
                        // one key, the later row's biztype wins.
                        goodsMap.put(goodsId + protocolId + protocolEntry, goodsId);
                        goodsbizTypeMap.put(goodsId + protocolId + protocolEntry, biztype);
                    }
                }
            }
        }
        dealGoodsRulelog(goodsIds, goodsRuleLogIds, goodsRuleLogDownIds, goodsMap, goodsbizTypeMap);
    }

    /**
     * Loads only logs whose dealstatus is "A", picked either by goods id or by log id, and updates
     * them in place. Logs reached by id and logs reached by goods key take different branches
     * below, and every loaded log is saved once at the end.
     */
    private void dealGoodsRulelog(Set<Long> goodsIds, Set<Long> goodsRuleLogIds,
                                  Set<Long> goodsRuleLogDownIds, Map<String, String> goodsMap,
                                  Map<String, String> goodsbizTypeMap) {
        // The goods filter and the id filter are joined with or, and the dealstatus condition is
        // then added with and. An empty set on one side leaves only the other side to match.
        QFilter qFilter = new QFilter("goodsid", "in", goodsIds);
        qFilter.or(new QFilter("id", "in", goodsRuleLogIds));
        QFilter dealStatusQFilter = new QFilter("dealstatus", "=", "A");
        qFilter.and(dealStatusQFilter);
        DynamicObject[] pmm_goodsrulelogs = BusinessDataServiceHelper.load("pmm_goodsrulelog", "remark,result,goodsid,dealstatus,id,goodspool.protocol.id,goodspool.protocolentry.id", qFilter.toArray());
        // 来源：监控预警/商城
        for (DynamicObject info : pmm_goodsrulelogs) {
            long id = info.getLong("id");
            String goodsid = info.getString("goodsid");
            // A log named directly by an audit row gets status "B". Its remark is left as it was.
            if (goodsRuleLogIds.contains(id)) {
                info.set("dealstatus", "B");
                if (goodsRuleLogDownIds.contains(id)) {
                    //商城触发返回2
                    info.set("result", "2");
                }
            } else {
                // For logs found by goods, the key is rebuilt from the log's own pool protocol and
                // entry, with the same "0" fallback as dealGoodsRuleLogStatus. Only a log whose
                // pool points at the same protocol and entry as an agreed audit row is changed.
                String protocolId = info.getString("goodspool.protocol.id");
                if (StringUtils.isEmpty(protocolId)) {
                    protocolId = "0";
                }
                String protocolEntry = info.getString("goodspool.protocolentry.id");
                if (StringUtils.isEmpty(protocolEntry)) {
                    protocolEntry = "0";
                }
                String key = goodsid + protocolId + protocolEntry;
                // goodsMap stores the goods id as its value, so this comparison checks the goods
                // part of the key again against the log's goodsid.
                if (goodsMap.containsKey(key) && goodsid.equals(goodsMap.get(key))) {
                    info.set("dealstatus", "C");
                    String bizType = goodsbizTypeMap.get(key);
                    String msg = ResManager.loadKDString("因商城端发起商品下架，作废监控日志","ProdPoolCommandServiceImpl_0",
                            "scm-pmm-opplugin");
                    // The remark text is picked by the biztype kept for the key: "1" gives the
                    // second message, and any other value keeps the first.
                    if ("1".equals(bizType)) {
                        msg = ResManager.loadKDString("因商品相关信息调整，未达到阈值/生成新的监控日志，作废监控日志","ProdPoolCommandServiceImpl_1",
                                "scm-pmm-opplugin");
                    }
                    info.set("remark",msg);
                }
            }
        }
        // Every loaded log is saved, including those no branch changed; the length check skips the
        // call when nothing matched.
        if (pmm_goodsrulelogs.length > 0) {
            SaveServiceHelper.save(pmm_goodsrulelogs);
        }
    }

    /**
     * 无协议商品不同意接单处理
     *
     * @param prodAuditDynColl
     */
    private void disagreeNoProtocolProd(List<DynamicObject> prodAuditDynColl) {
        // Every pool row for the listed goods is set back to BACKMODIFY, whatever protocol it
        // carries, and so is the product itself. Both arrays are saved through
        // SRMStoreDataTraceHelper, which, as the nearby comment says, also records a history
        // trace.
        List<Long> prodIds = new ArrayList<>(prodAuditDynColl.size());
        prodAuditDynColl.forEach(prodAuditDyn -> prodIds.add(prodAuditDyn.getLong("goods")));
        QFilter qFilter = new QFilter("goods", "in", prodIds);
        DynamicObject[] prodPools = BusinessDataServiceHelper.load("pmm_prodpool", "mallstatus", qFilter.toArray());
        QFilter prodIdQFilter = new QFilter("id", "in", prodIds);
        // Products are looked up by their own id, while pool rows were looked up by their goods
        // reference, so the same id list serves both loads.
        DynamicObject[] goodsDynArray = BusinessDataServiceHelper.load("pmm_prodmanage", "mallstatus", prodIdQFilter.toArray());
        for (DynamicObject prodPool : prodPools) {
            prodPool.set("mallstatus", MallStatusEnum.BACKMODIFY.getVal());
        }
        for (DynamicObject goods : goodsDynArray) {
            goods.set("mallstatus", MallStatusEnum.BACKMODIFY.getVal());
        }
        SRMStoreDataTraceHelper.saveStoreData(prodPools);
        SRMStoreDataTraceHelper.saveStoreData(goodsDynArray);
    }

    /**
     * 有协议商品不同意接单处理
     * @param prodAuditDynColl
     */
    private void disagreeProtocolProd(List<DynamicObject> prodAuditDynColl) {
        // The load below filters goods and protocols as two independent sets. Pool rows for
        // goods/protocol pairs that no audit row names can therefore come back, and the two maps
        // built next narrow the result to exact goods, protocol and entry matches.
        Set<Long> prodIdSet = new HashSet<>(prodAuditDynColl.size());
        Set<Long> protocolIdSet = new HashSet<>(prodAuditDynColl.size());
        for (DynamicObject entry : prodAuditDynColl) {
            prodIdSet.add(entry.getLong("goods"));
            protocolIdSet.add(entry.getLong("protocolid"));
        }
        log.info("ProdPoolCommandServiceImpl.prodAuditCfm.disagreeProtocolProd protocolIdSet:" + SerializationUtils.toJsonString(protocolIdSet));
        log.info("ProdPoolCommandServiceImpl.prodAuditCfm.disagreeProtocolProd prodIdSet:" + SerializationUtils.toJsonString(prodIdSet));

        QFilter prodPoolQFilter = new QFilter("goods", "in", prodIdSet);
        prodPoolQFilter.and(new QFilter("protocol", "in", protocolIdSet));
        // "id,goods," is put before the shared field list so that goods_id and the protocol fields
        // can be read from each loaded row.
        DynamicObject[] prodPoolDynColl = BusinessDataServiceHelper.load("pmm_prodpool","id,goods," + getProperties(), prodPoolQFilter.toArray());
        Map<Long, Set<String>> goodsAndProtocolMap = new HashMap<>(prodAuditDynColl.size());
        Map<String, DynamicObject> protocolIdAndProdPoolDynMap = new HashMap<>(prodPoolDynColl.length);
        List<DynamicObject> prodPoolDynUpdateList = new ArrayList<>(prodPoolDynColl.length);
        for (DynamicObject prodPoolDyn : prodPoolDynColl) {
            long goodsId = prodPoolDyn.getLong("goods_id");
            // The map key joins goods id, protocol id and entry id. For goods 5, protocol 7 and
            // entry 9 it is "579", and the per-goods set gets "79". Both forms must be built the
            // same way as the lookups further down.
            protocolIdAndProdPoolDynMap.put(prodPoolDyn.getString("goods_id") + prodPoolDyn.getLong("protocol_id") + prodPoolDyn.getString("protocolentry_id"), prodPoolDyn);
            Set<String> protocolSet = goodsAndProtocolMap.computeIfAbsent(goodsId, s -> new HashSet<>());
            protocolSet.add(prodPoolDyn.getString("protocol_id") + prodPoolDyn.getString("protocolentry_id"));
        }

        for (DynamicObject entry : prodAuditDynColl) {
            long goods = entry.getLong("goods");
            // Rows with no goods (id 0) cannot match a pool row and are skipped.
            if (goods == 0L) {
                continue;
            }
            // The set check makes sure the map lookup on the next line finds a row. Only those
            // matched rows are changed and saved, and all other loaded pool rows are left alone.
            if (goodsAndProtocolMap.get(goods) != null && goodsAndProtocolMap.get(goods).contains(entry.getString("protocolid") + entry.getString("protocolentry"))) {
                DynamicObject prodPoolDyn = protocolIdAndProdPoolDynMap.get(entry.getString("goods") + entry.getString("protocolid") + entry.getString("protocolentry"));
                prodPoolDyn.set("mallstatus", MallStatusEnum.BACKMODIFY.getVal());
                prodPoolDynUpdateList.add(prodPoolDyn);
            }
        }
        // 保存并记录履历
        SRMStoreDataTraceHelper.saveStoreData(prodPoolDynUpdateList.toArray(new DynamicObject[0]));
    }

    /**
     * 上架无协议的商品
     *
     * @param prodAuditDynColl
     */
    private void uploadNoProtocolProd(List<DynamicObject> prodAuditDynColl) {
        // Products are audited first. The flat rows are then folded into one ProdPool per goods,
        // whose values are copied onto the product and its pool rows. The first row seen for a
        // goods gives the prices and price dates. Every row may add a ladder line, and the audit
        // org, minimum order quantity and lead time are overwritten by each row, so the last row
        // for a goods decides them.
        Set<Long> prodIdSet = new HashSet<>(prodAuditDynColl.size());
        for (DynamicObject entry : prodAuditDynColl) {
            prodIdSet.add(entry.getLong("goods"));
        }
        // 商品审核
        auditProd(prodIdSet);
        Map<Long, ProdPool> prodIdAndProdPoolMap = new HashMap<>(prodAuditDynColl.size());
        Set<Long> goodsIds = new HashSet<>(16);
        for(DynamicObject entry : prodAuditDynColl) {
            goodsIds.add(entry.getLong("goods"));
        }
        QFilter prodQFilter = new QFilter("goods.id", "in", goodsIds);
        QueryServiceHelper.query("pmm_prodpool", "goods.id,id,taxprice,protocol,protocolentry", prodQFilter.toArray());
        for (DynamicObject entry : prodAuditDynColl) {
            long goods = entry.getLong("goods");
            ProdPool prodPool = null;
            // A goods seen before reuses its ProdPool, so its ladder lines from several rows build
            // up in one list.
            if(null != prodIdAndProdPoolMap.get(goods)) {
                prodPool = prodIdAndProdPoolMap.get(goods);
            } else {
                prodPool = new ProdPool();
                prodPool.setProductId(entry.getLong("goods"));
                prodPool.setTaxPrice(entry.getBigDecimal("taxprice"));
                prodPool.setPrice(entry.getBigDecimal("price"));
                prodPool.setEffectDate(entry.getDate("priceeffectdate"));
                prodPool.setInvalidDate(entry.getDate("priceinvaliddate"));
            }

            prodPool.setAuditOrgID(entry.getLong("org"));
            // Only a ladder price above zero counts as a ladder line. A row whose ladprice is 0
            // adds nothing, and the pool keeps whatever lines it already had.
            if (entry.getBigDecimal("ladprice").compareTo(BigDecimal.ZERO) > 0) {
                LadderPrice ladderPrice = new LadderPrice();
                ladderPrice.setLadprice(entry.getBigDecimal("ladprice"));
                ladderPrice.setQtyfrom(entry.getBigDecimal("qtyfrom"));
                ladderPrice.setQtyto(entry.getBigDecimal("qtyto"));
                if(prodPool.getLadderPrices() == null) {
                    // 1024 is only the starting capacity of the list and does not limit how many
                    // ladder lines it can hold.
                    List<LadderPrice> ladderPrices = new ArrayList<>(1024);
                    ladderPrices.add(ladderPrice);
                    prodPool.setLadderPrices(ladderPrices);
                } else {
                    prodPool.getLadderPrices().add(ladderPrice);
                }
            }
            prodPool.setMinOrderQty(entry.getBigDecimal("minorderqty"));
            prodPool.setLeadtime(entry.getInt("leadtime"));
            // The pool is put back on every row; after the first row for a goods this replaces the
            // entry with the same object.
            prodIdAndProdPoolMap.put(entry.getLong("goods"), prodPool);
        }

         // 1. 更新商品及商品池信息
        QFilter qFilter = new QFilter("id", "in", prodIdAndProdPoolMap.keySet());
        String prodSelectFields = DynamicObjectUtil.getSelectfields("pmm_prodmanage", false);
        // Products are loaded with all their own fields plus each protocol entry's pool and
        // protocol. updateNoProtocolProdPool needs these to find which pool rows to update.
        DynamicObject[] prodDynArray = BusinessDataServiceHelper.load("pmm_prodmanage", prodSelectFields + ",protocolentry.prodpool,protocolentry.protocol", new QFilter[] { qFilter });
        updateNoProtocolProdPool(prodDynArray, prodIdAndProdPoolMap);
    }


    /**
     * 处理有协议的商品
     *
     * @param prodAuditDynColl
     */
    private void uploadProtocolProd(List<DynamicObject> prodAuditDynColl) {
        // Products are audited, then each flat row is checked against the existing pool rows for
        // its goods, protocol and entry. A match updates that pool row, and its ladder lines are
        // gathered in protocolId_LadderMap to be written later. Rows without a match build a new
        // ProdPool from the protocol's data, which is created, saved, submitted and audited. The
        // updated rows get fresh price entries and then go through the "sold" operation.
        Set<Long> prodIdSet = new HashSet<>(prodAuditDynColl.size());
        Set<Long> protocolIdSet = new HashSet<>(prodAuditDynColl.size());
        for (DynamicObject entry : prodAuditDynColl) {
            prodIdSet.add(entry.getLong("goods"));
            protocolIdSet.add(entry.getLong("protocolid"));
        }
        // 商品审核
        auditProd(prodIdSet);
        QFilter prodPoolQFilter = new QFilter("goods", "in", prodIdSet);
        prodPoolQFilter.and(new QFilter("protocol", "in", protocolIdSet));
        // As in the disagreement path, goods and protocol are filtered independently, so the loop
        // below indexes the result by the exact goods/protocol/entry combination.
        DynamicObject[] prodPoolDynColl = BusinessDataServiceHelper.load("pmm_prodpool", getProperties(), prodPoolQFilter.toArray());
        Map<Long, Set<String>> goodsAndProtocolMap = new HashMap<>(prodAuditDynColl.size());
        Map<String, DynamicObject> protocolIdAndProdPoolDynMap = new HashMap<>(prodPoolDynColl.length);
        Map<String, List<LadderPrice>> protocolId_LadderMap = new HashMap<>(prodPoolDynColl.length);
        List<DynamicObject> prodPoolDynUpdateList = new ArrayList<>(prodPoolDynColl.length);
        for (DynamicObject prodPoolDyn : prodPoolDynColl) {
            long goodsId = prodPoolDyn.getLong("goods_id");
            long protocolId = prodPoolDyn.getLong("protocol_id");
            // A pool row without a protocol entry is indexed with entry 0. An audit row without an
            // entry also reads as 0, so the two still meet.
            long protocolentryId = 0;
            if (null != prodPoolDyn.get("protocolentry")) {
                protocolentryId = prodPoolDyn.getLong("protocolentry_id");
            }
            // The key has no separator and must be built the same way as the row key and the key
            // in setProtocolPoolInfoAndLadderPrice. The set below uses "_" and is only checked
            // against the protocolId + "_" + protocolentryId form.
            protocolIdAndProdPoolDynMap.put(prodPoolDyn.getString("goods_id") + prodPoolDyn.getLong("protocol_id") + protocolentryId , prodPoolDyn);
            Set<String> protocolSet = goodsAndProtocolMap.computeIfAbsent(goodsId, s -> new HashSet<>());
            protocolSet.add(protocolId + "_" + protocolentryId);
        }
        log.info("ProdPoolCommandServiceImpl.prodAuditCfm goodsAndProtocolMap:"  + goodsAndProtocolMap.size());
        log.info("ProdPoolCommandServiceImpl.prodAuditCfm protocolIdAndProdPoolDynMap:"  + protocolIdAndProdPoolDynMap.size());
        // Protocol data is only used for rows that need a new pool, but it is loaded for every
        // protocol in the batch before the loop.
        Map<Long, Map<String, Object>> protocolDataMap = getProtocolDataMap(protocolIdSet);
        log.info("ProdPoolCommandServiceImpl.prodAuditCfm protocolDataMap:"  + SerializationUtils.toJsonString(protocolDataMap));
        Map<String, ProdPool> prodIdAndProdPoolMap = new HashMap<>(prodAuditDynColl.size());
        Set<ProdPool> prodPools = new HashSet<>(prodAuditDynColl.size());
        // uniqueKeys holds the keys whose pool row has already been filled and queued for update,
        // so one pool row is never added twice to prodPoolDynUpdateList.
        Set<String> uniqueKeys = new HashSet<>(1024);
        for (DynamicObject entry : prodAuditDynColl) {
            long goods = entry.getLong("goods");
            long protocolId = entry.getLong("protocolid");
            long protocolentryId = entry.getLong("protocolentry");
            if (goods == 0L) {
                continue;
            }
            ProdPool prodPool = new ProdPool();
            // The string key joins the goods, protocol and entry ids as returned by the query. For
            // goods 5, protocol 7 and entry 9 it is "579", the same form as
            // protocolIdAndProdPoolDynMap.
            String key = entry.getString("goods") + entry.getString("protocolid") + entry.getString("protocolentry");
            // The match test uses the "_" form, while the key built above has no separator.
            if (goodsAndProtocolMap.get(goods) != null && goodsAndProtocolMap.get(goods).contains(protocolId + "_" + protocolentryId)) {

                // The ladder list for a key is reused across rows. Three rows of one entry with
                // ladder prices 10, 9 and 8 end up as one list of three lines under one key.
                List<LadderPrice> ladderPrices = new ArrayList<>(1024);
                if (null != protocolId_LadderMap.get(key)) {
                    ladderPrices = protocolId_LadderMap.get(key);
                }
                if (entry.getBigDecimal("ladprice").compareTo(BigDecimal.ZERO) > 0) {
                    LadderPrice ladderPrice = new LadderPrice();
                    ladderPrice.setLadprice(entry.getBigDecimal("ladprice"));
                    ladderPrice.setQtyfrom(entry.getBigDecimal("qtyfrom"));
                    ladderPrice.setQtyto(entry.getBigDecimal("qtyto"));
                    ladderPrices.add(ladderPrice);
                    protocolId_LadderMap.put(key, ladderPrices);
                }
                // After the first row for a key, later rows only add their ladder line here and
                // skip the field copy below.
                if (null != prodIdAndProdPoolMap.get(key)) {
                    continue;
                }
                DynamicObject prodPoolDyn = protocolIdAndProdPoolDynMap.get(key);
                if (uniqueKeys.contains(key)) {
                    continue;
                }
                // The first matching row copies tax price, tax rate, unit, price and price dates
                // onto the existing pool row. The audit org is taken from the audit row's org.
                setProtocolPoolInfo(prodPoolDyn, entry);
                prodPoolDyn.set("minorderqty", entry.getBigDecimal("minorderqty"));
                prodPoolDyn.set("leadtime", entry.getInt("leadtime"));
                prodPoolDyn.set("auditorg_id", entry.getLong("org"));

                prodPool.setAuditOrgID(entry.getLong("org"));
                prodPool.setInvalidDate(entry.getDate("priceinvaliddate"));
                prodPool.setEffectDate(entry.getDate("priceeffectdate"));
                // One status value, worked out by ProdPool from the effect and invalid dates set
                // just above, is written to both mallstatus and effectstatus.
                String statusByEffectDate = prodPool.getStatusByEffectDate();
                prodPoolDyn.set("mallstatus", statusByEffectDate);
                prodPoolDyn.set("effectstatus", statusByEffectDate);
                prodPoolDynUpdateList.add(prodPoolDyn);
                uniqueKeys.add(key);
            } else {
                // For a row without a pool, the minimum order quantity, lead time and org are set
                // on a fresh object. If the key was seen before, the cached pool replaces that
                // object and these values are dropped. For a new pool, setNoProtocolInfo then
                // replaces the audit org with the protocol's org.
                Map<String, Object> protocolData = protocolDataMap.get(protocolId);
                prodPool.setMinOrderQty(entry.getBigDecimal("minorderqty"));
                prodPool.setLeadtime(entry.getInt("leadtime"));
                prodPool.setAuditOrgID(entry.getLong("org"));
                if (null != prodIdAndProdPoolMap.get(key)) {
                    prodPool = prodIdAndProdPoolMap.get(key);
                } else {
                    setNoProtocolInfo(entry, protocolData, goods, prodPool, protocolId);
                    // Only a pool built for the first time is added to prodPools, so each
                    // unmatched key gives one new pool row.
                    prodPools.add(prodPool);
                }
                if (entry.getBigDecimal("ladprice").compareTo(BigDecimal.ZERO) > 0) {
                    LadderPrice ladderPrice = new LadderPrice();
                    ladderPrice.setLadprice(entry.getBigDecimal("ladprice"));
                    ladderPrice.setQtyfrom(entry.getBigDecimal("qtyfrom"));
                    ladderPrice.setQtyto(entry.getBigDecimal("qtyto"));
                    if (prodPool.getLadderPrices() == null) {
                        List<LadderPrice> ladderPrices = new ArrayList<>(1024);
                        ladderPrices.add(ladderPrice);
                        prodPool.setLadderPrices(ladderPrices);
                    } else {
                        prodPool.getLadderPrices().add(ladderPrice);
                    }
                }

            }
            // Both branches store their ProdPool under the key, which is how the checks above tell
            // a repeated row from a first one.
            prodIdAndProdPoolMap.put(key, prodPool);
        }
        log.info("ProdPoolCommandServiceImpl.prodAuditCfm prodPools:"  + SerializationUtils.toJsonString(prodPools));
        // 1.处理协议商品池
        List<DynamicObject> prodPoolDynList = addNewProdPoolByProtocol(prodPools);
        // 2. 审核商品池
        auditProdPool(prodPoolDynList);
        // 3.更新协议商品池
        setProtocolPoolInfoAndLadderPrice(prodPoolDynUpdateList, protocolId_LadderMap, protocolId_LadderMap);
        // The price entries written by setProtocolPoolInfoAndLadderPrice exist only on these
        // in-memory rows, so they must be set before the rows are handed to the "sold" operation.
        prodPoolSoldOp(prodPoolDynUpdateList.toArray(new DynamicObject[0]));
    }

    /**
     * Rebuilds the ladder price entries of each updated pool row from the collected ladder lines.
     * The key is built from the row's goods, protocol and entry objects, with "0" when there is no
     * entry. Rows with ladder lines get them sorted by qtyfrom and pricetype "B". Rows with none,
     * or with no key in the map, get empty entries and pricetype "A". Rows missing goods or
     * protocol are left as they are.
     */
    private void setProtocolPoolInfoAndLadderPrice(List<DynamicObject> prodPoolDynUpdateList,Map<String, List<LadderPrice>> protocolId_ladderMap,
                                                   Map<String, List<LadderPrice>> protocolId_LadderMap) {
        for (DynamicObject info : prodPoolDynUpdateList) {
            DynamicObject goods = info.getDynamicObject("goods");
            DynamicObject protocol = info.getDynamicObject("protocol");
            String protocolentryId = "0";
            DynamicObject protocolentry = info.getDynamicObject("protocolentry");
            if (null != protocolentry) {
                 protocolentryId = protocolentry.getString("id");
            }
            if (null != goods && null != protocol) {
                String key = goods.getString("id") + protocol.getString("id") + protocolentryId;
                if (null != protocolId_LadderMap.get(key)) {
                    List<LadderPrice> ladderPrices = protocolId_LadderMap.get(key);
                    DynamicObjectCollection priceentry = info.getDynamicObjectCollection("priceentry");
                    // The existing entries are cleared first, so the row ends up holding only the
                    // lines from this confirmation.
                    priceentry.clear();
                    if (ladderPrices == null  || ladderPrices.size() == 0) {
                        info.set("priceentry", priceentry);
                        info.set("pricetype", "A");
                    } else {
                        // Sorting by qtyfrom gives ascending quantity bands: lines with qtyfrom 10
                        // and 1 are written as 1 then 10.
                        ladderPrices = ladderPrices.stream()
                                .sorted(Comparator.comparing(LadderPrice::getQtyfrom))
                                .collect(Collectors.toList());
                        for (LadderPrice price : ladderPrices) {
                            DynamicObject priceEntry = priceentry.addNew();
                            priceEntry.set("qtyfrom", price.getQtyfrom());
                            priceEntry.set("qtyto", price.getQtyto());
                            priceEntry.set("ladprice", price.getLadprice());
                        }
                        info.set("pricetype", "B");
                    }

                } else {
                    DynamicObjectCollection priceentry = info.getDynamicObjectCollection("priceentry");
                    priceentry.clear();
                    info.set("priceentry", priceentry);
                    info.set("pricetype", "A");
                }
            }
        }
    }

    /**
     * Copies the raw values of the audit row onto a pool row. For taxrateid and unit these are the
     * ids the query selected, not loaded objects.
     */
    private  void setProtocolPoolInfo(DynamicObject prodPoolDyn, DynamicObject entry) {
        prodPoolDyn.set("taxprice", entry.get("taxprice"));
        prodPoolDyn.set("taxrateid", entry.get("taxrateid"));
        prodPoolDyn.set("taxrate", entry.get("taxrate"));
        prodPoolDyn.set("unit", entry.get("unit"));
        prodPoolDyn.set("price", entry.get("price"));
        prodPoolDyn.set("priceeffectdate", entry.get("priceeffectdate"));
        prodPoolDyn.set("priceinvaliddate", entry.get("priceinvaliddate"));
    }

    /**
     * Fills a new ProdPool from the audit row and the protocol's data map. The create and audit
     * orgs both come from the protocol's org, and the platform is fixed to "1". The visible-org
     * list depends on the protocol. When "entryOrg" is present (only for protocols marked
     * differentarea) the list for this row's protocol entry is used, and an entry id of 0 leaves
     * the list unset. Otherwise the protocol's orgIdList is used, which is empty when the
     * protocol's isgoodvisible is true.
     */
    private void  setNoProtocolInfo(DynamicObject entry, Map<String, Object> protocolData, long goods, ProdPool prodPool,long protocolId) {
        prodPool.setTaxPrice(entry.getBigDecimal("taxprice"));
        prodPool.setTaxRateID(entry.getLong("taxrateid"));
        prodPool.setTaxRate(entry.getBigDecimal("taxrate"));
        prodPool.setPrice(entry.getBigDecimal("price"));
        prodPool.setCreateOrgID((Long)protocolData.get("auditOrgID"));
        prodPool.setAuditOrgID((Long)protocolData.get("auditOrgID"));
        prodPool.setPlatform("1");
        prodPool.setProtocolEntryID(entry.getLong("protocolentry"));
        prodPool.setUnit(entry.getLong("unit"));
        prodPool.setName(entry.getString("goodsname"));
        prodPool.setProductId(goods);
        prodPool.setEffectDate(entry.getDate("priceeffectdate"));
        prodPool.setInvalidDate(entry.getDate("priceinvaliddate"));
        prodPool.setCentralPurType((String)protocolData.get("purMode"));
        prodPool.setIsGoodVisible((Boolean)protocolData.get("isGoodVisible"));
        prodPool.setProtocolId(protocolId);
        prodPool.setPurPlanId(entry.getLong("purplan"));
        if (null != protocolData.get("entryOrg")) {
            Map<Long, List<Long>> entryOrgs = (Map<Long, List<Long>>)protocolData.get("entryOrg");
            Long protocolEntryId = 0L;
            // The protocol entry can be an object or a plain id depending on how the row was read,
            // and both forms give the same numeric id.
            if (entry.get("protocolentry") instanceof DynamicObject) {
                protocolEntryId = entry.getDynamicObject("protocolentry").getLong("id");
            } else {
                protocolEntryId = entry.getLong("protocolentry");
            }
            if (protocolEntryId != 0) {
                prodPool.setOrgIdList(entryOrgs.get(protocolEntryId));
            }
        }  else {
            prodPool.setOrgIdList((List<Long>)protocolData.get("orgIdList"));
        }
        prodPool.setProtocolStatus((String) protocolData.get("protocolStatus"));
    }

    /**
     * 下载或者批量同步 临时状态的商品 同意接单
     * @param prodAuditDynColl
     */
    private void downloadAgreeHandle(List<DynamicObject> prodAuditDynColl) {
        // Handles agreed rows that are neither biztype "1" path. Pool ids are collected only where
        // the pool's goods, protocol and entry match an audit row exactly, and the goods with
        // protocol id 0 are also sent to the product download.
        List<Long> noProtocolProdIds = new ArrayList<>(prodAuditDynColl.size());
        List<Long> goodsIds = new ArrayList<>(prodAuditDynColl.size());
        List<Long> protocolIds = new ArrayList<>(prodAuditDynColl.size());
        Set<String> goodsAndProtocolIds = new HashSet<>(prodAuditDynColl.size());
        for(DynamicObject prodAudit : prodAuditDynColl) {
            goodsIds.add(prodAudit.getLong("goods"));
            protocolIds.add(prodAudit.getLong("protocolid"));
            if(0 == prodAudit.getLong("protocolid")) {
                noProtocolProdIds.add(prodAudit.getLong("goods"));
            }
            long protocolentryId = 0;
            // A missing protocol entry counts as 0, so the key has the same three parts as the one
            // read from the pool query.
            if (null != prodAudit.get("protocolentry")) {
                protocolentryId = prodAudit.getLong("protocolentry");
            }
            goodsAndProtocolIds.add(prodAudit.getString("goods") + prodAudit.getString("protocolid") + protocolentryId );
        }
        QFilter prodPoolQFilter =  new QFilter("goods", "in", goodsIds);
        prodPoolQFilter.and(new QFilter("protocol", "in", protocolIds));
        DynamicObjectCollection prodPoolDynColl = QueryServiceHelper.query("pmm_prodpool","id,goods,protocol,protocolentry", prodPoolQFilter.toArray());
        List<Long> prodPoolIds = new ArrayList<>(prodPoolDynColl.size());
        for(DynamicObject prodPool : prodPoolDynColl) {
            // The query filters goods and protocols as separate lists. This exact-key check keeps
            // only pool rows that an audit row names.
            if(goodsAndProtocolIds.contains(prodPool.getString("goods") + prodPool.getString("protocol") + prodPool.getString("protocolentry"))) {
                prodPoolIds.add(prodPool.getLong("id"));
            }
        }
         downloadProdPool(noProtocolProdIds, prodPoolIds);
    }


    /**
     * 商品池下载
     *
     * @param noProtocolProdIds
     * @param prodPoolIds
     */
    private void downloadProdPool(List<Long> noProtocolProdIds, List<Long> prodPoolIds) {
        // Runs the "download" operation on the pool ids and then, if there are any, on the
        // no-protocol product ids. Both use the same options: permission check on, strict mode
        // off, messages hidden. A failed result is passed to CommonUtil.check; a successful one is
        // not checked further.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("isshowmessage", String.valueOf(false));
        OperationResult operationResult = OperationServiceHelper.executeOperate("download", "pmm_prodpool",
                prodPoolIds.toArray(new Object[]{}), option);
        if (!operationResult.isSuccess()) {
            CommonUtil.check(operationResult);
        }
        if (!noProtocolProdIds.isEmpty()) {
            OperationResult noProtocolOperationResult = OperationServiceHelper.executeOperate("download", "pmm_prodmanage",
                    noProtocolProdIds.toArray(new Object[]{}), option);
            if (!noProtocolOperationResult.isSuccess()) {
                CommonUtil.check(noProtocolOperationResult);
            }
        }
    }

    /**
     * 根据协议商品池信息添加协议的新商品池
     *
     * @param prodPools
     */
    @Override
    public List<DynamicObject> addNewProdPoolByProtocol(Set<ProdPool> prodPools) {
        // Builds one unsaved pmm_prodpool object per ProdPool; uploadProtocolProd passes the list
        // to auditProdPool, which saves it. Sale status is HIDE when the date-based status is
        // INVALID, and SALE otherwise. Ladder lines are written sorted by qtyfrom with pricetype
        // "B", and an empty or null ladder list gives pricetype "A".
        List<DynamicObject> newProdPoolDynList = new ArrayList<>(prodPools.size());
        for (ProdPool prodPool : prodPools) {
            DynamicObject newProdPoolDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodpool");
            newProdPoolDyn.set("name", prodPool.getName());
            // References are set through their "_id" properties, so only the ids held by ProdPool
            // are needed and no related object is loaded.
            newProdPoolDyn.set("goods_id", prodPool.getProductId());
            newProdPoolDyn.set("taxprice", prodPool.getTaxPrice());
            newProdPoolDyn.set("taxrateid_id", prodPool.getTaxRateID());
            newProdPoolDyn.set("taxrate", prodPool.getTaxRate());
            newProdPoolDyn.set("price", prodPool.getPrice());
            newProdPoolDyn.set("unit", prodPool.getUnit());
            newProdPoolDyn.set("createorg_id", prodPool.getCreateOrgID());

            newProdPoolDyn.set("auditorg_id", prodPool.getAuditOrgID());
            newProdPoolDyn.set("purplan_id", prodPool.getPurPlanId());
            newProdPoolDyn.set("protocolentry_id", prodPool.getProtocolEntryID());
            newProdPoolDyn.set("platform", prodPool.getPlatform());
            newProdPoolDyn.set("enable", "1");
            newProdPoolDyn.set("creator", UserServiceHelper.getCurrentUserId());
            // getStatusByEffectDate is read once each for mallstatus, the sale-status choice and
            // effectstatus. All three follow the same two dates.
            newProdPoolDyn.set("mallstatus", prodPool.getStatusByEffectDate());

            if (ProdEffectStatusEnum.INVALID.getVal().equals(prodPool.getStatusByEffectDate())) {
                newProdPoolDyn.set("salestatus", SaleStatusEnum.HIDE.getVal());
            } else {
                newProdPoolDyn.set("salestatus", SaleStatusEnum.SALE.getVal());
            }
            newProdPoolDyn.set("effectstatus", prodPool.getStatusByEffectDate());

            newProdPoolDyn.set("centralpurtype", prodPool.getCentralPurType());
            newProdPoolDyn.set("isgoodvisible", prodPool.getIsGoodVisible());
            newProdPoolDyn.set("protocol_id", prodPool.getProtocolId());

            newProdPoolDyn.set("priceeffectdate", prodPool.getEffectDate());
            newProdPoolDyn.set("priceinvaliddate", prodPool.getInvalidDate());
            newProdPoolDyn.set("minorderqty", prodPool.getMinOrderQty());
            newProdPoolDyn.set("leadtime", prodPool.getLeadtime());

            DynamicObjectCollection prodPoolEntryEntity = newProdPoolDyn.getDynamicObjectCollection("entryentity");
            List<Long> orgIdList = prodPool.getOrgIdList();
            // One org entry row is added per org id, so an empty orgIdList gives a pool row with
            // no org entries.
            for (Long orgId : orgIdList) {
                DynamicObject newProdPoolEntryEntity = prodPoolEntryEntity.addNew();
                newProdPoolEntryEntity.set("orgname_id", orgId);
            }
            List<LadderPrice> ladderPrices = prodPool.getLadderPrices();
            DynamicObjectCollection priceentry = newProdPoolDyn.getDynamicObjectCollection("priceentry");
            priceentry.clear();
            if (ladderPrices == null || ladderPrices.size() == 0) {
                newProdPoolDyn.set("priceentry", priceentry);
                newProdPoolDyn.set("pricetype", "A");
            } else {
                ladderPrices = ladderPrices.stream()
                        .sorted(Comparator.comparing(LadderPrice::getQtyfrom))
                        .collect(Collectors.toList());
                for (LadderPrice price : ladderPrices) {
                    DynamicObject priceEntry = priceentry.addNew();
                    priceEntry.set("qtyfrom", price.getQtyfrom());
                    priceEntry.set("qtyto", price.getQtyto());
                    priceEntry.set("ladprice", price.getLadprice());
                }
                newProdPoolDyn.set("pricetype", "B");
            }

            newProdPoolDynList.add(newProdPoolDyn);
        }
        return newProdPoolDynList;
    }

    /**
     * 无协议的商品 添加商品池
     *
     * @param productIds
     */
    @Override
    public List<DynamicObject> addNoProtocolProdPool(Set<Long> productIds) {
        // Loads the listed products with their protocol entries. A product with no protocol entry
        // gets a new pool object, which is returned unsaved. A product whose first protocol entry
        // has no protocol has that entry's pool updated from the product and saved at once.
        // Products whose first entry carries a protocol are skipped.
        String selectProperties = "id,name,taxprice,createorg,taxrateid,taxrate,price,unit,protocolentry.protocol,protocolentry.prodpool";
        DynamicObject[] prodDynArray = BusinessDataServiceHelper.load("pmm_prodmanage", selectProperties, new QFilter[] { new QFilter("id", "in", productIds)} );
        List<DynamicObject> newProdPoolDynList = new ArrayList<>(prodDynArray.length);
        Map<Long, DynamicObject> updateProdPoolDynMap = new HashMap<>(prodDynArray.length);
        for (DynamicObject prodDyn : prodDynArray) {
            DynamicObjectCollection protocolEntry = prodDyn.getDynamicObjectCollection("protocolentry");
            if (protocolEntry.isEmpty()) {
                DynamicObject newProdPoolDyn = createNewProdPoolDyn(prodDyn);
                newProdPoolDynList.add(newProdPoolDyn);
            } else {
                if (protocolEntry.get(0).get("protocol") == null) {
                    // The map is keyed by the pool id and holds the product, which is the layout
                    // updateProdPoolByProd expects.
                    updateProdPoolDynMap.put(protocolEntry.get(0).getDynamicObject("prodpool").getLong("id"), prodDyn);
                }
            }
        }
        // 更新 商品 相关的商品池
        updateProdPoolByProd(updateProdPoolDynMap);
        return newProdPoolDynList;
    }

    /**
     * 审核新增的商品池
     *
     * @param newProdPoolDynList
     */
    @Override
    public List<Object> auditProdPool(List<DynamicObject> newProdPoolDynList) {
        // Saves, submits and audits the given pool rows in that order. Each step only receives the
        // ids the step before reported as successful. An empty input returns an empty list without
        // running any operation.
        if (newProdPoolDynList.isEmpty()) {
            return new ArrayList<>();
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        OperationResult saveOpRes = OperationServiceHelper.executeOperate("save", "pmm_prodpool", newProdPoolDynList.toArray(new DynamicObject[0]), option);
        // The first failing step throws a KDBizException with the localized reason and the
        // collected error details, so no later step runs. Rows saved before a submit failure stay
        // saved.
        if (!saveOpRes.isSuccess()) {
            String msg = ResManager.loadKDString("商品池保存失败，原因：", "PmmProdPoolUtil_0", "scm-pmm-common");
            throw new KDBizException(msg + ExceptionUtil.getErrorInfoDetails(saveOpRes.getAllErrorOrValidateInfo()));
        }
        OperationResult submitOpRes = OperationServiceHelper.executeOperate("submit", "pmm_prodpool", saveOpRes.getSuccessPkIds().toArray(), option);
        if (!submitOpRes.isSuccess()) {
            String msg = ResManager.loadKDString("商品池提交失败，原因：", "PmmProdPoolUtil_1", "scm-pmm-common");
            throw new KDBizException(msg + ExceptionUtil.getErrorInfoDetails(submitOpRes.getAllErrorOrValidateInfo()));
        }
        OperationResult auditOpRes = OperationServiceHelper.executeOperate("audit", "pmm_prodpool", submitOpRes.getSuccessPkIds().toArray(), option);
        if (!auditOpRes.isSuccess()) {
            String msg = ResManager.loadKDString("商品池审核失败，原因：", "PmmProdPoolUtil_2", "scm-pmm-common");
            throw new KDBizException(msg + ExceptionUtil.getErrorInfoDetails(auditOpRes.getAllErrorOrValidateInfo()));
        }
        // The returned ids are the pool rows that made it through the audit.
        return auditOpRes.getSuccessPkIds();
    }

    /**
     * 更新或保存 无协议商品/商品池
     *  @param prodDynArray
     * @param prodIdAndProdPoolMap
     */
    private void updateNoProtocolProdPool(DynamicObject[] prodDynArray, Map<Long, ProdPool> prodIdAndProdPoolMap) {
        // Writes each product's ProdPool values onto the product (shop price and tax price both
        // take the tax price) and saves the products with validation skipped. It then loads every
        // pool row linked through the products' protocol entries and copies prices, dates, status,
        // order rules and ladder lines onto them. Those rows finally go through the "sold"
        // operation.
        List<Long> prodPoolIdList = new ArrayList<>(prodDynArray.length);
        for (DynamicObject prodDyn : prodDynArray) {
            // Every loaded product was selected by the keys of this map, so each one finds its
            // ProdPool here.
            ProdPool prodPool = prodIdAndProdPoolMap.get(prodDyn.getLong("id"));
            prodDyn.set("shopprice", prodPool.getTaxPrice());
            prodDyn.set("taxprice", prodPool.getTaxPrice());
            prodDyn.set("price", prodPool.getPrice());
            prodDyn.set("mallstatus", prodPool.getStatusByEffectDate());
            DynamicObjectCollection protocolEntry = prodDyn.getDynamicObjectCollection("protocolentry");
            for (DynamicObject entry : protocolEntry) {
                prodPoolIdList.add(entry.getDynamicObject("prodpool").getLong("id"));
            }
        }

        OperateOption option = OperateOption.create();
        // ignoreValidation lets the product save go ahead without the form's validators. A failed
        // save still throws, with the collected error details.
        option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        OperationResult operationResult = OperationServiceHelper.executeOperate( "save",
                "pmm_prodmanage", prodDynArray, option);
        if (!operationResult.isSuccess()) {
            String errorInfoDetails = ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo());
            throw new KDBizException(errorInfoDetails);
        }
        log.info("ProdPoolCommandServiceImpl.prodAuditCfm prodPoolIdList:" + SerializationUtils.toJsonString(prodPoolIdList));
        QFilter qFilter = new QFilter("id", "in", prodPoolIdList);
        DynamicObject[] prodPoolDynArray = BusinessDataServiceHelper.load("pmm_prodpool", getProperties(),
                new QFilter[] { qFilter});
        for (DynamicObject prodPoolDyn : prodPoolDynArray) {
            // Pool rows are matched to their ProdPool through their goods id, so every pool row of
            // one product gets the same values.
            ProdPool prodPool = prodIdAndProdPoolMap.get(prodPoolDyn.getLong("goods_id"));
            prodPoolDyn.set("taxprice", prodPool.getTaxPrice());
            prodPoolDyn.set("price", prodPool.getPrice());
            String statusByEffectDate = prodPool.getStatusByEffectDate();
            prodPoolDyn.set("mallstatus", statusByEffectDate);
            prodPoolDyn.set("effectstatus", statusByEffectDate);
            prodPoolDyn.set("priceeffectdate", prodPool.getEffectDate());
            prodPoolDyn.set("priceinvaliddate", prodPool.getInvalidDate());
            prodPoolDyn.set("minorderqty", prodPool.getMinOrderQty());
            prodPoolDyn.set("leadtime", prodPool.getLeadtime());
            prodPoolDyn.set("auditorg_id", prodPool.getAuditOrgID());

            List<LadderPrice> ladderPrices = prodPool.getLadderPrices();
            DynamicObjectCollection priceentry = prodPoolDyn.getDynamicObjectCollection("priceentry");
            // The old ladder entries are cleared first. A product with no ladder lines ends with
            // empty entries and pricetype "A", and one with lines gets them sorted by qtyfrom with
            // pricetype "B".
            priceentry.clear();
            if (ladderPrices == null || ladderPrices.size() == 0) {
                prodPoolDyn.set("priceentry", priceentry);
                prodPoolDyn.set("pricetype", "A");
            } else {
                ladderPrices = ladderPrices.stream()
                        .sorted(Comparator.comparing(LadderPrice::getQtyfrom))
                        .collect(Collectors.toList());
                for (LadderPrice price : ladderPrices) {
                    DynamicObject priceEntry = priceentry.addNew();
                    priceEntry.set("qtyfrom", price.getQtyfrom());
                    priceEntry.set("qtyto", price.getQtyto());
                    priceEntry.set("ladprice", price.getLadprice());
                }
                prodPoolDyn.set("pricetype", "B");
            }


        }
        prodPoolSoldOp(prodPoolDynArray);
    }

    /**
     * 新建商品池（无协议）
     *
     * @param prodDyn
     * @return 新商品池
     */
    private DynamicObject createNewProdPoolDyn(DynamicObject prodDyn) {
        // Builds an unsaved no-protocol pool row from a product. The audit org is the product's
        // create org, and the row starts hidden in the TEMPSTATUS mall state with effect status
        // INEFFECTIVE and status "A". Platform, central purchase type and visibility are given
        // fixed values.
        DynamicObject newProdPoolDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodpool");
        newProdPoolDyn.set("name", prodDyn.getString("name"));
        // The whole product object is set as goods, so the new row refers to the loaded product
        // rather than just its id.
        newProdPoolDyn.set("goods", prodDyn);
        newProdPoolDyn.set("taxprice", prodDyn.get("taxprice"));
        newProdPoolDyn.set("taxrateid", prodDyn.get("taxrateid"));
        newProdPoolDyn.set("taxrate", prodDyn.get("taxrate"));
        newProdPoolDyn.set("price", prodDyn.get("price"));
        newProdPoolDyn.set("createorg", prodDyn.get("createorg"));
        newProdPoolDyn.set("auditorg", prodDyn.get("createorg"));

        newProdPoolDyn.set("mallstatus", MallStatusEnum.TEMPSTATUS.getVal());
        newProdPoolDyn.set("salestatus", SaleStatusEnum.HIDE.getVal());

        newProdPoolDyn.set("unit", prodDyn.get("unit"));
        newProdPoolDyn.set("platform", "1");
        newProdPoolDyn.set("enable", "1");
        newProdPoolDyn.set("status", "A");

        newProdPoolDyn.set("isgoodvisible", Boolean.TRUE);
        newProdPoolDyn.set("centralpurtype", "1");
        newProdPoolDyn.set("creator", UserServiceHelper.getCurrentUserId());
        newProdPoolDyn.set("effectstatus", ProdEffectStatusEnum.INEFFECTIVE.getVal());

        return newProdPoolDyn;
    }

    /**
     * 更新商品池信息
     *
     * @param updateProdPoolDynMap
     */
    private void updateProdPoolByProd(Map<Long, DynamicObject> updateProdPoolDynMap) {
        // The map goes from pool id to product. Each loaded pool row takes tax price, tax rate,
        // price, unit and orgs from its product and is saved directly, with the audit org set to
        // the product's create org.
        if (updateProdPoolDynMap.isEmpty()) {
            return;
        }
        // The fixed field names are put before the shared field list so that the org and name
        // fields can be written on the loaded rows.
        DynamicObject[] prodPoolArray = BusinessDataServiceHelper.load("pmm_prodpool", "id,name,goods,taxprice,taxrateid,taxrate,price,unit,createorg,auditorg," + getProperties(),
                new QFilter[] { new QFilter("id", "in", updateProdPoolDynMap.keySet())});
        for (DynamicObject prodPoolDyn : prodPoolArray) {
            DynamicObject prodDyn = updateProdPoolDynMap.get(prodPoolDyn.getLong("id"));
            prodPoolDyn.set("taxprice", prodDyn.get("taxprice"));
            prodPoolDyn.set("taxrateid", prodDyn.get("taxrateid"));
            prodPoolDyn.set("taxrate", prodDyn.get("taxrate"));
            prodPoolDyn.set("price", prodDyn.get("price"));
            prodPoolDyn.set("unit", prodDyn.get("unit"));
            prodPoolDyn.set("createorg", prodDyn.get("createorg"));
            prodPoolDyn.set("auditorg", prodDyn.get("createorg"));
        }
        if (prodPoolArray.length > 0) {
            SaveServiceHelper.save(prodPoolArray);
        }
    }

    /**
     * 获取协议单据关键信息
     *
     * @param protocolIdSet
     * @return
     */
    private Map<Long, Map<String, Object>> getProtocolDataMap(Set<Long> protocolIdSet) {
        // Builds a map from protocol id to the protocol values that setNoProtocolInfo reads by
        // name: effectDate, invalidDate, purMode, isGoodVisible, auditOrgID, protocolStatus and
        // orgIdList. For protocols marked differentarea it also adds "entryOrg", a map from
        // protocol entry id to the purchase orgs of that entry's purchase plan. Protocol ids that
        // do not load are simply absent from the result.
        DynamicObject[] protocolDynColl = BusinessDataServiceHelper.load("pmm_protocol", "id,org,protocolstatus,effectdate,invaliddate,purmode,isgoodvisible,entryentity.orgname,differentarea",
                new QFilter[]{new QFilter("id", "in", protocolIdSet)});
        Map<Long, Map<String, Object>> protocolDataMap = new HashMap<>(protocolDynColl.length);
        Set<Long> differentProtocolIds = new HashSet<>(1024);
        for (DynamicObject protocolDyn : protocolDynColl) {
            if (protocolDyn.getBoolean("differentarea")) {
                differentProtocolIds.add(protocolDyn.getLong("id"));
            }
            Map<String, Object> dataMap = protocolDataMap.computeIfAbsent(protocolDyn.getLong("id"), s -> new HashMap<>());
            dataMap.put("effectDate", protocolDyn.get("effectdate"));
            dataMap.put("invalidDate", protocolDyn.get("invaliddate"));
            dataMap.put("purMode", protocolDyn.get("purmode"));
            dataMap.put("isGoodVisible", protocolDyn.get("isgoodvisible"));
            dataMap.put("auditOrgID", protocolDyn.getLong("org_id"));
            dataMap.put("protocolStatus", protocolDyn.getString("protocolstatus"));
            DynamicObjectCollection entryEntity = protocolDyn.getDynamicObjectCollection("entryentity");
            List<Long> orgIdList = new ArrayList<>(entryEntity.size());
            // The org list is filled from the entry rows only when the protocol's isgoodvisible is
            // false. A protocol with isgoodvisible true gets an empty list.
            if (!protocolDyn.getBoolean("isgoodvisible")) {
                entryEntity.forEach(entry -> orgIdList.add(entry.getLong("orgname_id")));
            }
            dataMap.put("orgIdList", orgIdList);
        }
        if (differentProtocolIds.size() > 0) {
            QFilter qFilter = new QFilter("id", "in", differentProtocolIds);
            // This query returns one flat row per entryentity1 line, so each row gives one entry
            // id together with its purchase plan and purchase org.
            String selectors = "id,effectdate,invaliddate,purmode,entryentity1.id,entryentity1.purplanid,entryentity1.purorg,differentarea";
            DynamicObjectCollection pmmProtocols = QueryServiceHelper.query("pmm_protocol", selectors, qFilter.toArray());
            Map<Long, Set<Long>> purPlanId_OrgsMap = new HashMap<>(1024);
            Map<Long, Long> entryId_purPlanIdMap = new HashMap<>(1024);
            Map<Long, List<Long>> id_EntryIdsMap = new HashMap<>(1024);
            for (DynamicObject row : pmmProtocols) {
                Long id = row.getLong("id");
                Long entryId = row.getLong("entryentity1.id");
                Long purplanid = row.getLong("entryentity1.purplanid");
                Long purorg = row.getLong("entryentity1.purorg");
                Set<Long> orgIds = new HashSet<>(1024);
                // Orgs are gathered per purchase plan id over all rows of all differentarea
                // protocols in the batch. Entries 11 and 12 that share plan 5, with orgs 100 and
                // 200, each end up mapped to both orgs.
                if (null != purPlanId_OrgsMap.get(purplanid)) {
                    orgIds = purPlanId_OrgsMap.get(purplanid);
                }
                orgIds.add(purorg);
                purPlanId_OrgsMap.put(purplanid, orgIds);
                entryId_purPlanIdMap.put(entryId, purplanid);
                List<Long> entryIds = new ArrayList<>(1024);
                if (null != id_EntryIdsMap.get(id)) {
                    entryIds = id_EntryIdsMap.get(id);
                }
                entryIds.add(entryId);
                id_EntryIdsMap.put(id, entryIds);
            }
            // For each protocol, every entry id is mapped to a copy of its plan's org set. The
            // list order follows the HashSet, not the entry order.
            Map<Long, Map<Long, List<Long>>> id_EntryOrgMap = new HashMap<>(1024);
            //protocolIds
            for (Map.Entry<Long, List<Long>> entry : id_EntryIdsMap.entrySet()) {
                List<Long> entryIds = entry.getValue();
                Map<Long, List<Long>> entryId_orgIdsMap = new HashMap<>(1024);
                for (Long entryId : entryIds) {
                    if(null != entryId_purPlanIdMap.get(entryId)) {
                        entryId_orgIdsMap.put(entryId, new ArrayList<>(purPlanId_OrgsMap.get(entryId_purPlanIdMap.get(entryId))));
                    }
                }
                id_EntryOrgMap.put(entry.getKey(), entryId_orgIdsMap);
            }
            // entryOrg is only attached to protocols that had entryentity1 rows, and the others
            // keep using orgIdList in setNoProtocolInfo.
            for (Map.Entry<Long, Map<String, Object>> entry : protocolDataMap.entrySet()) {
                if(null != id_EntryOrgMap.get(entry.getKey())) {
                    entry.getValue().put("entryOrg" , id_EntryOrgMap.get(entry.getKey()));
                }
            }
        }
        return protocolDataMap;
    }

    /**
     * 删除商品池和商品的关联关系
     *
     * @param productIds
     */
    @Override
    public void deleteProdPoolRelation(Set<Long> productIds) {
        // Clears the goods reference on pool rows of the given products, but only where the
        // product's status is not AUDIT, and saves them with a trace. When nothing matches it
        // returns without saving.
        QFilter qFilter = new QFilter("goods", "in", productIds);
        qFilter.and(new QFilter("goods.status", "!=", BillStatusEnum.AUDIT.getVal()));
        DynamicObject[] prodPools = BusinessDataServiceHelper.load("pmm_prodpool", "goods", qFilter.toArray());
        if(prodPools.length == 0) {
            return;
        }
        for (DynamicObject prodPool : prodPools) {
            prodPool.set("goods", null);
        }
        SRMStoreDataTraceHelper.saveStoreData(prodPools);
    }

    /**
     * Runs the "sold" operation on the given pool rows with the permission check on and strict
     * mode off, and passes the result to CommonUtil.check whether it succeeded or not.
     */
    private void prodPoolSoldOp(DynamicObject[] dynamicObjects) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        CommonUtil.check(OperationServiceHelper.executeOperate("sold", "pmm_prodpool", dynamicObjects, option));
    }

    /**
     * 审核商品
     * @param prodIdSet
     */
    private void auditProd(Set<Long> prodIdSet) {
        // Audits the listed products that are not yet in AUDIT status. Products in SAVE status are
        // submitted first, because the audit needs submitted bills. Products already audited are
        // left out by the query, and when none remain no operation runs.
        QFilter prodQFilter = new QFilter("id", "in", prodIdSet);
        prodQFilter.and(new QFilter("status", "!=", BillStatusEnum.AUDIT.getVal()));
        DynamicObjectCollection prods = QueryServiceHelper.query("pmm_prodmanage", "id,status", prodQFilter.toArray());
        if(!prods.isEmpty()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            Set<Long> prodIds = new HashSet<>(prods.size());
            Set<Long> submitProdIds = new HashSet<>(prods.size());
            prods.forEach(prodRow -> prodIds.add(prodRow.getLong("id")));
            // 如果单据本身是暂存状态，需要先经过提交，再审核
            for (DynamicObject prod : prods) {
                String status = prod.getString("status");
                if(BillStatusEnum.SAVE.getVal().equals(status)) {
                    submitProdIds.add(prod.getLong("id"));
                }
                prodIds.add(prod.getLong("id"));
            }
            if(!submitProdIds.isEmpty()) {
                // The submit runs only for the saved products, and the audit that follows covers
                // every product the query returned. Its result is passed to CommonUtil.check.
                CommonUtil.check(OperationServiceHelper.executeOperate("submit", "pmm_prodmanage", submitProdIds.toArray(), option));
            }
            CommonUtil.check(OperationServiceHelper.executeOperate("audit", "pmm_prodmanage", prodIds.toArray(), option));

        }
    }

    /**
     * 获取prodPool相关字段
     * @return
     */
    private String getProperties() {
        // The shared pool field list used by the loads in this class. It includes priceentry,
        // protocol, protocolentry and goods, so the loaded rows can be keyed, their ladder entries
        // rebuilt and the rows passed to the "sold" operation.
        return "pricetype,id,goods,taxprice,taxrateid,taxrate,unit,price,effectstatus,priceeffectdate,priceinvaliddate,auditorg,minorderqty,leadtime,salestatus,isgoodvisible,entryentity.orgname,mallstatus,protocol,priceentry.qtyfrom,priceentry.qtyto,priceentry.ladprice,protocolentry";
    }
}
