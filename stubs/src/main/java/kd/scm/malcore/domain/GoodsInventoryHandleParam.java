/* Replacement for the malcore module's GoodsInventoryHandleParam: the bills of one inventory call. */
package kd.scm.malcore.domain;

import java.util.ArrayList;
import java.util.List;

public class GoodsInventoryHandleParam {
    private List<GoodsInventoryHandleOrder> goodsInventoryHandleOrderList = new ArrayList<>();

    public List<GoodsInventoryHandleOrder> getGoodsInventoryHandleOrderList() {
        return goodsInventoryHandleOrderList;
    }

    public void setGoodsInventoryHandleOrderList(List<GoodsInventoryHandleOrder> goodsInventoryHandleOrderList) {
        this.goodsInventoryHandleOrderList = goodsInventoryHandleOrderList;
    }
}
