// Stand-in for the host platform's MainEntityType: an entity's fields, entries, form controls, plug-ins and operations,
// as its metadata file declares them.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.QtyProp;

public class MainEntityType {

    private final String name;
    private final Map<String, FieldProp> fields = new LinkedHashMap<>();
    private final Map<String, EntryProp> entries = new LinkedHashMap<>();
    private final List<String> plugins = new ArrayList<>();
    private final JSONObject controls;
    private final JSONObject operations;

    MainEntityType(String name, JSONObject json) {
        this.name = name;
        readFields(json.getJSONObject("fields"), null);
        JSONObject entryJson = json.getJSONObject("entries");
        if (entryJson != null) {
            for (String entry : entryJson.keySet()) {
                JSONObject e = entryJson.getJSONObject(entry);
                entries.put(entry, new EntryProp(entry, e.getString("parent")));
                readFields(e.getJSONObject("fields"), entry);
            }
        }
        if (json.containsKey("plugins")) {
            plugins.addAll(json.getJSONArray("plugins").toJavaList(String.class));
        }
        this.controls = json.containsKey("controls") ? json.getJSONObject("controls") : new JSONObject();
        this.operations = json.containsKey("operations") ? json.getJSONObject("operations") : new JSONObject();
    }

    private void readFields(JSONObject json, String entry) {
        if (json == null) {
            return;
        }
        for (String field : json.keySet()) {
            JSONObject f = json.getJSONObject(field);
            String type = f.getString("type") == null ? "text" : f.getString("type");
            FieldProp prop = "qty".equals(type) ? new QtyProp() : "mulcombo".equals(type) ? new MulComboProp() : new FieldProp();
            prop.init(field, type, entry, f);
            fields.put(field, prop);
        }
    }

    public String getName() {
        return name;
    }

    /** A field of the header or of any entry, or an entry; null when there is none. */
    public IDataEntityProperty findProperty(String name) {
        return fields.containsKey(name) ? fields.get(name) : entries.get(name);
    }

    public FieldProp getField(String name) {
        return fields.get(name);
    }

    public Map<String, FieldProp> getFields() {
        return fields;
    }

    /** A new record of the bill (entry null) or a new row of the entry: the fields' defaults. */
    public DynamicObject newRecord(String entry) {
        DynamicObject record = new DynamicObject(entry == null ? name : entry);
        for (FieldProp field : fields.values()) {
            if (Objects.equals(entry, field.getEntry()) && field.getDefault() != null) {
                record.set(field.getName(), field.getDefault());
            }
        }
        return record;
    }

    public EntryProp getEntry(String name) {
        return entries.get(name);
    }

    public List<String> getPlugins() {
        return plugins;
    }

    /** A control's type ("label", "button", ...), or the item keys of a toolbar. */
    public Object getControl(String key) {
        return controls.get(key);
    }

    public JSONObject getControls() {
        return controls;
    }

    /** The operation's kind: a built-in kind or an operation plug-in class. */
    public String getOperation(String key) {
        return operations.getString(key);
    }
}
