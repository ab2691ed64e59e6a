/*
 * After conversion, fills each contract entry row of the target documents with figures from its
 * income contract. These are the settled, received and applied totals, the unreceived amount, the
 * starting receipt rate in percent and the receipt tax amount. For each row the contract is
 * reloaded by key. The totals then come either from MultiSettleAmtService, scoped by the header
 * org and period and the row's contpro, or from the contract's own total fields.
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
 * 收入申请单生成收款登记单时的转换插件
 *
 */
public class IncomeApplyToIncomeRegisterConvertPlugin extends AbstractPmctConvertPlugin {

    @Override
    public void afterConvert(AfterConvertEventArgs e){
        super.afterConvert(e);
        ExtendedDataEntitySet extendedDataEntitySet = e.getTargetExtDataEntitySet();
        //获取目标单据主实体
        String tgtTypeName = this.getTgtMainType().getName();
        // Only data packets of the target main entity are visited, and each packet's header org
        // and period apply to all of its rows.
        ExtendedDataEntity[] extendedDataEntities = extendedDataEntitySet.FindByEntityKey(tgtTypeName);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject org = dataEntity.getDynamicObject("org");
            DynamicObject period = dataEntity.getDynamicObject("period");
            DynamicObjectCollection contractEntries = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : contractEntries) {
                DynamicObject contract = entry.getDynamicObject("entrycontract");
                // Swaps the row's contract reference for a full load from pmct_incontract by
                // primary key; the flags and totals below are read from this loaded record, one
                // load per row.
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
                DynamicObject entryContPro = entry.getDynamicObject("contpro");
                BigDecimal thisPaymentOfTaxAmount = entry.getBigDecimal("receiptoftaxamount");
                BigDecimal totalSettleOfTaxAmount;
                BigDecimal totalRealOfTaxAmount;
                BigDecimal totalApplyOfTaxAmount;
                MultiSettleAmtService multiSettleAmtService = this.getMultiSettleAmtService();//获取多方分期结算服务
                boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
                String multiPayType = contract.getString("multipaytype");
                if(multiPartSettlement && StringUtils.equals(multiPayType,"separatepay")){//多方结算且分开支付时按合同项目汇总
                    // The final argument is null here, where the payment-side plugin passes the
                    // row's contpartb party.
                    totalSettleOfTaxAmount = multiSettleAmtService.getMultiSettleAmount(org,entryContPro,contract,period,null);//总结算金额(含税)
                    totalRealOfTaxAmount = multiSettleAmtService.getMultiIncomeAmount(org,entryContPro,contract,period);//总实际金额(含税)
                    totalApplyOfTaxAmount = multiSettleAmtService.getMultiIncomeApplyAmount(org,entryContPro,contract,period);//总申请金额(含税)
                }else{
                    totalSettleOfTaxAmount = contract.getBigDecimal("totalsettleoftaxamount");
                    totalRealOfTaxAmount = contract.getBigDecimal("totalrealoftaxamount");
                    totalApplyOfTaxAmount =  contract.getBigDecimal("totalapplyoftaxamount");
                }
                entry.set("totalsettleoftaxamount",totalSettleOfTaxAmount);//合同总结算金额
                entry.set("totalrealoftaxamount",totalRealOfTaxAmount);//合同累计收款
                entry.set("preapplyoftaxamtsum",totalApplyOfTaxAmount);
                // Unreceived amount is settled minus received, e.g. 1000 - 250 = 750, and it goes
                // negative if more was received than settled.
                entry.set("totalunreceiptamount",totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount));//累计未收款金额
                // With a zero settled total the division is skipped, and startreceiptrate keeps
                // whatever value the converted row already had.
                if(totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO)!=0 ){
                    // The ratio is rounded to 6 decimals with HALF_DOWN before scaling to a
                    // percentage: 250 / 1000 gives 0.250000, then 25.000000.
                    entry.set("startreceiptrate",totalRealOfTaxAmount.divide(totalSettleOfTaxAmount,6, RoundingMode.HALF_DOWN).multiply(BigDecimal.valueOf(100)));
                }
                entry.set("receipttaxamount",thisPaymentOfTaxAmount.subtract(entry.getBigDecimal("receiptamount")));//本次收款税额 = 含税金额 - 不含税金额
            }
        }
    }

    /**
     * Returns a new instance on every call, and afterConvert asks for one per entry row, so no
     * service state carries between rows.
     */
    public MultiSettleAmtService getMultiSettleAmtService() {
        return new MultiSettleAmtService();
    }
}
