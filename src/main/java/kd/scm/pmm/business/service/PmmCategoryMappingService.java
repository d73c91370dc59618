/*
 * Maps own categories (selfclass) to e-commerce platform categories (ecclass) and back by querying
 * the pmm_categoryunion entity, where each row pairs one selfclass with one ecclass on one
 * platform. Every query reads the SELECTORS columns. getEcInfo turns a row's ecclass side into a
 * PmmCategoryMappingInfo tagged with the row's platform, and getSelfInfo turns its selfclass side
 * into one tagged with "1". Some lookups drop results on platforms that getEnableStandardPlats
 * reads from pmm_ecadmit. For the EsFilterField path, getQFilterByCustomEsFilterFields builds at
 * most one filter each for number, name and id, and the three go to the query together as the
 * filter array.
 */
package kd.scm.pmm.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.malcore.domain.PmmCategoryMappingInfo;

/**
 * 品类相关映射公共类
 */
public class PmmCategoryMappingService {

    /**
     * getEcInfo and getSelfInfo read exactly these keys, so any field they need must also be
     * listed here or the row will not carry it.
     */
    private static final String SELECTORS = "selfclass.number,ecclass.number,selfclass.id,ecclass.id,ecclass.name,platform,selfclass.longnumber,ecclass.longnumber,selfclass.name";

    /**
     * 根据自有品类获取电子卖场品类
     */
    public Map<String, Set<PmmCategoryMappingInfo>> getEcCategoryMapBySelf(Set<String> classNos) {
        // Key is the selfclass long number; the value set gathers the ecclass info of every
        // matching row, so a category mapped on two platforms gets two infos under one key.
        Map<String, Set<PmmCategoryMappingInfo>> categoryMap = new HashMap<String, Set<PmmCategoryMappingInfo>>(16);
        // 查询品类对应. 原始品类
        if (classNos.size() > 0) {
            QFilter qFilter = new QFilter("selfclass.longnumber", "in", classNos);
            DynamicObjectCollection infoCols = QueryServiceHelper.query("pmm_categoryunion", SELECTORS, qFilter.toArray());
            for (DynamicObject info : infoCols) {
                String srcClassNo = info.getString("selfclass.longnumber");
                Set<PmmCategoryMappingInfo> classIds = new HashSet<PmmCategoryMappingInfo>(16);
                // 因为有多个映射平台
                if (null != categoryMap.get(srcClassNo)) {
                    classIds = categoryMap.get(srcClassNo);
                }
                classIds.add(getEcInfo(info));
                categoryMap.put(srcClassNo, classIds);
            }
        }
        return categoryMap;
    }

    /**
     * 获取已启用电商的平台（标准品的渠道）
     */
    private Set<String> getEnableStandardPlats() {
        // Keeps enabled admission records of the current tenant whose openstatus is anything but
        // "2".
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE)
                .and(new QFilter("openstatus", "!=", "2").and(new QFilter("tenantid", "=", RequestContext.getOrCreate().getTenantId())));
        Map<Object, DynamicObject> ecadmits = BusinessDataServiceHelper.loadFromCache("pmm_ecadmit", "platform", new QFilter[]{qFilter});
        Set<String> platformSet = new HashSet<String>(16);
        Iterator<Map.Entry<Object, DynamicObject>> iterator = ecadmits.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Object, DynamicObject> infoMap = iterator.next();
            // Only the platform code is kept, so several records on one platform collapse into one
            // entry.
            platformSet.add(infoMap.getValue().getString("platform"));
        }

        return platformSet;
    }

    /**
     * 根据电子卖场品类获取自有品类
     */
    public Map<String, PmmCategoryMappingInfo> getSelfCategoryMapByEc(Set<String> classNos, String sources) {
        // Key is the ecclass long number; if several rows share a key on the given platform, the
        // last row read wins and only its selfclass is returned.
        Map<String, PmmCategoryMappingInfo> categoryMap = new HashMap<String, PmmCategoryMappingInfo>(16);
        // 查询品类对应. 原始品类
        if (classNos.size() > 0) {
            QFilter qFilter = new QFilter("ecclass.longnumber", "in", classNos);
            qFilter.and(new QFilter("platform", "=", sources));
            DynamicObjectCollection infoCols = QueryServiceHelper.query("pmm_categoryunion", SELECTORS, qFilter.toArray());
            for (DynamicObject info : infoCols) {
                String srcClassNo = info.getString("ecclass.longnumber");
                categoryMap.put(srcClassNo, getSelfInfo(info));
            }
        }
        return categoryMap;
    }

    /**
     * 根据品类id获取 对应品类信息
     */
    public Set<PmmCategoryMappingInfo> getMappingCategorysByClassId(Set<Long> classIds) {
        Set<PmmCategoryMappingInfo> categoryInfos = new HashSet<PmmCategoryMappingInfo>(16);
        if (classIds.size() > 0) {
            // A row matches when the id is on either side, and each matching row adds both of its
            // sides, so the result also holds the partner categories of the given ids.
            QFilter qFilter = new QFilter("ecclass.id", "in", classIds);
            qFilter.or(new QFilter("selfclass.id", "in", classIds));
            // 排除已启用的标准品渠道
            final Set<String> enableStandardPlats = getEnableStandardPlats();
            qFilter.and(new QFilter("platform", "not in", enableStandardPlats));
            DynamicObjectCollection infoCols = QueryServiceHelper.query("pmm_categoryunion", SELECTORS, qFilter.toArray());
            for (DynamicObject info : infoCols) {
                categoryInfos.add(getEcInfo(info));
                categoryInfos.add(getSelfInfo(info));
            }
        }
        return categoryInfos;
    }

    /**
     * 根据搜索关键字，返回映射的品类信息
     */
    @Deprecated
    public Set<PmmCategoryMappingInfo> getCategorysBySearchText(String classField, String searchText, String sources) {
        // The later checks replace the filter rather than adding to it: classlongnumber wins over
        // classnumber, which wins over the default name match. For example classField "classnumber
        // like" with searchText "01" gives selfclass.number like %01% or ecclass.number like %01%.
        QFilter qFilter = new QFilter("selfclass.name", "=", searchText);
        qFilter.or(new QFilter("ecclass.name", "=", searchText));
        if (classField.contains("like")) {
            qFilter = new QFilter("selfclass.name", "like", '%' + searchText + '%');
            qFilter.or(new QFilter("ecclass.name", "like", '%' + searchText + '%'));
        }
        if (classField.contains("classnumber")) {
            qFilter = new QFilter("selfclass.number", "=", searchText);
            qFilter.or(new QFilter("ecclass.number", "=", searchText));
            if (classField.contains("like")) {
                qFilter = new QFilter("selfclass.number", "like", '%' + searchText + '%');
                qFilter.or(new QFilter("ecclass.number", "like", '%' + searchText + '%'));
            }
        }
        if (classField.contains("classlongnumber")) {
            qFilter = new QFilter("selfclass.longnumber", "=", searchText);
            qFilter.or(new QFilter("ecclass.longnumber", "=", searchText));
            if (classField.contains("like")) {
                qFilter = new QFilter("selfclass.longnumber", "like", '%' + searchText + '%');
                qFilter.or(new QFilter("ecclass.longnumber", "like", '%' + searchText + '%'));
            }
        }

        // sources is a comma-separated list of platform codes; blank parts are skipped. "1" is the
        // code getSelfInfo gives own categories, so "1,3" keeps isContainSelf true while "3" alone
        // sets it false.
        boolean isContainSelf = true;
        List<String> keyWords = new ArrayList<String>(8);
        if (!StringUtils.isEmpty(sources)) {
            for (String source : sources.split(",")) {
                if (StringUtils.isNotBlank(source)) keyWords.add(source);
            }
            if (!keyWords.contains("1")) isContainSelf = false;
        }
        DynamicObjectCollection infoCols = QueryServiceHelper.query("pmm_categoryunion", SELECTORS, qFilter.toArray());
        Set<PmmCategoryMappingInfo> classInfos = new HashSet<PmmCategoryMappingInfo>(16);
        for (DynamicObject info : infoCols) {
            String selfClassName = info.getString("selfclass.name");
            String platform = info.getString("platform");
            // With no sources, every queried row adds both its sides.
            if (StringUtils.isEmpty(sources))
                {

                classInfos.add(getEcInfo(info));
                classInfos.add(getSelfInfo(info));
            }
			else {
                // When "1" is listed, a row passes if its selfclass name contains searchText or
                // its platform is listed; otherwise only a listed platform lets it pass. For
                // example with sources "1,3", a platform "5" row passes only through the name
                // test.
                if (isContainSelf) {
                    if (selfClassName.contains(searchText)) {
                        classInfos.add(getEcInfo(info));
                        classInfos.add(getSelfInfo(info));
                    } else {
                        if (keyWords.contains(platform)) {
                            classInfos.add(getSelfInfo(info));
                            classInfos.add(getEcInfo(info));
                        }
                    }
                } else {
                    if (keyWords.contains(platform)) {
                        classInfos.add(getSelfInfo(info));
                        classInfos.add(getEcInfo(info));
                    }
                }
            }
        }
        // 排除已启用的标准品渠道
        final Set<PmmCategoryMappingInfo> newClassInfos = new HashSet<PmmCategoryMappingInfo>(16);
        final Set<String> enableStandardPlats = getEnableStandardPlats();
        for (final PmmCategoryMappingInfo info : classInfos) {
            if (!enableStandardPlats.contains(info.getPalform())) {
                newClassInfos.add(info);
            }
        }
        return newClassInfos;
    }

    /**
     * 根据自定义的esFileter，返回映射内的品类信息
     */
    public Set<PmmCategoryMappingInfo> getCategorySetCustomEsFilterFields(List<EsFilterField> newEsFilterFields) {
        Set<PmmCategoryMappingInfo> categorySet = new HashSet<PmmCategoryMappingInfo>(16);

        // Only fields named classnumber, classname or classid produce filters; if none is present
        // the query is skipped and an empty set returned.
        List<QFilter> qFilters = getQFilterByCustomEsFilterFields(newEsFilterFields, true);
        if (qFilters.size() == 0) {
            return categorySet;
        }
        DynamicObjectCollection infoCols = QueryServiceHelper.query("pmm_categoryunion", SELECTORS, qFilters.toArray(new QFilter[0]));
        for (DynamicObject info : infoCols) {
            setCategorySet(info, categorySet);
        }
        return categorySet;
    }

    /**
     * 获取类别信息qfilter
     */
    private List<QFilter> getQFilterByCustomEsFilterFields(List<EsFilterField> newEsFilterFields, boolean isContainEc) {
        // With isContainEc true, each filter matches on either the selfclass or the ecclass side.
        QFilter classNoQFilter = getClassNoQFilter(newEsFilterFields, isContainEc);
        QFilter classNameQFilter = getClassNameQFilter(newEsFilterFields, isContainEc);
        QFilter classIdQFilter = getClassIdQFilter(newEsFilterFields, isContainEc);

        List<QFilter> qFilters = new ArrayList<QFilter>(16);
        if (null != classNoQFilter) {
            qFilters.add(classNoQFilter);
        }
        if (null != classNameQFilter) {
            qFilters.add(classNameQFilter);
        }
        if (null != classIdQFilter) {
            qFilters.add(classIdQFilter);
        }
        return qFilters;
    }

    /**
     * 获取类别id filter
     */
    private QFilter getClassIdQFilter(List<EsFilterField> newEsFilterFields, boolean isContainEc) {
        QFilter qFilter = null;
        // Each classid field first gets a filter on its whole keyword array. For the single-value
        // operators the filter is rebuilt on the first keyword only, and the other keywords are
        // ignored. For example cp "=" with keywords [10, 20] gives selfclass.id = 10 or ecclass.id
        // = 10. An empty array keeps the array form. Several classid fields are combined with and.
        for (EsFilterField esFilterField : newEsFilterFields) {
            if ("classid".equals(esFilterField.getName())) {
                QFilter classIdQFilter = new QFilter("selfclass.id", esFilterField.getCp(), esFilterField.getKeywords());
                if (isContainEc) {
                    classIdQFilter.or(new QFilter("ecclass.id", esFilterField.getCp(), esFilterField.getKeywords()));
                }
                // match/like有多个，默认获取一个
                if (esFilterField.getCp().equals("=") || esFilterField.getCp().equals("match") || esFilterField.getCp().equals("like") ||
                        esFilterField.getCp().equals("not like") || esFilterField.getCp().equals("!=")) {
                    if (esFilterField.getKeywords().length > 0) {
                        classIdQFilter = new QFilter("selfclass.id", esFilterField.getCp(), esFilterField.getKeywords()[0]);
                        if (isContainEc) {
                            classIdQFilter.or(new QFilter("ecclass.id", esFilterField.getCp(), esFilterField.getKeywords()[0]));
                        }
                    }
                }
                if (null == qFilter) {
                    qFilter = classIdQFilter;
                } else {
                    qFilter.and(classIdQFilter);
                }
            }
        }
        return qFilter;
    }

    /**
     * 获取类别编码 filter
     */
    private QFilter getClassNoQFilter(List<EsFilterField> newEsFilterFields, boolean isContainEc) {
        QFilter qFilter = null;
        // Same construction as the id filter, applied to classnumber fields and the number
        // columns.
        for (EsFilterField esFilterField : newEsFilterFields) {
            if ("classnumber".equals(esFilterField.getName())) {
                QFilter classNoQFilter = new QFilter("selfclass.number", esFilterField.getCp(), esFilterField.getKeywords());
                if (isContainEc) {
                    classNoQFilter.or(new QFilter("ecclass.number", esFilterField.getCp(), esFilterField.getKeywords()));
                }
                // match/like有多个，默认获取一个
                if (esFilterField.getCp().equals("=") || esFilterField.getCp().equals("match") || esFilterField.getCp().equals("like") ||
                        esFilterField.getCp().equals("not like") || esFilterField.getCp().equals("!=")) {
                    if (esFilterField.getKeywords().length > 0) {
                        classNoQFilter = new QFilter("selfclass.number", esFilterField.getCp(), esFilterField.getKeywords()[0]);
                        if (isContainEc) {
                            classNoQFilter.or(new QFilter("ecclass.number", esFilterField.getCp(), esFilterField.getKeywords()[0]));
                        }
                    }
                }
                if (null == qFilter) {
                    qFilter = classNoQFilter;
                } else {
                    qFilter.and(classNoQFilter);
                }
            }
        }
        return qFilter;
    }

    /**
     * 获取类别名称 filter
     */
    private QFilter getClassNameQFilter(List<EsFilterField> newEsFilterFields, boolean isContainEc) {
        QFilter qFilter = null;
        // Same construction as the id filter, applied to classname fields and the name columns.
        for (EsFilterField esFilterField : newEsFilterFields) {
            if ("classname".equals(esFilterField.getName())) {
                QFilter classNameQFilter = new QFilter("selfclass.name", esFilterField.getCp(), esFilterField.getKeywords());
                if (isContainEc) {
                    classNameQFilter.or(new QFilter("ecclass.name", esFilterField.getCp(), esFilterField.getKeywords()));
                }
                if (esFilterField.getCp().equals("=") || esFilterField.getCp().equals("match") || esFilterField.getCp().equals("like") ||
                        esFilterField.getCp().equals("not like") || esFilterField.getCp().equals("!=")) {
                    if (esFilterField.getKeywords().length > 0) {
                        classNameQFilter = new QFilter("selfclass.name", esFilterField.getCp(), esFilterField.getKeywords()[0]);
                        if (isContainEc) {
                            classNameQFilter.or(new QFilter("ecclass.name", esFilterField.getCp(), esFilterField.getKeywords()[0]));
                        }
                    }
                }
                if (null == qFilter) {
                    qFilter = classNameQFilter;
                } else {
                    qFilter.and(classNameQFilter);
                }
            }
        }
        return qFilter;
    }

    /**
     * Adds both sides of one mapping row, self first, then ec.
     */
    private void setCategorySet(DynamicObject info, Set<PmmCategoryMappingInfo> categorySet) {
        PmmCategoryMappingInfo selfInfo = getSelfInfo(info);
        categorySet.add(selfInfo);
        PmmCategoryMappingInfo ecInfo = getEcInfo(info);
        categorySet.add(ecInfo);

    }

    /**
     * The platform comes from the row, and the info records the selfclass id it maps to, so each
     * info describes one mapping.
     */
    private PmmCategoryMappingInfo getEcInfo(DynamicObject info) {
        PmmCategoryMappingInfo ecInfo = new PmmCategoryMappingInfo();
        ecInfo.setId(info.getLong("ecclass.id"));
        ecInfo.setName(info.getString("ecclass.name"));
        ecInfo.setLongNumber(info.getString("ecclass.longnumber"));
        ecInfo.setNumber(info.getString("ecclass.number"));
        ecInfo.setPalform(info.getString("platform"));
        ecInfo.setMappingSelfClassId(info.getLong("selfclass.id"));
        return ecInfo;
    }

    /**
     * The platform is always "1", and the mapped ec ids hold only this row's ecclass id. A
     * selfclass on several rows therefore yields one info per row, each with a single ec id.
     */
    private PmmCategoryMappingInfo getSelfInfo(DynamicObject info) {
        PmmCategoryMappingInfo selfInfo = new PmmCategoryMappingInfo();
        selfInfo.setId(info.getLong("selfclass.id"));
        selfInfo.setName(info.getString("selfclass.name"));
        selfInfo.setNumber(info.getString("selfclass.number"));
        selfInfo.setLongNumber(info.getString("selfclass.longnumber"));
        selfInfo.setPalform("1");
        Set<Long> ecIds = new HashSet<Long>(16);
        ecIds.add(info.getLong("ecclass.id"));
        selfInfo.setMappingEcClassIds(ecIds);
        return selfInfo;
    }
}
