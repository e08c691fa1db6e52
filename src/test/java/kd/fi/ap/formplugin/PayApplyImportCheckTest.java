/*
 * Drives PayApplyImportCheck.importData with rows wrapped as ImportBillData. It checks the bills
 * stored in ap_payapply, read back by bill number, and the messages logged for each row. In new
 * mode bills are created with some imported fields dropped or reset. In override mode stored bills
 * are matched by the configured key fields and their entries are updated. One ImportLogger is
 * shared by all rows of a call and maps each refused row's number to its message.
 */
package kd.fi.ap.formplugin;

import static kd.bos.servicehelper.MemoryStore.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.TestData;

class PayApplyImportCheckTest {

    /**
     * A new logger per test instance, so getLogs holds only the messages of the current test.
     */
    private final ImportLogger logger = new ImportLogger();

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    private ApiResult importRows(String importType, String... rows) {
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", importType);
        // Key field names are written comma-wrapped; override mode uses billno to find the stored
        // bill.
        option.put("KeyFields", ",billno,");
        List<ImportBillData> data = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            // Row numbers start at 1 and are the keys that later appear in logger.getLogs.
            data.add(new ImportBillData(i + 1, JSON.parseObject(rows[i])));
        }
        return new PayApplyImportCheck().importData("ap_payapply", option, data, logger);
    }

    /**
     * Builds a bill with one entry, and a null amount leaves that key out. The status, source
     * fields, lockedamt and e_corebillno are included so newModeSavesGoodRows can check that they
     * are reset or dropped.
     */
    private static String row(String billNo, String payAmount, String applyAmount) {
        return "{billno:'" + billNo + "',settleorg:{number:'1001'},billstatus:'C',sourcebilltype:'ap_finapbill',sourcebillid:'77',"
                + "entry:[{e_asstacttype:'bd_supplier',e_asstact:{number:'S01'},e_corebillno:'PO-1',lockedamt:'5'"
                + (payAmount == null ? "" : ",e_payamount:'" + payAmount + "'")
                + (applyAmount == null ? "" : ",e_applyamount:'" + applyAmount + "'") + "}]}";
    }

    /**
     * Returns null when no bill has the number, which newModeSavesGoodRows relies on for the
     * refused row.
     */
    private static DynamicObject stored(String billNo) {
        return BusinessDataServiceHelper.loadSingle("ap_payapply", "id", new QFilter[] {new QFilter("billno", "=", billNo)});
    }

    /** New mode saves the good rows (one without entries) with the org from settleorg and without the dropped fields; the bad row is logged. */
    @Test
    void newModeSavesGoodRows() {
        // P2 has a payable of 100 and an apply amount of -80, opposite signs, so it is refused. P3
        // has no entry key and is still saved with zero entries.
        importRows("new", row("P1", "100", "80"), row("P2", "100", "-80"), "{billno:'P3',settleorg:{number:'1001'}}");
        DynamicObject bill = stored("P1");
        assertEquals(TestData.org.getPkValue(), bill.getDynamicObject("org").getPkValue());
        // The imported status C is not kept; the bill is stored with status A.
        assertEquals("A", bill.get("billstatus"));
        assertEquals(0L, bill.getLong("sourcebillid"));
        DynamicObject entry = bill.getDynamicObjectCollection("entry").get(0);
        // The supplier number S01 is resolved to its stored id.
        assertEquals(11L, entry.getDynamicObject("e_asstact").getPkValue());
        assertEquals(0, entry.getBigDecimal("e_applyamount").compareTo(new java.math.BigDecimal(80)));
        assertFalse(entry.getValues().containsKey("lockedamt"));
        assertFalse(entry.getValues().containsKey("e_corebillno"));
        assertNull(stored("P2"));
        assertEquals(0, stored("P3").getDynamicObjectCollection("entry").size());
        // Comparing the whole map shows that row 2 is the only row logged.
        assertEquals("{2=分录第1行：应付金额、申请金额需方向相同！}", logger.getLogs().toString());
    }

    /** Amount rules: apply amount 0 (or missing), over the payable either way; a zero payable sets no limit. */
    @Test
    void amountRules() {
        // A applies 0 and B gives no apply amount. C exceeds a positive payable, and D goes past a
        // negative payable of -100. E has a payable of 0, which sets no limit, and F equals its
        // payable, so the bound is inclusive.
        importRows("new", row("A", "100", "0"), row("B", "100", null), row("C", "100", "120"), row("D", "-100", "-120"),
                row("E", "0", "500"), row("F", "100", "100"));
        Map<Integer, String> logs = logger.getLogs();
        assertEquals("分录第1行：申请金额不允许为0！", logs.get(1));
        assertEquals("分录第1行：申请金额不允许为0！", logs.get(2));
        assertEquals("分录第1行：申请金额应>0且≤应付金额！", logs.get(3));
        assertEquals("分录第1行：申请金额应<0且≥应付金额！", logs.get(4));
        // Only A to D are logged, so E and F are saved.
        assertEquals(4, logs.size());
        assertEquals(500, stored("E").getDynamicObjectCollection("entry").get(0).getBigDecimal("e_applyamount").intValue());
        assertEquals(100, stored("F").getDynamicObjectCollection("entry").get(0).getBigDecimal("e_applyamount").intValue());
    }

    /** Override finds the stored bill by the key fields and updates it; missing keys, bills and a changed payable of a sourced bill are logged. */
    @Test
    void overrideModeUpdatesByKeyFields() {
        // Each inner array of the entry value is one entry row, given as field/value pairs.
        DynamicObject plain = insert("ap_payapply", "billno", "P1", "entry", new Object[][] {{"e_payamount", "100", "e_applyamount", "10"}});
        DynamicObject sourced = insert("ap_payapply", "billno", "P2", "sourcebillid", 500L,
                "entry", new Object[][] {{"e_payamount", "100", "e_applyamount", "10"}});
        // The stored entry ids go into the imported rows so the update reaches the existing
        // entries.
        Object plainEntryId = plain.getDynamicObjectCollection("entry").get(0).getPkValue();
        Object sourcedEntryId = sourced.getDynamicObjectCollection("entry").get(0).getPkValue();
        // Row 1 updates P1 and row 2 lacks billno. Row 3 names a missing bill, and row 4 changes
        // the payable of a bill that has a source. Row 5 gives 100.00, which equals the stored 100
        // numerically and so is accepted.
        importRows("override",
                "{billno:'P1',entry:[{id:'" + plainEntryId + "',e_payamount:'90',e_applyamount:'60'}]}",
                "{settleorg:{number:'1001'},entry:[]}",
                "{billno:'P9',entry:[]}",
                "{billno:'P2',entry:[{id:'" + sourcedEntryId + "',e_payamount:'90',e_applyamount:'60'}]}",
                "{billno:'P2',entry:[{id:'" + sourcedEntryId + "',e_payamount:'100.00',e_applyamount:'70'}]}");
        DynamicObject updated = stored("P1").getDynamicObjectCollection("entry").get(0);
        assertEquals(60, updated.getBigDecimal("e_applyamount").intValue());
        // The entry keeps its id, so it is updated in place.
        assertEquals(plainEntryId, updated.getPkValue());
        assertEquals(70, stored("P2").getDynamicObjectCollection("entry").get(0).getBigDecimal("e_applyamount").intValue());
        Map<Integer, String> logs = logger.getLogs();
        assertEquals("更新导入数据替换规则字段未在excel中维护！", logs.get(2));
        assertEquals("目标单据不存在或目标单据不唯一！", logs.get(3));
        assertEquals("更新引入存在源单时引入应付金额和源单不等！", logs.get(4));
        // Rows 1 and 5 are not logged.
        assertEquals(3, logs.size());
    }
}
