/* Replacement for the pmm SDK's MonitorRuleServiceResult: what one monitor rule found. */
package kd.sdk.scm.pmm.extpoint;

import java.math.BigDecimal;

/**
 * The rule fills match, the compared goods and values; the monitor services then stamp the rule
 * entry's threshold, rule id, control type, auto-down flag and threshold type on a match.
 */
public class MonitorRuleServiceResult {
    private boolean match;
    private long compareObjId;
    private BigDecimal compareValue;
    private String actualVal;
    // Entity of the compared goods, e.g. pbd_mallgoods or pmm_prodmanage.
    private String compareSource;
    private String threshold;
    private long ruleId;
    private String bizOperate;
    private boolean isAutoDown;
    private String thresholdType;
    private String customObj;

    public boolean isMatch() {
        return match;
    }

    public void setMatch(boolean match) {
        this.match = match;
    }

    public long getCompareObjId() {
        return compareObjId;
    }

    public void setCompareObjId(long compareObjId) {
        this.compareObjId = compareObjId;
    }

    public BigDecimal getCompareValue() {
        return compareValue;
    }

    public void setCompareValue(BigDecimal compareValue) {
        this.compareValue = compareValue;
    }

    public String getActualVal() {
        return actualVal;
    }

    public void setActualVal(String actualVal) {
        this.actualVal = actualVal;
    }

    public String getCompareSource() {
        return compareSource;
    }

    public void setCompareSource(String compareSource) {
        this.compareSource = compareSource;
    }

    public String getThreshold() {
        return threshold;
    }

    public void setThreshold(String threshold) {
        this.threshold = threshold;
    }

    public long getRuleId() {
        return ruleId;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public String getBizOperate() {
        return bizOperate;
    }

    public void setBizOperate(String bizOperate) {
        this.bizOperate = bizOperate;
    }

    public boolean getIsAutoDown() {
        return isAutoDown;
    }

    public void setIsAutoDown(boolean isAutoDown) {
        this.isAutoDown = isAutoDown;
    }

    public String getThresholdType() {
        return thresholdType;
    }

    public void setThresholdType(String thresholdType) {
        this.thresholdType = thresholdType;
    }

    public String getCustomObj() {
        return customObj;
    }

    public void setCustomObj(String customObj) {
        this.customObj = customObj;
    }
}
