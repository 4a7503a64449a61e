/*
 * Defines the string keys used by a trip-order report: the names of its filter fields, and the
 * column names for each order's provider, company, amounts and invoice details.
 */
package kd.fi.er.report.constant;

public class RptTripOrderCons {
	public static final String FILTER_SERVER = "filter_server";
	public static final String FILTER_DATE = "filter_date";
	/**
	 * This key carries the ".id" suffix, so it addresses the id of the selected company rather
	 * than the plain field name that the other two filter keys use.
	 */
	public static final String FILTER_COMPANY = "filter_company.id";
	
    public static final String SERVER = "server";  						//商旅服务商
    public static final String BEAR_COST_COMPANY = "bear_cost_company"; //承担费用公司
    public static final String SERVER_TYPE ="server_type"; 				//服务类型
    public static final String ORDER_NUMBER = "order_number"; 			//订单编号
    public static final String ORDER_DATE = "order_date";				//下单日期
    public static final String ORDER_AMOUNT = "order_amount";			//下单金额
    public static final String PAYABLE_AMOUNT = "payable_amount";		//应付金额
    public static final String PAID_AMOUNT = "paid_amount";				//已付金额
    public static final String INVOICE_AMOUNT = "invoice_amount";		//开票金额
    
    public static final String UNBILLED_AMOUNT = "unbilled_amount"; //未开票金额
    public static final String INVOICE_CODE = "invoice_code";   //发票代码
    public static final String INVOICE_NUMBER = "invoice_number"; //发票号码
    public static final String INVOICE_DATE = "invoice_date";	//发票日期 
    public static final String SUM_FLG = "summarytype";	//合计行标识
    /**
     * SUM_DESC holds the same key as SERVER, so a total row's description text lands in the
     * service-provider column.
     */
    public static final String SUM_DESC = "server";
    
    public static final String ORDER_1 = "order_1";
    
}
