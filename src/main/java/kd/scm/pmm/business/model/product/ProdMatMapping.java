/*
 * Immutable pair of a product id and a material id with value equality, so equal pairs collapse in
 * a HashSet or act as the same HashMap key.
 */
package kd.scm.pmm.business.model.product;

import java.util.Objects;

/**
 * 商品与物料的映射
 */
public class ProdMatMapping {
    private final long productId;
    private final long materialId;

    /**
     * The first argument is named goodsId, and its value is stored as productId.
     */
    public ProdMatMapping(long goodsId, long materialId) {
        this.productId = goodsId;
        this.materialId = materialId;
    }

    public long getProductId() {
        return productId;
    }

    public long getMaterialId() {
        return materialId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProdMatMapping)) {
            return false;
        }
        ProdMatMapping that = (ProdMatMapping) o;
        // This field pair is also what hashCode hashes, so equal mappings always share a hash. For
        // example, (5, 7) equals another (5, 7) but not (7, 5).
        return productId == that.productId && materialId == that.materialId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(productId, materialId);
    }

    @Override
    public String toString() {
        return "ProdMatMapping{productId=" + productId + ", materialId=" + materialId + '}';
    }
}
