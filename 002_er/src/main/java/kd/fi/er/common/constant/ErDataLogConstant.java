/*
 * Names the string keys of an operation-log record: who acted, which operation and when, the
 * detailed payload, the bill it concerns, and a trace id grouping entries from one transaction.
 */
package kd.fi.er.common.constant;

public class ErDataLogConstant {

	public static final String USERNAME = "username"; // 操作人(记录日志时的当前用户)
	public static final String OPNAME = "opname"; // 操作名称
	public static final String OPDESC = "opdesc"; // 操作描述
	public static final String OPDATE = "opdate"; // 操作时间
	public static final String LARGEDATA = "largedata"; // 操作大对象字段,存储操作的具体明细
	public static final String BILLNO = "billno"; // 单据编号
	public static final String BILLENTITY = "billentity"; // EntityNumber实体编号
	public static final String FORMID = "formid"; // 标准单据类型
	public static final String TRACEID = "traceid"; // 链路号，用于同一事务的日志
}
