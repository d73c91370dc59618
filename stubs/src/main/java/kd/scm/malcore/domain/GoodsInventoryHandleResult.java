/* Replacement for the malcore module's GoodsInventoryHandleResult: the outcome of one inventory call. */
package kd.scm.malcore.domain;

/**
 * The inventory service returns it empty; failures surface as exceptions.
 */
public class GoodsInventoryHandleResult {
}
