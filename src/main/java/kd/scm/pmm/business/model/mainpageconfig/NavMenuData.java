/*
 * Serializable node of a navigation menu tree of goods categories. Each node carries its own
 * identity fields, a parentid, a level, a sort key and a list of child nodes of the same type. Its
 * natural order compares sort alone, so sorting a list of siblings puts the lowest sort first:
 * sort 2 comes before sort 5.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;
import java.util.List;

/**
 * 导航菜单（商品分类），按sort排序
 */
public class NavMenuData implements Serializable, Comparable<NavMenuData> {
    private String number;
    private String longNumber;
    private String name;
    private String id;
    private String source;
    private String parentid;
    private int level;
    private int sort;
    /**
     * Children are kept as given. Sorting one node's list does not reach the lists below it, so
     * each level has to be sorted on its own.
     */
    private List<NavMenuData> children;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public List<NavMenuData> getChildren() {
        return children;
    }

    public void setChildren(List<NavMenuData> children) {
        this.children = children;
    }

    /**
     * Integer.compare gives the sign without subtracting, so extreme sort values cannot overflow.
     * Nodes with equal sort compare as 0 even when their ids differ, so a TreeSet of nodes would
     * keep only one of them.
     */
    @Override
    public int compareTo(NavMenuData other) {
        return Integer.compare(sort, other.sort);
    }
}
