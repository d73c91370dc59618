/*
 * Tests the main page config domain service, which turns a stored pmm_compconfig and its component
 * entries into a shop home page. The page has a frame (tabs, category menu, logo, carousel,
 * footer, login and user info) and paged floors of cards. saveAs stores one record under several
 * entities with a shared id, so a component reads both as its own form and as pmm_component, and a
 * scenario scheme also reads as a product-obtain scheme. Helpers build groups, floors valid around
 * today, configs, category schemes and indexed goods; kinds and data read cards back by component
 * name.
 */
package kd.scm.pmm.business.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.scm.pmm.business.model.mainpageconfig.BaseMainPageConfigInfo;
import kd.scm.pmm.business.model.mainpageconfig.CardBody;
import kd.scm.pmm.business.model.mainpageconfig.CardOption;
import kd.scm.pmm.business.model.mainpageconfig.CategoryGoods;
import kd.scm.pmm.business.model.mainpageconfig.Floors;
import kd.scm.pmm.business.model.mainpageconfig.Goods;
import kd.scm.pmm.business.model.mainpageconfig.MainPageConfig;
import kd.scm.pmm.business.model.mainpageconfig.MalSwiper;
import kd.scm.pmm.business.model.mainpageconfig.NavMenuData;
import kd.scm.pmm.business.model.mainpageconfig.ScenesCardDataInfo;
import kd.scm.pmm.business.model.mainpageconfig.ScenesCardGoodsInfo;
import kd.scm.pmm.business.model.mainpageconfig.ScenesCategoryGoodsDataInfo;
import kd.scm.pmm.business.model.mainpageconfig.Store;
import kd.scm.pmm.business.model.mainpageconfig.SwiperSlide;
import kd.scm.pmm.business.service.MainPageConfigDomainService;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;
import kd.scm.pmm.testsupport.HostTestBase;

class MainPageConfigDomainServiceImplTest extends HostTestBase {
    /**
     * One day in milliseconds, used to make floors valid from yesterday until tomorrow.
     */
    private static final long DAY = 86400000L;

    private final MainPageConfigDomainService service =
            PmmBusinessServiceFactory.serviceOf(MainPageConfigDomainService.class);

    /** Saves the same record under each entity with one id, as the host's inherited entities share a row. */
    private static long saveAs(Consumer<DynamicObject> fill, String... entities) {
        // Id 0 lets the first save assign a new id; each later entity is then saved under that
        // same id.
        long id = 0L;
        for (String entity : entities) {
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(entity);
            dyn.set("id", id);
            fill.accept(dyn);
            id = SaveServiceHelper.save(new DynamicObject[]{dyn})[0].getLong("id");
        }
        return id;
    }

    private static DynamicObject group(String form, String name) {
        // The group's compobject is a bos_formmeta numbered with the form name, which ties the
        // group to that component form.
        return save("pmm_compgroup", "name", name, "compobject", save("bos_formmeta", "number", form));
    }

    /** A component of the given form, also stored as the pmm_component it is. */
    private static long component(String form, DynamicObject group, Consumer<DynamicObject> fill) {
        return saveAs(d -> {
            d.set("group", group);
            fill.accept(d);
        }, form, "pmm_component");
    }

    /** A floor component valid today; fill may override. */
    private static long floor(DynamicObject group, String showWay, String name, Consumer<DynamicObject> fill) {
        return component("pmm_floor", group, d -> {
            d.set("show_way", showWay);
            d.set("name", name);
            // Start a day back and end a day ahead so the floor is current whenever the test runs;
            // fill runs afterwards and may override these, as the expired floor does.
            d.set("valid_date_start", new Date(System.currentTimeMillis() - DAY));
            d.set("valid_date_end", new Date(System.currentTimeMillis() + DAY));
            fill.accept(d);
        });
    }

    private static MainPageConfig config(Consumer<DynamicObject> fill, long... components) {
        // Configs are enabled and show prices unless fill overrides this. Components are added as
        // entry rows in argument order, and that order fixes the order of the floors.
        long id = saveAs(d -> {
            d.set("enable", "1");
            d.set("show_price", true);
            for (long component : components) {
                d.getDynamicObjectCollection("entryentity").addNew().set("component_id", component);
            }
            fill.accept(d);
        }, "pmm_compconfig");
        return new MainPageConfig(id);
    }

    /**
     * Acquisition mode 1 with one category row; floors and slides refer to the returned id to list
     * that category's goods.
     */
    private static long categoryObtain(long categoryId) {
        return saveAs(d -> {
            d.set("acquisition_mode", "1");
            d.set("platform", "1");
            d.getDynamicObjectCollection("categorys").addNew().set("fbasedataid_id", categoryId);
        }, "pmm_product_obtain");
    }

    private static void goods(long id, String name, long classId) {
        // Indexes a visible goods under classid at price 12.5, in class Pens, with a supplier name
        // the cards echo.
        index("goodsid", id, "number", "G" + id, "name", name, "source", "1", "mallstatus", "B",
                "isgoodvisible", true, "price", new BigDecimal("12.5"), "classid", classId, "classname", "Pens",
                "classnumber", "P01", "classlongnumber", "01.P01", "thumbnail", "/g.png", "suppliername", "Acme");
    }

    private static String url(String path) {
        // Expected relative URLs carry the domain context URL as prefix, as the service output
        // does.
        return UrlService.getDomainContextUrl() + path;
    }

    /** Each card as "title:..." for a title card, else its component. */
    private static List<String> kinds(Floors floors) {
        List<String> res = new ArrayList<>();
        for (CardBody card : floors.getCardBodies()) {
            // A title card carries its group name under "title", so the result reads like
            // "title:Office".
            res.add("moduleTitle".equals(card.getComponent())
                    ? "title:" + ((Map<?, ?>) card.getData()).get("title") : card.getComponent());
        }
        return res;
    }

    @SuppressWarnings("unchecked")
    private static <T> T data(Floors floors, String component, String key) {
        for (CardBody card : floors.getCardBodies()) {
            if (component.equals(card.getComponent())) {
                // Returns the key from the first card with that component, or null if no card
                // matches.
                return (T) ((Map<?, ?>) card.getData()).get(key);
            }
        }
        return null;
    }

    private void hostUser(String avatar) {
        // The frame reads avatar, colour and org name from these rows, and the tests expect them
        // as the current user's data.
        save("bos_user", "id", 1L, "name", "tester", "avatar", avatar, "color", "#f60");
        save("bos_org", "id", 100L, "name", "HQ");
    }

    @Test
    void baseMainPageConfigBuildsTheFrame() {
        hostUser("/img/u.png");
        save("bos_account", "number", "acct-1", "name", "Main account");
        // The categorystyle value "1" reaches getCategoryStyle; without this row the fallback test
        // gets "0".
        save("pmm_sysparam", "appid", "UUPIH+47DAK", "name", "categorystyle", "value", "1");
        long logo = component("pmm_logo", group("pmm_logo", "Logo"), d -> {
            d.set("picture", "/logo.png");
            d.set("tabimg", "https://cdn.example.com/tab.ico?v=2");
        });
        long carousel = component("pmm_carousel", group("pmm_carousel", "Carousel"), d -> {
            d.set("delay", 3000);
            d.getDynamicObjectCollection("entryentity").addNew().set("url", "/promo");
            d.getDynamicObjectCollection("entryentity").get(0).set("pic_title", "Sale");
        });
        long link = component("pmm_link", group("pmm_link", "Links"), d ->
                d.getDynamicObjectCollection("entryentity").addNew().set("title", "Help"));
        long enterprise = component("pmm_enterprise", group("pmm_enterprise", "About"), d ->
                d.getDynamicObjectCollection("entryentity").addNew().set("information", "We sell pens"));
        DynamicObject office = save("pbd_goodsclass", "name", "Office", "level", 1, "number", "01");
        MainPageConfig config = config(d -> {
            d.set("name", "Main");
            d.getDynamicObjectCollection("categoryentry").addNew().set("category", office);
        }, logo, carousel, link, enterprise);

        BaseMainPageConfigInfo info = service.getBaseMainPageConfig(config);

        assertNull(info.getErrorInfo());
        assertEquals("Main", info.getTabOption().get(0).getTitle());
        assertEquals("Office", info.getMenuData().get(0).getName());
        // A relative picture gets the domain prefix and ?accountId of the saved account. The
        // absolute tab icon keeps its host and gets &accountId, since it already has a query.
        assertEquals(url("/logo.png?accountId=acct-1"), info.getLogo().getImgUrl());
        assertEquals("https://cdn.example.com/tab.ico?v=2&accountId=acct-1", info.getBrowserIconUrl());
        assertEquals(3000, info.getMalSwiper().getOption().getDelay());
        assertEquals("Sale", info.getMalSwiper().getSwiperSlide().get(0).getTitle());
        assertEquals("/promo", info.getMalSwiper().getSwiperSlide().get(0).getUrl());
        assertEquals("We sell pens", info.getBottomBox().getEnterprise().getIntroduce());
        assertEquals("Help", info.getBottomBox().getLink().get(0).getName());
        assertTrue(info.getLoginInfo().isLogin());
        assertEquals("Main account", info.getLoginInfo().getAccountName());
        assertEquals(url("/img/u.png"), info.getUserInfo().getUserIcon());
        assertEquals("#f60", info.getUserInfo().getThemeColor());
        assertEquals("HQ", info.getUserInfo().getOrgName());
        assertEquals("1", info.getCategoryStyle());
        assertTrue(info.isShowPrice());
    }

    @Test
    void navMenuIsATreeOfLevelOneSortedWithChildrenSortedAndItsSource() {
        // Sort puts B(1) before A(2) at the top level, and A2(3) before A1(5) under A. Only
        // level-one classes are roots, each child hangs under its parent, and source comes from
        // the standard's platform, here "2".
        DynamicObject standard = save("pbd_goodsclassstandard", "platform", "2");
        DynamicObject a = save("pbd_goodsclass", "name", "A", "level", 1, "standard", standard);
        DynamicObject b = save("pbd_goodsclass", "name", "B", "level", 1, "standard", standard);
        DynamicObject a1 = save("pbd_goodsclass", "name", "A1", "level", 2, "parent", a, "standard", standard);
        DynamicObject a2 = save("pbd_goodsclass", "name", "A2", "level", 2, "parent", a, "standard", standard);
        DynamicObject a2x = save("pbd_goodsclass", "name", "A2x", "level", 3, "parent", a2, "standard", standard);
        Object[][] rows = {{a, 2}, {b, 1}, {a1, 5}, {a2, 3}, {a2x, 1}};
        MainPageConfig config = config(d -> {
            for (Object[] row : rows) {
                DynamicObject entry = d.getDynamicObjectCollection("categoryentry").addNew();
                entry.set("category", row[0]);
                entry.set("sort", row[1]);
            }
        });

        List<NavMenuData> menu = service.getNavMenuData(config);

        assertEquals(2, menu.size());
        assertEquals("B", menu.get(0).getName());
        NavMenuData menuA = menu.get(1);
        assertEquals("2", menuA.getSource());
        assertEquals("A2", menuA.getChildren().get(0).getName());
        assertEquals("A1", menuA.getChildren().get(1).getName());
        assertEquals("A2x", menuA.getChildren().get(0).getChildren().get(0).getName());
        // A leaf has null children, not an empty list.
        assertNull(menuA.getChildren().get(1).getChildren());
    }

    @Test
    void homePageConfigGivesTheLogoAndTabsFollowRankOfEnabledConfigs() {
        // Alone, the Own config shows its own logo. Once an enabled config marked isonhomepage
        // exists, getLogo returns that config's logo instead.
        long ownLogo = component("pmm_logo", group("pmm_logo", "Logo"), d -> d.set("picture", "/own.png"));
        long homeLogo = component("pmm_logo", group("pmm_logo", "Logo"), d -> d.set("picture", "http://x/home.png"));
        MainPageConfig own = config(d -> {
            d.set("name", "Own");
            d.set("rank", 2);
        }, ownLogo);
        assertEquals(url("/own.png?accountId=acct-1"), service.getLogo(own).getImgUrl());

        config(d -> {
            d.set("name", "Home");
            d.set("rank", 1);
            d.set("isonhomepage", true);
        }, homeLogo);
        config(d -> {
            d.set("name", "Off");
            d.set("enable", "0");
        });
        assertEquals("http://x/home.png?accountId=acct-1", service.getLogo(own).getImgUrl());
        List<String> tabs = new ArrayList<>();
        service.getTabOptions().forEach(t -> tabs.add(t.getTitle()));
        // Tabs list enabled configs by rank, so Home(1) comes before Own(2) and the disabled Off
        // is left out.
        assertEquals(Arrays.asList("Home", "Own"), tabs);
    }

    @Test
    void slidesLinkToTheirSchemeAndBlankPicturesStayBlank() {
        // A slide with a product-obtain scheme gets a search page URL for that scheme and its own
        // url is ignored; a slide without a picture keeps imgSrc null.
        long obtain = categoryObtain(11L);
        long carousel = component("pmm_carousel", group("pmm_carousel", "Carousel"), d -> {
            d.set("banner", "/banner.png?s=1");
            d.getDynamicObjectCollection("entryentity").addNew().set("entry_product_obtain_id", obtain);
            d.getDynamicObjectCollection("entryentity").get(0).set("url", "/ignored");
        });
        MalSwiper swiper = service.getMalSwiper(config(d -> { }, carousel));
        SwiperSlide slide = swiper.getSwiperSlide().get(0);
        assertEquals(url("/index.html?formId=mal_newsearch_v1&productObtainId=" + obtain + "&accountId=acct-1"),
                slide.getUrl());
        assertNull(slide.getImgSrc());
        // The banner already has a query, so accountId is added with &.
        assertEquals(url("/banner.png?s=1&accountId=acct-1"), swiper.getBannerUrl());
    }

    @Test
    void userAndLoginFallBackForBlankAvatarUnknownOrgAccountAndAnonymousUser() {
        // A blank avatar, no colour, no org row, no account and no category style parameter give
        // the defaults checked below. While a user is logged in, the default avatar path stays
        // relative.
        save("bos_user", "id", 1L, "name", "tester", "avatar", "");
        MainPageConfig config = config(d -> { });
        BaseMainPageConfigInfo info = service.getBaseMainPageConfig(config);
        assertEquals("/images/pc/emotion/default_person_82_82.png", info.getUserInfo().getUserIcon());
        assertNull(info.getUserInfo().getThemeColor());
        assertNull(info.getUserInfo().getOrgName());
        assertEquals("", info.getLoginInfo().getAccountName());
        assertEquals("0", info.getCategoryStyle());

        // User 0 counts as not logged in, and then the default avatar does get the domain prefix.
        RequestContext.get().setCurrUserId(0L);
        info = service.getBaseMainPageConfig(config);
        assertFalse(info.getLoginInfo().isLogin());
        assertEquals(url("/images/pc/emotion/default_person_82_82.png"), info.getUserInfo().getUserIcon());
    }

    @Test
    void failuresAreReportedInErrorInfo() {
        long logo = component("pmm_logo", group("pmm_logo", "Logo"), d -> d.set("picture", "/logo.png"));
        long carousel = component("pmm_carousel", group("pmm_carousel", "Carousel"), d -> { });
        // Deleting the carousel record leaves the config pointing at a missing carousel. The build
        // reports an error and keeps the logo, while user info stays null.
        DeleteServiceHelper.delete("pmm_carousel", new QFilter("id", "=", carousel).toArray());
        BaseMainPageConfigInfo info = service.getBaseMainPageConfig(config(d -> { }, logo, carousel));
        assertNotNull(info.getErrorInfo());
        assertNotNull(info.getLogo().getImgUrl());
        assertNull(info.getUserInfo());

        // Scheme 999 was never saved, so getFloors returns error info and null card bodies.
        long broken = floor(group("pmm_floor", "Office"), "GoodsListTwo", "Writing",
                d -> d.set("product_obtain_id", 999L));
        Floors floors = service.getFloors(config(d -> { }, broken), 0, 5);
        assertNotNull(floors.getErrorInfo());
        assertNull(floors.getCardBodies());
    }

    @Test
    void floorsGiveGroupTitlesAndCards() {
        hostUser("/img/u.png");
        goods(1L, "Blue pen", 11L);
        goods(2L, "Red pen", 11L);
        goods(3L, "", 11L);
        long obtain = categoryObtain(11L);
        long writing = floor(group("pmm_floor", "Office"), "GoodsListTwo", "Writing",
                d -> d.set("product_obtain_id", obtain));
        long shops = floor(group("pmm_floor", "Stores"), "GoodsListFour", "Shops", d -> {
            DynamicObject entry = d.getDynamicObjectCollection("entryentity").addNew();
            entry.set("pic_title", "Acme store");
            // themeColor resolves to the current user's colour, #f60, as the store card shows.
            entry.set("font_color", "themeColor");
            entry.set("url", "/acme");
        });

        Floors floors = service.getFloors(config(d -> { }, writing, shops), 0, 10);

        assertEquals(2, floors.getTotal());
        assertEquals(Arrays.asList("title:Office", "GoodsListTwo", "title:Stores", "GoodsListFour"), kinds(floors));
        assertEquals("Writing", data(floors, "GoodsListTwo", "cardTitle"));
        List<CategoryGoods> categoryGoods = data(floors, "GoodsListTwo", "categoryGoods");
        assertEquals("Pens", categoryGoods.get(0).getCategory().getName());
        Goods pen = categoryGoods.get(0).getGoodsList().get(0);
        assertEquals(2, categoryGoods.get(0).getGoodsList().size());
        assertEquals("Blue pen", pen.getProductName());
        assertEquals(new BigDecimal("12.5"), pen.getShopPrice());
        assertEquals("Acme", pen.getSupplier());
        Store store = this.<List<Store>>data(floors, "GoodsListFour", "storeList").get(0);
        assertEquals("Acme store", store.getCardTitle());
        assertEquals("#f60", store.getCardTitleColor());
        assertEquals("/acme", store.getUrl());
    }

    @Test
    void eachShowWayFillsItsOwnCardData() {
        hostUser("/img/u.png");
        goods(1L, "Blue pen", 11L);
        goods(2L, "", 11L);
        long obtain = categoryObtain(11L);
        long entryObtain = categoryObtain(12L);
        DynamicObject office = group("pmm_floor", "Office");
        long three = floor(office, "GoodsListThree", "Three", d -> {
            d.set("product_obtain_id", obtain);
            DynamicObject entry = d.getDynamicObjectCollection("entryentity").addNew();
            entry.set("picture", "/left.png");
            entry.set("font_color", "themeColor");
            entry.set("entry_product_obtain_id", entryObtain);
        });
        long one = floor(office, "GoodsListOne", "One", d -> d.set("product_obtain_id", obtain));
        long five = floor(office, "GoodsListFive", "Five", d -> {
            d.set("product_obtain_id", obtain);
            // With notshowcategory set, the GoodsListFive banner has no categories.
            d.getDynamicObjectCollection("entryentity").addNew().set("notshowcategory", true);
        });
        long odd = floor(office, "GoodsListNine", "Odd", d -> { });

        Floors floors = service.getFloors(config(d -> d.set("show_price", false), three, one, five, odd), 0, 10);

        assertEquals(Arrays.asList("title:Office", "GoodsListThree", "GoodsListOne", "GoodsListFive", "GoodsListNine"),
                kinds(floors));
        CardOption option = data(floors, "GoodsListThree", "cardOption");
        assertEquals(url("/left.png?accountId=acct-1"), option.getLeftImg());
        assertEquals("#f60", option.getFontColor());
        // The option keeps the entry's scheme id. The floor's own scheme goes into moreUrl and the
        // entry's scheme into url.
        assertEquals(Long.valueOf(entryObtain), option.getProductObtainId());
        assertTrue(option.getMoreUrl().contains("productObtainId=" + obtain + "&"));
        assertTrue(option.getUrl().contains("productObtainId=" + entryObtain + "&"));
        List<CategoryGoods> threeGoods = data(floors, "GoodsListThree", "categoryGoods");
        assertNull(threeGoods.get(0).getGoodsList().get(0).getShopPrice());
        assertEquals(1, this.<List<Goods>>data(floors, "GoodsListOne", "goodsGroup").size());
        assertNotNull(((Map<?, ?>) data(floors, "GoodsListOne", "banner")).get("categories"));
        assertEquals(2, this.<List<Goods>>data(floors, "GoodsListFive", "goodsList").size());
        assertNull(((Map<?, ?>) data(floors, "GoodsListFive", "banner")).get("categories"));
        assertTrue(((Map<?, ?>) floors.getCardBodies().get(4).getData()).isEmpty());
    }

    @Test
    void pagingSkipsExpiredFloorsAndTitlesOfGroupsStartedOnEarlierPages() {
        DynamicObject office = group("pmm_floor", "Office");
        DynamicObject stores = group("pmm_floor", "Stores");
        long f1 = floor(office, "GoodsListFour", "F1", d -> { });
        long f2 = floor(office, "GoodsListFour", "F2", d -> { });
        long expired = floor(stores, "GoodsListFour", "F3", d -> d.set("valid_date_end", new Date(0L)));
        long f4 = floor(stores, "GoodsListFour", "F4", d -> { });
        MainPageConfig config = config(d -> { }, f1, f2, expired, f4);

        Floors second = service.getFloors(config, 1, 1);
        assertEquals(3, second.getTotal());
        // F2's group title is not repeated, because Office began before this offset.
        assertEquals(Arrays.asList("GoodsListFour"), kinds(second));
        assertEquals(String.valueOf(f2), second.getCardBodies().get(0).getId());

        Floors rest = service.getFloors(config, 2, 5);
        // Stores begins within this page, so its title comes first and F4 is the second card.
        assertEquals(Arrays.asList("title:Stores", "GoodsListFour"), kinds(rest));
        assertEquals(String.valueOf(f4), rest.getCardBodies().get(1).getId());
    }

    /** A scene component of the show way, its scheme (also its product-obtain scheme) and one self goods. */
    private static long scene(String showWay, String name) {
        // The scheme is saved as both pmm_scenarioscheme and pmm_product_obtain, with acquisition
        // mode 6 and create org 100, which the scene card needs. Its one entry is a pmm_prodmanage
        // goods, indexed as visible and tagged Desk.
        DynamicObject supplier = save("bd_supplier", "name", "Acme");
        DynamicObject pen = save("pmm_prodmanage", "name", "Blue pen", "number", "BP", "supplier", supplier,
                "thumbnail", "/bp.png", "shopprice", new BigDecimal("9.9"));
        index("goodsid", pen.getLong("id"), "source", "1", "mallstatus", "B", "isgoodvisible", true);
        DynamicObject tag = save("pmm_scenariotag", "name", "Desk");
        long scheme = saveAs(d -> {
            d.set("createorg_id", 100L);
            d.set("acquisition_mode", "6");
            d.set("scenarioimg", "/scene.png");
            DynamicObject entry = d.getDynamicObjectCollection("entryentity").addNew();
            entry.set("goods", pen);
            entry.set("source", "pmm_prodmanage");
            entry.set("scenariotag", tag);
            DynamicObject tagEntry = d.getDynamicObjectCollection("tag_entryentity").addNew();
            tagEntry.set("tag", tag);
            tagEntry.set("left", "10");
        }, "pmm_scenarioscheme", "pmm_product_obtain");
        // Every scene floor is put in a Scenes group with the scheme attached.
        return floor(group("pmm_floor", "Scenes"), showWay, name, d -> d.set("scenarioscheme_id", scheme));
    }

    @Test
    void sceneCardGoesInOnceBeforeTheNextGroupOrAtTheEnd() {
        save("bos_org", "id", 100L, "name", "HQ");
        long f1 = floor(group("pmm_floor", "Office"), "GoodsListFour", "F1", d -> { });
        long f2 = floor(group("pmm_floor", "Stores"), "GoodsListFour", "F2", d -> { });
        long scene = scene("GoodsListSix", "School");

        // Scene floors are gathered into one card under a fixed title, not the group name. It goes
        // in before the next non-scene group, or at the end when none follows.
        Floors between = service.getFloors(config(d -> { }, f1, scene, f2), 0, 10);
        assertEquals(Arrays.asList("title:Office", "GoodsListFour", "title:场景采购", "ScenesCard",
                "title:Stores", "GoodsListFour"), kinds(between));

        Floors atEnd = service.getFloors(config(d -> { }, f1, f2, scene), 0, 10);
        assertEquals(Arrays.asList("title:Office", "GoodsListFour", "title:Stores", "GoodsListFour",
                "title:场景采购", "ScenesCard"), kinds(atEnd));
    }

    @Test
    @SuppressWarnings("unchecked")
    void sceneCardListsEachSceneAndNeedsTheOrgAndAPlaceInThePage() {
        save("bos_org", "id", 100L, "name", "HQ");
        long flat = scene("GoodsListSix", "School");
        long byTag = scene("GoodsListSeven", "Office day");
        MainPageConfig config = config(d -> { }, flat, byTag);

        // Both scenes share one card, at index 1 after its title. GoodsListSix gives a flat
        // goodsList and GoodsListSeven groups goods by tag into categoryGoods.
        List<ScenesCardDataInfo> scenes = (List<ScenesCardDataInfo>) service.getFloors(config, 0, 5)
                .getCardBodies().get(1).getData();
        assertEquals(2, scenes.size());
        assertEquals("School", scenes.get(0).getTitle());
        assertEquals(url("/scene.png?accountId=acct-1"), scenes.get(0).getImgpath());
        ScenesCardGoodsInfo pen = ((List<ScenesCardGoodsInfo>) scenes.get(0).getData().get("goodsList")).get(0);
        assertEquals("Blue pen", pen.getProductName());
        // A pmm_prodmanage goods is reported with source "1".
        assertEquals("1", pen.getSource());
        assertEquals("Desk", pen.getTagName());
        assertEquals("Acme", pen.getSupplier());
        assertEquals(new BigDecimal("9.9"), pen.getShopPrice());
        ScenesCategoryGoodsDataInfo desk = ((List<ScenesCategoryGoodsDataInfo>) scenes.get(1).getData()
                .get("categoryGoods")).get(0);
        assertEquals("Desk", desk.getCategory().get("name"));
        assertEquals("Blue pen", desk.getGoodsList().get(0).getProductName());

        // From offset 1 no cards come back, since here the scene card only fits at the start of
        // the page list.
        assertTrue(service.getFloors(config, 1, 5).getCardBodies().isEmpty());
        // Replacing org 100 with 200 leaves the schemes' create org without a row, and the page
        // then has no cards.
        DeleteServiceHelper.delete("bos_org", new QFilter("id", "=", 100L).toArray());
        save("bos_org", "id", 200L, "name", "Branch");
        assertTrue(service.getFloors(config, 0, 5).getCardBodies().isEmpty());
    }
}
