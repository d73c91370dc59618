/*
 * Serializable holder for one goods item placed in a scene-purchase card. It holds the product's
 * identity and naming strings, its source and supplier, the tag it belongs to by id and name, a
 * left and top position, an image path and a shop price. ScenesCategoryGoodsDataInfo groups these
 * items in its goodsList.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 场景采购卡片中的商品
 */
public class ScenesCardGoodsInfo implements Serializable {
    private String productId;
    private String productName;
    private String productnumber;
    private String source;
    private String tagName;
    /**
     * Left and top are stored as strings, not numbers, so any unit or suffix in them passes
     * through unchanged and no range is checked.
     */
    private String left;
    private String top;
    private String tagId;
    private String productImgPath;
    private String supplier;
    /**
     * Null until set. BigDecimal.equals also compares scale, so 1.0 and 1.00 are not equal there.
     * Comparing prices with compareTo treats them as the same amount.
     */
    private BigDecimal shopPrice;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductnumber() {
        return productnumber;
    }

    public void setProductnumber(String productnumber) {
        this.productnumber = productnumber;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getProductImgPath() {
        return productImgPath;
    }

    public void setProductImgPath(String productImgPath) {
        this.productImgPath = productImgPath;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public BigDecimal getShopPrice() {
        return shopPrice;
    }

    public void setShopPrice(BigDecimal shopPrice) {
        this.shopPrice = shopPrice;
    }
}
