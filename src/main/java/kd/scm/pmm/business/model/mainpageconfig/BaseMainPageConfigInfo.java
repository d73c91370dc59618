/*
 * Serializable bean that carries one home-page configuration: carousel, bottom box, logo, login
 * and user info, category tabs, navigation menu, style and icon strings, an error message and a
 * price-visibility flag. Every accessor is a plain get or set with no checks, so null is accepted
 * and returned anywhere. Lists and nested objects are stored and handed back by reference, not
 * copied.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;
import java.util.List;

/**
 * 动态元数据-mal首页实体类
 */
public class BaseMainPageConfigInfo implements Serializable {


    /**
     * 轮播图列表
     */
    private MalSwiper malSwiper;

    /**
     * 底部配置项
     */
    private BottomBox bottomBox;

    /**
     * 商城logo
     */
    private Logo logo;
    private LoginInfo loginInfo;
    private UserInfo userInfo;
    private String categoryStyle;
    /**
     * Independent of Logo's browserIconUrl; no code here copies a value between the two.
     */
    private String browserIconUrl;
    private String errorInfo;
    /**
     * Primitive, so it reads false until setShowPrice(true) is called, and unlike the object
     * fields it can never be null.
     */
    private boolean showPrice;

    public boolean isShowPrice() {
        return showPrice;
    }

    public void setShowPrice(boolean showPrice) {
        this.showPrice = showPrice;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getBrowserIconUrl() {
        return browserIconUrl;
    }

    public void setBrowserIconUrl(String browserIconUrl) {
        this.browserIconUrl = browserIconUrl;
    }

    public String getCategoryStyle() {
        return categoryStyle;
    }

    public void setCategoryStyle(String categoryStyle) {
        this.categoryStyle = categoryStyle;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public void setLoginInfo(LoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public Logo getLogo() {
        return logo;
    }

    public void setLogo(Logo logo) {
        this.logo = logo;
    }

    /**
     * 商品分类界面列表
     */
    private List<TabOption> tabOption;
    /**
     * The setter keeps the caller's list itself, so later changes to that list show through
     * getMenuData.
     */
    private List<NavMenuData>  menuData;

    public List<TabOption> getTabOption() {
        return tabOption;
    }

    public void setTabOption(List<TabOption> tabOption) {
        this.tabOption = tabOption;
    }

    public List<NavMenuData> getMenuData() {
        return menuData;
    }

    public void setMenuData(List<NavMenuData> menuData) {
        this.menuData = menuData;
    }

    public MalSwiper getMalSwiper() {
        return malSwiper;
    }

    public void setMalSwiper(MalSwiper malSwiper) {
        this.malSwiper = malSwiper;
    }

    public BottomBox getBottomBox() {
        return bottomBox;
    }

    public void setBottomBox(BottomBox bottomBox) {
        this.bottomBox = bottomBox;
    }
}
