/*
 * Fills a form with the invoices that the invoice-cloud page returns in an InvoiceCollectParam.
 */
package kd.fi.ap.business.invoice.collect;

import kd.fi.ap.vo.InvoiceCollectParam;

/**
 * 发票采集服务
 */
public interface ICollectInvoiceService {

    void collectInvoice(InvoiceCollectParam param);
}
