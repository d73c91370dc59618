/*
 * Tests for submitting and revoking SPU-to-SKU link entries. The sku and spu helpers save audited
 * SKUs and SPUs whose specs match by default, and select turns chosen rows into the
 * entry-id-to-row map the service takes; an empty map puts the whole bill in scope. Each test runs
 * the handle-and-valid step, which changes statuses and returns counts and messages. It then
 * usually passes that result to the matching message-show step with RecordingView, to check which
 * kind of notification appears and with what text. The tests cover entry-level checks, SPU-level
 * checks, conflicts with other SPUs and change bills, and revocation.
 */
package kd.scm.pmm.business.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pmm.testsupport.HostTestBase;

class PmmSpuValidatorServiceImplTest extends HostTestBase {

    /**
     * An empty selection map means no rows were picked; the tests show that every entry of each
     * SPU is then in scope.
     */
    private static final Map<Long, Integer> WHOLE_BILL = Collections.emptyMap();
    /**
     * 101 matches the SPU's base spec value and 201 its sale spec value, so a SKU carrying both
     * covers the SPU's specs; a SKU with only 101 fails the spec check.
     */
    private static final long[] ATTRS = {101L, 201L};

    private final PmmSpuValidatorServiceImpl service = new PmmSpuValidatorServiceImpl();

    /** The form view the calling form hands in: records what it is asked to show. */
    static class RecordingView implements IFormView {
        /**
         * Each entry is prefixed with the kind of call, and showMessage joins message and detail
         * with "|", so one list comparison checks kind, headline and detail together.
         */
        final List<String> shown = new ArrayList<>();

        public void showSuccessNotification(String message) {
            shown.add("success:" + message);
        }

        public void showTipNotification(String message) {
            shown.add("tip:" + message);
        }

        public void showMessage(String message, String detail, MessageTypes type) {
            shown.add("message:" + message + "|" + detail);
        }
    }

    /** An audited, enabled SKU of category 10 and supplier 20 with the given attribute values. */
    private static long sku(String number, long[] attrs, Object... extra) {
        DynamicObject sku = BusinessDataServiceHelper.newDynamicObject("pmm_prodmanage");
        sku.set("number", number);
        sku.set("status", "C");
        sku.set("enable", "1");
        sku.set("category_id", 10L);
        sku.set("supplier_id", 20L);
        for (long value : attrs) {
            sku.getDynamicObjectCollection("prodattributeentry").addNew().set("prodattributevalue_id", value);
        }
        // Extra pairs are set after the defaults, so a test overrides one field at a time, for
        // example "status", "B" for an unaudited SKU or a different category or supplier.
        for (int i = 0; i < extra.length; i += 2) {
            sku.set((String) extra[i], extra[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{sku})[0].getLong("id");
    }

    /** A saved SPU (group 10, supplier 20, base spec 101, sale spec 201) with one entry per SKU. */
    private static DynamicObject spu(String number, String confirmStatus, long... skuIds) {
        DynamicObject spu = BusinessDataServiceHelper.newDynamicObject("pmm_spu");
        spu.set("number", number);
        spu.set("status", "A");
        spu.set("enable", "1");
        spu.set("group_id", 10L);
        spu.set("supplier_id", 20L);
        spu.getDynamicObjectCollection("baseattributeentry").addNew().set("prodattributevalue_id", 101L);
        spu.getDynamicObjectCollection("saleattributeentry").addNew()
                .getDynamicObjectCollection("saleatrvalueentry").addNew().set("value_id", 201L);
        // Each id adds one map entry, so passing the same SKU twice links it twice in one SPU;
        // every entry gets the given confirm status and one detail row with sale value 201.
        for (long skuId : skuIds) {
            DynamicObject entry = spu.getDynamicObjectCollection("spuskumapentry").addNew();
            entry.set("goods_id", skuId);
            entry.set("confirmstatus", confirmStatus);
            entry.getDynamicObjectCollection("spuatrdetailentry").addNew().set("saleprodattributevalueid_id", 201L);
        }
        return SaveServiceHelper.save(new DynamicObject[]{spu})[0];
    }

    private static DynamicObjectCollection entries(DynamicObject spu) {
        return spu.getDynamicObjectCollection("spuskumapentry");
    }

    /**
     * Keys are entry ids, which exist only after the SPU is saved; values are 0-based row indexes,
     * which the messages print one higher, so row 1 appears as 第2行.
     */
    private static Map<Long, Integer> select(DynamicObject spu, int... rows) {
        Map<Long, Integer> selection = new HashMap<>();
        for (int row : rows) {
            selection.put(entries(spu).get(row).getLong("id"), row);
        }
        return selection;
    }

    @Test
    void submitSubmitsEntriesWritesSpuNumberToSkusAndShowsSuccess() {
        // Both entries start at "C" and pass every check, so both submit: the entries and the SPU
        // move to "B", and each SKU receives the SPU number and the mulmodel flag.
        long a = sku("SKU-A", ATTRS);
        long b = sku("SKU-B", ATTRS);
        DynamicObject spu = spu("SPU-1", "C", a, b);

        Map<String, Object> res = service.submitHandleAndValid(new DynamicObject[]{spu}, WHOLE_BILL);
        RecordingView view = new RecordingView();
        service.submitMessageShow(res, view, WHOLE_BILL);

        assertEquals(2, res.get("successNum"));
        assertEquals(0, res.get("failNum"));
        assertEquals("B", spu.getString("status"));
        assertEquals("B", entries(spu).get(1).getString("confirmstatus"));
        DynamicObject storedSku = BusinessDataServiceHelper.loadSingleFromCache(b, "pmm_prodmanage");
        assertEquals("SPU-1", storedSku.getString("spunumber"));
        assertTrue(storedSku.getBoolean("mulmodel"));
        assertEquals(Collections.singletonList("success:提交成功。"), view.shown);
    }

    @Test
    void selectedEntriesFailEachConsistencyCheckWithTheirRowAndCountsAreShown() {
        // Entries 1 to 5 each break one rule: an unaudited SKU, a SKU already linked to SPU-9,
        // category 11, supplier 21, and a missing sale value 201. Entry 7 is also unaudited but is
        // never selected.
        DynamicObject spu = spu("SPU-1", "C", sku("OK", ATTRS), sku("U", ATTRS, "status", "B"),
                sku("L", ATTRS, "spunumber", "SPU-9"), sku("CAT", ATTRS, "category_id", 11L),
                sku("SUP", ATTRS, "supplier_id", 21L), sku("ATTR", new long[]{101L}), sku("OK2", ATTRS),
                sku("UNSELECTED", ATTRS, "status", "B"));
        // "D" is still submittable, so row 6 succeeds and moves to "B" along with row 0.
        entries(spu).get(6).set("confirmstatus", "D");
        // Row 8 starts at "B", which is not submittable; the second save gives it an id before
        // select reads it.
        DynamicObject notSubmittable = entries(spu).addNew();
        notSubmittable.set("goods_id", sku("OK3", ATTRS));
        notSubmittable.set("confirmstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{spu});
        // Eight rows are selected. Rows 0 and 6 pass and six fail, matching the counts and the six
        // row messages in row order; unselected row 7 keeps "C".
        Map<Long, Integer> selection = select(spu, 0, 1, 2, 3, 4, 5, 6, 8);

        Map<String, Object> res = service.submitHandleAndValid(new DynamicObject[]{spu}, selection);
        RecordingView view = new RecordingView();
        service.submitMessageShow(res, view, selection);

        String msg = "SPU-1：第2行，关联的SKU未审核或不存在，请先新增或审核SKU再重新关联后提交采购方。\n"
                + "SPU-1：第3行，SKU已关联SPU，不能再次关联。\n"
                + "SPU-1：第4行，SKU与SPU商品分类不一致。\n"
                + "SPU-1：第5行，SKU与SPU所属商家不一致。\n"
                + "SPU-1：第6行，SKU商品规格未包含SPU商品规格。\n"
                + "SPU-1：第9行，仅支持确认状态为待提交/已驳回的分录进行提交。\n";
        assertEquals(Collections.singletonList("message:共8条分录，提交成功2条，失败6条|" + msg), view.shown);
        assertEquals("B", entries(spu).get(6).getString("confirmstatus"));
        assertEquals("C", entries(spu).get(7).getString("confirmstatus"));
    }

    @Test
    void spuLevelProblemsFailEveryEntryInScopeWithOneMessage() {
        // Each SPU has exactly one SPU-level fault and reports it in a single message while
        // failing all its entries. S1 links the SKU twice, so 8 entries fail across the seven
        // SPUs. S3 has only entries at "A", so nothing in it is submittable.
        long sku = sku("SKU-A", ATTRS);
        DynamicObject supplierSpu = spu("S0", "C", sku);
        supplierSpu.set("origin", "1");
        DynamicObject voided = spu("S1", "C", sku, sku);
        voided.set("status", "E");
        DynamicObject disabled = spu("S2", "C", sku);
        disabled.set("enable", "0");
        DynamicObject nothingToSubmit = spu("S3", "A", sku);
        DynamicObject noBaseSpec = spu("S4", "C", sku);
        noBaseSpec.getDynamicObjectCollection("baseattributeentry").clear();
        DynamicObject noSaleSpec = spu("S5", "C", sku);
        noSaleSpec.getDynamicObjectCollection("saleattributeentry").clear();
        DynamicObject noSaleValue = spu("S6", "C", sku);
        noSaleValue.getDynamicObjectCollection("saleattributeentry").get(0)
                .getDynamicObjectCollection("saleatrvalueentry").clear();

        Map<String, Object> res = service.submitHandleAndValid(new DynamicObject[]{supplierSpu, voided, disabled,
                nothingToSubmit, noBaseSpec, noSaleSpec, noSaleValue}, WHOLE_BILL);
        RecordingView view = new RecordingView();
        service.submitMessageShow(res, view, WHOLE_BILL);

        assertEquals(0, res.get("successNum"));
        assertEquals(8, res.get("failNum"));
        String msg = "S0:供应商维护的商品SPU，不允许修改。\nS1：单据已作废，不允许提交。\nS2：单据已禁用，不允许提交。\n"
                + "S3：关联SKU分录没有可提交的分录。\nS4：请填写基本规格分录必录项。\nS5：请填写销售规格分录必录项。\n"
                + "S6：第1行销售规格对应的销售规格值为空。\n";
        // With no success at all, the headline is the plain failure text instead of the entry
        // counts.
        assertEquals(Collections.singletonList("message:提交失败。|" + msg), view.shown);
        // The SPU-level failure leaves the SPU's own status at "A".
        assertEquals("A", noSaleValue.getString("status"));
    }

    @Test
    void skusLinkedTwicePendingElsewhereOrUnderChangeAreHeldBack() {
        // P1 is pending in two other SPUs. P2 is pending only in an SPU with the same number as
        // the one being submitted, and has change bills. P3's only change bill is confirmed, and
        // P4 is linked twice.
        long pending = sku("P1", ATTRS);
        long changing = sku("P2", ATTRS);
        long changeConfirmed = sku("P3", ATTRS);
        long twice = sku("P4", ATTRS);
        // pending waits in two other SPUs; changing waits in SPU-1 itself and has two change bills.
        for (Object[] pendingIn : new Object[][]{{"SPU-X", pending}, {"SPU-Y", pending}, {"SPU-1", changing}}) {
            DynamicObject otherSpu = BusinessDataServiceHelper.newDynamicObject("ent_spu");
            otherSpu.set("number", pendingIn[0]);
            otherSpu.set("status", "B");
            DynamicObject otherEntry = otherSpu.getDynamicObjectCollection("spuskumapentry").addNew();
            otherEntry.set("goods_id", pendingIn[1]);
            otherEntry.set("confirmstatus", "A");
            SaveServiceHelper.save(new DynamicObject[]{otherSpu});
        }
        // P2 gets two unconfirmed change bills, yet the expected message names only CHG-1.
        save("ent_prodchange_manage", "billno", "CHG-1", "prod_id", changing, "billstatus", "B", "cfmstatus", "A");
        save("ent_prodchange_manage", "billno", "CHG-3", "prod_id", changing, "billstatus", "C", "cfmstatus", "A");
        save("ent_prodchange_manage", "billno", "CHG-2", "prod_id", changeConfirmed, "billstatus", "C", "cfmstatus", "B");
        // Rows 1, 2, 4 and 5 fail and only row 3 (P3) passes, so a change bill with a confirmed
        // status does not block.
        DynamicObject spu = spu("SPU-1", "C", pending, changing, changeConfirmed, twice, twice);

        Map<String, Object> res = service.submitHandleAndValid(new DynamicObject[]{spu}, WHOLE_BILL);

        assertEquals(1, res.get("successNum"));
        assertEquals(4, res.get("failNum"));
        assertNull(BusinessDataServiceHelper.loadSingleFromCache(pending, "pmm_prodmanage").getString("spunumber"));
        assertEquals("SPU-1", BusinessDataServiceHelper.loadSingleFromCache(changeConfirmed, "pmm_prodmanage")
                .getString("spunumber"));
        // Duplicate links are reported first, then pending links, naming only the first other SPU,
        // then change bills. P2's pending entry under SPU-1 is not reported against SPU-1 itself.
        assertEquals("SPU-1：第4行，SKU被多个SPU同时关联，不允许同时提交。\nSPU-1：第5行，SKU被多个SPU同时关联，不允许同时提交。\n"
                + "SPU-1：第1行，SKU已被SPU【SPU-X】关联且采购方确认中。\n"
                + "SPU-1：第2行，SKU【P2】正在变更中【CHG-1】，无法关联，请删除。\n", res.get("msg").toString());
        // Failed entries keep "C", and P1 is not given an SPU number.
        assertEquals("C", entries(spu).get(0).getString("confirmstatus"));
        assertEquals("C", entries(spu).get(1).getString("confirmstatus"));
        assertEquals("B", entries(spu).get(2).getString("confirmstatus"));
        assertEquals("C", entries(spu).get(3).getString("confirmstatus"));

        // When submitted from SPU-2, P2's pending entry under SPU-1 now counts, and only that
        // message is expected for its row.
        DynamicObject second = spu("SPU-2", "C", sku("P5", ATTRS), changing);
        Map<Long, Integer> selection = select(second, 0, 1);
        RecordingView view = new RecordingView();
        service.submitMessageShow(service.submitHandleAndValid(new DynamicObject[]{second}, selection), view, selection);
        assertEquals(Collections.singletonList("message:共2条分录，提交成功1条，失败1条|"
                + "SPU-2：第2行，SKU已被SPU【SPU-1】关联且采购方确认中。\n"), view.shown);
    }

    @Test
    void revokeReturnsPendingEntriesAndTheSpuToSaved() {
        long a = sku("SKU-A", ATTRS);
        // Entries at "A" on a submitted SPU (status "B") are revoked back to "C", and the SPU
        // returns to "A".
        DynamicObject spu = spu("SPU-1", "A", a, a);
        spu.set("status", "B");

        Map<String, Object> res = service.unSubmitHandleAndValid(new DynamicObject[]{spu}, WHOLE_BILL);
        RecordingView view = new RecordingView();
        service.unSubmitMessageShow(res, view, WHOLE_BILL);

        assertEquals(2, res.get("successNum"));
        assertEquals("C", entries(spu).get(0).getString("confirmstatus"));
        assertEquals("A", spu.getString("status"));
        assertEquals(Collections.singletonList("success:撤销成功。"), view.shown);
    }

    @Test
    void revokeRejectsNonPendingSelectedRowsVoidDisabledAndSupplierSpus() {
        // In SPU-1, rows 0 and 1 are selected and row 1, at "B", fails. SPU-2 is voided and SPU-3
        // disabled. SPU-4 is supplier-maintained and has no row in the selection.
        long a = sku("SKU-A", ATTRS);
        DynamicObject spu = spu("SPU-1", "A", a, a, a);
        spu.set("status", "B");
        entries(spu).get(1).set("confirmstatus", "B");
        DynamicObject voided = spu("SPU-2", "A", a, a);
        voided.set("status", "E");
        DynamicObject disabled = spu("SPU-3", "A", a);
        disabled.set("enable", "0");
        DynamicObject supplierSpu = spu("SPU-4", "A", a);
        supplierSpu.set("origin", "1");
        Map<Long, Integer> selection = select(spu, 0, 1);
        selection.putAll(select(voided, 0));
        selection.putAll(select(disabled, 0));

        // The total of 5 is two rows of SPU-1, one row each of SPU-2 and SPU-3, and SPU-4's single
        // entry; only row 0 of SPU-1 succeeds.
        Map<String, Object> res = service.unSubmitHandleAndValid(new DynamicObject[]{spu, voided, disabled, supplierSpu}, selection);
        RecordingView view = new RecordingView();
        service.unSubmitMessageShow(res, view, selection);

        String msg = "SPU-1：第2行，仅支持确认状态为待确认的分录进行撤销。\nSPU-2：单据已作废，不允许撤销。\n"
                + "SPU-3：单据已禁用，不允许撤销。\nSPU-4:供应商维护的商品SPU，不允许修改。\n";
        assertEquals(Collections.singletonList("message:共5条分录，撤销成功1条，失败4条|" + msg), view.shown);
        // SPU-1 stays at "B" because unselected row 2 is still pending at "A".
        assertEquals("B", spu.getString("status"));
        assertEquals("A", entries(spu).get(2).getString("confirmstatus"));

        // An SPU whose only entry is at "B" has nothing pending, so a tip is shown instead of
        // counts.
        DynamicObject notPending = spu("SPU-5", "B", a);
        RecordingView tipView = new RecordingView();
        service.unSubmitMessageShow(service.unSubmitHandleAndValid(new DynamicObject[]{notPending}, WHOLE_BILL),
                tipView, WHOLE_BILL);
        assertEquals(Collections.singletonList("tip:只能撤销存在待确认分录的单据。"), tipView.shown);
    }

    @Test
    void emptySubmitShowsTipAndWholeBillPartialSubmitShowsSuccess() {
        RecordingView view = new RecordingView();
        // An empty array shows the tip. With whole-bill scope, one failure next to one success
        // still shows the success notification rather than the counts message.
        service.submitMessageShow(service.submitHandleAndValid(new DynamicObject[0], WHOLE_BILL), view, WHOLE_BILL);
        DynamicObject spu = spu("SPU-1", "C", sku("OK", ATTRS), sku("U", ATTRS, "status", "B"));
        Map<String, Object> res = service.submitHandleAndValid(new DynamicObject[]{spu}, WHOLE_BILL);
        service.submitMessageShow(res, view, WHOLE_BILL);

        assertEquals(1, res.get("failNum"));
        assertEquals(java.util.Arrays.asList("tip:只能提交存在待提交分录的单据。", "success:提交成功。"), view.shown);
    }
}
