package kd.fi.er.mservice.bill;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 业务单据同步反写服务：出纳付款单、代发单及应付单付款后回调，反写费用上游单据
 */
public interface BusinessBillSynService {

    /**
     * 执行反写
     *
     * @param synParam 反写参数，格式由各实现约定
     * @return 反写结果
     */
    OperationResult execute(Object synParam);
}
