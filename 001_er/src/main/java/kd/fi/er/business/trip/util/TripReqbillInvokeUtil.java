/*
 * Holds only string constants: parameter key names, sync status codes and the operation keys of
 * bill actions. The private constructor keeps the class from being instantiated.
 */
package kd.fi.er.business.trip.util;

public class TripReqbillInvokeUtil {

	public static final String BILLTYPE = "billType";
	public static final String BILLID = "billId";
	public static final String APPROVETYPE = "approveType";
	public static final String CHECK_IS_VIP = "checkIsVip";
	public static final String ALREADY_APPROVED = "alreadyApproved";

	/**
	 * SYNCSTATUS is a key name, while the four constants after it are plain string codes "1" to
	 * "4".
	 */
	public static final String SYNCSTATUS = "syncStatus";
	public static final String PUSHSTATUS = "1";
	public static final String CLOSESTATUS = "2";
	public static final String ENABLESTATUS = "3";
	public static final String UNSUBMITSTATUS = "4";

	public static final String OPERATION_TYPE = "operationType";

	/**
	 * 量化单据提交动作
	 */
	public static final String SUBMIT_OPERATE = "submit";

	/**
	 * 量化单据撤销动作
	 */
	public static final String UNSUBMIT_OPERATE = "unsubmit";

	/**
	 * 单据作废
	 */
	public static final String INVALIDBTN_OPERATE = "invalidbtn";

	/**
	 * 量化单据审核动作
	 */
	public static final String AUDIT_OPERATE = "audit";

	/**
	 * 量化单据审核动作-无需审核
	 */
	public static final String NOAPPROVAL_OPERATE = "noapproval";

	/**
	 * 量化单据反审核动作
	 */
	public static final String UNAUDIT_OPERATE = "unaudit";

	/**
	 * 单据关闭
	 */
	public static final String CLOSEBILL_OPERATE = "closebill";

	/**
	 * 改签
	 */
	public static final String TRIPCHANGE_OPERATE = "tripchange";

	private TripReqbillInvokeUtil() {

	}
}
