/*
 * Checks a batch of payment records before payment and records the outcome in one OperationResult.
 * Each record is put into the first failure group it hits: unbalanced, not audited or lacking a
 * settlement company, or missing an invoice when the company requires an invoice before payment.
 * Records that pass add their total amount to a running sum. A combined message is then built from
 * the failure groups, and the batch is also rejected when the sum is zero or negative. doExecute
 * must run before getOperationResult, since the checks fill the result.
 */
package kd.fi.er.business.servicehelper.pay;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.business.utils.ErCommonUtils;

public class GeneratePayAssistant {
    /**
     * The only state shared between filter and getOperationResult. Each failure sets success to
     * false here; nothing in this class sets it back to true.
     */
    private final OperationResult operationResult = new OperationResult();

    private final DynamicObject[] payDynamics;

    private GeneratePayAssistant(DynamicObject[] payDynamics) {
        this.payDynamics = payDynamics;
    }

    public static GeneratePayAssistant getInstance(DynamicObject[] payDynamics) {
        return new GeneratePayAssistant(payDynamics);
    }

    public void doExecute() {
        this.filter();
    }

    private void filter() {
        List<String> balanceCount = new ArrayList();
        List<String> statusCount = new ArrayList();
        List<String> varCount = new ArrayList();
        BigDecimal totalAmount = BigDecimal.ZERO;

        for (DynamicObject dynamicObject : this.payDynamics) {
            // The checks run in order and stop at the first failure, so a record is counted in at
            // most one group. For example, an unbalanced and unaudited record is reported only as
            // unbalanced.
            if (!"1".equals(dynamicObject.getString("isbalance"))) {
                balanceCount.add(String.format(ResManager.loadKDString("%s:未对平,不能完成付款。", "GeneratePayAssistant_0", "fi-er-business", new Object[0]), dynamicObject.getString("orderNum")));
                this.operationResult.setSuccess(false);
            } else if (!"C".equals(dynamicObject.getString("billstatus"))) {
                statusCount.add(String.format(ResManager.loadKDString("%s:未审核,不能完成付款。", "GeneratePayAssistant_1", "fi-er-business", new Object[0]), dynamicObject.getString("orderNum")));
                this.operationResult.setSuccess(false);
            } else {
                Long companyId = ErCommonUtils.getPk(dynamicObject.get("settlemain"));
                if (null == companyId) {
                    // A record without a settlement company primary key goes into the same list as
                    // unaudited records, so it is counted in the "not audited" summary.
                    statusCount.add(String.format(ResManager.loadKDString("%s:费用承担公司异常,不能完成付款。", "GeneratePayAssistant_7", "fi-er-business", new Object[0]), dynamicObject.getString("orderNum")));
                    this.operationResult.setSuccess(false);
                } else {
                    int enablePayAfterInvoice = ErCommonUtils.getEnablePayAfterInvoice(companyId);
                    // The invoice requirement is checked per record, using that record's company;
                    // only a setting of 1 enforces it.
                    if (enablePayAfterInvoice == 1) {
                        Boolean hasInvoice = dynamicObject.getBoolean("hasInvoice");
                        if (!hasInvoice) {
                            varCount.add(String.format(ResManager.loadKDString("%s:未开票,不能完成付款", "GeneratePayAssistant_2", "fi-er-business", new Object[0]), dynamicObject.getString("orderNum")));
                            this.operationResult.setSuccess(false);
                            continue;
                        }
                    }

                    BigDecimal checkingAmount = dynamicObject.getBigDecimal("totalamount");
                    // Only records that pass every check reach this line, and null amounts are
                    // skipped, so the sum covers passing records alone.
                    totalAmount = checkingAmount == null ? totalAmount : totalAmount.add(checkingAmount);
                }
            }
        }

        // For each non-empty group, the message gets a count sentence followed by the list's
        // toString, for example two unbalanced records give the count 2 and then "[msgA, msgB]".
        if (!this.operationResult.isSuccess()) {
            StringBuilder errMsg = new StringBuilder();
            if (balanceCount.size() > 0) {
                errMsg.append(String.format(ResManager.loadKDString("选中记录存在%s条未对平；", "GeneratePayAssistant_3", "fi-er-business", new Object[0]), balanceCount.size())).append(balanceCount);
            }

            if (statusCount.size() > 0) {
                errMsg.append(String.format(ResManager.loadKDString("选中记录存在%s条未审核；", "GeneratePayAssistant_4", "fi-er-business", new Object[0]), statusCount.size())).append(statusCount);
            }

            if (varCount.size() > 0) {
                errMsg.append(String.format(ResManager.loadKDString("选中记录存在%s条未开票；", "GeneratePayAssistant_5", "fi-er-business", new Object[0]), varCount.size())).append(varCount);
            }

            this.operationResult.setMessage(errMsg.toString());
        }

        // Checked only when nothing else failed. An empty batch leaves the sum at zero, so it is
        // rejected here if the result was still successful.
        if (this.operationResult.isSuccess() && totalAmount.compareTo(BigDecimal.ZERO) <= 0) {
            this.operationResult.setMessage(ResManager.loadKDString("选中记录付款总金额小于或等于0，不能完成付款", "GeneratePayAssistant_6", "fi-er-business", new Object[0]));
            this.operationResult.setSuccess(false);
        }

    }

    public OperationResult getOperationResult() {
        // Replaces a null message with an empty string, so the returned result never carries a
        // null message.
        String msg = "";
        String operationMsg = this.operationResult.getMessage();
        if (operationMsg == null) {
            operationMsg = "";
        }

        this.operationResult.setMessage(msg + operationMsg);
        return this.operationResult;
    }
}
