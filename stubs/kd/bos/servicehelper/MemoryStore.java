// Stand-in for the host platform's database: one in-memory store, entity name to records by primary key.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MemoryStore {

    /**
     * The store is static, so every caller in the JVM shares it; it lives in memory only until
     * clear empties it, unlike the platform's database, which keeps its records.
     */
    private static final Map<String, Map<String, DynamicObject>> TABLES = new HashMap<>();
    /**
     * Ids here count up from 100001 and are not reset by clear; the platform's ids come from its
     * own generator.
     */
    private static final AtomicLong IDS = new AtomicLong(100000L);

    public static void clear() {
        TABLES.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Seeds a record from name/value pairs (a value of name/value rows becomes an entry), and saves it. */
    public static DynamicObject insert(String entity, Object... namesAndValues) {
        DynamicObject record = new DynamicObject(entity);
        fill(record, namesAndValues);
        return SaveServiceHelper.save(new DynamicObject[] {record})[0];
    }

    private static void fill(DynamicObject record, Object[] namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            if (value instanceof Object[][]) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection((String) namesAndValues[i]);
                for (Object[] row : (Object[][]) value) {
                    fill(rows.addNew(), row);
                }
            } else {
                record.set((String) namesAndValues[i], value);
            }
        }
    }

    public static void put(DynamicObject record) {
        TABLES.computeIfAbsent(record.getEntityName(), k -> new LinkedHashMap<>())
                .put(QFilter.text(record.getPkValue()), record.copy());
    }

    public static void remove(String entity, Object pk) {
        TABLES.getOrDefault(entity, new HashMap<>()).remove(QFilter.text(pk));
    }

    /** Copies of the records that pass every filter, in the order they were first stored. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : TABLES.getOrDefault(entity, new HashMap<>()).values()) {
            if (QFilter.matches(filters, record)) {
                found.add(record.copy());
            }
        }
        return found;
    }

    public static DynamicObject get(String entity, Object pk) {
        DynamicObject record = TABLES.getOrDefault(entity, new HashMap<>()).get(QFilter.text(pk));
        return record == null ? null : record.copy();
    }
}
