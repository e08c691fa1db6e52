// Stand-in for the host platform's form engine: one page of a form, with its model, the plug-ins its metadata names,
// its controls, page cache and what it shows. It fires the host's events in the host's order, to the listeners that
// registered for them. The driver methods (open, clickItem, click, ...) stand in for a person's clicks.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeF7SelectEvent;
import kd.bos.form.control.events.BeforeF7SelectListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugIn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plug-ins load by reflection in the order the metadata lists them, and fire calls them in that
 * order. Each driver method wraps its work in run, so a KDBizException ends the whole action as
 * one "error: " entry in messages. Controls are built on first request, from the kind the metadata
 * gives the key, and then cached, so listeners that a plug-in adds in registerListener are found
 * again by the driver methods. Notifications, confirms and shown forms are only recorded for a
 * caller to read. showConfirm keeps just the latest listener and custom value for answerConfirm.
 */
public class FormView implements IFormView {

    private final MainEntityType type;
    private final FormModel model;
    private final List<AbstractFormPlugIn> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private ConfirmCallBackListener confirmListener;
    private String confirmValue;
    private int depth;

    private FormView(MainEntityType type) {
        this.type = type;
        this.model = new FormModel(this, type);
    }

    /** Opens the form: a null pk gives new data, else the stored bill. */
    public static FormView open(String formId, Object pk) {
        FormView view = new FormView(EntityMetadataCache.getDataEntityType(formId));
        for (String plugin : view.type.getPlugins()) {
            try {
                AbstractFormPlugIn instance = (AbstractFormPlugIn) Class.forName(plugin).newInstance();
                instance.setView(view);
                view.plugins.add(instance);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + plugin + " cannot load", e);
            }
        }
        view.run(() -> {
            EventObject event = new EventObject(view);
            view.fire(p -> p.registerListener(event));
            if (pk == null) {
                view.model.createNewData();
                view.fire(p -> p.afterCreateNewData(event));
            } else {
                view.model.load(pk);
                view.fire(p -> p.afterLoadData(event));
            }
            view.fire(p -> p.afterBindData(event));
        });
        return view;
    }

    void fire(Consumer<AbstractFormPlugIn> event) {
        plugins.forEach(event);
    }

    private void run(Runnable action) {
        run(() -> {
            action.run();
            return null;
        });
    }

    /** A KDBizException out of a handler shows as an error, as the host shows it, and ends the person's action. */
    private <T> T run(Supplier<T> action) {
        depth++;
        try {
            return action.get();
        } catch (KDBizException e) {
            // When a handler calls back into the page, for example an itemClick handler under
            // clickItem that calls invokeOperation, the inner run is at depth 2 and rethrows. The
            // outer run then records one message, and the rest of the handler does not run.
            if (depth > 1) {
                throw e;
            }
            messages.add("error: " + e.getMessage());
            return null;
        } finally {
            depth--;
        }
    }

    // ---- the driver: a person's actions

    /** Clicks an item of a toolbar that the metadata lists. */
    public void clickItem(String itemKey) {
        String toolbar = type.getControls().entrySet().stream()
                .filter(c -> c.getValue() instanceof List && ((List<?>) c.getValue()).contains(itemKey))
                .map(Map.Entry::getKey).findFirst().orElseThrow(() -> new IllegalArgumentException("no toolbar item " + itemKey));
        Control bar = getControl(toolbar);
        run(() -> bar.getListeners("itemClick").forEach(l -> ((AbstractFormPlugIn) l).itemClick(new ItemClickEvent(bar, itemKey))));
    }

    public void click(String key) {
        Control control = getControl(key);
        run(() -> control.getListeners("click").forEach(l -> ((AbstractFormPlugIn) l).click(new EventObject(control))));
    }

    public void hyperLinkClick(String fieldKey, int row) {
        EntryGrid grid = getControl(type.getField(fieldKey).getEntry());
        run(() -> grid.getListeners("hyperLink")
                .forEach(l -> ((HyperLinkClickListener) l).hyperLinkClick(new HyperLinkClickEvent(grid, fieldKey, row))));
    }

    public void rowClick(String entryKey, int row) {
        EntryGrid grid = getControl(entryKey);
        run(() -> {
            model.setEntryCurrentRowIndex(entryKey, row);
            grid.getListeners("rowClick").forEach(l -> ((RowClickEventListener) l).entryRowClick(new RowClickEvent(grid, row)));
        });
    }

    public void selectRows(String entryKey, int... rows) {
        ((EntryGrid) getControl(entryKey)).selectRows(rows);
    }

    /** A value the person entered: beforeFieldPostBack, then the model takes it unless cancelled. */
    public void postBack(String fieldKey, Object value, int row) {
        Control control = getControl(fieldKey);
        run(() -> {
            BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(control, value, row);
            fire(p -> p.beforeFieldPostBack(event));
            if (!event.isCancel()) {
                model.setValue(fieldKey, value, row);
            }
        });
    }

    /** Opens a basedata field's list: its F7 listeners, then the list shows. */
    public ListShowParameter openF7(String fieldKey, int row) {
        BasedataEdit edit = getControl(fieldKey);
        ListShowParameter list = ShowFormHelper.createShowListForm(edit.getProperty().getBaseEntity(model.record(fieldKey, row)), false, 0);
        list.setF7Target(fieldKey, row);
        run(() -> edit.getListeners("f7").forEach(l -> ((BeforeF7SelectListener) l).beforeF7Select(new BeforeF7SelectEvent(edit, list))));
        showForm(list);
        return list;
    }

    /** Chooses records in the last shown list, among those its filter lets through. */
    public void chooseInList(Object... pks) {
        ListShowParameter list = (ListShowParameter) shownForms.get(shownForms.size() - 1);
        List<String> wanted = Arrays.stream(pks).map(QFilter::text).collect(Collectors.toList());
        List<DynamicObject> chosen = MemoryStore.find(list.getBillFormId(), new QFilter[] {list.getListFilterParameter().getFilter()})
                .stream().filter(r -> wanted.contains(QFilter.text(r.getPkValue()))).collect(Collectors.toList());
        if (list.getF7Field() != null) {
            if (!chosen.isEmpty()) {
                run(() -> model.setValue(list.getF7Field(), chosen.get(0), list.getF7Row()));
            }
            return;
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        chosen.forEach(r -> rows.add(new ListSelectedRow(r.getPkValue(), r.getString("name"))));
        closeShownForm(rows);
    }

    /** The last shown form closes, returning the data to its CloseCallBack. */
    public void closeShownForm(Object returnData) {
        CloseCallBack callBack = shownForms.get(shownForms.size() - 1).getCloseCallBack();
        if (callBack == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
        run(() -> plugins.stream().filter(p -> p == callBack.getPlugin() || p.getPluginName().equals(callBack.getPlugin()))
                .forEach(p -> p.closedCallBack(event)));
    }

    /** Answers the last confirm. */
    public void answerConfirm(MessageBoxResult result) {
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, confirmListener.getCallBackId(), result, confirmValue);
        confirmListener = null;
        run(() -> fire(p -> p.confirmCallBack(event)));
    }

    public BeforeClosedEvent close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        run(() -> fire(p -> p.beforeClosed(event)));
        return event;
    }

    public List<String> getMessages() {
        return messages;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    // ---- what plug-ins ask of the page

    @Override
    public String getFormId() {
        return type.getName();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    /** One control per key, of the kind the metadata gives the key. */
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            Control control = newControl(k);
            control.setKey(k);
            return control;
        });
    }

    private Control newControl(String key) {
        if (type.getEntry(key) != null) {
            return new EntryGrid();
        }
        FieldProp field = type.getField(key);
        if (field == null) {
            return "label".equals(type.getControl(key)) ? new Label() : new Control();
        }
        FieldEdit edit;
        switch (field.getType()) {
        case "basedata":
            edit = new BasedataEdit();
            break;
        case "itemclass":
            edit = new ItemClassEdit();
            break;
        case "combo":
        case "mulcombo":
            edit = new ComboEdit();
            break;
        case "text":
            edit = new TextEdit();
            break;
        default:
            edit = new FieldEdit();
        }
        edit.setProperty(field);
        return edit;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enabled.put(key, enable);
        }
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add("message: " + message + (detail == null ? "" : "\n" + detail));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        messages.add("confirm: " + message);
        confirmListener = listener;
        confirmValue = customValue;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    /** The stand-in has no client to push values to: the page shows the model as it is. */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    /**
     * beforeDoOperation (cancellable), the operation the metadata declares, then afterDoOperation with its result.
     * Built-in kinds: save, submit, refresh, newentry:&lt;entry&gt;, donothing; any other kind is an operation plug-in
     * that runs on the stored bill.
     */
    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        String kind = type.getOperation(operationKey);
        if (kind == null) {
            throw new IllegalArgumentException(type.getName() + " has no operation " + operationKey);
        }
        OperationResult failed = new OperationResult();
        failed.setSuccess(false);
        OperationResult done = run(() -> {
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new AbstractOperate(operationKey));
            fire(p -> p.beforeDoOperation(before));
            if (before.isCancel()) {
                return failed;
            }
            OperationResult result = new OperationResult();
            if ("save".equals(kind) || "submit".equals(kind)) {
                if ("submit".equals(kind)) {
                    model.getDataEntity().set("billstatus", "B");
                }
                SaveServiceHelper.save(new DynamicObject[] {model.getDataEntity()});
            } else if ("refresh".equals(kind)) {
                model.reload();
                EventObject event = new EventObject(this);
                fire(p -> p.afterLoadData(event));
                fire(p -> p.afterBindData(event));
            } else if (kind.startsWith("newentry:")) {
                model.createNewEntryRow(kind.substring("newentry:".length()));
            } else if (!"donothing".equals(kind)) {
                result = OperationServiceHelper.executeOperate(operationKey, type.getName(),
                        new Object[] {model.getDataEntity().getPkValue()}, option);
                if (!result.isSuccess()) {
                    showErrorNotification(result.getMessage());
                }
            }
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, operationKey, result);
            fire(p -> p.afterDoOperation(after));
            return result;
        });
        // A null here means the outermost run caught a KDBizException, so the caller gets the
        // unsuccessful result. A nested call has already rethrown before this line.
        return done == null ? failed : done;
    }
}
