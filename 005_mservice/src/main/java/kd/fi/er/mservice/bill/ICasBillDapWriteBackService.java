package kd.fi.er.mservice.bill;

import java.util.Map;

/**
 * 出纳DAP反写费用单据服务
 */
public interface ICasBillDapWriteBackService {

    /**
     * 执行反写
     *
     * @param params 出纳传入的参数
     */
    void execute(Map<Object, Object> params);
}
