/*
 * Keeps invoice detail rows and header totals consistent. computeEntry rebuilds one row's prices,
 * amounts and tax from whichever side was edited. computeTotal then sums the rows' amounts into
 * the header, so it gives current totals only when it runs after the row has been recomputed.
 */
package kd.pmgt.pmct.formplugin.base;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 发票单据表单插件基类
 */
public abstract class AbstractPmctInvoicePlugin extends AbstractPmctBillPlugin {
    // 发票明细分录
    private static final String ENTRY = "entryentity";
    /**
     * Amounts are rounded to 2 decimal places and unit prices to 10.
     */
    private static final int AMOUNT_SCALE = 2;
    private static final int PRICE_SCALE = 10;

    /**
     * 重算一行发票明细：改含税单价或价税合计时由含税数倒算，改数量、单价或税率时由不含税单价计算。
     * 税率 taxvalue 为百分数，空值按 0 处理。
     */
    protected void computeEntry(String changedField, int row) {
        IDataModel model = getModel();
        DynamicObject line = model.getEntryRowEntity(ENTRY, row);
        BigDecimal qty = line.getBigDecimal("qty");
        BigDecimal taxValue = line.getBigDecimal("taxvalue");
        // A percentage of 13 becomes a rate of 0.13; dividing by 100 always terminates, so no
        // scale is needed.
        BigDecimal rate = taxValue == null ? BigDecimal.ZERO : taxValue.divide(BigDecimal.valueOf(100));
        BigDecimal price;
        BigDecimal ofTaxPrice;
        BigDecimal amount;
        BigDecimal tax;
        BigDecimal ofTaxAmount;
        // Worked example: qty 10, rate 13%, amount with tax edited to 113 gives price with tax
        // 11.3, amount 113 / 1.13 = 100.00 and tax 13.00. Tax is taken as the remainder, so amount
        // plus tax always equals the amount with tax.
        if ("oftaxprice".equals(changedField) || "oftaxamount".equals(changedField)) {
            ofTaxPrice = line.getBigDecimal("oftaxprice");
            ofTaxAmount = line.getBigDecimal("oftaxamount");
            if ("oftaxprice".equals(changedField)) {
                ofTaxAmount = qty.multiply(ofTaxPrice).setScale(AMOUNT_SCALE, RoundingMode.HALF_UP);
            } else if (qty.signum() != 0) {
                ofTaxPrice = ofTaxAmount.divide(qty, PRICE_SCALE, RoundingMode.HALF_UP);
            }
            price = ofTaxPrice.divide(BigDecimal.ONE.add(rate), PRICE_SCALE, RoundingMode.HALF_UP);
            amount = ofTaxAmount.divide(BigDecimal.ONE.add(rate), AMOUNT_SCALE, RoundingMode.HALF_UP);
            tax = ofTaxAmount.subtract(amount);
        } else {
            price = line.getBigDecimal("price");
            ofTaxPrice = price.multiply(BigDecimal.ONE.add(rate)).setScale(PRICE_SCALE, RoundingMode.HALF_UP);
            amount = qty.multiply(price).setScale(AMOUNT_SCALE, RoundingMode.HALF_UP);
            tax = amount.multiply(rate).setScale(AMOUNT_SCALE, RoundingMode.HALF_UP);
            ofTaxAmount = amount.add(tax);
        }
        // All five fields are written in init mode, so they do not set off further field-change
        // handling; the grid is then refreshed once.
        model.beginInit();
        model.setValue("price", price, row);
        model.setValue("oftaxprice", ofTaxPrice, row);
        model.setValue("amount", amount, row);
        model.setValue("tax", tax, row);
        model.setValue("oftaxamount", ofTaxAmount, row);
        model.endInit();
        getView().updateView(ENTRY);
    }

    /**
     * 表头金额、税额、价税合计取发票明细之和
     */
    protected void computeTotal() {
        // Sums start at zero, so an empty entry gives zero totals.
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal totalOfTaxAmount = BigDecimal.ZERO;
        for (DynamicObject line : getModel().getEntryEntity(ENTRY)) {
            totalAmount = totalAmount.add(line.getBigDecimal("amount"));
            totalTax = totalTax.add(line.getBigDecimal("tax"));
            totalOfTaxAmount = totalOfTaxAmount.add(line.getBigDecimal("oftaxamount"));
        }
        getModel().beginInit();
        getModel().setValue("totalamount", totalAmount);
        getModel().setValue("totaltax", totalTax);
        getModel().setValue("totaloftaxamount", totalOfTaxAmount);
        getModel().endInit();
        getView().updateView("totalamount");
        getView().updateView("totaltax");
        getView().updateView("totaloftaxamount");
    }
}
