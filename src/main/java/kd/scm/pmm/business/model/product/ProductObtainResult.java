/*
 * Carries the outcome of one product fetch: the platform, a record count and, per spu id, its
 * related sale data.
 */
package kd.scm.pmm.business.model.product;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProductObtainResult {

    /**
     * 平台
     */
    private String platform;
    /**
     * 记录条数
     */
    private int size;
    /**
     * key：spu,value:和spu相关的sale
     */
    private Map<Long, Map<String, Object>> goodsObjMap = new LinkedHashMap<>();

    /**
     * The size is set independently and is not checked against the map size.
     */
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Returns the live map, so callers fill it directly; it keeps insertion order unless the
     * setter replaces it with another map type.
     */
    public Map<Long, Map<String, Object>> getGoodsObjMap() {
        return goodsObjMap;
    }

    public void setGoodsObjMap(Map<Long, Map<String, Object>> goodsObjMap) {
        this.goodsObjMap = goodsObjMap;
    }

    @Override
    public String toString() {
        return "ProductObtainResult{" +
            "platform='" + platform + '\'' +
            ", size=" + size +
            ", goodsObjMap=" + goodsObjMap +
            '}';
    }
}
