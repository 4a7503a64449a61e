package kd.fi.er.mservice.botp.writeback.result;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * 出纳反写费用单据的错误信息，放入反写结果的校验结果中返回给出纳
 */
public class ErWriteBackErrorInfo extends OperateErrorInfo {
}
