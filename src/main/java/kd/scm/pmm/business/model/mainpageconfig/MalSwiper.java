/*
 * Serializable carousel model: a banner URL, playback options and the list of slides.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;
import java.util.List;

public class MalSwiper implements Serializable {

    /**
     * Package-access fields; the list and the options object are stored and returned by reference,
     * so changes made elsewhere show through.
     */
    String bannerUrl;
    SwiperOption option;
    List<SwiperSlide> swiperSlide;

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public SwiperOption getOption() {
        return option;
    }

    public void setOption(SwiperOption option) {
        this.option = option;
    }

    public List<SwiperSlide> getSwiperSlide() {
        return swiperSlide;
    }

    public void setSwiperSlide(List<SwiperSlide> swiperSlide) {
        this.swiperSlide = swiperSlide;
    }
}
