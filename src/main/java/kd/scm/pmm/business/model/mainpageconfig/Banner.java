/*
 * Serializable holder for a banner card's heading texts, one color string for each text and for
 * tags, and the Category list the card shows. It only stores what callers set: every field starts
 * null and no setter checks its argument.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;
import java.util.List;

/**
 * 卡片图标
 */
public class Banner implements Serializable {
    private String title;
    private String subTitle;
    private String titleColor;
    private String subTitleColor;
    private String tagColor;
    /**
     * The list is kept as the same reference the caller passed, so later changes to that list show
     * through getCategories.
     */
    private List<Category> categories;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(String titleColor) {
        this.titleColor = titleColor;
    }

    public String getSubTitleColor() {
        return subTitleColor;
    }

    public void setSubTitleColor(String subTitleColor) {
        this.subTitleColor = subTitleColor;
    }

    public String getTagColor() {
        return tagColor;
    }

    public void setTagColor(String tagColor) {
        this.tagColor = tagColor;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }
}
