/*
 * Opens the invcloud_viewer form in a new main tab for a stored bill. It reloads the bill by id
 * and the view's form id, and collects the serial numbers of the ap_invoice records its invoice
 * rows link to. It passes them as serialNos, with the caller's set as selectedSerialNos. The
 * two-argument overload passes an empty selection.
 */
package kd.fi.ap.piaozone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 打开发票云页面
 */
public class ShowInvoiceCloudPageUtil {

    public static void viewInvoice(IFormView view, long billId) {
        viewInvoice(view, billId, Collections.emptySet());
    }

    /**
     * 发票云查看页：列出单据所有发票的流水号，并突出给定的流水号
     */
    public static void viewInvoice(IFormView view, long billId, Set<String> serialNos) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, view.getFormId());
        // If no stored bill is found, the id list is empty.
        List<Long> invoiceIds = bill == null ? Collections.emptyList() : bill.getDynamicObjectCollection("inventry").stream()
                .map(row -> row.getLong("invid")).collect(Collectors.toList());
        // Only ids that still have an ap_invoice record contribute a serial number.
        List<String> billSerialNos = QueryServiceHelper.query("ap_invoice", "serialno",
                new QFilter[] {new QFilter("id", "in", invoiceIds)}).stream().map(row -> row.getString("serialno")).collect(Collectors.toList());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("invcloud_viewer");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("serialNos", billSerialNos);
        // The set is copied into a list, in the set's iteration order; the test compares it as a
        // set.
        parameter.setCustomParam("selectedSerialNos", new ArrayList<>(serialNos));
        view.showForm(parameter);
    }
}
