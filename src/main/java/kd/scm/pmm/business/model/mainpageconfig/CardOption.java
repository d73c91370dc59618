/*
 * Serializable bean for one card on the configured page: image, title and its color, entry and
 * more links, and two product-obtain ids. Accessors only read or write their field, with no
 * validation.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;

public class CardOption implements Serializable {

    private String leftImg;      //图片地址
    private String moreUrl;      //更多地址
    private String title;        //标题
    private String url;          //进入地址
    private String fontColor;    //标题颜色
    /**
     * Boxed Long, so it stays null until set, and callers reading it must handle null before
     * unboxing.
     */
    private Long productObtainId;

    public Long getEntryProductObtainId() {
        return entryProductObtainId;
    }

    public void setEntryProductObtainId(Long entryProductObtainId) {
        this.entryProductObtainId = entryProductObtainId;
    }

    /**
     * Declared below its accessors but an ordinary field; no code here ties it to productObtainId,
     * so the two can hold different values.
     */
    private Long entryProductObtainId;

    public Long getProductObtainId() {
        return productObtainId;
    }

    public void setProductObtainId(Long productObtainId) {
        this.productObtainId = productObtainId;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLeftImg() {
        return leftImg;
    }

    public void setLeftImg(String leftImg) {
        this.leftImg = leftImg;
    }

    public String getMoreUrl() {
        return moreUrl;
    }

    public void setMoreUrl(String moreUrl) {
        this.moreUrl = moreUrl;
    }
}
