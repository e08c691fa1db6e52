/*
 * Drives the edit form of a tolerance scheme, which has three levels: a header with a controller
 * and a contraster; rule rows ("entry"), each with a tolerance type, a multi-select of dimensions
 * and lower and upper range types; and value rows ("subentry"), each with up to ten dimension
 * columns and numeric limits. Each rule row stores a JSON map in e_dimensionmap from column key to
 * dimension entity, for example s_dimension1 → bd_material and s_dimension1_pk → bd_material_pk.
 * Most handlers read this map from the current rule row to set column captions, visibility and
 * list pickers. Name columns hold comma-joined display names and the matching _pk columns hold
 * comma-joined ids; the picker writes both, and a row switch rebuilds the names from the ids.
 * Changing either party asks for confirmation, with the old value kept in the page cache, and
 * saving is refused when another scheme has the same pair.
 */
package kd.fi.ap.formplugin.tolerance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 新增、编辑容差规则方案
 */
public class ToleranceNewSchemeEdit extends AbstractBasePlugIn implements RowClickEventListener {

    /**
     * The ten display-name columns of a value row, in order: the i-th dimension chosen in
     * e_tolerancedim is placed in s_dimension{i}. These keys also get click listeners and serve as
     * the action ids of the picker callback.
     */
    private final String[] toleranceColumns = {"s_dimension1", "s_dimension2", "s_dimension3", "s_dimension4", "s_dimension5", "s_dimension6", "s_dimension7", "s_dimension8", "s_dimension9", "s_dimension10"};
    /**
     * The name columns followed by their _pk id columns, used when every dimension cell of a value
     * row must be blanked or hidden at once.
     */
    private final String[] toleranceAllColumns = {"s_dimension1", "s_dimension2", "s_dimension3", "s_dimension4", "s_dimension5", "s_dimension6", "s_dimension7", "s_dimension8", "s_dimension9", "s_dimension10", "s_dimension1_pk", "s_dimension2_pk", "s_dimension3_pk", "s_dimension4_pk", "s_dimension5_pk", "s_dimension6_pk", "s_dimension7_pk", "s_dimension8_pk", "s_dimension9_pk", "s_dimension10_pk"};

    /**
     * Wires three listeners: the list filter for the tolerance type picker, row clicks on the rule
     * grid (to repaint the value columns for the clicked rule), and clicks on each dimension name
     * column, which open the picker in click().
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 过滤容差类型（只显示已启用的、不显示已选择的）
        this.filterToleranceType();
        EntryGrid entryGridControl = this.getView().getControl("entry");
        entryGridControl.addRowClickListener(this);
        addClickListeners(toleranceColumns);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Makes the first rule row current after loading, so the captions, visibility and range
        // options shown match that row; setSubEntryDimName also turns that row's stored ids into
        // display names.
        this.getModel().setEntryCurrentRowIndex("entry", 0);
        this.setSubEntryDimName(this.getModel().getEntryCurrentRowIndex("entry"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new scheme starts with the numeric limit columns and with the "not controlled" text
        // columns hidden; the text columns are shown only when a range type is "notctrl".
        this.getView().setVisible(Boolean.FALSE, "s_limittolerancetext");
        this.getView().setVisible(Boolean.FALSE, "s_uptolerancetext");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();/*获取改变的数据*/
        // Only the first change-set entry is read. iRow is the row within the changed field's own
        // entry: a rule row for e_ fields and a value row for s_ fields.
        Object oldValue = changeData[0].getOldValue();
        Object newValue = changeData[0].getNewValue();
        int iRow = changeData[0].getRowIndex();

        if ("controller".equals(key)) {
            // Only the old value is passed on. The confirm dialog either keeps the new value and
            // deletes all rule rows, or puts the old value back.
            this.showContrForm(key, oldValue);
        } else if ("contraster".equals(key)) {
            this.showContrForm(key, oldValue);
        } else if ("e_tolerancedim".equals(key)) {
            String toleranceDim = (String) newValue;
            // 主表根据选择的多选容差维度，获取对应维度的 名称 和 类型
            Map<String, String> toleranceDimMap = new HashMap<>(8);
            // 选择前多选容差维度的字段
            String selectedTDs = (String) this.getModel().getValue("e_dimensionmap", iRow);
            // The old cell values are captured before e_dimensionmap is overwritten below. They
            // are keyed by dimension rather than by column, so a dimension that moves to another
            // column keeps its values.
            Map<String, Map<Integer, String>> tDValueMap = this.getToleranceDimValue(selectedTDs);

            String[] toleranceDims = new String[0];
            // The multi-select value carries a leading comma. For example ",bd_material,bos_org"
            // becomes ["bd_material", "bos_org"], and split drops any trailing empty part.
            if (toleranceDim != null && !"".equals(toleranceDim)) {
                // 多选值以逗号开头，去掉后再拆分
                toleranceDims = toleranceDim.substring(1).split(",");
                ComboEdit fields = this.getControl("e_tolerancedim");
                List<ValueMapItem> comboItems = ((MulComboProp) fields.getProperty()).getComboItems();
                // Builds a map from option value to display name over all dimension options; it is
                // used only for the column captions.
                for (ValueMapItem item : comboItems) {
                    // 枚举值，枚举名称
                    toleranceDimMap.put(item.getValue(), item.getName().toString());
                }
                Map<String, String> newSelectedTDs = new HashMap<>(8);
                int toleranceDimSize = toleranceDims.length;
                if (toleranceDimSize == 0) {
                    this.getModel().setValue("e_dimensionmap", null, iRow);
                } else {
                    // Worked example: ",bd_material,bos_org" yields {s_dimension1: bd_material,
                    // s_dimension1_pk: bd_material_pk, s_dimension2: bos_org, s_dimension2_pk:
                    // bos_org_pk}. The order of selection decides which column each dimension
                    // lands in.
                    for (int i = 1; i <= toleranceDimSize; i++) {
                        // 根据选中的维度，依次对应到维度列 s_dimensionN
                        String tDNameValue = toleranceDims[i - 1];
                        String tDNameKey = "s_dimension" + i;
                        // 设置维度名称
                        TextEdit tolerance = this.getControl(tDNameKey);
                        // Captions belong to the grid column, so one caption applies to all value
                        // rows. The same resource key is used in setSubEntryDimName, afterAddRow
                        // and afterDeleteRow.
                        tolerance.setCaption(new LocaleString(ResManager.loadKDString("容差维度-%s", "ToleranceNewSchemeEdit_0", "fi-ap-formplugin", toleranceDimMap.get(tDNameValue))));
                        newSelectedTDs.put(tDNameKey, tDNameValue);

                        // 维度主键列 s_dimensionN_pk
                        String tDPksKey = "s_dimension" + i + "_pk";
                        String tDPksValue = toleranceDims[i - 1] + "_pk";
                        newSelectedTDs.put(tDPksKey, tDPksValue);
                    }
                    // 保存维度列与维度的对应关系，可用于反显
                    this.getModel().setValue("e_dimensionmap", SerializationUtils.toJsonString(newSelectedTDs), iRow);

                    DynamicObjectCollection toleranceEntry = this.getModel().getEntryEntity("subentry");
                    // Restores saved values by the dimension stored in each map value. Example:
                    // bos_org was in s_dimension2 and is now first, so tDValueMap.get("bos_org")
                    // supplies the old s_dimension2 values for s_dimension1, and "bos_org_pk" does
                    // the same for s_dimension1_pk. A newly added dimension has no saved values,
                    // so its column is set to null in every row. Columns beyond the new count are
                    // not written here; they are only hidden by setDismisionVisable.
                    for (Map.Entry<String, String> entrySet : newSelectedTDs.entrySet()) {
                        String tDField = entrySet.getValue();
                        Map<Integer, String> tDValues = tDValueMap.get(tDField);
                        if (tDValues == null || tDValues.size() == 0) {
                            // 获取不到之前选择维度对应的值，直接设置为null
                            for (DynamicObject entry : toleranceEntry) {
                                // Writes the row object directly rather than through
                                // getModel().setValue, which is why updateView("subentry") follows
                                // the loop.
                                entry.set(entrySet.getKey(), null);
                            }
                        } else {
                            // 以前选择了容差维度的值，重新反选回来
                            for (int j = 0; j < toleranceEntry.size(); j++) {
                                // tDValues is keyed by value-row index from the same collection,
                                // so the indexes line up; a row index with no saved value gets
                                // null.
                                toleranceEntry.get(j).set(entrySet.getKey(), tDValues.get(j));
                            }
                        }
                    }
                    this.getView().updateView("subentry");
                    // 设置维度列的可见性
                    this.setDismisionVisable(SerializationUtils.toJsonString(newSelectedTDs));
                }
            } else {
                // All dimensions deselected: the map is cleared, every name and id cell of every
                // value row is set to "", and all twenty columns are hidden.
                this.getModel().setValue("e_dimensionmap", null, iRow);
                DynamicObjectCollection subEntry = this.getModel().getEntryEntity("subentry");
                // 把所有维度清空
                for (DynamicObject row : subEntry) {
                    for (String field : toleranceAllColumns) {
                        row.set(field, "");
                    }
                }
                this.getView().setVisible(Boolean.FALSE, toleranceAllColumns);
                this.getView().updateView("subentry");
            }
        } else if (Arrays.asList(toleranceColumns).contains(key)) {
            // 维度列被清空时，同时清空对应的维度主键列
            if (newValue == null || "".equals(newValue)) {
                int focusRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
                String dimensionMap = (String) this.getModel().getValue("e_dimensionmap", focusRowIndex);
                // key = 维度列，value = 维度
                Map<String, String> toleranceDimMap = SerializationUtils.fromJsonString(dimensionMap, Map.class);
                // key = 维度，value = 维度列
                Map<String, String> dimToColunmMap = new HashMap<>(8);
                for (Map.Entry<String, String> entrySet : toleranceDimMap.entrySet()) {
                    dimToColunmMap.put(entrySet.getValue(), entrySet.getKey());
                }
                String tolerancePkField = toleranceDimMap.get(key) + "_pk";
                String colunmField = dimToColunmMap.get(tolerancePkField);
                this.getModel().setValue(colunmField, null, iRow);
            }

        } else if ("e_tolerancetypeid".equals(key)) {
            // A selected type copies its ispreinsert flag into the rule row. When its controlitem
            // resolves to a quantity property on the controller's entity, both range types are
            // forced to percent; this needs the controller to be set, which the newentry guard in
            // beforeDoOperation requires.
            if (newValue != null) {
                DynamicObject toleranceType = (DynamicObject) newValue;
                // 同步容差类型的预占标识
                boolean isPreinsert = toleranceType.getBoolean("ispreinsert");
                this.getModel().setValue("e_ispreinsert", isPreinsert, iRow);
                // 当选择的是数量字段时，比例收窄和比例放大默认为百分比
                DynamicObject controller = (DynamicObject) this.getModel().getValue("controller");
                String controlItem = toleranceType.getString("controlitem");
                // The controller's id string is used as the entity number for the metadata lookup,
                // and controlitem as the property name inside that entity.
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(controller.getString("id"));
                IDataEntityProperty prop = entityType.findProperty(controlItem);
                if (prop instanceof QtyProp) {
                    this.getModel().setValue("e_limittolerancetype", "percent", iRow);
                    this.getModel().setValue("e_uptolerancetype", "percent", iRow);
                }
                // Changing the type blanks every name and id cell of every value row through the
                // model, one setValue call per cell.
                int count = this.getModel().getEntryRowCount("subentry");
                // 切换容差类型时，所有维度值清空
                for (int i = 0; i < count; i++) {
                    for (String field : toleranceAllColumns) {
                        this.getModel().setValue(field, "", i);
                    }
                }
            } else {
                // A cleared type resets the pre-insert flag to false; the range options are still
                // rebuilt below for the empty type.
                this.getModel().setValue("e_ispreinsert", Boolean.FALSE, iRow);
            }
            // Runs after any forced switch to percent, so the option list is rebuilt against this
            // row's type on every change.
            setToleranceRangeType(iRow);
        } else if ("e_limittolerancetype".equals(key)) {
            // Changing the lower range type resets every value row's lower limit to zero and
            // switches between the numeric and text column. The switch happens inside the loop, so
            // with no value rows the visibility is left unchanged.
            DynamicObjectCollection subEntry = this.getModel().getEntryEntity("subentry");
            for (DynamicObject entry : subEntry) {
                entry.set("s_limittolerance", BigDecimal.ZERO);
                if ("notctrl".equals(newValue)) {
                    this.getView().setVisible(Boolean.TRUE, "s_limittolerancetext");
                    this.getView().setVisible(Boolean.FALSE, "s_limittolerance");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "s_limittolerancetext");
                    this.getView().setVisible(Boolean.TRUE, "s_limittolerance");
                }
            }
        } else if ("e_uptolerancetype".equals(key)) {
            // The same reset and switch as above, for the upper limit and its text column.
            DynamicObjectCollection subEntry = this.getModel().getEntryEntity("subentry");
            for (DynamicObject entry : subEntry) {
                entry.set("s_uptolerance", BigDecimal.ZERO);
                if ("notctrl".equals(newValue)) {
                    this.getView().setVisible(Boolean.TRUE, "s_uptolerancetext");
                    this.getView().setVisible(Boolean.FALSE, "s_uptolerance");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "s_uptolerancetext");
                    this.getView().setVisible(Boolean.TRUE, "s_uptolerance");
                }
            }
        }
    }

    /**
     * 获取维度的字段值。选择容差维度前，记住对应维度的值。方便选择容差维度后回显。
     *
     * @param selectedTDs 维度列与维度的对应关系（JSON）
     * @return key = 维度，value = 各子分录行的值
     */
    private Map<String, Map<Integer, String>> getToleranceDimValue(String selectedTDs) {
        // Example: the map {s_dimension1: bd_material, s_dimension1_pk: bd_material_pk} with two
        // value rows gives {bd_material: {0: "A", 1: "B"}, bd_material_pk: {0: "101", 1: "102"}}.
        // Null or empty input returns an empty map, so every dimension is then treated as new.
        Map<String, Map<Integer, String>> tDValueMap = new HashMap<>(8);
        if (selectedTDs == null || "".equals(selectedTDs)) {
            return tDValueMap;
        }
        // key = 维度列，value = 维度
        Map<String, String> toleranceDimMap = SerializationUtils.fromJsonString(selectedTDs, Map.class);
        DynamicObjectCollection toleranceEntry = this.getModel().getEntryEntity("subentry");
        for (int i = 0; i < toleranceEntry.size(); i++) {
            for (Map.Entry<String, String> entrySet : toleranceDimMap.entrySet()) {
                String toleranceField = entrySet.getKey();
                // Results are grouped by map value (the dimension or dimension_pk). The first row
                // creates the inner map and later rows add their index to it.
                Map<Integer, String> toleranceValues = tDValueMap.get(entrySet.getValue());
                if (toleranceValues == null) {
                    toleranceValues = new HashMap<>(8);
                    toleranceValues.put(i, toleranceEntry.get(i).getString(toleranceField));
                    tDValueMap.put(entrySet.getValue(), toleranceValues);
                } else {
                    toleranceValues.put(i, toleranceEntry.get(i).getString(toleranceField));
                }
            }
        }
        return tDValueMap;
    }


    /**
     * Shows exactly the name columns that are keys of the given JSON map and hides the rest; null
     * or empty input hides all ten. The _pk columns are not touched here.
     */
    public void setDismisionVisable(String toleranceDim) {
        if (toleranceDim == null || "".equals(toleranceDim)) {
            this.getView().setVisible(Boolean.FALSE, toleranceColumns);
        } else {
            // key = 维度列，value = 维度
            Map<String, String> toleranceDimMap = SerializationUtils.fromJsonString(toleranceDim, Map.class);
            for (String column : toleranceColumns) {
                if (toleranceDimMap.get(column) == null) {
                    this.getView().setVisible(Boolean.FALSE, column);
                } else {
                    this.getView().setVisible(Boolean.TRUE, column);
                }
            }
        }
    }

    public void entryRowClick(RowClickEvent evt) {
        // The value grid's columns are shared by all rules, so each click on a rule row repaints
        // captions, visibility, range options and display names for that rule.
        int row = evt.getRow();
        this.setSubEntryDimName(row);
    }

    /**
     * 根据entry分录获取子分录的主数据字段类型，重新设置header行字段的名称
     * 同时显示容差收窄和容差放大的值
     *
     * @param focusRowIndex 分录所在的行
     */
    private void setSubEntryDimName(int focusRowIndex) {
        // Range options and text-or-number visibility are refreshed first, so they update even
        // when the row has no dimensions and the method returns early with every name column
        // hidden.
        setToleranceRangeType(focusRowIndex);
        setToleranceRangeVisible(focusRowIndex);
        // 维度列与维度的对应关系，key = 维度列，value = 维度
        String dimensionMap = (String) this.getModel().getValue("e_dimensionmap", focusRowIndex);
        if (dimensionMap == null || "".equals(dimensionMap)) {
            this.getView().setVisible(Boolean.FALSE, toleranceColumns);
            return;
        }

        // 从枚举值中获取选中的容差维度所有维度
        ComboEdit fields = this.getControl("e_tolerancedim");
        Map<String, String> allToleranceDimMap = new HashMap<>(8);
        List<ValueMapItem> comboItems = ((MulComboProp) fields.getProperty()).getComboItems();
        for (ValueMapItem item : comboItems) {
            // 枚举值，枚举名称
            allToleranceDimMap.put(item.getValue(), item.getName().toString());
        }

        // key = 维度列，value = 维度
        Map<String, String> toleranceDimMap = SerializationUtils.fromJsonString(dimensionMap, Map.class);
        Map<Long, String> toleranceDimPkToName = new HashMap<>(16);
        DynamicObjectCollection subEntry = this.getModel().getEntryEntity("subentry");
        // First pass: for each id column (map value ending in "_pk"), the three-character suffix
        // is stripped to get the entity number. Every id from all value rows is collected and one
        // id,name query is run per dimension. Example: s_dimension1_pk holds "101,102" in one row
        // and "103" in another, giving one bd_material query for ids [101, 102, 103].
        for (Map.Entry<String, String> entrySet : toleranceDimMap.entrySet()) {
            if (!entrySet.getValue().endsWith("_pk")) {
                continue;
            }
            String dimensionKey = entrySet.getValue().substring(0, entrySet.getValue().length() - 3);
            List<Long> dimensionPk = new ArrayList<>(16);
            String columnField = entrySet.getKey();
            for (DynamicObject row : subEntry) {
                String dimensionValues = row.getString(columnField);
                if (dimensionValues == null || "".equals(dimensionValues)) {
                    continue;
                }
                List<String> dimensionPkList = Stream.of(dimensionValues.split(",")).collect(Collectors.toList());
                for (String pk : dimensionPkList) {
                    // Long.valueOf throws NumberFormatException on a part that is not a number;
                    // the picker callback writes comma-joined numeric ids.
                    dimensionPk.add(Long.valueOf(pk));
                }
            }
            DynamicObjectCollection baseData = QueryServiceHelper.query(dimensionKey, "id,name", new QFilter[]{new QFilter("id", "in", dimensionPk)});
            for (DynamicObject data : baseData) {
                // The map is keyed by id alone across all dimensions, so a later query that
                // returns the same id replaces the earlier name.
                toleranceDimPkToName.put(data.getLong("id"), data.getString("name"));
            }
        }

        // key = 维度，value = 维度列
        Map<String, String> dimToColunmMap = new HashMap<>(8);
        // Reverse map from dimension to column, used to find the name column from an id column's
        // dimension.
        for (Map.Entry<String, String> entrySet : toleranceDimMap.entrySet()) {
            dimToColunmMap.put(entrySet.getValue(), entrySet.getKey());
        }

        // 把维度主键改成对应的名称
        for (DynamicObject row : subEntry) {
            for (Map.Entry<String, String> entrySet : toleranceDimMap.entrySet()) {
                if (!entrySet.getValue().endsWith("_pk")) {
                    continue;
                }
                StringBuilder dimNames = null;
                String columnField = entrySet.getKey();
                String dimensionValues = row.getString(columnField);
                if (dimensionValues == null || "".equals(dimensionValues)) {
                    continue;
                }
                List<String> dimensionPkList = Stream.of(dimensionValues.split(",")).collect(Collectors.toList());
                for (String pk : dimensionPkList) {
                    Long dimPk = Long.valueOf(pk);
                    // 根据维度主键获取名称，赋值给子分录维度
                    String dimName = toleranceDimPkToName.get(dimPk);
                    if (dimName == null) {
                        continue;
                    }
                    if (dimNames == null) {
                        dimNames = new StringBuilder(dimName);
                    } else {
                        dimNames.append(",").append(dimName);
                    }
                }
                // Strips "_pk" from the map value to get the dimension, then finds its name
                // column. This write goes straight to the row object, and the updateView at the
                // end repaints it.
                String colunmField = dimToColunmMap.get(entrySet.getValue().substring(0, entrySet.getValue().length() - 3));
                row.set(colunmField, dimNames == null ? null : dimNames.toString());
            }
        }
        // 设置维度的名称
        for (Map.Entry<String, String> entrySet : toleranceDimMap.entrySet()) {
            // Captions come from the dimension option names, looked up by each map value.
            TextEdit tolerance = this.getView().getControl(entrySet.getKey());
            tolerance.setCaption(new LocaleString(ResManager.loadKDString("容差维度-%s", "ToleranceNewSchemeEdit_0", "fi-ap-formplugin", allToleranceDimMap.get(entrySet.getValue()))));
        }
        // Only name columns are shown or hidden here; the visibility of the _pk columns is not
        // changed.
        for (String column : toleranceColumns) {
            if (toleranceDimMap.get(column) == null) {
                this.getView().setVisible(Boolean.FALSE, column);
            } else {
                this.getView().setVisible(Boolean.TRUE, column);
            }
        }
        this.getView().updateView("subentry");
    }

    /**
     * 根据比例收窄/比例放大类型切换数值与不控制文本的显隐，不控制时填入固定文本
     *
     * @param rowIndex 分录所在的行
     */
    private void setToleranceRangeVisible(int rowIndex) {
        String limittolerance = (String) this.getModel().getValue("e_limittolerancetype", rowIndex);
        String uptolerance = (String) this.getModel().getValue("e_uptolerancetype", rowIndex);
        if ("notctrl".equals(limittolerance)) {
            this.getView().setVisible(Boolean.TRUE, "s_limittolerancetext");
            this.getView().setVisible(Boolean.FALSE, "s_limittolerance");
            // Column visibility is grid-wide and follows the given rule row. The fixed text is
            // also written into every current value row through the model.
            int count = this.getModel().getEntryRowCount("subentry");
            for (int i = 0; i < count; i++) {
                this.getModel().setValue("s_limittolerancetext", ResManager.loadKDString("不控制", "ToleranceNewSchemeEdit_1", "fi-ap-formplugin"), i);
            }

        } else {
            this.getView().setVisible(Boolean.FALSE, "s_limittolerancetext");
            this.getView().setVisible(Boolean.TRUE, "s_limittolerance");
        }
        if ("notctrl".equals(uptolerance)) {
            this.getView().setVisible(Boolean.TRUE, "s_uptolerancetext");
            this.getView().setVisible(Boolean.FALSE, "s_uptolerance");
            int count = this.getModel().getEntryRowCount("subentry");
            for (int i = 0; i < count; i++) {
                this.getModel().setValue("s_uptolerancetext", ResManager.loadKDString("不控制", "ToleranceNewSchemeEdit_1", "fi-ap-formplugin"), i);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "s_uptolerancetext");
            this.getView().setVisible(Boolean.TRUE, "s_uptolerance");
        }
    }

    /**
     * 根据容差类型枚举值，设置例如：百分比、数值、不控制
     *
     * @param index 分录所在的行
     */
    private void setToleranceRangeType(int index) {
        DynamicObject toleranceType = (DynamicObject) this.getModel().getValue("e_tolerancetypeid", index);
        ComboEdit lowerComboEdit = this.getControl("e_limittolerancetype");
        ComboEdit upComboEdit = this.getControl("e_uptolerancetype");
        // One list is built and shared by both range combos.
        List<ComboItem> comboItems = new ArrayList<>(64);
        if (toleranceType != null) {
            // 当选择的是数量字段时，比例收窄和比例放大默认为百分比
            DynamicObject controller = (DynamicObject) this.getModel().getValue("controller");
            String controlItem = toleranceType.getString("controlitem");
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(controller.getString("id"));
            IDataEntityProperty prop = entityType.findProperty(controlItem);
            // For a quantity control item, only percent and notctrl are offered. Every rule row of
            // the scheme, not only the given index, then has a "numerical" range type switched to
            // percent.
            if (prop instanceof QtyProp) {
                comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("百分比", "ToleranceNewSchemeEdit_2", "fi-ap-formplugin")), "percent"));
                comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("不控制", "ToleranceNewSchemeEdit_1", "fi-ap-formplugin")), "notctrl"));

                int entryCount = this.getModel().getEntryRowCount("entry");
                for (int j = 0; j < entryCount; j++) {
                    String lowerToleranceType = (String) this.getModel().getValue("e_limittolerancetype", j);
                    String upToleranceType = (String) this.getModel().getValue("e_uptolerancetype", j);
                    if ("numerical".equals(lowerToleranceType)) {
                        this.getModel().setValue("e_limittolerancetype", "percent", j);
                    }
                    if ("numerical".equals(upToleranceType)) {
                        this.getModel().setValue("e_uptolerancetype", "percent", j);
                    }
                }
            } else {
                comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("百分比", "ToleranceNewSchemeEdit_2", "fi-ap-formplugin")), "percent"));
                comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("不控制", "ToleranceNewSchemeEdit_1", "fi-ap-formplugin")), "notctrl"));
                comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("数值", "ToleranceNewSchemeEdit_3", "fi-ap-formplugin")), "numerical"));
            }
        } else {
            comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("百分比", "ToleranceNewSchemeEdit_2", "fi-ap-formplugin")), "percent"));
            comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("不控制", "ToleranceNewSchemeEdit_1", "fi-ap-formplugin")), "notctrl"));
            comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("数值", "ToleranceNewSchemeEdit_3", "fi-ap-formplugin")), "numerical"));
        }
        // Options are set on the column controls, so they apply to every rule row until the next
        // refresh.
        lowerComboEdit.setComboItems(comboItems);
        upComboEdit.setComboItems(comboItems);
    }

    private void showContrForm(String key, Object oldValue) {
        // No prompt is shown when there was no old value (a first choice) or there are no rule
        // rows; the new value then stands as is.
        if (ObjectUtils.isEmpty(oldValue)) {
            return;
        }
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        if (entrys == null) {
            return;
        }
        if (entrys.size() <= 0) {
            return;
        }
        BasedataEdit control = this.getControl(key);
        // The prompt uses only the zh_CN display name of the changed field.
        String controlName = control.getProperty().getDisplayName().get("zh_CN");
        DynamicObject controller = (DynamicObject) oldValue;
        // The field key and the old primary key are kept in the page cache for confirmCallBack,
        // which may need to restore them.
        this.getPageCache().put("filedkey", key);
        this.getPageCache().put("filedvalue", controller.getPkValue().toString());
        this.getView().showConfirm(String.format(ResManager.loadKDString("删除、切换%s会清空所有容差规则，是否继续？", "ToleranceNewSchemeEdit_4", "fi-ap-formplugin"), controlName), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("clearToleranceEntry"));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackID = e.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        // On Yes, the new party value stays and every rule row, together with its value rows, is
        // deleted. Any other result with this callback id restores the cached old value through
        // FormServiceHelper. The cache entries are not removed afterwards.
        if (Objects.equals(callBackID, "clearToleranceEntry") && isOK) {
            this.getModel().deleteEntryData("entry");
        } else if (Objects.equals(callBackID, "clearToleranceEntry") && !isOK) {
            String filedKey = this.getPageCache().get("filedkey");
            if (EmptyUtils.isNotEmpty(filedKey)) {
                FormServiceHelper.recoverOldValue(this.getView(), filedKey, this.getPageCache().get("filedvalue"));
            }
        }
    }

    private void filterToleranceType() {
        BasedataEdit toleranceTypeF7 = this.getControl("e_tolerancetypeid");
        // Runs each time the type picker opens. It collects the types used by every rule row,
        // including the current row's own type, and excludes them from the list.
        toleranceTypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 过滤掉子分录下的容差类型（不显示已选择的）
            List<Long> toleranceTypeIds = new ArrayList<>(8);
            DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
            for (DynamicObject row : entry) {
                DynamicObject toleranceType = row.getDynamicObject("e_tolerancetypeid");
                if (toleranceType != null) {
                    toleranceTypeIds.add(toleranceType.getLong("id"));
                }
            }

            // 只显示当前管控方、对比方下已启用的容差类型
            DynamicObject controller = (DynamicObject) this.getModel().getValue("controller");
            DynamicObject contraster = (DynamicObject) this.getModel().getValue("contraster");
            // With either party missing, the listener returns without setting a filter, so the
            // picker opens with its default list.
            if (controller == null || contraster == null) {
                return;
            }
            String controllerId = controller.getString("id");
            String contrasterId = contraster.getString("id");
            // Example: with controller X, contraster Y and types 5 and 7 already used, the picker
            // shows the enabled types of X and Y except 5 and 7.
            QFilter filter = new QFilter("controller", "=", controllerId).and("contraster", "=", contrasterId).and(new QFilter("enable", "=", Boolean.TRUE)).and(new QFilter("id", "not in", toleranceTypeIds));
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            listFilterParameter.setFilter(filter);
        });
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Three guards, each cancelling its operation with a notification: newentry needs both
        // parties, save needs a unique party pair, and newentry4son needs at least one rule row.
        AbstractOperate op = (AbstractOperate) e.getSource();
        String key = op.getOperateKey();
        DynamicObject controller = (DynamicObject) this.getModel().getValue("controller");
        DynamicObject contraster = (DynamicObject) this.getModel().getValue("contraster");
        if ("newentry".equals(key)) {
            if (controller == null || contraster == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择管控方与对比方。", "ToleranceNewSchemeEdit_5", "fi-ap-formplugin"));
                e.setCancel(true);
            }
        } else if ("save".equals(key)) {
            if (controller != null && contraster != null) {
                Long id = (Long) this.getModel().getValue("id");
                String controllerId = controller.getString("id");
                String contrasterId = contraster.getString("id");
                // 不允许相同管控方、对比方组合存在
                boolean existsSameScheme = QueryServiceHelper.exists("ap_tolerancescheme", new QFilter[]{new QFilter("controller", "=", controllerId), new QFilter("contraster", "=", contrasterId), new QFilter("id", "!=", id)});
                if (existsSameScheme) {
                    this.getView().showErrorNotification(ResManager.loadKDString("保存失败。存在相同管控方、对比方的组合，请检查。", "ToleranceNewSchemeEdit_6", "fi-ap-formplugin"));
                    e.setCancel(true);
                }
            }
        } else if ("newentry4son".equals(key)) {
            int count = this.getModel().getEntryRowCount("entry");
            if (count == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择容差规则分录。", "ToleranceNewSchemeEdit_7", "fi-ap-formplugin"));
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        if ("entry".equals(entryName)) {
            // Takes the added rule row to be the last one, makes it current and selects it in the
            // grid before its values are read.
            int newRow = this.getModel().getEntryRowCount("entry") - 1;
            this.getView().setVisible(Boolean.FALSE, toleranceColumns);
            IFormView view = this.getView();

            // 从枚举值中获取所有容差维度
            ComboEdit fields = this.getControl("e_tolerancedim");
            Map<String, String> toleranceDimMap = new HashMap<>(8);
            List<ValueMapItem> comboItems = ((MulComboProp) fields.getProperty()).getComboItems();
            for (ValueMapItem item : comboItems) {
                // 枚举值，枚举名称
                toleranceDimMap.put(item.getValue(), item.getName().toString());
            }

            this.getModel().setEntryCurrentRowIndex("entry", newRow);
            EntryGrid entryGridControl = this.getView().getControl("entry");
            entryGridControl.selectRows(newRow);

            String toleranceDim = (String) this.getModel().getValue("e_dimensionmap", newRow);
            String lowerToleranceType = (String) this.getModel().getValue("e_limittolerancetype", newRow);
            String upToleranceType = (String) this.getModel().getValue("e_uptolerancetype", newRow);
            // Range visibility follows the new row's default types; the combo options are not
            // rebuilt here.
            this.ctrlToleranceTypeVisible(lowerToleranceType, upToleranceType);

            // A new row usually has an empty map, and then every name column stays hidden.
            if (toleranceDim == null || "".equals(toleranceDim)) {
                view.setVisible(Boolean.FALSE, toleranceColumns);
            } else {
                // key = 维度列，value = 维度
                Map<String, String> selectTDMap = SerializationUtils.fromJsonString(toleranceDim, Map.class);
                // 根据选中的维度，动态给界面维度赋值
                for (Map.Entry<String, String> entrySet : selectTDMap.entrySet()) {
                    // 设置维度名称
                    TextEdit tolerance = view.getControl(entrySet.getKey());
                    tolerance.setCaption(new LocaleString(ResManager.loadKDString("容差维度-%s", "ToleranceNewSchemeEdit_0", "fi-ap-formplugin", toleranceDimMap.get(entrySet.getValue()))));
                }
                for (String column : toleranceColumns) {
                    if (selectTDMap.get(column) == null) {
                        view.setVisible(Boolean.FALSE, column);
                    } else {
                        view.setVisible(Boolean.TRUE, column);
                    }
                }
                this.getView().updateView("subentry");
                // After the current-row switch, the value rows returned belong to the new rule
                // row. Their dimension cells are nulled directly on the row objects, and the view
                // is then refreshed.
                DynamicObjectCollection toleranceEntry = this.getModel().getEntryEntity("subentry");
                // 之前的维度数据清空
                for (DynamicObject row : toleranceEntry) {
                    for (String column : toleranceAllColumns) {
                        row.set(column, null);
                    }
                }
                this.getView().updateView("subentry");
            }
        } else if ("subentry".equals(entryName)) {
            // A new subentry row takes the current rule row's number and text visibility.
            int entryRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
            String lowerToleranceType = (String) this.getModel().getValue("e_limittolerancetype", entryRowIndex);
            String upToleranceType = (String) this.getModel().getValue("e_uptolerancetype", entryRowIndex);
            this.ctrlToleranceTypeVisible(lowerToleranceType, upToleranceType);
        }
    }

    /**
     * 根据比例收窄/比例放大类型切换数值与不控制文本的显隐
     */
    private void ctrlToleranceTypeVisible(String lowerToleranceType, String upToleranceType) {
        // Differs from setToleranceRangeVisible in that it only toggles visibility and writes no
        // text into rows. Any value other than "notctrl", including null, shows the numeric
        // column.
        if ("notctrl".equals(lowerToleranceType)) {
            this.getView().setVisible(Boolean.TRUE, "s_limittolerancetext");
            this.getView().setVisible(Boolean.FALSE, "s_limittolerance");
        } else {
            this.getView().setVisible(Boolean.TRUE, "s_limittolerance");
            this.getView().setVisible(Boolean.FALSE, "s_limittolerancetext");
        }
        if ("notctrl".equals(upToleranceType)) {
            this.getView().setVisible(Boolean.TRUE, "s_uptolerancetext");
            this.getView().setVisible(Boolean.FALSE, "s_uptolerance");
        } else {
            this.getView().setVisible(Boolean.TRUE, "s_uptolerance");
            this.getView().setVisible(Boolean.FALSE, "s_uptolerancetext");
        }
    }

    // 删除分录行后，按当前行的维度重新设置维度列名称与可见性
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        if ("entry".equals(entryName)) {
            ComboEdit fields = this.getControl("e_tolerancedim");
            // Uses whatever rule row the model reports as current after the deletion. Only
            // captions and name-column visibility are refreshed, and deletions of value rows are
            // ignored.
            int entryRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
            Map<String, String> toleranceDimMap = new HashMap<>(8);
            List<ValueMapItem> comboItems = ((MulComboProp) fields.getProperty()).getComboItems();
            for (ValueMapItem item : comboItems) {
                // 枚举值，枚举名称
                toleranceDimMap.put(item.getValue(), item.getName().toString());
            }
            String toleranceDim = (String) this.getModel().getValue("e_dimensionmap", entryRowIndex);
            if (toleranceDim == null || "".equals(toleranceDim)) {
                this.getView().setVisible(Boolean.FALSE, toleranceColumns);
            } else {
                // key = 维度列，value = 维度
                Map<String, String> selectTDMap = SerializationUtils.fromJsonString(toleranceDim, Map.class);
                // 根据选中的维度，动态给界面维度赋值
                for (Map.Entry<String, String> entrySet : selectTDMap.entrySet()) {
                    // 设置维度名称
                    TextEdit tolerance = this.getControl(entrySet.getKey());
                    tolerance.setCaption(new LocaleString(ResManager.loadKDString("容差维度-%s", "ToleranceNewSchemeEdit_0", "fi-ap-formplugin", toleranceDimMap.get(entrySet.getValue()))));
                }
                for (String column : toleranceColumns) {
                    if (selectTDMap.get(column) == null) {
                        this.getView().setVisible(Boolean.FALSE, column);
                    } else {
                        this.getView().setVisible(Boolean.TRUE, column);
                    }
                }
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        int entryRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        int subEntryRowIndex = this.getModel().getEntryCurrentRowIndex("subentry");
        String toleranceDim = (String) this.getModel().getValue("e_dimensionmap", entryRowIndex);

        // key = 维度列，value = 维度
        Map<String, String> selectTDMap = SerializationUtils.fromJsonString(toleranceDim, Map.class);
        // For a dimension name column, opens a multi-select list of that column's dimension
        // entity. Ids already in the current value row's _pk column are preselected; when there
        // are none, the list is filtered to rows whose id equals their masterid instead.
        if (Arrays.asList(toleranceColumns).contains(key)) {
            String dimension = selectTDMap.get(key);
            String dimensionPks = (String) this.getModel().getValue(key + "_pk", subEntryRowIndex);
            ListShowParameter lsp = ShowFormHelper.createShowListForm(dimension, true, 2);
            ListFilterParameter lfp = new ListFilterParameter();
            QFilter filter = null;
            // Example: "101,102" preselects 101 and 102, and no id == masterid filter is added.
            if (dimensionPks != null && !"".equals(dimensionPks)) {
                List<String> dimensionPkList = Stream.of(dimensionPks.split(",")).collect(Collectors.toList());
                List<Long> dimensionPkLongList = new ArrayList<>(8);
                for (String pk : dimensionPkList) {
                    dimensionPkLongList.add(Long.valueOf(pk));
                }
                lsp.setSelectedRows(dimensionPkLongList.toArray());
            } else {
                filter = QFilter.of("id == masterid");
            }
            // 组织维度：只能选择核算组织
            if ("bos_org".equals(dimension)) {
                if (filter == null) {
                    filter = new QFilter("fisaccounting", "=", true);
                } else {
                    filter.and(new QFilter("fisaccounting", "=", true));
                }
            }
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(dimension);
            // 维度状态：已审核
            if (entityType.findProperty("status") != null) {
                if (filter == null) {
                    filter = new QFilter("status", "=", "C");
                } else {
                    filter.and(new QFilter("status", "=", "C"));
                }
            }
            // 维度状态：已启用
            if (entityType.findProperty("enable") != null) {
                if (filter == null) {
                    filter = new QFilter("enable", "=", true);
                } else {
                    filter.and(new QFilter("enable", "=", true));
                }
            }
            if (filter != null) {
                lfp.setFilter(filter);
            }
            lsp.setListFilterParameter(lfp);
            // The close callback's action id is the column key, which tells closedCallBack which
            // column pair to fill.
            CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), key);
            lsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(lsp);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String id = e.getActionId();
        Object returnData = e.getReturnData();
        if (Arrays.asList(toleranceColumns).contains(id)) {
            ListSelectedRowCollection dimensionCollection = (ListSelectedRowCollection) returnData;
            // A cancelled or empty selection leaves both cells of the value row unchanged.
            if (ObjectUtils.isEmpty(dimensionCollection)) {
                return;
            }
            // Names and master ids are collected into sets, so duplicates collapse and the order
            // of one joined string does not follow the order of the other.
            Set<String> selectedName = dimensionCollection.stream().map(ListSelectedRow::getName).collect(Collectors.toSet());
            List<Long> selectedPks = dimensionCollection.stream().map(v -> (Long) v.getPrimaryKeyValue()).collect(Collectors.toList());
            String dimensionMap = (String) this.getModel().getValue("e_dimensionmap", this.getModel().getEntryCurrentRowIndex("entry"));
            // key = 维度列，value = 维度
            Map<String, String> toleranceDimMap = SerializationUtils.fromJsonString(dimensionMap, Map.class);
            // Looks up the masterid of each selected id on the column's dimension entity; the _pk
            // column stores these master ids.
            DynamicObjectCollection baseData =
                    QueryServiceHelper.query(toleranceDimMap.get(id), "masterid", new QFilter[]{new QFilter("id", "in", selectedPks)});
            Set<String> masterIds = baseData.stream().map(v -> String.valueOf(v.getLong("masterid"))).collect(Collectors.toSet());
            // Both values go to the current value row, name column first. Because the name is
            // non-empty, the clearing branch in propertyChanged does not wipe the id written next.
            this.getModel().setValue(id, String.join(",", selectedName),
                    this.getModel().getEntryCurrentRowIndex("subentry"));
            this.getModel().setValue(id + "_pk", String.join(",", masterIds),
                    this.getModel().getEntryCurrentRowIndex("subentry"));
        }
    }

}
