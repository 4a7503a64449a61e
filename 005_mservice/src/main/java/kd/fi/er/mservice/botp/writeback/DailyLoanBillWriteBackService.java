/*
 * Adjusts expense-side loan bills after the cashier side pays or cancels. Amount write-back copies
 * the paid and unpaid totals into header fields. A cancel is refused when the loan already has
 * downstream bills in the expense module. After saving, it runs the bills' own "wbsourcebill"
 * operation to push the results further upstream. PrePayBillWriteBackService and
 * TripReqBillWriteBackService build on this by extending the field list or replacing the post-save
 * step.
 */
package kd.fi.er.mservice.botp.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 出纳日常借款单反写服务
 */
public class DailyLoanBillWriteBackService extends LoanAndReimBillWriteBackService {

    private static Log logger = LogFactory.getLog(DailyLoanBillWriteBackService.class);

    @Override
    public void writeBackBillAmount(DynamicObject sourceBill, BigDecimal amount, DynamicObjectCollection collection) {
        super.writeBackBillAmount(sourceBill, amount, collection);

        // This runs after the parent's write-back, so these header values overwrite anything the
        // parent set on the same fields.
        Map<String, BigDecimal> result = getTotalPayedAndNotPayAmount(collection);
        sourceBill.set("payamount", result.get("payedamount"));
        sourceBill.set("balanceamount", result.get("payedamount"));
        sourceBill.set("notpayamount", result.get("notpayamount"));

    }

    @Override
    public String getSelectFileds() {
        // Each own field is followed by a comma so that the parent's list, appended last, joins
        // into one select string, e.g. "balanceamount,...,approveamount,<parent fields>".
        Character split = ',';
        StringBuilder sb = new StringBuilder();
        sb.append("balanceamount").append(split);
        sb.append("repaymentdate").append(split);
        sb.append("bizdate").append(split);
        sb.append("company").append(split);
        sb.append("payamount").append(split);
        sb.append("approveamount").append(split);
        sb.append(super.getSelectFileds());
        return sb.toString();
    }

    /**
     * Cancelling is allowed only if the parent check passes and no bill tracked downstream of this
     * loan has an entity number starting with "er_". The first such entity records an error under
     * targetPk and ends the scan.
     */
    @Override
    protected boolean isCancePay(String srcEntityName, DynamicObject srcBill, Object targetPk) {
        boolean isCance = super.isCancePay(srcEntityName, srcBill, targetPk);
        if (!isCance) {
            return isCance;
        }
        // The cast below requires the loan's primary key to be a Long.
        Object srcBillPk = srcBill.getPkValue();
        // 查询借款单的关联单据
        // Map：Key单据实体型、Value单据Id、
        Map<String, HashSet<Long>> sourceBillMap =
            BFTrackerServiceHelper.findTargetBills(srcEntityName, new Long[] {(Long)srcBillPk});
        Set<String> tarEntityNumSet = sourceBillMap.keySet();
        for (String entityNum : tarEntityNumSet) {
            if (entityNum.startsWith("er_")) {
                isCance = false;
                addErrorCode(String.valueOf(targetPk),
                    ResManager.loadKDString("该笔付款关联的借款单已发生报销或还款业务，不允许取消付款或退票",
                        "DailyLoanBillWriteBackService_0", "fi-er-mservice", new Object[0]));
                break;
            }
        }

        return isCance;
    }

    /**
     * All saved bills go through one "wbsourcebill" call on er_dailyloanbill, with option
     * variables filled in by setVariables. On failure, only the first bill's id gets the error
     * code, and the exception carries the whole serialized result.
     */
    @Override
    public void afterSaveWriteBackResult(DynamicObject[] sourceBills) {
        Object[] pkIds = Arrays.stream(sourceBills).map(v -> v.getPkValue()).toArray(Object[]::new);
        logger.info("出纳集成借款单反写立项单条目开始,借款单ids:" + Arrays.toString(pkIds));
        OperateOption option = OperateOption.create();
        setVariables(option, sourceBills);

        // 调用反写关联单据单据接口
        OperationResult operationResult =
            OperationServiceHelper.executeOperate("wbsourcebill", "er_dailyloanbill", sourceBills, option);

        if (operationResult.isSuccess()) {
            logger.info("出纳集成,借款单反写立项单条目成功!");
            logger.info("出纳集成,借款单反写立项单条目结束!");
            return;
        }
        // This is reached only on failure, and it indexes pkIds[0], so sourceBills must hold at
        // least one bill.
        addErrorCode(String.valueOf(pkIds[0]), String.format(
            ResManager.loadKDString("反写上游单据%1$s失败。", "AbstractWriteBackServcie_2", "fi-er-mservice", new Object[0]),
            pkIds[0]));

        ValidateResultCollection validateResult = operationResult.getValidateResult();
        logger.info("出纳集成,借款单反写立项单条目失败,原因:" + validateResult.getMessage());
        String msg = ResManager.loadKDString("出纳集成，反写上游单据失败：", "PublicReimBillWriteBackService_0",
            "fi-er-mservice", new Object[0]);
        throw new KDBizException(msg + SerializationUtils.toJsonString(operationResult));

    }

    /**
     * It returns true alongside the override above; TripReqBillWriteBackService returns false and
     * empties that step.
     */
    @Override
    public boolean needOverrideAfterSaveWriteBackResult() {
        return true;
    }

    @Override
    List<String> billHeadLogFileds() {
        List list = new ArrayList(4);
        list.add("billstatus");
        list.add("payamount");
        list.add("notpayamount");
        list.add("balanceamount");
        return list;
    }
}
