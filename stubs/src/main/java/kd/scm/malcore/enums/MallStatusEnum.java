/* Replacement for the malcore module's MallStatusEnum: the mall status of a goods or pool row. */
package kd.scm.malcore.enums;

/**
 * SOLD shares "B" with ProdEffectStatusEnum.EFFECTIVE, because the audit confirmation writes the
 * effect status into mallstatus and the price lookup reads SOLD. The other codes differ from
 * every effect status code, so mallstatus always tells the two apart.
 */
public enum MallStatusEnum {
    TEMPSTATUS("A"),
    SOLD("B"),
    BACKMODIFY("C");

    private final String val;

    MallStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
