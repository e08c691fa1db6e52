// Replacement for the AR/AP common module's JsonUtils: fastjson, whose small whole numbers parse as Integer.
package kd.fi.arapcommon.util;

import com.alibaba.fastjson.JSON;

public class JsonUtils {

    public static String objToJson(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T jsonToObj(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
