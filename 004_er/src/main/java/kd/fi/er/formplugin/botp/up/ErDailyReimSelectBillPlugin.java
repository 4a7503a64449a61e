/*
 * Fills a selection grid with entry rows from approved daily-loan and travel-request bills that
 * still have a balance, then returns the user's picks to the opening form. All filter inputs come
 * from custom parameters on the show parameter, so the opener must set them before the form opens.
 * These inputs are company, cost company, currency, applier, org, the source entity list and the
 * entries already chosen. afterCreateNewData runs getBillList, which unions one DataSet per
 * requested entity, drops rows that were already chosen or have a zero balance, and copies each
 * remaining row's columns into the grid. On OK, click groups the selected grid rows by source form
 * type and returns that map to the parent.
 */
package kd.fi.er.formplugin.botp.up;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 选择可关联的上游单据界面插件
 */
public class ErDailyReimSelectBillPlugin extends AbstractFormPlugin {
	private static final String BTN_OK = "btn_ok";
	private static final String BTN_CANCEL = "btn_cancel";
	private static final String ENTRY_NAME = "entryentity";

	/**
	 * Prefix for the query algorithm keys; ".one" or ".two" is appended for each source entity.
	 */
	private static final String algoKey = ErDailyReimSelectBillPlugin.class.getName();

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		model.setValue("writeofftype", this.getView().getFormShowParameter().getCustomParam("writeofftype"));
		List<Map<String, Object>> bills = getBillList();
		if (bills == null || bills.isEmpty()) {
			return;
		}
		// Creates all rows in one call, then fills them. Each new row index also serves as the
		// position in the bill list, so grid row n gets the columns of the n-th map. The map keys
		// are query aliases such as billid or orgibalanceamount.
		int[] rowIndexs = model.batchCreateNewEntryRow(ENTRY_NAME, bills.size());
		// 逐行填充分录字段值
		for (int rowIndex : rowIndexs) {
			Map<String, Object> row = bills.get(rowIndex);
			for (Map.Entry<String, Object> entry : row.entrySet()) {
				model.setValue(entry.getKey(), entry.getValue(), rowIndex);
			}
		}
	}

	/**
	 * 获取可以关联的申请单据
	 */
	private List<Map<String, Object>> getBillList() {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The entity names decide which queries run; only er_dailyloanbill and er_tripreqbill
		// produce rows.
		List<String> entityList = (List<String>) formShowParameter.getCustomParam("filterentity");
		DataSet resultDataSet = this.getUpEntityData(entityList);
		try {
			if (resultDataSet != null) {
				// Maps a bill id, looked up as a string, to entry ids already chosen. For example,
				// {"1001": [5]} hides the row with billid 1001 and entryid 5 but keeps entry 6 of
				// the same bill.
				Map<String, List<Long>> customParam = (Map<String, List<Long>>) formShowParameter.getCustomParam("filterbill");
				Field[] fields = resultDataSet.getRowMeta().getFields();
				Iterator<Row> iterator = resultDataSet.iterator();
				Map<Long, List<Map<String, Object>>> showDataMap = new HashMap<Long, List<Map<String, Object>>>();// 按单据分组存放需要显示的行
				while (iterator.hasNext()) {
					Row row = iterator.next();
					// 已经选过的分录行不能再选择
					List<Long> selectEntryids = customParam.get(row.getString("billid"));
					if (selectEntryids != null && selectEntryids.size() > 0
							&& selectEntryids.contains(row.getLong("entryid"))) {
						continue;
					}
					// Uses compareTo rather than equals, so a balance of 0 and a balance of 0.00
					// are both treated as zero and skipped.
					if (row.getBigDecimal("orgibalanceamount").compareTo(BigDecimal.ZERO) == 0) {
						// 原币余额为零的行不显示
						continue;
					}
					// 这里拼装基础map
					Map<String, Object> rowValue = new HashMap<String, Object>(10);
					// Copies every column of the unioned DataSet, so each map's keys are the query
					// aliases; these must match the grid's field keys for setValue to work.
					for (Field field : fields) {
						String name = field.getName();
						rowValue.put(name, row.get(name));
					}
					// Groups rows by billid so that entries of one bill stay together in the
					// result; the order of the bill groups follows HashMap iteration, not query
					// order.
					Long billid = (Long) row.get("billid");
					if (showDataMap.get(billid) != null) {
						showDataMap.get(billid).add(rowValue);
					} else {
						List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
						list.add(rowValue);
						showDataMap.put(billid, list);
					}
				}
				Set<Map.Entry<Long, List<Map<String, Object>>>> entrySet = showDataMap.entrySet();
				for (Map.Entry<Long, List<Map<String, Object>>> entry : entrySet) {
					List<Map<String, Object>> showList = entry.getValue();
					if (showList == null || showList.isEmpty()) {
						continue;
					} else {
						result.addAll(showList);
					}
				}
			}
		} finally {
			// Closing the DataSet in finally releases it even if a cast or lookup above throws.
			if (resultDataSet != null) {
				resultDataSet.close();
			}
		}
		return result;
	}

	/**
	 * Chains one query per entity name with union; both queries select the same aliases in the
	 * same order, which the union relies on. An empty list returns null, which getBillList treats
	 * as no data.
	 */
	private DataSet getUpEntityData(List<String> entityList) {
		DataSet result = null;
		for (String entityName : entityList) {
			if (result == null) {
				result = queryEntitydata(entityName);
			} else {
				result = result.union(queryEntitydata(entityName));
			}
		}
		return result;
	}

	/**
	 * Builds the applier and company scope filter from custom parameters and adds a currency
	 * condition when a currency is given. It then queries approved bills (status G) whose entry
	 * balance is not zero. Entity names other than the two handled here leave the result null.
	 */
	protected DataSet queryEntitydata(String entityName) {
		DataSet result = null;
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object company = formShowParameter.getCustomParam("company");
		Object costCompany = formShowParameter.getCustomParam("costcompany");
		Object currency = formShowParameter.getCustomParam("currency");
		Object applier = formShowParameter.getCustomParam("applier");
		Object org = formShowParameter.getCustomParam("org");
		QFilter companyFilter = getParamFilter(applier, company, costCompany, org);
		if (currency != null) {
			companyFilter.and("currency", "=", currency);
		}

		if (entityName.equalsIgnoreCase("er_dailyloanbill")) {
			List<QFilter> filters = new ArrayList<QFilter>(Arrays.asList(new QFilter("billstatus", "=", "G"), // 已审批状态
					new QFilter("expenseentryentity.orgiexpebalanceamount", "<>", 0))); // 返回有余额的单据
			filters.add(companyFilter);
			// 按参数控制：对公报销的项目预算类型按分录项目编号过滤
			String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();
			if ("2".equals(applyprojectbillRelated)){
				IFormView parentView = this.getView().getParentView();
				if(parentView != null){
					IDataModel pModel = parentView.getModel();
					if(pModel != null){
						if(ErEntityTypeUtils.isPublicReimburseBill(parentView.getEntityId())){
							String detailtype = (String)pModel.getValue("detailtype");
							if ("biztype_project".equals(detailtype)){//项目预算
								DynamicObjectCollection expenseEntrys = pModel.getEntryEntity("expenseentryentity");
								Set<String> projectNoList = expenseEntrys.stream().map(exp->exp.getString("entryprojectno")).collect(Collectors.toSet());
								filters.add(new QFilter("expenseentryentity.applyprojectno","in",projectNoList));
							}
						}
					}
				}
			}

			// The literal columns entrykey and formtype tag each row with its entry key and source
			// entity; getAllSelectRows reads them back to build the selection.
			result = QueryServiceHelper.queryDataSet(algoKey + ".one", "er_dailyloanbill",
					"id as billid, " + "billno, " + "description as reason, " + "currency.id as currency, "
							+ "expenseentryentity.id as entryid, " + "'expenseentryentity' as entrykey,"
							+ "expenseentryentity.entrycostdept as costdept,"
							+ "expenseentryentity.entrycostcompany as costcompany, " + "expenseentryentity.expenseitem as expitem, "
							+ "expenseentryentity.entrycurrency as oricurrency, "
							+ "expenseentryentity.exchangerate as exchangerate,"
							+ "expenseentryentity.orgiexpebalanceamount as orgibalanceamount, "
							+ "expenseentryentity.expebalanceamount as balanceamount , "
							+ "'er_dailyloanbill' as formtype",
					filters.toArray(new QFilter[0]), null);
		} else if (entityName.equalsIgnoreCase("er_tripreqbill")) {
			List<QFilter> filters = new ArrayList<QFilter>(Arrays.asList(new QFilter("billstatus", "=", "G"), // 已审批状态
					new QFilter("tripentry.oriaccbalanceamount", "<>", 0)));
			filters.add(companyFilter);
			result = QueryServiceHelper.queryDataSet(algoKey + ".two", "er_tripreqbill", // 差旅费用申请单
					"id as billid, " + "billno, " + "description as reason, " + "currency.id as currency, "
							+ "tripentry.id as entryid, " + "'tripentry' as entrykey,"
							+ "tripentry.entrycostdept as costdept,"
							+ "tripentry.entrycostcompany as costcompany,"
							+ "tripentry.tripexpenseitem as expitem, " + "tripentry.tripcurrency as oricurrency, "
							+ "tripentry.tripexchangerate as exchangerate,"
							+ "tripentry.oriaccbalanceamount as orgibalanceamount, "
							+ "tripentry.accbalanceamount as balanceamount, " + "'er_tripreqbill' as formtype",
					filters.toArray(new QFilter[0]), null);
		}
		return result;
	}

	private QFilter getParamFilter(Object companyID, Object costCompany) {
		Long comId;
		if (companyID instanceof Integer) {
			comId = ((Integer) companyID).longValue();
		} else {
			comId = (Long) companyID;
		}
		String range = SystemParamterUtil.getLoanDrawRange(comId);
		if (range.equals("0")) {
			return new QFilter("company", "=", comId);
		} else {
			return new QFilter("costcompany", "=", costCompany);
		}
	}


	
	/**
	 * Chooses the scope from the company's loan draw range, after widening an Integer company id
	 * to Long. Range "0" matches company and "1" matches cost company; in both cases the bill's
	 * applier must be the given applier, or the applier must be among its project owners. Any
	 * other range value matches only org.
	 */
	private QFilter getParamFilter(Object applierId, Object companyID, Object costCompany, Object orgID) {
		Long comId;
		if (companyID instanceof Integer) {
			comId = ((Integer) companyID).longValue();
		} else {
			comId = (Long) companyID;
		}
		String range = SystemParamterUtil.getLoanDrawRange(comId);
		if (range.equals("0")) {
			return new QFilter("company", "=", comId)
					.and(new QFilter("applier","=",applierId).or(new QFilter("projectower.FBASEDATAID_id","in",applierId)));
		} else if (range.equals("1")) {
			return new QFilter("costcompany", "=", costCompany)
					.and(new QFilter("applier","=",applierId).or(new QFilter("projectower.FBASEDATAID_id","in",applierId)));
		} else {
			return new QFilter("org", "=", orgID);
		}
	}

	private QFilter getProjectOwerFilter(FormShowParameter formShowParameter) {
		return new QFilter("projectower.FBASEDATAID_id", "in", formShowParameter.getCustomParam("applier"));
	}

	protected QFilter[] getTripLoanFilters(FormShowParameter formShowParameter, Object company) {
		return new QFilter[]{new QFilter("applier", "=", formShowParameter.getCustomParam("applier")).or(
				getProjectOwerFilter(formShowParameter)), new QFilter("billstatus", "=", "G")};
	}

	protected QFilter[] getDailyLoanFilters(FormShowParameter formShowParameter, Object company) {
		return new QFilter[]{new QFilter("applier", "=", formShowParameter.getCustomParam("applier")).or(
				getProjectOwerFilter(formShowParameter)), new QFilter("billstatus", "=", "G"), new QFilter("relatedbiz", "=", formShowParameter.getCustomParam("relatedbiz")), new QFilter("expenseentryentity.orgiexpebalanceamount", "<>", 0)};
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { BTN_OK, BTN_CANCEL });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
		case BTN_OK:
			// 获取选中行
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_NAME);
			int[] rowIndexs = entryGrid.getSelectRows();
			// Only a non-empty selection is returned; pressing OK with nothing selected just
			// closes the form, as cancel does.
			if (rowIndexs != null && rowIndexs.length > 0) {
				this.getView().returnDataToParent(getAllSelectRows(rowIndexs));// 按单据类型分组返回选中行
			}
			this.getView().close();
			break;
		case BTN_CANCEL:
			this.getView().close();
			break;
		}
	}

	/**
	 * Groups the selected rows by formtype, with row keys counted across all groups. Example: rows
	 * 0 and 2 from er_dailyloanbill and row 1 from er_tripreqbill give two keys. The first
	 * collection holds row keys 0 and 1, the second holds row key 2.
	 */
	private Map<String, ListSelectedRowCollection> getAllSelectRows(int[] rowIndexs) {
		IDataModel model = this.getModel();
		Map<String, ListSelectedRowCollection> returnData = new HashMap<String, ListSelectedRowCollection>();
		int index = 0;
		for (int i : rowIndexs) {
			String formType = (String) model.getValue("formtype", i);
			ListSelectedRowCollection listSelectedRowCollection = returnData.get(formType);
			if (listSelectedRowCollection == null) {
				listSelectedRowCollection = new ListSelectedRowCollection();
				returnData.put(formType, listSelectedRowCollection);
			}
			// Each selected row is keyed by bill id and carries its entry key and entry id, so the
			// parent can link down to the exact entry.
			ListSelectedRow listSelectedRow = new ListSelectedRow(model.getValue("billid", i), Boolean.TRUE);// 主表主键
			listSelectedRow.setBillNo((String) model.getValue("billno", i));// 单据编号
			listSelectedRow.setEntryEntityKey((String) model.getValue("entrykey", i));// 单据体标识
			listSelectedRow.setEntryPrimaryKeyValue(model.getValue("entryid", i));// 单据体主键
			listSelectedRow.setPageIndex(0);// 页为第一页
			listSelectedRow.setRowKey(index++);
			listSelectedRow.setFormID(formType);
			listSelectedRowCollection.add(listSelectedRow);
		}
		return returnData;
	}
}
