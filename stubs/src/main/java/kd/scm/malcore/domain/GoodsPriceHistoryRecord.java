/* Replacement for the malcore module's GoodsPriceHistoryRecord: one price change of a goods. */
package kd.scm.malcore.domain;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One price adjustment of a goods in a pool row (goods, protocol and protocol entry ids), with the
 * source bill that made it. laestPrice is the price after the change and lastPrice the price
 * before it; both names are spelled as the callers spell them.
 */
public class GoodsPriceHistoryRecord {
    private long goodsId;
    private long protocolId;
    private long protocolEntryId;
    private long goodsPoolId;
    private String number;
    private String name;
    private long curr;
    private boolean ladPrice;
    private BigDecimal laestPrice;
    private BigDecimal lastPrice;
    private BigDecimal taxprice;
    private BigDecimal price;
    private long taxrateid;
    private BigDecimal taxrate;
    private String srcBillType;
    private String srcBillId;
    private String srcBillNo;
    private Date adjustdate;
    private String note;
    private long auditorg;
    private String origin;
    private long creatorId;
    private Date createDate;
    private long auditorId;
    private Date auditDate;

    public long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(long goodsId) {
        this.goodsId = goodsId;
    }

    public long getProtocolId() {
        return protocolId;
    }

    public void setProtocolId(long protocolId) {
        this.protocolId = protocolId;
    }

    public long getProtocolEntryId() {
        return protocolEntryId;
    }

    public void setProtocolEntryId(long protocolEntryId) {
        this.protocolEntryId = protocolEntryId;
    }

    public long getGoodsPoolId() {
        return goodsPoolId;
    }

    public void setGoodsPoolId(long goodsPoolId) {
        this.goodsPoolId = goodsPoolId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCurr() {
        return curr;
    }

    public void setCurr(long curr) {
        this.curr = curr;
    }

    public boolean isLadPrice() {
        return ladPrice;
    }

    public void setLadPrice(boolean ladPrice) {
        this.ladPrice = ladPrice;
    }

    public BigDecimal getLaestPrice() {
        return laestPrice;
    }

    public void setLaestPrice(BigDecimal laestPrice) {
        this.laestPrice = laestPrice;
    }

    public BigDecimal getLastPrice() {
        return lastPrice;
    }

    public void setLastPrice(BigDecimal lastPrice) {
        this.lastPrice = lastPrice;
    }

    public BigDecimal getTaxprice() {
        return taxprice;
    }

    public void setTaxprice(BigDecimal taxprice) {
        this.taxprice = taxprice;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public long getTaxrateid() {
        return taxrateid;
    }

    public void setTaxrateid(long taxrateid) {
        this.taxrateid = taxrateid;
    }

    public BigDecimal getTaxrate() {
        return taxrate;
    }

    public void setTaxrate(BigDecimal taxrate) {
        this.taxrate = taxrate;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public String getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(String srcBillId) {
        this.srcBillId = srcBillId;
    }

    public String getSrcBillNo() {
        return srcBillNo;
    }

    public void setSrcBillNo(String srcBillNo) {
        this.srcBillNo = srcBillNo;
    }

    public Date getAdjustdate() {
        return adjustdate;
    }

    public void setAdjustdate(Date adjustdate) {
        this.adjustdate = adjustdate;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getAuditorg() {
        return auditorg;
    }

    public void setAuditorg(long auditorg) {
        this.auditorg = auditorg;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public long getAuditorId() {
        return auditorId;
    }

    public void setAuditorId(long auditorId) {
        this.auditorId = auditorId;
    }

    public Date getAuditDate() {
        return auditDate;
    }

    public void setAuditDate(Date auditDate) {
        this.auditDate = auditDate;
    }
}
