/*
 * Tests PmmProtocolValidatorService against the in-memory host that HostTestBase resets before
 * each test, so records never carry over between tests. Most tests build protocol records with the
 * protocol helper, save them, and read them back through getProtocolList for a set of supplier
 * ids. filterProtocol is then given that list together with an unsaved bill. The grouping test
 * needs no store at all: it builds ProtocolInfo objects by hand with the info helper.
 */
package kd.scm.pmm.business.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pmm.business.model.protocol.ProtocolInfo;
import kd.scm.pmm.testsupport.HostTestBase;

class PmmProtocolValidatorServiceTest extends HostTestBase {

    private final PmmProtocolValidatorService validator = new PmmProtocolValidatorService();

    /**
     * A ten-character text is taken as a bare day and parsed at 00:00:00. Longer text must already
     * carry the time. The checked ParseException is rethrown unchecked so the helper can sit
     * inside expressions and assertions.
     */
    private static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text.length() == 10 ? text + " 00:00:00" : text);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A protocol of supplier 20, purchase mode 1, status A, confirm status A, from effect to invalid date. */
    private static DynamicObject protocol(String billno, String effect, String invalid, Object... extra) {
        DynamicObject protocol = BusinessDataServiceHelper.newDynamicObject("pmm_protocol");
        protocol.set("billno", billno);
        protocol.set("partyb_id", 20L);
        protocol.set("purmode", "1");
        protocol.set("differentarea", "false");
        protocol.set("protocolstatus", "A");
        protocol.set("confirmstatus", "A");
        // A null date stays null rather than failing in date(), which lets tests build protocols
        // that lack a start or an end.
        protocol.set("effectdate", effect == null ? null : date(effect));
        protocol.set("invaliddate", invalid == null ? null : date(invalid));
        // The extra pairs are applied after the defaults, so they override them, for example
        // "protocolstatus", "B". They must come as name then value; an odd count runs past the end
        // of the array.
        for (int i = 0; i < extra.length; i += 2) {
            protocol.set((String) extra[i], extra[i + 1]);
        }
        return protocol;
    }

    private static DynamicObject store(DynamicObject protocol) {
        return SaveServiceHelper.save(new DynamicObject[]{protocol})[0];
    }

    private static List<String> billnos(List<ProtocolInfo> infos) {
        List<String> billnos = new ArrayList<>();
        for (ProtocolInfo info : infos) {
            billnos.add(info.getProtocolBillNo());
        }
        return billnos;
    }

    @Test
    void protocolListCollectsOrgsAndMaterialsPerProtocol() {
        // The orgs and materials are saved first so that their ids exist for the entry rows. Their
        // name and number are what the name and number maps are expected to return.
        long org1 = save("bos_org", "name", "Org One").getLong("id");
        long org2 = save("bos_org", "name", "Org Two").getLong("id");
        long mat1 = save("bd_material", "number", "M1").getLong("id");
        long mat2 = save("bd_material", "number", "M2").getLong("id");
        DynamicObject protocol = protocol("P1", "2024-03-01", "2024-03-31 08:00:00");
        protocol.getDynamicObjectCollection("entryentity").addNew().set("orgname_id", org1);
        protocol.getDynamicObjectCollection("entryentity").addNew().set("orgname_id", org2);
        // Each row is material, purchase org and purplanid. Material M2 appears under both orgs,
        // which checks that the lists keep one element per row rather than one per distinct
        // material.
        Object[][] materialRows = {{mat1, org1, 7L}, {mat2, org1, 7L}, {mat2, org2, 8L}};
        for (Object[] values : materialRows) {
            DynamicObject row = protocol.getDynamicObjectCollection("entryentity1").addNew();
            row.set("material_id", values[0]);
            row.set("purorg_id", values[1]);
            row.set("purplanid", values[2]);
        }
        store(protocol);

        List<ProtocolInfo> infos = validator.getProtocolList(new HashSet<>(Collections.singletonList(20L)));

        assertEquals(1, infos.size());
        ProtocolInfo info = infos.get(0);
        assertEquals(protocol.getLong("id"), info.getProtocolID().longValue());
        // The end is stored at 08:00, yet the result is expected to hold 23:59:59 of that same
        // day. In other words, the end is widened to the last second of its day.
        assertEquals(date("2024-03-31 23:59:59"), info.getInvaliddate());
        assertEquals(Arrays.asList(org1, org2), info.getOrgIds());
        assertEquals(Arrays.asList(mat1, mat2, mat2), info.getMaterialIds());
        assertEquals(Arrays.asList(org1 + "_" + mat1, org1 + "_" + mat2, org2 + "_" + mat2), info.getOrgId_materialIds());
        // Plan 7 is expected to collect the material ids of its two rows in row order. Plan 8 is
        // expected to collect the org_material key of its single row.
        assertEquals(Arrays.asList(mat1, mat2), info.getPurPlanId_MaterialIdsMap().get(7L));
        assertEquals(Collections.singletonList(org2 + "_" + mat2), info.getPurPlanId_orgId_materialIdsMap().get(8L));
        assertEquals("Org Two", info.getOrgId_orgNameMap().get(org2));
        assertEquals("M2", info.getMaterialId_materialNumberMap().get(mat2));
    }

    @Test
    void protocolListKeepsOnlyOpenConfirmedDatedProtocolsOfTheSuppliers() {
        store(protocol("A", "2024-01-01", "2024-12-31"));
        store(protocol("B", "2024-01-01", "2024-12-31", "protocolstatus", "B"));
        store(protocol("BLANK", "2024-01-01", "2024-12-31", "protocolstatus", " "));
        store(protocol("CLOSED", "2024-01-01", "2024-12-31", "protocolstatus", "C"));
        store(protocol("REJECTED", "2024-01-01", "2024-12-31", "confirmstatus", "D"));
        store(protocol("NOEND", "2024-01-01", null));
        store(protocol("NOSTART", null, "2024-12-31"));
        store(protocol("OTHER", "2024-01-01", "2024-12-31", "partyb_id", 21L));

        List<ProtocolInfo> infos = validator.getProtocolList(new HashSet<>(Collections.singletonList(20L)));

        // The only records dropped are status C, confirm status D, a missing start or end, and
        // another supplier. Statuses B and blank are kept. The survivors are expected in the order
        // they were saved.
        assertEquals(Arrays.asList("A", "B", "BLANK"), billnos(infos));
        // A protocol with no material rows is expected to give null, not an empty list.
        assertEquals(null, infos.get(0).getMaterialIds());
    }

    @Test
    void overlappingProtocolsOfTheSameSupplierAreFoundWithTouchingEdges() {
        store(protocol("ENDS-ON-START", "2024-02-01", "2024-03-01"));
        store(protocol("ENDS-BEFORE", "2024-02-01", "2024-02-29"));
        store(protocol("STARTS-ON-END", "2024-03-10", "2024-04-30"));
        store(protocol("STARTS-AFTER", "2024-03-11", "2024-04-30"));
        store(protocol("OTHER-SUPPLIER", "2024-03-01", "2024-03-31", "partyb_id", 21L));
        store(protocol("SELF", "2024-03-01", "2024-03-10"));
        // Supplier 21 is included here so that OTHER-SUPPLIER reaches filterProtocol, which must
        // then drop it because its dates overlap but its supplier differs from the bill's.
        ArrayList<ProtocolInfo> infos = validator.getProtocolList(new HashSet<>(Arrays.asList(20L, 21L)));
        // The bill is unsaved and carries the same bill number as the stored SELF. The expected
        // result leaves SELF out, so a protocol with the bill's own number is not reported against
        // it.
        DynamicObject bill = protocol("SELF", "2024-03-01", "2024-03-10");

        assertEquals(Arrays.asList("ENDS-ON-START", "STARTS-ON-END"), billnos(validator.filterProtocol(infos, bill)));
        // A bill with no end date is expected to match nothing. An empty list or a null list is
        // expected to give an empty result, not an exception.
        assertTrue(validator.filterProtocol(infos, protocol("SELF2", "2024-03-01", null)).isEmpty());
        assertTrue(validator.filterProtocol(new ArrayList<ProtocolInfo>(), bill).isEmpty());
        assertTrue(validator.filterProtocol(null, bill).isEmpty());
    }

    @Test
    void protocolsAreGroupedByPurchaseModeAndArea() {
        ProtocolInfo all = info("ALL", "1", "true");
        ProtocolInfo area = info("AREA", "2", "TRUE");
        ProtocolInfo partOfMode2 = info("PART2", "2", "false");
        ProtocolInfo partOther = info("PART3", "3", "true");

        // Only purchase mode 2 combined with a true area flag, in any letter case, is expected to
        // go to C. Mode 1 goes to A whatever its flag. Every other case goes to B, including mode
        // 3 with a true flag.
        Map<String, ArrayList<ProtocolInfo>> groups = validator.getProtocolGroupInfosByPurMode(
                Arrays.asList(all, area, partOfMode2, partOther));

        Map<String, List<String>> expected = new HashMap<>();
        expected.put("A", Collections.singletonList("ALL"));
        expected.put("B", Arrays.asList("PART2", "PART3"));
        expected.put("C", Collections.singletonList("AREA"));
        // The groups are compared by bill number, so the test does not depend on ProtocolInfo
        // equality; list order within each group still counts.
        Map<String, List<String>> actual = new HashMap<>();
        for (Map.Entry<String, ArrayList<ProtocolInfo>> group : groups.entrySet()) {
            actual.put(group.getKey(), billnos(group.getValue()));
        }
        assertEquals(expected, actual);
        // Empty input is expected to give a map with no keys, not keys mapped to empty lists.
        assertTrue(validator.getProtocolGroupInfosByPurMode(new ArrayList<ProtocolInfo>()).isEmpty());
    }

    private static ProtocolInfo info(String billno, String purmode, String differentArea) {
        ProtocolInfo info = new ProtocolInfo();
        info.setProtocolBillNo(billno);
        info.setPurmode(purmode);
        info.setDifferentAreaEntry(differentArea);
        return info;
    }
}
