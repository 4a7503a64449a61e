/*
 * Public reimbursement write-back inherits the daily reimbursement amount handling and field list.
 * After saving, it runs "wbsourcebill" on er_publicreimbursebill for all bills at once. On
 * failure, it logs every error or validation message, records an error under the first bill's id
 * field, and throws a KDBizException with the serialized result.
 */
package kd.fi.er.mservice.botp.writeback;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 对公报销单反写服务
 */
public class PublicReimBillWriteBackService extends DailyReimBillWriteBackService {

    private static Log logger = LogFactory.getLog(PublicReimBillWriteBackService.class);

    /**
     * It adds nothing to the parent's list.
     */
    @Override
    public String getSelectFileds() {
        return super.getSelectFileds();
    }

    @Override
    public void afterSaveWriteBackResult(DynamicObject[] sourceBills) {
        logger.info("出纳集成,对公开始反写合同付款条目： {}", Thread.currentThread().getId());
        OperateOption operateOption = OperateOption.create();
        setVariables(operateOption, sourceBills);
        OperationResult operationResult =
            OperationServiceHelper.executeOperate("wbsourcebill", "er_publicreimbursebill", sourceBills, operateOption);
        if (operationResult.isSuccess()) {
            logger.info("出纳集成,对公开始反写合同付款条目已完成");
            logger.info("对公反写执行完成");
            return;
        }
        ValidateResultCollection validateResult = operationResult.getValidateResult();
        logger.info("出纳集成,对公报销单反写合同付款条目失败,原因:" + validateResult.getMessage());
        // 错误信息
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        StringBuilder stringBuffer = new StringBuilder();
        // Each message ends with a newline, so the detailed log shows one message per line.
        allErrorOrValidateInfo.forEach(error -> stringBuffer.append(error.getMessage()).append("\n"));
        logger.info("出纳集成,对公报销单反写合同付款条目失败,详细原因:" + stringBuffer);
        // This uses the "id" field of the first bill, so sourceBills must be non-empty on this
        // path.
        addErrorCode(String.valueOf(sourceBills[0].getLong("id")), String.format(
            ResManager.loadKDString("反写上游单据%1$s失败。", "AbstractWriteBackServcie_2", "fi-er-mservice", new Object[0]),
            sourceBills[0].getLong("id")));

        String msg = ResManager.loadKDString("出纳集成，反写上游单据失败：", "PublicReimBillWriteBackService_0",
            "fi-er-mservice", new Object[0]);
        // The exception text joins the localized prefix with the JSON of the whole operation
        // result.
        throw new KDBizException(msg + SerializationUtils.toJsonString(operationResult));
    }

    @Override
    public boolean needOverrideAfterSaveWriteBackResult() {
        return true;
    }
}
