/*
 * Base form logic for contract settlement bills. It routes opening the contract picker to the
 * shared F7 hook, and it sends contract and period changes to overridable hooks. It rolls listing
 * amounts up in two stages: sumListModelAmount totals each card's listing rows into that card, and
 * sumHeadAmount then reads those card totals. For that reason, sumHeadAmount must run after the
 * card totals are current. Clicking a card makes it the current row, so the listing grid shows
 * that card's rows.
 */
package kd.pmgt.pmct.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.pmgt.pmct.business.helper.ContractSettleHelper;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

/**
 * 合同结算表单插件基类
 */
public abstract class AbstractContractSettleEditUI extends AbstractPmctBillPlugin implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Passing the plugin itself sends the contract picker's opening to beforeF7Select, which
        // the base class leaves empty for subclasses to override.
        BasedataEdit contract = this.getControl("contract");
        contract.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only contract and period changes reach the hooks; every other field is left to the
        // superclass.
        if ("contract".equals(propName)) {
            this.onChangeContract();
        } else if ("period".equals(propName)) {
            this.onPeriodChange();
        }
    }

    /**
     * Empty here; subclasses override it to react to a newly chosen contract.
     */
    public void onChangeContract() {
    }

    /**
     * Empty here; subclasses override it to react to a new period.
     */
    public void onPeriodChange() {
    }

    /**
     * 清单模型汇总本期清单金额
     */
    protected void sumListModelAmount() {
        IDataModel model = this.getModel();
        DynamicObjectCollection modelEntry = model.getEntryEntity("listmodelentry");
        // Init mode keeps these writes from triggering property-change handling, so the view is
        // refreshed by hand at the end.
        model.beginInit();
        for (int row = 0; row < modelEntry.size(); row++) {
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            BigDecimal ofTaxAmount = BigDecimal.ZERO;
            // Each card sums its own nested listing rows; a card with no rows gets zeros.
            for (DynamicObject listRow : modelEntry.get(row).getDynamicObjectCollection("listentry")) {
                amount = amount.add(listRow.getBigDecimal("thisamount"));
                tax = tax.add(listRow.getBigDecimal("thistax"));
                ofTaxAmount = ofTaxAmount.add(listRow.getBigDecimal("thisoftaxmount"));
            }
            model.setValue("modelamount", amount, row);
            model.setValue("modeltax", tax, row);
            model.setValue("modeloftaxamount", ofTaxAmount, row);
        }
        model.endInit();
        this.getView().updateView("listmodelentry");
    }

    /**
     * 单据头汇总：(+)清单计入、(0)清单不计入，结算金额为(+)减(-)；清单结算时带到预置结算款项
     */
    protected void sumHeadAmount() {
        IDataModel model = this.getModel();
        // In each array, index 0 is the amount, 1 the tax and 2 the amount with tax.
        BigDecimal[] cal = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        BigDecimal[] notCal = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        BigDecimal[] settle = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        for (DynamicObject card : model.getEntryEntity("listmodelentry")) {
            BigDecimal[] amounts = {card.getBigDecimal("modelamount"), card.getBigDecimal("modeltax"),
                    card.getBigDecimal("modeloftaxamount")};
            String cmpType = card.getString("cmptype");
            // Example: a (+) card of 200/26/226 and a (-) card of 50/6.5/56.5 give cal 200/26/226
            // and settle 150/19.5/169.5. A (0) card only adds to notCal, and any other type is
            // skipped.
            for (int i = 0; i < amounts.length; i++) {
                if ("(+)".equals(cmpType)) {
                    cal[i] = cal[i].add(amounts[i]);
                    settle[i] = settle[i].add(amounts[i]);
                } else if ("(-)".equals(cmpType)) {
                    settle[i] = settle[i].subtract(amounts[i]);
                } else if ("(0)".equals(cmpType)) {
                    notCal[i] = notCal[i].add(amounts[i]);
                }
            }
        }
        model.beginInit();
        model.setValue("sumcalofamt", cal[0]);
        model.setValue("sumcaltaxamt", cal[1]);
        model.setValue("sumamountfield_org_pro", cal[2]);
        model.setValue("sumnotcalofamt", notCal[0]);
        model.setValue("sumnotcaltaxamt", notCal[1]);
        model.setValue("sumnotcaloftaxamt_org_pro", notCal[2]);
        model.setValue("sumsettleofamt", settle[0]);
        model.setValue("sumsettletaxamt", settle[1]);
        model.setValue("sumsettleoftaxamt_org_pro", settle[2]);
        // Only bills settled on the listing copy the settlement totals, and only into rows whose
        // pay item is the preset settlement item; other rows keep their amounts.
        if ((Boolean) model.getValue("isonlist")) {
            int rowCount = model.getEntryRowCount("itementry");
            for (int row = 0; row < rowCount; row++) {
                DynamicObject payItem = (DynamicObject) model.getValue("payitem", row);
                if (payItem != null && ContractSettleHelper.SETTLE_PAY_ITEM_ID.equals(payItem.getString("id"))) {
                    model.setValue("amount", settle[0], row);
                    model.setValue("taxamt", settle[1], row);
                    model.setValue("oftaxamount", settle[2], row);
                }
            }
        }
        model.endInit();
        this.getView().updateView("itementry");
    }

    /**
     * 点击清单模型卡片时切换到该卡片的清单明细
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Clicks on any other entry are ignored.
        if ("listmodelentry".equals(((Control) evt.getSource()).getKey())) {
            this.getModel().setEntryCurrentRowIndex("listmodelentry", evt.getRow());
            // Refreshing listentry is what makes the grid show the newly current card's child
            // rows.
            this.getView().updateView("listentry");
        }
    }
}
