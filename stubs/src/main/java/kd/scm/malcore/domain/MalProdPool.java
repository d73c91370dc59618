/* Replacement for the malcore module's MalProdPool: a goods asked for in a mall price lookup. */
package kd.scm.malcore.domain;

import java.math.BigDecimal;

/**
 * The goods, the buying org and the quantity that picks the ladder price tier.
 */
public class MalProdPool {
    private Long goodsId;
    private long orgId;
    private BigDecimal qty;

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }
}
