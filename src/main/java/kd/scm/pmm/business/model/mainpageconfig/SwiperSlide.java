/*
 * Serializable holder for one carousel image: the image source, the link url, a title and a
 * description, plus a color string for each of the two texts.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;

/**
 * 轮播图单张图片
 */
public class SwiperSlide implements Serializable {
    private String imgSrc;
    private String url;
    private String title;
    private String desc;
    /**
     * The title and the description each have their own color field, so they can be set
     * independently. None of the six fields has a default, so any field left unset reads as null.
     */
    private String titleColor;
    private String descColor;

    public String getImgSrc() {
        return imgSrc;
    }

    public void setImgSrc(String imgSrc) {
        this.imgSrc = imgSrc;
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

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(String titleColor) {
        this.titleColor = titleColor;
    }

    public String getDescColor() {
        return descColor;
    }

    public void setDescColor(String descColor) {
        this.descColor = descColor;
    }
}
