// Stand-in for the host platform's batch import plug-in base: the host hands it the options and the rows; save stores
// each row as a record of the bill (a nested array becomes entry rows; new records and rows take the form's defaults
// first). In override mode the record found by the key fields is updated, and an entry row with an id updates that row.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class BatchImportPlugin {

    protected ImportContext ctx;

    /** The host's call: imports the rows with these options; gives the pks of the saved bills. */
    public ApiResult importData(String billFormId, Map<String, Object> option, List<ImportBillData> rows, ImportLogger logger) {
        this.ctx = new ImportContext(billFormId, option);
        return save(rows, logger);
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger importlogger) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(ctx.getBillFormId());
        List<Object> pks = new ArrayList<>();
        for (ImportBillData rowdata : rowdatas) {
            DynamicObject bill = "override".equals(ctx.getOption().get("importtype")) ? findByKeyFields(rowdata.getData())
                    : type.newRecord(null);
            if (bill == null) {
                importlogger.log(rowdata.getRow(), "no single bill has these key field values");
                continue;
            }
            fill(type, bill, rowdata.getData());
            SaveServiceHelper.save(new DynamicObject[] {bill});
            pks.add(bill.getPkValue());
        }
        return new ApiResult(pks);
    }

    private DynamicObject findByKeyFields(JSONObject data) {
        List<QFilter> filters = new ArrayList<>();
        for (String key : ctx.getOption().get("KeyFields").toString().split(",")) {
            if (!key.isEmpty()) {
                filters.add(new QFilter(key, "=", data.get(key)));
            }
        }
        return BusinessDataServiceHelper.loadSingle(ctx.getBillFormId(), "id", filters.toArray(new QFilter[0]));
    }

    /** Plain values first, so that an item-class field finds its type field's value when it is converted. */
    private static void fill(MainEntityType type, DynamicObject record, JSONObject data) {
        data.forEach((key, value) -> {
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(key);
                for (Object row : (JSONArray) value) {
                    JSONObject json = (JSONObject) row;
                    DynamicObject target = rows.stream().filter(r -> json.get("id") != null
                            && QFilter.text(r.getPkValue()).equals(json.getString("id"))).findFirst().orElseGet(() -> {
                                DynamicObject added = type.newRecord(key);
                                rows.add(added);
                                return added;
                            });
                    fill(type, target, json);
                }
            } else if (!"id".equals(key)) {
                record.set(key, value);
            }
        });
        data.forEach((key, value) -> {
            FieldProp field = type.getField(key);
            if (field != null && !(value instanceof JSONArray)) {
                record.set(key, field.convert(value, record));
            }
        });
    }
}
