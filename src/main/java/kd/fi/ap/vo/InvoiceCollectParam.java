/*
 * Carries what the invoice-cloud page hands back when it closes: the form to fill, the callback's
 * action id, and the returned invoices. An ICollectInvoiceService reads the form and data from
 * here.
 */
package kd.fi.ap.vo;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 发票采集参数：发票云页面关闭时返回的发票
 */
public class InvoiceCollectParam {

    private String actionId;

    private IFormView formView;

    /**
     * {"invoices": [{发票字段: 值}, ...]}
     */
    private Map<String, List<Map<String, String>>> returnData;

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public Map<String, List<Map<String, String>>> getReturnData() {
        return returnData;
    }

    public void setReturnData(Map<String, List<Map<String, String>>> returnData) {
        this.returnData = returnData;
    }
}
