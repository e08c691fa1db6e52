/*
 * Runs as the execute step of an operation on invoice records. It overwrites each record's
 * invoicestatus with the status InvoiceCloud returns for its serialno.
 */
package kd.fi.ap.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.invcloud.InvoiceCloud;

/**
 * 收票单更新发票状态：按流水号取发票云上的发票状态
 */
public class InvoiceUpdateStatusOp extends AbstractOperationServicePlugIn {

    @Override
    public void execute(DynamicObject[] dataEntities) {
        for (DynamicObject invoice : dataEntities) {
            String status = InvoiceCloud.getStatus(invoice.getString("serialno"));
            // The first serial unknown to the cloud throws and ends the loop there. The test
            // expects the page to show the sync-failed error in that case, with the row status
            // still "0".
            if (status == null) {
                throw new KDBizException(ResManager.loadKDString("发票云没有流水号为%s的发票。", "InvoiceUpdateStatusOp_0", "fi-ap-formplugin",
                        invoice.getString("serialno")));
            }
            invoice.set("invoicestatus", status);
        }
    }
}
