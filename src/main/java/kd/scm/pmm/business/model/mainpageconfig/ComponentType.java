/*
 * Enumerates page component kinds, each tied to a fixed string key, and maps a key back to its
 * constant.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;

public enum ComponentType implements Serializable {
    MODULE_TITLE("moduleTitle"),
    GOODS_LIST_THREE("GoodsListThree"),
    GOODS_LIST_TWO("GoodsListTwo"),
    GOODS_LIST_FOUR("GoodsListFour"),
    GOODS_LIST_ONE("GoodsListOne"),
    GOODS_LIST_FIVE("GoodsListFive"),
    GOODS_LIST_SIX("GoodsListSix"),
    GOODS_LIST_SEVEN("GoodsListSeven"),
    GOODS_LIST_EIGHT("GoodsListEight");

    private final String val;

    ComponentType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /**
     * Scans values() in declaration order with a case-sensitive equals, so "GoodsListTwo" gives
     * GOODS_LIST_TWO but "goodslisttwo" gives null; a null argument throws NullPointerException.
     */
    public static ComponentType formVal(String value) {
        for (ComponentType componentType : values()) {
            if (value.equals(componentType.getVal())) {
                return componentType;
            }
        }
        return null;
    }
}
