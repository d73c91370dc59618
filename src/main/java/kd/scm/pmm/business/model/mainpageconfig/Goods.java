/*
 * Serializable product summary for display: ids, number, source, name, price, image path, supplier
 * and a contract array. Only the contract array is copied on the way in and out; every other field
 * is stored and returned as given.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

public class Goods implements Serializable {
    private String productId;       //商品ID
    private String productnumber;
    private String source;          //来源

    /**
     * The only constructor takes no arguments, so every instance starts empty and is filled
     * through setters.
     */
    public Goods() {

    }

    private String productName;     //商品名
    /**
     * BigDecimal keeps the price exact; it stays null until set.
     */
    private BigDecimal shopPrice;   //价格
    private String productImgPath;
    private String supplier;        //供应商id

    private String[] contract;

    public String[] getContract() {
        // A null array stays null instead of becoming an empty copy.
        if (contract == null) {
            return null;
        }
        // Returns a fresh copy, so writing into the returned array leaves this object's contents
        // unchanged.
        return Arrays.copyOf(contract, contract.length);
    }

    public void setContract(String[] contract) {
        // Copies the incoming array so later changes by the caller do not reach this object.
        this.contract = contract == null ? null : Arrays.copyOf(contract, contract.length);
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductnumber() {
        return productnumber;
    }

    public void setProductnumber(String productnumber) {
        this.productnumber = productnumber;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public BigDecimal getShopPrice() {
        return shopPrice;
    }

    public void setShopPrice(BigDecimal shopPrice) {
        this.shopPrice = shopPrice;
    }

    public String getProductImgPath() {
        return productImgPath;
    }

    public void setProductImgPath(String productImgPath) {
        this.productImgPath = productImgPath;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

}
