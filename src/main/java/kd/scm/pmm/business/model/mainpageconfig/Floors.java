/*
 * Serializable page of floor cards with a total count and an error string.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;
import java.util.List;

public class Floors implements Serializable {
    /**
     * Package-access fields, writable directly from this package; nothing keeps total equal to the
     * size of cardBodies.
     */
    List<CardBody> cardBodies;
    int total;
    String errorInfo;

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public List<CardBody> getCardBodies() {
        return cardBodies;
    }

    public void setCardBodies(List<CardBody> cardBodies) {
        this.cardBodies = cardBodies;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
