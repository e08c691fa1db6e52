// Stand-in for the host platform's metadata cache: reads metadata/<name>.json from the class path.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** Throws when the entity has no metadata file. */
    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.computeIfAbsent(name, key -> {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + key + ".json")) {
                return in == null ? null : new MainEntityType(key, JSON.parseObject(in, JSONObject.class));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        if (type == null) {
            throw new IllegalArgumentException("no metadata for entity " + name);
        }
        return type;
    }
}
