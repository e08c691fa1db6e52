// Stand-in for the host platform's field property: name, display name, type and where the field lives.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FieldProp implements IDataEntityProperty {

    private String name;
    private String type;
    private String entry;
    private JSONObject json;

    public void init(String name, String type, String entry, JSONObject json) {
        this.name = name;
        this.type = type;
        this.entry = entry;
        this.json = json;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(json.containsKey("name") ? json.getString("name") : name);
    }

    public String getType() {
        return type;
    }

    /** The entry the field lives in; null for a header field. */
    public String getEntry() {
        return entry;
    }

    /** The entity a basedata field refers to; an item-class field's is the value of its type field in the record. */
    public String getBaseEntity(DynamicObject record) {
        return "itemclass".equals(type) ? record.getString(json.getString("typefield")) : json.getString("entity");
    }

    public Object getDefault() {
        return convert(json.get("default"), null);
    }

    JSONObject getJson() {
        return json;
    }

    /** The value of this field that a record holds, with a typed field's empty value for nothing. */
    public Object read(DynamicObject record) {
        switch (type) {
        case "boolean":
            return record.getBoolean(name);
        case "long":
            return record.getLong(name);
        case "decimal":
        case "qty":
            return record.getBigDecimal(name);
        default:
            return record.get(name);
        }
    }

    /**
     * The value to store in this field of the record: a basedata value given by pk, or as {"number": ...} or
     * {"name": ...}, becomes the referenced record; other typed values are converted.
     */
    public Object convert(Object value, DynamicObject record) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if ("".equals(value) && !isText()) {
            return null;
        }
        switch (type) {
        case "basedata":
        case "itemclass":
            String entity = getBaseEntity(record);
            if (value instanceof Map) {
                return findByNumberOrName(entity, (Map<?, ?>) value);
            }
            return BusinessDataServiceHelper.loadSingle(value, entity);
        case "boolean":
            return Boolean.valueOf(value.toString());
        case "long":
            return Long.valueOf(value.toString());
        case "decimal":
        case "qty":
            return new BigDecimal(value.toString());
        default:
            return value;
        }
    }

    private boolean isText() {
        return "text".equals(type) || "combo".equals(type) || "mulcombo".equals(type);
    }

    private static DynamicObject findByNumberOrName(String entity, Map<?, ?> f7) {
        String key = f7.get("number") != null ? "number" : "name";
        return BusinessDataServiceHelper.loadSingle(entity, key, new QFilter[] {new QFilter(key, "=", f7.get(key))});
    }
}
