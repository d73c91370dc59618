/* Replacement for the malcore module's GoodsInventoryHandleSku: one goods line of an inventory change. */
package kd.scm.malcore.domain;

import java.math.BigDecimal;

/**
 * A goods and the quantity to lock, release, deduct, return or set. Supplier, business partner,
 * category and unit are ids, used when a missing inventory record is created.
 */
public class GoodsInventoryHandleSku {
    private Long goodsId;
    private String goodsNumber;
    // Starts at zero because the inventory service sums quantities onto it.
    private BigDecimal qty = BigDecimal.ZERO;
    private Long supplier;
    private Long bizpartner;
    private Long category;
    private Long unit;

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public String getGoodsNumber() {
        return goodsNumber;
    }

    public void setGoodsNumber(String goodsNumber) {
        this.goodsNumber = goodsNumber;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public Long getSupplier() {
        return supplier;
    }

    public void setSupplier(Long supplier) {
        this.supplier = supplier;
    }

    public Long getBizpartner() {
        return bizpartner;
    }

    public void setBizpartner(Long bizpartner) {
        this.bizpartner = bizpartner;
    }

    public Long getCategory() {
        return category;
    }

    public void setCategory(Long category) {
        this.category = category;
    }

    public Long getUnit() {
        return unit;
    }

    public void setUnit(Long unit) {
        this.unit = unit;
    }
}
