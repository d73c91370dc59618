/* Replacement for the pmm SDK's MonitorRuleServiceParam: the goods a monitor rule is checked against. */
package kd.sdk.scm.pmm.extpoint;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * The goods under check: its id, its goods pool row (self platform only), its platform code, its
 * own tax price and the shop price it is compared with. The monitor services fill in the price
 * log rows and the same-style goods found by search before the rules run.
 */
public class MonitorRuleServiceParam {
    private long goodsId;
    private long goodsPoolId;
    private String platform;
    private BigDecimal taxPrice;
    private BigDecimal shopPirce;
    // Rows keyed taxprice, lastprice and adjustdate.
    private List<Map<String, Object>> priceLogList;
    // One search document of the same-style goods.
    private Map<String, Object> sameGoodsMap;

    public long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(long goodsId) {
        this.goodsId = goodsId;
    }

    public long getGoodsPoolId() {
        return goodsPoolId;
    }

    public void setGoodsPoolId(long goodsPoolId) {
        this.goodsPoolId = goodsPoolId;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public void setTaxPrice(BigDecimal taxPrice) {
        this.taxPrice = taxPrice;
    }

    public BigDecimal getShopPirce() {
        return shopPirce;
    }

    public void setShopPirce(BigDecimal shopPirce) {
        this.shopPirce = shopPirce;
    }

    public List<Map<String, Object>> getPriceLogList() {
        return priceLogList;
    }

    public void setPriceLogList(List<Map<String, Object>> priceLogList) {
        this.priceLogList = priceLogList;
    }

    public Map<String, Object> getSameGoodsMap() {
        return sameGoodsMap;
    }

    public void setSameGoodsMap(Map<String, Object> sameGoodsMap) {
        this.sameGoodsMap = sameGoodsMap;
    }
}
