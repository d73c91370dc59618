/* Replacement for the pmm SDK extension point IOperateMonitorRuleService: one goods monitor rule. */
package kd.sdk.scm.pmm.extpoint;

import java.math.BigDecimal;

/**
 * A goods monitor rule. Implementations are registered by number and created through
 * ScmExtensionFactory; val is the threshold configured for the rule, or null when none is set.
 */
public interface IOperateMonitorRuleService {

    MonitorRuleServiceResult isMatchMonitorRule(MonitorRuleServiceParam param, BigDecimal val);
}
