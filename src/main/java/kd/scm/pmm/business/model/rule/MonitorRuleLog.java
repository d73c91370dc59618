/*
 * Mutable bean holding one monitoring-rule log entry: the rule and business operation that
 * produced it, the threshold and actual value, and the goods it concerns. The goods are described
 * by code, name, class, platform, tax-inclusive price, currency, purchase protocol and supplier,
 * plus a compare value and the id of the compared object. Each field is reached only through a
 * plain getter and setter pair, with no validation or derived logic. Unset long ids read as 0, and
 * unset String and BigDecimal fields read as null.
 */
package kd.scm.pmm.business.model.rule;

import java.math.BigDecimal;

public class MonitorRuleLog {

    private String bizOperate; //业务操作
    private long ruleId; //规则id
    /**
     * Threshold and actual value are kept as text, unlike the BigDecimal price fields, so any
     * numeric comparison requires the caller to parse them first.
     */
    private String thresthold; //阈值
    private String actualval; //实际值
    private String goodsnum; //商品代码
    private String goodsname; //商品名称
    /**
     * Holds the goods class id, not its name; 0 means it was never set.
     */
    private long goodsclassId; //商品分类
    private long platform; //适用平台
    /**
     * Tax-inclusive price stays null until set, so callers doing arithmetic on it must check for
     * null first.
     */
    private BigDecimal taxprice; //含税价格
    private long curr; // 币别
    private long protocol; // 采购协议号
    private long supplier; // 供应商
    /**
     * Unlike the threshold, the compare value is numeric and stays null until assigned.
     */
    private BigDecimal compareValue;//比较值
    private long compareObjId;// 比较对象id

    private String customeObj;

    public long getPlatform() {
        return platform;
    }

    public void setPlatform(long platform) {
        this.platform = platform;
    }

    public String getBizOperate() {
        return bizOperate;
    }

    public void setBizOperate(String bizOperate) {
        this.bizOperate = bizOperate;
    }

    public long getRuleId() {
        return ruleId;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public String getThresthold() {
        return thresthold;
    }

    public void setThresthold(String thresthold) {
        this.thresthold = thresthold;
    }

    public String getActualval() {
        return actualval;
    }

    public void setActualval(String actualval) {
        this.actualval = actualval;
    }

    public String getGoodsnum() {
        return goodsnum;
    }

    public void setGoodsnum(String goodsnum) {
        this.goodsnum = goodsnum;
    }

    public String getGoodsname() {
        return goodsname;
    }

    public void setGoodsname(String goodsname) {
        this.goodsname = goodsname;
    }

    public long getGoodsclassId() {
        return goodsclassId;
    }

    public void setGoodsclassId(long goodsclassId) {
        this.goodsclassId = goodsclassId;
    }

    public BigDecimal getTaxprice() {
        return taxprice;
    }

    public void setTaxprice(BigDecimal taxprice) {
        this.taxprice = taxprice;
    }

    public long getCurr() {
        return curr;
    }

    public void setCurr(long curr) {
        this.curr = curr;
    }

    public long getProtocol() {
        return protocol;
    }

    public void setProtocol(long protocol) {
        this.protocol = protocol;
    }

    public long getSupplier() {
        return supplier;
    }

    public void setSupplier(long supplier) {
        this.supplier = supplier;
    }

    public BigDecimal getCompareValue() {
        return compareValue;
    }

    public void setCompareValue(BigDecimal compareValue) {
        this.compareValue = compareValue;
    }

    public long getCompareObjId() {
        return compareObjId;
    }

    public void setCompareObjId(long compareObjId) {
        this.compareObjId = compareObjId;
    }

    public String getCustomeObj() {
        return customeObj;
    }

    public void setCustomeObj(String customeObj) {
        this.customeObj = customeObj;
    }
}
