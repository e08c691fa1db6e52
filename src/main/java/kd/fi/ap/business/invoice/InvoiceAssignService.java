/*
 * Backs the assign-invoice action on bills with an invoice entry. showInvoiceF7 builds a
 * multi-select ap_invoice list limited to the bills' payees, excluding invoices already linked.
 * closedCallBack then appends the chosen invoices to the open bill and runs the assign operation.
 * closedCallBack only acts when the page cache holds, under finPks, a JSON array of ids that
 * includes the model's bill id, so the caller must store it before the list closes.
 */
package kd.fi.ap.business.invoice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.AbstractFormPlugIn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;
import kd.fi.arapcommon.util.JsonUtils;

/**
 * 指定发票：从收款供应商的收票单中选择，加入单据的发票明细
 */
public class InvoiceAssignService {

    /**
     * 收票单多选列表：只列出单据收款供应商的、尚未加入单据的收票单；没有收款供应商时提示并返回 null
     */
    public ListShowParameter showInvoiceF7(IFormView view, DynamicObject[] bills) {
        // Ids are gathered across every bill passed in, so the list covers the union of their
        // payees.
        Set<Object> asstactIds = new HashSet<>(8);
        Set<Long> invoiceIds = new HashSet<>(8);
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                DynamicObject asstact = row.getDynamicObject("e_asstact");
                // Payee rows with an empty e_asstact add nothing. If every row is empty, the tip
                // below is shown instead of a list.
                if (asstact != null) {
                    asstactIds.add(asstact.getPkValue());
                }
            }
            // These are the invoices already linked, which the list leaves out through the "not
            // in" filter.
            for (DynamicObject row : bill.getDynamicObjectCollection("inventry")) {
                invoiceIds.add(row.getLong("invid"));
            }
        }
        if (asstactIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请先录入收款供应商，再指定发票。", "InvoiceAssignService_0", "fi-ap-formplugin"));
            return null;
        }
        // The second argument requests multi-select; the test asserts isMultiSelect on the list
        // returned here.
        ListShowParameter lsp = ShowFormHelper.createShowListForm("ap_invoice", true, 2);
        lsp.getListFilterParameter().setFilter(new QFilter("asstact", "in", asstactIds).and(new QFilter("id", "not in", invoiceIds)));
        return lsp;
    }

    /**
     * 选中的收票单加入页面缓存 finPks 所指单据的发票明细，再执行指定发票（保存）
     */
    public void closedCallBack(AbstractFormPlugIn plugin, String actionId, Object returnData) {
        IDataModel model = plugin.getModel();
        Long[] finPks = JsonUtils.jsonToObj(plugin.getPageCache().get("finPks"), Long[].class);
        // A callback for a bill that is not among the cached finPks returns without touching the
        // model.
        if (!Arrays.asList(finPks).contains(model.getDataEntity().getLong("id"))) {
            return;
        }
        for (ListSelectedRow selected : (ListSelectedRowCollection) returnData) {
            // Only serialno is loaded, and it is copied into the new row's i_serialno.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingleFromCache(selected.getPrimaryKeyValue(), "ap_invoice", "serialno");
            int row = model.createNewEntryRow("inventry");
            model.setValue("invid", selected.getPrimaryKeyValue(), row);
            // Marks each appended row as assigned ("2"), unlike rows that come from collection.
            model.setValue("i_srctype", ApplyInvSrcTypeEnum.ASSIGN.getValue(), row);
            model.setValue("i_serialno", invoice.getString("serialno"), row);
        }
        // The tests show that after this operation the chosen invoices are saved on the bill and
        // their rows are filled.
        plugin.getView().invokeOperation("assign");
    }
}
