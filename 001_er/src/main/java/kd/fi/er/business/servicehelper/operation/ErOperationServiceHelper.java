/*
 * Runs a named operation on bills through the platform operation service, first logging the
 * operation key, the entity and the bill count.
 */
package kd.fi.er.business.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 后台执行单据操作
 */
public class ErOperationServiceHelper {

    private static final Log logger = LogFactory.getLog(ErOperationServiceHelper.class);

    /**
     * 对单据执行操作，返回操作结果
     */
    public static OperationResult execOperate(String operationKey, String entityKey, DynamicObject[] dataEntities,
                                              OperateOption option) {
        // A null array is logged as count 0, so the log line itself cannot fail; the null is still
        // passed on to the operation service.
        logger.info(String.format("执行操作%s，单据%s，数量%d", operationKey, entityKey,
                dataEntities == null ? 0 : dataEntities.length));
        return OperationServiceHelper.executeOperate(operationKey, entityKey, dataEntities, option);
    }
}
