/*
 * Builds monthly payment bills from reconciliation records for a chosen period, set of companies
 * and server, and keeps reconciliation header bills' status in step with their split records.
 * createCheckingPayBill calls checkExistUnCheckingRecordWithoutException and stops when any
 * matching record is still open. Otherwise it uses checkIfExist to find server/company pairs that
 * already have a payment bill, and keeps only the order rows outside those pairs. It creates one
 * er_checkingpaybill per company, server and operation type, saves the bills and the tagged rows,
 * then writes each bill's id and number back to the source forms. The paramMap keys checkdate,
 * enddate, company, server and curApplier are read the same way by all these methods.
 */
package kd.fi.er.business.servicehelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang.StringUtils;

@KSObject
public class CheckingBillServiceHelper {

	private static Log logger = LogFactory.getLog(CheckingBillServiceHelper.class);

	/**
	 * Returns the whole calendar month that contains checkDate. The numeric fields are Calendar
	 * constants: 5 is the day of month, 11 to 14 are hour, minute, second and millisecond, and 2
	 * is the month. For example, a check date on the 15th of a 30-day month gives a start on the
	 * 1st at 00:00:00 and an end on the 30th at 23:59:59.
	 */
	public static CheckingBillServiceHelper.CheckDateRange getCheckDateRange(Date checkDate) {
		CheckingBillServiceHelper.CheckDateRange checkDateRange = new CheckingBillServiceHelper.CheckDateRange();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(checkDate);
		calendar.set(5, 1);
		calendar.set(11, 0);
		calendar.set(12, 0);
		calendar.set(13, 0);
		calendar.set(14, 0);
		checkDateRange.setStartDate(calendar.getTime());
		// Moving to the first of the next month and then back one second lands on the last second
		// of this month, whatever the month's length.
		calendar.add(2, 1);
		calendar.add(13, -1);
		Date endDate = calendar.getTime();
		checkDateRange.setEndDate(endDate);
		return checkDateRange;
	}

	/**
	 * 判断是否有未对账的对账记录，存在返回1，不存在返回0
	 * 
	 * @param paramMap
	 * @return
	 */
	public static int checkExistUnCheckingRecordWithoutException(Map<String, Object> paramMap) {
		// Expects Date values under checkdate and enddate and a company collection under company.
		// A missing company collection fails in getPermOrgs.
		Date happenDateStart = (Date) paramMap.get("checkdate");
		Date endDate = (Date) paramMap.get("enddate");
		// The lower bound is the start of the range around checkdate, and the upper bound is the
		// end of the range around enddate. So a period that spans several months is covered in
		// full.
		Tuple<Date, Date> checkDateRange = CommonServiceHelper.getDateRange(happenDateStart);
		Date startDate = checkDateRange.item1;

		Tuple<Date, Date> endDateRange = CommonServiceHelper.getDateRange(endDate);
		endDate = endDateRange.item2;

		// A record counts as open when isbalance is "2" or when billstatus is still "A". The
		// company and date limits are ANDed onto this pair.
		QFilter existUncheckingFilter = (new QFilter("isbalance", "=", "2"))
				.or(new QFilter("billstatus", "=", "A"));
		List<Long> permOrgs = CheckingBillServiceHelper.getPermOrgs((DynamicObjectCollection) paramMap.get("company"));
		existUncheckingFilter = existUncheckingFilter.and(new QFilter("company.id", "in", permOrgs));
		QFilter otherServerFilter = (new QFilter("happenddate", ">=", startDate))
				.and(new QFilter("happenddate", "<=", endDate));
		existUncheckingFilter = existUncheckingFilter.and(otherServerFilter);
		String server = (String) paramMap.get("server");
		if (StringUtils.isNotBlank(server) && !"ALL".equalsIgnoreCase(server)) {
			existUncheckingFilter.and(new QFilter("server", "=", server));
		}

		// Returns 1 only when at least one open er_allcheckingbill row matches. Callers use this
		// as a guard before generation.
		boolean existUnchecking = QueryServiceHelper.exists("er_allcheckingbill",
				new QFilter[] { existUncheckingFilter });
		if (existUnchecking) {
			return 1;
		}
		return 0;
	}

	/**
	 * Adds one calendar day and keeps the time of day. Calendar rolls the month and year over, so
	 * the last day of a month gives the first day of the next.
	 */
	public static Date getNextDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(5, 1);
		date = calendar.getTime();
		return date;
	}

	@KSMethod
	public static void showOperationResult(IFormView view, OperationResult operationResult) {
		view.showOperationResult(operationResult);
	}

	/**
	 * Mutable holder for the month bounds built by getCheckDateRange.
	 */
	public static class CheckDateRange {
		private Date startDate;
		private Date endDate;

		public Date getStartDate() {
			return this.startDate;
		}

		public void setStartDate(Date startDate) {
			this.startDate = startDate;
		}

		public Date getEndDate() {
			return this.endDate;
		}

		public void setEndDate(Date endDate) {
			this.endDate = endDate;
		}
	}

	/**
	 * Returns 0 when open reconciliation records block generation, 1 on success and 2 when any
	 * exception is caught. Nothing is created in the 0 case.
	 */
	public static int createCheckingPayBill(Map<String, Object> paramMap) {

		int resultCode = 1;
		resultCode = checkExistUnCheckingRecordWithoutException(paramMap);
		if (resultCode == 1) {
			return 0;
		}

		// Reset so that a normal run reports success. At this point resultCode can only be 0 from
		// the guard.
		resultCode = 1;

		IErDao allCheckingBillDao = ErDaoFactory.getInstance("er_allcheckingbill");
		IErDao checkingPayBillDao = ErDaoFactory.getInstance("er_checkingpaybill");
		// 判断是否存在生成过的月结单
		Map<String, Set<Long>> queryCompany = checkIfExist(allCheckingBillDao, checkingPayBillDao, paramMap);
		List<QFilter> filterList = createQueryFilters(paramMap);
		// Besides the date range, this excludes rows with producttype "2" and rows with isbalance
		// "3".
		filterList.add(
				(new QFilter("producttype", "!=", "2"))
						.and(new QFilter("isbalance", "!=", "3")));
		String queryServer = (String) paramMap.get("server");
		if (StringUtils.isNotBlank(queryServer) && !"ALL".equalsIgnoreCase(queryServer)) {
			filterList.add(new QFilter("server", "=", queryServer));
		}
		QFilter[] allOrderFilters = filterList.toArray(new QFilter[filterList.size()]);
		List<Long> permOrgs = CheckingBillServiceHelper.getPermOrgs((DynamicObjectCollection) paramMap.get("company"));

		try {
			HashMap<Object, Long> map = new HashMap<>();
			// 查询对账单数据
			List<DynamicObject> allOrderBillList = new ArrayList<>();
			String slectFields = "id,server,company,operationtype,happenddate,totalamount,"
					+ "oabillnum,currency.id,checkingformid,paybillnum,payamount,"
					+ "checkingpayid,checkingid,ordernum,totaltax,allorderbase.servicefee";
			DynamicObject[] allCheckOrderBillInfos = allCheckingBillDao.query(slectFields, allOrderFilters);

			// Order numbers of every candidate row, used to look up each row's owning company in
			// er_allorderbill.
			Set<String> ids = new HashSet<>(allCheckOrderBillInfos.length);
			for (DynamicObject dyo : allCheckOrderBillInfos) {
				ids.add((String) dyo.get("ordernum"));
			}
			QFilter excludeExistFilterOrg = null;
			// Builds one OR term per server that already has bills: (server = S and company not in
			// S's billed companies). Example: {S1:{10,11}} gives (server=S1 and company not in
			// {10,11}) or server not in {S1}. So company 12 under S1 and every company under other
			// servers still qualify.
			for (Map.Entry<String, Set<Long>> serverCompanyEntry : queryCompany.entrySet()) {

				Set<Long> companyIds = serverCompanyEntry.getValue();
				if (excludeExistFilterOrg == null) {
					excludeExistFilterOrg = new QFilter("server", "=",
							serverCompanyEntry.getKey()).and(new QFilter("company.id", "not in", companyIds));
					continue;
				}
				excludeExistFilterOrg = excludeExistFilterOrg
						.or(new QFilter("server", "=", serverCompanyEntry.getKey())
								.and(new QFilter("company.id", "not in", companyIds)));
			}
			if (excludeExistFilterOrg != null) {
				excludeExistFilterOrg = excludeExistFilterOrg
						.or(new QFilter("server", "not in", queryCompany.keySet()));
			}

			QFilter excludeExistFilter = new QFilter("ordernum", "in", ids)
					.and(new QFilter("company.id", "in", permOrgs)).and(excludeExistFilterOrg);

			// When an order number appears more than once, the later row's company wins in map.
			DynamicObject[] allOrderBillInfos = ErDaoFactory.getInstance("er_allorderbill")
					.query("ordernum,company.id", excludeExistFilter);
			for (DynamicObject orderDyo : allOrderBillInfos) {
				map.put(orderDyo.get("ordernum"), (Long) orderDyo.get("company.id"));
			}
			// Keeps a reconciliation row only when its order resolved to a non-zero company, and
			// replaces the row's company with that one. Rows for pairs that already have a bill
			// are dropped here.
			for (DynamicObject checkOrderDyo : allCheckOrderBillInfos) {
				Long companyId = map.get(checkOrderDyo.get("ordernum"));
				if (companyId != null && companyId != 0) {
					checkOrderDyo.set("company", map.get(checkOrderDyo.get("ordernum")));
					allOrderBillList.add(checkOrderDyo);
				}
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM");
			Date checkDate = (Date) paramMap.get("checkdate");
			Date endDate = (Date) paramMap.get("enddate");
			// Group key is company_server_operationtype. Each group becomes one payment bill and
			// is split back apart on "_" below.
			Map<String, List<DynamicObject>> allOrderBillListMap = allOrderBillList.stream()
					.collect(Collectors.groupingBy(d -> {
						return d.getString("company") + "_" + d.getString("server")
								+ "_" + d.getString("operationtype");
					}));
			Long curApplier = Long.valueOf(String.valueOf(paramMap.get("curApplier")));
			Map<String, Object> userMap = CommonServiceHelper.getUserMap(curApplier);
			// The applier's department is the org in the user map. The applier's company is
			// resolved separately from the user id.
			Long applierdept = ErCommonUtils.getPk(userMap.get("org"));
			Long appliercompany = CommonServiceHelper.getCompanyIdByUserId(curApplier);
			// 提交更新月结单
			List<DynamicObject> checkingPaybillList = new ArrayList<>();
			List<DynamicObject> allOrderbillReverseList = new ArrayList<>();
			// Each entry is [source form id, source record id, payment bill id]. It is used after
			// saving to write the bill number back.
			List<List<Object>> checkOrders = new ArrayList<>(10);
			ORM orm = ORM.create();
			allOrderBillListMap.forEach((keyInfo, allCheckingbillList) -> {
				String[] data = keyInfo.split("_");
				// Period is the check date as a four-digit year, a dot and a two-digit month.
				// enddate is stored in the same format.
				String period = sdf.format(checkDate);
				String company = data[0];
				String server = data[1];
				String operationtype = data[2];
				DynamicObject checkingPayBill = checkingPayBillDao.getEmptyDynamicObject();
				// The id is generated up front so that every row in the group can point to the
				// bill before either is saved.
				long checkingPayId = orm.genLongId("er_invoiceorderbill");
				checkingPayBill.set("id", checkingPayId);
				checkingPayBill.set("period", period);
				checkingPayBill.set("company", Long.parseLong(company));
				checkingPayBill.set("server", server.trim());
				checkingPayBill.set("operationtype", operationtype.trim());
				checkingPayBill.set("enddate", sdf.format(endDate));
				// 月结单设置总金额
				double checkingPayTotalAmount = allCheckingbillList.stream().mapToDouble(order -> {
					order.set("checkingpayid", checkingPayId);
					return order.getBigDecimal("totalamount").doubleValue();
				}).sum();
				checkingPayBill.set("totalamount_head", checkingPayTotalAmount);
				// 月结单设置 币种 发生日期 对账接口关联的表单id(反写用)
				Long currency = allCheckingbillList.get(0).getLong("currency.id");
				Date happenddate = allCheckingbillList.get(0).getDate("happenddate");
				String checkingformid = allCheckingbillList.get(0).getString("checkingformid");
				checkingPayBill.set("currency", currency);
				checkingPayBill.set("happenddate", happenddate);
				checkingPayBill.set("orderformid", checkingformid);
				checkingPayBill.set("createtime", new Date());

				// The bill number comes from the er_invoiceorderbill code rule, evaluated on the
				// new bill with the company id as the org.
				String billno = CodeRuleServiceHelper.getNumber("er_invoiceorderbill", checkingPayBill, company);

				checkingPayBill.set("billno", billno);
				checkingPayBill.set("billstatus", BillStatus.A);
				checkingPayBill.set("applier", curApplier);
				checkingPayBill.set("appliercompany", appliercompany);
				checkingPayBill.set("applierdept", applierdept);
				checkingPayBill.set("bizdate", new Date());
				checkingPayBill.set("creator_id", RequestContext.get().getCurrUserId());

				checkingPaybillList.add(checkingPayBill);
				allOrderbillReverseList.addAll(allCheckingbillList);

				// Every row in the group is recorded with the first row's form id, so the
				// write-back targets that one form type.
				for (DynamicObject dynamicObject : allCheckingbillList) {
					String checkingid = dynamicObject.get("checkingid").toString();
					List<Object> list = new ArrayList<>(3);
					list.add(checkingformid);
					list.add(Long.parseLong(checkingid));
					list.add(checkingPayId);
					checkOrders.add(list);
				}
			});

			if (checkingPaybillList.size() > 0) {

				// Bills are saved before the reconciliation rows that reference their ids.
				SaveServiceHelper.save(checkingPaybillList.toArray(new DynamicObject[checkingPaybillList.size()]));

			}

			if (allOrderbillReverseList.size() > 0) {

				SaveServiceHelper.save(allOrderbillReverseList.toArray(new DynamicObject[allOrderbillReverseList.size()]));

			}
			// 回写单据编号
			Map<Long, String> idBillMap = checkingPaybillList.stream().collect(Collectors
					.toMap(e -> e.getLong("id"), e -> e.getString("billno"),
							(o, n) -> n));
			List<DynamicObject> checkingOrder = new ArrayList<>(10);
			// For each source record, builds a bare object of the source form's type that carries
			// only id, paybillid and paybillnum. update then writes just these link fields.
			for (List l : checkOrders) {
				String type = (String) l.get(0);
				Long id = (Long) l.get(1);
				Long payId = (Long) l.get(2);
				String payCode = idBillMap.get(payId);
				DynamicObject d = new DynamicObject(MetadataServiceHelper.getDataEntityType(type));
				d.set("id", id);
				d.set("paybillid", payId);
				d.set("paybillnum", payCode);
				checkingOrder.add(d);
			}
			if (checkingOrder.size() > 0) {
				SaveServiceHelper.update(checkingOrder.toArray(new DynamicObject[]{}));
			}
		} catch (Exception e) {
			resultCode = 2;
			logger.error("生成月结付款单失败：", e);
		}
		return resultCode;
	}

	/**
	 * Takes the primary key of each entry's fbasedataid. An empty collection gives an empty list,
	 * which matches no company.
	 */
	private static List<Long> getPermOrgs(DynamicObjectCollection companyList) {
		return companyList.stream()
				.map(v -> (Long) v.getDynamicObject("fbasedataid").getPkValue())
				.collect(Collectors.toList());
	}

	/**
	 * Returns server → ids of companies that already have an er_checkingpaybill whose happen date
	 * falls in the requested range. Results are limited to the permitted companies and to the
	 * chosen server unless that is blank or ALL.
	 */
	private static Map<String, Set<Long>> checkIfExist(IErDao allOrderBillDao, IErDao checkingPayBillDao,
			Map<String, Object> paramMap) {

		List<QFilter> filterList = new ArrayList<>();
		Date happenDateStart = (Date) paramMap.get("checkdate");
		Date endDate = (Date) paramMap.get("enddate");
		String queryServer = (String) paramMap.get("server");
		List<Long> permOrgs = CheckingBillServiceHelper.getPermOrgs((DynamicObjectCollection) paramMap.get("company"));

		if (StringUtils.isNotBlank(queryServer) && !"ALL".equalsIgnoreCase(queryServer)) {
			filterList.add(new QFilter("server", "=", queryServer));
		}
		Tuple<Date, Date> checkDateRange = CommonServiceHelper.getDateRange(happenDateStart);
		Tuple<Date, Date> endDateRange = CommonServiceHelper.getDateRange(endDate);
		filterList.add(new QFilter("happenddate", ">=", checkDateRange.item1));
		filterList.add(new QFilter("happenddate", "<=", endDateRange.item2));
		filterList.add(new QFilter("company", "in", permOrgs));
		QFilter[] checkingPayFilters = filterList.toArray(new QFilter[filterList.size()]);

		Map<String, Set<Long>> companyMap = new HashMap<>();

		DynamicObject[] checkPayBills = BusinessDataServiceHelper.load("er_checkingpaybill",
				"id,server,company", checkingPayFilters);
		List<DynamicObject> checkPayBillList = Arrays.asList(checkPayBills);
		// Each distinct server is scanned against all loaded bills. A server gets a map entry only
		// when at least one of its bills exists, even if none of those bills has a company id.
		Set<String> servers = checkPayBillList.stream().map(d -> d.getString("server"))
				.collect(Collectors.toSet());
		for (String server : servers) {

			// 每个服务商单独收集已生成月结付款的公司
			Set<Long> existOrgs = new HashSet<>();

			checkPayBillList.forEach(dynamicObject -> {

				if (server.equals(dynamicObject.get("server").toString())) {
					Long companyId = dynamicObject.getLong("company.id");
					if (companyId != null) {
						existOrgs.add(companyId);
					}
					companyMap.put(server, existOrgs);

					logger.info("月结付款已存在的服务商：" + server + ",月结付款已存在的公司：" + existOrgs);
				}
			});

		}
		return companyMap;
	}

	/**
	 * Returns a mutable list holding only the happen-date bounds, so callers can append their own
	 * conditions.
	 */
	private static List<QFilter> createQueryFilters(Map<String, Object> paramMap) {

		Date happenDateStart = (Date) paramMap.get("checkdate");
		Date endDate = (Date) paramMap.get("enddate");
		Tuple<Date, Date> checkDateRange = CommonServiceHelper.getDateRange(happenDateStart);
		Tuple<Date, Date> endDateRange = CommonServiceHelper.getDateRange(endDate);

		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("happenddate", ">=", checkDateRange.item1));
		qFilters.add(new QFilter("happenddate", "<=", endDateRange.item2));
		return qFilters;
	}

	/**
	 * 对账拆分单完成后,更新头表对账单状态
	 * 
	 * @param dataEntity
	 */
	public static void updatCheckingHeaderBillStatus(DynamicObject dataEntity) {
		// Once no split record with this header number remains outside status C, the header is
		// marked "2".
		String checkingbillnum = dataEntity.getString("checkingbillnum");
		QFilter billNumFilter = new QFilter("checkingbillnum", "=", checkingbillnum);
		QFilter statusFilter = new QFilter("billstatus", "!=", "C");
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(
				"er_allcheckingbill", "billstatus", new QFilter[] { billNumFilter, statusFilter });
		// An empty result means every split row for this header is in status C, or no split row
		// remains at all.
		if (null == dynamicObjectCollection || dynamicObjectCollection.isEmpty()) {
			//对账拆分单数据全部生成单据或都删除时
			DynamicObject checkingHeaderBill = BusinessDataServiceHelper.loadSingle(
					"er_checkingbill", "billstatusname",
					new QFilter[] { new QFilter("billnum", "in", String.valueOf(checkingbillnum)) });
			checkingHeaderBill.set("billstatusname", "2");
			SaveServiceHelper.save(new DynamicObject[] { checkingHeaderBill });
		}
	}

	/**
	 * Marks headers that still have any split record outside status C as "1", and the rest as "2".
	 * The caller's set is changed: numbers with open records are removed from it. Example: for
	 * {A,B} where only B has an open row, B is set to "1", A to "2", and the set ends as {A}.
	 */
	public static void updatCheckingHeaderBillStatusList(Set<String> checkingbillnumList) {
		QFilter billNumFilter = new QFilter("checkingbillnum", "in", checkingbillnumList);
		QFilter statusFilter = new QFilter("billstatus", "!=", "C");
		ORM orm = ORM.create();
		WithDistinctable withDistinctable = WithDistinctable.get();
		// Distinct ordernum/checkingbillnum pairs of split rows not in status C. Several rows
		// under one header number collapse into one header update.
		DataSet dataSet = orm.queryDataSet("updatCheckingHeaderBillStatusList", "er_allcheckingbill",
				"ordernum,checkingbillnum", new QFilter[] { billNumFilter, statusFilter }, "", -1, withDistinctable);
		if(null != dataSet && !dataSet.isEmpty()) {
			Iterator<Row> iterator = dataSet.iterator();
			Set<String> nocheckingbillnumList = new HashSet<>();
			while(iterator.hasNext()) {//有未生成的单据数据
				Row next = iterator.next();
				String noCheckingbillnum = next.getString("checkingbillnum");
				nocheckingbillnumList.add(noCheckingbillnum);
				checkingbillnumList.remove(noCheckingbillnum);
			}
			if(!nocheckingbillnumList.isEmpty()) {
				DynamicObject[] checkingHeaderBills = BusinessDataServiceHelper.load("er_checkingbill",
						"billstatusname", new QFilter[] { new QFilter("billnum", "in", nocheckingbillnumList) });
				if(null != checkingHeaderBills) {
					for(DynamicObject checkingHeaderBill: checkingHeaderBills) {
						//未生成状态
						checkingHeaderBill.set("billstatusname", "1");
					}
					SaveServiceHelper.save(checkingHeaderBills);
				}
			}
		}
		// Runs even when no open rows were found. In that case every requested header is set to
		// "2".
		DynamicObject[] checkingHeaderBills = BusinessDataServiceHelper.load("er_checkingbill",
				"billstatusname", new QFilter[] { new QFilter("billnum", "in", checkingbillnumList) });
		if(null != checkingHeaderBills) {
			for(DynamicObject checkingHeaderBill: checkingHeaderBills) {
				//对账拆分单数据全部生成单据或都删除
				checkingHeaderBill.set("billstatusname", "2");
			}
			SaveServiceHelper.save(checkingHeaderBills);
		}

	}



}
