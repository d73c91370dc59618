/* Replacement for the malcore module's ProdEffectStatusEnum: whether a pool row's price is in force. */
package kd.scm.malcore.enums;

/**
 * EFFECTIVE is "B", the same code as MallStatusEnum.SOLD; the not-yet-effective and expired codes
 * are letters no mall status uses.
 */
public enum ProdEffectStatusEnum {
    INEFFECTIVE("D"),
    EFFECTIVE("B"),
    INVALID("E");

    private final String val;

    ProdEffectStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
