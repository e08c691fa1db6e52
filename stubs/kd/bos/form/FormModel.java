// Stand-in for the host platform's data model of a page: the bill on the page, its entries' current rows, and the
// model events it fires to the page's plug-ins.
package kd.bos.form;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FormModel implements IDataModel {

    private final FormView view;
    private final MainEntityType type;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;

    FormModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
    }

    /** New data: the fields' defaults, and id 0. */
    void createNewData() {
        data = type.newRecord(null);
        data.set("id", 0L);
    }

    void load(Object pk) {
        data = BusinessDataServiceHelper.loadSingle(pk, type.getName());
        if (data == null) {
            throw new IllegalArgumentException(type.getName() + " " + pk + " is not stored");
        }
    }

    /** Takes the stored bill again, when it is stored. */
    void reload() {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(data.getPkValue(), type.getName());
        data = stored == null ? data : stored;
    }

    /** The record that holds the field at that row: the bill for a header field; null for a row outside the entry. */
    DynamicObject record(String key, int row) {
        FieldProp field = type.getField(key);
        if (field == null || field.getEntry() == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(field.getEntry());
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private int currentRowOf(String key) {
        FieldProp field = type.getField(key);
        return field == null || field.getEntry() == null ? -1 : getEntryCurrentRowIndex(field.getEntry());
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, currentRowOf(key));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject record = record(key, row);
        FieldProp field = type.getField(key);
        return record == null ? null : field == null ? record.get(key) : field.read(record);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, currentRowOf(key));
    }

    /** Fires propertyChanged when the value changes. */
    @Override
    public void setValue(String key, Object value, int row) {
        FieldProp field = type.getField(key);
        if (field == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + key);
        }
        DynamicObject record = record(key, row);
        if (record == null) {
            return;
        }
        Object oldValue = field.read(record);
        Object newValue = field.convert(value, record);
        record.set(key, newValue);
        if (!same(oldValue, newValue)) {
            PropertyChangedArgs args = new PropertyChangedArgs(field, new ChangeData[] {new ChangeData(row, oldValue, newValue)});
            view.fire(p -> p.propertyChanged(args));
        }
    }

    /** Records compare by pk, numbers by value; null and "" are the same. */
    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(QFilter.text("".equals(a) ? null : a), QFilter.text("".equals(b) ? null : b));
    }

    /** A sub-entry's rows are those of its parent entry's current row. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObject parent = parentRow(type.getEntry(entryKey));
        return parent == null ? new DynamicObjectCollection(entryKey) : parent.getDynamicObjectCollection(entryKey);
    }

    private DynamicObject parentRow(EntryProp entry) {
        if (entry.getParent() == null) {
            return data;
        }
        DynamicObjectCollection parents = getEntryEntity(entry.getParent());
        int row = getEntryCurrentRowIndex(entry.getParent());
        return row >= 0 && row < parents.size() ? parents.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryEntity(entryKey).isEmpty() ? -1 : 0);
    }

    /** A new current row puts the entry's sub-entries back at their first row, as the host's grid shows them. */
    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        if (getEntryCurrentRowIndex(entryKey) != row) {
            currentRows.keySet().removeIf(key -> entryKey.equals(type.getEntry(key).getParent()));
        }
        currentRows.put(entryKey, row);
    }

    /** Adds a row with the fields' defaults and fires afterAddRow; -1 when a sub-entry has no parent row. */
    @Override
    public int createNewEntryRow(String entryKey) {
        EntryProp entry = type.getEntry(entryKey);
        DynamicObject parent = parentRow(entry);
        if (parent == null) {
            return -1;
        }
        DynamicObjectCollection rows = parent.getDynamicObjectCollection(entryKey);
        rows.add(type.newRecord(entryKey));
        int row = rows.size() - 1;
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entry, new int[] {row});
        view.fire(p -> p.afterAddRow(args));
        return row;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    /** beforeDeleteRow may cancel; then the rows go and afterDeleteRow fires. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        EntryProp entry = type.getEntry(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entry, rows);
        view.fire(p -> p.beforeDeleteRow(before));
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection entryRows = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entryRows.remove(sorted[i]);
        }
        if (getEntryCurrentRowIndex(entryKey) >= entryRows.size()) {
            setEntryCurrentRowIndex(entryKey, entryRows.size() - 1);
        }
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entry, rows);
        view.fire(p -> p.afterDeleteRow(after));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        deleteEntryRows(entryKey, IntStream.range(0, getEntryRowCount(entryKey)).toArray());
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }
}
