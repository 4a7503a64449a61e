/*
 * Field keys of the er_allorderbill order collection entity, kept as string constants so any code
 * that reads or writes these records spells each field one way. Each value is the stored key, and
 * changing a value changes which field the calling code touches.
 */
package kd.fi.er.common.order;

/**
 * 订单采集
 *
 */
public class ErAllOrderBillConstant {
	/**
	 * Key of the order collection entity itself; the constants below are keys of its fields.
	 */
	public static final String ENTITY_NAME  = "er_allorderbill";
	
	
	//ID 
	public static final String ID = "id";
	
	//OA单号
	public static final String ORDER_NUM = "ordernum";
	
	//外部流水号
	public static final String OA_BILL_NUM = "oabillnum";
	
	//订单总金额
	public static final String TOTAL_AMOUNT = "totalamount";
	
	//商户订单号
	public static final String ORDER_ID = "orderid";
	
	//应用服务
	public static final String SERVER = "server";
	
	//订单日期
	public static final String ORDER_DATE = "orderdate";
	
	//操作类型
	public static final String OPERATION_TYPE = "operationtype";
	
	//发票id
	public static final String INVOICE_ID = "invoiceid";
	
	//费用承担公司
	public static final String EXPCOMMIT_COM_NUM = "expcommitcomnum";
	
	//费用承担部门
	public static final String EXPCOMMIT_DEP_NUM = "expcommitdepnum";
	
	//是否生成费用申请单
	public static final String ISAPPROVE = "isapprove";
	
	//申请公司
	public static final String APPLY_COMPANY="company";
	
	//付款单流水号 
	public static final String PAY_BILL_NUM = "paybillnum";
	
	//费用发生日期
	public static final String HAPPEND_DATE="happenddate";
	
	//是否触发报销单
	public static final String IS_REIMBURSE = "isreimburse";
	
	// 内部表单ID
	public static final String ORDER_FORM_ID = "orderformid";
	
	/**
	 * Holds the same key as ISAPPROVE, so both constants name one field; changing only one of them
	 * would split them onto two different fields.
	 */
	public static final String IS_APPPROVE = "isapprove";
	
	//订单id关联核销单id
	public static final String CHECKINGPAYID = "checkingpayid";
	
	//是否抵扣过
	public static final String ISDEDUCTIBLE = "isdeductible";
	
	//是否已经确认
	public static final String ISCONFIRM = "isconfirm";
	
	//报销单编号
	public static final String REIMBURSENUM = "reimbursenum";
	
	//报销单表单标识
	public static final String REIMBILLFORMID = "reimbillformid";
	
	//申请单表单标识
	public static final String OABILLFORMID = "oabillformid";
	
	
}
