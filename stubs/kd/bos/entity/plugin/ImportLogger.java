// Stand-in for the host platform's ImportLogger: the messages an import logs, by row.
package kd.bos.entity.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportLogger {

    private final Map<Integer, String> logs = new LinkedHashMap<>();

    public void log(int row, String message) {
        logs.put(row, message);
    }

    public Map<Integer, String> getLogs() {
        return logs;
    }

    /** One message of the old-style row import. */
    public static class ImportLog {

        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
