/*
 * Serializable holder for the introduce text of the enterprise block that BottomBox carries.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;

/**
 * 企业信息
 */
public class Enterprise implements Serializable {
    private String introduce;

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }
}
