/* Replacement for the malcore module's GoodsMonitorRuleLog: one rule hit in a goods monitor log. */
package kd.scm.malcore.domain;

public class GoodsMonitorRuleLog {
    private long ruleId;
    private String ruleName;
    // "1" pending, "2" take down; the only types the monitor log query returns.
    private String controlType;

    public long getRuleId() {
        return ruleId;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }
}
