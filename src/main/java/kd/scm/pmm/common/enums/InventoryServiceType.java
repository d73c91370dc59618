/*
 * Maps each inventory operation to a fixed string code. ordinal() starts at 0, so it is one less
 * than each constant's code: DEDUCTION has ordinal 2 and code "3".
 */
package kd.scm.pmm.common.enums;

/**
 * 库存日志的业务类型，getVal()写入pmm_inventory_log.servicetype，取值"1"到"5"。
 */
public enum InventoryServiceType {
    /**
     * 预占（订单锁定库存）
     */
    PREEMPTION("1"),
    /**
     * 释放预占
     */
    RELEASE_PREEMPTION("2"),
    /**
     * 扣减
     */
    DEDUCTION("3"),
    /**
     * 释放扣减
     */
    RELEASE_DEDUCTION("4"),
    /**
     * 修改库存
     */
    MODIFY("5");

    private final String val;

    InventoryServiceType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
