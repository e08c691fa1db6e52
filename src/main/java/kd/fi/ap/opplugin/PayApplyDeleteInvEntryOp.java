/*
 * Removes every invoice row whose invid appears in invPks, a JSON array of ids the caller sets as
 * an operation variable. It does this for each bill in the operation, so duplicate rows of one
 * invoice all go.
 */
package kd.fi.ap.opplugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.fi.arapcommon.util.JsonUtils;

/**
 * 付款申请单删除发票明细：删除发票在 invPks 中的发票行
 */
public class PayApplyDeleteInvEntryOp extends AbstractOperationServicePlugIn {

    @Override
    public void execute(DynamicObject[] dataEntities) {
        List<Long> invPks = Arrays.asList(JsonUtils.jsonToObj(getOption().getVariableValue("invPks"), Long[].class));
        for (DynamicObject bill : dataEntities) {
            bill.getDynamicObjectCollection("inventry").removeIf(row -> invPks.contains(row.getLong("invid")));
        }
    }
}
