/* Replacement for the malcore module's Sku: an approved goods to link to its SPU. */
package kd.scm.malcore.domain;

import java.util.HashSet;
import java.util.Set;

/**
 * The goods (id, number), the SPU number it belongs to, its creating org and supplier ids, and
 * the ids of its base and sale attribute values.
 */
public class Sku {
    private long id;
    private String number;
    private String spu;
    private long createOrg;
    private long supplier;
    private Set<Long> baseAttributeValues = new HashSet<>();
    private Set<Long> saleAttributeValues = new HashSet<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSpu() {
        return spu;
    }

    public void setSpu(String spu) {
        this.spu = spu;
    }

    public long getCreateOrg() {
        return createOrg;
    }

    public void setCreateOrg(long createOrg) {
        this.createOrg = createOrg;
    }

    public long getSupplier() {
        return supplier;
    }

    public void setSupplier(long supplier) {
        this.supplier = supplier;
    }

    public Set<Long> getBaseAttributeValues() {
        return baseAttributeValues;
    }

    public void setBaseAttributeValues(Set<Long> baseAttributeValues) {
        this.baseAttributeValues = baseAttributeValues;
    }

    public Set<Long> getSaleAttributeValues() {
        return saleAttributeValues;
    }

    public void setSaleAttributeValues(Set<Long> saleAttributeValues) {
        this.saleAttributeValues = saleAttributeValues;
    }
}
