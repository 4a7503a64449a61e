/*
 * Runs the manual repay operation for trip-request loan bills: it first checks that the bill may
 * be repaid, then marks it settled and recalculates the repay and balance amounts. The validator
 * requires status G and rejects bills that still have downstream bills with status A to D. Before
 * that check, it drops pay bills and agent pay bills, along with the bills downstream of them.
 * beforeExecuteOperationTransaction then sets the header and each tripentry row, based on whether
 * any amount has already been reimbursed.
 */
package kd.fi.er.opplugin.web;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ErTripReqLoanBillManualRepayOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These are the header and tripentry amounts read or written by
        // beforeExecuteOperationTransaction, plus the status the validator checks.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("balanceamount");
        fieldKeys.add("returnedamount");
        fieldKeys.add("approveamount");
        fieldKeys.add("ismanualrepay");
        fieldKeys.add("usedamount");
        fieldKeys.add("triporiaccappamount");
        fieldKeys.add("tripaccappamount");
        fieldKeys.add("triporiamount");
        fieldKeys.add("tripamount");
        fieldKeys.add("accusedamount");
        fieldKeys.add("oriaccusedamount");
        fieldKeys.add("experepayamount");
        fieldKeys.add("expeorirepayamount");
        fieldKeys.add("accbalanceamount");
        fieldKeys.add("oriaccbalanceamount");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billEntities = this.getDataEntities();
                for (ExtendedDataEntity billEntity : billEntities) {
                    // The primary key is cast to Long, because findTargetBills takes an array of
                    // Long IDs.
                    Long billPkId =(Long) billEntity.getBillPkId();
                    DynamicObject bill = billEntity.getDataEntity();
//                    判断单据是否为已付款状态，非已付款不允许手动还款
                    if(! StringUtils.equals("G",bill.getString("billstatus"))){
                        // A wrong status adds a fatal message, but the loop still goes on to the
                        // downstream check for the same bill.
                        this.addFatalErrorMessage(billEntity, ResManager.loadKDString("非已付款状态单据, 无需手动还款。", "ErTripReqLoanBillManualRepayOp_0", "fi-er-opplugin", new Object[0]));
                    }
                    String entityName = bill.getDataEntityType().getName();

                    // The result maps each downstream entity name to the IDs of this bill's
                    // downstream bills of that type.
                    Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entityName, new Long[]{billPkId});
//                    存在付款单或代发单时，排除其自身及其下游单据，不参与在途校验
                    if(!CollectionUtils.isEmpty(targetBills)){
                        // Both helper calls run when either type is present, and each returns at
                        // once when its own type is absent.
                        if(targetBills.containsKey("cas_paybill")||targetBills.containsKey("cas_agentpaybill")){
                            preDealTargetBills("cas_paybill",targetBills);
                            preDealTargetBills("cas_agentpaybill",targetBills);
                        }
                    }
                    Iterator<Map.Entry<String, HashSet<Long>>> tBillIt = targetBills.entrySet().iterator();
                    while (tBillIt.hasNext()) {
                        Map.Entry<String, HashSet<Long>> tBill = tBillIt.next();
                        String tBillEntityId = tBill.getKey();
                        Set<Long> tBillIds = tBill.getValue();
                        // Statuses A to D are treated as in progress, which the error message
                        // reports as bills that block manual repay.
                        QFilter statusFilter = new QFilter("billstatus", "in", new String[]{"A", "B", "C", "D"});
                        QFilter idFilter = new QFilter("id", "in", tBillIds);
                        // One matching bill per entity type is enough, so queryOne is used; each
                        // blocking entity type adds its own error message.
                        DynamicObject targetBillDym = QueryServiceHelper.queryOne(tBillEntityId, "id", new QFilter[]{statusFilter, idFilter});
                        if (targetBillDym != null) {
                            this.addErrorMessage(billEntity, ResManager.loadKDString("下游存在在途单据, 无法手动还款。", "ErTripReqLoanBillManualRepayOp_1", "fi-er-opplugin", new Object[0]));
                        }
                    }
                }
            }
            // Removes the given entity type from the map, plus the IDs of every bill that appears
            // downstream of its bills. The downstream removal is by ID, and an entity type is
            // dropped only when none of its bills remain.
            private void preDealTargetBills(String entityName,Map<String, HashSet<Long>> targetBills){
                HashSet<Long> payBillIds = targetBills.get(entityName);
                if(CollectionUtils.isEmpty(payBillIds)){
                    return;
                }
//                获取付款单下游单据
                Map<String, HashSet<Long>> downCasPayBills = BFTrackerServiceHelper.findTargetBills(entityName, payBillIds.toArray(new Long[0]));
                Iterator<Map.Entry<String, HashSet<Long>>> iterator = targetBills.entrySet().iterator();
                while(iterator.hasNext()){
                    Map.Entry<String, HashSet<Long>> next = iterator.next();
                    HashSet<Long> downIds = downCasPayBills.get(next.getKey());
                    if(downIds != null){
                        // For example, if the loan bill reaches IDs {1,2} of one type and a pay
                        // bill reaches {2}, only {1} is left for the in-progress check.
                        next.getValue().removeAll(downIds);
                        if(next.getValue().isEmpty()){
                            iterator.remove();
                        }
                    }
                }
                // The pay or agent-pay type itself is removed last, so none of its bills is
                // checked for in-progress status.
                targetBills.remove(entityName);
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        for (DynamicObject loanBill : e.getDataEntities()) {
            // These header values are read before the writes below, so the branches see the
            // amounts stored before the operation.
            BigDecimal headRepayed = loanBill.getBigDecimal("returnedamount");
            BigDecimal headReimbursed = loanBill.getBigDecimal("usedamount");
            BigDecimal headApproveAmount = loanBill.getBigDecimal("approveamount");
//            认定为还款还是报销
            String repayCase = "both";
            // 已还款/或报销
            loanBill.set("billstatus", "I");
//            标记为手动还款
            loanBill.set("ismanualrepay", true);
            // Example: approve 1000, used 300, returned 200 gives returned 700 and balance 0; the
            // case becomes both because returned was not zero. The earlier returned value is
            // overwritten, not added to.
            if(headReimbursed.compareTo(BigDecimal.ZERO)!=0){
                repayCase = "reimburse";
                loanBill.set("balanceamount", BigDecimal.ZERO);
                loanBill.set("returnedamount", headApproveAmount.subtract(headReimbursed));
                if(headRepayed.compareTo(BigDecimal.ZERO)!=0){
                    repayCase = "both";
                }
            } else {
                // With nothing reimbursed, the whole approved amount counts as returned; the case
                // is neither when nothing had been returned before either.
                repayCase = "repay";
                loanBill.set("balanceamount", BigDecimal.ZERO);
                loanBill.set("returnedamount", headApproveAmount);
                if(headRepayed.compareTo(BigDecimal.ZERO)==0){
                    repayCase = "neither";
                }
            }
            DynamicObjectCollection loanDetailEntry = loanBill.getDynamicObjectCollection("tripentry");
            for(DynamicObject loanDetail : loanDetailEntry){
                BigDecimal detailAppOriAmount = loanDetail.getBigDecimal("triporiaccappamount");
                BigDecimal detailAppAmount = loanDetail.getBigDecimal("tripaccappamount");
                BigDecimal detailReimburseAmount = loanDetail.getBigDecimal("accusedamount");
                BigDecimal detailReimburseOriAmount = loanDetail.getBigDecimal("oriaccusedamount");
                // The detail rows only distinguish whether anything was reimbursed: both and
                // reimburse share one branch, and repay and neither share the other.
                switch (repayCase) {
                    case "both":
                    case "reimburse":
                        // Example: a row with approved 500 and reimbursed 200 gets a repay amount
                        // of 300, in both original and local currency, and its balances are set to
                        // zero.
                        loanDetail.set("expeorirepayamount", detailAppOriAmount.subtract(detailReimburseOriAmount));
                        loanDetail.set("experepayamount", detailAppAmount.subtract(detailReimburseAmount));
                        loanDetail.set("oriaccbalanceamount", BigDecimal.ZERO);
                        loanDetail.set("accbalanceamount",BigDecimal.ZERO);
                        break;
                    case "repay":
                    case "neither":
                        // With no reimbursement, each row's full approved amount becomes its repay
                        // amount, and its balances are set to zero.
                        loanDetail.set("expeorirepayamount", detailAppOriAmount);
                        loanDetail.set("experepayamount", detailAppAmount);
                        loanDetail.set("accbalanceamount",BigDecimal.ZERO);
                        loanDetail.set("oriaccbalanceamount",BigDecimal.ZERO);
                        break;
                }
            }
        }
    }
}
