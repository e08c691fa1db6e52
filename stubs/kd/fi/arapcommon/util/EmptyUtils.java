// Replacement for the AR/AP common module's EmptyUtils: null, blank text, an empty collection, map or array, and a
// numeric zero are empty.
package kd.fi.arapcommon.util;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.ObjectUtils;

public class EmptyUtils {

    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value) || value instanceof CharSequence && value.toString().trim().isEmpty()
                || value instanceof Number && new BigDecimal(value.toString()).signum() == 0;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
