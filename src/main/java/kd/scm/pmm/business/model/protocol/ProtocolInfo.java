/*
 * Holds the parameters and lookup data of one protocol: supplier, purchase mode, validity dates,
 * organization and material ids, contract id and number, plus several id-keyed maps. There is no
 * logic: each setter stores the given reference, and each getter returns that same object. No
 * field has an initializer, so every field is null until set and callers must null-check before
 * use.
 */
package kd.scm.pmm.business.model.protocol;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Java serialization of an instance succeeds only if the List and Map implementations assigned to
 * its fields are themselves serializable.
 */
public class ProtocolInfo implements Serializable {
    /**
     * 供应商id
     */
    private Long supplierId;
    /**
     * 采购方式
     */
    private String purmode;
    /**
     * 生效日期
     */
    private Date effectdate;
    /**
     * 失效日期
     */
    private Date invaliddate;
    /**
     * 组织id
     */
    private List<Long> orgIds;
    /**
     * 物料id
     */
    private List<Long> materialIds;
    /**
     * 区域分录式
     */
    private String differentAreaEntry;
    /**
     * 合同id
     */
    private Long protocolID;
    /**
     * 合同单号
     */
    private String protocolBillNo;

    /**
     * These five collections carry no constraints on their content; nothing here checks that their
     * keys match orgIds, materialIds or each other.
     */
    private List<String> orgId_materialIds;

    private Map<Long, String> orgId_orgNameMap;

    private Map<Long, List<Long>> purPlanId_MaterialIdsMap;

    private Map<Long, String> materialId_materialNumberMap;

    private Map<Long, List<String>> purPlanId_orgId_materialIdsMap;

    /**
     * Returns the stored map itself, so changes made through it are visible to every holder of
     * this object.
     */
    public Map<Long, String> getMaterialId_materialNumberMap() {
        return materialId_materialNumberMap;
    }

    public void setMaterialId_materialNumberMap(Map<Long, String> materialId_materialNumberMap) {
        this.materialId_materialNumberMap = materialId_materialNumberMap;
    }

    public Map<Long, List<String>> getPurPlanId_orgId_materialIdsMap() {
        return purPlanId_orgId_materialIdsMap;
    }

    public void setPurPlanId_orgId_materialIdsMap(Map<Long, List<String>> purPlanId_orgId_materialIdsMap) {
        this.purPlanId_orgId_materialIdsMap = purPlanId_orgId_materialIdsMap;
    }

    public Map<Long, List<Long>> getPurPlanId_MaterialIdsMap() {
        return purPlanId_MaterialIdsMap;
    }

    public void setPurPlanId_MaterialIdsMap(Map<Long, List<Long>> purPlanId_MaterialIdsMap) {
        this.purPlanId_MaterialIdsMap = purPlanId_MaterialIdsMap;
    }

    public Map<Long, String> getOrgId_orgNameMap() {
        return orgId_orgNameMap;
    }

    public void setOrgId_orgNameMap(Map<Long, String> orgId_orgNameMap) {
        this.orgId_orgNameMap = orgId_orgNameMap;
    }

    public Long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    public String getPurmode() {
        return purmode;
    }

    public void setPurmode(String purmode) {
        this.purmode = purmode;
    }

    /**
     * The Date is shared, not copied, so mutating the returned object changes the stored effective
     * date; the same holds for the invalid date.
     */
    public Date getEffectdate() {
        return effectdate;
    }

    public void setEffectdate(Date effectdate) {
        this.effectdate = effectdate;
    }

    public Date getInvaliddate() {
        return invaliddate;
    }

    public void setInvaliddate(Date invaliddate) {
        this.invaliddate = invaliddate;
    }

    /**
     * Returns the stored list, or null if never set; an empty list and null are kept distinct.
     */
    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public List<Long> getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(List<Long> materialIds) {
        this.materialIds = materialIds;
    }

    public String getDifferentAreaEntry() {
        return differentAreaEntry;
    }

    public void setDifferentAreaEntry(String differentAreaEntry) {
        this.differentAreaEntry = differentAreaEntry;
    }

    public Long getProtocolID() {
        return protocolID;
    }

    public void setProtocolID(Long protocolID) {
        this.protocolID = protocolID;
    }

    public String getProtocolBillNo() {
        return protocolBillNo;
    }

    public void setProtocolBillNo(String protocolBillNo) {
        this.protocolBillNo = protocolBillNo;
    }

    public List<String> getOrgId_materialIds() {
        return orgId_materialIds;
    }

    public void setOrgId_materialIds(List<String> orgId_materialIds) {
        this.orgId_materialIds = orgId_materialIds;
    }
}
