// Stand-in of the platform: an open bill list. setFilter runs before the rows are listed; operations act
// on the selected rows' bills, and an operation plug-in declared for the key runs on them.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ControlFilters;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView {
    private final ControlFilters controlFilters = new ControlFilters();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<DynamicObject> rows = new ArrayList<>();

    private ListView(ListShowParameter parameter) {
        super(parameter, parameter.getBillFormId());
    }

    public static ListView open(ListShowParameter parameter, AbstractFormPlugin... plugins) {
        ListView view = new ListView(parameter);
        view.start(plugins);
        return view;
    }

    public static ListView open(String billFormId, AbstractFormPlugin... plugins) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        return open(parameter, plugins);
    }

    @Override
    protected void start(AbstractFormPlugin... plugins) {
        for (AbstractFormPlugin plugin : plugins) {
            this.plugins.add(plugin);
            plugin.setView(this);
        }
        java.util.EventObject e = new java.util.EventObject(this);
        this.plugins.forEach(p -> p.registerListener(e));
        refresh();
    }

    /** Lists the rows again: setFilter, then the records passing its filters, the main-org filter and the filter panel. */
    public void refresh() {
        long orgId = RequestContext.get().getOrgId();
        SetFilterEvent evt = new SetFilterEvent(orgId != 0 && type.getProperty("org") != null ? new QFilter("org", "=", orgId) : null);
        plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> ((AbstractListPlugin) p).setFilter(evt));
        List<QFilter> filters = new ArrayList<>(evt.getQFilters());
        filters.add(evt.getMainOrgQFilter());
        controlFilters.getFilters().forEach((field, values) -> {
            if (!values.isEmpty()) {
                filters.add(new QFilter(field, "in", values));
            }
        });
        rows = DataStore.query(type, filters.toArray(new QFilter[0]), evt.getOrderBy());
    }

    public List<DynamicObject> getListedRows() {
        return rows;
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void select(Object... pks) {
        selectedRows = ListSelectedRowCollection.of(pks);
    }

    /** Opens a listed bill, after beforeShowBill. */
    public BillShowParameter showBill(Object pk) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(pk);
        BeforeShowBillFormEvent evt = new BeforeShowBillFormEvent(bill);
        plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> ((AbstractListPlugin) p).beforeShowBill(evt));
        // As on a form, the bill is only recorded among the shown forms, so none of that bill's
        // plug-ins run.
        showForm(bill);
        return bill;
    }

    @Override
    protected Control createControl(String key) {
        return "billlistap".equals(key) ? new BillList(key, this) : super.createControl(key);
    }

    @Override
    protected ListSelectedRowCollection selectedData() {
        return selectedRows;
    }

    @Override
    protected void perform(String operateKey) {
        // Status operations set and save each selected bill directly, with no check of its current
        // status and no validation, unlike the platform's list operations. Save, and any other key
        // without a declared operation plug-in, does nothing here.
        String status = statusAfter(operateKey);
        if (status != null) {
            for (DynamicObject bill : operationBills()) {
                bill.set("billstatus", status);
                DataStore.save(bill);
            }
        } else if ("refresh".equals(operateKey)) {
            refresh();
        } else {
            runOpPlugin(operateKey);
        }
    }

    @Override
    protected DynamicObject[] operationBills() {
        return Arrays.stream(selectedRows.getPrimaryKeyValues()).map(pk -> DataStore.load(pk, type)).toArray(DynamicObject[]::new);
    }
}
