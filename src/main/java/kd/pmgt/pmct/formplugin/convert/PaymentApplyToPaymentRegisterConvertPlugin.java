/*
 * After conversion, fills each contract entry row of the target documents with the applied total
 * of its outgoing contract, the payment rate before and after this payment in percent, and the
 * untaxed payment amount. For each row the contract is reloaded from pmct_outcontract. The totals
 * then come either from MultiSettleAmtService, scoped by the header org, the period, the row's
 * contpro and its contpartb party, or from the contract's own total fields.
 */
package kd.pmgt.pmct.formplugin.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmct.business.manage.MultiSettleAmtService;
import kd.pmgt.pmct.formplugin.base.AbstractPmctConvertPlugin;

/**
 * 付款申请单生成付款登记单时的转换插件
 *
 */
public class PaymentApplyToPaymentRegisterConvertPlugin extends AbstractPmctConvertPlugin {

    @Override
    public void afterConvert(AfterConvertEventArgs e){
        super.afterConvert(e);
        ExtendedDataEntitySet extendedDataEntitySet = e.getTargetExtDataEntitySet();
        //获取目标单据主实体
        String tgtTypeName = this.getTgtMainType().getName();
        ExtendedDataEntity[] extendedDataEntities = extendedDataEntitySet.FindByEntityKey(tgtTypeName);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject org = dataEntity.getDynamicObject("org");
            DynamicObject period = dataEntity.getDynamicObject("period");
            DynamicObjectCollection contractEntries = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : contractEntries) {
                DynamicObject contract = entry.getDynamicObject("entrycontract");
                // Replaces the row's contract reference with a full load by primary key; the
                // multi-settlement flags and totals are read from it, one load per row.
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
                DynamicObject entryContPro = entry.getDynamicObject("contpro");
                DynamicObject supplier = entry.getDynamicObject("contpartb");
                BigDecimal thisPaymentOfTaxAmount = entry.getBigDecimal("thispaymentoftaxamount");
                BigDecimal totalSettleOfTaxAmount;
                BigDecimal totalRealOfTaxAmount;
                BigDecimal totalPayApplyOfTaxAmount;
                MultiSettleAmtService multiSettleAmtService = this.getMultiSettleAmtService();//获取多方分期结算服务
                boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
                String multiPayType = contract.getString("multipaytype");
                // Service totals are used only for a multi-party contract whose multipaytype is
                // separatepay; otherwise the contract-wide totals apply.
                if(multiPartSettlement && StringUtils.equals(multiPayType,"separatepay")){
                    totalSettleOfTaxAmount = multiSettleAmtService.getMultiSettleAmount(org,entryContPro,contract,period, supplier);
                    totalRealOfTaxAmount = multiSettleAmtService.getMultiPayAmount(org,entryContPro,contract,period,supplier);
                    totalPayApplyOfTaxAmount = multiSettleAmtService.getMultiPayApplyAmount(org,entryContPro,contract,period,supplier);
                }else{
                    totalSettleOfTaxAmount = contract.getBigDecimal("totalsettleoftaxamount");
                    totalRealOfTaxAmount = contract.getBigDecimal("totalrealoftaxamount");
                    totalPayApplyOfTaxAmount =  contract.getBigDecimal("totalapplyoftaxamount");
                }
                // Only the applied total is written as it is; the settled and paid totals are used
                // just to compute the rates below.
                entry.set("preapplyoftaxamtsum",totalPayApplyOfTaxAmount);
                // With a zero settled total both rates are skipped, and they keep whatever the
                // converted row already held.
                if(totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO)!=0 ){
                    BigDecimal startPaymentRate = totalRealOfTaxAmount.divide(totalSettleOfTaxAmount,10, RoundingMode.HALF_DOWN).multiply(BigDecimal.valueOf(100));
                    // Both ratios round to 10 decimals with HALF_DOWN before scaling by 100.
                    // Settled 1000, paid 200 and this payment 300 give a start rate of
                    // 20.0000000000 and an end rate of 50.0000000000.
                    BigDecimal endPaymentRate = (thisPaymentOfTaxAmount.add(totalRealOfTaxAmount)).divide(totalSettleOfTaxAmount,10,RoundingMode.HALF_DOWN).multiply(BigDecimal.valueOf(100));
                    entry.set("startpaymentrate",startPaymentRate);
                    entry.set("endpaymentrate",endPaymentRate);
                }
                //本次付款不含税金额 = 含税金额 - 税额
                entry.set("thispaymentamount",entry.getBigDecimal("thispaymentoftaxamount").subtract(entry.getBigDecimal("thispaymenttaxamount")));
            }
        }
    }

    /**
     * Returns a new instance on every call, so no service state carries from one row to the next.
     */
    public MultiSettleAmtService getMultiSettleAmtService() {
        return new MultiSettleAmtService();
    }
}
