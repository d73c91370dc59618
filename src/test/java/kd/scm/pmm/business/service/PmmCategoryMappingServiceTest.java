/*
 * Tests PmmCategoryMappingService against categories and mappings stored through
 * HostTestBase.save. Each test starts from one self category mapped to two e-mall categories on
 * platforms 2 and 3. The tests then check lookups by long number, by class id, by search filter
 * fields and by search text. describe turns each result into sorted strings, so a whole set can be
 * compared in one assertion.
 */
package kd.scm.pmm.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.scm.common.es.storage.EsFilterField;
import kd.scm.malcore.domain.PmmCategoryMappingInfo;
import kd.scm.pmm.testsupport.HostTestBase;

class PmmCategoryMappingServiceTest extends HostTestBase {

    /**
     * JUnit makes a new test instance for each test by default, so each test gets its own service
     * object.
     */
    private final PmmCategoryMappingService service = new PmmCategoryMappingService();

    /**
     * Ids of the three categories saved before each test. self is the platform "1" side of both
     * mappings.
     */
    private long self;
    private long ecJd;
    private long ecOther;

    /**
     * Saves a goods class and returns its id. The long number is the number with a dot put before
     * each zero, so S01 becomes S.01 and E02 becomes E.02.
     */
    private static long category(String number, String name) {
        return save("mdr_goodsclass", "number", number, "name", name, "longnumber", number.replace("0", ".0"))
                .getLong("id");
    }

    /**
     * Saves one pmm_categoryunion row that links a self class to an e-mall class under the given
     * platform code.
     */
    private static void mapping(long selfClass, long ecClass, String platform) {
        save("pmm_categoryunion", "selfclass_id", selfClass, "ecclass_id", ecClass, "platform", platform);
    }

    @BeforeEach
    void mappings() {
        self = category("S01", "Office Pens");
        ecJd = category("E01", "Pen JD");
        ecOther = category("E02", "Pen Other");
        mapping(self, ecJd, "2");
        mapping(self, ecOther, "3");
    }

    /** "platform:id" of each info, self sides also with the e-mall ids they map to. */
    private static Set<String> describe(Set<PmmCategoryMappingInfo> infos) {
        // The TreeSet sorts the strings, so the order of the service's set does not matter.
        Set<String> result = new TreeSet<>();
        for (PmmCategoryMappingInfo info : infos) {
            // A self-side info (platform "1") prints its collection of mapped e-mall ids, as in
            // 1:self->[ecJd]. An e-mall info prints its single mapped self id, as in 2:ecJd->self.
            result.add(info.getPalform() + ":" + info.getId()
                    + ("1".equals(info.getPalform()) ? "->" + info.getMappingEcClassIds() : "->" + info.getMappingSelfClassId()));
        }
        return result;
    }

    /**
     * Expected values go into a TreeSet too, so a failed assertion shows both sets in the same
     * sorted order.
     */
    private static Set<String> set(String... values) {
        return new TreeSet<>(Arrays.asList(values));
    }

    @Test
    void mapsSelfCategoriesToEcCategoriesAndBack() {
        // S.99 has no mapping, so only S.01 becomes a key. Its set holds both e-mall infos, and
        // each one points back to self.
        Map<String, Set<PmmCategoryMappingInfo>> ecBySelf = service.getEcCategoryMapBySelf(
                new HashSet<>(Arrays.asList("S.01", "S.99")));
        assertEquals(Collections.singleton("S.01"), ecBySelf.keySet());
        assertEquals(set("2:" + ecJd + "->" + self, "3:" + ecOther + "->" + self), describe(ecBySelf.get("S.01")));
        PmmCategoryMappingInfo jd = null;
        // A set has no fixed order, so the E01 info is picked out by id. If it is missing, jd
        // stays null and the next line fails.
        for (PmmCategoryMappingInfo info : ecBySelf.get("S.01")) {
            if (info.getId() == ecJd) {
                jd = info;
            }
        }
        assertEquals("E01", jd.getNumber());
        assertEquals("E.01", jd.getLongNumber());
        assertEquals("Pen JD", jd.getName());

        // This lookup is limited to platform "2". E.02 is mapped on "3", so it is dropped, and
        // E.01's self info lists only ecJd, not ecOther.
        Map<String, PmmCategoryMappingInfo> selfByEc = service.getSelfCategoryMapByEc(
                new HashSet<>(Arrays.asList("E.01", "E.02")), "2");
        assertEquals(Collections.singleton("E.01"), selfByEc.keySet());
        PmmCategoryMappingInfo selfInfo = selfByEc.get("E.01");
        assertEquals(self, selfInfo.getId());
        assertEquals("1", selfInfo.getPalform());
        assertEquals("Office Pens", selfInfo.getName());
        assertEquals("S.01", selfInfo.getLongNumber());
        assertEquals(Collections.singleton(ecJd), selfInfo.getMappingEcClassIds());
    }

    @Test
    void mappingsByClassIdLeaveOutPlatformsEnabledAsStandardChannels() {
        long ecFour = category("E04", "Pen Four");
        mapping(self, ecFour, "4");
        // Only platform 3's row removes its mapping: it is enabled with openstatus "1" under
        // tenant-1. Platform 2, with openstatus "2", stays, and so does platform 4, whose row is
        // under tenant-2.
        save("pmm_ecadmit", "platform", "2", "enable", Boolean.TRUE, "openstatus", "2", "tenantid", "tenant-1");
        save("pmm_ecadmit", "platform", "3", "enable", Boolean.TRUE, "openstatus", "1", "tenantid", "tenant-1");
        save("pmm_ecadmit", "platform", "4", "enable", Boolean.TRUE, "openstatus", "1", "tenantid", "tenant-2");

        // Each kept mapping row gives two infos: the self side listing that row's e-mall id, and
        // the e-mall side pointing back. Self appears twice with different lists, so two kept rows
        // make four strings.
        assertEquals(set("1:" + self + "->[" + ecJd + "]", "2:" + ecJd + "->" + self,
                "1:" + self + "->[" + ecFour + "]", "4:" + ecFour + "->" + self),
                describe(service.getMappingCategorysByClassId(Collections.singleton(self))));
        // An e-mall class id finds its mapping row too.
        assertEquals(set("1:" + self + "->[" + ecJd + "]", "2:" + ecJd + "->" + self),
                describe(service.getMappingCategorysByClassId(Collections.singleton(ecJd))));
        // An empty id set gives an empty result, not null or an error.
        assertTrue(service.getMappingCategorysByClassId(Collections.<Long>emptySet()).isEmpty());
    }

    @Test
    void customEsFilterFieldsAndTogetherAndNeedAClassField() {
        // A filter on any field other than class number or class name finds nothing, so at least
        // one class field is needed.
        assertTrue(service.getCategorySetCustomEsFilterFields(Arrays.asList(
                new EsFilterField("price", ">", new Object[]{1}))).isEmpty());

        // "=" keeps only the first keyword; number and name conditions must both hold.
        Set<PmmCategoryMappingInfo> found = service.getCategorySetCustomEsFilterFields(Arrays.asList(
                new EsFilterField("classnumber", "=", new Object[]{"S01", "E02"}),
                new EsFilterField("classname", "=", new Object[]{"Pen JD"})));
        // Number S01 matches on the self side and name Pen JD on the e-mall side. Only the S01 to
        // E01 row meets both conditions, so the E02 row is left out even though S01 is its self
        // class.
        assertEquals(set("1:" + self + "->[" + ecJd + "]", "2:" + ecJd + "->" + self), describe(found));
    }

    @Test
    void searchTextWithoutSelfSourceKeepsOnlyListedPlatforms() {
        // The platform list is "3" without "1", so only the platform 3 row comes back, even though
        // every category name here contains Pen.
        assertEquals(set("1:" + self + "->[" + ecOther + "]", "3:" + ecOther + "->" + self),
                describe(service.getCategorysBySearchText("classname like", "Pen", "3")));
        // With the self source "1", a row whose self name holds the text is kept on any platform.
        assertEquals(4, service.getCategorysBySearchText("classname like", "Pen", "1,3").size());
    }
}
