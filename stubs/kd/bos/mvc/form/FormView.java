// Stand-in of the platform: an open form. It runs the plug-ins' events as the platform would and records
// what the user would see (tips, messages, shown forms, confirm boxes, enable and visible states), so runs
// and tests can read it and answer in the user's place.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;

public class FormView implements IFormView {
    protected final FormShowParameter parameter;
    protected final MainEntityType type;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected FormDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private final Map<String, Boolean> enables = new HashMap<>();
    private final Map<String, Boolean> visibles = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private String confirmMessage;
    private ConfirmCallBackListener confirmListener;

    protected FormView(FormShowParameter parameter, String entityName) {
        this.parameter = parameter;
        this.type = EntityMetadataCache.getDataEntityType(entityName);
    }

    /**
     * Opens a form: a BillShowParameter with a pk opens that stored bill, otherwise a new one is created.
     * Without an app id the form belongs to the app its form id's prefix names.
     */
    public static FormView open(FormShowParameter parameter, AbstractFormPlugin... plugins) {
        int prefix = parameter.getFormId().indexOf('_');
        if (parameter.getAppId() == null && prefix > 0) {
            parameter.setAppId(parameter.getFormId().substring(0, prefix));
        }
        FormView view = new FormView(parameter, parameter.getFormId());
        view.start(plugins);
        return view;
    }

    public static FormView openBill(String formId, Object pk, AbstractFormPlugin... plugins) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return open(parameter, plugins);
    }

    protected void start(AbstractFormPlugin... plugins) {
        this.plugins.addAll(Arrays.asList(plugins));
        this.plugins.forEach(p -> p.setView(this));
        model = new FormDataModel(type, e -> this.plugins.forEach(p -> p.propertyChanged(e)));
        EventObject e = new EventObject(this);
        this.plugins.forEach(p -> p.registerListener(e));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk == null || DataStore.toLong(pk) == 0) {
            model.createNewData();
            this.plugins.forEach(p -> p.afterCreateNewData(e));
        } else {
            model.load(pk);
        }
        bind();
    }

    /** Binds the data; the approval record controls of a stored bill get its approval records. */
    protected void bind() {
        Object pk = model.getDataEntity().getPkValue();
        if (DataStore.toLong(pk) != 0) {
            type.getControls().forEach((key, kind) -> {
                if ("ApprovalRecord".equals(kind)) {
                    this.<ApprovalRecord>getControl(key).setArData(WorkflowServiceHelper.getApprovalRecords(String.valueOf(pk)));
                }
            });
        }
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getEntityId() {
        return type.getName();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    protected Control createControl(String key) {
        String kind = type.getControls().get(key);
        DynamicProperty p = type.findProperty(key);
        if (kind == null && p != null) {
            kind = "entry".equals(p.getKind()) ? "EntryGrid" : p.getRefEntity() != null ? "BasedataEdit" : "FieldEdit";
        }
        switch (kind == null ? "" : kind) {
            case "EntryGrid": return new EntryGrid(key, this);
            case "CardEntry": return new CardEntry(key, this);
            case "BasedataEdit": return new BasedataEdit(key, this);
            case "FieldEdit": return new FieldEdit(key, this);
            case "SplitContainer": return new SplitContainer(key, this);
            case "ApprovalRecord": return new ApprovalRecord(key, this);
            case "HistogramChart": return new HistogramChart(key, this);
            case "Label": return new Label(key, this);
            case "BillList": return new BillList(key, this);
            default: return new Control(key, this);
        }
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

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    /**
     * The tip is only appended to the list getTips returns, where the platform would show it to
     * the user.
     */
    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showMessage(String message) {
        // The message is only recorded for getMessages: no box appears and nothing waits for the
        // user to close it.
        messages.add(message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // No form opens and none of its plug-ins run. The parameter is only recorded, and its
        // close callback fires only when closeForm is called with it.
        shownForms.add(parameter);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // Only one confirm box is kept, so a second call before answerConfirm replaces the first
        // message and listener, and the first callback is never raised. The platform shows the box
        // and calls back when the user answers; here answerConfirm gives that answer.
        confirmMessage = message;
        confirmListener = listener;
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // The states are only stored for getVisible and getEnable, and a later call for the same
        // key overwrites them; nothing on screen changes.
        for (String key : keys) {
            visibles.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enables.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            // A row's state is stored under the key joined to the row by "#". So setEnable(false,
            // 2, "qty") is read back by getEnable("qty", 2) and kept apart from the whole field's
            // state under "qty".
            enables.put(key + "#" + rowIndex, enable);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    /** Runs an operation: beforeDoOperation, then unless cancelled the operation and afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        operations.add(operateKey);
        FormOperate operate = new FormOperate(operateKey, selectedData());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        new ArrayList<>(plugins).forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return new OperationResult(false);
        }
        // No validation runs before the effect, while the platform's operations check the bill
        // first. A key that perform does not know changes nothing, yet the result below still
        // reports success.
        perform(operateKey);
        OperationResult result = new OperationResult(true);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        new ArrayList<>(plugins).forEach(p -> p.afterDoOperation(after));
        return result;
    }

    protected ListSelectedRowCollection selectedData() {
        return new ListSelectedRowCollection();
    }

    /**
     * What the platform's operation does: save stores the bill, the status operations set billstatus and save,
     * an operation declared as "DeleteEntry entry" deletes the selected rows of that entry, one declared as
     * "NewEntry entry" adds a focused row to it, one declared as "OpPlugin class" runs that class.
     */
    protected void perform(String operateKey) {
        String control = type.getControls().get(operateKey);
        if (control != null && control.startsWith("DeleteEntry ")) {
            EntryGrid grid = getControl(control.substring("DeleteEntry ".length()));
            model.deleteEntryRows(grid.getKey(), grid.getSelectRows());
            grid.selectRows();
            return;
        }
        if (control != null && control.startsWith("NewEntry ")) {
            model.createNewEntryRow(control.substring("NewEntry ".length()));
            return;
        }
        if (runOpPlugin(operateKey)) {
            return;
        }
        DynamicObject bill = model.getDataEntity();
        String status = statusAfter(operateKey);
        if (status != null) {
            bill.set("billstatus", status);
        }
        if (status != null || "save".equals(operateKey)) {
            DataStore.save(bill);
            model.setDataChanged(false);
        } else if ("refresh".equals(operateKey) && DataStore.toLong(bill.getPkValue()) != 0) {
            model.reload();
            bind();
        }
    }

    /** Runs the operation plug-in declared for the key on the operation's bills and saves those it changed; false when none is declared. */
    protected boolean runOpPlugin(String operateKey) {
        String control = type.getControls().get(operateKey);
        if (control == null || !control.startsWith("OpPlugin ")) {
            return false;
        }
        try {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class
                    .forName(control.substring("OpPlugin ".length())).getDeclaredConstructor().newInstance();
            plugin.execute(operateKey, operationBills()).forEach(DataStore::save);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** The bills an operation acts on: the form's bill. */
    protected DynamicObject[] operationBills() {
        return new DynamicObject[]{model.getDataEntity()};
    }

    protected static String statusAfter(String operateKey) {
        switch (operateKey) {
            // No check is made on the bill's current status. So audit on a bill still at A sets C
            // and saves it, where the platform refuses to audit a bill that was not submitted.
            case "submit": return "B";
            case "unsubmit":
            case "unaudit": return "A";
            case "audit": return "C";
            default: return null;
        }
    }

    /** Opens a basedata field's picker: the records it offers, or null when a plug-in cancelled it. */
    public List<DynamicObject> openF7(String field, int row) {
        DynamicProperty p = type.findProperty(field);
        if (row >= 0 && p.getOwner() != type) {
            model.setEntryCurrentRowIndex(p.getOwner().getName(), row);
        }
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(p.getRefEntity());
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(p, row, list);
        BasedataEdit edit = getControl(field);
        for (BeforeF7SelectListener listener : edit.getF7Listeners()) {
            listener.beforeF7Select(evt);
        }
        // No picker is shown and nothing is chosen. Whatever the listeners leave in the parameter,
        // the caller gets every record that passes its filters, multiSelect is not consulted, and
        // the field is not set.
        return evt.isCancel() ? null : listRecords(list);
    }

    /** The records a list form or picker shows: its entity's records that pass its list filters. */
    public static List<DynamicObject> listRecords(ListShowParameter list) {
        String entity = list.getBillFormId();
        if (!EntityMetadataCache.exists(entity) && entity.endsWith("f7")) {
            entity = entity.substring(0, entity.length() - 2);
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        filters.add(list.getListFilterParameter().getFilter());
        return DataStore.query(EntityMetadataCache.getDataEntityType(entity), filters.toArray(new QFilter[0]), null);
    }

    /** Views the detail of a basedata field's value: the listeners may replace the default bill view. */
    public void viewDetail(String field, int row) {
        DynamicObject value = (DynamicObject) model.getValue(field, row);
        BeforeF7ViewDetailEvent evt = new BeforeF7ViewDetailEvent(value == null ? null : value.getPkValue());
        BasedataEdit edit = getControl(field);
        for (BeforeF7ViewDetailListener listener : edit.getDetailListeners()) {
            listener.beforeF7ViewDetail(evt);
        }
        if (!evt.isCancel() && value != null) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(type.findProperty(field).getRefEntity());
            bill.setPkId(value.getPkValue());
            bill.setStatus(OperationStatus.VIEW);
            // The bill form is only recorded among the shown forms, like any showForm call here.
            showForm(bill);
        }
    }

    public void clickHyperLink(String field, int row) {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(field, row);
        plugins.stream().filter(p -> p instanceof HyperLinkClickListener)
                .forEach(p -> ((HyperLinkClickListener) p).hyperLinkClick(evt));
    }

    /** Answers the open confirm box, which tells the plug-in named in its listener. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        confirmMessage = null;
        confirmListener = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(listener.getCallBackId(), result));
    }

    /** Closes a shown form with return data, which tells the plug-in named in its close callback. */
    public void closeForm(FormShowParameter shown, Object returnData) {
        shownForms.remove(shown);
        CloseCallBack callBack = shown.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData));
        }
    }

    /** Closes this form; true when the platform would then ask whether to save changed data. */
    public boolean close() {
        // Nothing is closed and no save prompt appears: the view stays usable, and the return
        // value only tells whether the platform would ask.
        BeforeClosedEvent e = new BeforeClosedEvent();
        plugins.forEach(p -> p.beforeClosed(e));
        return model.getDataChanged();
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public FormShowParameter getLastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    public List<String> getOperations() {
        return operations;
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    public Boolean getEnable(String key) {
        return enables.get(key);
    }

    public Boolean getEnable(String key, int row) {
        return enables.get(key + "#" + row);
    }

    public Boolean getVisible(String key) {
        return visibles.get(key);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }
}
