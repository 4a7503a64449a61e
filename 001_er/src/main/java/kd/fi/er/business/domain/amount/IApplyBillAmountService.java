package kd.fi.er.business.domain.amount;

/**
 * 申请单金额计算，计算方法完全采用接口中的默认方法
 *
 */
public interface IApplyBillAmountService extends IBillAmountService {
}
