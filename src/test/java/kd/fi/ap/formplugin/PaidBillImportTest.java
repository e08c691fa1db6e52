/*
 * Exercises PaidBillImport.beforeImportData on relaxed-JSON rows parsed by fastjson. A valid row
 * is expected to be rewritten in place with looked-up references, an exchange rate and derived
 * amounts. Each kind of bad row must return false with exactly one logged message. Each test
 * starts from TestData.reset, adds its own records through MemoryStore.insert, and builds most of
 * its variants with String.replace on ROW.
 */
package kd.fi.ap.formplugin;

import static kd.bos.servicehelper.MemoryStore.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.fi.ap.TestData;

class PaidBillImportTest {

    /**
     * Every test derives its rows from this text by substring replacement, so each searched
     * fragment must occur here. For example, replacing "1001" changes both org and payorg, and the
     * file's exchange rate of 0 is expected to be replaced by a looked-up rate.
     */
    private static final String ROW = "{org:{number:'1001'},payorg:{number:'1001'},bizdate:'2026-03-05',billstatus:'C',"
            + "currency:{name:'美元'},exchangerate:'0',payee:{name:'上海供应商'},entry:[{e_actamt:'100.005'},{e_actamt:'50'}]}";

    /**
     * Collects the messages the plugin logs. JUnit Jupiter makes a new test instance per method,
     * so the list starts empty in each test, but all rows within one test share it.
     */
    private final List<ImportLogger.ImportLog> errors = new ArrayList<>();

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    private boolean importRow(JSONObject row) {
        // Builds a fresh plugin for each row, whereas eachOrgKeepsItsStartDate reuses one instance
        // across rows.
        return new PaidBillImport().beforeImportData(row, new HashMap<>(), errors);
    }

    /** A good row is filled: rate of the payment date, local amounts rounded half up, header sums, defaults. */
    @Test
    void goodRowIsFilled() {
        // Without this payment bill type the row gets no paymenttype, which is what rateRules
        // expects.
        insert("cas_paymentbilltype", "id", 180908615723421696L, "number", "201");
        JSONObject row = JSON.parseObject(ROW);
        assertTrue(importRow(row));
        assertTrue(errors.isEmpty());
        assertFalse(row.containsKey("billstatus"));
        assertEquals("10", row.get("biztype"));
        assertEquals("201", row.getJSONObject("paymenttype").get("number"));
        assertEquals("bd_supplier", row.get("payeetype"));
        assertEquals("上海供应商", row.get("payeename"));
        assertEquals("S01", row.getJSONObject("payee").get("number"));
        assertEquals("USD", row.getJSONObject("currency").get("number"));
        assertEquals("7.2", row.get("exchangerate").toString());
        JSONObject first = row.getJSONArray("entry").getJSONObject(0);
        // 100.005 × 7.2 = 720.036, which rounds to 720.04 at two places.
        assertEquals("720.04", first.get("e_localamt"));
        // The unsettled and unlocked amounts copy the entry amount unrounded, while the locked and
        // settled amounts start as the string "0".
        assertEquals("100.005", first.get("e_unsettledamt"));
        assertEquals("100.005", first.get("e_unlockamt"));
        assertEquals("0", first.get("e_lockamt"));
        assertEquals("0", first.get("e_settledamt"));
        // The header pay amount adds the raw entry amounts (100.005 + 50 = 150.005), while the
        // local amount adds the rounded entry values (720.04 + 360 = 1080.04).
        assertEquals("150.005", row.get("actpayamt"));
        assertEquals("1080.04", row.get("localamt"));
    }

    /** Rules: the base currency takes rate 1 over the file's; an earlier date takes the rate then in force; no default payment type. */
    @Test
    void rateRules() {
        // The file's rate is changed to 5, so the assertion shows that the base currency ignores
        // it.
        JSONObject base = JSON.parseObject(ROW.replace("美元", "人民币").replace("'0'", "'5'"));
        assertTrue(importRow(base));
        assertEquals("1", base.get("exchangerate"));
        // 100.005 × 1 rounds half up to 100.01; half-even rounding would give 100.00.
        assertEquals("100.01", base.getJSONArray("entry").getJSONObject(0).get("e_localamt"));
        assertNull(base.get("paymenttype"));
        // Moving the payment date earlier selects an older rate, 7.1 instead of 7.2.
        JSONObject february = JSON.parseObject(ROW.replace("2026-03-05", "2026-02-01"));
        assertTrue(importRow(february));
        assertEquals("7.1", february.get("exchangerate").toString());
    }

    /** One plug-in for the whole file: each row's date is checked against its own org's start date. */
    @Test
    void eachOrgKeepsItsStartDate() {
        DynamicObject org2 = insert("bos_org", "id", 2L, "masterid", 2L, "number", "1002", "name", "华南公司", "enable", true);
        // The second org gets a later start date, so a row refused for it is still accepted for
        // the first org.
        insert("ap_init", "org", org2, "startdate", TestData.date("2026-04-01"), "standardcurrency", TestData.cny);
        PaidBillImport plugin = new PaidBillImport();
        assertTrue(plugin.beforeImportData(JSON.parseObject(ROW), new HashMap<>(), errors));
        // errors.get(0) is expected to be this row's message, so the accepted row before it logs
        // nothing.
        assertFalse(plugin.beforeImportData(JSON.parseObject(ROW.replace("1001", "1002")), new HashMap<>(), errors));
        assertEquals("付款日期不能早于2026-04-01。", errors.get(0).getMessage());
    }

    /** Refusals: each bad row returns false with one message. */
    @Test
    void badRowsAreRefused() {
        // This currency exists but has no rate, which separates the no-rate case from the
        // unknown-currency case.
        insert("bd_currency", "number", "HKD", "name", "港币", "amtprecision", 2);
        // Each case is {fragment in ROW, replacement, expected message part}. The first case drops
        // the org object entirely; the second keeps the object but points it at an unknown number.
        String[][] cases = {
            {"{org:{number:'1001'},", "{", "组织不能为空"},
            {"{org:{number:'1001'}", "{org:{number:'9999'}", "组织信息不存在"},
            {"payorg:{number:'1001'},", "", "付款组织不能为空"},
            {"bizdate:'2026-03-05',", "", "付款日期不能为空"},
            {"2026-03-05", "2026/03/05", "不是yyyy-MM-dd格式的日期"},
            {"2026-03-05", "2025-12-31", "付款日期不能早于2026-01-01"},
            {"美元", "日元", "结算币别信息不存在"},
            {"美元", "港币", "没有生效的汇率"},
            {"上海供应商", "无名", "收款信息不存在！"},
            {"{e_actamt:'50'}", "{e_qty:'1'}", "第“2”行付款金额不能为空！"},
            {"{e_actamt:'50'}", "{e_actamt:'50',e_corebilltype:'pm_receiptbill'}", "第2行核心单据类型“pm_receiptbill”不是可选值"},
            {"{e_actamt:'50'}", "{e_actamt:'50',e_material:{number:'M1'},e_expenseitem:{number:'E1'}}", "第2行分录,物料与费用项目不能同时录入"},
        };
        for (String[] c : cases) {
            // Cleared for each case so that the single-message check covers only the current row.
            errors.clear();
            assertFalse(importRow(JSON.parseObject(ROW.replace(c[0], c[1]))), c[2]);
            assertEquals(1, errors.size(), c[2]);
            // Uses contains because the expected parts are substrings of the logged text; the full
            // message is shown on failure.
            assertTrue(errors.get(0).getMessage().contains(c[2]), errors.get(0).getMessage());
        }
    }
}
