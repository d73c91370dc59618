/*
 * Mutable product-pool entry combining product, protocol and related ids with taxed and untaxed
 * prices, ladder tiers, minimum order quantity, lead time and validity dates. For sets and maps
 * its identity is the protocolId, productId and protocolEntryID triple, used by both equals and
 * hashCode. getStatusByEffectDate computes an effect status from the two dates against today,
 * separate from the stored effectStatus string.
 */
package kd.scm.pmm.business.model.prodpool;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.malcore.enums.ProdEffectStatusEnum;

/**
 * 商品池
 */
public class ProdPool {
    private Long productId;     // 产品ID
    private String name;        //产品名称
    private BigDecimal taxPrice;    // 含税价
    private Long taxRateID;        //税率ID
    private BigDecimal taxRate;    //税率

    private BigDecimal price;       //未税价

    private Long unit;
    private Long createOrgID;       //创建组织
    private Long auditOrgID;        //协议审核组织或业务组织
    /**
     * Starts at 0L rather than null, but setProtocolEntryID can still store null; see
     * getProtocolEntryID.
     */
    private Long protocolEntryID = 0L;
    private String platform;       //mal平台
    private Date effectDate;
    private Date invalidDate;

    private String centralPurType;

    /**
     * Boxed Boolean, so it can be null as well as true or false; two getter and setter pairs share
     * it.
     */
    private Boolean isGoodVisible;
    private Long protocolId;
    private List<Long> orgIdList;

    private String protocolStatus;       // 协议状态
    private String effectStatus;         // 生效状态
    private List<LadderPrice>  ladderPrices;   //阶梯价格
    private BigDecimal         minOrderQty;    //最小起订量
    /**
     * Primitive, so an unset lead time reads 0.
     */
    private int               leadtime;        //交货期
    private Long               purPlanId;    //价目单ID

    public Long getPurPlanId() {
        return purPlanId;
    }

    public void setPurPlanId(Long purPlanId) {
        this.purPlanId = purPlanId;
    }

    public List<LadderPrice> getLadderPrices() {
        return ladderPrices;
    }

    public void setLadderPrices(List<LadderPrice> ladderPrices) {
        this.ladderPrices = ladderPrices;
    }


    public BigDecimal getMinOrderQty() {
        return minOrderQty;
    }

    public void setMinOrderQty(BigDecimal minOrderQty) {
        this.minOrderQty = minOrderQty;
    }

    public int getLeadtime() {
        return leadtime;
    }

    public void setLeadtime(int leadtime) {
        this.leadtime = leadtime;
    }

    public Long getProductId() {
        return productId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public void setTaxPrice(BigDecimal taxPrice) {
        this.taxPrice = taxPrice;
    }

    public Long getTaxRateID() {
        return taxRateID;
    }

    public void setTaxRateID(Long taxRateID) {
        this.taxRateID = taxRateID;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public Long getUnit() {
        return unit;
    }

    public void setUnit(Long unit) {
        this.unit = unit;
    }

    public Long getCreateOrgID() {
        return createOrgID;
    }

    public void setCreateOrgID(Long createOrgID) {
        this.createOrgID = createOrgID;
    }

    public Long getAuditOrgID() {
        return auditOrgID;
    }

    public void setAuditOrgID(Long auditOrgID) {
        this.auditOrgID = auditOrgID;
    }

    /**
     * Maps a stored null to 0L for callers, but equals reads the field directly, so there a null
     * entry id does not match 0L even though this getter returns 0L for both.
     */
    public Long getProtocolEntryID() {
        if(protocolEntryID == null){
            return 0L;
        }
        return protocolEntryID;
    }

    public void setProtocolEntryID(Long protocolEntryID) {
        this.protocolEntryID = protocolEntryID;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public Date getInvalidDate() {
        return invalidDate;
    }

    public void setInvalidDate(Date invalidDate) {
        this.invalidDate = invalidDate;
    }

    public Boolean getIsGoodVisible() {
        return isGoodVisible;
    }

    public String getCentralPurType() {
        return centralPurType;
    }

    public void setCentralPurType(String centralPurType) {
        this.centralPurType = centralPurType;
    }

    public void setIsGoodVisible(Boolean isGoodVisible) {
        this.isGoodVisible = isGoodVisible;
    }

    public Long getProtocolId() {
        return protocolId;
    }

    public void setProtocolId(Long protocolId) {
        this.protocolId = protocolId;
    }

    public List<Long> getOrgIdList() {
        return orgIdList;
    }

    public void setOrgIdList(List<Long> orgIdList) {
        this.orgIdList = orgIdList;
    }

    /**
     * Reads the same field as getIsGoodVisible, so either name returns the identical value.
     */
    public Boolean getGoodVisible() {
        return isGoodVisible;
    }

    public void setGoodVisible(Boolean goodVisible) {
        isGoodVisible = goodVisible;
    }

    public String getProtocolStatus() {
        return protocolStatus;
    }

    public void setProtocolStatus(String protocolStatus) {
        this.protocolStatus = protocolStatus;
    }

    public String getEffectStatus() {
        return effectStatus;
    }

    public void setEffectStatus(String effectStatus) {
        this.effectStatus = effectStatus;
    }

    /**
     * Derives the status from the dates alone and neither reads nor updates effectStatus.
     */
    public String getStatusByEffectDate() {
        // now is parsed from today's date with a day-only pattern, so the checks below compare
        // against the day rather than the current moment.
        Date now = DateUtil.string2date(TimeServiceHelper.formatToday(), "yyyy-MM-dd");
        //失效
        if (invalidDate != null && invalidDate.before(now)) {
            return ProdEffectStatusEnum.INVALID.getVal();
        }
        //待生效
        if (effectDate != null && effectDate.after(now)) {
            return ProdEffectStatusEnum.INEFFECTIVE.getVal();
        }
        return ProdEffectStatusEnum.EFFECTIVE.getVal();
    }

    /**
     * Identity covers only protocolId, productId and protocolEntryID; price, dates, statuses and
     * the other fields are ignored, and instanceof also admits subclasses.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof ProdPool) {
            ProdPool prodPool = (ProdPool) obj;
            // All three ids must match, so equal protocol and product ids with entry ids 1 and 2
            // make two distinct entries.
            if (longCompare(protocolId, prodPool.protocolId) && longCompare(productId, prodPool.productId) && longCompare(protocolEntryID, prodPool.protocolEntryID))
                return true;
        }

        return false;
    }

    /**
     * Null-safe Long comparison: two nulls match, a null against a value does not, and otherwise
     * Long.equals compares the numeric values.
     */
    private boolean longCompare(Long a, Long b) {
        if (a == null && b == null)
            return true;
        else if (a != null && a.equals(b))
            return true;
        else
            return false;
    }

    @Override
    public int hashCode() {
        // Each id is folded in with the 31-multiplier scheme in long arithmetic, then cast to int,
        // keeping only the low 32 bits of each step.
        final int prime = 31;
        int result = 17;
        // null ids hash as 0, matching equals which treats two nulls as equal
        result = (int) (prime * result + (protocolId == null ? 0L : protocolId));
        result = (int) (prime * result + (productId == null ? 0L : productId));
        // With ids 5, 7 and 0: 31*17+5 = 532, then 31*532+7 = 16499, then 31*16499+0 = 511469.
        result = (int) (prime * result + (protocolEntryID == null ? 0L : protocolEntryID));
        return result;
    }
}
