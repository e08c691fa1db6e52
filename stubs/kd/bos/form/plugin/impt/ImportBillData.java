// Stand-in for the host platform's ImportBillData: one row of a batch import, as JSON, with its row number.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private final int row;
    private final JSONObject data;

    public ImportBillData(int row, JSONObject data) {
        this.row = row;
        this.data = data;
    }

    public int getRow() {
        return row;
    }

    public JSONObject getData() {
        return data;
    }
}
