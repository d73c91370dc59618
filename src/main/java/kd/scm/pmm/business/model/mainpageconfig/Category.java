/*
 * Serializable holder for one goods category as shown on the main page, with its identity, naming
 * and numbering strings, a source and a tree level.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;

/**
 * 商品分类
 */
public class Category implements Serializable {
    private String id;
    /**
     * A primitive int, so a Category built without setLevel reports level 0 rather than null,
     * unlike the String fields beside it.
     */
    private int level;
    private String longNumber;
    private String name;
    private String number;
    private String source;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
