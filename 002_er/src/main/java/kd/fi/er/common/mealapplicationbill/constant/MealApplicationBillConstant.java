package kd.fi.er.common.mealapplicationbill.constant;

/**
 * 用餐申请单常用参数
 */

public class MealApplicationBillConstant {

    // 单据ID
    public static final String BILLID = "billId";
    // 单据类型
    public static final String BILLTYPE = "billType";
    // 操作类型
    public static final String OPERATION_TYPE = "operationType";

    // 更改申请人
    public static final String CHANGE_APPLIER = "changeapplier";
}
