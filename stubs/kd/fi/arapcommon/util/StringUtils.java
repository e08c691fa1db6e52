// Replacement for the AR/AP common module's StringUtils.
package kd.fi.arapcommon.util;

public class StringUtils {

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
