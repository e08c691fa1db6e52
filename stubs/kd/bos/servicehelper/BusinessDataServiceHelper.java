// Stand-in for the host platform's BusinessDataServiceHelper: loads whole records (copies) from the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    /**
     * The selectors string is ignored here: whole records come back, while the platform loads only
     * the listed properties.
     */
    public static DynamicObject[] load(String entity, String selectors, QFilter[] filters) {
        return MemoryStore.find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return MemoryStore.get(entity, pk);
    }

    /** Null unless exactly one record matches. */
    public static DynamicObject loadSingle(String entity, String selectors, QFilter[] filters) {
        List<DynamicObject> found = MemoryStore.find(entity, filters);
        return found.size() == 1 ? found.get(0) : null;
    }

    /**
     * No cache here, unlike the platform.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return MemoryStore.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectors) {
        return MemoryStore.get(entity, pk);
    }
}
