/*
 * Builds the fixture for the pay-apply tests. reset clears the store and inserts the records
 * again, rebinding the static fields, so each test starts from the same data and sees nothing from
 * another test. The builders insert straight into that store and return the stored object. With
 * two USD rates, 7.1 and 7.2, the date decides which rate applies.
 */
package kd.fi.ap;

import static kd.bos.servicehelper.MemoryStore.insert;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

/**
 * The data the tests share: a fresh store with an org (AP started 2026-01-01 in CNY), currencies, a USD rate, and
 * two suppliers; and builders for invoices and pay-apply bills.
 */
public final class TestData {

    /**
     * These static fields are reassigned on every reset and stay null until the first reset call.
     */
    public static DynamicObject cny;
    public static DynamicObject usd;
    public static DynamicObject org;
    public static DynamicObject supplier;
    public static DynamicObject supplier2;

    private TestData() {
    }

    public static void reset() {
        MemoryStore.clear();
        cny = insert("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        usd = insert("bd_currency", "number", "USD", "name", "美元", "amtprecision", 2);
        org = insert("bos_org", "id", 1L, "masterid", 1L, "number", "1001", "name", "华东公司", "fisaccounting", true, "enable", true);
        insert("ap_init", "org", org, "startdate", date("2026-01-01"), "standardcurrency", cny);
        insert("bd_exrate", "currency", usd, "basecurrency", cny, "effectdate", date("2026-01-01"), "excval", "7.1");
        // A second, later USD rate, so a lookup dated on or after it gets 7.2 and an earlier one
        // gets 7.1.
        insert("bd_exrate", "currency", usd, "basecurrency", cny, "effectdate", date("2026-03-01"), "excval", "7.2");
        supplier = insert("bd_supplier", "id", 11L, "masterid", 11L, "number", "S01", "name", "上海供应商", "status", "C", "enable", true);
        // The invoices in the tests are attributed to this second supplier when they need to
        // differ from the bill's payee.
        supplier2 = insert("bd_supplier", "id", 12L, "masterid", 12L, "number", "S02", "name", "北京供应商", "status", "C", "enable", true);
    }

    public static Date date(String text) {
        try {
            // ParseException is rethrown as unchecked, so this can be called inline in inserts.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** An invoice of the supplier, 100 + 13 tax, with the cloud status "0". */
    public static DynamicObject invoice(String serialNo, DynamicObject seller) {
        return insert("ap_invoice", "serialno", serialNo, "billno", "RP-" + serialNo, "invoicecode", "031001",
                "invoiceno", "NO-" + serialNo, "issuedate", "2026-03-01", "amount", "100", "tax", "13", "pricetaxtotal", "113",
                "asstactname", seller.getString("name"), "asstact", seller, "buyername", "华东公司", "istaxdeduction", true,
                "remark", "备注" + serialNo, "invoicestatus", "0");
    }

    /** A saved pay-apply bill of the supplier, whose invoice rows hold only invid and the row source. */
    public static DynamicObject payApply(String billStatus, String srcType, DynamicObject... invoices) {
        Object[][] invRows = new Object[invoices.length][];
        for (int i = 0; i < invoices.length; i++) {
            // Each invoice row holds only invid and the given source; the page fills the rest when
            // the bill opens.
            invRows[i] = new Object[] {"invid", invoices[i].getPkValue(), "i_srctype", srcType};
        }
        // Every bill gets billno FKSQ-001 and one payee row for supplier, asking for 113, which is
        // a single invoice's total.
        return insert("ap_payapply", "billno", "FKSQ-001", "billstatus", billStatus, "isprepayinvoice", true, "org", org,
                "entry", new Object[][] {{"e_asstacttype", "bd_supplier", "e_asstact", supplier, "e_payamount", "113", "e_applyamount", "113"}},
                "inventry", invRows);
    }
}
