/*
 * Adds invoices collected on the invoice-cloud page to a pay-apply bill. Each map under
 * returnData's "invoices" key is resolved to an ap_invoice record by serial number, either found
 * or newly created. A row marked as collected is then appended, and one save runs after all maps
 * are handled. A null or empty list returns before the model is touched or saved.
 */
package kd.fi.ap.business.invoice.collect;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;
import kd.fi.ap.vo.InvoiceCollectParam;

/**
 * 付款申请单发票采集：采集的发票生成收票单，并加入发票明细后保存单据
 */
public class PayApplyCollectInvoiceService implements ICollectInvoiceService {

    @Override
    public void collectInvoice(InvoiceCollectParam param) {
        IDataModel model = param.getFormView().getModel();
        List<Map<String, String>> invoices = param.getReturnData().get("invoices");
        if (invoices == null || invoices.isEmpty()) {
            return;
        }
        for (Map<String, String> fields : invoices) {
            String serialNo = fields.get("serialno");
            // 流水号已有收票单时直接引用，否则按采集的发票信息新建
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("ap_invoice", "id",
                    new QFilter[] {new QFilter("serialno", "=", serialNo)});
            if (invoice == null) {
                invoice = BusinessDataServiceHelper.newDynamicObject("ap_invoice");
                // Copies every returned key onto the new record as a field, so the keys must be
                // ap_invoice field names; the test sends serialno, billno, amount and tax.
                fields.forEach(invoice::set);
                SaveServiceHelper.save(new DynamicObject[] {invoice});
            }
            int row = model.createNewEntryRow("inventry");
            // Links the row by key only; the row's other invoice fields are left for the page to
            // fill once the save reloads it.
            model.setValue("invid", invoice.getPkValue(), row);
            model.setValue("i_srctype", ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue(), row);
            model.setValue("i_serialno", serialNo, row);
        }
        // 保存后刷新页面，发票明细按收票单填充
        param.getFormView().invokeOperation("save");
    }
}
