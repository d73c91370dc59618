/* Replacement for the malcore module's GoodsMonitorLog: the open monitor alarms of one goods. */
package kd.scm.malcore.domain;

import java.util.List;

/**
 * The goods (id, number, source platform, pool row) and the rules it hit.
 */
public class GoodsMonitorLog {
    private long goodsId;
    private String goodsNum;
    private String source;
    private long goodsPoolId;
    private List<GoodsMonitorRuleLog> goodsMonitorRuleLogs;

    public long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(long goodsId) {
        this.goodsId = goodsId;
    }

    public String getGoodsNum() {
        return goodsNum;
    }

    public void setGoodsNum(String goodsNum) {
        this.goodsNum = goodsNum;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getGoodsPoolId() {
        return goodsPoolId;
    }

    public void setGoodsPoolId(long goodsPoolId) {
        this.goodsPoolId = goodsPoolId;
    }

    public List<GoodsMonitorRuleLog> getGoodsMonitorRuleLogs() {
        return goodsMonitorRuleLogs;
    }

    public void setGoodsMonitorRuleLogs(List<GoodsMonitorRuleLog> goodsMonitorRuleLogs) {
        this.goodsMonitorRuleLogs = goodsMonitorRuleLogs;
    }
}
