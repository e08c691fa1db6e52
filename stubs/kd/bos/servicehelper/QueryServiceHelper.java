// Stand-in for the host platform's QueryServiceHelper: flat rows of the selected fields from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Queries stored records of an entity and copies the selected comma-separated fields into flat
 * rows, a referenced record becoming its pk value.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entity);
        for (DynamicObject record : MemoryStore.find(entity, filters)) {
            DynamicObject row = rows.addNew();
            for (String selector : selectors.split(",")) {
                String field = selector.trim();
                Object value = record.get(field);
                row.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectors, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectors, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, Object pk) {
        return MemoryStore.get(entity, pk) != null;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !MemoryStore.find(entity, filters).isEmpty();
    }

    /**
     * The algoKey and orderBy arguments are ignored, so rows are not sorted, unlike the platform,
     * which orders by orderBy.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectors, QFilter[] filters, String orderBy) {
        return new DataSet(query(entity, selectors, filters));
    }
}
