/*
 * Checks, for each repayment bill being submitted, that its payer bank is enabled and that its
 * linked receipt entries are valid. Within one bill, a disabled payer bank is logged but checking
 * goes on, while a failed link rule or a failed receipt entry ends the checks of that bill. Each
 * receipt entry is checked in entry order, first against other repayment bills and then against
 * the receipt bill it points to. Only when every entry passes does verifyBillCanbeSubmit compare
 * the approved amount with the summed receipt amounts.
 */
package kd.fi.er.opplugin.web;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 提交操作时校验付款银行信息和关联单据信息正确性
 **/
class payerBankCheck extends AbstractValidator {
    /**
     * Validates each entity independently; a failure on one entity ends the checks of that entity
     * only, and the entities after it are still checked.
     */
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        // The label is the target of continue billLoop in the inner entry loop, which abandons the
        // remaining entries and the amount check of the current bill.
        billLoop:
        for(ExtendedDataEntity dataEntity : dataEntitys){
            DynamicObject payerbank = dataEntity.getDataEntity().getDynamicObject("payerbank");
            // A null payer bank passes. A disabled one adds an error without continue, so the
            // receipt checks below still run and may add more errors to the same bill.
            if (payerbank != null && !payerbank.getBoolean("enable"))  {
                this.addErrorMessage(dataEntity,ResManager.loadKDString("付款银行已禁用。" ,"ErReapymentSubmitOp_0", "fi-er-opplugin", new Object[0]));
            }
            // 判断还款单是否关联了收款单
            Long companyId = ErCommonUtils.getPk(dataEntity.getDataEntity().get("company"));
            DynamicObjectCollection recentryCollectoin = dataEntity.getDataEntity().getDynamicObjectCollection("recentry");
            int entryRowCount = recentryCollectoin.isEmpty() ? 0 : recentryCollectoin.size();
            // The link is required only when the company parameter from getRepayRelateReceive is
            // on and the operation key is approveandsubmit. With any other operation key, a bill
            // with no entries simply passes, because the entry checks below need at least one row.
            if(SystemParamterUtil.getRepayRelateReceive(companyId) && StringUtils.equals("approveandsubmit",getOperateKey()) && entryRowCount<1){
                this.addErrorMessage(dataEntity,ResManager.loadKDString("还款单未关联收款单，请先关联收款单。","ErRepayMentBillPlugin_5","fi-er-formplugin", new Object[0]));
                continue;
            }
            if(entryRowCount>=1) {
                for (int i = 0; i < recentryCollectoin.size(); i++) {
                    String recbillno = recentryCollectoin.get(i).getString("recbillno");
                    Long billid =(Long) dataEntity.getDataEntity().getPkValue();
                    // Looks for another repayment bill, excluding this one by its primary key,
                    // whose receipt entries already carry the same receipt bill number; any match
                    // means that receipt is already linked to a different bill.
                    QFilter qFilter = new QFilter("recentry.recbillno", "=", recbillno).and("id","!=",billid);
                    System.out.println("---qFilter---"+qFilter);
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("er_repaymentbill", "id,billno", new QFilter[]{qFilter});
                    if(null!=dynamicObject){
                        String msg = String.format( ResManager.loadKDString(String.format("关联收款单（%1$s）已被还款单（%2$s）关联，请重新关联收款单。",recbillno,dynamicObject.getString("billno")),"ErRepayMentBillPlugin_8","fi-er-formplugin", new Object[0]));
                        this.addErrorMessage(dataEntity, msg);
                        continue billLoop;
                    }else {
                        long recbillid = recentryCollectoin.get(i).getLong("recbillid");
                        // Loads the receipt bill by the id stored on the entry; a null result
                        // means the referenced receipt cannot be found.
                        DynamicObject casRecbill = BusinessDataServiceHelper.loadSingle(recbillid, "cas_recbill");
                        if(casRecbill == null){
                            Object[] args = new Object[]{
                                    recbillno};
                            String msg=String.format( ResManager.loadKDString(String.format("关联收款单（%1$s）不存在，请重新关联收款单。",args),"ErRepayMentBillPlugin_10","fi-er-formplugin", new Object[0]));
                            this.addErrorMessage(dataEntity, msg);
                            continue billLoop;
                        }

                        // Only billstatus D is accepted; any other status fails the entry.
                        if(casRecbill != null && !"D".equals(casRecbill.getString("billstatus"))){
                            Object[] args = new Object[]{
                                    recbillno};
                            String msg=String.format( ResManager.loadKDString(String.format("关联收款单（%1$s）不是已收款状态，请重新关联收款单。",args),"ErRepayMentBillPlugin_9","fi-er-formplugin", new Object[0]));
                            this.addErrorMessage(dataEntity, msg);
                            continue billLoop;
                        }
                        // The receipt must also have confirmlogo set. This is checked after the
                        // status, so a receipt with both faults reports only the status error.
                        if(casRecbill != null && !casRecbill.getBoolean("confirmlogo")){
                            Object[] args = new Object[]{
                                    recbillno};
                            String msg=String.format( ResManager.loadKDString(String.format("关联收款单（%1$s）未认款，请重新关联收款单。",args),"ErRepayMentBillPlugin_11","fi-er-formplugin", new Object[0]));
                            this.addErrorMessage(dataEntity, msg);
                            continue billLoop;
                        }
                    }
                }
                // 判断还款总金额是否不等于收款总金额
                if(!verifyBillCanbeSubmit(dataEntity)){
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("还款总金额（本位币）不等于收款总金额（本位币）。","ErRepayMentBillPlugin_6","fi-er-formplugin", new Object[0]));
                    continue;
                }
            }
        }
    }

    /**
     * 判断还款总金额是否不等于收款总金额
     * @param dataEntity
     * @return
     */
    public boolean verifyBillCanbeSubmit(ExtendedDataEntity dataEntity) {
        // Stays false when the entry collection is null or empty, so a bill with no receipt
        // entries never passes this check.
        Boolean canBeSubmit = false;
        DynamicObjectCollection recentryCollectoin = dataEntity.getDataEntity().getDynamicObjectCollection("recentry");
        if(recentryCollectoin!=null && !recentryCollectoin.isEmpty()) {
            BigDecimal totalActrecamt = BigDecimal.ZERO;
            BigDecimal totalfee = BigDecimal.ZERO;
            for (int i = 0; i < recentryCollectoin.size(); i++) {
                BigDecimal actrecamt = recentryCollectoin.get(i).getBigDecimal("actrecamt");
                // 获取分录关联的收款单
                Long recbillid = recentryCollectoin.get(i).getLong("recbillid");
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(recbillid, "cas_recbill");
                if(dynamicObject!=null){
                    // The receipt bill's localamt replaces the entry's actrecamt when the two
                    // differ; for example, an entry amount of 100 against a receipt localamt of 98
                    // adds 98 to the total.
                    if (dynamicObject.containsProperty("localamt") && dynamicObject.getBigDecimal("localamt").compareTo(actrecamt) != 0) {
                        actrecamt = dynamicObject.getBigDecimal("localamt");
                    }

                    // Fees are summed separately and added to the total only when the isIncludeFee
                    // config below is the string true.
                    if(dynamicObject.containsProperty("fee") && dynamicObject.getBigDecimal("fee") != null){
                        totalfee =  totalfee.add(dynamicObject.getBigDecimal("fee"));
                    }
                }
                totalActrecamt = totalActrecamt.add(actrecamt);
            }
            if("true".equals(ErStdConfig.get("isIncludeFee"))){
                // 是否把收款单金额中的手续费算到总收款额中
                totalActrecamt = totalActrecamt.add(totalfee);
            }
            BigDecimal approveamount = dataEntity.getDataEntity().getBigDecimal("approveamount");
            // Compares approveamount with the total as an absolute difference with a tolerance of
            // 0.1: approving 100.05 against a total of 100 gives 0.05 and passes, while 100.20
            // gives 0.20 and fails.
            double diff = Math.abs(approveamount.subtract(totalActrecamt).doubleValue());
            if (diff<=0.1){
                canBeSubmit =  true;
            }
        }
        return canBeSubmit;
    }
}
