/*
 * Serializable card for one store: image path, store id, title and description with their colors,
 * a link URL and a product-obtain id. Each accessor reads or writes its field directly, accepting
 * null.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;

public class Store implements Serializable {
    /**
     * All string fields start null, and color values are kept as plain strings with no format
     * check.
     */
    private String storeImgPath;        //店铺图片
    private String storeId;             //店铺id
    private String cardTitle;           //店铺标题
    private String cardTitleColor;      //店铺标题文字背景颜色
    private String description;         //店铺描述
    private String descriptionColor;    //店铺描述文字背景颜色
    /**
     * A link string with no check; it is separate from storeId, so setting one does not derive the
     * other.
     */
    private String url;
    /**
     * Boxed Long, null until set, so unboxing it without a check would throw NullPointerException.
     */
    private Long productObtainId;

    public Long getProductObtainId() {
        return productObtainId;
    }

    public void setProductObtainId(Long productObtainId) {
        this.productObtainId = productObtainId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStoreImgPath() {
        return storeImgPath;
    }

    public void setStoreImgPath(String storeImgPath) {
        this.storeImgPath = storeImgPath;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getCardTitle() {
        return cardTitle;
    }

    public void setCardTitle(String cardTitle) {
        this.cardTitle = cardTitle;
    }

    public String getCardTitleColor() {
        return cardTitleColor;
    }

    public void setCardTitleColor(String cardTitleColor) {
        this.cardTitleColor = cardTitleColor;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionColor() {
        return descriptionColor;
    }

    public void setDescriptionColor(String descriptionColor) {
        this.descriptionColor = descriptionColor;
    }


}
