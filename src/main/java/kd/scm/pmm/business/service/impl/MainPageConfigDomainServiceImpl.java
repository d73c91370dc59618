/*
 * Builds the pieces of a mall home page for the current request: logo, tab options, navigation
 * menu, swiper, bottom box, floors, login and user details. Most parts come from the passed
 * MainPageConfig. Tab options and the home-page logo are read from cached pmm_compconfig records.
 * User, account and organization details come from RequestContext and platform helpers.
 * getBaseMainPageConfig calls the other getters in one pass and bundles their results; it and
 * getFloors store any exception's stack trace on the returned object instead of throwing.
 */
package kd.scm.pmm.business.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.pmm.business.model.mainpageconfig.BaseMainPageConfigInfo;
import kd.scm.pmm.business.model.mainpageconfig.BottomBox;
import kd.scm.pmm.business.model.mainpageconfig.Floors;
import kd.scm.pmm.business.model.mainpageconfig.LoginInfo;
import kd.scm.pmm.business.model.mainpageconfig.Logo;
import kd.scm.pmm.business.model.mainpageconfig.MainPageConfig;
import kd.scm.pmm.business.model.mainpageconfig.MalSwiper;
import kd.scm.pmm.business.model.mainpageconfig.NavMenuData;
import kd.scm.pmm.business.model.mainpageconfig.TabOption;
import kd.scm.pmm.business.model.mainpageconfig.UserInfo;
import kd.scm.pmm.business.service.MainPageConfigDomainService;

public class MainPageConfigDomainServiceImpl implements MainPageConfigDomainService {
    @Override
    public Logo getLogo(MainPageConfig mainPageConfig) {
        // Only an enabled configuration flagged for the home page can override the logo; when none
        // is cached, the logo of the passed configuration is returned instead.
        QFilter filter = new QFilter("enable", "=", "1")
                .and("isonhomepage", "=", true);
        DynamicObject configDyn = BusinessDataServiceHelper.loadSingleFromCache("pmm_compconfig", new QFilter[]{filter});
        if (configDyn != null) {
            MainPageConfig entityMainPageConfig = new MainPageConfig(configDyn);
            return entityMainPageConfig.getLogo();
        }
        return mainPageConfig.getLogo();
    }

    @Override
    public List<TabOption> getTabOptions() {
        QFilter filter = new QFilter("enable", "=", "1");
        // Every enabled configuration becomes one tab, so the list is empty when none are enabled.
        Map<Object, DynamicObject> configDynMap = BusinessDataServiceHelper.loadFromCache("pmm_compconfig", new QFilter[]{filter});
        List<TabOption> tabOptions = new ArrayList<>();
        configDynMap.forEach((id, configDyn) -> {
            TabOption tabOption = new TabOption();
            tabOption.setTitle(configDyn.getString("name"));
            tabOption.setValue(configDyn.getString("id"));
            tabOption.setRank(configDyn.getInt("rank"));
            tabOptions.add(tabOption);
        });
        // Ordering follows TabOption's own natural order, so the map's iteration order does not
        // matter.
        Collections.sort(tabOptions);
        return tabOptions;
    }

    @Override
    public List<NavMenuData> getNavMenuData(MainPageConfig mainPageConfig) {
        return mainPageConfig.getNavMenuDataList();
    }

    @Override
    public BottomBox getBottomBox(MainPageConfig mainPageConfig) {
        return mainPageConfig.getBottomBox();
    }

    @Override
    public UserInfo getUserInfo() {
        UserInfo userInfo = new UserInfo();
        userInfo.setUserId(RequestContext.get().getCurrUserId());
        userInfo.setUserName(RequestContext.get().getUserName());
        userInfo.setUserIcon(getCurrentUserAvatarPath());
        userInfo.setOrgId(RequestContext.get().getOrgId());
        //获取用户主题
        UserServiceHelper.getUserTheme(RequestContext.get().getCurrUserId());
        // The theme color is set only when the returned map holds a non-blank color; otherwise the
        // field keeps its default.
        Object color = UserServiceHelper.getUserThemeNumAndVerNew(RequestContext.get().getCurrUserId()).get("color");
        if (StringUtils.isNotBlank(color)) {
            userInfo.setThemeColor(String.valueOf(color));
        }

        // The organization name comes from the cached bos_org record for the current org id and
        // stays unset if that record is missing.
        DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache(userInfo.getOrgId(), "bos_org");
        if (orgDyn != null) {
            userInfo.setOrgName(orgDyn.getString("name"));
        }
        return userInfo;
    }

    /**
     * A blank entry for the user yields the default image path as it is, while an empty result map
     * yields that path expanded to a full URL by UrlService.
     */
    private static String getCurrentUserAvatarPath() {
        long userId = RequestContext.get().getCurrUserId();
        Map<Long, String> userAvatarPathMap = UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId), true);
        if (!CollectionUtils.isEmpty(userAvatarPathMap)) {
            String imgURL = userAvatarPathMap.get(userId);
            return StringUtils.isBlank(imgURL) ? "/images/pc/emotion/default_person_82_82.png" : imgURL;
        }
        return UrlService.getImageFullUrl("/images/pc/emotion/default_person_82_82.png");
    }

    @Override
    public LoginInfo getLoginInfo() {
        LoginInfo loginInfo = new LoginInfo();
        // Any user id above zero counts as logged in; zero or a negative id reports logged out.
        loginInfo.setLogin(RequestContext.get().getCurrUserId() > 0);
        loginInfo.setAccountId(RequestContext.get().getAccountId());
        loginInfo.setAccountName(getAccountName());
        loginInfo.setTenantId(RequestContext.get().getTenantId());
        return loginInfo;
    }

    /**
     * Returns an empty string, not null, when no account matches the request's account id.
     */
    private String getAccountName() {
        Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        if (account != null) {
            return account.getAccountName();
        }
        return "";
    }

    @Override
    public Floors getFloors(MainPageConfig mainPageConfig, int start, int size) {
        Floors floors = new Floors();
        // If getFloors throws, the assignment never happens, so the fresh Floors object is
        // returned carrying only the stack trace.
        try {
            floors = mainPageConfig.getFloors(start, size);
        } catch (Exception e) {
            floors.setErrorInfo(ExceptionUtil.getStackTrace(e));
        }
        return floors;
    }

    @Override
    public BaseMainPageConfigInfo getBaseMainPageConfig(MainPageConfig mainPageConfig) {
        BaseMainPageConfigInfo baseMainPageConfigInfo = new BaseMainPageConfigInfo();
        // Parts are filled in order; an exception stops the remaining steps, keeps the parts
        // already set and records the stack trace, so callers must check the error info.
        try {
            baseMainPageConfigInfo.setTabOption(getTabOptions());
            baseMainPageConfigInfo.setMenuData(getNavMenuData(mainPageConfig));
            Logo logo = getLogo(mainPageConfig);
            baseMainPageConfigInfo.setLogo(logo);
            baseMainPageConfigInfo.setMalSwiper(getMalSwiper(mainPageConfig));
            baseMainPageConfigInfo.setBottomBox(getBottomBox(mainPageConfig));
            baseMainPageConfigInfo.setLoginInfo(getLoginInfo());
            baseMainPageConfigInfo.setUserInfo(getUserInfo());
            baseMainPageConfigInfo.setCategoryStyle(getIsShowSecondInMain());
            // The browser icon comes from the same logo chosen above, so a home-page configuration
            // overrides both together.
            baseMainPageConfigInfo.setBrowserIconUrl(logo.getBrowserIconUrl());
            baseMainPageConfigInfo.setShowPrice(mainPageConfig.showPrice());
        } catch (Exception e) {
            baseMainPageConfigInfo.setErrorInfo(ExceptionUtil.getStackTrace(e));
        }
        return baseMainPageConfigInfo;
    }

    /**
     * Reads the categorystyle parameter of the given app; a blank or missing value falls back to
     * "0".
     */
    private String getIsShowSecondInMain() {
        //获取参数服务
        String appId = "UUPIH+47DAK";
        String isShow = ParamUtil.getParam(appId, "categorystyle");
        return StringUtils.isBlank(isShow) ? "0" : isShow;
    }

    @Override
    public MalSwiper getMalSwiper(MainPageConfig mainPageConfig) {
        return mainPageConfig.getMalSwiper();
    }
}
