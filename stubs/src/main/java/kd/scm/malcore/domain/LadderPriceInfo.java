/* Replacement for the malcore module's LadderPriceInfo: one ladder price tier shown in the mall. */
package kd.scm.malcore.domain;

import java.math.BigDecimal;

/**
 * Quantities from (inclusive) and to (exclusive, 0 for no limit), the tier price and the currency
 * id; the getters are what the mall front end receives.
 */
public class LadderPriceInfo {
    private final BigDecimal qtyfrom;
    private final BigDecimal qtyto;
    private final BigDecimal ladprice;
    private final long curr;

    public LadderPriceInfo(BigDecimal qtyfrom, BigDecimal qtyto, BigDecimal ladprice, long curr) {
        this.qtyfrom = qtyfrom;
        this.qtyto = qtyto;
        this.ladprice = ladprice;
        this.curr = curr;
    }

    public BigDecimal getQtyfrom() {
        return qtyfrom;
    }

    public BigDecimal getQtyto() {
        return qtyto;
    }

    public BigDecimal getLadprice() {
        return ladprice;
    }

    public long getCurr() {
        return curr;
    }
}
