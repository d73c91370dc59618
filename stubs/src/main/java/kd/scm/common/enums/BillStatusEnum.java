/* Replacement for the scm common module's BillStatusEnum: the status of a bill or base data record. */
package kd.scm.common.enums;

/**
 * The same codes the platform's submit ("B") and audit ("C") operations write.
 */
public enum BillStatusEnum {
    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
