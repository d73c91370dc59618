/*
 * Assembles the data a procurement mall home page renders from one page-configuration record:
 * logo, navigation categories, carousel, footer, and a paged list of floor cards that may include
 * one scene-purchase card. Either constructor loads or takes the record and then builds two maps
 * between component ids and component-object numbers, and every getter finds its component through
 * those maps, loads it from the business-data cache and copies fields into plain view objects.
 * Floor cards pull goods through the product-obtain service and group them by category, while
 * scene cards read goods, tags and prices from scenario schemes. Image paths pass through one
 * helper that makes them absolute and appends the current account id, and the "themeColor"
 * placeholder is swapped for the current user's theme color.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.pmm.business.model.product.PmmProdObtain;
import kd.scm.pmm.business.model.product.ProductObtainResult;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;
import kd.scm.pmm.business.service.PmmProductObtainService;

public class MainPageConfig {
    private static final Log log = LogFactory.getLog(MainPageConfig.class.getName());
    private static final String THEME_COLOR = "themeColor";
    /**
     * The page-configuration record: its "entryentity" rows name the components placed on the page
     * and its "categoryentry" rows hold the navigation categories.
     */
    private final DynamicObject dyn;
    /**
     * Keyed by component-object number such as "pmm_logo", so it holds one id per number; the
     * single-instance components (logo, carousel, link, enterprise) are found through it.
     */
    private Map<String, Long> componentNameToIdMap;
    /**
     * Reverse map keyed by component id; floors use it because many floor components share the
     * number "pmm_floor" and would overwrite each other in the forward map.
     */
    private Map<Object, String> idToComponentNameMap;
    /**
     * Resolved during field initialization, before either constructor body runs, so a
     * RequestContext with a current user must exist when the object is built; String.valueOf turns
     * a missing color into the text "null".
     */
    private final String userThemeColor = String.valueOf(
            UserServiceHelper.getUserThemeNumAndVerNew(RequestContext.get().getCurrUserId()).get("color"));

    /**
     * Loads the configuration record by id from the cache, then builds the component maps that
     * every getter depends on.
     */
    public MainPageConfig(Long id) {
        dyn = BusinessDataServiceHelper.loadSingleFromCache(id, "pmm_compconfig");
        initComponentNameIdMap();
    }

    /**
     * Uses a record the caller already holds; it must carry its "entryentity" rows, because
     * building the maps reads them straight away.
     */
    public MainPageConfig(DynamicObject dyn) {
        this.dyn = dyn;
        initComponentNameIdMap();
    }

    /**
     * 初始化组件名称和id的映射关系
     */
    private void initComponentNameIdMap() {
        componentNameToIdMap = new HashMap<>(16);
        idToComponentNameMap = new HashMap<>(16);

        DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("entryentity");

        List<Long> componentIds = new ArrayList<>();
        // Collects the component id of each placed entry in entry order; repeated ids are passed
        // to the cache loader as they are.
        for (DynamicObject entry : entryCol) {
            componentIds.add(entry.getLong("component.id"));
        }

        // Loads all referenced components in one cache call. When two components share a
        // component-object number, the forward map keeps whichever the loaded map yields last,
        // while the reverse map keeps both.
        Map<Object, DynamicObject> componentDynMap = BusinessDataServiceHelper
                .loadFromCache(componentIds.toArray(), "pmm_component");
        componentDynMap.forEach((id, componentDyn) -> {
            componentNameToIdMap.put(componentDyn.getString("group.compobject.number"), componentDyn.getLong("id"));
            idToComponentNameMap.put(componentDyn.get("id"), componentDyn.getString("group.compobject.number"));
        });
    }

    /**
     * 获取logo
     *
     * @return
     */
    public Logo getLogo() {
        // Returns an empty Logo rather than null when the page has no logo component or the logo
        // record is not in the cache, so callers can always read it.
        Logo logo = new Logo();
        // 获取logo组件id
        Long logoId = componentNameToIdMap.get("pmm_logo");
        if (logoId != null) {
            DynamicObject logoDyn = BusinessDataServiceHelper.loadSingleFromCache(logoId, "pmm_logo");
            if (logoDyn != null) {
                logo.setImgUrl(getPictureUrl(logoDyn.getString("picture")));
                logo.setBrowserIconUrl(getPictureUrl(logoDyn.getString("tabimg")));
            }
        }

        return logo;
    }

    /**
     * 获取导航菜单数据
     *
     * @return
     */
    public List<NavMenuData> getNavMenuDataList() {
        // Builds the category tree in one pass over the rows, so row order matters: a row attaches
        // only to a parent already placed in the map, which means a parent row must come before
        // its children.
        DynamicObjectCollection categoryEntryCol = dyn.getDynamicObjectCollection("categoryentry");
        // Caches the source per standard id so EcApiUtil.getSource runs once per standard; a blank
        // result counts as not cached and is looked up again on the next row with that standard.
        Map<String, String> standardSourceMap = new HashMap<>();
        Map<String, NavMenuData> navMenuDataMap = new HashMap<>(categoryEntryCol.size() << 2);
        for (DynamicObject categoryEntry : categoryEntryCol) {
            String parentId = categoryEntry.getString("category.parent.id");
            String id = categoryEntry.getString("category.id");
            String categoryNumber = categoryEntry.getString("category.number");
            int level = categoryEntry.getInt("category.level");
            int sort = categoryEntry.getInt("sort");
            String longNumber = categoryEntry.getString("category.longnumber");
            String name = categoryEntry.getString("category.name");

            NavMenuData navMenuData = new NavMenuData();
            navMenuData.setNumber(categoryNumber);
            navMenuData.setLevel(level);
            navMenuData.setLongNumber(longNumber);
            navMenuData.setSort(sort);
            navMenuData.setName(name);
            navMenuData.setId(id);
            String standardId = categoryEntry.getString("category.standard.id");
            // 设置来源
            String source = standardSourceMap.get(standardId);
            if (StringUtils.isBlank(source)) {
                source = EcApiUtil.getSource(standardId);
                standardSourceMap.put(standardId, source);
            }

            navMenuData.setSource(source);
            navMenuData.setParentid(parentId);

            // 放入到一和二级分类map里
            if (level <= 2) {
                navMenuDataMap.put(id, navMenuData);
            }

            // 放入到父级的map下
            NavMenuData parentMenuData = navMenuDataMap.get(parentId);
            if (parentMenuData != null) {
                List<NavMenuData> children = parentMenuData.getChildren();
                if (children == null) {
                    children = new ArrayList<>();
                    parentMenuData.setChildren(children);
                }
                children.add(navMenuData);
            }
        }

        List<NavMenuData> navMenuDatas = new ArrayList<>(navMenuDataMap.size());
        // Roots are the level-1 nodes; only their direct children are sorted here, by
        // NavMenuData's natural ordering, while level-2 child lists keep row order.
        navMenuDataMap.forEach((entryId, navMenuData) -> {
            if (navMenuData.getLevel() == 1) {
                navMenuDatas.add(navMenuData);
                if (navMenuData.getChildren() != null) {
                    Collections.sort(navMenuData.getChildren());
                }
            }

        });

        // Sorts the roots by the same natural ordering; the map's own iteration order is not kept.
        Collections.sort(navMenuDatas);

        return navMenuDatas;
    }

    /**
     * 获取商品来源
     *
     * @return
     */
    public String getSource() {
        // Returns the configured "goodsclass" text exactly as stored.
        return dyn.getString("goodsclass");
    }

    /**
     * 获取轮播图数据
     *
     * @return
     */
    public MalSwiper getMalSwiper() {
        MalSwiper malSwiper = new MalSwiper();

        // 获取轮播图组件id
        Long carouselId = componentNameToIdMap.get("pmm_carousel");
        // Returns an empty MalSwiper when no carousel component is placed on the page.
        if (carouselId != null) {
            DynamicObject malSwiperDyn = BusinessDataServiceHelper.loadSingleFromCache(carouselId, "pmm_carousel");
            malSwiper.setBannerUrl(getPictureUrl(malSwiperDyn.getString("banner")));
            List<SwiperSlide> swiperSlides = new ArrayList<>();
            malSwiper.setSwiperSlide(swiperSlides);

            // 轮播图开关
            SwiperOption swiperOption = new SwiperOption();
            // Autoplay and delay are copied straight from the carousel record with no defaults or
            // unit conversion.
            swiperOption.setAutoplay(malSwiperDyn.getBoolean("isautoplay"));
            swiperOption.setDelay(malSwiperDyn.getInt("delay"));

            malSwiper.setOption(swiperOption);

            DynamicObjectCollection malSwiperEntryCol = malSwiperDyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject malSwiperEntry : malSwiperEntryCol) {
                SwiperSlide swiperSlide = new SwiperSlide();
                swiperSlide.setImgSrc(getPictureUrl(malSwiperEntry.getString("picture")));
                // A slide linked to a product-obtain record points at the search page for that
                // record; the free-text url is used only when the link is blank.
                String productObtainId = malSwiperEntry.getString("entry_product_obtain.id");
                if (StringUtils.isNotBlank(productObtainId)) {
                    swiperSlide.setUrl(getProdObtainToSearchUrl(productObtainId));
                } else {
                    swiperSlide.setUrl(malSwiperEntry.getString("url"));
                }

                swiperSlide.setTitle(malSwiperEntry.getString("pic_title"));
                swiperSlide.setDesc(malSwiperEntry.getString("pic_desc"));
                // 文字颜色
                swiperSlide.setTitleColor(malSwiperEntry.getString("font_color"));
                // 描述颜色
                swiperSlide.setDescColor(malSwiperEntry.getString("desc_color"));
                swiperSlides.add(swiperSlide);
            }
        }
        return malSwiper;
    }

    /**
     * 获取底部栏数据
     *
     * @return
     */
    public BottomBox getBottomBox() {
        BottomBox bottomBox = new BottomBox();
        // Enterprise information is always set, as an empty object when nothing is configured.
        bottomBox.setEnterprise(getEnterprise());

        // 底部左侧链接
        Long pmmLink = componentNameToIdMap.get("pmm_link");
        if (pmmLink != null) {
            // The link list is set only when the link record loads; otherwise the BottomBox keeps
            // no link list at all.
            DynamicObject pmmLinkDyn = BusinessDataServiceHelper.loadSingleFromCache(pmmLink, "pmm_link");
            if (pmmLinkDyn != null) {
                List<Link> links = new ArrayList<>();
                DynamicObjectCollection entryentity = pmmLinkDyn.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    Link link = new Link();
                    link.setName(entry.getString("title"));
                    link.setUrl(entry.getString("url"));
                    links.add(link);
                }
                bottomBox.setLink(links);
            }
        }
        return bottomBox;
    }

    /**
     * Reads only the first enterprise entry's "information"; further rows are ignored, and an
     * empty Enterprise comes back when nothing is configured.
     */
    private Enterprise getEnterprise() {
        Enterprise enterprise = new Enterprise();
        // 获取企业信息
        Long pmmEnterprise = componentNameToIdMap.get("pmm_enterprise");
        if (pmmEnterprise != null) {
            DynamicObject enterpriseDyn = BusinessDataServiceHelper
                    .loadSingleFromCache(pmmEnterprise, "pmm_enterprise");
            if (enterpriseDyn != null) {
                DynamicObjectCollection entryentityCol = enterpriseDyn
                        .getDynamicObjectCollection("entryentity");
                if (!entryentityCol.isEmpty()) {
                    enterprise.setIntroduce(entryentityCol.get(0).getString("information"));
                }

            }
        }
        return enterprise;
    }

    /**
     * 获取楼层数据
     *
     * @return
     */
    public Floors getFloors(int start, int size) {
        // Builds one page of floor cards: start and size count regular floor components only, and
        // scene-type components are counted separately to decide whether the scene card belongs on
        // this page.
        Floors floors = new Floors();

        DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("entryentity");

        // 所有楼层组件id
        List<Object> componentIdList = new ArrayList<>();

        for (DynamicObject entry : entryCol) {
            // Keeps only floor components, in entry order; this order drives paging, floor titles
            // and where the scene card goes.
            if ("pmm_floor".equals(idToComponentNameMap.get(entry.get("component.id")))) {
                componentIdList.add(entry.get("component.id"));
            }
        }

        // Only floors whose validity window contains the current time are loaded; the rest are
        // skipped below but still advance curflow.
        Date now = TimeServiceHelper.now();
        QFilter validDateRangeFilter = new QFilter("valid_date_start", "<=", now)
                .and("valid_date_end", ">=", now);
        Map<Object, DynamicObject> floorDynMap = BusinessDataServiceHelper.loadFromCache(
                "pmm_floor", new QFilter[]{new QFilter("id", "in", componentIdList)
                        .and(validDateRangeFilter)});

        // The total counts every currently valid floor component, scene-type ones included, not
        // the number of cards returned.
        floors.setTotal(floorDynMap.size());
        Set<Long> floorFirstComponentIdSet = new HashSet<>(componentIdList.size());// 楼层标题只需要添加一次，使用set
        Map<Long, List<CardBody>> floorIdCardBodyMap = new LinkedHashMap<>(size);
        int current = 0;
        int curflow = 0;// 当前楼层组件的序号（和pager的current无关）
        Long currentFloorId = 0L;// 看当前楼层标题是否已经存在
        boolean showScenesCard = false;// 是否显示聚采中心
        boolean hasScenesCard = false;// 是否存在聚采中心卡片
        int scenesflow = 0;// 聚采卡片所在楼层组件的序号
        for (Object componentId : componentIdList) {
            curflow++;
            DynamicObject componentDyn = floorDynMap.get(componentId);
            if (componentDyn == null) {
                continue;
            }
            String showWay = componentDyn.getString("show_way");
            // Scene-type components make no card here. Only the first one met can switch the scene
            // card on, and only when its position curflow lies in start+1 to start+size; for
            // start=0, size=3 a scene at position 3 shows, one at position 5 does not, and any
            // later scene never triggers once a scene was seen.
            if (ComponentType.GOODS_LIST_SIX.getVal().equals(showWay)
                    || ComponentType.GOODS_LIST_EIGHT.getVal().equals(showWay)
                    || ComponentType.GOODS_LIST_SEVEN.getVal().equals(showWay)) {
                if (curflow > start && curflow < start + size + 1 && !showScenesCard && !hasScenesCard) {
                    showScenesCard = true;
                    scenesflow = curflow;// 记录在第几个楼层组件插入聚采卡片
                }
                hasScenesCard = true;
                continue;// 场景采购卡片后面做
            }
            long floorId = componentDyn.getLong("group.id");

            // 有新楼层才需要显示楼层标题
            if (!currentFloorId.equals(floorId)) {
                floorFirstComponentIdSet.add(componentDyn.getLong("id"));
                currentFloorId = floorId;
            }

            // Skips the first start regular components and keeps the next size; with start=3,
            // size=3 the fourth to sixth regular components become cards.
            if (current < start) {
                current++;
                continue;
            }

            // Continues rather than breaks, so title marking and the scene flags still see every
            // remaining component.
            if (current >= start + size) {
                continue;
            }

            current++;
            CardBody cardBody = new CardBody();

            Long productObtainId = componentDyn.getLong("product_obtain.id");
            cardBody.setComponent(showWay);
            cardBody.setId(componentId.toString());
            Map<String, Object> data = new HashMap<>();
            // Each show way fetches and shapes its data differently; a show way that matches none
            // of these branches still yields a card, with an empty data map.
            if (ComponentType.GOODS_LIST_THREE.getVal().equals(showWay)) {
                // 商品分3列
                ProductObtainResult acquisitionResult = PmmBusinessServiceFactory
                        .serviceOf(PmmProductObtainService.class).obtain(new PmmProdObtain(productObtainId));
                // Prices are included only when the page setting "show_price" is on.
                List<CategoryGoods> categoryGoods = getCategoryGoods(acquisitionResult, showPrice());
                data.put("categoryGoods", categoryGoods);
                data.put("cardOption", getCardOption(componentDyn));
            } else if (ComponentType.GOODS_LIST_TWO.getVal().equals(showWay)) {
                // 商品分2列
                ProductObtainResult acquisitionResult = PmmBusinessServiceFactory
                        .serviceOf(PmmProductObtainService.class).obtain(new PmmProdObtain(productObtainId));
                data.put("cardTitle", getCardTitle(componentDyn));
                data.put("categoryGoods", getCategoryGoods(acquisitionResult, showPrice()));
            } else if (ComponentType.GOODS_LIST_FOUR.getVal().equals(showWay)) {
                // 店铺
                data.put("cardTitle", getCardTitle(componentDyn));
                data.put("storeList", getStores(componentDyn));
            } else if (ComponentType.GOODS_LIST_ONE.getVal().equals(showWay)) {
                // 商品一行多个
                ProductObtainResult acquisitionResult = PmmBusinessServiceFactory
                        .serviceOf(PmmProductObtainService.class).obtain(new PmmProdObtain(productObtainId));
                data.put("goodsGroup", getGoodsGroup(acquisitionResult));
                data.put("cardOption", getCardOption(componentDyn));
                List<CategoryGoods> categoryGoods = getCategoryGoods(acquisitionResult, showPrice());
                // The banner is built from the component's first entry and the category list
                // already built, then converted with fastjson's JSON.toJSON.
                data.put("banner", JSON.toJSON(getBanner(componentDyn, categoryGoods)));
            } else if (ComponentType.GOODS_LIST_FIVE.getVal().equals(showWay)) {
                // 商品分三列带底部分类
                ProductObtainResult acquisitionResult = PmmBusinessServiceFactory
                        .serviceOf(PmmProductObtainService.class).obtain(new PmmProdObtain(productObtainId));
                data.put("cardOption", getCardOption(componentDyn));
                List<CategoryGoods> categoryGoods = getCategoryGoods(acquisitionResult, showPrice());
                data.put("categoryGoods", categoryGoods);
                data.put("goodsList", getGoodsList(acquisitionResult, showPrice()));
                data.put("banner", JSON.toJSON(getBanner(componentDyn, categoryGoods)));
            }

            cardBody.setData(data);
            // Groups cards by floor group; a group that shows up again later adds its cards to the
            // list created at its first position.
            List<CardBody> cardBodyList = floorIdCardBodyMap.getOrDefault(floorId, new ArrayList<>());
            cardBodyList.add(cardBody);
            floorIdCardBodyMap.put(floorId, cardBodyList);

        }

        CardBody scenesCardInfo = null;
        CardBody scenesTitleCardBody = null;
        // Scene data is gathered from every valid scene-type component, not only those whose
        // position falls on this page.
        if (showScenesCard) {
            // 查询并组织聚采中心数据
            Set<Long> scenarioschemeids = new HashSet<>();//组件所关联的方案 方案id
            Map<Long, String> show_wayMap = new HashMap<>();//key-组件id，value-组件展示方式
            Map<Long, String> componentNameMap = new HashMap<>();//key-组件id，value-组件名称
            Map<Long, Long> componentidMap = new HashMap<>();//key-组件id，value-组件关联的方案id
            List<Long> componentidList = new ArrayList<>(8);//组件id
            for (Object componentId : componentIdList) {
                DynamicObject componentDyn = floorDynMap.get(componentId);
                if (componentDyn == null) {
                    continue;
                }
                String showWay = componentDyn.getString("show_way");
                if (ComponentType.GOODS_LIST_SIX.getVal().equals(showWay)
                        || ComponentType.GOODS_LIST_EIGHT.getVal().equals(showWay)
                        || ComponentType.GOODS_LIST_SEVEN.getVal().equals(showWay)) {
                    scenarioschemeids.add(componentDyn.getLong("scenarioscheme.id"));
                    show_wayMap.put(componentDyn.getLong("id"), showWay);
                    componentNameMap.put(componentDyn.getLong("id"), componentDyn.getString("name"));
                    componentidMap.put(componentDyn.getLong("id"), componentDyn.getLong("scenarioscheme.id"));
                    componentidList.add(componentDyn.getLong("id"));
                }
            }
            // getCjcg may still return null, when the current org does not use scenario schemes or
            // no linked scheme loads, and then neither the title nor the scene card is added.
            if (scenarioschemeids.size() > 0) {
                // 有关联方案才添加
                scenesCardInfo = getCjcg(scenarioschemeids, show_wayMap, componentNameMap, componentidMap,
                        componentidList);
                if (scenesCardInfo != null) {
                    scenesTitleCardBody = new CardBody();
                    scenesTitleCardBody.setComponent(ComponentType.MODULE_TITLE.getVal());
                    Map<String, Object> data = new HashMap<>();
                    // The scene section title is a localized resource string rather than a group
                    // name.
                    data.put("title", ResManager.loadKDString("场景采购", "MainPageConfig_1",
                            "scm-pmm-business"));
                    scenesTitleCardBody.setData(data);
                }
            }
        }

        // curindex starts at start and rises once per floor group, plus once when the scene card
        // goes in. The scene card goes in once: before the group at which curindex equals
        // scenesflow - 1, else after the last group.
        int curindex = start;
        List<CardBody> cardBodies = new ArrayList<>();
        for (Map.Entry<Long, List<CardBody>> cardBodyEntry : floorIdCardBodyMap.entrySet()) {
            // Example: components A (group 1), S (scene), C (group 2) with start=0, size=3 give
            // scenesflow=2; before group 2 curindex is 1, equal to scenesflow-1, so the scene
            // title and card go between the two groups.
            if (curindex == scenesflow - 1 && scenesCardInfo != null) {
                cardBodies.add(scenesTitleCardBody);
                cardBodies.add(scenesCardInfo);
                curindex++;
            }
            // The id of the group's first shown card, turned back into a Long, decides whether a
            // floor title goes in front of the group.
            Long cardBodyId = Long.valueOf(cardBodyEntry.getValue().get(0).getId());
            // 如果是该楼层的第一个组件，则添加楼层标题
            if (floorFirstComponentIdSet.contains(cardBodyId)) {
                CardBody titleCardBody = new CardBody();
                titleCardBody.setComponent(ComponentType.MODULE_TITLE.getVal());
                Map<String, Object> data = new HashMap<>();
                // The title text is the floor group's name, read from the first card's own floor
                // record.
                data.put("title", floorDynMap.get(cardBodyId).getString("group.name"));
                titleCardBody.setData(data);
                cardBodies.add(titleCardBody);

            }
            cardBodies.addAll(cardBodyEntry.getValue());
            curindex++;
        }
        // Fallback for when no position matched: with A, B (group 1), S, C, D (group 2), start=0,
        // size=3, scenesflow is 3 but curindex only reaches 0 and 1 before a group, so the scene
        // card is appended at the end.
        if (scenesCardInfo != null && !cardBodies.contains(scenesCardInfo)) {
            cardBodies.add(scenesTitleCardBody);
            cardBodies.add(scenesCardInfo);
        }
        floors.setCardBodies(cardBodies);

        return floors;
    }

    /**
     * Unlike getGoodsGroup and getCategoryGoods, keeps every returned goods record, including ones
     * with a blank name.
     */
    private List<Goods> getGoodsList(ProductObtainResult acquisitionResult, boolean showPrice) {
        List<Goods> goodsList = new ArrayList<>(acquisitionResult.getGoodsObjMap().size());
        for (Map.Entry<Long, Map<String, Object>> goodsEntry : acquisitionResult.getGoodsObjMap().entrySet()) {
            Goods goods = getGoods(goodsEntry.getValue(), showPrice);
            goodsList.add(goods);
        }
        return goodsList;
    }

    /**
     * Reads the first entry only; its colors go through getColor so the theme placeholder is
     * resolved.
     */
    private Banner getBanner(DynamicObject componentDyn, List<CategoryGoods> categoryGoodsList) {
        Banner banner = new Banner();
        DynamicObjectCollection entryentityCol = componentDyn.getDynamicObjectCollection("entryentity");
        // 有图标
        // 目前每个卡片只有一个图标, 新增组件的时候要注意这块
        if (!entryentityCol.isEmpty()) {
            banner.setTitle(entryentityCol.get(0).getString("pic_title"));
            banner.setSubTitle(entryentityCol.get(0).getString("pic_desc"));
            banner.setTitleColor(getColor(entryentityCol.get(0).getString("font_color")));
            banner.setSubTitleColor(getColor(entryentityCol.get(0).getString("desc_color")));
            banner.setTagColor(getColor(entryentityCol.get(0).getString("tag_color")));
        }

        // 显示分类才需要分类图标
        if (entryentityCol.isEmpty() || !entryentityCol.get(0).getBoolean("notshowcategory")) {
            List<Category> categories = new ArrayList<>(categoryGoodsList.size());
            categoryGoodsList.forEach(categoryGoods -> {
                categories.add(categoryGoods.getCategory());
            });
            banner.setCategories(categories);
        }
        return banner;
    }

    /**
     * Keeps only records with a non-blank name, priced according to the page's show_price setting.
     */
    private List<Goods> getGoodsGroup(ProductObtainResult acquisitionResult) {
        // 组装组货数据
        List<Goods> goodsGroup = new ArrayList<>(acquisitionResult.getGoodsObjMap().size());
        for (Map.Entry<Long, Map<String, Object>> goodsEntry : acquisitionResult.getGoodsObjMap().entrySet()) {
            if (checkGoodsInfoValid(goodsEntry.getValue())) {
                Goods goods = getGoods(goodsEntry.getValue(), showPrice());
                goodsGroup.add(goods);
            }
        }
        return goodsGroup;
    }

    /**
     * One store per entry; the store id is the entry row id, and the product-obtain id is set only
     * when the entry links to one.
     */
    private List<Store> getStores(DynamicObject componentDyn) {
        DynamicObjectCollection componentEntryCol = componentDyn.getDynamicObjectCollection("entryentity");
        List<Store> storeList = new ArrayList<>(componentEntryCol.size());

        for (DynamicObject componentEntry : componentEntryCol) {
            Store store = new Store();
            store.setCardTitle(componentEntry.getString("pic_title"));
            String fontColor = getColor(componentEntry.getString("font_color"));
            store.setCardTitleColor(fontColor);
            String descriptionColor = getColor(componentEntry.getString("desc_color"));
            store.setDescriptionColor(descriptionColor);
            store.setDescription(componentEntry.getString("pic_desc"));
            store.setStoreId(componentEntry.getString("id"));
            store.setStoreImgPath(getPictureUrl(componentEntry.getString("picture")));
            String productObtainId = componentEntry.getString("entry_product_obtain.id");
            if (StringUtils.isNotBlank(productObtainId)) {
                store.setUrl(getProdObtainToSearchUrl(productObtainId));
                store.setProductObtainId(Long.valueOf(productObtainId));
            } else {
                store.setUrl(componentEntry.getString("url"));
            }
            storeList.add(store);
        }
        return storeList;
    }

    /**
     * Swaps the "themeColor" placeholder for the user's theme color; any other value, null
     * included, passes through unchanged.
     */
    private String getColor(String colorStr) {
        if (THEME_COLOR.equals(colorStr)) {
            return userThemeColor;
        } else {
            return colorStr;
        }
    }

    private static String getPictureUrl(String pictureUrl) {
        if (StringUtils.isBlank(pictureUrl)) {
            return pictureUrl;
        }
        String url;
        // Any path containing "http" anywhere is treated as already absolute and kept as is.
        if (pictureUrl.contains("http") || pictureUrl.contains("https")) {
            url = pictureUrl;
        } else {
            url = UrlService.getImageFullUrl(pictureUrl);
        }
        if (url.contains("?")) {
            url += "&accountId=" + RequestContext.get().getAccountId();
        } else {
            url += "?accountId=" + RequestContext.get().getAccountId();
        }
        return url;
    }

    private String getCardTitle(DynamicObject componentDyn) {
        return componentDyn.getString("name");
    }

    /**
     * 封装数据
     *
     * @param acquisitionResult
     * @return
     */
    public static List<CategoryGoods> getCategoryGoods(ProductObtainResult acquisitionResult, boolean showPrice) {
        Map<Object, List<Goods>> categoryToGoodsListMap = new HashMap<>(
                acquisitionResult.getGoodsObjMap().size());
        for (Map.Entry<Long, Map<String, Object>> goodsEntry : acquisitionResult.getGoodsObjMap().entrySet()) {
            if (checkGoodsInfoValid(goodsEntry.getValue())) {
                // A record with no classid falls into one shared group keyed by null.
                Object categoryId = goodsEntry.getValue().get("classid");
                List<Goods> goodsList = categoryToGoodsListMap.getOrDefault(categoryId, new ArrayList<>());
                categoryToGoodsListMap.put(categoryId, goodsList);

                Goods goods = getGoods(goodsEntry.getValue(), showPrice);
                goodsList.add(goods);
            }
        }

        List<CategoryGoods> categoryGoodsList = new ArrayList<>(categoryToGoodsListMap.size());

        for (Map.Entry<Object, List<Goods>> categoryToGoodsListEntry : categoryToGoodsListMap.entrySet()) {
            CategoryGoods categoryGoods = new CategoryGoods();

            // 商品列表为空的跳过
            List<Goods> goodsList = categoryToGoodsListEntry.getValue();
            if (!goodsList.isEmpty()) {
                categoryGoods.setId(String.valueOf(categoryToGoodsListEntry.getKey()));
                categoryGoods.setGoodsList(goodsList);
                // Category details come from the first goods' raw record, found by parsing its
                // product id back into a Long, so each record's "goodsid" must equal its key in
                // the goods map.
                categoryGoods.setCategory(getCategory(acquisitionResult.getGoodsObjMap().get(Long.valueOf(goodsList.get(0)
                        .getProductId()))));
                categoryGoodsList.add(categoryGoods);
            }
        }
        return categoryGoodsList;
    }

    /**
     * Filled only when the component has at least one entry; otherwise every field of the
     * CardOption stays unset.
     */
    private CardOption getCardOption(DynamicObject componentDyn) {
        CardOption cardOption = new CardOption();
        DynamicObjectCollection componentEntryCol = componentDyn.getDynamicObjectCollection("entryentity");
        Object color = UserServiceHelper.getUserThemeNumAndVerNew(RequestContext.get().getCurrUserId())
                .get("color");
        if (!componentEntryCol.isEmpty()) {
            cardOption.setLeftImg(getPictureUrl(componentEntryCol.get(0).getString("picture")));

            String productObtainId = componentDyn.getString("product_obtain.id");
            // The product-obtain id is first taken from the component and overwritten by the first
            // entry's own link when present, while moreUrl always uses the component's link.
            cardOption.setProductObtainId(componentDyn.getLong("product_obtain.id"));
            cardOption.setMoreUrl(getProdObtainToSearchUrl(productObtainId));

            String entryProductObtainId = componentEntryCol.get(0)
                    .getString("entry_product_obtain.id");
            String fontColor = componentEntryCol.get(0).getString("font_color");

            // Same substitution as getColor, but with a theme color fetched again for this call.
            if (THEME_COLOR.equals(fontColor)) {
                fontColor = String.valueOf(color);
            }

            cardOption.setFontColor(fontColor);
            if (StringUtils.isNotBlank(entryProductObtainId)) {
                cardOption.setProductObtainId(Long.valueOf(entryProductObtainId));
                cardOption.setUrl(getProdObtainToSearchUrl(entryProductObtainId));
            } else {
                cardOption.setUrl(componentEntryCol.get(0).getString("url"));
            }

            cardOption.setTitle(componentDyn.getString("name"));
        }
        return cardOption;
    }

    private String getProdObtainToSearchUrl(String productObtainId) {
        // Example: productObtainId "42" gives the domain context url followed by
        // "/index.html?formId=mal_newsearch_v1&productObtainId=42&accountId=" and the current
        // account id.
        return UrlService.getDomainContextUrl() + "/index.html?formId=mal_newsearch_v1&productObtainId="
                + productObtainId + "&accountId=" + RequestContext.get().getAccountId();
    }

    /**
     * 获取分类信息
     *
     * @param goodsInfoFromEs ES或者数据库中查询出来的组货信息数据
     * @return
     */
    private static Category getCategory(Map<String, Object> goodsInfoFromEs) {
        Category res = new Category();
        // Missing fields become the text "null" through String.valueOf rather than null values.
        res.setId(String.valueOf(goodsInfoFromEs.get("classid")));
        String classLongnumber = String.valueOf(goodsInfoFromEs.get("classlongnumber"));
        // The level is the number of dot-separated parts of the long number, so "01.02.05" gives
        // 3; a missing long number becomes "null" with level 1.
        res.setLevel(classLongnumber.split("\\.").length);
        res.setLongNumber(classLongnumber);
        res.setName(String.valueOf(goodsInfoFromEs.get("classname")));
        res.setNumber(String.valueOf(goodsInfoFromEs.get("classnumber")));
        res.setSource(String.valueOf(goodsInfoFromEs.get("source")));
        return res;
    }

    /**
     * 转换成组货数据对象
     *
     * @param goodsInfoFromEs ES或者数据库中查询出来的组货信息数据
     * @param showPrice       是否显示价格
     * @return
     */
    private static Goods getGoods(Map<String, Object> goodsInfoFromEs, boolean showPrice) {
        Goods goods = new Goods();
        // "goodsid", "number", "source" and "name" must be present, since toString is called on
        // them directly.
        goods.setProductId(goodsInfoFromEs.get("goodsid").toString());
        goods.setProductnumber(goodsInfoFromEs.get("number").toString());
        goods.setSource(goodsInfoFromEs.get("source").toString());
        goods.setProductName(goodsInfoFromEs.get("name").toString());
        // With showPrice off the shop price stays unset; with it on, a missing price becomes zero.
        if (showPrice) {
            if (goodsInfoFromEs.get("price") != null) {
                goods.setShopPrice(new BigDecimal(goodsInfoFromEs.get("price").toString()));
            } else {
                // 没查找到价格
                goods.setShopPrice(BigDecimal.ZERO);
            }
        }
        // A missing thumbnail becomes the text "null", which is not blank, so it still goes
        // through the full-url and account-id step.
        goods.setProductImgPath(getPictureUrl(String.valueOf(goodsInfoFromEs.get("thumbnail"))));

        // Self-operated goods show their own supplier name; goods from other platforms show the
        // platform's source name.
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goods.getSource())) {
            goods.setSupplier(String.valueOf(goodsInfoFromEs.get("suppliername")));
        } else {
            goods.setSupplier(String.valueOf(goodsInfoFromEs.get("source_name")));
        }
        // The contract is a one-element array holding the central purchase type name.
        goods.setContract(new String[]{String.valueOf(goodsInfoFromEs.get("centralpurtype_name"))});

        return goods;
    }

    /**
     * 检查组货返回的数据的有效性
     *
     * @param goodsInfoFromEs
     */
    private static boolean checkGoodsInfoValid(Map<String, Object> goodsInfoFromEs) {
        // 判断商品名称
        Object name = goodsInfoFromEs.get("name");
        // Name is the only field checked; records that pass can still lack fields getGoods needs.
        if (StringUtils.isBlank(name)) {
            return false;
        }

        return true;
    }

    public boolean showPrice() {
        // Read on each call from the configuration record, so the value reflects the record held
        // at construction.
        return dyn.getBoolean("show_price");
    }

    public CardBody getCjcg(Set<Long> scenarioschemeids, Map<Long, String> show_wayMap,
                            Map<Long, String> componentNameMap, Map<Long, Long> componentIdMap, List<Long> componentidList) {
        // Returns null at once when the current org is not among the use orgs of
        // "pmm_scenarioscheme".
        CardBody scenesCardInfo = new CardBody();
        //校验当前组织是否为场景方案的使用组织
        DynamicObjectCollection orgs = BaseDataServiceHelper.getAllUseOrg("pmm_scenarioscheme");
        long curOrg = RequestContext.get().getOrgId();
        boolean iscontainsOrg = false;
        for (DynamicObject org : orgs) {
            if (org.getLong("id") == curOrg) {
                iscontainsOrg = true;
                break;
            }
        }
        if (!iscontainsOrg) {
            return null;
        }

        // Loads only schemes that are both linked by a scene component and visible to the current
        // org under the base-data filter.
        QFilter idFilter = new QFilter("id", "in", scenarioschemeids);
        QFilter orgfilter = BaseDataServiceHelper.getBaseDataFilter("pmm_scenarioscheme", RequestContext.get()
                .getOrgId());
        Map<Object, DynamicObject> scenarioschemelistMap = BusinessDataServiceHelper
                .loadFromCache("pmm_scenarioscheme", new QFilter[]{orgfilter, idFilter});
        Collection<DynamicObject> scenarioschemelist = scenarioschemelistMap.values();
        List<ScenesCardDataInfo> cardList = new ArrayList<>(scenarioschemelist.size());

        //返回结果字段 component:组件类型;id:组件id;title:组件名称;imgpath:场景图片;sceneId:方案id;data:商品（标签商品）信息
        DynamicObject info = null;
        // One card entry per scene component, in the order getFloors collected them; components
        // whose scheme did not load are skipped, though their goods have already been obtained.
        for (Long componentid : componentidList) {
            //根据组件关联的方案获取商品
            ProductObtainResult acquisitionResult = PmmBusinessServiceFactory
                    .serviceOf(PmmProductObtainService.class).obtain(new PmmProdObtain(componentIdMap.get(componentid)));
            Set<Long> goodsSet = acquisitionResult.getGoodsObjMap().keySet();

            info = scenarioschemelistMap.get(componentIdMap.get(componentid));
            if (info == null) {
                continue;
            }
            DynamicObjectCollection tagentrys = info.getDynamicObjectCollection("tag_entryentity");
            // Maps tag id to its tag entry; a tag id listed twice keeps the later row.
            Map<Long, DynamicObject> tagentryMap = new HashMap<>(tagentrys.size());
            for (DynamicObject tagentry : tagentrys) {
                tagentryMap.put(tagentry.getLong("tag.id"), tagentry);
            }
            ScenesCardDataInfo scenesDataInfo = new ScenesCardDataInfo();
            String show_way = show_wayMap.get(componentid);
            if (show_way != null) {
                scenesDataInfo.setComponent(show_way);
            }
            Map dataMap = new HashMap<>(2);
            String componentName = componentNameMap.get(componentid);
            // Show ways equal to "GoodsListSeven", ignoring case, get goods grouped per tag; every
            // other scene type gets one flat goods list.
            if ("GoodsListSeven".equalsIgnoreCase(show_way)) {
                dataMap = getScenesCategoryGoodsDataInfo(info, componentName, tagentryMap, goodsSet);
            } else {//使用场景卡片方式
                dataMap = getScenesCardDataInfo(info, tagentryMap, componentName, goodsSet);
            }
            //场景标题
            scenesDataInfo.setTitle(componentName);
            //场景图片
            scenesDataInfo.setImgpath(getPictureUrl(info.getString("scenarioimg")));
            //方案id
            scenesDataInfo.setSceneId(info.getString("id"));
            //组件id
            scenesDataInfo.setId(componentid.toString());
            //商品信息
            scenesDataInfo.setData(dataMap);
            cardList.add(scenesDataInfo);
        }
        // Returns null when no scheme loaded; otherwise the card id is a random integer as text,
        // so it differs on every call.
        if (scenarioschemelist.size() > 0) {
            scenesCardInfo.setData(cardList);
            scenesCardInfo.setComponent("ScenesCard");
            SecureRandom random = new SecureRandom();
            scenesCardInfo.setId(Integer.toString(random.nextInt()));
            return scenesCardInfo;
        } else {
            return null;
        }


    }

    private Map getScenesCategoryGoodsDataInfo(DynamicObject info, String componentName, Map tagentryMap, Set<Long> goodsSet) {
        //取分录商品信息
        List<ScenesCardGoodsInfo> goodsList = new ArrayList<>(goodsSet.size());
        DynamicObjectCollection goodsEntrys = info.getDynamicObjectCollection("entryentity");
        // Prices, images and suppliers for the tiles come from this map, keyed by goods id.
        Map<Long, DynamicObject> goodsMap = getGoodsMap(goodsEntrys);

        //查找标签关联的商品
        Map<Long, List<ScenesCardGoodsInfo>> tagGoodsMap = new HashMap<>(16);
        for (DynamicObject goodsEntry : goodsEntrys) {
            // Scheme rows whose goods are not in the product-obtain result are dropped.
            if (!goodsSet.contains(goodsEntry.get("goods.id"))) {
                continue;
            }
            //记录标签id关联的商品信息
            if (tagGoodsMap.containsKey(goodsEntry.getLong("scenariotag.id"))) {
                goodsList = tagGoodsMap.get(goodsEntry.getLong("scenariotag.id"));
            } else {
                goodsList = new ArrayList<>(goodsSet.size());
            }

            ScenesCardGoodsInfo card = getScenesCardGoodsInfo(goodsEntry, tagentryMap, goodsMap);
            goodsList.add(card);
            tagGoodsMap.put(goodsEntry.getLong("scenariotag.id"), goodsList);
        }

        List<ScenesCategoryGoodsDataInfo> categoryGoodsList = new ArrayList<>(16);
        ScenesCategoryGoodsDataInfo scenesCategoryGoodsDataInfo = new ScenesCategoryGoodsDataInfo();
        DynamicObjectCollection tagentrys = info.getDynamicObjectCollection("tag_entryentity");
        // Output follows tag_entryentity order; tags with no goods are skipped, and goods whose
        // tag is not listed there never appear.
        for (DynamicObject tagentry : tagentrys) {
            if (tagGoodsMap.get(tagentry.get("tag.id")) == null || tagGoodsMap.get(tagentry.get("tag.id")).size() == 0) {
                continue;
            }
            scenesCategoryGoodsDataInfo = new ScenesCategoryGoodsDataInfo();
            Map category = new HashMap<>(4);
            category.put("name", tagentry.getDynamicObject("tag").get("name"));
            category.put("id", tagentry.get("tag.id").toString());
            category.put("left", tagentry.get("left"));
            category.put("top", tagentry.get("top"));
            scenesCategoryGoodsDataInfo.setCategory(category);
            scenesCategoryGoodsDataInfo.setGoodsList(tagGoodsMap.get(tagentry.get("tag.id")));
            categoryGoodsList.add(scenesCategoryGoodsDataInfo);
        }
        Map dataMap = new HashMap<>(2);
        dataMap.put("title", componentName);
        dataMap.put("categoryGoods", categoryGoodsList);
        return dataMap;
    }


    /**
     * Builds a flat list from all scheme rows in row order; here the goods set is not used to
     * filter rows.
     */
    private Map getScenesCardDataInfo(DynamicObject info, Map tagentryMap, String componentName, Set<Long> goodsSet) {
        List<ScenesCardGoodsInfo> goodsList = new ArrayList<>(goodsSet.size());
        DynamicObjectCollection goodsEntrys = info.getDynamicObjectCollection("entryentity");
        Map<Long, DynamicObject> goodsMap = getGoodsMap(goodsEntrys);
        List goodsids = new ArrayList<>(goodsEntrys.size());
        for (DynamicObject goodsEntry : goodsEntrys) {
            // Deduplicates by goods id text, so the first row wins; the same goods under two tags
            // keeps the first tag's position.
            if (goodsids.contains(goodsEntry.getString("goods.id"))) {
                continue;
            }
            ScenesCardGoodsInfo card = getScenesCardGoodsInfo(goodsEntry, tagentryMap, goodsMap);
            goodsList.add(card);
            goodsids.add(goodsEntry.getString("goods.id"));
        }
        Map dataMap = new HashMap<>(2);
        dataMap.put("title", componentName);
        dataMap.put("goodsList", goodsList);
        return dataMap;
    }

    private ScenesCardGoodsInfo getScenesCardGoodsInfo(DynamicObject goodsEntry, Map<Long, DynamicObject> tagentryMap, Map<Long, DynamicObject> goodsMap) {
        ScenesCardGoodsInfo card = new ScenesCardGoodsInfo();
        card.setProductId(goodsEntry.getString("goods.id"));//商品id
        if (goodsEntry.getDynamicObject("goods") != null) {
            card.setProductName(goodsEntry.getDynamicObject("goods").getString("name"));//商品名称
            card.setProductnumber(goodsEntry.getDynamicObject("goods").getString("number"));
        }
        String source = goodsEntry.getString("source");
        // A self-operated row is marked with source "1"; the row's "source" must be non-null for
        // this equals call.
        if (source.equals("pmm_prodmanage")) {
            card.setSource("1");// 1是自营
        }

        // Tag name and position are set only when the row's tag appears in the scheme's tag
        // entries.
        if (tagentryMap.containsKey(goodsEntry.getLong("scenariotag.id"))) {
            DynamicObject tagentry = tagentryMap.get(goodsEntry.getLong("scenariotag.id"));
            if (tagentry != null) {
                card.setTagName(tagentry.getDynamicObject("tag").getString("name"));
                card.setLeft(tagentry.getString("left"));
                card.setTop(tagentry.getString("top"));
            }
        }
        card.setTagId(goodsEntry.getString("scenariotag.id"));

        //分录上也存了supplier字段，先取分录上的供应商名称，再按商品来源取供应商名称覆盖
        DynamicObject goods = goodsMap.get(goodsEntry.getLong("goods.id"));
        // Image, price and supplier are set only when getGoodsMap found the goods record.
        if (goods != null) {
            //商品来源名称
            Map<String, String> sourceToSupplierNameMap = new HashMap<>(16);
            card.setProductImgPath(getPictureUrl(goods.getString("thumbnail")));//商品缩略图
            card.setShopPrice(goods.getBigDecimal("shopprice"));//商品价格
            // The row's supplier is only a default and is overwritten in both branches below.
            card.setSupplier(goodsEntry.getString("supplier"));//供应商名称
            if ("pmm_prodmanage".equals(goodsEntry.get("source"))) {//自营品-供应商名称
                card.setSupplier(goods.getString("supplier.name"));
            } else {//三方平台-供应商名称
                // For third-party goods the card's source becomes the mall source and the supplier
                // comes from EcApiUtil.getMalName; when the mall source is blank the supplier ends
                // up null.
                String supplierName = sourceToSupplierNameMap.get(goods.getString("mallgoods.source"));
                if (StringUtils.isBlank(supplierName)) {
                    String malsource = goods.getString("mallgoods.source");
                    if (StringUtils.isNotBlank(malsource)) {
                        card.setSource(malsource);
                        supplierName = EcApiUtil.getMalName(malsource);
                        sourceToSupplierNameMap.put(source, supplierName);
                    }
                }
                card.setSupplier(supplierName);
            }
        }
        return card;
    }

    //获取商品信息
    private Map<Long, DynamicObject> getGoodsMap(DynamicObjectCollection goods_entryentitys) {
        // Splits goods ids by row source; rows with a blank source are left out, so their tiles
        // get no price or image.
        List<Long> selfGoodsIds = new ArrayList<>(goods_entryentitys.size());
        List<Long> ecGoodsIds = new ArrayList<>(goods_entryentitys.size());
        for (DynamicObject entry : goods_entryentitys) {
            Long goodsId = entry.getLong("goods.id");
            String source = entry.getString("source");
            if (StringUtils.isNotBlank(source)) {
                if ("pmm_prodmanage".equals(source)) {
                    selfGoodsIds.add(goodsId);
                } else {
                    ecGoodsIds.add(goodsId);
                }
            }
        }
        Map<Long, DynamicObject> goodsMap = new HashMap<>(64);
        if (!selfGoodsIds.isEmpty()) {
            // Self-operated goods are read from "pmm_prodmanage" with their own supplier name,
            // thumbnail and shop price.
            DynamicObjectCollection selfGoodsEntryCol = QueryServiceHelper
                    .query("pmm_prodmanage",
                            "id,name,unit.name,supplier.name,thumbnail,shopprice ",
                            new QFilter[]{new QFilter("id", "in", selfGoodsIds)});
            for (DynamicObject selfGoodsEntry : selfGoodsEntryCol) {
                goodsMap.put(selfGoodsEntry.getLong("id"), selfGoodsEntry);
            }
        }
        if (!ecGoodsIds.isEmpty()) {
            // Mall goods come from price rows, aliased to the same id, name, thumbnail and
            // shopprice fields as self-operated rows; when a goods has several price rows, the
            // last one read wins.
            DynamicObjectCollection ecGoodsPriceEntryCol = QueryServiceHelper
                    .query("pbd_mallgoods_price",
                            "mallgoods.id id, mallgoods.name name,mallgoods.mainpic thumbnail,mallgoods.source,price shopprice",
                            new QFilter[]{new QFilter("mallgoods", "in", ecGoodsIds)});
            for (DynamicObject malGoodsEntry : ecGoodsPriceEntryCol) {
                // Mall rows go in after self-operated rows, so on an id clash the mall row
                // replaces the self-operated one.
                goodsMap.put(malGoodsEntry.getLong("id"), malGoodsEntry);
            }
        }

        return goodsMap;
    }
}
