/* Replacement for the scm common module's EcPlatformEnum: the platform a goods comes from. */
package kd.scm.common.ecapi.enums;

/**
 * Only the self-run platform is named in the code; every other platform code stands for an
 * e-commerce source.
 */
public enum EcPlatformEnum {
    ECPLATFORM_SELF("1");

    private final String val;

    EcPlatformEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
