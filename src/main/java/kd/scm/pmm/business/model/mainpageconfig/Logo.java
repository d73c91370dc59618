/*
 * Serializable holder for a logo image URL and a browser icon URL, both plain strings set and read
 * without checks.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;

public class Logo implements Serializable {

    /**
     * 商城logo
     */
    private String imgUrl;
    /**
     * Independent of BaseMainPageConfigInfo's own browserIconUrl.
     */
    private String browserIconUrl;

    public String getBrowserIconUrl() {
        return browserIconUrl;
    }

    public void setBrowserIconUrl(String browserIconUrl) {
        this.browserIconUrl = browserIconUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
