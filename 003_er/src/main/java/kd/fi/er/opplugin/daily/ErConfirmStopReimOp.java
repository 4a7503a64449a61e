/*
 * Runs the stop-reimbursement operation on an approved amount. A validator checks that the
 * receiving-info rows add up to the bill's approveamount. For apply-pay bills it also checks that
 * no row's approved amount is below its paid amount. Before the transaction each bill is checked
 * again at head level (approved not below paid), its status is set from its paid and unpaid
 * amounts, and prepay bills get their unpaid repayment amount recalculated. After the transaction,
 * paid bills and all apply-pay bills run the wbsourcebill operation to write back to their source
 * bills. Only a failed apply-pay write-back throws; the other failures are only logged.
 */
package kd.fi.er.opplugin.daily;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * @Description: 核定金额停报操作插件
 */
public class ErConfirmStopReimOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(ErConfirmStopReimOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields read by the validator and by both transaction hooks are added here so they are
        // loaded with the bills.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("payamount"); // 已付金额
        fieldKeys.add("notpayamount"); // 未付金额
        fieldKeys.add("billstatus"); // 单据状态
        fieldKeys.add("expenseentryentity"); // 费用明细
        fieldKeys.add("expeapprovecurramount");// 费用核定本位币金额
        fieldKeys.add("expnonpayamount");// 未还款金额

        fieldKeys.add("orireceiveamount");
        fieldKeys.add("receiveamount");
        fieldKeys.add("approveamount");// 核定金额（本位币）
        fieldKeys.add("accapprovecurramount"); // 核定金额

        fieldKeys.add("oriaccpayedamount"); // 收款信息-已付原币
        fieldKeys.add("accpayedamount"); // 收款信息-已付本位币
        fieldKeys.add("oriaccnotpayamount"); // 收款信息-未付原币
        fieldKeys.add("accnotpayamount"); // 收款信息-未付本位币
        fieldKeys.add("accapprovecurramount"); // 收款信息-核定本币
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for(DynamicObject dataEntity : dataEntities) {
            // 已付金额
            BigDecimal payedAmount = dataEntity.getBigDecimal("payamount");
            // 未付金额
            BigDecimal notPayAmount = dataEntity.getBigDecimal("notpayamount");
            // 核定金额
            BigDecimal approveAmount = dataEntity.getBigDecimal("approveamount");
            // Compared per bill with no tolerance: approveamount 80 against payamount 100 throws,
            // which aborts the operation instead of failing only this bill; apply-pay bills get
            // their own message.
            if(approveAmount.compareTo(payedAmount) < 0) {
                if(!ErEntityTypeUtils.isApplyPayBill(dataEntity.getDataEntityType().getName())){
                    throw new KDBizException(ResManager.loadKDString("核定金额不允许小于已付金额。", "ErConfirmStopReimOp_0",
                            "fi-er-opplugin", new Object[0]));
                }else{
                    throw new KDBizException(ResManager.loadKDString("本次核定付款金额不允许小于已付金额。", "ErConfirmStopReimOp_1",
                            "fi-er-opplugin", new Object[0]));
                }
            }
            // 已付金额为0且未付金额为0:单据状态='已终止' 如果已付金额>0且未付金额=0,单据状态='已付款'
            if(payedAmount.compareTo(BigDecimal.ZERO) == 0 && notPayAmount.compareTo(BigDecimal.ZERO) == 0) {
                // Example: paid 0 and unpaid 0 gives "I"; paid 100 and unpaid 0 gives "G"; any
                // non-zero unpaid amount leaves the status as loaded.
                dataEntity.set("billstatus", "I");
            }else if(payedAmount.compareTo(BigDecimal.ZERO) > 0 && notPayAmount.compareTo(BigDecimal.ZERO) == 0) {
                dataEntity.set("billstatus", "G");
            }

            if(ErEntityTypeUtils.isPrePayBill(dataEntity.getDataEntityType().getName())) {
                //预付单重新计算未还款金额
                PublicBillUtil.calNonpayAmount(dataEntity);
            }

        }
    }

    /**
     * The validator works on the selected bills before beforeExecuteOperationTransaction, so the
     * row-level checks come ahead of the head-level check there.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        // 增加停报校验器
        e.addValidator(new StopReimValidator());
    }

    /**
     * 停报业务校验器
     */
    static class StopReimValidator extends AbstractValidator {
        /**
         * Each selected bill is checked on its own; a failing bill gets an error message and the
         * loop moves on to the next bill.
         */
        @Override
        public void validate() {
        	//校验多选的每一张单据
            ExtendedDataEntity[] billsExtendedDataEntity = this.getDataEntities();
            for (ExtendedDataEntity billExtendedDataEntity: billsExtendedDataEntity) {
            	DynamicObject bill = billExtendedDataEntity.getDataEntity();
            	//核定金额
            	BigDecimal payAmount = bill.getBigDecimal("approveamount");
            	//获取收款信息的付款分录
				DynamicObjectCollection accEntry = bill.getDynamicObjectCollection("accountentry");
				// Bills that are not apply-pay bills compare approveamount with the sum of
				// receiveamount over accountentry; example: approved 300 against rows of 100 and
				// 150 (sum 250) fails.
				if (!ErEntityTypeUtils.isApplyPayBill(bill.getDataEntityType().getName())) {
					//非付款申请单，收款分录分录金额总计（收款信息本位币.付款金额）
					BigDecimal accEntryTotalPayAmount = accEntry.stream().map(row->row.getBigDecimal("receiveamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
					//分录累计金额必须等于核定金额
					if(payAmount.compareTo(accEntryTotalPayAmount) != 0) {
						addErrorMessage(billExtendedDataEntity, ResManager.loadKDString("收款信息分录累计金额不等于付现金额。", "ReimburseBillSubmitValidator_5", "fi-er-opplugin", new Object[0]));
						continue;
					}
				} else {
					// 付款申请单直接用分录上的字段
					if(bill.containsProperty("accapprovecurramount")){
						//分录的核定金额
						BigDecimal accEntryTotalPayAmount = accEntry.stream().map(row->row.getBigDecimal("accapprovecurramount")).reduce(BigDecimal.ZERO, BigDecimal::add);
						// This sum check runs only when the bill type has accapprovecurramount; if
						// it fails, the row check below is skipped for this bill.
						if(payAmount.compareTo(accEntryTotalPayAmount) != 0) {
							addErrorMessage(billExtendedDataEntity, ResManager.loadKDString("收款信息分录累计核定金额不等于本次核定付款金额。", "ErConfirmStopReimOp_2", "fi-er-opplugin", new Object[0]));
							continue;
						}
					}
					// Runs even when the sum check was skipped, and stops at the first row whose
					// approved amount is below its paid amount, so each bill gets at most one row
					// error, with rows numbered from 1.
					if(accEntry != null && accEntry.size() > 0){
						for (int i = 0; i < accEntry.size(); i++) {
							if(accEntry.get(i).getBigDecimal("accapprovecurramount").compareTo(accEntry.get(i).getBigDecimal("accpayedamount")) < 0){
								addErrorMessage(billExtendedDataEntity, String.format(ResManager.loadKDString("\"收款信息分录\"第%1$s行核定金额不允许小于已付金额。", "ErConfirmStopReimOp_3", "fi-er-opplugin", new Object[0]), i+1));
								break;
							}
						}
					}
				}
            }
        }

    }

    /**
     * Write-backs run one bill at a time, and each time pKids holds only that bill's primary key.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for(DynamicObject dataEntity : dataEntities) {
            // 单据状态
            String billstatus = dataEntity.getString("billstatus");
            // 当前单据主键
            Object[] pKids = Arrays.stream(new DynamicObject[] {dataEntity})
                    .map(v -> v.getPkValue()).toArray();
            OperateOption option = OperateOption.create();
            // Apply-pay bills write back whatever their status; other bills do so only when the
            // status is "G", which beforeExecuteOperationTransaction may have just set.
            if("G".equals(billstatus)||ErEntityTypeUtils.isApplyPayBill(dataEntity.getDataEntityType().getName())){
                if(ErEntityTypeUtils.isApplyPayBill(dataEntity.getDataEntityType().getName())){
                    logger.info("出纳集成,付款申请单反写合同付款条目开始,付款申请单ids:" + Arrays.toString(pKids));

                    // Write-back for the apply-pay bill itself; on failure it throws with the
                    // serialized operation result appended to the message, so the public
                    // reimbursement step is not reached.
                    OperationResult operationResult = OperationServiceHelper.executeOperate("wbsourcebill", "er_applypaybill", pKids, option);
                    Set<Object> recsrcbillid = new HashSet<>();
                    if(!operationResult.isSuccess()){
                        ValidateResultCollection validateResult = operationResult.getValidateResult();
                        logger.info("出纳集成,付款申请单反写合同付款条目失败,原因:" + validateResult.getMessage());
                        String msg = ResManager.loadKDString("出纳集成，反写上游单据失败：", "PublicReimBillWriteBackService_0", "fi-er-mservice", new Object[0]);
                        throw new KDBizException(msg + SerializationUtils.toJsonString(operationResult));
                    }else{
                        // pKids has one element, so this runs once and collects the recsrcbillid
                        // of every accountentry row of the bill, with duplicates dropped by the
                        // set.
                        Arrays.stream(pKids).forEach(data ->{
                            DynamicObjectCollection accountentry = dataEntity.getDynamicObjectCollection("accountentry");
                            recsrcbillid.addAll(accountentry.stream().map(v -> v.get("recsrcbillid")).collect(Collectors.toSet()));
                        });


                        // Keeps only the collected ids that exist as er_publicreimbursebill
                        // records; those bills then run their own wbsourcebill operation.
                        DynamicObjectCollection pubColl = QueryServiceHelper.query("er_publicreimbursebill", "id", new QFilter[]{new QFilter("id", "in", recsrcbillid)});
                        if(pubColl.size() > 0){
                            Object[] pubids = pubColl.stream().map(v -> v.get("id")).toArray();
                            OperateOption operateOption = OperateOption.create();
                            operationResult = OperationServiceHelper.executeOperate("wbsourcebill", "er_publicreimbursebill", pubids, operateOption);
                            // A failure here is only logged; no exception is thrown.
                            if(operationResult.isSuccess()){
                                logger.info("出纳集成,对公报销单反写费用合同台账成功！");
                            }else{
                                ValidateResultCollection validateResult = operationResult.getValidateResult();
                                logger.info("出纳集成,对公报销单反写费用合同台账失败,原因:" + validateResult.getMessage());
                            }
                        }



                    }
                    // Reached only when the apply-pay write-back succeeded, whatever the result of
                    // the public reimbursement step.
                    logger.info("出纳集成,付款申请单反写合同付款条目成功!");
                    logger.info("出纳集成,付款申请单反写合同付款条目结束!");
                }else {
                    logger.info("出纳集成,预付单/借款单反写合同付款条目开始,预付单/借款单ids:" + Arrays.toString(pKids));
                    // Bills with status "G" that are neither loan bills nor prepay bills fall
                    // through both checks and write back nothing.
                    if(ErEntityTypeUtils.isDailyLoanBill(dataEntity.getDataEntityType().getName())){
                        //借款单-反写合同付款条目
                        OperationResult operationResult = OperationServiceHelper.executeOperate("wbsourcebill", "er_dailyloanbill",pKids, option);
                        // Loan and prepay write-back failures are logged only; no exception is
                        // thrown.
                        if(operationResult.isSuccess()) {
                            logger.info("出纳集成,借款单反写合同付款条目成功!");
                        } else {
                            ValidateResultCollection validateResult = operationResult.getValidateResult();
                            logger.info("出纳集成,借款单反写合同付款条目失败,原因:" + validateResult.getMessage());
                        }

                    }else if(ErEntityTypeUtils.isPrePayBill(dataEntity.getDataEntityType().getName())){
                        //预付单-反写合同付款条目
                        OperationResult operationResult = OperationServiceHelper.executeOperate("wbsourcebill", "er_prepaybill",pKids, option);
                        if(operationResult.isSuccess()) {
                            logger.info("出纳集成,预付单反写合同付款条目成功!");
                        } else {
                            ValidateResultCollection validateResult = operationResult.getValidateResult();
                            logger.info("出纳集成,预付单反写合同付款条目失败,原因:" + validateResult.getMessage());
                        }
                    }
                }
            }
        }
    }
}
