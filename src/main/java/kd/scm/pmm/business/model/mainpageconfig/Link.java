/*
 * Serializable pair of a display name and a url string, held in BottomBox's link list. Neither
 * value is checked when set.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;

/**
 * 底部链接
 */
public class Link implements Serializable {
    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
