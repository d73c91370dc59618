/*
 * Serializable holder for the bottom bar: one Enterprise block and a list of Link entries, both
 * stored as given and null until set.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;
import java.util.List;

/**
 * 底部栏
 */
public class BottomBox implements Serializable {
    private Enterprise enterprise;
    private List<Link> link;

    public Enterprise getEnterprise() {
        return enterprise;
    }

    public void setEnterprise(Enterprise enterprise) {
        this.enterprise = enterprise;
    }

    public List<Link> getLink() {
        return link;
    }

    public void setLink(List<Link> link) {
        this.link = link;
    }
}
