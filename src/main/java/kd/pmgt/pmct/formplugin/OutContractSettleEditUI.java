/*
 * Runs the edit form for settling an outgoing contract. It wires selection filters and detail-view
 * redirects onto the header and entry fields, and defaults the settlement period on new bills.
 * Whenever a listing field changes, it recomputes that line's quantity, untaxed amount, tax and
 * tax-inclusive amount. propertyChanged reads the header flags isenterqty and isadjustqty and
 * hands the change to one of three calculators. Each calculator checks the entry against the
 * remaining quantity or remaining settleable amount, writes the current-period values back between
 * beginInit and endInit, and then rolls totals up through the inherited sumListModelAmount and
 * sumHeadAmount. Choosing a contract rebuilds the payment item and listing model entries from that
 * contract and its type, and changing the period refills claim-sourced payment items from the
 * audited claim bill.
 */
package kd.pmgt.pmct.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.business.utils.ContractTypeUtils;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmbs.common.utils.EcPeriodUtils;
import kd.pmgt.pmct.business.helper.ContractSettleHelper;
import kd.pmgt.pmct.common.enums.ComputeSourceEnum;
import kd.pmgt.pmct.common.enums.PayItemTypeEnum;

/**
 * 支出合同结算-表单插件
 */
public class OutContractSettleEditUI extends AbstractContractSettleEditUI {

    private static final Log logger = LogFactory.getLog(OutContractSettleEditUI.class);

    @Override
    public void registerListener(EventObject e) {
        // The parent's listeners are registered first; everything added below routes to
        // entryRowClick and beforeF7Select in this class, or to the inline lambdas.
        super.registerListener(e);

        /**
         * 注册行点击事件-分录
         */
        CardEntry cardEntry = this.getView().getControl("listmodelentry");
        // A click on a card row of listmodelentry reaches entryRowClick, which here only delegates
        // to the parent.
        cardEntry.addRowClickListener(this);
        BasedataEdit outBudget = this.getControl("outbudget");
        // outbudget, paybudgetitem and detailbudgetitem share one branch of beforeF7Select, which
        // limits their choices to the header project's budgets; contpartb gets its own party
        // filter there.
        outBudget.addBeforeF7SelectListener(this);
        BasedataEdit contPartB = getControl("contpartb");
        contPartB.addBeforeF7SelectListener(this);

        BasedataEdit payBudgetItem = this.getView().getControl("paybudgetitem");
        payBudgetItem.addBeforeF7SelectListener(this);
        BasedataEdit detailBudgetItem = this.getControl("detailbudgetitem");
        detailBudgetItem.addBeforeF7SelectListener(this);
        // 查看详情时改为打开对应的详情页面
        BasedataEdit project = this.getView().getControl("project");
        // Cancelling the event suppresses the standard base-data detail view, so only the project
        // detail form built by ProjectHelper is opened for the clicked key.
        project.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
        });
        BasedataEdit contract = this.getView().getControl("contract");
        // Same redirect for the contract field, but it opens the pmct_outcontract bill detail
        // through DetailBillUtils for the selected key.
        contract.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(DetailBillUtils.viewDetail("pmct_outcontract", beforeF7ViewDetailEvent.getPkId()));
        });

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Pure delegation; the row-click behaviour for the listing cards lives entirely in the
        // parent class.
        super.entryRowClick(evt);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent initialises the new bill first, so the period defaults below overwrite
        // whatever it set for these three fields.
        super.afterCreateNewData(e);
        // 默认为当前起止日期
        DynamicObject period = EcPeriodUtils.getCurrentPeriod();
        // When no current period exists, period, begindate and enddate keep the values the parent
        // left; nothing is cleared.
        if (period != null) {
            this.getModel().setValue("period", period.getPkValue());//结算期间
            this.getModel().setValue("begindate", period.getDate("begindate"));//起始日期
            this.getModel().setValue("enddate", period.getDate("enddate"));//截止日期
        }
        // 隐藏汇总字段
        this.getView().setVisible(false, "sumamountfield_org_pro");
        this.getView().setVisible(false, "sumnotcaloftaxamt_org_pro");
        this.getView().setVisible(false, "sumsettleoftaxamt_org_pro");
        this.getView().setVisible(false, "sumcalofamt");
        this.getView().setVisible(false, "sumnotcalofamt");
        this.getView().setVisible(false, "sumsettleofamt");
        this.getView().setVisible(false, "sumcaltaxamt");
        this.getView().setVisible(false, "sumnotcaltaxamt");
        this.getView().setVisible(false, "sumsettletaxamt");
        this.getView().updateView("flexpanelap2");
        this.getView().updateView("flexpanelap21");
        this.getView().updateView("flexpanelap22");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Delegation only; operation checks and post-operation handling come from the parent.
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The parent handles the change first, so anything it writes is already in the model
        // before the quantity and amount logic below runs.
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first ChangeData entry is read, so a batch change is handled as if its first
        // row were the only one changed.
        Object propValue = valueSet[0].getNewValue();
        int curIndex = valueSet[0].getRowIndex();
        int parentRowIndex = valueSet[0].getParentRowIndex();
        Object oldValue = valueSet[0].getOldValue();
        DynamicObject parentRow = null;
        DynamicObject currentRow = null;

        // currentRow is resolved only when both indexes are non-negative: parentRowIndex picks the
        // listmodelentry card and curIndex the row in its nested listentry. For a header field it
        // stays null, and the calculators then skip all row work.
        if (parentRowIndex >= 0 && curIndex >= 0) {
            parentRow = this.getModel().getEntryRowEntity("listmodelentry", parentRowIndex);
            if (parentRow != null) {
                currentRow = parentRow.getDynamicObjectCollection("listentry").get(curIndex);
            }
        }
        switch(propName) {
            // With isenterqty on, quantity drives the amounts, so the adjust flag is locked;
            // turning isenterqty off unlocks it.
            case "isenterqty":
                boolean isEnterQty = (Boolean)propValue;
                /**根据是否录数量带出能否修改本期计量数量参数控制是否可录入*/
                this.getView().setEnable(!isEnterQty, new String[]{"isadjustqty"});
                break;
            case "isadjustqty":
                boolean isAdjustQty = (Boolean)propValue;
                boolean isEnterQty2 = (Boolean)this.getModel().getValue("isenterqty");
                /**
                 * 未勾选录数量时，根据能否修改本期计量数量决定录数量是否可编辑
                 */
                if (!isEnterQty2) {
                    if (isAdjustQty) {
                        this.getView().setEnable(false, new String[]{"isenterqty"});
                    } else {
                        this.getView().setEnable(true, new String[]{"isadjustqty"});
                        this.getView().setEnable(true, new String[]{"isenterqty"});
                    }
                }
                break;
        }
        // The calculator is chosen from the model's current flags rather than from the changed
        // value. For example, isenterqty true goes to setAmountIsEnterQty; isenterqty false with
        // isadjustqty false goes to setAmountNotAdjustQty; isenterqty false with isadjustqty true
        // goes to setAmountIsAdjustQty.
        boolean isEnterQtyFlag = (Boolean)this.getModel().getValue("isenterqty");
        boolean isAdjustQtyFlag = (Boolean)this.getModel().getValue("isadjustqty");
        if (isEnterQtyFlag) {
            setAmountIsEnterQty(propName, propValue, curIndex, parentRowIndex, currentRow, oldValue);
        } else {
            if (!isAdjustQtyFlag) {
                setAmountNotAdjustQty(propName, propValue, curIndex, parentRowIndex, currentRow, oldValue);
            } else {
                setAmountIsAdjustQty(propName, propValue, curIndex, parentRowIndex, currentRow, oldValue);
            }
        }
        // Refreshes the nested list after any calculator writes, including the early-return paths
        // that only restore an old value.
        this.getView().updateView("listentry");
    }

    /**
     * Quantity-driven mode. Editing thisqty derives the tax-inclusive amount as quantity times
     * curtaxprice and backs out the untaxed amount and tax. The other amount fields and listrate
     * convert between untaxed, tax and tax-inclusive using the row's rate percentage. Rejected
     * input is restored and returns before anything is written back or summed.
     */
    private void setAmountIsEnterQty(String propName, Object propValue, int curIndex, int parentRowIndex, DynamicObject currentRow, Object oldValue) {
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;//不含税金额（本币）
        BigDecimal tax = BigDecimal.ZERO;//税额
        BigDecimal ofTaxAmount = BigDecimal.ZERO;//含税金额

        BigDecimal preAmount = BigDecimal.ZERO;//期初累计完成金额（本币）
        BigDecimal taxRate = BigDecimal.ZERO;
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        // The currency's amtprecision sets the scale of the untaxed back-calculation in the
        // thisqty case; with no currency, scale 10 is used.
        int amtPrecision = currency == null ? 10 : currency.getInt("amtprecision");
        boolean amtChangeFlag = false;
        switch(propName) {
            case "thisqty":
                amtChangeFlag = true;
                qty = (BigDecimal)propValue;
                if (currentRow != null) {
                    BigDecimal totalQty = currentRow.getBigDecimal("totalqty");
                    BigDecimal preQty = currentRow.getBigDecimal("preqty");
                    preAmount = currentRow.getBigDecimal("preamout");
                    // balanceQty is what remains to measure. For example, totalqty 100 and preqty
                    // 70 give 30, so entering 35 is rejected unless the header contract has
                    // openedcontract set.
                    BigDecimal balanceQty = totalQty.subtract(preQty);
                    DynamicObject contract = (DynamicObject)this.getModel().getValue("contract");
                    boolean openedContract = contract.getBoolean("openedcontract");
                    if (qty.compareTo(balanceQty) > 0 && !openedContract) {
                        this.getView().showMessage(ResManager.loadKDStringExt("本期计量数量不能超过（总数量-期初累计计量数量）。", "OutContractSettleEditUI_7", "pmgt-pmct-formplugin", new Object[0]));
                        // Restores the previous quantity and stops, so lstqty, the amounts and the
                        // totals stay as they were.
                        this.getModel().setValue("thisqty", oldValue, curIndex, parentRowIndex);
                        return;
                    }
                    BigDecimal taxPrice = currentRow.getBigDecimal("curtaxprice");
                    //本期含税金额
                    BigDecimal thisOfTaxAmount = qty.multiply(taxPrice);
                    DynamicObject listingRef = currentRow.getDynamicObject("listing");
                    //本期清单可结算含税金额
                    BigDecimal balanceOfTaxAmount = taxPrice.multiply(balanceQty);
                    //支出合同结算-清单-合同清单金额汇总处理
                    if (listingRef != null) {
                        //获取合同清单金额
                        DynamicObject listing = BusinessDataServiceHelper.loadSingle(listingRef.getPkValue(), "pmct_contractlist");
                        if (listing != null) {
                            //清单累计结算含税金额
                            BigDecimal lstSettleOfTaxAmount = listing.getBigDecimal("lstsettleoftaxamount");
                            //清单含税总金额
                            BigDecimal listTotalOfTaxAmount = listing.getBigDecimal("lstoftaxamount");
                            if (listTotalOfTaxAmount != null && listTotalOfTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                                // For example, a listing total of 1000 with 800 already settled
                                // leaves 200, which replaces the price-based 300 even when it is
                                // smaller.
                                balanceOfTaxAmount = listTotalOfTaxAmount.subtract(lstSettleOfTaxAmount);
                            }
                        }
                    }

                    // Second limit, checked on the tax-inclusive value. For example, 25 × 10 = 250
                    // exceeds a remainder of 200, so the quantity is restored unless the contract
                    // is open.
                    if (thisOfTaxAmount.compareTo(balanceOfTaxAmount) > 0 && !openedContract) {
                        this.getView().showMessage(ResManager.loadKDStringExt("本期计量含税金额不能超过剩余可结算含税金额。", "OutContractSettleEditUI_2", "pmgt-pmct-formplugin", new Object[0]));
                        this.getModel().setValue("thisqty", oldValue, curIndex, parentRowIndex);
                        return;
                    }

                    // The cumulative quantity is the opening quantity plus this period's quantity,
                    // and is written before the amounts are derived.
                    this.getModel().setValue("lstqty", preQty.add(qty), curIndex, parentRowIndex);
                    //按含税单价计算金额
                    if (taxPrice.compareTo(BigDecimal.ZERO) != 0) {
                        DynamicObject rateObj = currentRow.getDynamicObject("listrate");
                        if (rateObj != null) {
                            taxRate = rateObj.getBigDecimal("taxrate");
                        }
                        if (taxRate != null) {
                            // The stored rate is a percentage, for example 13 becomes 0.13;
                            // dividing by 100 always terminates, so this unscaled divide cannot
                            // throw.
                            taxRate = taxRate.divide(BigDecimal.valueOf(100L));
                            ofTaxAmount = taxPrice.multiply(qty);
                            // Rounding is half-up. For example, 250 / 1.13 at precision 2
                            // gives 221.24, which leaves tax of 28.76.
                            amount = ofTaxAmount.divide(BigDecimal.ONE.add(taxRate), amtPrecision, RoundingMode.HALF_UP);
                            tax = ofTaxAmount.subtract(amount);
                        }

                    }
                    // The cumulative untaxed amount is the opening amount (preamout) plus this
                    // period's untaxed amount.
                    this.getModel().setValue("lstamount", preAmount.add(amount), curIndex, parentRowIndex);
                }
                break;
            // The untaxed amount is entered directly, with no limit check. For example, 1000 at
            // 13% gives 1130 tax-inclusive and 130 tax. A row without listrate keeps taxRate at
            // zero, so the tax-inclusive amount equals the untaxed amount.
            case "thisamount":
                amtChangeFlag = true;
                if (currentRow != null) {
                    BigDecimal thisAmount = (BigDecimal)propValue;
                    DynamicObject rateObj = currentRow.getDynamicObject("listrate");
                    if (rateObj != null) {
                        taxRate = rateObj.getBigDecimal("taxrate");
                    }
                    preAmount = currentRow.getBigDecimal("preamout");
                    // taxRate becomes null only when a rate object exists with no taxrate value;
                    // then the tax-inclusive amount and tax stay zero while the untaxed amount is
                    // still taken.
                    if (taxRate != null) {
                        taxRate = taxRate.divide(BigDecimal.valueOf(100L));
                        if (taxRate.compareTo(BigDecimal.ZERO) != 0) {
                            ofTaxAmount = thisAmount.multiply(BigDecimal.ONE.add(taxRate));
                            tax = ofTaxAmount.subtract(thisAmount);
                        } else {
                            ofTaxAmount = thisAmount;
                        }
                    }
                    amount = thisAmount;
                    this.getModel().setValue("lstamount", preAmount.add(amount), curIndex, parentRowIndex);
                }

                break;
            // Entering tax keeps the row's current tax-inclusive amount and derives the untaxed
            // amount as the difference; for example, 1130 − 120 = 1010. lstamount is set
            // afterwards by the shared write-back block.
            case "thistax":
                amtChangeFlag = true;
                if (currentRow != null) {
                    tax = (BigDecimal)propValue;
                    ofTaxAmount = currentRow.getBigDecimal("thisoftaxmount");
                    preAmount = currentRow.getBigDecimal("preamout");
                    amount = ofTaxAmount.subtract(tax);
                }
                break;
            // Back-calculates the untaxed amount from an entered tax-inclusive amount at a fixed
            // scale of 10, not the currency precision. For example, 1130 / 1.13 = 1000.0000000000,
            // which leaves tax of 0.
            case "thisoftaxmount":
                amtChangeFlag = true;
                if (currentRow != null) {
                    ofTaxAmount = (BigDecimal)propValue;
                    DynamicObject rateObj = currentRow.getDynamicObject("listrate");
                    if (rateObj != null) {
                        taxRate = rateObj.getBigDecimal("taxrate");
                    }
                    preAmount = currentRow.getBigDecimal("preamout");
                    if (taxRate != null) {
                        taxRate = taxRate.divide(BigDecimal.valueOf(100L));
                        if (taxRate.compareTo(BigDecimal.ZERO) != 0) {
                            amount = ofTaxAmount.divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP);
                            tax = ofTaxAmount.subtract(amount);
                        } else {
                            amount = ofTaxAmount;
                        }
                    }
                    this.getModel().setValue("lstamount", preAmount.add(amount), curIndex, parentRowIndex);
                }
                break;
            // A new rate is applied to the row's existing thisamount, so the untaxed amount is
            // kept while the tax-inclusive amount and tax move. For example, 1000 switched from
            // 13% to 9% becomes 1090 with tax 90. Clearing the rate leaves taxRate at zero.
            case "listrate":
                amtChangeFlag = true;
                if (currentRow != null) {
                    DynamicObject rateObj = (DynamicObject)propValue;
                    if (rateObj != null) {
                        taxRate = rateObj.getBigDecimal("taxrate");
                    }
                    BigDecimal thisAmount = currentRow.getBigDecimal("thisamount");
                    preAmount = currentRow.getBigDecimal("preamout");
                    if (taxRate != null) {
                        taxRate = taxRate.divide(BigDecimal.valueOf(100L));
                        if (taxRate.compareTo(BigDecimal.ZERO) != 0) {
                            ofTaxAmount = thisAmount.multiply(BigDecimal.ONE.add(taxRate));
                            tax = ofTaxAmount.subtract(thisAmount);
                        } else {
                            ofTaxAmount = thisAmount;
                        }
                    }
                    amount = thisAmount;
                    this.getModel().setValue("lstamount", preAmount.add(amount), curIndex, parentRowIndex);
                }
        }
        //回写本期金额并汇总
        if (amtChangeFlag) {
            // The three derived values are written between beginInit and endInit, so these writes
            // do not re-enter propertyChanged and recompute from each other. The explicit
            // updateView then pushes the values to the client.
            getModel().beginInit();
            getModel().setValue("thisamount", amount, curIndex, parentRowIndex);
            getModel().setValue("thisoftaxmount", ofTaxAmount, curIndex, parentRowIndex);
            getModel().setValue("thistax", tax, curIndex, parentRowIndex);
            getModel().endInit();
            getView().updateView("listentry");
            this.getModel().setValue("lstamount", preAmount.add(amount), curIndex);
            // Totals roll up in a fixed order: the listing model entry totals first, then the
            // header totals. After that, setEnableItementry refreshes what can be edited in the
            // payment item entry.
            this.sumListModelAmount();//汇总分录金额（按清单子项填写）
            this.sumHeadAmount();
            ContractSettleHelper.setEnableItementry(this.getView());
        }
    }


    /**
     * Amount-driven mode, used when neither flag is set. Editing thisqty only checks the remaining
     * amount, and neither change flag is raised, so nothing is written or summed. Editing
     * thisoftaxmount derives a quantity from the price, capped at the remaining quantity. The
     * other fields convert amounts as in the quantity-driven mode.
     */
    private void setAmountNotAdjustQty(String propName, Object propValue, int curIndex, int parentRowIndex, DynamicObject currentRow, Object oldValue) {
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;//不含税金额（本币）
        BigDecimal tax = BigDecimal.ZERO;//税额
        BigDecimal ofTaxAmount = BigDecimal.ZERO;//含税金额

        BigDecimal preAmount = BigDecimal.ZERO;//期初累计完成金额（本币）
        BigDecimal taxRate = BigDecimal.ZERO;
        boolean amtChangeFlag = false;
        boolean qtyChangeFlag = false;
        switch(propName) {
            case "thisqty":
                //数量变化只做校验，不改金额
                qty = (BigDecimal)propValue;
                if (currentRow != null) {
                    BigDecimal totalQty = currentRow.getBigDecimal("totalqty");
                    BigDecimal preQty = currentRow.getBigDecimal("preqty");
                    preAmount = currentRow.getBigDecimal("preamout");
                    BigDecimal balanceQty = totalQty.subtract(preQty);
                    DynamicObject contract = (DynamicObject)this.getModel().getValue("contract");
                    boolean openedContract = contract.getBoolean("openedcontract");
                    BigDecimal taxPrice = currentRow.getBigDecimal("curtaxprice");
                    //当前含税金额为空或为0时，按 数量*含税单价 计算
                    BigDecimal thisOfTaxAmount = currentRow.getBigDecimal("thisoftaxmount");
                    if (thisOfTaxAmount == null || thisOfTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
                         thisOfTaxAmount = qty.multiply(taxPrice);
                    }
                    DynamicObject listingRef = currentRow.getDynamicObject("listing");
                    //本期清单可结算含税金额
                    BigDecimal balanceOfTaxAmount = taxPrice.multiply(balanceQty);
                    //支出合同结算-清单-合同清单金额汇总处理
                    if (listingRef != null) {
                        //获取合同清单金额
                        DynamicObject listing = BusinessDataServiceHelper.loadSingle(listingRef.getPkValue(), "pmct_contractlist");
                        if (listing != null) {
                            //清单累计结算含税金额
                            BigDecimal lstSettleOfTaxAmount = listing.getBigDecimal("lstsettleoftaxamount");
                            //清单含税总金额
                            BigDecimal listTotalOfTaxAmount = listing.getBigDecimal("lstoftaxamount");
                            if (listTotalOfTaxAmount != null && listTotalOfTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                                balanceOfTaxAmount = listTotalOfTaxAmount.subtract(lstSettleOfTaxAmount);
                            }
                        }
                    }

                    // For example, an existing tax-inclusive amount of 500 against a remainder of
                    // 400 is rejected whatever quantity was typed, and thisqty reverts to its old
                    // value.
                    if (thisOfTaxAmount.compareTo(balanceOfTaxAmount) > 0 && !openedContract) {
                        this.getView().showMessage(ResManager.loadKDStringExt("本期计量含税金额不能超过剩余可结算含税金额。", "OutContractSettleEditUI_2", "pmgt-pmct-formplugin", new Object[0]));
                        this.getModel().setValue("thisqty", oldValue, curIndex, parentRowIndex);
                        return;
                    }
                }

                break;
            case "thisamount":
                amtChangeFlag = true;
                if (currentRow != null) {
                    BigDecimal thisAmount = (BigDecimal)propValue;
                    DynamicObject rateObj = currentRow.getDynamicObject("listrate");
                    if (rateObj != null) {
                        taxRate = rateObj.getBigDecimal("taxrate");
                    }
                    preAmount = currentRow.getBigDecimal("preamout");
                    if (taxRate != null) {
                        taxRate = taxRate.divide(BigDecimal.valueOf(100L));
                        if (taxRate.compareTo(BigDecimal.ZERO) != 0) {
                            ofTaxAmount = thisAmount.multiply(BigDecimal.ONE.add(taxRate));
                            tax = ofTaxAmount.subtract(thisAmount);
                        } else {
                            ofTaxAmount = thisAmount;
                        }
                    }
                    amount = thisAmount;
                    this.getModel().setValue("lstamount", preAmount.add(amount), curIndex, parentRowIndex);
                }

                break;
            case "thistax":
                amtChangeFlag = true;
                if (currentRow != null) {
                    tax = (BigDecimal)propValue;
                    ofTaxAmount = currentRow.getBigDecimal("thisoftaxmount");
                    preAmount = currentRow.getBigDecimal("preamout");
                    amount = ofTaxAmount.subtract(tax);
                }
                break;
            // The quantity follows the amount. For example, 350 at price 10 gives 35; with only 30
            // remaining, the quantity is capped at 30 while the tax-inclusive amount stays 350, so
            // only the amount check below can reject it. A zero price leaves the quantity at zero.
            case "thisoftaxmount":
                //含税金额改变本数量和金额
                amtChangeFlag = true;
                if (currentRow != null) {
                    ofTaxAmount = (BigDecimal)propValue;
                    BigDecimal taxPrice = currentRow.getBigDecimal("curtaxprice");
                    if(taxPrice.compareTo(BigDecimal.ZERO) != 0) {
                        qty = ofTaxAmount.divide(taxPrice,10,RoundingMode.HALF_UP);
                    }

                    BigDecimal totalQty = currentRow.getBigDecimal("totalqty");
                    BigDecimal preQty = currentRow.getBigDecimal("preqty");
                    BigDecimal balanceQty = totalQty.subtract(preQty);
                    if(qty.compareTo(balanceQty) > 0) {
                        qty = balanceQty;
                    }
                    DynamicObject contract = (DynamicObject)this.getModel().getValue("contract");
                    boolean openedContract = contract.getBoolean("openedcontract");
                    DynamicObject listingRef = currentRow.getDynamicObject("listing");
                    //本期清单可结算含税金额
                    BigDecimal balanceOfTaxAmount = taxPrice.multiply(balanceQty);
                    //支出合同结算-清单-合同清单金额汇总处理
                    if (listingRef != null) {
                        //获取合同清单金额
                        DynamicObject listing = BusinessDataServiceHelper.loadSingle(listingRef.getPkValue(), "pmct_contractlist");
                        if (listing != null) {
                            //清单累计结算含税金额
                            BigDecimal lstSettleOfTaxAmount = listing.getBigDecimal("lstsettleoftaxamount");
                            //清单含税总金额
                            BigDecimal listTotalOfTaxAmount = listing.getBigDecimal("lstoftaxamount");
                            if (listTotalOfTaxAmount != null && listTotalOfTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                                balanceOfTaxAmount = listTotalOfTaxAmount.subtract(lstSettleOfTaxAmount);
                            }
                        }
                    }

                    if (ofTaxAmount.compareTo(balanceOfTaxAmount) > 0 && !openedContract) {
                        this.getView().showMessage(ResManager.loadKDStringExt("本期计量含税金额不能超过剩余可结算含税金额。", "OutContractSettleEditUI_2", "pmgt-pmct-formplugin", new Object[0]));
                        // Unlike the quantity cases, this restores the tax-inclusive field itself,
                        // and it returns before lstqty or the derived quantity is written.
                        this.getModel().setValue("thisoftaxmount", oldValue, curIndex, parentRowIndex);
                        return;
                    }

                    this.getModel().setValue("lstqty", preQty.add(qty), curIndex, parentRowIndex);
                    // The flag makes the derived quantity be written to thisqty after the switch,
                    // outside the init bracket used for the amounts.
                    qtyChangeFlag = true;
                    DynamicObject rateObj = currentRow.getDynamicObject("listrate");
                    if (rateObj != null) {
                        taxRate = rateObj.getBigDecimal("taxrate");
                    }
                    preAmount = currentRow.getBigDecimal("preamout");
                    if (taxRate != null) {
                        taxRate = taxRate.divide(BigDecimal.valueOf(100L));
                        if (taxRate.compareTo(BigDecimal.ZERO) != 0) {
                            // The untaxed amount is backed out at scale 10 with half-up rounding,
                            // the same as the tax-inclusive case of the quantity-driven mode.
                            amount = ofTaxAmount.divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP);
                            tax = ofTaxAmount.subtract(amount);
                        } else {
                            amount = ofTaxAmount;
                        }
                    }
                    this.getModel().setValue("lstamount", preAmount.add(amount), curIndex, parentRowIndex);
                }
                break;
            case "listrate":
                // The same rate re-application as the quantity-driven mode: the untaxed thisamount
                // is kept and the tax-inclusive amount and tax are recomputed.
                amtChangeFlag = true;
                if (currentRow != null) {
                    DynamicObject rateObj = (DynamicObject)propValue;
                    if (rateObj != null) {
                        taxRate = rateObj.getBigDecimal("taxrate");
                    }
                    BigDecimal thisAmount = currentRow.getBigDecimal("thisamount");
                    preAmount = currentRow.getBigDecimal("preamout");
                    if (taxRate != null) {
                        taxRate = taxRate.divide(BigDecimal.valueOf(100L));
                        if (taxRate.compareTo(BigDecimal.ZERO) != 0) {
                            ofTaxAmount = thisAmount.multiply(BigDecimal.ONE.add(taxRate));
                            tax = ofTaxAmount.subtract(thisAmount);
                        } else {
                            ofTaxAmount = thisAmount;
                        }
                    }
                    amount = thisAmount;
                    this.getModel().setValue("lstamount", preAmount.add(amount), curIndex, parentRowIndex);
                }
        }
        //回写本期数量、金额并汇总
        if (qtyChangeFlag) {
            // The quantity is written before the amount block, so the row's quantity is already in
            // place when the totals are summed.
            getModel().setValue("thisqty", qty, curIndex, parentRowIndex);
        }
        // Same write-back and roll-up sequence as the quantity-driven mode; it runs for every
        // amount or rate edit, but never for a plain quantity edit.
        if (amtChangeFlag) {
            getModel().beginInit();
            getModel().setValue("thisamount", amount, curIndex, parentRowIndex);
            getModel().setValue("thisoftaxmount", ofTaxAmount, curIndex, parentRowIndex);
            getModel().setValue("thistax", tax, curIndex, parentRowIndex);
            getModel().endInit();
            getView().updateView("listentry");
            this.getModel().setValue("lstamount", preAmount.add(amount), curIndex);
            this.sumListModelAmount();//汇总分录金额（按清单子项填写）
            this.sumHeadAmount();
            ContractSettleHelper.setEnableItementry(this.getView());
        }
    }

    /**
     * 允许修改本期计量数量时的计算方式
     */
    private void setAmountIsAdjustQty(String propName, Object propValue, int curIndex, int parentRowIndex, DynamicObject currentRow,
                                      Object oldValue) {
        BigDecimal amount = BigDecimal.ZERO;//不含税金额（本币）
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;//税额
        BigDecimal ofTaxAmount = BigDecimal.ZERO;//含税金额

        BigDecimal preAmount = BigDecimal.ZERO;//期初累计完成金额（本币）
        BigDecimal taxRate = BigDecimal.ZERO;
        boolean amtChangeFlag = false;
        boolean qtyChangeFlag = false;
        switch(propName) {
            case "thisqty":
                qty = (BigDecimal)propValue;
                if (currentRow != null) {
                    BigDecimal totalQty = currentRow.getBigDecimal("totalqty");
                    BigDecimal preQty = currentRow.getBigDecimal("preqty");
                    preAmount = currentRow.getBigDecimal("preamout");
                    BigDecimal balanceQty = totalQty.subtract(preQty);
                    DynamicObject contract = (DynamicObject)this.getModel().getValue("contract");
                    boolean openedContract = contract.getBoolean("openedcontract");
                    // The quantity limit comes first; for example, 100 total and 70 already
                    // measured reject 35 unless the contract is open.
                    if (qty.compareTo(balanceQty) > 0 && !openedContract) {
                        this.getView().showMessage(ResManager.loadKDStringExt("本期计量数量不能超过（总数量-期初累计计量数量）。", "OutContractSettleEditUI_7", "pmgt-pmct-formplugin", new Object[0]));
                        this.getModel().setValue("thisqty", oldValue, curIndex, parentRowIndex);
                        return;
                    }
                    BigDecimal taxPrice = currentRow.getBigDecimal("curtaxprice");
                    //当前含税金额为空或为0时，按 数量*含税单价 计算
                    BigDecimal thisOfTaxAmount = currentRow.getBigDecimal("thisoftaxmount");
                    // The amount limit uses the row's existing tax-inclusive amount when it is
                    // set, and falls back to quantity times price only when it is null or zero.
                    if (thisOfTaxAmount == null || thisOfTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
                        thisOfTaxAmount = qty.multiply(taxPrice);
                    }
                    DynamicObject listingRef = currentRow.getDynamicObject("listing");
                    //本期清单可结算含税金额
                    BigDecimal balanceOfTaxAmount = taxPrice.multiply(balanceQty);
                    //支出合同结算-清单-合同清单金额汇总处理
                    if (listingRef != null) {
                        //获取合同清单金额
                        DynamicObject listing = BusinessDataServiceHelper.loadSingle(listingRef.getPkValue(), "pmct_contractlist");
                        if (listing != null) {
                            //清单累计结算含税金额
                            BigDecimal lstSettleOfTaxAmount = listing.getBigDecimal("lstsettleoftaxamount");
                            //清单含税总金额
                            BigDecimal listTotalOfTaxAmount = listing.getBigDecimal("lstoftaxamount");
                            if (listTotalOfTaxAmount != null && listTotalOfTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                                balanceOfTaxAmount = listTotalOfTaxAmount.subtract(lstSettleOfTaxAmount);
                            }
                        }
                    }

                    if (thisOfTaxAmount.compareTo(balanceOfTaxAmount) > 0 && !openedContract) {
                        this.getView().showMessage(ResManager.loadKDStringExt("本期计量含税金额不能超过剩余可结算含税金额。", "OutContractSettleEditUI_2", "pmgt-pmct-formplugin", new Object[0]));
                        this.getModel().setValue("thisqty", oldValue, curIndex, parentRowIndex);
                        return;
                    }
                    // Only the quantity flag is raised, so a passing quantity edit writes thisqty
                    // and lstqty but leaves the amounts and totals as they are.
                    qtyChangeFlag = true;
                    this.getModel().setValue("lstqty", preQty.add(qty), curIndex, parentRowIndex);
                }
            break;
            case "thisamount":
                amtChangeFlag = true;
                if (currentRow != null) {
                    BigDecimal thisAmount = (BigDecimal)propValue;
                    DynamicObject rateObj = currentRow.getDynamicObject("listrate");
                    if (rateObj != null) {
                        taxRate = rateObj.getBigDecimal("taxrate");
                    }
                    preAmount = currentRow.getBigDecimal("preamout");
                    if (taxRate != null) {
                        taxRate = taxRate.divide(BigDecimal.valueOf(100L));
                        if (taxRate.compareTo(BigDecimal.ZERO) != 0) {
                            ofTaxAmount = thisAmount.multiply(BigDecimal.ONE.add(taxRate));
                            tax = ofTaxAmount.subtract(thisAmount);
                        } else {
                            ofTaxAmount = thisAmount;
                        }
                    }
                    amount = thisAmount;
                    this.getModel().setValue("lstamount", preAmount.add(amount), curIndex, parentRowIndex);
                }

                break;
            case "thistax":
                amtChangeFlag = true;
                if (currentRow != null) {
                    tax = (BigDecimal)propValue;
                    ofTaxAmount = currentRow.getBigDecimal("thisoftaxmount");
                    preAmount = currentRow.getBigDecimal("preamout");
                    amount = ofTaxAmount.subtract(tax);
                }
                break;
            // In this mode an entered tax-inclusive amount never changes the quantity and is not
            // checked against a limit. Only the untaxed amount and tax are derived from it, at
            // scale 10.
            case "thisoftaxmount":
                amtChangeFlag = true;
                if (currentRow != null) {
                    ofTaxAmount = (BigDecimal)propValue;
                    DynamicObject contract = (DynamicObject)this.getModel().getValue("contract");
                    boolean openedContract = contract.getBoolean("openedcontract");

                    DynamicObject rateObj = currentRow.getDynamicObject("listrate");
                    if (rateObj != null) {
                        taxRate = rateObj.getBigDecimal("taxrate");
                    }
                    preAmount = currentRow.getBigDecimal("preamout");
                    if (taxRate != null) {
                        taxRate = taxRate.divide(BigDecimal.valueOf(100L));
                        if (taxRate.compareTo(BigDecimal.ZERO) != 0) {
                            amount = ofTaxAmount.divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP);
                            tax = ofTaxAmount.subtract(amount);
                        } else {
                            amount = ofTaxAmount;
                        }
                    }
                    this.getModel().setValue("lstamount", preAmount.add(amount), curIndex, parentRowIndex);
                }
                break;
            case "listrate":
                amtChangeFlag = true;
                if (currentRow != null) {
                    DynamicObject rateObj = (DynamicObject)propValue;
                    if (rateObj != null) {
                        taxRate = rateObj.getBigDecimal("taxrate");
                    }
                    BigDecimal thisAmount = currentRow.getBigDecimal("thisamount");
                    preAmount = currentRow.getBigDecimal("preamout");
                    if (taxRate != null) {
                        taxRate = taxRate.divide(BigDecimal.valueOf(100L));
                        if (taxRate.compareTo(BigDecimal.ZERO) != 0) {
                            ofTaxAmount = thisAmount.multiply(BigDecimal.ONE.add(taxRate));
                            tax = ofTaxAmount.subtract(thisAmount);
                        } else {
                            ofTaxAmount = thisAmount;
                        }
                    }
                    amount = thisAmount;
                    this.getModel().setValue("lstamount", preAmount.add(amount), curIndex, parentRowIndex);
                }
        }
        //回写本期数量、金额并汇总
        if (qtyChangeFlag) {
            // Writes back the validated quantity, which is the same value the user entered.
            getModel().setValue("thisqty", qty, curIndex, parentRowIndex);
        }


        if (amtChangeFlag) {
            getModel().beginInit();
            getModel().setValue("thisamount", amount, curIndex, parentRowIndex);
            getModel().setValue("thisoftaxmount", ofTaxAmount, curIndex, parentRowIndex);
            getModel().setValue("thistax", tax, curIndex, parentRowIndex);
            getModel().endInit();
            getView().updateView("listentry");
            this.getModel().setValue("lstamount", preAmount.add(amount), curIndex);
            this.sumListModelAmount();//汇总分录金额（按清单子项填写）
            this.sumHeadAmount();
            ContractSettleHelper.setEnableItementry(this.getView());
        }
    }


    // 按合同类型的清单配置生成清单模型分录
    private void loadContractListing(DynamicObject contract) {
        // Builds one listmodelentry card per list configuration of the contract's type. Existing
        // cards are deleted only when at least one configuration exists; an empty or null
        // configuration list leaves the current cards in place.
        DynamicObjectCollection listConfigs = ContractTypeUtils.getListConfigs(contract.getDynamicObject("contracttype"));
        if (listConfigs != null && !listConfigs.isEmpty()) {
            this.getModel().deleteEntryData("listmodelentry");

            for (DynamicObject listConfig : listConfigs) {
                String tabName = listConfig.getString("tabname");
                String cmpRule = listConfig.getString("computerule");
                int rowIndex = this.getModel().createNewEntryRow("listmodelentry");
                this.getModel().setValue("modelname", tabName, rowIndex);
                this.getModel().setValue("listmodelid", listConfig.getPkValue(), rowIndex);
                // computerule codes "00", "01" and "02" map to the display signs "(+)", "(-)" and
                // "(0)"; any other code leaves cmptype unset for that card.
                if ("00".equals(cmpRule)) {
                    this.getModel().setValue("cmptype", "(+)", rowIndex);
                } else if ("01".equals(cmpRule)) {
                    this.getModel().setValue("cmptype", "(-)", rowIndex);
                } else if ("02".equals(cmpRule)) {
                    this.getModel().setValue("cmptype", "(0)", rowIndex);
                }
            }

            CardEntry cardEntry = this.getControl("listmodelentry");
            // Selects the first card so the listing area opens on a model; a configuration list
            // that is not empty guarantees that row 0 exists.
            cardEntry.selectRows(0);
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // isonlist is cast straight from the model value and controls whether the listing panel is
        // shown.
        boolean isOnList = (Boolean)this.getModel().getValue("isonlist");
        if (!isOnList) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"listingpanelap"});
        } else {

            int rowCount = this.getModel().getEntryRowCount("listmodelentry");
            if (rowCount > 0) {
                CardEntry cardEntry = this.getControl("listmodelentry");
                // Selects card 0 and fires its row click, so the inherited entryRowClick handling
                // runs for it as if the user had clicked it.
                cardEntry.selectRows(0);
                cardEntry.entryRowClick(0);
            }
        }
        // Runs whether or not the bill is listing-based, so the payment item entry's editability
        // always matches the loaded data.
        ContractSettleHelper.setEnableItementry(this.getView());

    }


    // 结算期间联动起始结束日期，并按期间重取认领金额
    @Override
    public void onPeriodChange() {
        // The dates follow the period and are cleared when the period is cleared.
        DynamicObject period = (DynamicObject)this.getModel().getValue("period");
        this.getModel().setValue("begindate", period == null ? null : period.getDate("begindate"));
        this.getModel().setValue("enddate", period == null ? null : period.getDate("enddate"));
        DynamicObject contract = (DynamicObject)this.getModel().getValue("contract");
        // Needs both a period and a contract. Each payment item row whose computesource is CLAIM
        // is refilled from the pmct_outclaimbill in status C for that contract and period; other
        // rows keep their amounts. When no such bill exists, the three amounts become null.
        if (period != null && contract != null) {
            int rowCount = this.getModel().getEntryRowCount("itementry");

            for(int index = 0; index < rowCount; ++index) {
                // payitem must be set on every itementry row, because its computesource is read
                // without a null check.
                DynamicObject payItem = (DynamicObject)this.getModel().getValue("payitem", index);
                String computeSource = payItem.getString("computesource");
                if (computeSource.equals(ComputeSourceEnum.CLAIM.getValue())) {
                    QFilter[] filters = new QFilter[]{new QFilter("contract", "=", contract.getPkValue()), new QFilter("period", "=", period.getPkValue()), new QFilter("billstatus", "=", "C")};
                    DynamicObject claim = BusinessDataServiceHelper.loadSingle("pmct_outclaimbill", String.join(",", "claimoftaxamount", "claimamount", "taxamount"), filters);
                    this.getModel().setValue("oftaxamount", claim == null ? null : claim.getBigDecimal("claimoftaxamount"), index);
                    this.getModel().setValue("amount", claim == null ? null : claim.getBigDecimal("claimamount"), index);
                    this.getModel().setValue("taxamt", claim == null ? null : claim.getBigDecimal("taxamount"), index);
                }
            }
        } else {
            int rowCount = this.getModel().getEntryRowCount("itementry");

            // Without a period or contract, the claim-sourced rows lose their tax-inclusive
            // amount, untaxed amount and tax, and all other payment item rows stay as they are.
            for(int index = 0; index < rowCount; ++index) {
                DynamicObject payItem = (DynamicObject)this.getModel().getValue("payitem", index);
                String computeSource = payItem.getString("computesource");
                if (computeSource.equals(ComputeSourceEnum.CLAIM.getValue())) {
                    this.getModel().setValue("oftaxamount", null, index);
                    this.getModel().setValue("amount", null, index);
                    this.getModel().setValue("taxamt", null, index);
                }
            }
        }

    }

    @Override
    public void onChangeContract() {
        IDataModel model = this.getModel();
        DynamicObject contract = (DynamicObject)model.getValue("contract");
        // A contract may have only one settlement bill outside status C at a time. Another such
        // bill raises KDBizException naming its billno before any entry is cleared.
        if (contract != null) {
            QFilter filter = new QFilter("billstatus", "!=", "C");
            filter.and(new QFilter("contract", "=", contract.getPkValue()));
            filter.and(new QFilter("id", "!=", model.getDataEntity().getPkValue()));
            DynamicObject[] existedBills = BusinessDataServiceHelper.load("pmct_outcontract_settle", "billno", new QFilter[]{filter});
            DynamicObject dataEntity = model.getDataEntity();
            if (existedBills.length > 0 && !dataEntity.getString("id").equals(existedBills[0].getString("id"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("请先审核支出合同结算单“%s”，再处理后续单据。", "OutContractSettleEditUI_6", "pmgt-pmct-formplugin", new Object[0]), existedBills[0].getString("billno")));
            }
        }

        // Payment item rows are always cleared, both when the contract is removed and before they
        // are rebuilt for a new contract.
        model.deleteEntryData("itementry");
        // Removing the contract resets the header flags and the tax rate, empties both listing
        // entries, clears the second party and makes it editable again.
        if (contract == null) {
            model.setValue("taxrate", null);
            model.setValue("ismultirate", false);
            model.setValue("ismulticurrency", false);
            model.setValue("isonlist", false);
            model.setValue("contattr", null);
            DynamicObjectCollection modelEntry = model.getEntryEntity("listmodelentry");
            if (modelEntry != null) {
                model.deleteEntryData("listmodelentry");
            }

            DynamicObjectCollection listEntry = model.getEntryEntity("listentry");
            if (listEntry != null) {
                model.deleteEntryData("listentry");
            }

            model.setValue("contpartb", null);
            this.getView().setEnable(true, new String[]{"contpartb"});
        } else {
            // Loads the full contract record; every later read of project, org, flags, tax rate,
            // type, totals and party comes from this record, not from the field's value.
            DynamicObject singleContract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
            Boolean isMultiContract = (Boolean)model.getValue("ismulticontract");
            DynamicObject conProject = singleContract.getDynamicObject("project");
            // The project is set inside beginInit, so the change does not fire its own property
            // handling; the explicit updateView afterwards shows it.
            model.beginInit();
            // In a single-contract settlement the project always follows the contract's project,
            // including clearing it when the contract has none.
            if (!isMultiContract) {
                if (conProject != null) {
                    model.setValue("project", conProject.getPkValue());
                } else {
                    model.setValue("project", null);
                }
            } else {
                String orgPk = singleContract.getDynamicObject("org").getPkValue().toString();//合同主责组织
                DynamicObject curOrg = (DynamicObject)model.getValue("org");//结算组织
                String curOrgPk = curOrg.getPkValue().toString();
                DynamicObject curProject = (DynamicObject)model.getValue("project");
                // In a multi-contract settlement, the project is filled only when the contract's
                // org equals the settlement org and no project is chosen yet; an existing project
                // is never replaced.
                if (orgPk.equals(curOrgPk) && conProject != null && curProject == null) {
                    model.setValue("project", conProject.getPkValue());//项目
                }
            }

            model.endInit();
            this.getView().updateView("project");
            model.setValue("ismulticurrency", singleContract.getBoolean("ismulticurrency"));
            model.setValue("ismultirate", singleContract.getBoolean("ismultirate"));
            model.setValue("isonlist", singleContract.getBoolean("isonlist"));
            // The listing tax rate (lsttaxrate) is preferred, with the contract's taxrate as
            // fallback. When both are null, the header taxrate keeps its previous value, and null
            // is passed on to initContractSettleItem.
            DynamicObject taxRate = singleContract.getDynamicObject("lsttaxrate");
            if (taxRate != null) {
                model.setValue("taxrate", taxRate.getPkValue());
            } else {
                taxRate = singleContract.getDynamicObject("taxrate");
                if (taxRate != null) {
                    model.setValue("taxrate", taxRate.getPkValue());
                }
            }

            // Without a contract type, only a tip is shown: no payment items, listing panel state,
            // contract totals, second party or listing models are loaded.
            if (singleContract.getDynamicObject("contracttype") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前合同的合同类型为空。", "OutContractSettleEditUI_5", "pmgt-pmct-formplugin", new Object[0]));
            } else {
                Object contTypePk = singleContract.getDynamicObject("contracttype").getPkValue();
                // Selects enabled FIXED payment items that are either general (no contract type
                // linked) or linked to this contract's type, with preset items first and then by
                // number.
                QFilter commonFilter = (new QFilter("enable", "=", "1")).and("paymentitemtype", "=", PayItemTypeEnum.FIXED.getValue());
                QFilter preFilter = (new QFilter("enable", "=", "1")).and("paymentitemtype", "=", PayItemTypeEnum.FIXED.getValue()).and("contracttype.fbasedataid.id", "is null", (Object)null);
                QFilter contTypeFilter = (new QFilter("contracttype.fbasedataid.id", "in", Collections.singleton(contTypePk))).and(commonFilter);
                boolean isMultiRate = singleContract.getBoolean("ismultirate");
                boolean isOnList = singleContract.getBoolean("isonlist");

                DynamicObject[] payItems = BusinessDataServiceHelper.load("pmct_payitem", "id,isupdateamount,computesource,ispreitem,description", new QFilter[]{preFilter.or(contTypeFilter)}, "ispreitem desc,number asc");
                ORM orm = ORM.create();
                DynamicObjectCollection itemEntry = this.getModel().getEntryEntity("itementry");
                // One entry id is generated per payment item up front; itemIndex always equals row
                // here, because itementry was emptied before this loop.
                long[] itemEntryIds = orm.genLongIds(itemEntry.getRootEntityType(), payItems.length);
                int itemIndex = 0;

                for(DynamicObject payItem : payItems) {
                    int row = model.createNewEntryRow("itementry");
                    model.setValue("itementry.id", itemEntryIds[itemIndex], itemIndex);
                    model.setValue("payitem", payItem.getPkValue(), row);
                    // Among preset items, only the settlement pay item initialises
                    // the settlement item from the contract; other preset items get neither a
                    // budget item nor a remark.
                    if (payItem.getBoolean("ispreitem")) {
                        if (StringUtils.equals(ContractSettleHelper.SETTLE_PAY_ITEM_ID, payItem.getString("id"))) {
                            this.initContractSettleItem(singleContract, taxRate, isMultiRate, isOnList);
                        }
                    } else {
                        // Items that are not preset copy their description into the row's remark.
                        model.setValue("remark", payItem.getString("description"), row);
                    }
                    ++itemIndex;
                }

                if (!isOnList) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"listingpanelap"});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"listingpanelap"});
                }
                model.setValue("conttotaloftaxamount", singleContract.getBigDecimal("totaloftaxamount"));
                //合同累计结算金额（本币）
                model.setValue("totalsettleoftaxamount", singleContract.getBigDecimal("totalsettleoftaxamount"));
                // The second party can be edited only for a contract whose ismulticontract is set;
                // in both cases it is then defaulted to the contract's partb.
                if (singleContract.getBoolean("ismulticontract")) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"contpartb"});
                } else {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"contpartb"});
                }

                model.setValue("contpartb", singleContract.getDynamicObject("partb"));
                // The listing models are built last, after isonlist and the panel visibility have
                // been set from the contract.
                this.loadContractListing(singleContract);
            }
        }
    }

    /**
     * Fills paybudgetitem on row 0 from the contract's budgetitem when the contract is not
     * listing-based and the settlement is not multi-contract. Taken together, the two conditions
     * hold for either value of isMultiRate. Row 0 is the first payment item row, and preset items
     * sort first.
     */
    private void initContractSettleItem(DynamicObject contract, DynamicObject taxRate, boolean isMultiRate, boolean isOnList) {
        boolean isMultiContract = (Boolean)this.getModel().getValue("ismulticontract");
        if (!isMultiRate && !isOnList && !isMultiContract) {
            this.getModel().setValue("paybudgetitem", contract.getDynamicObject("budgetitem"), 0);
        }

        if (isMultiRate && !isOnList && !isMultiContract) {
            this.getModel().setValue("paybudgetitem", contract.getDynamicObject("budgetitem"), 0);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propertyName = event.getProperty().getName();
        // Three branches. The budget fields need a header project and are limited to its budgets.
        // The contract field narrows which contracts are offered. contpartb gets its party filter
        // in the separate check at the end.
        if (!"outbudget".equals(propertyName) && !"paybudgetitem".equals(propertyName) && !"detailbudgetitem".equals(propertyName)) {
            if ("contract".equals(propertyName)) {
                ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
                List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                Boolean isMultiContract = (Boolean)this.getModel().getValue("ismulticontract");
                // Id narrowing runs only when the list already has more than one filter. Long
                // values are collected from any existing "id in" filter, and the last such filter
                // is kept for merging.
                if (qFilters.size() > 1) {
                    List<Long> contractIds = new ArrayList<>(16);
                    QFilter contractQFilter = null;

                    for(QFilter qFilter : qFilters) {
                        if (qFilter.getProperty().startsWith("id") && qFilter.getCP().equals("in") && qFilter.getValue() != null) {
                            contractQFilter = qFilter;
                            for (Object object : (Object[])qFilter.getValue()) {
                                if (object instanceof Long) {
                                    contractIds.add((Long)object);
                                }
                            }
                        }
                    }

                    // Multi-contract settlements drop the collected ids and offer the contracts
                    // that ContractHelper returns for the header project and org. Either key is
                    // passed as null when that field is empty.
                    if (isMultiContract) {
                        contractIds.clear();
                        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
                        DynamicObject project = (DynamicObject)this.getModel().getValue("project");
                        Long orgpk = org != null ? Long.parseLong(org.getPkValue().toString()) : null;
                        Long propk = project != null ? Long.parseLong(project.getPkValue().toString()) : null;
                        DynamicObject[] shareContracts = ContractHelper.getContractByMultiPartSettle(propk, orgpk);
                        if (shareContracts != null && shareContracts.length > 0) {
                            for(DynamicObject shareContract : shareContracts) {
                                contractIds.add(Long.parseLong(shareContract.getPkValue().toString()));
                            }
                        }
                    } else {
                        // Single-contract settlements keep only collected ids whose
                        // pmct_contracttpl record has multipartsettlement false, and also add a
                        // multipartsettlement = false filter to the list.
                        QFilter contractIdsFilter = new QFilter("id", "in", contractIds);
                        List<Long> nonMultipartContractIds = Arrays.stream(BusinessDataServiceHelper.load("pmct_contracttpl", "multipartsettlement", new QFilter[]{contractIdsFilter})).filter((contract) -> {
                            return !contract.getBoolean("multipartsettlement");
                        }).map((it) -> {
                            return it.getLong("id");
                        }).collect(Collectors.toList());
                        contractIds.clear();
                        contractIds.addAll(nonMultipartContractIds);
                        showParameter.getListFilterParameter().getQFilters().add(new QFilter("multipartsettlement", "=", false));
                    }

                    // With no existing id filter, a found id list replaces all list filters with a
                    // single "id in" filter. An existing id filter is ANDed with the new ids in
                    // place, like the and call in onChangeContract. With neither, no id filter is
                    // added.
                    if (contractQFilter == null && contractIds.size() > 0) {
                        contractQFilter = new QFilter("id", "in", contractIds);
                        showParameter.getListFilterParameter().setQFilters(Collections.singletonList(contractQFilter));
                    } else if (contractQFilter != null) {
                        contractQFilter.and(new QFilter("id", "in", contractIds));
                    }
                }

                // Applied to every contract selection, including when the id narrowing above was
                // skipped.
                ContractHelper.getContractByStatus("pmct_outcontract_settle", showParameter, PayDirectionEnum.OUT.getValue());
            }
        } else {
            DynamicObject project = (DynamicObject)this.getModel().getValue("project");
            // Budget selection needs the header project; without one, a tip is shown and the
            // selection dialog is cancelled.
            if (project == null) {
                this.getView().showTipNotification(ResManager.loadKDString("单据头项目字段为空。", "OutContractSettleEditUI_4", "pmgt-pmct-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }

            // Offers only the project's budgets of the OUT source type, as a single-select list.
            Set<Long> proBudgetIds = ProBudgetControlHelper.getProBudgetByPro(Long.parseLong(project.getPkValue().toString()), BudgetSourceTypeEnum.OUT.getValue(), true);
            QFilter filter = new QFilter("id", "in", proBudgetIds);
            ListShowParameter parameter = (ListShowParameter)event.getFormShowParameter();
            parameter.setMultiSelect(false);
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
        // Checked separately from the branches above. The second party may be the contract's partb
        // or any of its otherpart parties, with ids taken from the contract field's value. With no
        // contract selected, the id list is empty.
        if ("contpartb".equals(propertyName)) {
            //合同乙方 或者 其他合作方
            DynamicObject contract = (DynamicObject) getModel().getValue("contract");
            List<Object> contPartBs = new ArrayList<>();
            if(contract != null){
                DynamicObject partB = contract.getDynamicObject("partb");
                DynamicObjectCollection otherPart = contract.getDynamicObjectCollection("otherpart");
                contPartBs.add(partB.getPkValue());
                if(!otherPart.isEmpty()){
                    for (DynamicObject other : otherPart){
                        contPartBs.add(other.getDynamicObject("fbasedataid").getPkValue());
                    }
                }
            }
            QFilter contPartBFilter = new QFilter("id", "in", contPartBs);
            ListShowParameter parameter = (ListShowParameter)event.getFormShowParameter();
            parameter.getListFilterParameter().getQFilters().add(contPartBFilter);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Delegation only; message-box confirmations are handled by the parent.
        super.confirmCallBack(messageBoxClosedEvent);
    }
}
