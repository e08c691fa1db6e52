/*
 * Exercises the ap_tolerancescheme edit form through a simulated FormView: field changes by
 * postBack, operations, confirm answers, row clicks and list choices. A scheme has a controller
 * and a contraster entity. Each rule row in entry carries a tolerance type, a comma-wrapped
 * dimension list with its JSON column map, and limit and up tolerance types. Its subentry rows
 * hold name and _pk cells for the dimension columns, up to s_dimension10, plus limit and up
 * values. setUp stores two entity objects and two enabled tolerance types between them, and the
 * saved and rule helpers build the starting schemes that the tests edit and inspect.
 */
package kd.fi.ap.formplugin.tolerance;

import static java.util.Arrays.asList;
import static kd.bos.servicehelper.MemoryStore.insert;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.*;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;
import kd.fi.ap.TestData;

class ToleranceNewSchemeEditTest {

    /**
     * The form and entity id of the scheme under test.
     */
    private static final String F = "ap_tolerancescheme";
    /**
     * Stored entity-object rows used as the controller and contraster of both schemes and types.
     */
    private DynamicObject po;
    private DynamicObject fin;

    @BeforeEach
    void setUp() {
        TestData.reset();
        po = insert("bos_entityobject", "id", "pm_purorderbill", "name", "采购订单");
        fin = insert("bos_entityobject", "id", "ap_finapbill", "name", "财务应付单");
        // Type 21 controls quantity and type 22 controls amount; both run from po to fin and are
        // enabled.
        type(21L, po, fin, true, "qty");
        type(22L, po, fin, true, "amount");
    }

    private static void type(long id, DynamicObject ctl, DynamicObject con, boolean enable, String item) {
        // ispreinsert is true only for the qty item, and toleranceTypeChoice expects that flag to
        // be copied onto the rule row.
        insert("ap_tolerancetype", "id", id, "controller", ctl, "contraster", con, "enable", enable,
                "ispreinsert", "qty".equals(item), "controlitem", item, "name", item);
    }

    /**
     * Numbers columns from 1 in argument order. For example, map("bd_supplier", "bos_org") gives
     * s_dimension1=bd_supplier, s_dimension1_pk=bd_supplier_pk, s_dimension2=bos_org and
     * s_dimension2_pk=bos_org_pk. Callers compare parsed JSON, so key order does not matter.
     */
    private static String map(String... dims) {
        Map<String, String> m = new HashMap<>();
        for (int i = 1; i <= dims.length; i++) {
            m.put("s_dimension" + i, dims[i - 1]);
            m.put("s_dimension" + i + "_pk", dims[i - 1] + "_pk");
        }
        return JSON.toJSONString(m);
    }

    /**
     * Stores a scheme with two rules and returns its id. Rule 0 uses type 21 with supplier and org
     * dimensions, a notctrl limit and a percent up. Its first sub row has a stale supplier name
     * over the id list 11,99,12 and org id 1; its second has only an up value. Rule 1 uses type 22
     * with the material dimension and has no sub rows.
     */
    private Object saved() {
        return insert(F, "controller", po, "contraster", fin, "entry", new Object[][] {
            {"e_tolerancetypeid", MemoryStore.get("ap_tolerancetype", 21L), "e_tolerancedim", ",bd_supplier,bos_org,",
                "e_dimensionmap", map("bd_supplier", "bos_org"), "e_limittolerancetype", "notctrl",
                "e_uptolerancetype", "percent", "subentry", new Object[][] {
                    {"s_dimension1", "旧名", "s_dimension1_pk", "11,99,12", "s_dimension2_pk", "1"}, {"s_uptolerance", 5}}},
            {"e_tolerancetypeid", MemoryStore.get("ap_tolerancetype", 22L), "e_tolerancedim", ",bd_material,",
                "e_dimensionmap", map("bd_material"), "e_limittolerancetype", "percent", "e_uptolerancetype", "percent"}})
            .getPkValue();
    }

    /**
     * Row -1 addresses header fields. The dimension list is posted after the sub rows exist, and
     * dims may be null to leave the rule without dimensions.
     */
    private static FormView rule(String dims, int subRows) {
        FormView v = FormView.open(F, null);
        v.postBack("controller", "pm_purorderbill", -1);
        v.postBack("contraster", "ap_finapbill", -1);
        v.invokeOperation("newentry");
        for (int i = 0; i < subRows; i++) {
            v.invokeOperation("newentry4son");
        }
        v.postBack("e_tolerancedim", dims, 0);
        return v;
    }

    /**
     * Takes alternating key/value pairs and writes them through the model. The tests use it to
     * seed cells and use postBack where a plugin reaction is asserted.
     */
    private static void set(FormView v, int row, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            v.getModel().setValue((String) kv[i], kv[i + 1], row);
        }
    }

    /**
     * Maps null to an empty string, so concatenating several values checks that all of them are
     * empty at once.
     */
    private static String val(FormView v, String key, int row) {
        return Objects.toString(v.getModel().getValue(key, row), "");
    }

    private static String cap(FormView v, String key) {
        return String.valueOf(((TextEdit) v.getControl(key)).getCaption());
    }

    private static List<String> opts(FormView v, String key) {
        return ((ComboEdit) v.getControl(key)).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    /**
     * Turns a comma list into a set so that choices are compared without regard to order.
     */
    private static Set<String> split(String v) {
        return new HashSet<>(asList(v.split(",")));
    }

    /** Opening a new scheme and a saved one. */
    @Test
    void openShowsTheFirstRule() {
        FormView n = FormView.open(F, null);
        // A new scheme has no rule, so neither text column shows.
        assertFalse(n.isVisible("s_limittolerancetext") || n.isVisible("s_uptolerancetext"));
        // Gives supplier 11 a new name. The rule then shows names looked up from the stored ids
        // rather than the stale stored name, and id 99 adds no name.
        insert("bd_supplier", "id", 11L, "masterid", 11L, "name", "新名", "status", "C", "enable", true);
        FormView v = FormView.open(F, saved());
        assertEquals(0, v.getModel().getEntryCurrentRowIndex("entry"));
        assertEquals(asList("容差维度-供应商", "容差维度-组织"), asList(cap(v, "s_dimension1"), cap(v, "s_dimension2")));
        assertTrue(v.isVisible("s_dimension1") && v.isVisible("s_dimension2"));
        // Columns beyond the two chosen dimensions stay hidden, up to column 10.
        assertFalse(v.isVisible("s_dimension3") || v.isVisible("s_dimension10"));
        assertEquals("新名,北京供应商", v.getModel().getValue("s_dimension1", 0));
        assertEquals("华东公司", val(v, "s_dimension2", 0));
        // Sub row 1 shows the text for notctrl because rule 0's limit type is notctrl; its percent
        // up type keeps the numeric up column.
        assertEquals("不控制", val(v, "s_limittolerancetext", 1));
        assertTrue(v.isVisible("s_limittolerancetext") && v.isVisible("s_uptolerance"));
        assertFalse(v.isVisible("s_limittolerance") || v.isVisible("s_uptolerancetext"));
    }

    /** Changing controller/contraster with rules asks; Yes clears, No restores; no rules or no old value: no ask. */
    @Test
    void partyChangeConfirms() {
        FormView v = FormView.open(F, saved());
        // The scheme has rules and an old contraster, so a confirm is raised.
        v.postBack("contraster", "pm_purorderbill", -1);
        assertEquals(asList("confirm: 删除、切换对比方会清空所有容差规则，是否继续？"), v.getMessages());
        // No restores the old contraster and keeps both rules, and no further message appears.
        v.answerConfirm(MessageBoxResult.No);
        assertEquals("ap_finapbill", val(v, "contraster.id", -1));
        assertEquals(2, v.getModel().getEntryRowCount("entry"));
        assertEquals(1, v.getMessages().size());
        v.postBack("controller", "ap_finapbill", -1);
        assertEquals("confirm: 删除、切换管控方会清空所有容差规则，是否继续？", v.getMessages().get(1));
        // Yes clears all rules and keeps the new controller.
        v.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, v.getModel().getEntryRowCount("entry"));
        assertEquals("ap_finapbill", val(v, "controller.id", -1));
        // With no rules left, changing the controller raises no confirm, so the message count
        // stays at 2.
        v.postBack("controller", "pm_purorderbill", -1);
        assertEquals(2, v.getMessages().size());
        // This scheme has a rule but no contraster yet, so setting one asks nothing.
        Object id = insert(F, "controller", po, "entry", new Object[][] {{"e_limittolerancetype", "percent"}}).getPkValue();
        FormView w = FormView.open(F, id);
        w.postBack("contraster", "ap_finapbill", -1);
        assertTrue(w.getMessages().isEmpty());
        assertEquals("ap_finapbill", val(w, "contraster.id", -1));
    }

    /** Chosen dimensions take columns in order; values move with their dimension; clearing empties all. */
    @Test
    void dimensionsTakeColumns() {
        // Two dimensions take columns 1 and 2 in list order.
        FormView v = rule(",bd_supplier,bos_org,", 2);
        assertEquals(JSON.parseObject(map("bd_supplier", "bos_org")), JSON.parseObject(val(v, "e_dimensionmap", 0)));
        set(v, 0, "s_dimension1", "上海供应商", "s_dimension1_pk", "11", "s_dimension2", "华东公司", "s_dimension2_pk", "1");
        set(v, 1, "s_dimension2", "华南公司", "s_dimension2_pk", "2");
        // The org moves from column 2 to column 1 with its values on both sub rows. The supplier
        // values are dropped, and the new material column 2 starts empty.
        v.postBack("e_tolerancedim", ",bos_org,bd_material,", 0);
        assertEquals(JSON.parseObject(map("bos_org", "bd_material")), JSON.parseObject(val(v, "e_dimensionmap", 0)));
        assertEquals(asList("容差维度-组织", "容差维度-物料"), asList(cap(v, "s_dimension1"), cap(v, "s_dimension2")));
        assertEquals(asList("华东公司", "1", "华南公司", "2"), asList(val(v, "s_dimension1", 0),
                val(v, "s_dimension1_pk", 0), val(v, "s_dimension1", 1), val(v, "s_dimension1_pk", 1)));
        assertEquals("", val(v, "s_dimension2", 0) + val(v, "s_dimension2_pk", 1));
        assertTrue(v.isVisible("s_dimension1") && v.isVisible("s_dimension2"));
        assertFalse(v.isVisible("s_dimension3"));
        // Only material is left, so column 2 is hidden.
        v.postBack("e_tolerancedim", ",bd_material,", 0);
        assertEquals("容差维度-物料", cap(v, "s_dimension1"));
        assertFalse(v.isVisible("s_dimension2"));
        set(v, 1, "s_dimension1", "钢材", "s_dimension1_pk", "31");
        // An empty list clears the map and every dimension cell and hides column 1.
        v.postBack("e_tolerancedim", "", 0);
        assertEquals("", val(v, "e_dimensionmap", 0) + val(v, "s_dimension1", 1) + val(v, "s_dimension1_pk", 1));
        assertFalse(v.isVisible("s_dimension1"));
    }

    /** Clearing a name cell clears its _pk twin on the same sub row only. */
    @Test
    void clearingNameClearsPk() {
        FormView v = rule(",bd_supplier,bos_org,", 2);
        set(v, 0, "s_dimension1", "上海供应商", "s_dimension1_pk", "11", "s_dimension2", "华东公司", "s_dimension2_pk", "1");
        set(v, 1, "s_dimension1", "北京供应商", "s_dimension1_pk", "12", "s_dimension2", "华东公司", "s_dimension2_pk", "1");
        // Clears column 2's name on sub row 1 only.
        v.postBack("s_dimension2", "", 1);
        assertEquals("", val(v, "s_dimension2_pk", 1));
        assertEquals("1", val(v, "s_dimension2_pk", 0));
        // The other column's pk on the same row survives.
        assertEquals("12", val(v, "s_dimension1_pk", 1));
    }

    /** Choosing a type sets the flag, clears dimension values; a qty item forces percent on every rule row; clearing resets. */
    @Test
    void toleranceTypeChoice() {
        FormView v = rule(",bd_supplier,", 1);
        set(v, 0, "s_dimension1", "上海供应商", "s_dimension1_pk", "11");
        // Both range types are set to numerical before a type is chosen.
        v.postBack("e_limittolerancetype", "numerical", 0);
        v.postBack("e_uptolerancetype", "numerical", 0);
        // Choosing the amount type keeps numerical, offers all three up options, and clears the
        // sub row's dimension values.
        v.postBack("e_tolerancetypeid", 22L, 0);
        assertEquals("false", val(v, "e_ispreinsert", 0));
        assertEquals("numerical", val(v, "e_limittolerancetype", 0));
        assertEquals(asList("percent", "notctrl", "numerical"), opts(v, "e_uptolerancetype"));
        assertEquals("", val(v, "s_dimension1", 0) + val(v, "s_dimension1_pk", 0));
        // The qty type forces percent on both range types and narrows both option lists to percent
        // and notctrl.
        v.postBack("e_tolerancetypeid", 21L, 0);
        assertEquals("true", val(v, "e_ispreinsert", 0));
        assertEquals(asList("percent", "percent"), asList(val(v, "e_limittolerancetype", 0), val(v, "e_uptolerancetype", 0)));
        assertEquals(opts(v, "e_uptolerancetype"), opts(v, "e_limittolerancetype"));
        assertEquals(asList("percent", "notctrl"), opts(v, "e_uptolerancetype"));
        // Clearing the type resets the flag and restores the three options.
        v.postBack("e_tolerancetypeid", null, 0);
        assertEquals("false", val(v, "e_ispreinsert", 0));
        assertEquals(3, opts(v, "e_limittolerancetype").size());
        // A second rule row set to numerical is forced to percent when row 0 takes the qty type.
        v.invokeOperation("newentry");
        v.postBack("e_uptolerancetype", "numerical", 1);
        v.postBack("e_tolerancetypeid", 21L, 0);
        assertEquals("percent", val(v, "e_uptolerancetype", 1));
    }

    /** A limit/up type change zeroes that value on every sub row and switches text/number columns. */
    @Test
    void rangeTypeChangeResets() {
        // No dimensions; both sub rows are seeded with limit 5 and up 7.
        FormView v = rule(null, 2);
        for (int i = 0; i < 2; i++) {
            set(v, i, "s_limittolerance", 5, "s_uptolerance", 7);
        }
        // Changing the limit type zeroes the limit on every sub row and leaves up alone, giving
        // 0/7. It also swaps the numeric limit column for the text column.
        v.postBack("e_limittolerancetype", "notctrl", 0);
        for (int i = 0; i < 2; i++) {
            assertEquals("0/7", val(v, "s_limittolerance", i) + "/" + val(v, "s_uptolerance", i));
        }
        assertTrue(v.isVisible("s_limittolerancetext") && !v.isVisible("s_limittolerance"));
        v.postBack("e_uptolerancetype", "notctrl", 0);
        assertEquals("0", val(v, "s_uptolerance", 1));
        assertTrue(v.isVisible("s_uptolerancetext") && !v.isVisible("s_uptolerance"));
        set(v, 1, "s_limittolerance", 3);
        // The limit of 3 entered after the earlier change is zeroed as well when the type becomes
        // numerical.
        v.postBack("e_limittolerancetype", "numerical", 0);
        assertEquals("0", val(v, "s_limittolerance", 1));
        assertTrue(v.isVisible("s_limittolerance") && !v.isVisible("s_limittolerancetext"));
    }

    /** Row click, new rule row and row delete re-apply the current rule's layout. */
    @Test
    void ruleRowsReapplyLayout() {
        FormView v = FormView.open(F, saved());
        // Rule 1 has only the material dimension and a percent limit, so column 2 and the limit
        // text column are hidden.
        v.rowClick("entry", 1);
        assertEquals("容差维度-物料", cap(v, "s_dimension1"));
        assertFalse(v.isVisible("s_dimension2") || v.isVisible("s_limittolerancetext"));
        v.rowClick("entry", 0);
        assertEquals("容差维度-供应商", cap(v, "s_dimension1"));
        assertTrue(v.isVisible("s_dimension2") && v.isVisible("s_limittolerancetext"));
        // The new row becomes current and selected. Having no dimensions and no notctrl type, it
        // hides the dimension and text columns.
        v.invokeOperation("newentry");
        assertEquals(2, v.getModel().getEntryCurrentRowIndex("entry"));
        assertArrayEquals(new int[] {2}, ((EntryGrid) v.getControl("entry")).getSelectRows());
        assertFalse(v.isVisible("s_dimension1") || v.isVisible("s_limittolerancetext"));
        // After row 2 is deleted, the layout follows rule 1 again.
        v.getModel().deleteEntryRow("entry", 2);
        assertEquals("容差维度-物料", cap(v, "s_dimension1"));
        assertTrue(v.isVisible("s_dimension1") && !v.isVisible("s_dimension2"));
    }

    /** The newentry operation needs both parties; save refuses a duplicate pair; newentry4son needs a rule row. */
    @Test
    void operationChecks() {
        Object id = saved();
        FormView v = FormView.open(F, null);
        // No rule row exists, so adding a sub row fails.
        assertFalse(v.invokeOperation("newentry4son").isSuccess());
        assertEquals(asList("error: 请先选择容差规则分录。"), v.getMessages());
        v.postBack("controller", "pm_purorderbill", -1);
        // With only the controller set, no rule row is added.
        assertFalse(v.invokeOperation("newentry").isSuccess());
        assertEquals("error: 请先选择管控方与对比方。", v.getMessages().get(1));
        assertEquals(0, v.getModel().getEntryRowCount("entry"));
        v.postBack("contraster", "pm_purorderbill", -1);
        // The controller and contraster may be the same entity.
        assertTrue(v.invokeOperation("save").isSuccess());
        // Switching the pair to po and fin matches the scheme from saved, so the next save is
        // refused and nothing new is stored.
        v.postBack("contraster", "ap_finapbill", -1);
        assertFalse(v.invokeOperation("save").isSuccess());
        assertEquals("error: 保存失败。存在相同管控方、对比方的组合，请检查。", v.getMessages().get(2));
        assertEquals(2, MemoryStore.find(F, null).size());
        // The stored copy keeps the last contraster that was saved.
        assertEquals("pm_purorderbill", MemoryStore.get(F, v.getModel().getValue("id")).getString("contraster.id"));
        // Adding a rule needs only both parties to be set, not a successful save.
        assertTrue(v.invokeOperation("newentry").isSuccess());
        FormView s = FormView.open(F, id);
        // Saving a scheme that already holds the pair does not count as a duplicate of itself.
        assertTrue(s.invokeOperation("save").isSuccess());
        assertTrue(s.getMessages().isEmpty());
    }

    /** A name column opens its dimension's filtered list; chosen names and master ids fill the current sub row. */
    @Test
    void pickDimensionValues() {
        // Supplier 13 is a second version under master 11, 14 has status A, and 15 is disabled.
        // Org 2 has fisaccounting false and org 3 is disabled, and material 32 has status A.
        insert("bd_supplier", "id", 13L, "masterid", 11L, "name", "上海供应商V2", "status", "C", "enable", true);
        insert("bd_supplier", "id", 14L, "masterid", 14L, "name", "未审核", "status", "A", "enable", true);
        insert("bd_supplier", "id", 15L, "masterid", 15L, "name", "禁用", "status", "C", "enable", false);
        insert("bos_org", "id", 2L, "masterid", 2L, "name", "非核算", "fisaccounting", false, "enable", true);
        insert("bos_org", "id", 3L, "masterid", 3L, "name", "禁用组织", "fisaccounting", true, "enable", false);
        insert("bd_material", "id", 31L, "masterid", 31L, "name", "钢材", "status", "C");
        insert("bd_material", "id", 32L, "masterid", 32L, "name", "铜材", "status", "A");
        FormView v = rule(",bd_supplier,bos_org,bd_material,", 2);
        // The chosen values go to sub row 1, the current one, and row 0 stays empty.
        v.rowClick("subentry", 1);
        v.click("s_dimension1");
        ListShowParameter l = (ListShowParameter) v.getShownForms().get(0);
        assertEquals("bd_supplier", l.getBillFormId());
        assertTrue(l.isMultiSelect());
        // Of the five ids, only 11 and 12 end up in the cell. Supplier 13 shares master 11 and
        // adds no entry, and 14 and 15 are left out.
        v.chooseInList(11L, 12L, 13L, 14L, 15L);
        assertEquals(split("上海供应商,北京供应商"), split(val(v, "s_dimension1", 1)));
        assertEquals(split("11,12"), split(val(v, "s_dimension1_pk", 1)));
        assertEquals("", val(v, "s_dimension1", 0));
        v.click("s_dimension1");
        // Reopening the list preselects the ids already in the cell.
        assertEquals(new HashSet<>(asList(11L, 12L)), new HashSet<>(asList(((ListShowParameter) v.getShownForms().get(1)).getSelectedRows())));
        // A new choice replaces the cell: the name comes from version 13, while the pk stores its
        // master id 11.
        v.chooseInList(13L, 14L);
        assertEquals("上海供应商V2", val(v, "s_dimension1", 1));
        assertEquals("11", val(v, "s_dimension1_pk", 1));
        v.click("s_dimension1");
        // Choosing only the disabled supplier leaves the cell unchanged.
        v.chooseInList(15L);
        assertEquals("11", val(v, "s_dimension1_pk", 1));
        v.click("s_dimension2");
        // Only org 1 is kept.
        v.chooseInList(1L, 2L, 3L);
        assertEquals(asList("华东公司", "1"), asList(val(v, "s_dimension2", 1), val(v, "s_dimension2_pk", 1)));
        v.click("s_dimension3");
        // Only material 31 is kept, since 32 has status A.
        v.chooseInList(31L, 32L);
        assertEquals(asList("钢材", "31"), asList(val(v, "s_dimension3", 1), val(v, "s_dimension3_pk", 1)));
    }

    /** The type picker lists only enabled types of this pair that no rule uses. */
    @Test
    void typePickerFilter() {
        // Type 23 is disabled, and types 24 and 25 belong to a different controller or contraster.
        // Type 26 is an enabled qty type of the same pair.
        type(23L, po, fin, false, "amount");
        type(24L, fin, fin, true, "amount");
        type(25L, po, po, true, "amount");
        type(26L, po, fin, true, "qty");
        FormView v = rule(null, 0);
        v.invokeOperation("newentry");
        v.postBack("e_tolerancetypeid", 21L, 0);
        // Opens the type picker for rule row 1 and runs its list filter against the store to get
        // the ids it would offer.
        ListShowParameter l = v.openF7("e_tolerancetypeid", 1);
        List<Object> ids = MemoryStore.find("ap_tolerancetype", new QFilter[] {l.getListFilterParameter().getFilter()})
                .stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        // Row 0 already uses type 21, so only 22 and 26 remain.
        assertEquals(asList(22L, 26L), ids);
        v.chooseInList(22L);
        assertEquals(22L, ((DynamicObject) v.getModel().getValue("e_tolerancetypeid", 1)).getPkValue());
    }
}
