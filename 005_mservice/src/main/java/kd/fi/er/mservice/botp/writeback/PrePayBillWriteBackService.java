/*
 * Prepayment write-back reuses the daily loan behaviour but runs the "wbsourcebill" operation on
 * er_prepaybill after saving. It also loads wbsrcbilltype and wbsrcbillid. A failure records an
 * error on the first bill's id and throws a KDBizException carrying the serialized operation
 * result.
 */
package kd.fi.er.mservice.botp.writeback;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 预付单反写服务
 */
public class PrePayBillWriteBackService extends DailyLoanBillWriteBackService {

	private static Log logger = LogFactory.getLog(ApplyPayBillWriteBackService.class);

    /**
     * All saved bills go through one operation call, and setVariables fills in the option
     * variables before it runs.
     */
    @Override
    public void afterSaveWriteBackResult(DynamicObject[] sourceBills) {
        Object[] pkIds = Arrays.stream(sourceBills).map(v -> v.getPkValue()).toArray(Object[]::new);
        logger.info("出纳集成,预付单反写合同付款条目开始,预付单ids:" + Arrays.toString(pkIds));
        OperateOption option = OperateOption.create();
        setVariables(option, sourceBills);

        // 调用反写关联单据单据接口
        OperationResult operationResult =
            OperationServiceHelper.executeOperate("wbsourcebill", "er_prepaybill", sourceBills, option);

        if (operationResult.isSuccess()) {
            logger.info("出纳集成,预付单反写合同付款条目成功!");
            logger.info("出纳集成,预付单反写合同付款条目结束!");
            return;
        }
        // This is reached only on failure, and pkIds[0] requires at least one bill.
        addErrorCode(String.valueOf(pkIds[0]), String.format(
            ResManager.loadKDString("反写上游单据%1$s失败。", "AbstractWriteBackServcie_2", "fi-er-mservice", new Object[0]),
            pkIds[0]));

        ValidateResultCollection validateResult = operationResult.getValidateResult();
        logger.info("出纳集成,预付单反写合同付款条目失败,原因:" + validateResult.getMessage());
        String msg = ResManager.loadKDString("出纳集成，反写上游单据失败：", "PublicReimBillWriteBackService_0",
            "fi-er-mservice", new Object[0]);
        throw new KDBizException(msg + SerializationUtils.toJsonString(operationResult));
    }

    @Override
    public String getSelectFileds() {
        Character split = ',';
        StringBuilder sb = new StringBuilder();
        // These fields are prefixed to the loan field list, which already ends with the base class
        // fields, e.g. "wbsrcbilltype,wbsrcbillid,balanceamount,...".
        sb.append("wbsrcbilltype").append(split);
        sb.append("wbsrcbillid").append(split);
        sb.append(super.getSelectFileds());
        return sb.toString();
    }

    /**
     * It stays true because this class replaces the post-save step; the loan parent also returns
     * true.
     */
    @Override
    public boolean needOverrideAfterSaveWriteBackResult() {
        return true;
    }
}
