/*
 * Serializable holder for one floor card: a component name, an id and a payload typed as Object,
 * so any value fits there and callers must cast what getData returns.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;

/**
 * 楼层卡片
 */
public class CardBody implements Serializable {
    private String component;
    private String id;
    private Object data;

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
