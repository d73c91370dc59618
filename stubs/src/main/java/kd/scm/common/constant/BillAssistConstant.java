/* Replacement for the scm common module's BillAssistConstant: ids of fixed base data. */
package kd.scm.common.constant;

public final class BillAssistConstant {
    /**
     * The material group standard whose group detail rows map goods categories to materials
     * (bd_materialgroupdetail.standard).
     */
    public static final Long MATERIAL_STANDARD_ID = 900000000000000001L;

    private BillAssistConstant() {
    }
}
