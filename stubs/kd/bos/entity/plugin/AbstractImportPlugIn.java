// Stand-in for the host platform's old-style import plug-in: the host calls beforeImportData per row, and a row
// that returns false is not imported.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

public abstract class AbstractImportPlugIn {

    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> settings, List<ImportLogger.ImportLog> errors) {
        return true;
    }
}
