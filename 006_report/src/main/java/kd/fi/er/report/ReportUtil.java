/*
 * Builds and runs the query behind an employee loan-and-repayment report. setReportFilter turns
 * the report's filter items into four QFilter lists: one for travel requests, one for daily loan
 * bills, one shared by the plane, hotel and vehicle orders, and one applied to the merged result.
 * It also adds either organisation-permission limits or own-and-managed-department limits.
 * queryReportDataSet reads the lists that setReportFilter fills, so the two are called in that
 * order. It queries the five bill types with the static column lists, pads and reorders columns so
 * every result has one layout, and unions them. handleDataSet then adds per-applier subtotal rows
 * and per-currency total rows around the detail rows.
 */
package kd.fi.er.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Streams;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

import org.apache.commons.lang.StringUtils;

public class ReportUtil {

		private static final Log logger = LogFactory.getLog(ReportUtil.class);
		/**
		 * Passed as the query name to every DAO query and to Algo.create in handleCollection.
		 */
		public static final String classname = "ReportUtil";

		// 报表主单元查询的字段
		protected static String[] mainSelect =
						{"id", "bizdate", "billno", "currency", "detailcurrency", "loanamountori",
										"loanamountacc", "clearamountori", "clearamountacc", "repayamountori",
										"repayamountacc", "norepayamountori", "norepayamountacc", "repaydate",
										"repaystatus", "description", "billtype", "reportformid", "loanpayerdept",
										"loanpayercomp", "loanpayercostcompany", "loanpayercostdept", "loanpayerid",
										"0 as summarytype", "loanpayer", "head_paydate", "loandays", "bookeddate",
										"hasvoucher", "isadvance"};

		// 出差申请查询字段
		protected static StringBuilder tripReqSelect = new StringBuilder()
						.append("id,bizdate as bizdate,").append("applier.id as loanpayerid,")
						.append("billno as billno,currency as currency,")
						.append("tripentry.tripcurrency as detailcurrency,")
						.append("tripentry.triporiaccappamount as loanamountori,tripentry.tripaccappamount as loanamountacc,")
						.append("tripentry.oriaccusedamount as clearamountori,")
						.append("tripentry.accusedamount as clearamountacc,")
						.append("tripentry.expeorirepayamount as repayamountori,tripentry.experepayamount  as repayamountacc,")
						.append("tripentry.oriaccbalanceamount as norepayamountori,")
						.append("tripentry.accbalanceamount as norepayamountacc,")
						.append("repaymentdate as repaydate,")
						.append("case when tripentry.oriaccbalanceamount >0 then 0 else 1 end as repaystatus,")
						.append("description as description,'1' as billtype, formid as reportformid,")
						.append("org.name as loanpayerdept,company.name as loanpayercomp,applier.name as loanpayer, 0 as summarytype,")
						.append("tripentry.entrycostdept.name as loanpayercostdept,tripentry.entrycostcompany.name as loanpayercostcompany,")
						.append("head_paydate,").append("0 as loandays,")
						.append("bookeddate as bookeddate,").append("hasvoucher as hasvoucher");

		// 日常借款单查询字段
		protected static StringBuilder dailyLoanSelect = new StringBuilder()
						.append("id,bizdate as bizdate,").append("applier.id as loanpayerid,")
						.append("billno as billno,currency as currency,")
						.append("expenseentryentity.entrycurrency as detailcurrency,")
						.append("expenseentryentity.expeapproveamount as loanamountori,expenseentryentity.expeapprovecurramount as loanamountacc,")
						.append("expenseentryentity.exporiusedamount as clearamountori,")
						.append("expenseentryentity.expusedamount as clearamountacc,")
						.append("expenseentryentity.expeorirepayamount as repayamountori,expenseentryentity.experepayamount as repayamountacc,")
						.append("expenseentryentity.orgiexpebalanceamount as norepayamountori,")
						.append("expenseentryentity.expebalanceamount as norepayamountacc,")
						.append("repaymentdate as repaydate,")
						.append("case when expenseentryentity.orgiexpebalanceamount >0 then 0 else 1 end as repaystatus,")
						.append("description as description,'2' as billtype, formid as reportformid,")
						.append("org.name as loanpayerdept,company.name as loanpayercomp,applier.name as loanpayer,0 as summarytype,")
						.append("expenseentryentity.entrycostdept.name as loanpayercostdept,expenseentryentity.entrycostcompany.name as loanpayercostcompany,")
						.append("head_paydate,").append("0 as loandays,")
						.append("bookeddate as bookeddate,").append("hasvoucher as hasvoucher,")
						.append("isadvance as isadvance");

		// 机票单查询字段
		protected static StringBuilder planeBillSelect =
						new StringBuilder().append("id,orderdate as bizdate,")
										.append("ordernum as billno,currency as currency, currency as detailcurrency,")
										.append("totalamount as loanamountori,totalamount as loanamountacc,")
										.append("0.00 as clearamountori,").append("0.00 as clearamountacc,")
										.append("0.00 as repayamountori,0.00 as repayamountacc,")
										.append("totalamount as norepayamountori,")
										.append("totalamount as norepayamountacc,")
										.append("orderdate as repaydate,")
										.append("0 as repaystatus,'' as description,")
										.append("'3' as billtype, 'er_planebill' as reportformid,")
										.append("bookeddept.name as loanpayerdept,company.name as loanpayercomp,bookedname as loanpayer,sourcebookedid as loanpayerid,0 as summarytype,")
										.append("expcommitdepnum.name as loanpayercostdept,expcommitcomnum.name as loanpayercostcompany,")
										.append("CURDATE() as head_paydate,").append("0 as loandays,")
										.append("NULL as bookeddate");

		// 酒店单查询字段
		protected static StringBuilder hotelBillSelect =
						new StringBuilder().append("id,orderdate as bizdate,")
										.append("ordernum as billno,currency as currency, currency as detailcurrency,")
										.append("totalamount as loanamountori,totalamount as loanamountacc,")
										.append("0.00 as clearamountori,").append("0.00 as clearamountacc,")
										.append("0.00 as repayamountori,0.00 as repayamountacc,")
										.append("totalamount as norepayamountori,")
										.append("totalamount as norepayamountacc,")
										.append("orderdate as repaydate,")
										.append("0 as repaystatus,'' as description,")
										.append("'4' as billtype,")
										.append("'er_hotelbill' as reportformid,")
										.append("bookeddept.name as loanpayerdept,company.name as loanpayercomp,bookedname as loanpayer,sourcebookedid as loanpayerid,0 as summarytype,")
										.append("expcommitdepnum.name as loanpayercostdept,expcommitcomnum.name as loanpayercostcompany,")
										.append("CURDATE() as head_paydate,").append("0 as loandays,")
										.append("NULL as bookeddate");

		// 用车单查询字段
		protected static StringBuilder carBillSelect = new StringBuilder()
						.append("id,orderdate as bizdate,")
						.append("ordernum as billno,currency as currency, currency as detailcurrency,")
						.append("totalamount as loanamountori,totalamount as loanamountacc,")
						.append("0.00 as clearamountori,").append("0.00 as clearamountacc,")
						.append("0.00 as repayamountori,0.00 as repayamountacc,")
						.append("totalamount as norepayamountori,").append("totalamount as norepayamountacc,")
						.append("orderdate as repaydate,").append("0 as repaystatus,'' as description,")
						.append("'5' as billtype,").append("'er_vehiclebill' as reportformid,")
						.append("bookeddept.name as loanpayerdept,company.name as loanpayercomp,bookedname as loanpayer,sourcebookedid as loanpayerid,0 as summarytype,")
						.append("expcommitdepnum.name as loanpayercostdept,expcommitcomnum.name as loanpayercostcompany,")
						.append("CURDATE() as head_paydate,").append("0 as loandays,")
						.append("NULL as bookeddate");

		/**
		 * 设置报表查询条件
		 */
		@SuppressWarnings("unchecked")
		public static void setReportFilter(ReportQueryParam queryParam,
										   List<QFilter> tripReqFilterList, List<QFilter> dailyLoanFilterList,
										   List<QFilter> orderBillFilterList, List<QFilter> dataSetFilterList,
										   boolean isForFi) {
						// The current user is both the default subject of the report and the
						// reference for the isSelf check in the personal branch.
						RequestContext requestContext = RequestContext.get();
						Long currentUserId = Long.valueOf(requestContext.getUserId());
						// 默认查询当前用户的报表
						Long userId = currentUserId;

						// An applier filter item changes whose bills are reported; a null or 0
						// value keeps the current user, e.g. applier 0 leaves userId equal to
						// currentUserId. userId is only read in the non-FI branch.
						Long applier = queryParam.getFilter().getLong("applier");
						if (applier != null && applier != 0) {
										userId = applier;
						}
						// 增加员工申请的商旅单过滤查询条件
						orderBillFilterList.add(QFilter.of("isreimburse=?", new Object[] {Boolean.FALSE}));

						// 查询条件
						FilterInfo commonFilterInfo = queryParam.getFilter();
						// 含借款单据专属的查询条件时，排除订单的查询
						excludeOrder(commonFilterInfo, orderBillFilterList);

						// 遍历查询条件，如果是借款申单人的公共属性字段，则添加到借款申单人的查询条件里，如果是借款申单人特有的字段，则单独拎出来设置条件
						commonFilterInfo.getFilterItems().forEach(pro -> {
										// Each filter item is routed by property name: the whole
										// name for fixed items, or the part before the first dot
										// (split_prop[0]) for items whose name carries a sub-field
										// such as ".id" or ".name".
										String prop = pro.getPropName();
										Object value = pro.getValue();
										String vt = pro.getCompareType();
										String[] split_prop = prop.split("\\.");
										if ("paramdate".equals(prop)) {
														// Travel requests and daily loans filter on bizdate
														// while orders filter on orderdate, because each
														// order select maps orderdate to bizdate; the same
														// filter1 object is put into two lists.
														QFilter filter1 = new QFilter("bizdate", vt, value);
														// 设置查询单据日期查询条件
														QFilter filter2 = new QFilter("orderdate", vt, value);
														tripReqFilterList.add(filter1);
														dailyLoanFilterList.add(filter1);
														orderBillFilterList.add(filter2);
										} else if ("costcompanyfilter".equals(split_prop[0])) {
														// Only a two-part name such as
														// "costcompanyfilter.id" adds filters; a bare
														// "costcompanyfilter" is ignored. The suffix is
														// appended to each bill type's own cost-company
														// path.
														if (split_prop.length == 2) {
																		QFilter f1 = new QFilter(
																						"tripentry.entrycostcompany." + split_prop[1], vt, value);
																		QFilter f2 = new QFilter(
																						"expenseentryentity.entrycostcompany." + split_prop[1], vt, value);
																		QFilter f3 = new QFilter("expcommitcomnum." + split_prop[1], vt, value);
																		tripReqFilterList.add(f1);
																		dailyLoanFilterList.add(f2);
																		orderBillFilterList.add(f3);
														}
										} else if ("currencytype".equals(split_prop[0])) {
														// "currencytype.id" becomes "currency.id" and a bare
														// "currencytype" becomes "currency"; the same filter
														// goes to all three lists since every bill type has
														// a currency field.
														QFilter f1 = new QFilter(
																		split_prop.length > 1 ? ("currency" + "." + split_prop[1]) : "currency",
																		vt, value);
														tripReqFilterList.add(f1);
														dailyLoanFilterList.add(f1);
														orderBillFilterList.add(f1);
										} else if ("paramstatus".equals(prop)) {
														// Status "0" keeps bills whose original-currency
														// balance is above zero and "1" those at zero or
														// below, the same split the repaystatus expressions
														// in the select strings use; any other value, or a
														// null value, adds nothing.
														if (value != null) {
																		FilterInfo filterInfo = null;
																		String str = null;
																		switch (value.toString()) {
																						// 借款未还款
																						case "0":
																										filterInfo = queryParam.getFilter();
																										// With a billtype filter the balance condition goes
																										// to one list only: "er_dailyloanbill" targets daily
																										// loans and any other value targets travel requests.
																										// Without a billtype filter both lists get it.
																										str = filterInfo.getString("billtype");
																										if (str != null) {
																														if ("er_dailyloanbill".equals(str)) {
																																		QFilter newreff = new QFilter(
																																						"expenseentryentity.orgiexpebalanceamount", ">",
																																						0);
																																		dailyLoanFilterList.add(newreff);
																														} else {
																																		QFilter reff = new QFilter(
																																						"tripentry.oriaccbalanceamount", ">", 0);
																																		tripReqFilterList.add(reff);
																														}
																										} else {
																														QFilter newreff = new QFilter(
																																		"expenseentryentity.orgiexpebalanceamount", ">",
																																		0);
																														dailyLoanFilterList.add(newreff);
																														QFilter reff = new QFilter(
																																		"tripentry.oriaccbalanceamount", ">", 0);
																														tripReqFilterList.add(reff);
																										}
																										break;
																						// 借款已还款
																						case "1":
																										filterInfo = queryParam.getFilter();
																										str = filterInfo.getString("billtype");
																										if (str != null) {
																														if ("er_dailyloanbill".equals(str)) {
																																		QFilter newreff = new QFilter(
																																						"expenseentryentity.orgiexpebalanceamount",
																																						"<=", 0);
																																		dailyLoanFilterList.add(newreff);
																														} else {
																																		QFilter reff = new QFilter(
																																						"tripentry.oriaccbalanceamount", "<=", 0);
																																		tripReqFilterList.add(reff);
																														}
																										} else {
																														QFilter newreff = new QFilter(
																																		"expenseentryentity.orgiexpebalanceamount",
																																		"<=", 0);
																														dailyLoanFilterList.add(newreff);
																														QFilter reff = new QFilter(
																																		"tripentry.oriaccbalanceamount", "<=", 0);
																														tripReqFilterList.add(reff);

																										}
																										// For the repaid status the order list also gets
																										// isapprove = "1".
																										orderBillFilterList.add(new QFilter("isapprove", "=", "1"));
																										break;
																						// 全部
																						default:
																										break;
																		}
														}
										} else if ("paramcompany".equals(split_prop[0])) {
														// Same naming scheme as currencytype:
														// "paramcompany.id" becomes "company.id", a bare
														// "paramcompany" becomes "company".
														QFilter f1 = new QFilter(
																		split_prop.length > 1 ? ("company" + "." + split_prop[1]) : "company",
																		vt, value);
														tripReqFilterList.add(f1);
														dailyLoanFilterList.add(f1);
														orderBillFilterList.add(f1);
										} else if ("parambilltype".equals(prop)) {
														// Bill type is checked after the union, against the
														// constant billtype column ('1' to '5') each select
														// string sets, so it goes to dataSetFilterList
														// rather than to any query.
														dataSetFilterList.add(new QFilter("billtype", vt, value));
										} else if ("loanpayer".equals(prop)
														|| "loanpayerfiltercolumnap.id".equals(prop)) {
														// Loan bills hold the payer in applier and orders in
														// sourcebookedid, so one filter item becomes
														// differently named conditions per list.
														tripReqFilterList.add(new QFilter("applier", vt, value));
														dailyLoanFilterList.add(new QFilter("applier", vt, value));
														orderBillFilterList
																		.add(new QFilter("sourcebookedid", vt, value));
										} else if ("loanpayerfiltercolumnap.name".equals(prop)) {
														tripReqFilterList
																		.add(new QFilter("applier.name", vt, value));
														dailyLoanFilterList
																		.add(new QFilter("applier.name", vt, value));
														orderBillFilterList
																		.add(new QFilter("sourcebookedid.name", vt, value));
										} else if ("isadvancefilter".equals(prop)) {
														// Accepted only as "=" with a value other than
														// "EMPTY", or as "!="; the value becomes true when
														// its text is "1". It is applied to the merged data
														// set because only daily loans read isadvance from
														// the database, while the other rows get a constant
														// false. Any other compare type throws a
														// KDBizException with a localized message, ending
														// the query.
														if ("=".equals(vt) && !"EMPTY".equals(value.toString())
																		|| "!=".equals(vt)) {
																		dataSetFilterList.add(
																						new QFilter("isadvance", vt, value.toString().equals("1")));
														} else {
																		throw new KDBizException(
																						ResManager.loadKDString("是否预付仅支持”等于“或者”不等于“的查询条件，请重选",
																										"EmployeeLoanRepayReportForFI_2", "fi-er-report"));
														}
										} else if ("ishasvoucher".equals(prop)) {
														// Voucher filters go to the loan lists only; order
														// rows always get hasvoucher false in
														// queryReportDataSet whatever this filter says.
														// Compare types other than "=" and "!=" throw.
														if ("=".equals(vt) || "!=".equals(vt)) {
																		tripReqFilterList
																						.add(new QFilter("hasvoucher", vt, value.toString().equals("1")));
																		dailyLoanFilterList
																						.add(new QFilter("hasvoucher", vt, value.toString().equals("1")));
														} else {
																		throw new KDBizException(
																						ResManager.loadKDString("是否生成凭证仅支持”等于“或者”不等于“的查询条件，请重选。",
																										"EmployeeLoanRepayReportForFI_3", "fi-er-report"));
														}
										} else if ("parambookdate".equals(prop)) {
														// Booked date is only filtered on loan bills; the
														// order selects set bookeddate to NULL, so orders
														// are not limited by it.
														QFilter f1 = new QFilter("bookeddate", vt, value);
														tripReqFilterList.add(f1);
														dailyLoanFilterList.add(f1);
										} else {
														// Remaining items are used only when their exact
														// name is in the loan-only list; any other name is
														// ignored. When such an item exists, excludeOrder
														// has already emptied the order queries.
														if (getList().contains(prop)) {
																		setLoanReqFilter(pro, tripReqFilterList, dailyLoanFilterList);
														}
										}
						});

						tripReqFilterList.add(new QFilter("isloan", "=", "1"));

						QFilter stateFilter = new QFilter("billstatus", "in", Arrays.asList("G", "I"));
						tripReqFilterList.add(stateFilter);
						dailyLoanFilterList.add(stateFilter);
						// 订单下推的借款未审核
						orderBillFilterList.add(new QFilter("isapprove", "=", "0"));
						// 未支付订单不展现
						orderBillFilterList.add(new QFilter("orderdate", "is not null", null));

						// In the finance view an organisation condition is added only when no
						// paramcompany item was given and the user lacks permission on all
						// organisations; otherwise no organisation condition is added here.
						if (isForFi) {
										// 未指定公司时，过滤当前用户有权限的组织
										List<FilterItemInfo> filters = commonFilterInfo.getFilterItems("paramcompany");
										if (filters == null || filters.size() == 0) {

														// appId falls back to "em" when the appId item is
														// missing, has a null value or is blank; the form
														// and function ids are fixed values for this
														// report's permission check.
														String appId = "em";
														FilterItemInfo appIdFilter = commonFilterInfo.getFilterItem("appId");
														if (appIdFilter != null) {
																		appId = (String) appIdFilter.getValue();
														}
														appId = StringUtils.defaultIfBlank(appId, "em");

														String formId = "er_employee_loan_repay_fi";
														String functionId = "47150e89000000ac";

														// Permission is checked for the logged-in user from
														// CommonServiceHelper, not for the applier chosen in
														// the filter.
														HasPermOrgResult orgsResult = PermissionServiceHelper
																		.getAllPermOrgs(CommonServiceHelper.getCurrentUserID(), appId,
																						formId, functionId);
														if (!orgsResult.hasAllOrgPerm()) {
																		List<Long> orgsList = orgsResult.getHasPermOrgs();

																		// Each bill type's main organisation property name
																		// is read from its metadata, so the condition
																		// follows whatever field the entity declares as main
																		// org; all three order types use the name taken from
																		// er_hotelbill.
																		BillEntityType tripReqType = (BillEntityType) EntityMetadataCache
																						.getDataEntityType("er_tripreqbill");
																		String tripReqMainOrgName = tripReqType.getMainOrgProperty().getName();
																		tripReqFilterList.add(new QFilter(
																						tripReqMainOrgName + ".id", "in", orgsList));

																		BillEntityType dailyLoanBillType = (BillEntityType) EntityMetadataCache
																						.getDataEntityType("er_dailyloanbill");
																		String dailyLoanMainOrgName = dailyLoanBillType.getMainOrgProperty().getName();
																		dailyLoanFilterList.add(new QFilter(
																						dailyLoanMainOrgName + ".id", "in", orgsList));

																		BillEntityType orderType = (BillEntityType) EntityMetadataCache
																						.getDataEntityType("er_hotelbill");
																		String orderMainOrgName = orderType.getMainOrgProperty().getName();
																		orderBillFilterList.add(new QFilter(
																						orderMainOrgName + ".id", "in", orgsList));

														}
										}
						} else {
										// 查看自己
										QFilter filterSelf = new QFilter("applier", "=", userId);
										// isSelf is true when no other applier was chosen, or the
										// chosen applier is the current user.
										boolean isSelf = userId.equals(currentUserId);
										// 部门负责人可查看所负责部门的单据
										List<Object> depts = getManagerDept(currentUserId);
										// For a department head viewing himself, rows are his own
										// bills OR bills whose entry cost department is one he
										// manages; when viewing another applier, rows need that
										// applier AND a managed cost department.
										if (depts != null) {
														if (isSelf) {
																		tripReqFilterList.add(
																						filterSelf.or(new QFilter("tripentry.entrycostdept", "in", depts)));
																		dailyLoanFilterList.add(new QFilter("applier", "=", userId).or(
																						new QFilter("expenseentryentity.entrycostdept", "in", depts)));
														} else {
																		tripReqFilterList.add(
																						filterSelf.and(new QFilter("tripentry.entrycostdept", "in", depts)));
																		dailyLoanFilterList.add(new QFilter("applier", "=", userId).and(
																						new QFilter("expenseentryentity.entrycostdept", "in", depts)));
														}
										} else {
														// Without managed departments, rows are limited to
														// userId; when another applier was chosen, a second
														// condition on currentUserId goes into the same
														// lists, so rows have to match both ids.
														tripReqFilterList.add(filterSelf);
														dailyLoanFilterList.add(filterSelf);
														if (!isSelf) {
																		QFilter currentUserFilter = new QFilter("applier", "=", currentUserId);
																		tripReqFilterList.add(currentUserFilter);
																		dailyLoanFilterList.add(currentUserFilter);
														}
										}

										// Orders follow the same pattern with sourcebookedid.id
										// for the person and expcommitdepnum for the department;
										// when isSelf holds only the first condition is added.
										orderBillFilterList.add(new QFilter("sourcebookedid.id", "=", userId));
										if (!isSelf) {
														if (depts != null) {
																		orderBillFilterList.add(new QFilter("expcommitdepnum", "in", depts));
														} else {
																		orderBillFilterList
																						.add(new QFilter("sourcebookedid.id", "=", currentUserId));
														}
										}
						}

						// Logs the three query lists at info level so the exact conditions of each
						// report run can be traced.
						logger.info("财务借还款报表查询条件：tripReqFilterList：" + tripReqFilterList + "  ,dailyLoanFilterList:"
										+ dailyLoanFilterList + "  ,orderBillFilterList:" + orderBillFilterList);
		}

		// 查询当前用户管理的部门id
		private static List<Object> getManagerDept(Long userId) {
						// Reads the user's bos_user entry rows flagged isincharge and returns
						// their dpt values, duplicates included. Returns null rather than an empty
						// list when nothing matches, and setReportFilter tests for null to choose
						// its branch.
						DynamicObjectCollection collection = QueryServiceHelper.query("bos_user",
										"entryentity.dpt",
										new QFilter[] {new QFilter("id", "=", userId),
														new QFilter("entryentity.isincharge", "=", Boolean.TRUE)});

						if (!collection.isEmpty()) {
										return collection.stream().map(v -> v.get("entryentity.dpt"))
														.collect(Collectors.toList());
						}

						return null;
		}

		/**
		 * Appends a constant false isadvance column so travel request and order rows carry the
		 * same columns as daily loans, whose select reads isadvance; the unions below need
		 * matching layouts.
		 */
		private static DataSet handleDataSetAfterQuery(DataSet dataSet) {
						// 补充是否预付字段，默认为false
						return dataSet.addField("false", "isadvance");
		}

		/**
		 * Runs one query per bill type, with all three order types sharing orderBillFilterList. On
		 * orders hasvoucher and then isadvance are appended after bookeddate, giving the same
		 * trailing column order as the loan selects.
		 */
		public static DataSet queryReportDataSet(List<QFilter> tripReqFilterList,
										List<QFilter> dailyLoanFilterList, List<QFilter> orderBillFilterList,
										List<QFilter> dataSetFilterList) {
						// 查询出差申请单+日常借款单据
						IErDao tripReqBillDao = ErDaoFactory.getInstance("er_tripreqbill");
						DataSet tripReqDataSet = tripReqBillDao.queryDataSet(classname, tripReqSelect.toString(),
										tripReqFilterList.toArray(new QFilter[tripReqFilterList.size()]));
						tripReqDataSet = handleDataSetAfterQuery(tripReqDataSet);
						IErDao dailyLoanBillDao = ErDaoFactory.getInstance("er_dailyloanbill");
						DataSet dailyLoanDataSet =
										dailyLoanBillDao.queryDataSet(classname, dailyLoanSelect.toString(),
														dailyLoanFilterList.toArray(new QFilter[dailyLoanFilterList.size()]));
						// 查询差旅单据
						// 机票单据
						IErDao planeBillDao = ErDaoFactory.getInstance("er_planebill");
						DataSet planeBillDataSet =
										planeBillDao.queryDataSet(classname, planeBillSelect.toString(),
														orderBillFilterList
																		.toArray(new QFilter[orderBillFilterList.size()]));
						planeBillDataSet = planeBillDataSet.addField("false", "hasvoucher");
						planeBillDataSet = handleDataSetAfterQuery(planeBillDataSet);
						// 酒店单据
						IErDao hotelBillDao = ErDaoFactory.getInstance("er_hotelbill");
						DataSet hotelBillDataSet =
										hotelBillDao.queryDataSet(classname, hotelBillSelect.toString(),
														orderBillFilterList
																		.toArray(new QFilter[orderBillFilterList.size()]));
						hotelBillDataSet = hotelBillDataSet.addField("false", "hasvoucher");
						hotelBillDataSet = handleDataSetAfterQuery(hotelBillDataSet);
						// 用车单据
						IErDao carBillDao = ErDaoFactory.getInstance("er_vehiclebill");
						DataSet carBillDataSet =
										carBillDao.queryDataSet(classname, carBillSelect.toString(),
														orderBillFilterList
																		.toArray(new QFilter[orderBillFilterList.size()]));
						carBillDataSet = carBillDataSet.addField("false", "hasvoucher");
						carBillDataSet = handleDataSetAfterQuery(carBillDataSet);

						// The three order results are unioned first, then reselected through
						// orderSelect so their columns line up with mainSelect.
						DataSet orderBillDataSet =
										handleOrderDataSet(planeBillDataSet.union(hotelBillDataSet).union(carBillDataSet));
						// 合并出差申请单和日常借款单
						DataSet tripAndDailyDataSet = tripReqDataSet.union(dailyLoanDataSet);
						// mainSelect fixes the column order of the loan-bill union so it can be
						// unioned with the order rows.
						tripAndDailyDataSet = tripAndDailyDataSet.select(mainSelect);
						// 统计出差、日常借款单据数量
						long tripAndDailyCount =
										Streams.stream(tripAndDailyDataSet.copy().iterator()).count();
						// 如果只查询到订单，则取订单
						if (tripAndDailyCount > 0) {
										// When no loan bill matches, only the order rows are
										// passed on, otherwise both are unioned. The count is
										// taken on a copy so that iterating it leaves
										// tripAndDailyDataSet readable for the union.
										return handleDataSet(tripAndDailyDataSet.union(orderBillDataSet),
														dataSetFilterList);
						} else {
										return handleDataSet(orderBillDataSet, dataSetFilterList);
						}
		}

		/**
		 * Same columns in the same order as mainSelect, except that repaydate, which the order
		 * selects fill from orderdate, is moved 30 days later, so an order is due 30 days after it
		 * was placed; summarytype and loandays are set again to 0.
		 */
		private static String[] orderSelect = {"id", "bizdate", "billno", "currency", "detailcurrency",
						"loanamountori", "loanamountacc", "clearamountori", "clearamountacc", "repayamountori",
						"repayamountacc", "norepayamountori", "norepayamountacc",
						"DATEADD('Day',30,repaydate) as repaydate", "repaystatus", "description", "billtype",
						"reportformid", "loanpayerdept", "loanpayercomp", "loanpayercostdept",
						"loanpayercostcompany", "loanpayerid", "0 as summarytype", "loanpayer", "head_paydate",
						"0 as loandays", "bookeddate", "hasvoucher", "isadvance"};

		/**
		 * Only reselects columns; no rows are filtered here.
		 */
		private static DataSet handleOrderDataSet(DataSet orderDataSet) {

						orderDataSet = orderDataSet.select(orderSelect);
						return orderDataSet;
		}

		/**
		 * 处理组合的dataset
		 * 
		 * @param mainDataSet
		 * @return
		 */
		private static DataSet handleDataSet(DataSet mainDataSet, List<QFilter> dataSetFilterList) {
						// 先按借款申请人排序，再按单据日期倒序，每个申请人的明细后附小计
						StringBuilder dataSetFilter = new StringBuilder();
						// Joins the post-query filters into one expression: each is prefixed with
						// " and " and the first prefix is then removed, e.g. filters A and B give
						// " and A and B", which becomes "A and B". An empty list skips filtering
						// altogether.
						dataSetFilterList.forEach(v -> {
										dataSetFilter.append(" and ");
										dataSetFilter.append(v);
						});
						mainDataSet = mainDataSet.copy();
						if (!dataSetFilterList.isEmpty()) {
										mainDataSet = mainDataSet
														.filter(dataSetFilter.toString().replaceFirst(" and ", ""));
						}

						// 构件sum小计的结构
						DataSet groupDataSet = handleGroupDataSet(mainDataSet);
						// 构建合计行
						DataSet totalDataSet = handleTotalDataSet(groupDataSet);

						// Sorting by loanpayerid, then by bizdate newest first, keeps each
						// applier's rows together, which handleCollection needs to place one
						// subtotal at every change of applier.
						mainDataSet =
										mainDataSet.orderBy(new String[] {"loanpayerid", "bizdate desc"});
						// 合并小计
						DataSet resultDataSet = handleCollection(mainDataSet, groupDataSet);
						// A null result from handleCollection is returned as is, without the total
						// rows.
						if (resultDataSet == null) {
										return null;
						}
						// 合并合计行
						return resultDataSet.union(totalDataSet);
		}

		/**
		 * 按申请人和币别汇总小计
		 * 
		 * @param mainDataSet
		 * @return
		 */
		private static DataSet handleGroupDataSet(DataSet mainDataSet) {
						// Groups by applier and currency, summing the four accounting-currency
						// amounts; original-currency amounts are not summed and come out null in
						// the reshaped rows.
						DataSet groupDataSet = mainDataSet.copy();
						groupDataSet = groupDataSet.groupBy(new String[] {"loanpayerid", "currency"})
										.sum("loanamountacc").sum("clearamountacc").sum("repayamountacc")
										.sum("norepayamountacc").finish();
						// 获取group集合的所有字段
						Field[] groupFields = groupDataSet.getRowMeta().getFields();
						// Aliases are compared in upper case so the match does not depend on
						// letter case.
						Set<String> groupFieldsSet = new HashSet<>();
						// 全部转为大写排查
						Stream.of(groupFields)
										.forEach(record -> groupFieldsSet.add(record.getAlias().toUpperCase()));

						// 将group行转为main行结构
						Field[] reportAllFields = mainDataSet.getRowMeta().getFields();
						List<String> groupSelectFields = Lists.newArrayListWithExpectedSize(32);
						// Each main column, in main order, is kept when the grouping produced it
						// and otherwise becomes null, except loanpayer, which gets the localized
						// subtotal label, and summarytype, which gets 2. The result has the main
						// layout, which handleCollection needs when it adds these rows to a
						// builder made from the main row meta.
						for (Field field : reportAllFields) {
										String fieldName = field.getAlias().toUpperCase();
										String emptyField = fieldName;
										if (!groupFieldsSet.contains(fieldName)) {
														emptyField = "null" + " as " + fieldName;

														if ("loanpayer".equalsIgnoreCase(fieldName)) {
																		emptyField = ResManager.loadKDString("'小计' as ", "ReportUtil_0",
																						"fi-er-report") + fieldName;
														}

														if ("summarytype".equalsIgnoreCase(fieldName)) {
																		// 记录此行的属性为小计2
																		emptyField = "2" + " as " + fieldName;
														}
										}

										groupSelectFields.add(emptyField);
						}

						groupDataSet = groupDataSet
										.select(groupSelectFields.toArray(new String[groupSelectFields.size()]));

						// Subtotal rows are sorted by loanpayerid, the same key the detail rows
						// are sorted by.
						groupDataSet = groupDataSet.orderBy(new String[] {"loanpayerid"});

						return groupDataSet;
		}

		/**
		 * 构建合计行
		 * 
		 * @param dataSet
		 * @return
		 */
		private static DataSet handleTotalDataSet(DataSet dataSet) {
						// The input is the subtotal data set, already in main layout; grouping it
						// by currency again sums the subtotals, so for example subtotals of 100
						// and 50 in one currency give a total of 150. loanpayerid comes out null,
						// loanpayer gets the localized total label and summarytype 1 marks the row
						// as a total.
						DataSet totakDataSet = dataSet.copy();
						totakDataSet = totakDataSet.groupBy(new String[] {"currency"}).sum("loanamountacc")
										.sum("clearamountacc").sum("repayamountacc").sum("norepayamountacc").finish();

						// 获取group集合的所有字段
						Field[] groupFields = totakDataSet.getRowMeta().getFields();
						Set<String> groupFieldsSet = new HashSet<>();
						// 全部转为大写排查
						Stream.of(groupFields)
										.forEach(record -> groupFieldsSet.add(record.getAlias().toUpperCase()));

						Field[] reportAllFields = dataSet.getRowMeta().getFields();
						List<String> groupSelectFields = Lists.newArrayListWithExpectedSize(32);
						for (Field field : reportAllFields) {
										String fieldName = field.getAlias().toUpperCase();
										String emptyField = fieldName;
										if (!groupFieldsSet.contains(fieldName)) {
														emptyField = "null" + " as " + fieldName;

														if ("loanpayer".equalsIgnoreCase(fieldName)) {
																		emptyField = ResManager.loadKDString("'合计' as ", "ReportUtil_1",
																						"fi-er-report") + fieldName;
														}
														if ("summarytype".equalsIgnoreCase(fieldName)) {
																		// 记录此行的属性为合计1
																		emptyField = "1" + " as " + fieldName;
														}
										}

										groupSelectFields.add(emptyField);
						}

						totakDataSet = totakDataSet
										.select(groupSelectFields.toArray(new String[groupSelectFields.size()]));

						return totakDataSet;
		}

		/**
		 * 合并最终的明细和聚合集合
		 * 
		 * @param mainDataSet
		 * @param groupDataSet
		 * @return
		 */
		private static DataSet handleCollection(DataSet mainDataSet, DataSet groupDataSet) {
						// Walks the sorted detail rows once and adds an applier's subtotal when
						// the applier changes, and the last subtotal after the loop. For rows A1,
						// A2, B1 the output is A1, A2, subtotal A, B1, subtotal B. Detail rows
						// with a null loanpayerid, or met before any subtotal matched, are not
						// added. For each applier the first subtotal row with that loanpayerid is
						// the one used.
						Algo algo = Algo.create(classname);
						DataSetBuilder datasetBuilder = algo.createDataSetBuilder(mainDataSet.getRowMeta());

						String prevRecordName = "";
						Map<String, Object> smallRecordRow = null;
						Map<String, Object> currentGroupRecord = null;
						DataSet groupDataSet1 = groupDataSet.copy();
						RowMeta rowMeta = groupDataSet1.getRowMeta();
						// Subtotal rows are copied into a list because every detail row scans them
						// again; transToList closes the copy once it is read.
						List<Map<String, Object>> groupDataLists = transToList(groupDataSet1);

						for (Row mainRecord : mainDataSet) {
										String currentMainRecordLoanpayer = mainRecord.getString("loanpayerid");
										for (Map<String, Object> groupRow : groupDataLists) {
														String groupRowLoanpayerName = String.valueOf(groupRow.get("loanpayerid"));
														if (currentMainRecordLoanpayer != null
																		&& currentMainRecordLoanpayer.equals(groupRowLoanpayerName)) {
																		currentGroupRecord = groupRow;
																		break;
														}
										}

										// prevRecordName starts empty and is set to the first
										// matched applier, so the first detail row does not emit a
										// subtotal.
										if (currentGroupRecord != null && "".equals(prevRecordName)) {
														prevRecordName = String.valueOf(currentGroupRecord.get("loanpayerid"));
										}

										if (prevRecordName != null && currentMainRecordLoanpayer != null
														&& currentGroupRecord != null) {
														// A changed applier means the previous applier's
														// rows are complete, so its subtotal row is looked
														// up and added before the current detail row.
														if (!currentMainRecordLoanpayer.equals(prevRecordName)) {
																		for (Map<String, Object> groupRow : groupDataLists) {
																						String groupLoanpayerName = String.valueOf(groupRow.get("loanpayerid"));
																						if (prevRecordName.equals(groupLoanpayerName)) {
																										smallRecordRow = groupRow;
																										break;
																						}
																		}
																		if (smallRecordRow != null) {
																						datasetBuilder.append(transToRow(rowMeta, smallRecordRow));
																		}

																		datasetBuilder.append(mainRecord);
														} else {
																		datasetBuilder.append(mainRecord);
														}
														prevRecordName = currentMainRecordLoanpayer;
										}
						}

						// The last applier's subtotal is never added inside the loop, so it is
						// added here.
						if (null != currentGroupRecord) {
										datasetBuilder.append(transToRow(rowMeta, currentGroupRecord));
						}

						return datasetBuilder.build();
		}

		/**
		 * Map<String, Object> ---> Row
		 * 
		 * @param rowMeta
		 * @param smallRecordRow
		 * @return
		 */
		private static Object[] transToRow(RowMeta rowMeta, Map<String, Object> smallRecordRow) {
						// Builds the values in rowMeta's field order, looking each one up by its
						// lower-cased name, the key form transToList uses; a missing key yields
						// null.
						Field[] fields = rowMeta.getFields();
						Object[] obj = new Object[fields.length];
						int i = 0;
						for (Field field : fields) {
										obj[i++] = smallRecordRow.get(field.getName().toLowerCase());
						}
						return obj;
		}

		/**
		 * dataSet ---> Map<String, Object>
		 * 
		 * @param dataSet
		 * @return
		 */
		private static List<Map<String, Object>> transToList(DataSet dataSet) {
						// Reads every row into a LinkedHashMap keyed by lower-cased field name,
						// keeping field order, then closes the data set so it cannot be read
						// again.
						List<Map<String, Object>> list = new LinkedList<>();
						Field[] fields = dataSet.getRowMeta().getFields();

						for (Row row : dataSet) {
										Map<String, Object> map = Maps.newLinkedHashMapWithExpectedSize(fields.length);
										for (Field field : fields) {
														map.put(field.getName().toLowerCase(), row.get(field.getName()));
										}
										list.add(map);
						}
						dataSet.close();
						return list;
		}

		/**
		 * 借款单据专属的查询条件属性
		 */
		private static List list = Arrays.asList(new String[] {"pentrycostdept.id", "porg.id",
						"pentrycostdept.name", "porg.name", "pbillno", "pdescription", "papplier.id",
						"papplier.name"});

		/**
		 * Returns the shared loan-only property list: excludeOrder tests names against it with
		 * startsWith, setReportFilter with exact contains.
		 */
		public static List getList() {
						return list;
		}

		// 是否排除订单的查询
		public static void excludeOrder(FilterInfo commonFilterInfo, List<QFilter> orderBillFilterList) {
						// If any filter item name starts with a loan-only name, the always-false
						// condition "1 != 1" leaves the three order queries empty; e.g. a
						// "pbillno" item shows loan bills only.
						boolean excludeOrders = commonFilterInfo.getFilterItems().stream()
										.anyMatch(filterItem -> getList().stream()
														.anyMatch(e -> filterItem.getPropName().startsWith(e.toString())));
						if (excludeOrders) {
										orderBillFilterList.add(new QFilter("1", "!=", 1));
						}
		}

		// 单据过滤
		public static void setLoanReqFilter(FilterItemInfo pro, List<QFilter> tripReqFilterList,
										List<QFilter> dailyLoanFilterList) {
						String prop = pro.getPropName();
						Object value = pro.getValue();
						String vt = pro.getCompareType();
						// "pentrycostdept.id" or ".name" maps to the entry cost department of each
						// loan bill's own entry, keeping the part after the dot.
						if (prop.startsWith("pentrycostdept")) {
										String idOrName = prop.split("\\.")[1];
										tripReqFilterList
														.add(new QFilter("tripentry.entrycostdept." + idOrName, vt, value));
										dailyLoanFilterList.add(
														new QFilter("expenseentryentity.entrycostdept." + idOrName, vt, value));
						} else {
										// Other names lose their leading "p": "porg.id" becomes
										// "org.id", "papplier.name" becomes "applier.name" and
										// "pbillno" becomes "billno".
										String prop2 = prop.substring(1);
										tripReqFilterList.add(new QFilter(prop2, vt, value));
										dailyLoanFilterList.add(new QFilter(prop2, vt, value));
						}
		}
}
