// Replacement for the AR/AP common module's ApInvoiceServiceEnum: each value names its service's implementing class.
package kd.fi.arapcommon.enums;

public enum ApInvoiceServiceEnum {

    PAYAPPLYCOLLECT("kd.fi.ap.business.invoice.collect.PayApplyCollectInvoiceService"),
    ASSGININVOICE("kd.fi.ap.business.invoice.InvoiceAssignService");

    private final String value;

    ApInvoiceServiceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
