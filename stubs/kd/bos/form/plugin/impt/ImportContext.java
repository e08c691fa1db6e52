// Stand-in for the host platform's import context: the bill being imported and the import's options.
package kd.bos.form.plugin.impt;

import java.util.Map;

public class ImportContext {

    private final String billFormId;
    private final Map<String, Object> option;

    public ImportContext(String billFormId, Map<String, Object> option) {
        this.billFormId = billFormId;
        this.option = option;
    }

    public String getBillFormId() {
        return billFormId;
    }

    /** Holds "importtype" (new or override) and, for override, "KeyFields" as ",field1,field2,". */
    public Map<String, Object> getOption() {
        return option;
    }
}
