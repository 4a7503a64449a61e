package kd.fi.er.mservice.bill;

import java.util.Map;

/**
 * 出纳收款单反写费用单据（还款单）服务
 */
public interface ICasBillWriteBackService {

    /**
     * 执行反写
     *
     * @param param 出纳传入的参数：billType、operate、dataEntities
     * @return 反写结果
     */
    Map<String, Object> execute(Object param);
}
