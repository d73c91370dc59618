/*
 * Serializable tab choice with a display title, a value and an integer rank. Its natural order
 * compares rank alone, so sorted tabs run from the lowest rank up: rank 1 comes before rank 3.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;

/**
 * 页签选项，按rank排序
 */
public class TabOption implements Serializable, Comparable<TabOption> {
    private String title;
    private String value;
    private int rank;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Tabs with equal rank compare as 0 whatever their title or value.
     */
    @Override
    public int compareTo(TabOption other) {
        return Integer.compare(rank, other.rank);
    }
}
