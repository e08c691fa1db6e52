// Replacement for the AR/AP common module's BillImportPlugin: checks each row with bizCheck before the host saves it.
package kd.fi.arapcommon.impt;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public class BillImportPlugin extends BatchImportPlugin {

    /** The common module's own switch; the import here passes false, and no call reads it. */
    public BillImportPlugin(boolean option) {
    }

    /** A row's business check: a message, or a thrown KDBizException, refuses the row. */
    public String bizCheck(JSONObject data) {
        return null;
    }

    /** Logs each row whose check fails, and saves the others. */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger importlogger) {
        List<ImportBillData> good = new ArrayList<>();
        for (ImportBillData rowdata : rowdatas) {
            String message;
            try {
                message = bizCheck(rowdata.getData());
            } catch (KDBizException e) {
                message = e.getMessage();
            }
            if (message == null) {
                good.add(rowdata);
            } else {
                importlogger.log(rowdata.getRow(), message);
            }
        }
        return super.save(good, importlogger);
    }
}
