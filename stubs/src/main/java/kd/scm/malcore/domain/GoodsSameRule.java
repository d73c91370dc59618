/* Replacement for the malcore module's GoodsSameRule: the same-style goods rule for one goods. */
package kd.scm.malcore.domain;

import java.util.List;

import kd.scm.common.es.storage.EsFilterField;

/**
 * The switches of the same-style compare rule, plus the search filters that find goods of the
 * same style as one goods and the sort of the results.
 */
public class GoodsSameRule {
    private boolean similar;
    private boolean samekind;
    private boolean autoCompare;
    private boolean goodsMonitor;
    private List<EsFilterField> esFilterFields;
    private String sort;

    public void setSimilar(boolean similar) {
        this.similar = similar;
    }

    public boolean isSamekind() {
        return samekind;
    }

    public void setSamekind(boolean samekind) {
        this.samekind = samekind;
    }

    public void setAutoCompare(boolean autoCompare) {
        this.autoCompare = autoCompare;
    }

    public boolean isGoodsMonitor() {
        return goodsMonitor;
    }

    public void setGoodsMonitor(boolean goodsMonitor) {
        this.goodsMonitor = goodsMonitor;
    }

    public List<EsFilterField> getEsFilterFields() {
        return esFilterFields;
    }

    public void setEsFilterFields(List<EsFilterField> esFilterFields) {
        this.esFilterFields = esFilterFields;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }
}
