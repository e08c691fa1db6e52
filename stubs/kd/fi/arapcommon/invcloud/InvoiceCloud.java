// Stand-in for the invoice cloud, a server that cannot be had here: it keeps each invoice's status by serial number,
// as the example or a test sets it, and answers status queries from that.
package kd.fi.arapcommon.invcloud;

import java.util.HashMap;
import java.util.Map;

public class InvoiceCloud {

    private static final Map<String, String> STATUS = new HashMap<>();

    public static void setStatus(String serialNo, String status) {
        STATUS.put(serialNo, status);
    }

    public static String getStatus(String serialNo) {
        return STATUS.get(serialNo);
    }
}
