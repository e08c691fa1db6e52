// Replacement for the AR/AP common module's CallCloudHelper: shows the invoice cloud's assistant page.
package kd.fi.arapcommon.invcloud;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugIn;

public class CallCloudHelper {

    /** The assistant page for the bill's payee; what the person picks there comes back to the plug-in. */
    public static void showInvoiceAssistant(AbstractFormPlugIn plugin) {
        DynamicObject payeeRow = plugin.getModel().getEntryEntity("entry").get(0);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("invcloud_assistant");
        parameter.setCustomParam("asstacttype", payeeRow.getString("e_asstacttype"));
        parameter.setCustomParam("asstact", payeeRow.getLong("e_asstact.masterid"));
        parameter.setCloseCallBack(new CloseCallBack(plugin, "selectInvoice_" + plugin.getView().getFormId()));
        plugin.getView().showForm(parameter);
    }
}
