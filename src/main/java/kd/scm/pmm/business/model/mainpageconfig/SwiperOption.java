/*
 * Serializable carousel playback settings: an autoplay flag and a delay.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;

public class SwiperOption implements Serializable {
    private boolean autoplay;
    /**
     * Primitive int, so it defaults to 0; no unit or range is enforced.
     */
    private int delay;

    public boolean isAutoplay() {
        return autoplay;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }
}
