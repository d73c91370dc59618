/*
 * Mutable triple of BigDecimal values, qtyfrom, qtyto and ladprice, held as one entry of
 * ProdPool's ladderPrices list.
 */
package kd.scm.pmm.business.model.prodpool;

import java.math.BigDecimal;

public class LadderPrice {

    /**
     * No check keeps qtyfrom at or below qtyto, and any of the three may be null.
     */
    private BigDecimal qtyfrom;
    private BigDecimal qtyto;
    private BigDecimal ladprice;

    public BigDecimal getQtyfrom() {
        return qtyfrom;
    }

    public void setQtyfrom(BigDecimal qtyfrom) {
        this.qtyfrom = qtyfrom;
    }

    public BigDecimal getQtyto() {
        return qtyto;
    }

    public void setQtyto(BigDecimal qtyto) {
        this.qtyto = qtyto;
    }

    public BigDecimal getLadprice() {
        return ladprice;
    }

    public void setLadprice(BigDecimal ladprice) {
        this.ladprice = ladprice;
    }
}
