/* Replacement for the malcore module's GoodsInventory: the stock of one goods. */
package kd.scm.malcore.domain;

import java.math.BigDecimal;

/**
 * Current, locked and available quantities; an unlimited goods has no tracked stock and no
 * quantities.
 */
public class GoodsInventory {
    private Long goodsId;
    private BigDecimal currentQty;
    private BigDecimal lockedQty;
    private BigDecimal availableQty;
    private boolean unlimited;

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public BigDecimal getCurrentQty() {
        return currentQty;
    }

    public void setCurrentQty(BigDecimal currentQty) {
        this.currentQty = currentQty;
    }

    public BigDecimal getLockedQty() {
        return lockedQty;
    }

    public void setLockedQty(BigDecimal lockedQty) {
        this.lockedQty = lockedQty;
    }

    public BigDecimal getAvailableQty() {
        return availableQty;
    }

    public void setAvailableQty(BigDecimal availableQty) {
        this.availableQty = availableQty;
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    public void setUnlimited(boolean unlimited) {
        this.unlimited = unlimited;
    }
}
