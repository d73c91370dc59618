/*
 * Serializable pairing of one Category with the Goods list shown under it, plus an id of its own.
 * The three fields are set on their own, and nothing ties this id to the category's id.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;
import java.util.List;

/**
 * 分类及其商品
 */
public class CategoryGoods implements Serializable {
    private String id;
    private List<Goods> goodsList;
    private Category category;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Goods> getGoodsList() {
        return goodsList;
    }

    public void setGoodsList(List<Goods> goodsList) {
        this.goodsList = goodsList;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }
}
