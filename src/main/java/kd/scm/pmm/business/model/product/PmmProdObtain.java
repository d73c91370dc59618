/*
 * Wraps one product-obtain configuration record and exposes its settings as typed values, with
 * every getter reading the single DynamicObject held in dyn. getFilters turns the stored JSON
 * filter condition into QFilters against the entity that getEntityNumber picks from the platform.
 * getEsFilterFieldsByCustom then translates those QFilters into search fields through the field
 * mapping of the goods search configuration. getPlugin creates the configured service class and
 * passes it this wrapper, so the service reads its settings through these same getters.
 */
package kd.scm.pmm.business.model.product;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pmm.business.service.PmmProductObtainService;

public class PmmProdObtain {
    private static final Log log = LogFactory.getLog(PmmProdObtain.class.getName());
    /**
     * The record every getter reads; it is final, so a wrapper never switches records, but field
     * values are read from it on each call.
     */
    private final DynamicObject dyn;

    /**
     * Loads the pmm_product_obtain record by id through the cache-backed loader; the other
     * constructor wraps a record that is already loaded.
     */
    public PmmProdObtain(Long id) {
        this.dyn = BusinessDataServiceHelper.loadSingleFromCache(id, "pmm_product_obtain");
    }

    public PmmProdObtain(DynamicObject dyn) {
        this.dyn = dyn;
    }

    /**
     * Collects the fbasedataid_id value of each row in categorys, in row order; an empty
     * collection yields an empty list.
     */
    public List<Long> getCategoryIds() {
        DynamicObjectCollection categorys = dyn.getDynamicObjectCollection("categorys");
        List<Long> res = new ArrayList<>(categorys.size());
        for (DynamicObject categoryDyn : categorys) {
            res.add(categoryDyn.getLong("fbasedataid_id"));
        }
        return res;
    }

    /**
     * Returns 0L rather than null when no supplier is set.
     */
    public Long getSupplierId() {
        DynamicObject supplierDyn = dyn.getDynamicObject("supplier");
        if (supplierDyn != null) {
            return supplierDyn.getLong("id");
        } else {
            return 0L;
        }
    }

    /**
     * A blank filtercondition returns an empty list without touching the platform; a non-blank one
     * needs entity metadata, so a blank platform then makes getEntityNumber throw.
     */
    public List<QFilter> getFilters() {
        String filterConditionJson = dyn.getString("filtercondition");
        if (StringUtils.isBlank(filterConditionJson)) {
            return new ArrayList<>();
        }
        FilterCondition filterCondition =
            SerializationUtils.fromJsonString(filterConditionJson, FilterCondition.class);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(getEntityNumber());
        FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
        filterBuilder.buildFilter();
        return filterBuilder.getQFilters();
    }

    /**
     * Platform "1" selects pmm_prodpool, and any other non-blank value selects
     * pbd_mallgoods_status.
     */
    public String getEntityNumber() {
        String platform = getPlatform();
        if (StringUtils.isNotBlank(platform)) {
            if ("1".equals(platform)) {
                return "pmm_prodpool";
            } else {
                return "pbd_mallgoods_status";
            }
        } else {
            throw new KDBizException("platform not exist.");
        }
    }

    public String getPlatform() {
        return dyn.getString("platform");
    }

    public String getAcquisitionMode() {
        return dyn.getString("acquisition_mode");
    }

    /**
     * The class named in plugin needs a constructor taking a PmmProdObtain, which receives this
     * wrapper; a blank name returns null, and a missing class or constructor or a failing
     * constructor logs a warning and returns null, so callers must handle null.
     */
    public PmmProductObtainService getPlugin() {
        String plugin = dyn.getString("plugin");
        if (StringUtils.isNotBlank(plugin)) {
            try {
                return (PmmProductObtainService)ReflectionUtils
                    .accessibleConstructor(Class.forName(plugin), PmmProdObtain.class).newInstance(this);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException
                | ClassNotFoundException e) {
                log.warn(
                    "kd.scm.pmm.business.model.product.PmmProductAcquisition.getPlugin:" + ExceptionUtil.getStackTrace(
                        e));
                return null;
            }
        }
        return null;
    }

    public String getOrderBy() {
        return dyn.getString("orderby");
    }

    public int getLimit() {
        return dyn.getInt("limit");
    }

    public int getCountRows() {
        return dyn.getInt("count_rows");
    }

    public Long getGoodsEsConfigId() {
        return dyn.getLong("goodsesconfig.id");
    }

    public Long getSalesEsConfigId() {
        return dyn.getLong("salesesconfig.id");
    }

    /**
     * 自定义选择时，获取搜索条件
     */
    public List<EsFilterField> getEsFilterFieldsByCustom() {
        // With no goods search configuration, a warning is logged and an empty list is returned.
        DynamicObject goodsEsConfigDyn = BusinessDataServiceHelper.loadSingleFromCache(getGoodsEsConfigId(), "pbd_esconfig");
        if (goodsEsConfigDyn == null) {
            log.warn("商品全文检索配置为空");
            return new ArrayList<>();
        }
        Map<String, String> mappingField2EsFieldMap = new HashMap<>(64);
        // The first query finds the indexkey of pbd_esconfig records that share this
        // configuration's index entity; if several rows match, the loop keeps the last one read.
        QFilter indexentityFilter = new QFilter("indexentity.id", "=",
            goodsEsConfigDyn.getString("indexentity.id"));
        String indexKey = "";
        try (DataSet esMappingPropDs = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pbd_esconfig",
                        "indexkey", new QFilter[] {indexentityFilter}, null)) {
            for (Row row : esMappingPropDs) {
                indexKey = row.getString("indexkey");
            }
        }

        // The second query maps each mapping field of the configurations with that indexkey to its
        // search field number; a mapping field that appears twice keeps the last number read.
        try (DataSet esMappingPropDs = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pbd_esconfig",
                        "entryentity.esmapping.number,entryentity.esmapping.mappingfield",
                        new QFilter[] {new QFilter("indexkey", "=",indexKey)}, null)) {
            esMappingPropDs.forEach(row -> {
                mappingField2EsFieldMap.put(row.getString(
                                "entryentity.esmapping.mappingfield"), row.getString("entryentity.esmapping.number"));
            });
        }

        List<EsFilterField> res = new ArrayList<>();
        List<QFilter> filters = getFilters();
        // Filters whose property has no mapped search field are dropped. Example: a filter mapped
        // to number n1 with "in" and value list [1, 2] becomes EsFilterField(n1, "in", {1, 2}),
        // while one with "=" and value 5 becomes (n1, "=", {5}).
        for (QFilter qFilter : filters) {
            String number = mappingField2EsFieldMap.get(qFilter.getProperty());
            if (StringUtils.isNotBlank(number)) {
                Object value = qFilter.getValue();
                // The "in" test ignores case, and the value is then treated as a List; the
                // operator itself is passed through unchanged.
                if ("in".equalsIgnoreCase(qFilter.getCP())) {
                    res.add(new EsFilterField(number, qFilter.getCP(), ((List<Object>)value).toArray()));
                } else {
                    res.add(new EsFilterField(number, qFilter.getCP(), new Object[] {qFilter.getValue()}));
                }
            }
        }
        return res;
    }

    /**
     * 自定义选择时，待选商品id
     */
    public List<Long> getGoodsIdByCustomSelect() {
        // Returns one goods.id per entryentity row, in row order.
        DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("entryentity");
        List<Long> res = new ArrayList<>(entryCol.size());
        for (DynamicObject entry : entryCol) {
            res.add(entry.getLong("goods.id"));
        }
        return res;
    }

    /**
     * 分类内排序
     */
    public boolean isSortInCategory() {
        return dyn.getBoolean("sort_in_category");
    }
}
