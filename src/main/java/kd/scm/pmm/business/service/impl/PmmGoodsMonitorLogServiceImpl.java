/*
 * Records the outcome of goods monitor rules and, when a rule asks for it, raises a delisting bill
 * for the monitored goods. addMonitorLogInfos loads the goods through getGoodsInfo, builds one
 * pmm_goodsrulelog record with one entry row per rule result, and saves it in the same transaction
 * as the bill that goodsAutoDown creates. Every step branches on whether the platform is the self
 * platform (supplier pool goods, pmm_prodpool and pmm_prodaudit) or another platform (mall goods,
 * pbd_mallgoods and pmm_ecprodaudit). queryMonitorLogsByGoods reads back the still-pending logs
 * with a pending or delisting control type and groups their rule entries per goods id.
 */
package kd.scm.pmm.business.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.malcore.domain.GoodsMonitorLog;
import kd.scm.malcore.domain.GoodsMonitorRuleLog;
import kd.scm.pmm.business.service.IPmmGoodsMonitorLogService;
import kd.scm.pmm.business.service.ProdPoolCommandService;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceParam;
import kd.sdk.scm.pmm.extpoint.MonitorRuleServiceResult;

/**
 * @description:结果写入、生成下柜单
 */
public class PmmGoodsMonitorLogServiceImpl implements IPmmGoodsMonitorLogService {
    private static final Log log = LogFactory.getLog(PmmGoodsMonitorLogServiceImpl.class.getName());

    /**
     * 同款规则区分ID
     */
    private final static long SAMERULEID = 1893437194405041152L;

    /**
     * 是否监控商品
     */
    private boolean getIsGoodsMonitor() {

        // Reads the monitor switch from the single pmm_samegoodsrule record with the fixed id; if
        // that record is absent, monitoring counts as off.
        QFilter qFilter = new QFilter("id", QCP.equals, SAMERULEID);
        String selectors = "isgoodsmonitor";
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("pmm_samegoodsrule", selectors, qFilter.toArray());
        if (null != dynamicObject) {
            return dynamicObject.getBoolean("isgoodsmonitor");
        }
        return false;
    }

    /**
     * 根据商品ID获取监控结果
     *
     * @param goodsIds     商品ID
     * @param goodsPoolIds 供应商池ID
     * @return 监控信息
     * 同一个商品可能存在供应商池中多个供应商提供，也可能存在不同渠道对应的相同商品；其中结果为下柜、待处理可能对其他产生影响
     */
    @Override
    public Collection<GoodsMonitorLog> queryMonitorLogsByGoods(List<String> goodsIds, List<Long> goodsPoolIds) {
        log.info("queryMonitorLogsByGoods_param_goodsIds=" + SerializationUtils.toJsonString(goodsIds));
        log.info("queryMonitorLogsByGoods_param_goodsPoolIds=" + SerializationUtils.toJsonString(goodsPoolIds));
        // 判断是否存在监控商品
        if (!getIsGoodsMonitor()) {
            // Returns null rather than an empty collection when monitoring is off, so callers must
            // check for null.
            return null;
        }
        Set<Long> newGoodsIds = new HashSet<>(16);
        // Each id must be numeric: a null or non-numeric string makes Long.parseLong throw, and a
        // null list throws before any query runs.
        for (String goodsId : goodsIds) {
            newGoodsIds.add(Long.parseLong(goodsId));
        }
        // Only logs still in deal status A are read; addMonitorLogInfos writes status B on logs
        // whose goods were already delisted automatically, so those never show up here.
        QFilter qFilter = new QFilter("dealstatus", QCP.equals, "A");
        qFilter.and(new QFilter("goodsid", QCP.in, newGoodsIds));
        String selectors = "goodsid,goodsnum,goodspool.id,rulelogentry.controltype,rulelogentry.rule.id,rulelogentry.rule.name,platform";
        // Selecting entry fields flattens the result to one row per rule entry, so a log with
        // three rule entries arrives as three rows that the loop merges by goods id.
        DynamicObjectCollection pmmGoodsruleLogs = QueryServiceHelper.query("pmm_goodsrulelog", selectors, qFilter.toArray());
        Map<String, GoodsMonitorLog> resultMap = new HashMap<>(16);
        for (DynamicObject row : pmmGoodsruleLogs) {
            String platform = row.getString("platform");
            long goodsPoolId = row.getLong("goodspool.id");
            String goodsid = row.getString("goodsid");
            // A fresh object is built for every row but is dropped when the row is skipped or when
            // the map already holds a log for this goods id.
            GoodsMonitorLog goodsMonitorLog = new GoodsMonitorLog();
            //判断商品是否是供应商池中的商品，非则下一行
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
                if (!goodsPoolIds.contains(goodsPoolId)) {
                    continue;
                }
            }
            //判断控制类型是否是待处理和下柜，此两种才有影响
            String controltype = row.getString("rulelogentry.controltype");
            if (!"1".equals(controltype) &&
                    !"2".equals(controltype)) {
                continue;
            }
            // Rows for the same goods id share one object: rule entries accumulate, while goods
            // number, source and pool id are overwritten by each later row. Example: goods 100
            // seen in pool 1 and then pool 2 yields one log with pool 2 and both rule entries.
            if (null != resultMap.get(goodsid)) {
                goodsMonitorLog = resultMap.get(goodsid);
            }
            if (!StringUtils.isEmpty(goodsid)) {
                goodsMonitorLog.setGoodsId(Long.parseLong(goodsid));
            }
            goodsMonitorLog.setGoodsNum(row.getString("goodsnum"));
            goodsMonitorLog.setSource(platform);
            // A pool id of 0 means the row has no pool, so the field is left unset rather than set
            // to 0.
            if (0 != goodsPoolId) {
                goodsMonitorLog.setGoodsPoolId(goodsPoolId);
            }
            List<GoodsMonitorRuleLog> goodsMonitorRuleLogs = goodsMonitorLog.getGoodsMonitorRuleLogs();
            if (null == goodsMonitorRuleLogs) {
                goodsMonitorRuleLogs = new ArrayList<>(16);
            }
            GoodsMonitorRuleLog goodsMonitorRuleLog = new GoodsMonitorRuleLog();
            goodsMonitorRuleLog.setRuleId(row.getLong("rulelogentry.rule.id"));
            goodsMonitorRuleLog.setRuleName(row.getString("rulelogentry.rule.name"));
            goodsMonitorRuleLog.setControlType(row.getString("rulelogentry.controltype"));
            goodsMonitorRuleLogs.add(goodsMonitorRuleLog);
            goodsMonitorLog.setGoodsMonitorRuleLogs(goodsMonitorRuleLogs);
            resultMap.put(goodsid, goodsMonitorLog);
        }
        log.info("queryMonitorLogsByGoods_resultMap=" + SerializationUtils.toJsonString(resultMap.values()));
        // The returned collection is the map's values view, with no defined order.
        return resultMap.values();
    }

    /**
     * 新增监控日志信息
     *
     * @param param   参数
     * @param results 监控规则返回值
     */
    @Override
    public void addMonitorLogInfos(MonitorRuleServiceParam param, List<MonitorRuleServiceResult> results) {
        log.info("param=" + SerializationUtils.toJsonString(param));
        log.info("results=" + SerializationUtils.toJsonString(results));
        // 获取商品信息
        DynamicObjectCollection goodsInfo = getGoodsInfo(param);
        String defaultCurrency = null; // 只有更新商品来源是精真采的时候使用
        Long ecSupplierId = 0L; // 只有更新商品来源是精真采的时候使用
        //非自有供应商池则为精真采
        if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(param.getPlatform())) {
            // 获取默认的币种
            defaultCurrency = MalOrderParamUtil.getDefaultCurrency();
            // 获取精真采供应商
            ecSupplierId = getEcSupplierId(param);
        }
        // Nothing is written when the goods cannot be found or no rule returned a result; a null
        // results list would throw here.
        if (null != goodsInfo && goodsInfo.size() > 0 && results.size() > 0) {
            boolean isDown = false;
            List<DynamicObject> addLogInfos = new ArrayList<>(16);
            // A single auto-delisting result is enough to delist the goods; the loop stops at the
            // first one.
            for (MonitorRuleServiceResult result : results) {
                if (result.getIsAutoDown()) {//有自动下柜
                    isDown = true;
                    break;
                }
            }
            // 是否需要生成下柜单，如果是精真采，需要查询精真采参数是否开启
            if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(param.getPlatform())) {
                // Boolean.parseBoolean gives false for null or any text other than "true" in any
                // case, so a missing system parameter turns auto-delisting off for non-self
                // platforms.
                String ecProductOpStr = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "ec_product_op");
                boolean ecProductOp = Boolean.parseBoolean(ecProductOpStr);
                // 不开启，则修改为不下柜
                if (!ecProductOp) {
                    isDown = false;
                }
            }
            // 执行插入,结论为：未处理,阈值（[%&]|[&%]）+数字
            DynamicObject info = getLogInfo(param, results, goodsInfo.get(0), defaultCurrency);
            //非自有平台，需要设置币种、供应商
            if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(param.getPlatform())) {
                // getLogInfo sets currency and supplier only for the self platform, so for other
                // platforms they are filled here from the default currency and the admitted
                // supplier.
                if (null != defaultCurrency) {
                    info.set("curr_id", Long.parseLong(defaultCurrency));
                }
                info.set("supplier_id", ecSupplierId);
            }
            addLogInfos.add(info);
            // The down bill and the log save share one transaction; a failed log save marks it for
            // rollback, so the down bill is not kept without its log.
            try(TXHandle t = TX.required()) {
                // A delisted log is stored with status B and result 1 instead of the pending A and
                // 4 set in getLogInfo, which takes it out of what queryMonitorLogsByGoods returns.
                if (isDown) {
                    info.set("dealstatus", "B");
                    info.set("result", "1");
                    // The bill is created before the log is saved, so any exception thrown by
                    // goodsAutoDown leaves the method before the log save is attempted.
                    goodsAutoDown(param, goodsInfo, ecSupplierId);
                }
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", String.valueOf(true));
                option.setVariableValue("isStrict", String.valueOf(false));
                // The log is saved through the save operation rather than a direct save, so the
                // form's operation rules run with the two option values set just above.
                OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pmm_goodsrulelog",
                        addLogInfos.toArray(new DynamicObject[0]), option);
                // On failure the details are logged, the transaction is marked for rollback and
                // the same details are thrown to the caller.
                if (!saveResult.isSuccess()) {
                    log.info(ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
                    t.markRollback();
                    throw new KDBizException(ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
                }
            }
        }
    }

    // 生成下柜单的各种操作
    private void goodsAutoDown(MonitorRuleServiceParam param, DynamicObjectCollection goodsInfo, Long ecSupplierId) {
        DynamicObject downReq = createDownReq(param, goodsInfo, ecSupplierId);
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        // This option is set only for the bill operations, not for the log save in
        // addMonitorLogInfos.
        option.setVariableValue("WF", String.valueOf(false));
        // The bill form follows the platform and must match the form chosen in createDownReq,
        // because the save, submit, audit and load calls below all use formId.
        String formId = "";
        if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(param.getPlatform())) {
            formId = "pmm_ecprodaudit";
        } else {
            formId = "pmm_prodaudit";
        }
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", formId, new DynamicObject[]{downReq}, option);
        List<Object> successPkIds = new ArrayList<>(16);
        if (saveResult.isSuccess()) {
            successPkIds = saveResult.getSuccessPkIds();
            // Only the primary keys that were saved successfully are submitted.
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", formId, successPkIds.toArray(), option);
            //提交失败，删除新增的
            if (!submitResult.isSuccess()) {
                // A bill that fails to submit is deleted so no draft bill remains; an exception is
                // thrown either way, carrying the delete errors if the delete also failed and the
                // submit errors otherwise.
                OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", formId, successPkIds.toArray(), option);
                if (!deleteResult.isSuccess()) {
                    log.info(ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
                    throw new KDBizException(ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
                } else {
                    log.info(ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
                    throw new KDBizException(ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
                }
            } else {
                //自有平台不走审核，直接将下柜单和供应商池商品更新为下柜
                if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(param.getPlatform())) {
                    // For non-self platforms the submitted bill is audited straight away; an audit
                    // failure throws.
                    OperationResult auditResult = OperationServiceHelper.executeOperate("audit", formId, successPkIds.toArray(), option);
                    if (!auditResult.isSuccess()) {
                        log.info(ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
                        throw new KDBizException(ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
                    }
                } else {
                    ProdPoolCommandService prodPoolCommandService = new ProdPoolCommandServiceImpl();
                    // Saved primary keys come back as plain objects and are converted through
                    // their text form to Long.
                    List<Long> idList = new ArrayList<>(saveResult.getSuccessPkIds().size());
                    for (Object id : saveResult.getSuccessPkIds()) {
                        idList.add(Long.valueOf(String.valueOf(id)));
                    }
                    //修改下柜单结论为下柜，将供应商池商品改为已下柜
                    if (idList.size() > 0) {
                        QFilter qFilter = new QFilter("id", QCP.in, idList);
                        // Only the confirmation fields and the entry result are loaded, which is
                        // all that is changed before the save below.
                        DynamicObject[] pmmProdAudits = BusinessDataServiceHelper.load(formId,
                                "cfmstatus,cfm,suggestion,cfmdate,entryentity.entryresult", qFilter.toArray());
                        for (DynamicObject pmmProdAudit : pmmProdAudits) {
                            // Confirms the bill as the current user at the current time; each
                            // entry result becomes 1, replacing the B written by setSelfProdInfo.
                            pmmProdAudit.set("cfmstatus", "B");
                            pmmProdAudit.set("cfm", RequestContext.get().getCurrUserId());
                            pmmProdAudit.set("cfmdate", TimeServiceHelper.now());
                            DynamicObjectCollection entryCols = pmmProdAudit.getDynamicObjectCollection("entryentity");
                            for (DynamicObject row : entryCols) {
                                row.set("entryresult", "1");
                            }
                        }
                        if (pmmProdAudits.length > 0) {
                            SaveServiceHelper.save(pmmProdAudits);
                        }
                    }
                    // Runs the pool-side confirmation on the bill ids, which is the step that
                    // marks the supplier pool goods as delisted; it is called even when the id
                    // list is empty.
                    prodPoolCommandService.prodAuditCfm(idList);
                }
            }
        } else {
            // A failed bill save throws with the save errors; nothing has been submitted at that
            // point.
            log.info(ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
            throw new KDBizException(ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
        }
    }

    // 根据上下文和信息，组织下柜单
    private DynamicObject createDownReq(MonitorRuleServiceParam param, DynamicObjectCollection goodsInfo, Long ecSupplierId) {
        DynamicObject prodReq = null;
        // The non-self bill is built from the first goods row only, while the self bill receives
        // the whole collection for its ladder prices.
        if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(param.getPlatform())) {
            prodReq = ORM.create().newDynamicObject("pmm_ecprodaudit");
            setEcProdInfo(prodReq, goodsInfo.get(0), ecSupplierId);
        } else {
            prodReq = ORM.create().newDynamicObject("pmm_prodaudit");
            setSelfProdInfo(prodReq, goodsInfo);
        }
        return prodReq;
    }

    // 设置精真采的商品下柜信息
    private void setEcProdInfo(DynamicObject prodReq, DynamicObject goodsInfo, Long ecSupplierId) {
        // The organization comes from the request context here, while the self-platform bill takes
        // it from the pool record's audit organization.
        prodReq.set("org_id", RequestContext.get().getOrgId());
        prodReq.set("billdate", TimeServiceHelper.now());
        // This id is 0 when no admitted supplier record was found in getEcSupplierId.
        prodReq.set("supplier_id", ecSupplierId);
        prodReq.set("biztype", "2");
        prodReq.set("billstatus", "A");
        String msg = ResManager.loadKDString("系统自动巡检触发阈值后生成下架单。", "PmmGoodsMonitorLogService_0", "scm-pmm-business");
        prodReq.set("remark", msg);
        // The bill platform is copied from the mall goods source field, not from the monitor
        // parameter.
        prodReq.set("platform", goodsInfo.getString("source"));
        DynamicObjectCollection entryentity = prodReq.getDynamicObjectCollection("entryentity");
        DynamicObject row = entryentity.addNew();
        row.set("seq", 1);
        row.set("goods_id", goodsInfo.getLong("id"));
        row.set("barcode", goodsInfo.getString("barcode"));
        row.set("unit_id", goodsInfo.getLong("unitid"));
        row.set("class_id", goodsInfo.getLong("category"));
        row.set("taxprice", goodsInfo.getBigDecimal("taxprice"));
        row.set("price", goodsInfo.getBigDecimal("price"));
        // 商城价格
        row.set("shopprice", goodsInfo.getBigDecimal("mallprice"));
    }

    /**
     * Builds the self-platform bill header and its single entry from the first pool row; all rows
     * are used only for ladder prices. The aliases read here must match the selector list of
     * getGoodsInfo.
     */
    private void setSelfProdInfo(DynamicObject prodReq, DynamicObjectCollection goodsInfos) {
        DynamicObject goodsInfo = goodsInfos.get(0);
        prodReq.set("org_id", goodsInfo.getLong("auditorg"));
        prodReq.set("billdate", TimeServiceHelper.now());
        prodReq.set("supplier_id", goodsInfo.getLong("supplier"));
        prodReq.set("person_id", RequestContext.get().getUserId());
        prodReq.set("biztype", "2");
        prodReq.set("billstatus", "A");
        String msg = ResManager.loadKDString("系统自动巡检触发阈值后生成下架单。", "PmmGoodsMonitorLogService_0", "scm-pmm-business");
        prodReq.set("remark", msg);
        prodReq.set("protocolid_id", goodsInfo.getLong("protocol"));
        prodReq.set("bizpartner_id", goodsInfo.getLong("goods.supplier.bizpartner"));
        prodReq.set("origin", "2");
        prodReq.set("platform", EcPlatformEnum.ECPLATFORM_SELF.getVal());
        DynamicObjectCollection entryentity = prodReq.getDynamicObjectCollection("entryentity");
        DynamicObject row = entryentity.addNew();
        row.set("seq", 1);
        row.set("goods_id", goodsInfo.getLong("id"));
        row.set("barcode", goodsInfo.getString("goods.barcode"));
        row.set("unit_id", goodsInfo.getLong("goods.unit"));
        row.set("class_id", goodsInfo.getLong("category"));
        row.set("priceinvaliddate", goodsInfo.getDate("priceinvaliddate"));
        row.set("priceeffectdate", goodsInfo.getDate("priceeffectdate"));
        row.set("pricetype", goodsInfo.getString("pricetype"));
        row.set("taxprice", goodsInfo.getBigDecimal("taxprice"));
        row.set("price", goodsInfo.getBigDecimal("price"));
        row.set("minorderqty", goodsInfo.getBigDecimal("minorderqty"));
        row.set("leadtime", goodsInfo.getInt("leadtime"));
        // Protocol entry, material and auxiliary property are copied only when the pool row is
        // linked to a protocol entry, that is when its id is not 0.
        if (0 != goodsInfo.getLong("protocolentry")) {
            row.set("protocolentry_id", goodsInfo.getLong("protocolentry"));
            row.set("material_id", goodsInfo.getLong("protocolentry.material"));
            row.set("auxpty_id", goodsInfo.get("protocolentry.auxpty"));
        }
        // 商城价格
        row.set("shopprice", goodsInfo.getBigDecimal("taxprice"));
        row.set("entryresult", "B");
        row.set("note", "");
        // 阶梯价时写入价格分录
        if ("B".equals(goodsInfo.getString("pricetype"))) {
            DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subRow : goodsInfos) {
                DynamicObject sub = subentryentity.addNew();
                sub.set("qtyfrom", subRow.getBigDecimal("qtyfrom"));
                sub.set("qtyto", subRow.getBigDecimal("qtyto"));
                sub.set("ladprice", subRow.getBigDecimal("ladprice"));
            }
        }
    }


    /**
     * Returns the mall supplier of the first enabled, opened admission record for the platform and
     * tenant, or 0 when there is none or the platform is the self platform; a null platform
     * throws.
     */
    private Long getEcSupplierId(MonitorRuleServiceParam param) {
        if (!param.getPlatform().equals(EcPlatformEnum.ECPLATFORM_SELF.getVal())) {
            DynamicObjectCollection standardDyos = getStandardDyos(param.getPlatform());
            if (standardDyos.size() > 0) {
                return standardDyos.get(0).getLong("malsupplier");
            }
        }
        return 0L;
    }

    /**
     * Filters admission records by enabled flag, open status 2, platform and current tenant; only
     * the first row of the result is used by the caller.
     */
    private DynamicObjectCollection getStandardDyos(String source) {
        QFilter qFilter = new QFilter("enable", QCP.equals, Boolean.TRUE);
        qFilter.and(new QFilter("openstatus", QCP.equals, "2"));
        qFilter.and(new QFilter("platform", QCP.equals, source));
        qFilter.and(new QFilter("tenantid", QCP.equals, RequestContext.getOrCreate().getTenantId()));
        return QueryServiceHelper.query("pmm_ecadmit", "malsupplier", new QFilter[]{qFilter}, "platform desc");
    }

    // 设置日志信息
    @SuppressWarnings("deprecation")
    private DynamicObject getLogInfo(MonitorRuleServiceParam param, List<MonitorRuleServiceResult> results, DynamicObject goodsInfo, String defaultCurrency) {
        // A new log starts pending, with deal status A and result 4; addMonitorLogInfos changes
        // both when the goods are delisted automatically.
        DynamicObject info = ORM.create().newDynamicObject("pmm_goodsrulelog");
        info.set("dealstatus", "A");
        info.set("result", "4");
        info.set("updatedate", TimeServiceHelper.now());
        info.set("goodsnum", goodsInfo.getString("number"));
        info.set("goodsname", goodsInfo.getString("name"));
        info.set("goodsclass", goodsInfo.getLong("category"));
        info.set("taxprice", goodsInfo.getBigDecimal("taxprice"));
        info.set("goodsid", param.getGoodsId());
        //供应商池商品设置币种、供应商、供应商池id
        if (param.getPlatform().equals(EcPlatformEnum.ECPLATFORM_SELF.getVal())) {
            info.set("curr_id", goodsInfo.getLong("curr"));
            info.set("goodspool_id", param.getGoodsPoolId());
            info.set("supplier_id", goodsInfo.getLong("supplier"));
            defaultCurrency = goodsInfo.getString("curr");
        }
        // An empty currency becomes id 0 so parsing cannot fail; if no currency record matches,
        // currDyn is null and amounts are stored as returned.
        if (StringUtils.isEmpty(defaultCurrency)) {
            defaultCurrency = "0";
        }
        DynamicObject currDyn = getCurrencyObj(Long.parseLong(defaultCurrency));
        // 来源
        info.set("platform", param.getPlatform());
        DynamicObjectCollection rulelogentry = info.getDynamicObjectCollection("rulelogentry");
        // Each rule result becomes one entry row, so the log holds as many entries as results were
        // passed in.
        for (MonitorRuleServiceResult result : results) {
            DynamicObject row = rulelogentry.addNew();
            row.set("compareval", result.getCompareValue());
            row.set("comparegoods", result.getCompareObjId());
            row.set("goodstype", result.getCompareSource());
            row.set("cusparam_tag", result.getCustomObj());
            row.set("controltype", result.getBizOperate());
            row.set("rule_id", result.getRuleId());
            row.set("threshold", result.getThreshold());
            // Threshold types 3 and 1 are shown as money. Example: actual value 12.345 with price
            // precision 2 is rounded HALF_UP to 12.35 and prefixed with the currency sign.
            if (result.getThresholdType().equals("3") || result.getThresholdType().equals("1")) {
                if (!StringUtils.isEmpty(result.getActualVal()) && null != currDyn) {
                    // A non-numeric actual value makes the BigDecimal constructor throw.
                    BigDecimal val = new BigDecimal(result.getActualVal());
                    BigDecimal tarVal = val.setScale(currDyn.getInt("priceprecision"), RoundingMode.HALF_UP);
                    row.set("actualval", currDyn.getString("sign") + tarVal);
                } else {
                    row.set("actualval", result.getActualVal());
                }
            } else {
                row.set("actualval", result.getActualVal());
            }
        }
        return info;
    }

    // 获取币种信息
    private DynamicObject getCurrencyObj(long defaultCurrency) {
        // Returns null when no currency has this id; getLogInfo then stores actual values
        // unformatted.
        QFilter qFilter = new QFilter("id", QCP.equals, defaultCurrency);
        return QueryServiceHelper.queryOne("bd_currency", "sign,priceprecision", qFilter.toArray());
    }


    // 获取商品信息(规格 分散与集中的区别)
    private DynamicObjectCollection getGoodsInfo(MonitorRuleServiceParam param) {
        QFilter qFilter = null;
        String selectors = null;
        String formId = null;
        // The self platform reads the pool record by pool id, aliasing goods fields so both
        // branches expose id, number, name, category, taxprice and price under the same names.
        // Joining the price entries yields one row per ladder price.
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(param.getPlatform())) {
            qFilter = new QFilter("id", QCP.equals, param.getGoodsPoolId());
            formId = "pmm_prodpool";
            selectors = "price,goods.id id,goods.number number,goods.name name," +
                    "taxprice,goods.category category,goods.curr curr,goods.supplier supplier,protocolentry," +
                    "protocol,priceeffectdate,priceinvaliddate,minorderqty,leadtime,goods.barcode," +
                    "auditorg,goods.supplier.bizpartner,goods.unit,pricetype," +
                    "protocolentry.material,protocolentry.auxpty,priceentry.qtyfrom qtyfrom," +
                    "priceentry.qtyto qtyto,priceentry.ladprice ladprice";
        } else {
            // Other platforms read the mall goods by goods id; taxprice maps to the listed price
            // and price to the net price, so the later code can read both branches alike.
            qFilter = new QFilter("id", QCP.equals, param.getGoodsId());
            formId = "pbd_mallgoods";
            selectors = "number,id,name,"
                    + "priceinfo.price taxprice,priceinfo.nakedprice price,group.id category,"
                    + "barcode,priceinfo.mallprice mallprice,unitid,source";
        }
        return QueryServiceHelper.query(formId, selectors, qFilter.toArray());
    }
}
