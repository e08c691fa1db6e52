/*
 * Runs the pay-apply invoice features and two row importers once against a store seeded here, in a
 * fixed order because each step reads records the inserts before it created. main seeds one org,
 * two currencies and a USD rate, a supplier and two of its invoices. It then opens a pay-apply
 * bill that links both invoices and syncs their statuses from InvoiceCloud. Next it builds a
 * tolerance scheme through page actions. Last, it feeds JSON rows to PaidBillImport one at a time
 * and to PayApplyImportCheck as a batch, printing each page state, message list and import result.
 */
package kd.fi.ap.example;

import static kd.bos.servicehelper.MemoryStore.insert;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormView;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.ap.formplugin.PaidBillImport;
import kd.fi.ap.formplugin.PayApplyImportCheck;
import kd.fi.arapcommon.invcloud.InvoiceCloud;

/**
 * The host's part, in one short run: seeds the in-memory store, opens the pay-apply bill and a new tolerance scheme
 * with their plug-ins, and runs both imports, printing what the pages show and what the imports return.
 */
public class ApExample {

    public static void main(String[] args) throws Exception {
        // The AP start date; it is also the effective date of the USD rate inserted below.
        Date start = new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-01");
        DynamicObject cny = insert("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        DynamicObject usd = insert("bd_currency", "number", "USD", "name", "美元", "amtprecision", 2);
        DynamicObject org = insert("bos_org", "id", 1L, "masterid", 1L, "number", "1001", "name", "华东公司", "fisaccounting", true);
        // ApAbstractImport.checkOrg reads this record's standardcurrency to set the import's base
        // currency, and refuses the row with "该组织未进行应付初始化。" when an org has no such record.
        insert("ap_init", "org", org, "startdate", start, "standardcurrency", cny);
        // This is the only rate seeded. BaseDataHelper.getExchangeRate would pick it for any date
        // on or after the start date and throw for an earlier one.
        insert("bd_exrate", "currency", usd, "basecurrency", cny, "effectdate", start, "excval", "7.1");
        insert("cas_paymentbilltype", "id", 180908615723421696L, "number", "201");
        // Import rows below refer to this supplier by number S01, and invoices and bill rows refer
        // to it by object.
        DynamicObject supplier = insert("bd_supplier", "id", 11L, "masterid", 11L, "number", "S01", "name", "上海供应商",
                "status", "C", "enable", true);
        // Each invoice is 100 plus 13 tax, 113 in all. Both are stored with invoicestatus "0" by
        // invoice(), so the status sync below treats both as eligible.
        DynamicObject inv1 = invoice("SN1", "RP-001", "上海供应商", supplier);
        DynamicObject inv2 = invoice("SN2", "RP-002", "上海供应商", supplier);
        // Cloud statuses are keyed by serial number. After the sync, SN1's row reads "1" and SN2's
        // row keeps "0".
        InvoiceCloud.setStatus("SN1", "1");
        InvoiceCloud.setStatus("SN2", "0");
        // The payee row asks for 226, which is 2 × 113. Each invoice row holds only invid and
        // source "1", which ApplyInvSrcTypeEnum maps to INVOICECOLLECT; the page fills the other
        // row fields from ap_invoice when it opens.
        DynamicObject bill = insert("ap_payapply", "billno", "FKSQ-001", "billstatus", "A", "isprepayinvoice", true,
                "org", org, "settleorg", org,
                "entry", new Object[][] {{"e_asstacttype", "bd_supplier", "e_asstact", supplier, "e_payamount", "226", "e_applyamount", "226"}},
                "inventry", new Object[][] {{"invid", inv1.getPkValue(), "i_srctype", "1"}, {"invid", inv2.getPkValue(), "i_srctype", "1"}});

        System.out.println("== pay-apply bill FKSQ-001, opened");
        FormView payApply = FormView.open("ap_payapply", bill.getPkValue());
        printInvoiceRows(payApply);
        // The tests show this banner is hidden when at least one invoice matches the payee. Here
        // both invoices belong to the payee.
        System.out.println("payee mismatch warning shown: " + payApply.isVisible("invasstactinfoflex"));
        // Clicking the sync item sends the status-"0" invoices through updateinvstatus and then
        // reloads the rows, as the tests assert, so the second printout shows the cloud values.
        payApply.clickItem("i_sysinvstatus");
        System.out.println("== after 同步状态");
        printInvoiceRows(payApply);
        System.out.println("messages: " + payApply.getMessages());

        System.out.println("== new tolerance scheme");
        // These entity records are what the tolerance type's controller and contraster fields
        // point to, and they match the keys posted to the scheme header below.
        DynamicObject purOrder = insert("bos_entityobject", "id", "pm_purorderbill", "number", "pm_purorderbill", "name", "采购订单");
        DynamicObject finAp = insert("bos_entityobject", "id", "ap_finapbill", "number", "ap_finapbill", "name", "财务应付单");
        // Tolerance type T01 is enabled and flagged pre-insert. It is the type picked for the
        // scheme's first entry row.
        DynamicObject qtyType = insert("ap_tolerancetype", "number", "T01", "name", "数量容差", "controller", purOrder,
                "contraster", finAp, "enable", true, "ispreinsert", true, "controlitem", "qty");
        // A null key opens an unsaved, new scheme.
        FormView scheme = FormView.open("ap_tolerancescheme", null);
        // Row index -1 is passed for these header fields. Both are set before the entry row is
        // created.
        scheme.postBack("controller", "pm_purorderbill", -1);
        scheme.postBack("contraster", "ap_finapbill", -1);
        // newentry creates row 0, whose e_tolerancetypeid is then filled through its list by
        // choosing T01's key.
        scheme.invokeOperation("newentry");
        scheme.openF7("e_tolerancetypeid", 0);
        scheme.chooseInList(qtyType.getPkValue());
        // Sets row 0's dimension value first. Then newentry4son adds a sub-row whose s_dimension1
        // is filled by clicking the column and choosing the supplier.
        scheme.postBack("e_tolerancedim", ",bd_supplier,", 0);
        scheme.invokeOperation("newentry4son");
        scheme.click("s_dimension1");
        scheme.chooseInList(supplier.getPkValue());
        scheme.invokeOperation("save");
        // Reads row 0 back after save, including the fields next to the chosen type.
        System.out.println("rule: type " + ((DynamicObject) scheme.getModel().getValue("e_tolerancetypeid", 0)).getString("name")
                + ", pre-insert " + scheme.getModel().getValue("e_ispreinsert", 0)
                + ", limit " + scheme.getModel().getValue("e_limittolerancetype", 0)
                + ", up " + scheme.getModel().getValue("e_uptolerancetype", 0));
        // Prints the caption, display value and companion _pk value of s_dimension1, and whether
        // s_dimension2 is visible.
        System.out.println("column s_dimension1 \"" + ((TextEdit) scheme.getControl("s_dimension1")).getCaption() + "\": "
                + scheme.getModel().getValue("s_dimension1", 0) + " (ids " + scheme.getModel().getValue("s_dimension1_pk", 0)
                + "), s_dimension2 shown: " + scheme.isVisible("s_dimension2"));
        System.out.println("saved as id " + scheme.getModel().getValue("id") + "; messages: " + scheme.getMessages());

        System.out.println("== payment-bill row import (PaidBillImport)");
        // Uses a USD row with exchangerate '0' and an entry amount of 100.005, which has three
        // decimals while both seeded currencies have amtprecision 2.
        importPaidRow("{org:{number:'1001'},payorg:{number:'1001'},bizdate:'2026-03-05',currency:{number:'USD'},"
                + "exchangerate:'0',payee:{number:'S01'},entry:[{e_actamt:'100.005'},{e_actamt:'50'}]}");
        // This row's bizdate is one day before the org's AP start date, and it carries no
        // currency.
        importPaidRow("{org:{number:'1001'},payorg:{number:'1001'},bizdate:'2025-12-31',entry:[{e_actamt:'10'}]}");

        System.out.println("== pay-apply batch import (PayApplyImportCheck), new mode");
        // The numbers 1 and 2 index the rows for the logger. The first row has status C and
        // applies 80 of 100. The second has no status and a negative apply amount.
        List<ImportBillData> rows = Arrays.asList(
                new ImportBillData(1, JSON.parseObject("{billno:'FKSQ-IMP1',settleorg:{number:'1001'},billstatus:'C',"
                        + "entry:[{e_asstacttype:'bd_supplier',e_asstact:{number:'S01'},e_payamount:'100',e_applyamount:'80'}]}")),
                new ImportBillData(2, JSON.parseObject("{billno:'FKSQ-IMP2',settleorg:{number:'1001'},"
                        + "entry:[{e_asstacttype:'bd_supplier',e_asstact:{number:'S01'},e_payamount:'100',e_applyamount:'-80'}]}")));
        Map<String, Object> option = new HashMap<>();
        // Runs the batch in "new" mode.
        option.put("importtype", "new");
        ImportLogger logger = new ImportLogger();
        // The result data holds the saved bills, and the logger keeps its entries grouped by row.
        ApiResult result = new PayApplyImportCheck().importData("ap_payapply", option, rows, logger);
        System.out.println("saved bills: " + result.getData() + "; log by row: " + logger.getLogs());
    }

    /**
     * Builds an invoice with fixed code, type, issue date and amounts. The serial number is reused
     * in the invoice number, and the seller name fills asstactname.
     */
    private static DynamicObject invoice(String serialNo, String billNo, String seller, DynamicObject supplier) {
        return insert("ap_invoice", "serialno", serialNo, "billno", billNo, "invoicecode", "031001", "invoiceno", serialNo + "-NO",
                "invoicetypef7", "增值税专用发票", "issuedate", "2026-03-01", "amount", "100", "tax", "13", "pricetaxtotal", "113",
                "asstactname", seller, "buyername", "华东公司", "istaxdeduction", true, "invoicestatus", "0", "asstact", supplier);
    }

    /**
     * Prints one line per invoice row, listing the fields that the page fills from the linked
     * ap_invoice record.
     */
    private static void printInvoiceRows(FormView view) {
        for (int i = 0; i < view.getModel().getEntryRowCount("inventry"); i++) {
            StringBuilder row = new StringBuilder("invoice row " + i + ":");
            for (String field : new String[] {"i_billno", "i_invoiceno", "i_invoicedate", "i_amount", "i_tax", "i_taxrate",
                    "i_pricetaxtotal", "i_asstactname", "i_invoicestatus"}) {
                row.append(' ').append(field).append('=').append(view.getModel().getValue(field, i));
            }
            System.out.println(row);
        }
    }

    private static void importPaidRow(String json) {
        JSONObject row = JSON.parseObject(json);
        List<ImportLogger.ImportLog> errors = new ArrayList<>();
        // The row map is handed over as-is, so a plug-in that rewrites it in place shows those
        // changes in the "imported" printout.
        boolean imported = new PaidBillImport().beforeImportData(row, new HashMap<>(), errors);
        // A refused row prints the first log entry, so this relies on a refusal leaving at least
        // one entry in errors.
        System.out.println(imported ? "imported: " + row : "refused: " + errors.get(0).getMessage());
    }
}
