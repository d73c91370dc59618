/*
 * Serializable group of ScenesCardGoodsInfo items under one tag. The tag's own data is kept as a
 * raw Map whose keys the class does not fix, and both fields are stored as given.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 场景采购卡片中按标签分组的商品
 */
public class ScenesCategoryGoodsDataInfo implements Serializable {
    private Map category;
    private List<ScenesCardGoodsInfo> goodsList;

    public Map getCategory() {
        return category;
    }

    public void setCategory(Map category) {
        this.category = category;
    }

    public List<ScenesCardGoodsInfo> getGoodsList() {
        return goodsList;
    }

    public void setGoodsList(List<ScenesCardGoodsInfo> goodsList) {
        this.goodsList = goodsList;
    }
}
