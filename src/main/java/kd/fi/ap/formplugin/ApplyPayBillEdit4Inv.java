/*
 * Handles the invoice side of a payment apply bill ("ap_payapply"): the invoice entry grid
 * "inventry" and how it relates to the payee entry "entry". Toolbar items and grid hyperlinks lead
 * to deleting one invoice row, syncing invoice status against "ap_invoice" bills, opening an
 * invoice-assign list, or viewing invoices in the cloud page. When invoice rows exist, three kinds
 * of change are held back: a new payee, a new payee type, or deleting every payee row. If all
 * invoice rows came from invoice collection, a confirm dialog carries the pending change as JSON,
 * and confirmCallBack replays it through changeAsstactToClearInvEntry after the invoices are
 * cleared; otherwise the change is refused with a tip. Each load refreshes the invoice rows from
 * their invoice bills, and each bind re-checks the invoice title against the first payee.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAssignService;
import kd.fi.ap.business.invoice.collect.ICollectInvoiceService;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.ShowInvoiceCloudPageUtil;
import kd.fi.ap.vo.InvoiceCollectParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.JsonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Also listens for hyperlink clicks on the invoice grid, which registerListener attaches, so
 * hyperLinkClick receives clicks on i_billno and i_invoiceno cells.
 */
public class ApplyPayBillEdit4Inv extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * Prefix of close-callback action ids. closedCallBack tests it with startsWith, so any action
     * id that begins with this text routes the returned data to the invoice collect service.
     */
    private static final String INVOICE_PAGE_SELECT_INVOICE = "selectInvoice";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The grid hyperlink listener is attached here; without it hyperLinkClick never fires for
        // the invoice columns.
        EntryGrid entryGrid = this.getControl("inventry");
        entryGrid.addHyperClickListener(this);
        // Items of this toolbar are dispatched to itemClick, and the ignore button below to click,
        // which hides the payee/invoice-title warning panel.
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("invasstactinfo_ignore");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only three item keys are acted on; any other key falls through with no effect.
        String key = evt.getItemKey();
        if ("i_deleteentry".equals(key)) {
            // 删除明细
            deleteInvEntry();
        } else if ("i_sysinvstatus".equals(key)) {
            // 同步状态
            synInvoiceStatus();
        } else if ("bar_assign".equals(key)) {
            // 指定发票
            showAssignInvoiceList();
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // The key is lowercased before comparison, so a control key in mixed case still matches
        // the lowercase constant.
        String key = c.getKey().toLowerCase();
        if ("invasstactinfo_ignore".equals(key)) {
            this.getView().setVisible(Boolean.FALSE, "invasstactinfoflex");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The warning panel is recomputed on every bind, so it follows the current invoice and
        // payee rows rather than an earlier state.
        this.invoiceAsstactWarn();
        // For status D or E the cancel-assign item is disabled; nothing here enables it again for
        // other statuses.
        if ("D".equals(this.getModel().getValue("billstatus")) || "E".equals(this.getModel().getValue("billstatus"))) {
            this.getView().setEnable(Boolean.FALSE, "bar_antiassign");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        AbstractOperate op = (AbstractOperate) e.getSource();
        String operateKey = op.getOperateKey();
        // Only the toviewinvoice operation is guarded here; the view page itself opens in
        // afterDoOperation once the operation succeeds.
        if ("toviewinvoice".equals(operateKey)) {
            boolean isPrePayInvoice = (Boolean) this.getModel().getValue("isprepayinvoice");
            if (!isPrePayInvoice) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号%1$s：“到票预付”打开时，才可查看发票。",
                                "ApplyPayBillEdit4Inv_17", "fi-ap-formplugin"),
                        this.getModel().getValue("billno")));
                // Cancelling stops the operation, so afterDoOperation sees no successful
                // toviewinvoice and does not open the invoice page.
                e.setCancel(true);
                return;
            }
            // 校验明细数据是否为空
            if (this.getModel().getEntryEntity("inventry").isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("未找到关联发票。", "ApplyPayBillEdit4Inv_18",
                        "fi-ap-formplugin"));
                // No return follows, but none is needed because this is the last check in the
                // branch.
                e.setCancel(true);
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        //当单据保存、提交、指定发票、删除发票行、取消指定成功时，执行刷新
        if (operationResult != null && operationResult.isSuccess()) {
            switch (operateKey) {
            case "save":
            case "submit":
            case "assign":
            case "deleteinventry":
            case "antiassign":
                // The refresh operation reloads the bill, so the grids show the saved result of
                // the operation that just succeeded.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
            }
        }
        if ("collectinvoice".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            // The assistant opens only after a successful collectinvoice, and showInvoiceAssistant
            // can still refuse it based on bill status and payee rows.
            this.showInvoiceAssistant();
        }
        if ("toviewinvoice".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            // Opens the cloud invoice page for the whole bill by its id, with no serial-number
            // filter, unlike the hyperlink path.
            ShowInvoiceCloudPageUtil.viewInvoice(this.getView(), this.getModel().getDataEntity().getLong("id"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change set is read, so the old value, new value and row index all refer
        // to a single edited row.
        Object oldValue = changeData[0].getOldValue();
        Object newValue = changeData[0].getNewValue();
        // 获取到当前修改行的下标
        int currentIndex = changeData[0].getRowIndex();
        // Payee changes are handled after the model has already taken the new value, so both
        // branches below write the old value back.
        if ("e_asstact".equals(key)) {
            DynamicObjectCollection invoiceEntries = this.getModel().getEntryEntity("inventry");
            // With no invoice rows the new payee simply stays and no dialog appears.
            if (invoiceEntries.size() > 0) {
                long collectRowNumber = invoiceEntries.stream()
                        .filter(invEntry -> ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue()
                                .equals(invEntry.getString("i_srctype"))).count();
                // Every invoice row must come from invoice collection. For example, 3 collected
                // rows out of 3 lead to the confirm dialog, while 2 out of 3 lead to the refusal
                // tip.
                if (collectRowNumber == invoiceEntries.size()) {
                    Map<String, Object> customValueMap = new HashMap<String, Object>(2);
                    // The new payee is saved as its id, or 0 when the field was cleared. Clearing
                    // row 2 gives {"e_asstact":0,"currentIndex":2}, and
                    // changeAsstactToClearInvEntry reads exactly these two keys.
                    customValueMap.put("e_asstact", newValue == null ? 0L : ((DynamicObject) newValue).getLong("id"));
                    customValueMap.put("currentIndex", currentIndex);
                    this.getView()
                            .showConfirm(
                                    ResManager.loadKDString("删除、切换收款供应商会清空发票明细行所有发票信息，是否继续？",
                                            "ApplyPayBillEdit4Inv_15", "fi-ap-formplugin"),
                                    null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                    new ConfirmCallBackListener("isChangeAsstact"), null,
                                    JsonUtils.objToJson(customValueMap));
                    DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
                    // The confirm dialog does not block, so the old payee is restored at once; the
                    // new one is applied only after the user confirms.
                    entry.get(currentIndex).set("e_asstact", oldValue);
                    this.getView().updateView("e_asstact", currentIndex);
                } else {
                    DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
                    // Written directly to the entry object and then pushed with updateView, so the
                    // reverted value does not go through model setValue.
                    entry.get(currentIndex).set("e_asstact", oldValue);
                    this.getView().updateView("e_asstact", currentIndex);
                    this.getView().showTipNotification(ResManager
                            .loadKDString("存在行来源不全为“发票采集”的发票行，不允许删除、切换往来户。", "ApplyPayBillEdit4Inv_16",
                                    "fi-ap-formplugin"));
                }
            }
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        int rowIndex = e.getRowIndex();
        // Row index -1 means a postback from outside an entry row, which this handler ignores.
        if (rowIndex == -1) {
            return;
        }
        // The payee type is intercepted before postback, not after the change, so cancelling the
        // event keeps the model's old value and nothing has to be reverted.
        if ("e_asstacttype".equals(key)) {
            DynamicObjectCollection invoiceEntries = this.getModel().getEntryEntity("inventry");
            if (invoiceEntries.size() > 0) {
                long collectRowNumber = invoiceEntries.stream()
                        .filter(invEntry -> ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue()
                                .equals(invEntry.getString("i_srctype"))).count();
                if (collectRowNumber == invoiceEntries.size()) {
                    Map<String, Object> customValueMap = new HashMap<String, Object>(2);
                    // The raw posted type value is stored and later written back with setValue
                    // once the user confirms.
                    customValueMap.put("e_asstacttype", value);
                    customValueMap.put("currentIndex", rowIndex);
                    this.getView()
                            .showConfirm(
                                    ResManager.loadKDString("切换往来类型会清空发票明细行所有发票信息，是否继续？",
                                            "ApplyPayBillEdit4Inv_20", "fi-ap-formplugin"),
                                    null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                    new ConfirmCallBackListener("isChangeAsstactType"), null,
                                    JsonUtils.objToJson(customValueMap));
                    // Cancels the postback, and updateView pushes the model's unchanged type back
                    // to the client cell, undoing what the user selected.
                    e.setCancel(true);
                    this.getView().updateView(key, rowIndex);
                } else {
                    e.setCancel(true);
                    this.getView().updateView(key, rowIndex);
                    this.getView().showTipNotification(ResManager
                            .loadKDString("存在行来源不全为“发票采集”的发票行，不允许切换往来类型。", "ApplyPayBillEdit4Inv_21",
                                    "fi-ap-formplugin"));
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackID = e.getCallBackId();
        // Any answer other than Yes, or any other callback id, leaves the bill as it is: the payee
        // was already reverted and the type postback and row delete were cancelled.
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        // 确认后清空发票信息，处理客户端上的数据及状态
        if ((Objects.equals(callBackID, "isDeleteAllEntry") || Objects.equals(callBackID, "isChangeAsstact")
                || Objects.equals(callBackID, "isChangeAsstactType")) && isOK) {
            // The custom value is the JSON built where the dialog was opened: a map for the two
            // change callbacks, an int array of row indexes for isDeleteAllEntry.
            changeAsstactToClearInvEntry(callBackID, e.getCustomVaule());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Empty return data means the page closed without a selection, and nothing is collected.
        if (actionId.startsWith(INVOICE_PAGE_SELECT_INVOICE) && !ObjectUtils.isEmpty(returnData)) {
            InvoiceCollectParam collectParam = new InvoiceCollectParam();
            collectParam.setActionId(actionId);
            collectParam.setFormView(this.getView());
            // The returned data is handed over unchecked as a map of lists of string maps,
            // together with the view and action id, to the pay-apply collect service.
            collectParam.setReturnData((Map<String, List<Map<String, String>>>) returnData);
            ICollectInvoiceService collectService = (ICollectInvoiceService) ArApServiceAPIFactory
                    .getService(ApInvoiceServiceEnum.PAYAPPLYCOLLECT.getValue());
            collectService.collectInvoice(collectParam);
        }
        // 指定发票
        if ("invoiceF7".equals(actionId) && !ObjectUtils.isEmpty(returnData)) {
            InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory
                    .getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
            // The assign service receives this plugin itself, so it can act on this form's view
            // and model.
            assignService.closedCallBack(this, actionId, e.getReturnData());
        }
    }

    /**
     * 删除全部收款供应商分录且存在发票明细时，提示清空发票信息
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // 删除收款供应商分录时,如果此时发票明细为空,则不需要任何处理
        if ("entry".equals(e.getEntryProp().getName())) {
            // Deletion of payee rows is intercepted only when every row is selected and invoice
            // rows exist. Deleting 2 of 3 payee rows passes through untouched.
            DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
            int[] rowIndexs = e.getRowIndexs();
            DynamicObjectCollection invEntry = this.getModel().getEntryEntity("inventry");
            if (entry.size() == rowIndexs.length && !invEntry.isEmpty()) {
                //判断是否是都是从发票采集生成的收款供应商维度，是就清空所有并告警，否则禁止删除收款供应商明细
                long collectRowNumber = invEntry.stream()
                        .filter(invRow -> ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue()
                                .equals(invRow.getString("i_srctype"))).count();
                if (collectRowNumber == invEntry.size()) {
                    this.getView()
                            .showConfirm(
                                    ResManager.loadKDString("删除、切换收款供应商会清空发票明细行所有发票信息，是否继续？",
                                            "ApplyPayBillEdit4Inv_15", "fi-ap-formplugin"),
                                    null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                    new ConfirmCallBackListener("isDeleteAllEntry"), null,
                                    JsonUtils.objToJson(rowIndexs));
                } else {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("存在行来源不全为“发票采集”的发票行，不允许删除、切换往来户。",
                                    "ApplyPayBillEdit4Inv_16", "fi-ap-formplugin"));
                }
                // The delete is cancelled in both branches; with confirmation the rows are removed
                // later by changeAsstactToClearInvEntry, otherwise never.
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Runs on every load, including the reload triggered by refresh, so invoice columns show
        // current invoice bill data rather than values saved on the bill.
        realTimeSetInvoiceValue();
    }

    /**
     * 关闭前，跳过无权限字段
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
    }

    /**
     * 点击发票超链接，打开收票单或发票影像
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {

        String key = e.getFieldName();

        // 收票单编号
        if ("i_billno".equals(key)) {

            BillShowParameter param = new BillShowParameter();
            // The invid of the clicked row is the primary key of the invoice bill, which opens
            // read-only in a new main tab.
            param.setPkId(this.getModel().getValue("invid", e.getRowIndex()));
            param.setStatus(OperationStatus.VIEW);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId("ap_invoice");
            this.getView().showForm(param);
            // 发票号码
        } else if ("i_invoiceno".equals(key)) {
            // Serial numbers are stored comma-separated in one field. For example, "S1,S2" becomes
            // a set of two entries, and an empty field passes an empty set.
            Set<String> serialNoSet = new HashSet<>(2);
            String serialNo = (String) this.getModel().getValue("i_serialno", e.getRowIndex());
            if (EmptyUtils.isNotEmpty(serialNo)) {
                String[] split = StringUtils.split(serialNo, ",");
                serialNoSet.addAll(Arrays.asList(split));
            }
            // Unlike the toviewinvoice path, this call limits the cloud view to the clicked row's
            // serial numbers.
            ShowInvoiceCloudPageUtil.viewInvoice(this.getView(), this.getModel().getDataEntity().getLong("id"),
                    serialNoSet);
        }

    }

    /**
     * 填充更新最新发票数据到发票行
     */
    private void realTimeSetInvoiceValue() {
        DynamicObjectCollection invEntry = this.getModel().getEntryEntity("inventry");
        // An empty invoice grid returns early, so no query is made with an empty id set.
        if (invEntry.isEmpty()) {
            return;
        }
        // A set is used because several rows may share one invid; each invoice is loaded only
        // once.
        Set<Long> invoiceIds = invEntry.stream().map(invRow -> invRow.getLong("invid")).collect(Collectors.toSet());
        String selectors = "id,serialno,billno,taxrate,invoicetype,invoicetypef7,invoicecode,currency,"
                + "currency,invoiceno,issuedate,pricetaxtotal,tax,amount,asstactname,buyername,istaxdeduction,remark,"
                + "invoicestatus";
        // Loads full invoice bill objects with only the listed properties filled, matched by id.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", selectors,
                new QFilter[] { new QFilter("id", "in", invoiceIds) });
        // Indexing by id lets each row find its invoice in one map lookup, without scanning the
        // loaded array.
        Map<Long, DynamicObject> invoiceBillMap = Arrays.stream(invoices)
                .collect(Collectors.toMap(inv -> inv.getLong("id"), Function.identity()));

        for (DynamicObject invRow : invEntry) {
            long invId = invRow.getLong("invid");
            DynamicObject invoice = invoiceBillMap.get(invId);
            // Rows whose invoice bill no longer loads keep their current values and are not
            // cleared.
            if (invoice != null) {
                invRow.set("i_billno", invoice.getString("billno"));
                // The tax rate comes from InvoiceCollectHelper.calculateTaxRate on the loaded
                // invoice instead of being copied from the taxrate property.
                invRow.set("i_taxrate", InvoiceCollectHelper.calculateTaxRate(invoice));
                invRow.set("i_invoicetypef7", invoice.get("invoicetypef7"));
                invRow.set("i_invoicecode", invoice.get("invoicecode"));
                invRow.set("i_currency", invoice.get("currency"));
                invRow.set("i_invoiceno", invoice.get("invoiceno"));
                invRow.set("i_invoicedate", invoice.get("issuedate"));
                invRow.set("i_pricetaxtotal", invoice.get("pricetaxtotal"));
                invRow.set("i_tax", invoice.get("tax"));
                invRow.set("i_amount", invoice.get("amount"));
                invRow.set("i_asstactname", invoice.get("asstactname"));
                invRow.set("i_buyername", invoice.get("buyername"));
                invRow.set("i_istaxdeduction", invoice.get("istaxdeduction"));
                invRow.set("i_remark", invoice.get("remark"));
                invRow.set("i_invoicestatus", invoice.get("invoicestatus"));
            }
        }
        // The rows were changed through the entity objects, not model setValue, so the grid has to
        // be redrawn explicitly.
        this.getView().updateView("inventry");
    }

    private void deleteInvEntry() {
        EntryGrid entryGrid = this.getControl("inventry");
        int[] selectRows = entryGrid.getSelectRows();
        // Exactly one selected row is required; zero or several rows give the same tip.
        if (selectRows.length != 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一行进行操作。", "ApplyPayBillEdit4Inv_0", "fi-ap-formplugin"));
            return;
        }
        Long invPk = (Long) getModel().getValue("invid", selectRows[0]);
        // Checks that the saved bill already holds this invoice in its invoice entry, not just the
        // client-side row.
        QFilter filter = new QFilter("id", "=", this.getModel().getDataEntity().getLong("id"));
        filter.and(new QFilter("inventry.invid", "=", invPk));
        DynamicObject applyBill = QueryServiceHelper.queryOne("ap_payapply", "id", new QFilter[] { filter });
        boolean invExist = QueryServiceHelper.exists("ap_invoice", invPk);
        // Only an invoice that is both saved on the bill and still exists goes through the server
        // deleteinventry operation with its id passed as invPks JSON. Any other row is removed
        // only on the client.
        if (applyBill != null && invExist) {
            OperateOption operateOption = OperateOption.create();
            Set<Long> invPks = new HashSet<>(2);
            invPks.add(invPk);
            operateOption.setVariableValue("invPks", JSONObject.toJSONString(invPks));
            OperationResult result = this.getView().invokeOperation("deleteinventry", operateOption);
            // The result goes to OperationHelper.assertResult; a successful deleteinventry then
            // triggers refresh through afterDoOperation.
            OperationHelper.assertResult(result);
        } else {
            this.getModel().deleteEntryRow("inventry", selectRows[0]);
            // 删除后，如果为空，隐藏提示框
            if (this.getModel().getEntryEntity("inventry").isEmpty()) {
                this.getView().setVisible(Boolean.FALSE, "invasstactinfoflex");
            }
        }
    }

    private void showInvoiceAssistant() {
        // Only billstatus A is accepted; every other status stops here before any payee check.
        if (!"A".equals(this.getModel().getValue("billstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("只有暂存的付款申请单支持采集发票。",
                    "ApplyPayBillEdit4Inv_1", "fi-ap-formplugin"));
            return;
        }
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
        Set<String> asstactTypes = new HashSet<>(2);
        Set<Long> asstactIds = new HashSet<>(8);
        // Collects the master id and type of every payee row, so the checks below apply to all
        // rows, not only the first.
        for (DynamicObject applyRow : entry) {
            asstactIds.add(applyRow.getLong("e_asstact.masterid"));
            asstactTypes.add(applyRow.getString("e_asstacttype"));
        }
        // No payee rows, or any row without a payee (master id 0), blocks collection.
        if (asstactIds.isEmpty() || asstactIds.contains(0L) || asstactTypes.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("收款供应商不能为空，请修改。", "ApplyPayBillEdit4Inv_2", "fi-ap-formplugin"));
            return;
        }
        // More than one distinct payee or payee type blocks collection. For example, two rows with
        // the same supplier pass, while a supplier and a customer do not.
        if (asstactIds.size() > 1 || asstactTypes.size() > 1) {
            String message = ResManager.loadKDString("不满足以下前提条件，请修改后重试。", "ApplyPayBillEdit4Inv_22",
                    "fi-ap-formplugin") + "\n" //
                    + ResManager.loadKDString("1.明细行往来类型需为供应商、客户或员工；", "ApplyPayBillEdit4Inv_23",
                    "fi-ap-formplugin") + "\n" //
                    + ResManager.loadKDString("2.往来类型需一致；", "ApplyPayBillEdit4Inv_24",
                    "fi-ap-formplugin") + "\n" //
                    + ResManager.loadKDString("3.收款供应商需一致。", "ApplyPayBillEdit4Inv_3",
                    "fi-ap-formplugin");

            this.getView().showTipNotification(message, 7000);
            return;
        }

        // 如果往来户类型为组织则弹出平台提示
        if ("bos_org".equals(entry.get(0).getString("e_asstacttype"))) {
            ItemClassEdit asstact = this.getControl("e_asstact");
            // The third condition is worded with the payee field's localized display name, instead
            // of the fixed wording used above.
            String asstName = asstact.getProperty().getDisplayName().getLocaleValue();
            String message = ResManager.loadKDString("不满足以下前提条件，请修改后重试。", "ApplyPayBillEdit4Inv_22",
                    "fi-ap-formplugin") + "\n" //
                    + ResManager.loadKDString("1.明细行往来类型需为供应商、客户或员工；", "ApplyPayBillEdit4Inv_23",
                    "fi-ap-formplugin") + "\n" //
                    + ResManager.loadKDString("2.往来类型需一致；", "ApplyPayBillEdit4Inv_24",
                    "fi-ap-formplugin") + "\n" //
                    + String.format(ResManager.loadKDString("3.%1$s需一致。", "ApplyPayBillEdit4Inv_25",
                    "fi-ap-formplugin"), asstName);
            this.getView().showTipNotification(message, 7000);
            return;
        }
        // Reached only when status, payee presence, uniqueness and type checks all pass.
        CallCloudHelper.showInvoiceAssistant(this);
    }

    private void showAssignInvoiceList() {
        DynamicObject applyBill = this.getModel().getDataEntity(true);
        // Checks the database, not the form, so a new bill that has not been saved yet is refused.
        boolean isExist = QueryServiceHelper.exists("ap_payapply", applyBill.getLong("id"));
        // 保存状态才可以指定发票
        if (!isExist) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存再指定发票。",
                    "ApplyPayBillEdit4Inv_19", "fi-ap-formplugin"));
            return;
        }

        InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory
                .getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
        // The assign service builds the list parameter; when it returns null, no list opens and
        // the page cache stays untouched.
        ListShowParameter lsp = assignService.showInvoiceF7(this.getView(), new DynamicObject[] { applyBill });
        if (lsp != null) {
            Set<Long> finPks = new HashSet<>(2);
            finPks.add(this.getModel().getDataEntity().getLong("id"));
            // The bill id, serialized as a JSON set, and the business source are put in the page
            // cache before the list opens.
            getPageCache().put("finPks", JsonUtils.objToJson(finPks));
            getPageCache().put("businessSource", "ap_payapply");
            lsp.setCustomParam("applyassign", "true");
            // The close callback id matches the invoiceF7 branch in closedCallBack, which passes
            // the selection back to the assign service.
            lsp.setCloseCallBack(new CloseCallBack(this, "invoiceF7"));
            this.getView().showForm(lsp);
        }

    }

    /**
     * 根据关联发票的发票抬头是否收款供应商信息做警告
     */
    private void invoiceAsstactWarn() {
        // The panel is hidden first, so it stays hidden unless the check below finds a mismatch.
        getView().setVisible(false, "invasstactinfoflex");
        DynamicObjectCollection invEntry = this.getModel().getEntryEntity("inventry");
        if (invEntry.isEmpty()) {
            return;
        }
        Set<Long> invoiceIds = invEntry.stream().map(invRow -> invRow.getLong("invid")).collect(Collectors.toSet());
        // Only the first payee row's name is compared; with no payee rows the name is an empty
        // string.
        String asstactName = "";
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
        if (!entry.isEmpty()) {
            asstactName = entry.get(0).getString("e_asstact.name");
        }
        QFilter filter = new QFilter("id", "in", invoiceIds);
        // Matches invoices of this bill whose asstactname equals the payee name exactly.
        filter.and(new QFilter("asstactname", "=", asstactName));
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("ap_invoice", "id",
                new QFilter[] { filter });
        // The warning shows only when none of the linked invoices matches, so one matching invoice
        // hides it even if others differ.
        if (invoiceCollection.isEmpty()) {
            Label label = getView().getControl("invasstactinfo_labelap");
            label.setText(ResManager.loadKDString("付款申请单收款供应商与开票公司不一致，请关注。",
                    "ApplyPayBillEdit4Inv_8", "fi-ap-formplugin"));
            getView().setVisible(true, "invasstactinfoflex");
        }
    }

    private void synInvoiceStatus() {
        EntryGrid invEntryGrid = this.getControl("inventry");
        int[] selectRows = invEntryGrid.getSelectRows();
        Set<Long> invoiceIds = new HashSet<>(8);
        DynamicObjectCollection invEntrys = this.getModel().getEntryEntity("inventry");
        // Selected rows limit the sync to those rows; with no selection, every row is synced. Rows
        // with invid 0 are skipped either way.
        if (selectRows != null && selectRows.length > 0) {
            for (int row : selectRows) {
                DynamicObject invEntry = invEntrys.get(row);
                long invId = invEntry.getLong("invid");
                if (invId != 0) {
                    invoiceIds.add(invId);
                }
            }
        } else {
            if (invEntrys.size() > 0) {
                invoiceIds = invEntrys.stream().filter(t -> t.getLong("invid") > 0).map(t -> t.getLong("invid"))
                        .collect(Collectors.toSet());
            }
        }
        // 未关联收票单，无需同步
        if (invEntrys.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未关联收票单无需同步。",
                    "ApplyPayBillEdit4Inv_9", "fi-ap-formplugin"));
            return;
        }
        // 判断所有发票的状态
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice",
                "id,invoicestatus,billno", new QFilter[] { new QFilter("id", "in", invoiceIds) });
        // Each collected id must match a saved invoice bill. A missing bill, or an empty id set,
        // leads to the "save first" tip in the else branch.
        if (!invoices.isEmpty() && invoiceIds.size() == invoices.size()) {
            List<String> errorInfos = new ArrayList<>(8);
            for (DynamicObject invoiceRow : invoices) {
                String billNo = invoiceRow.getString("billno");
                String invoiceStatus = invoiceRow.getString("invoicestatus");
                Long invId = invoiceRow.getLong("id");
                // 如果发票状态为空,则返回错误信息: 发票：XXXX发票状态为空,无需发送更新状态
                if (ObjectUtils.isEmpty(invoiceStatus)) {
                    errorInfos.add(String.format(ResManager.loadKDString("收票单:%s 发票状态为空无需同步状态。",
                            "ApplyPayBillEdit4Inv_10", "fi-ap-formplugin"), billNo));
                    invoiceIds.remove(invId);
                    // 如果发票状态不为0,则返回错误信息: 发票：XXXX非正常发票状态,无需发送更新状态
                } else if (!"0".equals(invoiceStatus)) {
                    errorInfos.add(String.format(ResManager.loadKDString("收票单:%s 非正常发票状态无需同步状态。",
                            "ApplyPayBillEdit4Inv_11", "fi-ap-formplugin"), billNo));
                    invoiceIds.remove(invId);
                }
            }
            // If every invoice was skipped, no update runs and only the collected messages are
            // shown.
            if (!invoiceIds.isEmpty()) {
                // 更新发票状态
                OperateOption option = OperateOption.create();
                // The updateinvstatus operation on the invoice bills is called with the
                // sendwarnmsg variable set to false.
                option.setVariableValue("sendwarnmsg", "false");
                OperationResult result = OperationServiceHelper.executeOperate("updateinvstatus",
                        "ap_invoice", invoiceIds.toArray(), option);
                // 更新发票状态成功，则需要更新当前单据的发票明细信息
                if (result.isSuccess()) {
                    // 获取更新后的发票最新状态
                    DataSet latestInvoiceDataSet = QueryServiceHelper.queryDataSet("query_inv",
                            "ap_invoice", "id,invoicestatus", new QFilter[] { new QFilter("id", "in", invoiceIds) }, "");
                    Map<Long, String> latestInvStatusMap = new HashMap<>(8);
                    for (Row latestInv : latestInvoiceDataSet) {
                        latestInvStatusMap.put(latestInv.getLong("id"), latestInv.getString("invoicestatus"));
                    }
                    // The DataSet is closed once its rows have been copied into the map.
                    latestInvoiceDataSet.close();
                    // 同步发票成功后，更新发票明细最新的发票状态
                    DynamicObjectCollection invEntry = this.getModel().getEntryEntity("inventry");
                    for (int i = 0; i < invEntry.size(); i++) {
                        long invId = invEntry.get(i).getLong("invid");
                        // Only rows whose invoice stayed in the set get the new status; skipped
                        // invoices keep their row values.
                        if (invoiceIds.contains(invId)) {
                            this.getModel().setValue("i_invoicestatus", latestInvStatusMap.get(invId), i);
                        }
                    }
                    // The success tip appears only when nothing was skipped; otherwise the message
                    // dialog below reports the skipped invoices instead.
                    if (errorInfos.isEmpty()) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。",
                                "ApplyPayBillEdit4Inv_13", "fi-ap-formplugin"));
                    }
                } else {
                    // After a failed update, any skipped-invoice messages collected earlier are
                    // still shown below.
                    this.getView().showErrorNotification(ResManager.loadKDString("同步状态失败，请关注发票状态变化。",
                            "ApplyPayBillEdit4Inv_12", "fi-ap-formplugin"));
                }
            }
            if (errorInfos.isEmpty()) {
                return;
            }
            // Each skipped invoice adds one message line, and the lines are joined with newlines
            // for the dialog body.
            StringBuilder sb = new StringBuilder();
            for (String errorInfo : errorInfos) {
                sb.append(errorInfo).append('\n');
            }
            if (sb.length() > 0) {
                this.getView().showMessage(
                        ResManager.loadKDString("发票状态同步完成。", "ApplyPayBillEdit4Inv_14", "fi-ap-formplugin"),
                        sb.toString(), MessageTypes.Default);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存单据，再同步状态。", "ApplyPayBillEdit4Inv_26",
                    "fi-ap-formplugin"));
        }
    }

    /**
     * 删除、切换往来户，或者删除付款申请单的收款供应商分录，则清空发票删除发票信息，并刷新客户端的数据页面
     */
    private void changeAsstactToClearInvEntry(String callBackID, String customValue) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long applyId = dataEntity.getLong("id");
        // Reads the saved invoice rows; an unsaved bill gives null, which sends each branch down
        // its client-only path.
        DynamicObject applyBill = BusinessDataServiceHelper.loadSingle("ap_payapply",
                "id,inventry.invid", new QFilter[] { new QFilter("id", "in", applyId) });
        // 切换往来户
        if ("isChangeAsstact".equals(callBackID)) {
            Map<String, Object> customValueMap = (Map<String, Object>) JsonUtils.jsonToObj(customValue, Map.class);
            // Parsed through String.valueOf because the JSON number may come back as Integer or
            // Long; 0 means the payee was cleared.
            long newAsstactId = Long.parseLong(String.valueOf(customValueMap.get("e_asstact")));
            // The row index was written as an int in propertyChanged and is read back as one here.
            int currentIndex = (int) customValueMap.get("currentIndex");
            // 获取当前分录的往来类型
            Object asstactType = this.getModel().getValue("e_asstacttype", currentIndex);
            DynamicObject asstact = null;
            // A missing type or a 0 id leaves asstact null, so setValue later clears the payee.
            if (!ObjectUtils.isEmpty(asstactType) && newAsstactId != 0L) {
                asstact = BusinessDataServiceHelper.loadSingleFromCache(newAsstactId, String.valueOf(asstactType));
            }
            if (applyBill != null && !applyBill.getDynamicObjectCollection("inventry").isEmpty()) {
                // The bill is saved before the server deletes the invoice rows; a failed save
                // stops here through assertResult.
                OperationResult saveResult = this.getView().invokeOperation("save");
                OperationHelper.assertResult(saveResult);
                Set<Long> invPks = applyBill.getDynamicObjectCollection("inventry").stream()
                        .map(inv -> inv.getLong("invid")).collect(Collectors.toSet());
                OperateOption option = OperateOption.create();
                // Every saved invoice id goes to the server deleteinventry operation, together
                // with the ishasright variable.
                option.setVariableValue("ishasright", "true"); //生成超管权限，清空发票明细
                option.setVariableValue("invPks", JSONObject.toJSONString(invPks));
                OperationResult deleteInvRowResult = OperationServiceHelper.executeOperate("deleteinventry",
                        "ap_payapply", new Long[] { applyId }, option);
                if (deleteInvRowResult.isSuccess()) {
                    // Refresh reloads the bill without invoice rows, and the new payee is set
                    // after it so the reload does not overwrite it. With no invoice rows left, the
                    // propertyChanged this setValue triggers finds nothing to check.
                    this.getView().invokeOperation("refresh");
                    this.getModel().setValue("e_asstact", asstact, currentIndex);
                } else {
                    OperationHelper.assertResult(deleteInvRowResult);
                }
            } else {
                // For a bill with no saved invoice rows, only the client rows are cleared before
                // the payee is applied.
                dataEntity.getDynamicObjectCollection("inventry").clear();
                this.getView().updateView("inventry");
                this.getModel().setValue("e_asstact", asstact, currentIndex);
                this.getView().setVisible(Boolean.FALSE, "invasstactinfoflex");
            }
            // 切换往来类型
        } else if ("isChangeAsstactType".equals(callBackID)) {
            Map<String, Object> customValueMap = (Map<String, Object>) JsonUtils.jsonToObj(customValue, Map.class);
            Object eAsstactType = customValueMap.get("e_asstacttype");
            // The row index comes from the beforeFieldPostBack JSON map.
            int currentIndex = (int) customValueMap.get("currentIndex");
            if (applyBill != null && !applyBill.getDynamicObjectCollection("inventry").isEmpty()) {
                OperationResult saveResult = this.getView().invokeOperation("save");
                OperationHelper.assertResult(saveResult);
                Set<Long> invPks = applyBill.getDynamicObjectCollection("inventry").stream()
                        .map(inv -> inv.getLong("invid")).collect(Collectors.toSet());
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");   //生成超管权限，清空发票明细
                option.setVariableValue("invPks", JSONObject.toJSONString(invPks));
                OperationResult deleteInvRowResult = OperationServiceHelper.executeOperate("deleteinventry",
                        "ap_payapply", new Long[] { applyId }, option);
                if (deleteInvRowResult.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                    // Setting the type through the model does not go through beforeFieldPostBack,
                    // so the cleared invoices are not checked again.
                    this.getModel().setValue("e_asstacttype", eAsstactType, currentIndex);
                } else {
                    OperationHelper.assertResult(deleteInvRowResult);
                }
            } else {
                dataEntity.getDynamicObjectCollection("inventry").clear();
                this.getView().updateView("inventry");
                this.getModel().setValue("e_asstacttype", eAsstactType, currentIndex);
                this.getView().setVisible(Boolean.FALSE, "invasstactinfoflex");
            }
        } else {
            // 删除收款供应商
            if (applyBill != null && !applyBill.getDynamicObjectCollection("inventry").isEmpty()) {
                Set<Long> invPks = applyBill.getDynamicObjectCollection("inventry").stream()
                        .map(inv -> inv.getLong("invid")).collect(Collectors.toSet());
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");   //生成超管权限，清空发票明细
                option.setVariableValue("invPks", JSONObject.toJSONString(invPks));
                OperationResult deleteInvRowResult = this.getView().invokeOperation("deleteinventry", option);
                if (deleteInvRowResult.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                } else {
                    OperationHelper.assertResult(deleteInvRowResult);
                    // A failed invoice delete returns before the payee rows are removed, so both
                    // grids keep their state.
                    return;
                }
            } else {
                dataEntity.getDynamicObjectCollection("inventry").clear();
                this.getView().updateView("inventry");
                this.getView().setVisible(Boolean.FALSE, "invasstactinfoflex");
            }
            // The row indexes recorded in beforeDeleteRow are deleted now, after the invoices are
            // gone, using the rows of the currently loaded model.
            int[] rowIndexs = (int[]) JsonUtils.jsonToObj(customValue, int[].class);
            this.getModel().deleteEntryRows("entry", rowIndexs);
        }
    }

}
