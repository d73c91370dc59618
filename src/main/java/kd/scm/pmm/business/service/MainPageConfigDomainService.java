package kd.scm.pmm.business.service;

import java.util.List;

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

/**
 * <p>MallControlCenter主页配置首页服务</p>.
 *
 */

public interface MainPageConfigDomainService {

    /**
     * 获取logo配置信息
     * @param mainPageConfig 首页配置
     * @return logo配置信息
     */
    public Logo getLogo(MainPageConfig mainPageConfig);

    /**
     * 获取页签配置页签选项列表
     */
    public List<TabOption> getTabOptions();

    /**
     * 获取导航菜单数据列表
     * @param mainPageConfig 首页配置
     * @return 导航菜单数据列表
     */
    public List<NavMenuData> getNavMenuData(MainPageConfig mainPageConfig);

    /**
     * 获取商城轮播图配置
     * @param mainPageConfig 首页配置
     * @return 商城轮播图配置
     */
    public MalSwiper getMalSwiper(MainPageConfig mainPageConfig);

    /**
     * 获取网页底部配置
     * @param mainPageConfig 首页配置
     * @return 网页底部配置
     */
    public BottomBox getBottomBox(MainPageConfig mainPageConfig);

    /**
     * 获取登录用户信息
    */
    public UserInfo getUserInfo();

    /**
     * 获取首页登录配置
     * @return 首页登录配置
     */
    public LoginInfo getLoginInfo();

    /**
     * 获取楼层数据
     * @param mainPageConfig 首页配置
     * @param floorNum 楼层序号
     * @param floorLength 楼层数量
     * @return 楼层数据信息
     */
    public Floors getFloors(MainPageConfig mainPageConfig, int floorNum, int floorLength );

    /**
     * 获取主页页面配置
     * @param mainPageConfig 首页配置
     * @return 主页页面配置
     */
    public BaseMainPageConfigInfo getBaseMainPageConfig(MainPageConfig mainPageConfig);
}
