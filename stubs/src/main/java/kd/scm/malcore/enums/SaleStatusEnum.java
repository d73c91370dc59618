/* Replacement for the malcore module's SaleStatusEnum: whether a pool row is shown for sale. */
package kd.scm.malcore.enums;

public enum SaleStatusEnum {
    SALE("A"),
    HIDE("B");

    private final String val;

    SaleStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
