/*
 * Drives the pay-apply bill page through FormView against the data TestData.reset rebuilds before
 * each test. It covers invoice-row filling, the payee-mismatch banner, row deletion, status sync,
 * assigning and collecting invoices, the invoice viewer, and the guards on changing or deleting
 * payees. Each test checks both the page model (v, rows) and the store (stored), because many
 * actions save through an operation and then reload the page. Messages come back as type-prefixed
 * strings such as "tip: ..." in the order they were shown, so the last() and full-list checks
 * depend on that order.
 */
package kd.fi.ap.formplugin;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static kd.bos.form.MessageBoxResult.No;
import static kd.bos.form.MessageBoxResult.Yes;
import static kd.bos.orm.query.QFilter.text;
import static kd.bos.servicehelper.MemoryStore.*;
import static kd.fi.ap.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;
import kd.fi.arapcommon.invcloud.InvoiceCloud;

class ApplyPayBillEdit4InvTest {

    /**
     * The row-source codes: COL is "1" and ASG is "2".
     */
    private static final String COL = ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue();
    private static final String ASG = ApplyInvSrcTypeEnum.ASSIGN.getValue();
    /**
     * This text is the expected message when a payee change or deletion would clear the invoice
     * rows. PAYEE_NO is the refusal given when any row is not collected.
     */
    private static final String PAYEE_ASK = "confirm: 删除、切换收款供应商会清空发票明细行所有发票信息，是否继续？";
    private static final String PAYEE_NO = "tip: 存在行来源不全为“发票采集”的发票行，不允许删除、切换往来户。";
    private static final String TYPE_ASK = "confirm: 切换往来类型会清空发票明细行所有发票信息，是否继续？";

    @BeforeEach
    void setUp() {
        reset();
    }

    /** Saved rows fill from ap_invoice; the payee warning shows unless one invoice matches; bar_antiassign by status. */
    @Test
    void openFillsRowsAndWarns() {
        // invoice() sets no invoice type, so the type is added here to check that i_invoicetypef7
        // is filled.
        DynamicObject a = inv("J4A", "invoicetypef7", "专票", supplier2);
        // Opens a bill in status D. The second invoice has amount 0, so its tax rate comes out as
        // ZERO.
        FormView f = open(payApply("D", COL, a, inv("J4B", "amount", "0", supplier2)));
        String[] keys = {"i_billno", "i_taxrate", "i_invoicetypef7", "i_invoicecode", "i_invoiceno", "i_invoicedate",
            "i_pricetaxtotal", "i_tax", "i_amount", "i_asstactname", "i_buyername", "i_istaxdeduction", "i_remark", "i_invoicestatus"};
        // The tax rate 13.00 is 13 × 100 / 100 to two places, and the issue date is compared as
        // the stored text.
        Object[] exp = {"RP-J4A", new BigDecimal("13.00"), "专票", "031001", "NO-J4A", "2026-03-01", new BigDecimal("113"),
            new BigDecimal("13"), new BigDecimal("100"), "北京供应商", "华东公司", true, "备注J4A", "0"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(exp[i], v(f, keys[i], 0), keys[i]);
        }
        assertEquals(BigDecimal.ZERO, v(f, "i_taxrate", 1));
        // Both invoices belong to supplier2 while the payee is supplier, so the banner shows.
        assertTrue(f.isVisible("invasstactinfoflex"));
        assertEquals("付款申请单收款供应商与开票公司不一致，请关注。", ((Label) f.getControl("invasstactinfo_labelap")).getText());
        f.click("invasstactinfo_ignore");
        assertFalse(f.isVisible("invasstactinfoflex"));
        // bar_antiassign is disabled for status D here and for E below, and enabled for C.
        assertFalse(f.isEnabled("bar_antiassign"));
        // One of the two invoices belongs to the payee, which is enough to hide the banner.
        FormView e = open(payApply("E", COL, invoice("J4C", supplier2), invoice("J4D", supplier)));
        assertFalse(e.isVisible("invasstactinfoflex"));
        assertFalse(e.isEnabled("bar_antiassign"));
        assertTrue(open(payApply("C", COL)).isEnabled("bar_antiassign"));
    }

    /** Delete needs exactly one selected row; a saved row goes through deleteinventry and the page reloads. */
    @Test
    void deleteRow() {
        DynamicObject b = invoice("J5B", supplier);
        DynamicObject bill = payApply("A", COL, invoice("J5A", supplier), b);
        FormView f = open(bill);
        // The first click has nothing selected and the second has two rows selected, so both give
        // the same tip.
        f.clickItem("i_deleteentry");
        f.selectRows("inventry", 0, 1);
        f.clickItem("i_deleteentry");
        assertEquals(Collections.nCopies(2, "tip: 请选择一行进行操作。"), f.getMessages());
        f.selectRows("inventry", 0);
        f.clickItem("i_deleteentry");
        // After row 0 is deleted, only b's invoice remains on the saved bill.
        assertEquals(b.getPkValue(), stored(bill).get(0).get("invid"));
        assertEquals(1, stored(bill).size());
        assertEquals(1, rows(f));
        // The reload refills the remaining row from b's invoice.
        assertEquals("RP-J5B", v(f, "i_billno", 0));
    }

    /** A row not in the saved bill, or whose invoice is gone, goes on the page only; none left hides the warning. */
    @Test
    void deleteRowOnPage() {
        DynamicObject a = invoice("J5C", supplier2), c = invoice("J5E", supplier);
        DynamicObject bill = payApply("A", COL, a);
        FormView f = open(bill);
        // These rows are only on the page and were never saved, so deleting one of them does not
        // touch the store.
        add(f, invoice("J5D", supplier), COL);
        add(f, c, COL);
        f.selectRows("inventry", 1);
        f.clickItem("i_deleteentry");
        assertEquals(2, rows(f));
        // Deleting the second row (J5D) moves c up to index 1.
        assertEquals(c.getPkValue(), v(f, "invid", 1));
        // Invoice a of supplier2 is still present, so the banner stays.
        assertTrue(f.isVisible("invasstactinfoflex"));
        // With a's record gone, row 0 is deleted on the page only, and the stored bill keeps its
        // one row.
        remove("ap_invoice", a.getPkValue());
        f.selectRows("inventry", 0);
        f.clickItem("i_deleteentry");
        // The selection of row 0 stays, so this click removes c, now at row 0, with no tip.
        f.clickItem("i_deleteentry");
        assertEquals(0, rows(f));
        assertEquals(1, stored(bill).size());
        assertFalse(f.isVisible("invasstactinfoflex"));
        assertTrue(f.getMessages().isEmpty());
    }

    /** Sync with no rows tips; status-"0" invoices go through updateinvstatus and rows show the cloud's status. */
    @Test
    void syncStatus() {
        FormView e = open(payApply("A", COL));
        e.clickItem("i_sysinvstatus");
        // A bill with no invoice rows gets this tip.
        assertEquals("tip: 未关联收票单无需同步。", last(e));
        DynamicObject a = invoice("J6A", supplier);
        InvoiceCloud.setStatus("J6A", "1");
        // J6B reads "2" after the sync, because the page shows whatever the cloud reports for a
        // status-"0" invoice.
        InvoiceCloud.setStatus("J6B", "2");
        FormView f = open(payApply("A", COL, a, invoice("J6B", supplier)));
        f.clickItem("i_sysinvstatus");
        assertEquals(asList("1", "2"), asList(v(f, "i_invoicestatus", 0), v(f, "i_invoicestatus", 1)));
        // The sync updates the stored ap_invoice as well as the page row.
        assertEquals("1", get("ap_invoice", a.getPkValue()).get("invoicestatus"));
        assertEquals(singletonList("success: 同步成功。"), f.getMessages());
    }

    /** Empty and non-"0" statuses are skipped and listed in one message, and then no success toast shows. */
    @Test
    void syncSkips() {
        for (String s : new String[] {"J6C", "J6D", "J6E"}) {
            InvoiceCloud.setStatus(s, "1");
        }
        // J6C's stored status is blank and J6D's is "3", so only J6E, with status "0", is synced,
        // even though all three have cloud status "1".
        FormView f = open(payApply("A", COL, inv("J6C", "invoicestatus", "", supplier), inv("J6D", "invoicestatus", "3", supplier),
                invoice("J6E", supplier)));
        f.clickItem("i_sysinvstatus");
        assertEquals(asList("", "3", "1"), asList(v(f, "i_invoicestatus", 0), v(f, "i_invoicestatus", 1), v(f, "i_invoicestatus", 2)));
        // There is one message: a header line plus one line per skipped invoice, each line ending
        // in a newline. No success toast is added.
        assertEquals(singletonList("message: 发票状态同步完成。\n收票单:RP-J6C 发票状态为空无需同步状态。\n收票单:RP-J6D 非正常发票状态无需同步状态。\n"),
                f.getMessages());
    }

    /** Only selected rows sync; an id with no stored invoice asks to save first; a cloud failure shows an error. */
    @Test
    void syncSelectedMissingFailed() {
        DynamicObject a = invoice("J6F", supplier);
        InvoiceCloud.setStatus("J6F", "1");
        InvoiceCloud.setStatus("J6G", "1");
        FormView f = open(payApply("A", COL, a, invoice("J6G", supplier)));
        // Only the selected row is synced, so row 0 keeps "0".
        f.selectRows("inventry", 1);
        f.clickItem("i_sysinvstatus");
        assertEquals(asList("0", "1"), asList(v(f, "i_invoicestatus", 0), v(f, "i_invoicestatus", 1)));
        remove("ap_invoice", a.getPkValue());
        // With no rows selected, every row is considered, and a's id no longer has a record, which
        // gives the save-first tip.
        f.selectRows("inventry");
        f.clickItem("i_sysinvstatus");
        assertEquals("tip: 请先保存单据，再同步状态。", last(f));
        // J6NOCLOUD has no cloud status, so the status update throws. The page shows one error and
        // keeps the old status.
        FormView g = open(payApply("A", COL, invoice("J6NOCLOUD", supplier)));
        g.clickItem("i_sysinvstatus");
        assertEquals(singletonList("error: 同步状态失败，请关注发票状态变化。"), g.getMessages());
        assertEquals("0", v(g, "i_invoicestatus", 0));
    }

    /** Assign needs a saved bill; the list offers only the payee's unlinked invoices; chosen ones are saved and filled. */
    @Test
    void assign() {
        // A bill that was never saved gets a tip, and no list is shown.
        FormView n = FormView.open("ap_payapply", null);
        n.clickItem("bar_assign");
        assertEquals("tip: 请先保存再指定发票。", last(n));
        assertTrue(n.getShownForms().isEmpty());
        DynamicObject a = invoice("J7A", supplier), b = invoice("J7B", supplier), c = invoice("J7C", supplier);
        DynamicObject bill = payApply("A", ASG, a);
        FormView f = open(bill);
        f.clickItem("bar_assign");
        ListShowParameter l = (ListShowParameter) f.getShownForms().get(0);
        assertEquals("ap_invoice", l.getBillFormId());
        assertTrue(l.isMultiSelect());
        // The chosen invoices include a, which is already linked, and a supplier2 invoice. Only b
        // and c are added, which gives three stored rows.
        f.chooseInList(a.getPkValue(), b.getPkValue(), c.getPkValue(), invoice("J7D", supplier2).getPkValue());
        assertEquals(3, stored(bill).size());
        assertEquals(3, rows(f));
        // The new rows come after a's row, at indexes 1 and 2.
        assertEquals(asList("RP-J7B", "RP-J7C"), asList(v(f, "i_billno", 1), v(f, "i_billno", 2)));
        assertEquals(asList(ASG, "J7C"), asList(v(f, "i_srctype", 2), v(f, "i_serialno", 2)));
    }

    /** A saved bill without a payee gets a tip and no list. */
    @Test
    void assignNeedsPayee() {
        FormView f = open(payApply("A", ASG));
        // The payee is cleared on the page only, and showInvoiceF7 then finds no payee ids.
        f.getModel().setValue("e_asstact", null, 0);
        f.clickItem("bar_assign");
        assertEquals("tip: 请先录入收款供应商，再指定发票。", last(f));
        assertTrue(f.getShownForms().isEmpty());
    }

    /** Collect shows the assistant; two invoices picked there make ap_invoice records and collected, filled rows. */
    @Test
    void collect() {
        DynamicObject bill = payApply("A", COL);
        FormView f = open(bill);
        f.invokeOperation("collectinvoice");
        assertEquals("invcloud_assistant", f.getShownForms().get(0).getFormId());
        // Closing the assistant returns the two picked maps. These create ap_invoice records and
        // collected rows, and the bill is saved.
        f.closeShownForm(picked("J8A", "J8B"));
        assertEquals(2, find("ap_invoice", new QFilter[] {new QFilter("serialno", "in", asList("J8A", "J8B"))}).size());
        assertEquals(2, stored(bill).size());
        assertEquals(asList("RP-J8A", "RP-J8B"), asList(v(f, "i_billno", 0), v(f, "i_billno", 1)));
        assertEquals(asList(COL, COL), asList(v(f, "i_srctype", 0), v(f, "i_srctype", 1)));
        // 13.00 is tax 13 × 100 / amount 100, rounded to two places.
        assertEquals(new BigDecimal("13.00"), v(f, "i_taxrate", 1));
    }

    /** Collect needs status A, filled payees of one id and one type, and no bos_org type; each else a tip. */
    @Test
    void collectRules() {
        // This customer shares id 11 with the supplier, so only the payee type distinguishes the
        // two.
        insert("bd_customer", "id", 11L, "masterid", 11L, "name", "客户");
        // A bill in status C is refused before any payee check.
        FormView f = open(payApply("C", COL));
        f.invokeOperation("collectinvoice");
        assertEquals("tip: 只有暂存的付款申请单支持采集发票。", last(f));
        f.getModel().setValue("billstatus", "A");
        // The added payee row is empty, which triggers the empty-payee tip.
        f.getModel().createNewEntryRow("entry");
        f.invokeOperation("collectinvoice");
        assertEquals("tip: 收款供应商不能为空，请修改。", last(f));
        // Row 1 now has payee 12 against row 0's 11, so the message lists the broken rules.
        f.getModel().setValue("e_asstact", 12L, 1);
        f.invokeOperation("collectinvoice");
        assertTrue(last(f).endsWith("\n2.往来类型需一致；\n3.收款供应商需一致。"), last(f));
        // Row 1 now has the same id 11 but the customer type, which is still refused. The fourth
        // message equals the third, so the text is unchanged.
        f.getModel().setValue("e_asstacttype", "bd_customer", 1);
        f.getModel().setValue("e_asstact", 11L, 1);
        f.invokeOperation("collectinvoice");
        assertEquals(asList(4, f.getMessages().get(2)), asList(f.getMessages().size(), last(f)));
        // Only a bos_org payee remains, which is refused with its own closing rule. That makes
        // five messages, and no form is opened.
        f.getModel().deleteEntryRow("entry", 1);
        f.getModel().setValue("e_asstacttype", "bos_org", 0);
        f.getModel().setValue("e_asstact", 1L, 0);
        f.invokeOperation("collectinvoice");
        assertTrue(last(f).endsWith("\n3.往来户需一致。"), last(f));
        assertEquals(5, f.getMessages().size());
        assertTrue(f.getShownForms().isEmpty());
    }

    /** The viewer lists the bill's serial numbers; i_billno opens the invoice; i_invoiceno singles out the row's. */
    @Test
    void viewInvoices() {
        DynamicObject a = invoice("J9A", supplier), b = invoice("J9B", supplier);
        FormView f = open(payApply("A", COL, a, b));
        f.invokeOperation("toviewinvoice");
        FormShowParameter p = f.getShownForms().get(0);
        assertEquals("invcloud_viewer", p.getFormId());
        // The serial numbers follow the bill's invoices, J9A then J9B.
        assertEquals(asList("J9A", "J9B"), p.getCustomParam("serialNos"));
        f.hyperLinkClick("i_billno", 1);
        BillShowParameter bp = (BillShowParameter) f.getShownForms().get(1);
        // The invoice opens in view status in a new main tab.
        assertEquals(asList("ap_invoice", b.getPkValue(), OperationStatus.VIEW, ShowType.MainNewTabPage),
                asList(bp.getFormId(), bp.getPkId(), bp.getStatus(), bp.getOpenStyle().getShowType()));
        // A comma-separated i_serialno selects each listed serial in the viewer, including J9X,
        // which is not on the bill.
        f.getModel().setValue("i_serialno", "J9A,J9X", 0);
        f.hyperLinkClick("i_invoiceno", 0);
        p = f.getShownForms().get(2);
        assertEquals("invcloud_viewer", p.getFormId());
        assertEquals(new HashSet<>(asList("J9A", "J9X")), new HashSet<>((List<?>) p.getCustomParam("selectedSerialNos")));
    }

    /** Viewing needs isprepayinvoice and invoice rows, else a tip and the operation is cancelled. */
    @Test
    void viewNeedsPrepayAndRows() {
        FormView f = open(payApply("A", COL));
        f.getModel().setValue("isprepayinvoice", false);
        // Each failed precondition cancels the operation, and isSuccess reports false.
        assertFalse(f.invokeOperation("toviewinvoice").isSuccess());
        assertEquals("tip: 单据编号FKSQ-001：“到票预付”打开时，才可查看发票。", last(f));
        f.getModel().setValue("isprepayinvoice", true);
        assertFalse(f.invokeOperation("toviewinvoice").isSuccess());
        assertEquals("tip: 未找到关联发票。", last(f));
        assertTrue(f.getShownForms().isEmpty());
    }

    /** A new payee on a bill of only collected rows asks first; Yes clears the saved invoices, then sets it. */
    @Test
    void changePayee() {
        DynamicObject bill = payApply("A", COL, invoice("J10A", supplier), invoice("J10B", supplier));
        FormView f = open(bill);
        // The postback is held until the confirm is answered, so the payee still reads 11.
        f.postBack("e_asstact", 12L, 0);
        assertEquals("11", text(v(f, "e_asstact", 0)));
        assertEquals(PAYEE_ASK, last(f));
        // Yes clears the stored invoice rows and the page rows before the new payee is applied.
        f.answerConfirm(Yes);
        assertEquals(0, stored(bill).size());
        assertEquals(0, rows(f));
        assertEquals("12", text(v(f, "e_asstact", 0)));
    }

    /** No keeps all; a not-collected row refuses with a tip; no rows change at once; page-only rows clear on the page. */
    @Test
    void changePayeeRules() {
        DynamicObject bill = payApply("A", COL, invoice("J10C", supplier));
        FormView f = open(bill);
        f.postBack("e_asstact", 12L, 0);
        // No keeps the payee, the page rows and the stored rows unchanged.
        f.answerConfirm(No);
        assertEquals(asList("11", 1, 1), asList(text(v(f, "e_asstact", 0)), rows(f), stored(bill).size()));
        // An assigned row makes the next change be refused with PAYEE_NO, without asking.
        add(f, invoice("J10D", supplier), ASG);
        f.postBack("e_asstact", 12L, 0);
        assertEquals(asList(PAYEE_ASK, PAYEE_NO), f.getMessages());
        assertEquals("11", text(v(f, "e_asstact", 0)));
        FormView g = open(payApply("A", COL));
        // With no invoice rows, the change applies at once and no message is shown.
        g.postBack("e_asstact", 12L, 0);
        assertEquals("12", text(v(g, "e_asstact", 0)));
        add(g, invoice("J10E", supplier), COL);
        // Clearing the payee over a page-only collected row still asks. Yes clears the rows and
        // leaves the payee null.
        g.postBack("e_asstact", null, 0);
        g.answerConfirm(Yes);
        assertEquals(0, rows(g));
        assertNull(v(g, "e_asstact", 0));
        assertEquals(singletonList(PAYEE_ASK), g.getMessages());
    }

    /** A new payee type on a bill of only collected rows asks first; Yes clears the saved invoices, then sets it. */
    @Test
    void changeType() {
        DynamicObject bill = payApply("A", COL, invoice("J11A", supplier));
        FormView f = open(bill);
        // The type stays bd_supplier until the confirm is answered.
        f.postBack("e_asstacttype", "bd_customer", 0);
        assertEquals("bd_supplier", v(f, "e_asstacttype", 0));
        assertEquals(TYPE_ASK, last(f));
        f.answerConfirm(Yes);
        assertEquals(0, stored(bill).size());
        assertEquals(0, rows(f));
        assertEquals("bd_customer", v(f, "e_asstacttype", 0));
    }

    /** A not-collected row refuses with a tip; no rows change at once; page-only rows clear on the page. */
    @Test
    void changeTypeRules() {
        FormView f = open(payApply("A", ASG, invoice("J11B", supplier)));
        f.postBack("e_asstacttype", "bd_customer", 0);
        // An assigned row refuses the type change with a tip, without asking first.
        assertEquals(singletonList("tip: 存在行来源不全为“发票采集”的发票行，不允许切换往来类型。"), f.getMessages());
        assertEquals("bd_supplier", v(f, "e_asstacttype", 0));
        FormView g = open(payApply("A", COL));
        add(g, invoice("J11C", supplier), COL);
        g.postBack("e_asstacttype", "bd_customer", 0);
        // Yes clears the page-only row, and bd_customer is applied.
        g.answerConfirm(Yes);
        assertEquals(0, rows(g));
        assertEquals("bd_customer", v(g, "e_asstacttype", 0));
        // No rows are left, so bos_org applies at once, and the list holds only the one earlier
        // confirm.
        g.postBack("e_asstacttype", "bos_org", 0);
        assertEquals("bos_org", v(g, "e_asstacttype", 0));
        assertEquals(singletonList(TYPE_ASK), g.getMessages());
    }

    /** Deleting all payee rows over collected invoices asks first; Yes clears the invoices, then deletes the rows. */
    @Test
    void deletePayees() {
        DynamicObject bill = payApply("A", COL, invoice("J12A", supplier));
        FormView f = open(bill);
        // The delete is held until the confirm is answered, so the payee row is still there.
        f.getModel().deleteEntryRows("entry", new int[] {0});
        assertEquals(1, f.getModel().getEntryRowCount("entry"));
        assertEquals(PAYEE_ASK, last(f));
        f.answerConfirm(Yes);
        assertEquals(0, stored(bill).size());
        assertEquals(0, rows(f));
        assertEquals(0, f.getModel().getEntryRowCount("entry"));
    }

    /** A not-collected row refuses with a tip; deleting only some rows just deletes; page-only rows clear on the page. */
    @Test
    void deletePayeesRules() {
        FormView f = open(payApply("A", ASG, invoice("J12B", supplier)));
        f.getModel().createNewEntryRow("entry");
        // Deleting both payee rows over an assigned invoice row is refused, and both rows stay.
        f.getModel().deleteEntryRows("entry", new int[] {0, 1});
        assertEquals(singletonList(PAYEE_NO), f.getMessages());
        assertEquals(2, f.getModel().getEntryRowCount("entry"));
        // Deleting only one payee row leaves a payee, so it goes through without a message.
        f.getModel().deleteEntryRows("entry", new int[] {1});
        assertEquals(1, f.getModel().getEntryRowCount("entry"));
        assertEquals(1, f.getMessages().size());
        FormView g = open(payApply("A", COL));
        add(g, invoice("J12C", supplier), COL);
        // Deleting the only payee over a page-only collected row asks, and Yes clears both
        // entries.
        g.getModel().deleteEntryRows("entry", new int[] {0});
        g.answerConfirm(Yes);
        assertEquals(asList(0, 0), asList(rows(g), g.getModel().getEntryRowCount("entry")));
    }

    /** Save and submit reload the page so rows fill; closing sets skip-no-field. */
    @Test
    void saveRefreshesAndClose() {
        DynamicObject bill = payApply("A", ASG);
        FormView f = open(bill);
        add(f, invoice("J13A", supplier), ASG);
        // A row added on the page stays unfilled until an operation reloads the page.
        assertNull(v(f, "i_billno", 0));
        f.invokeOperation("save");
        assertEquals("RP-J13A", v(f, "i_billno", 0));
        add(f, invoice("J13B", supplier), ASG);
        f.invokeOperation("submit");
        // Submit also reloads the page and moves the stored bill to status B.
        assertEquals(asList("RP-J13B", "B"), asList(v(f, "i_billno", 1), get("ap_payapply", bill.getPkValue()).get("billstatus")));
        assertTrue(f.close().isSkipNoField());
    }

    private static FormView open(DynamicObject bill) {
        return FormView.open("ap_payapply", bill.getPkValue());
    }

    private static Object v(FormView f, String key, int row) {
        return f.getModel().getValue(key, row);
    }

    /**
     * Returns the latest message; this assumes at least one message has been shown.
     */
    private static String last(FormView f) {
        return f.getMessages().get(f.getMessages().size() - 1);
    }

    private static int rows(FormView f) {
        return f.getModel().getEntryRowCount("inventry");
    }

    /**
     * Reads the stored bill's invoice rows rather than the page's, so unsaved rows do not count.
     */
    private static DynamicObjectCollection stored(DynamicObject bill) {
        return get("ap_payapply", bill.getPkValue()).getDynamicObjectCollection("inventry");
    }

    /**
     * Appends a row holding only invid and the source code, on the page only and unsaved.
     */
    private static void add(FormView f, DynamicObject inv, String src) {
        int r = f.getModel().createNewEntryRow("inventry");
        f.getModel().setValue("invid", inv.getPkValue(), r);
        f.getModel().setValue("i_srctype", src, r);
    }

    /**
     * Builds a standard invoice, overrides one field, and stores it again with put so the page
     * reads the changed value.
     */
    private static DynamicObject inv(String serialNo, String key, Object value, DynamicObject seller) {
        DynamicObject inv = invoice(serialNo, seller);
        inv.set(key, value);
        put(inv);
        return inv;
    }

    /**
     * Each map uses ap_invoice field names, which PayApplyCollectInvoiceService copies onto new
     * records. The list is wrapped under the "invoices" key in the shape of InvoiceCollectParam's
     * returnData.
     */
    private static Map<String, List<Map<String, String>>> picked(String... serialNos) {
        List<Map<String, String>> list = new ArrayList<>();
        for (String s : serialNos) {
            Map<String, String> m = new HashMap<>();
            m.put("serialno", s);
            m.put("billno", "RP-" + s);
            m.put("amount", "100");
            m.put("tax", "13");
            list.add(m);
        }
        return Collections.singletonMap("invoices", list);
    }
}
