/*
 * Runs a manual repayment of a loan bill. The validator accepts only paid bills ("G") and rejects
 * any bill that has an in-transit downstream bill, leaving out payment bills and whatever follows
 * from them. Before the transaction each bill gets status "I" and is flagged ismanualrepay. Its
 * remaining balance is then moved into the repaid amounts at head and row level. What counts as
 * repaid depends on whether part of the loan was already cleared by reimbursement: if so, the rest
 * of the approved amount is repaid; if not, the whole approved amount is.
 */
package kd.fi.er.opplugin.daily;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ErLoanBillManualRepay extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ErLoanBillManualRepay.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Head and detail amounts read or written in beforeExecuteOperationTransaction are added
        // here so they are loaded.
        List<String> fieldKeys = e.getFieldKeys();

        //主表字段
        fieldKeys.add("billstatus");
        fieldKeys.add("balanceamount");
        fieldKeys.add("returnedamount");
        fieldKeys.add("appliedreimburseamount");
        fieldKeys.add("approveamount");
        fieldKeys.add("ismanualrepay");

        //子表字段
        fieldKeys.add("expeapproveamount");
        fieldKeys.add("expeapprovecurramount");
        fieldKeys.add("orgiexpebalanceamount");
        fieldKeys.add("expebalanceamount");
        fieldKeys.add("expehasreimamount");
        fieldKeys.add("expeorihasreimamount");
        fieldKeys.add("expusedamount");
        fieldKeys.add("exporiusedamount");
        fieldKeys.add("experepayamount");
        fieldKeys.add("expeorirepayamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        AbstractValidator abstractValidator = new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billEntities = this.getDataEntities();
                for (ExtendedDataEntity billEntity : billEntities) {
                    // The bill key is cast to Long so it can go into the Long[] passed to
                    // findTargetBills.
                    Long billPkId = (Long) billEntity.getBillPkId();
                    DynamicObject bill = billEntity.getDataEntity();

                    //非已付款状态单据, 无需手动还款
                    if (!StringUtils.equals("G", bill.getString("billstatus"))) {
                        // No continue follows, so a bill not in "G" is still checked for
                        // in-transit bills and may get two errors.
                        this.addErrorMessage(billEntity, ResManager.loadKDString("非已付款状态单据, 无需手动还款。", "ErLoanBillManualRepay_0", "fi-er-opplugin", new Object[0]));
                    }

                    String entityName = bill.getDataEntityType().getName();
                    // Maps each downstream entity name to the ids of this bill's downstream bills
                    // of that entity.
                    Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entityName, new Long[]{billPkId});
                    //付款单及其下游单据不参与在途校验
                    List<String> containTargetList = new ArrayList<>();
                    // Pay bills and agent pay bills are taken out of the in-transit check,
                    // together with the downstream bills reached through them; the second call
                    // sees the id sets already reduced by the first.
                    if (!CollectionUtils.isEmpty(targetBills) && (targetBills.containsKey("cas_paybill") || targetBills.containsKey("cas_agentpaybill"))) {
                        this.preDealTargetBills("cas_paybill", targetBills, containTargetList);
                        this.preDealTargetBills("cas_agentpaybill", targetBills, containTargetList);
                    }

                    //其余下游单据
                    Set<String> targetBillKeys = targetBills.keySet();
                    // An entity stays in the check unless preDealTargetBills emptied it or it is a
                    // payment entity, and it keeps only the ids not reached through a payment
                    // bill.
                    List<String> otherTargetList = new ArrayList<>();
                    for (String key : targetBillKeys) {
                        if (!containTargetList.contains(key)) {
                            otherTargetList.add(key);
                        }
                    }
                    if (otherTargetList.size() > 0) {
                        for (String key_number : otherTargetList) {
                            Set<Long> billIds = targetBills.get(key_number);
                            // One query per entity, and each entity with a bill in status A to D
                            // adds its own error, so one loan bill can get several messages.
                            QFilter statusFilter = new QFilter("billstatus", "in", new String[]{"A", "B", "C", "D"});//未审核,已提交,审核中,退回修改
                            QFilter idFilter = new QFilter("id", "in", billIds);
                            DynamicObject targetBillDym = QueryServiceHelper.queryOne(key_number, "id", new QFilter[]{statusFilter, idFilter});
                            if (targetBillDym != null) {
                                this.addErrorMessage(billEntity, ResManager.loadKDString("下游存在在途单据, 无法手动还款。", "ErLoanBillManualRepay_1", "fi-er-opplugin", new Object[0]));
                            }
                        }
                    }
                }

            }

            // Removes from targetBills the ids of the bills downstream of these payment bills, and
            // adds entityName and every entity left with no ids to coll; returns without changing
            // anything when this payment type has no ids.
            private void preDealTargetBills(String entityName, Map<String, HashSet<Long>> targetBills, List<String> coll) {
                Set<String> entityNameSet = targetBills.keySet();
                HashSet<Long> payBillIds = targetBills.get(entityName);
                if (CollectionUtils.isEmpty(payBillIds)) {
                    return;
                }
                // Example: targetBills {cas_paybill:{1}, X:{5,6}}, where pay bill 1 leads to
                // X:{5}; X drops to {6} and stays checked. If it led to X:{5,6}, X would become
                // empty and be added to coll.
                Map<String, HashSet<Long>> downCasPayBills = BFTrackerServiceHelper.findTargetBills(entityName, payBillIds.toArray(new Long[0]));
                Iterator<String> iterator = entityNameSet.iterator();
                while (iterator.hasNext()) {
                    String next = iterator.next();
                    if (downCasPayBills.containsKey(next)) {
                        // Changes the sets inside targetBills in place, and the caller's later
                        // loop reads those reduced sets.
                        targetBills.get(next).removeAll(downCasPayBills.get(next));
                        if (targetBills.get(next).isEmpty()) {
                            coll.add(next);
                        }
                    }
                }
                // The payment entity is left out of the check even though its own id set is not
                // changed.
                coll.add(entityName);
            }

        };
        e.addValidator(abstractValidator);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // All head amounts are read before any is overwritten, so returnedamount below replaces
        // the earlier repaid amount instead of adding to it.
        for (DynamicObject loanBill : e.getDataEntities()) {
            BigDecimal headRepayed = loanBill.getBigDecimal("returnedamount");//已还款
            BigDecimal headReimbursed = loanBill.getBigDecimal("appliedreimburseamount");//已冲借款
            BigDecimal headApproveAmount = loanBill.getBigDecimal("approveamount");//本币核定

            // The starting value is always replaced below; the four cases fall into two paths,
            // since both/reimburse and repay/neither are handled the same way on the rows.
            String repayCase = "both";//both 情况一, reimburse 情况二, repay 情况三, neither 情况四

            loanBill.set("billstatus", "I");

            loanBill.set("ismanualrepay", Boolean.TRUE);
            //Label1:情况二: 已冲借款不为0且已还款为0
            //Label2:情况一: 已冲借款不为0且已还款不为0
            if (headReimbursed.compareTo(BigDecimal.ZERO) != 0) {
                repayCase = "reimburse";

                loanBill.set("balanceamount", BigDecimal.ZERO);
                loanBill.set("returnedamount", headApproveAmount.subtract(headReimbursed));

                //情况一特殊处理
                if (headRepayed.compareTo(BigDecimal.ZERO) != 0) {
                    repayCase = "both";
                }
            } else {
                //Label3:情况三: 已冲借款为0且已还款不为0,
                //Label4:导致本次还款行为属于情况四: 已冲借款为0且已还款为0
                repayCase = "repay";
                loanBill.set("balanceamount", BigDecimal.ZERO);
                loanBill.set("returnedamount", headApproveAmount);

                //情况四特殊处理
                if (headRepayed.compareTo(BigDecimal.ZERO) == 0) {
                    repayCase = "neither";
                }
            }

            DynamicObjectCollection loanDetailEntry = loanBill.getDynamicObjectCollection("expenseentryentity");//借款明细

            // Rows follow the head path. With reimbursement, each row repays its approved minus
            // reimbursed amount in both original and local currency, e.g. 500 approved and 200
            // reimbursed gives 300. Without it, each row repays its full approved amount. Row
            // balances are set to zero either way.
            for (DynamicObject loanDetail : loanDetailEntry) {
                BigDecimal detailAppOriAmount = loanDetail.getBigDecimal("expeapproveamount");
                BigDecimal detailAppAmount = loanDetail.getBigDecimal("expeapprovecurramount");
                BigDecimal detailReimburseAmount = loanDetail.getBigDecimal("expehasreimamount");
                BigDecimal detailReimburseOriAmount = loanDetail.getBigDecimal("expeorihasreimamount");

                switch (repayCase) {
                    case "both":
                    case "reimburse":
                        //Label2:情况二: 已冲借款不为0且已还款为0
                        //Label1:情况一: 已冲借款不为0且已还款不为0
                        loanDetail.set("expeorirepayamount", detailAppOriAmount.subtract(detailReimburseOriAmount));
                        loanDetail.set("experepayamount", detailAppAmount.subtract(detailReimburseAmount));
                        loanDetail.set("expebalanceamount", BigDecimal.ZERO);
                        loanDetail.set("orgiexpebalanceamount", BigDecimal.ZERO);
                        break;
                    case "repay":
                    case "neither":
                        //Label3:情况三: 已冲借款为0且已还款不为0, 已还明细
                        //Label4:导致本次还款行为属于情况四: 已冲借款为0且已还款为0, 已还明细
                        loanDetail.set("expeorirepayamount", detailAppOriAmount);
                        loanDetail.set("experepayamount", detailAppAmount);
                        loanDetail.set("expebalanceamount", BigDecimal.ZERO);
                        loanDetail.set("orgiexpebalanceamount", BigDecimal.ZERO);
                        break;
                    // Not reached, since repayCase always holds one of the four values above.
                    default:
                        break;
                }
            }
        }
    }

}
