// Stand-in for the host platform's SaveServiceHelper: stores copies; a record or entry row with id 0 or null gets a new id.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            giveIds(record);
            MemoryStore.put(record);
        }
        return records;
    }

    private static void giveIds(DynamicObject record) {
        String pk = QFilter.text(record.getPkValue());
        if (pk == null || "0".equals(pk)) {
            record.set("id", MemoryStore.newId());
        }
        for (Object value : record.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(SaveServiceHelper::giveIds);
            }
        }
    }
}
