/* Replacement for the malcore module's PmmCategoryMappingInfo: one side of a category mapping. */
package kd.scm.malcore.domain;

import java.util.Objects;
import java.util.Set;

/**
 * A category (id, number, long number, name) on a platform ("1" for self categories), with the
 * category it maps to on the other side. Two infos holding the same values are equal, so sets of
 * them drop repeats.
 */
public class PmmCategoryMappingInfo {
    private long id;
    private String number;
    private String longNumber;
    private String name;
    private String palform;
    // Set on an e-mall side: the self category it maps to.
    private long mappingSelfClassId;
    // Set on a self side: the e-mall categories it maps to.
    private Set<Long> mappingEcClassIds;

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

    public String getPalform() {
        return palform;
    }

    public void setPalform(String palform) {
        this.palform = palform;
    }

    public long getMappingSelfClassId() {
        return mappingSelfClassId;
    }

    public void setMappingSelfClassId(long mappingSelfClassId) {
        this.mappingSelfClassId = mappingSelfClassId;
    }

    public Set<Long> getMappingEcClassIds() {
        return mappingEcClassIds;
    }

    public void setMappingEcClassIds(Set<Long> mappingEcClassIds) {
        this.mappingEcClassIds = mappingEcClassIds;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PmmCategoryMappingInfo other = (PmmCategoryMappingInfo) obj;
        return id == other.id && mappingSelfClassId == other.mappingSelfClassId
                && Objects.equals(number, other.number) && Objects.equals(longNumber, other.longNumber)
                && Objects.equals(name, other.name) && Objects.equals(palform, other.palform)
                && Objects.equals(mappingEcClassIds, other.mappingEcClassIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, number, longNumber, name, palform, mappingSelfClassId, mappingEcClassIds);
    }
}
