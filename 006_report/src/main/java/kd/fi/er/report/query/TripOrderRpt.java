/*
 * Builds a travel order report by reading hotel and plane order bills with the same column list,
 * stacking them, and adding one total row per server. query turns the report filter into a
 * FilterParam and then into a QFilter that both bill reads share. getDetailData and computeSumData
 * both pass their output through addLostField, so every dataset has the columns of getRptFieldList
 * in the same order, which the unions need. The final sort on order_1 then summarytype puts each
 * server's total row, marked '1', after its detail rows, marked '0'.
 */
package kd.fi.er.report.query;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.common.order.HotelOrderCons;
import kd.fi.er.common.order.PlaneOrderCons;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅订单报表查询
 */
public class TripOrderRpt extends AbstractReportListDataPlugin {

	private static Log logger = LogFactory.getLog(TripOrderRpt.class);

	/**
	 * Passed as the algo key to every queryDataSet call in getOrderData.
	 */
	final public static String algoKey = TripOrderRpt.class.getName();

	public DataSet query(ReportQueryParam queryParam, Object extParam) throws Throwable {

		// 查询参数上下文转换
		FilterParam filterParam = convertToFilterParam(queryParam);
		logger.info(String.format("商旅订单报表过滤条件：%s(原始：%s)", filterParam, queryParam.getFilter()));

		// 转换到QFilter
		QFilter orderFilter = convertToQFilter(filterParam);

		DataSet detailData = getDetailData(orderFilter);
		// Totals are grouped by server only, so computeSumData emits one total row per server
		// value.
		List<String> groupField = new ArrayList<String>();
		groupField.add("server");
		DataSet sumData = computeSumData(detailData, groupField);
		DataSet result = detailData.union(sumData);
		// Detail rows carry order_1 equal to server and summarytype '0', while total rows carry
		// order_1 equal to the grouped server and summarytype '1'. So server A's orders sort
		// directly before A's total row.
		result = result.orderBy(new String[] { "order_1", "summarytype" });
		return result;
	}

	/**
	 * Sums the five amount columns per group, then reshapes the result to look like a detail row.
	 * The group value moves to order_1 so the row still sorts beside its details, summarytype
	 * becomes '1', server is overwritten with the localized total label, and all other columns are
	 * null-filled.
	 */
	private DataSet computeSumData(DataSet data, List<String> groupFields) {
		DataSet result = data.groupBy(groupFields.toArray(new String[] {})).sum("order_amount").sum("payable_amount")
				.sum("paid_amount").sum("invoice_amount").sum("unbilled_amount").finish();

		List<String> sumField = new ArrayList<String>(groupFields);
		// server is dropped here because it comes back below under the name order_1, and the
		// server column itself later holds the total label.
		sumField.remove("server");
		sumField.add("order_amount");
		sumField.add("payable_amount");
		sumField.add("paid_amount");
		sumField.add("invoice_amount");
		sumField.add("unbilled_amount");

		if (groupFields.contains("server")) {
			sumField.add(String.format("%s as %s", "server", "order_1"));
             
		} else {
			// Without a server grouping there is no value to sort by, so the total row gets a null
			// order_1.
			sumField.add(String.format("NULL as %s", "order_1"));
			
		}
		result = result.select(sumField.toArray(new String[] {}));

		result = result.addField("'1'", "summarytype");

		result = result.addField(ResManager.loadKDString("'合计'", "TripOrderRpt_2", "fi-er-report", new Object[0]),
				"server");

		result = addLostField(getRptFieldList(), result);
		return result;
	}

	/**
	 * Reads hotel bills and then plane bills with the same filter. Each is tagged with its own
	 * server_type constant and aligned to getRptFieldList before the union.
	 */
	private DataSet getDetailData(QFilter filter) {
		List<String> fieldList = getRptFieldList();
		DataSet result = getOrderData("er_hotelbill", filter);
		result = result.addField(String.format("'%s'", HotelOrderCons.getSERVER_TYPE()), "server_type");
		result = addLostField(fieldList, result);

		DataSet planeData = getOrderData("er_planebill", filter);
		planeData = planeData.addField(String.format("'%s'", PlaneOrderCons.getSERVER_TYPE()), "server_type");
		planeData = addLostField(fieldList, planeData);
		result = result.union(planeData);
		return result;
	}

	/**
	 * An order counts as paid when paybillnum is set and as payable otherwise. It counts as
	 * invoiced when either vatcominvoicenum or vatdednvoicenum is set, and as unbilled otherwise.
	 * For example, totalamount 500 with an empty paybillnum and a set vatcominvoicenum gives
	 * payable 500, paid 0, invoice 500 and unbilled 0.
	 */
	private DataSet getOrderData(String pageId, QFilter filter) {
		List<String> selectFields = new LinkedList<String>();
		selectFields.add(String.format("%s as %s", "server", "server"));
		selectFields.add(String.format("%s as %s", "expcommitcomnum", "bear_cost_company"));
		selectFields.add(String.format("%s as %s", "ordernum", "order_number"));
		selectFields.add(String.format("%s as %s", "orderdate", "order_date"));
		selectFields.add(String.format("%s as %s", "totalamount", "order_amount"));
		selectFields.add(String.format("CASE WHEN %s is null or %s='' THEN %s ELSE 0 END %s", "paybillnum",
				"paybillnum", "totalamount", "payable_amount"));
		selectFields.add(String.format("CASE WHEN %s is null or %s='' THEN 0 ELSE %s END %s", "paybillnum",
				"paybillnum", "totalamount", "paid_amount"));
		selectFields.add(String.format("CASE WHEN (%s is null or %s='')and(%s is null or %s='') THEN 0 ELSE %s END %s",
				"vatcominvoicenum", "vatcominvoicenum", "vatdednvoicenum", "vatdednvoicenum", "totalamount",
				"invoice_amount"));
		selectFields.add(String.format("CASE WHEN (%s is null or %s='')and(%s is null or %s='') THEN %s ELSE 0 END %s",
				"vatcominvoicenum", "vatcominvoicenum", "vatdednvoicenum", "vatdednvoicenum", "totalamount",
				"unbilled_amount"));
		// Prefers the vatcom invoice code and falls back to the vatdedn one, giving null when both
		// are empty. The invoice number below follows the same rule.
		selectFields.add(String.format(
				"CASE WHEN %s is not null and %s!='' THEN %s WHEN %s is not null and %s!='' THEN %s ELSE NULL END %s",
				"vatcominvoicecode", "vatcominvoicecode", "vatcominvoicecode", "vatdednvoicecode", "vatdednvoicecode",
				"vatdednvoicecode", "invoice_code"));
		selectFields.add(String.format(
				"CASE WHEN %s is not null and %s!='' THEN %s WHEN %s is not null and %s!='' THEN %s ELSE NULL END %s",
				"vatcominvoicenum", "vatcominvoicenum", "vatcominvoicenum", "vatdednvoicenum", "vatdednvoicenum",
				"vatdednvoicenum", "invoice_number"));
		selectFields.add(String.format("%s as %s", "orderdate", "invoice_date"));
		// Detail rows need this sort key because the total row's server column holds the label
		// instead of the server value.
		selectFields.add(String.format("%s as %s", "server", "order_1")); // 合计行字段对应

		return ErDaoFactory.getInstance(pageId).queryDataSet(algoKey, String.join(",", selectFields),
				new QFilter[] { filter });
	}

	/**
	 * Reads the server list, the date range and the company from the report filter.
	 */
	private FilterParam convertToFilterParam(ReportQueryParam queryParam) {
		FilterInfo filterCondition = queryParam.getFilter();
		String temp = filterCondition.getString("filter_server");
		List<String> server = new ArrayList<String>();
		if (temp != null) {
			// The value arrives as a bracketed list, so "[a,b]" becomes the elements "a" and "b".
			// A null value leaves the list empty, and convertToQFilter then adds no server
			// condition.
			for (String elem : temp.replaceAll("\\[", "").replaceAll("\\]", "").split(",")) {
				server.add(elem);
			}
		}

		List<FilterItemInfo> date = filterCondition.getFilterItems("filter_date");
		Date startDate = null;
		Date endDate = null;
		// Only a two-item date filter sets a range. The two dates are ordered so that startDate is
		// the earlier one: picking the 10th and then the 3rd gives start 3rd and end 10th, and
		// equal dates give the same start and end.
		if (date != null && date.size() == 2) {
			startDate = date.get(0).getDate();
			if (startDate.before(date.get(1).getDate())) {
				endDate = date.get(1).getDate();
			} else {
				endDate = startDate;
				startDate = date.get(1).getDate();
			}
		}

		// -1 marks that no company was chosen, and convertToQFilter checks for exactly this value.
		long company = filterCondition.getValue("filter_company.id") == null ? -1
				: filterCondition.getLong("filter_company.id");
		return new FilterParam(server, startDate, endDate, company);
	}

	/**
	 * ANDs together only the conditions that were set: server in the list, orderdate between start
	 * and end inclusive, and company id. Returns null when none of them is set.
	 */
	private QFilter convertToQFilter(FilterParam filterParam) {
		QFilter result = null;
		if (!filterParam.getServer().isEmpty()) {
			result = new QFilter("server", "in", filterParam.getServer());
		}

		if (filterParam.getStartDate() != null) {
			if (result != null) {
				result.and("orderdate", ">=", filterParam.getStartDate());
				result.and("orderdate", "<=", filterParam.getEndDate());
			} else {
				result = new QFilter("orderdate", ">=", filterParam.getStartDate());
				result.and("orderdate", "<=", filterParam.getEndDate());
			}
		}

		if (filterParam.getCompany() != -1) {
			if (result != null) {
				result.and("company.id", "=", filterParam.getCompany());
			} else {
				result = new QFilter("company.id", "=", filterParam.getCompany());
			}
		}

		return result;
	}

	/**
	 * Fixed output column order shared by detail and total rows; addLostField selects exactly
	 * these columns.
	 */
	public List<String> getRptFieldList() {
		List<String> result = new LinkedList<String>();
		result.add("server");
		result.add("bear_cost_company");
		result.add("server_type");
		result.add("order_number");
		result.add("order_date");

		result.add("order_amount");
		result.add("payable_amount");
		result.add("paid_amount");
		result.add("invoice_amount");
		result.add("unbilled_amount");

		result.add("invoice_code");
		result.add("invoice_number");
		result.add("invoice_date");

		result.add("summarytype");
		result.add("order_1");

		return result;
	}

	/**
	 * Existing names are lowercased before the check. A missing summarytype defaults to '0', which
	 * marks a detail row, and any other missing column is added as null. The final select also
	 * drops columns that are not in the list and fixes their order.
	 */
	public DataSet addLostField(List<String> fieldList, DataSet data) {
		Set<String> haveFieldSet = Sets.newHashSetWithExpectedSize(32);
		for (Field elem : data.getRowMeta().getFields()) {
			haveFieldSet.add(elem.getName().toLowerCase());
		}

		for (String field : fieldList) {
			if (!haveFieldSet.contains(field)) {
				if (StringUtils.equalsIgnoreCase("summarytype",field)) {
					data = data.addField("'0'", "summarytype");
				} else {
					data = data.addNullField(field);
				}
			}
		}
		return data.select(fieldList.toArray(new String[] {}));
	}

	/**
	 * Adds a constant column holding desc. If the data already has a column named field, the
	 * constant goes to a column named server instead.
	 */
	public DataSet addSumDesc(String desc, String field, DataSet data) {
		for (Field elem : data.getRowMeta().getFields()) {
			if (field.equalsIgnoreCase(elem.getName())) {
				field = "server";
			}
		}
		return data.addField(String.format("'%s' as %s", desc, field), field);
	}
}
