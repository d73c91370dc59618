/* Replacement for the malcore module's GoodsInventoryHandleOrder: the bill behind an inventory change. */
package kd.scm.malcore.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The source bill (number, entity, operation, audit date) and its goods lines; the inventory log
 * rows record the bill fields.
 */
public class GoodsInventoryHandleOrder {
    private String billNo;
    private String entityName;
    private String operationName;
    private Date auditDate;
    private List<GoodsInventoryHandleSku> skuList = new ArrayList<>();

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public Date getAuditDate() {
        return auditDate;
    }

    public void setAuditDate(Date auditDate) {
        this.auditDate = auditDate;
    }

    public List<GoodsInventoryHandleSku> getSkuList() {
        return skuList;
    }

    public void setSkuList(List<GoodsInventoryHandleSku> skuList) {
        this.skuList = skuList;
    }
}
