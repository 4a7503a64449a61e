/*
 * Keeps the share-rule entry "expenseentryentity_rule" of expense forms in step with the rest of
 * the form by reacting to form events. New bills and pushed bills prefill the first rule row from
 * header fields; added rule rows are linked to the current expense detail row; deleting detail
 * rows resyncs or drops linked rule rows; field edits clear, copy or validate rule-row values. The
 * link between a rule row and a detail row is the pair "sharewaitid_comrule" (detail id) and
 * "sharewaitseq_comrule" (detail seq), which afterAddRow writes and afterDeleteRow and the
 * currency branch of propertyChanged read. The branches depend on the view's entity id: share
 * bills read "expenseentryentity_wait", trip reimbursement bills skip several steps, and other
 * bills read "expenseentryentity". The header values "sharemethod" and "sharerule" choose which
 * steps run.
 */
package kd.fi.er.formplugin.share;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用分摊规则插件
 */
public class ExpenseShareRulePlugin extends CommonShareRulePlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		// Only row 0 of the rule entry is written, so nothing happens unless the entry already
		// holds at least one row.
		IDataModel model = this.getModel();
		DynamicObjectCollection ruleEntrys = model.getEntryEntity("expenseentryentity_rule");
		if(ruleEntrys != null && ruleEntrys.size() > 0){
			Object shareRule = this.getModel().getValue("sharerule");
			//按公司、部门、月份、年份规则时，默认带出费用承担公司和部门
			if (StringUtils.equals("orgrule",String.valueOf(shareRule))
					|| StringUtils.equals("monthrule",String.valueOf(shareRule))
					|| StringUtils.equals("yearrule",String.valueOf(shareRule))) {
				if (model.getValue("costcompany") != null) {
					// Company and department are written by primary key value, not as the header
					// objects themselves.
					Object costcompanyId = ((DynamicObject) model.getValue("costcompany")).getPkValue();
					model.setValue("entrycostcompany_orgrule", costcompanyId, 0);
				}
				if (model.getValue("costdept") != null) {
					Object costdeptId = ((DynamicObject) model.getValue("costdept")).getPkValue();
					model.setValue("entrycostdept_orgrule", costdeptId, 0);
				}
			}

			// 当前规则为按月份、年份时，默认日期取单据业务日期
			if(StringUtils.equals("monthrule",String.valueOf(shareRule)) || StringUtils.equals("yearrule",String.valueOf(shareRule))){
				// The orgrule branch above has already filled company and department for monthrule
				// and yearrule; this adds the bill's bizdate as row 0's month.
				model.setValue("entrymonth_monthrule", model.getValue("bizdate"),0);
			}
			
			//默认带出成本中心
			DynamicObject costCenter = (DynamicObject) this.getModel().getValue("std_costcenter");
			if(costCenter != null){
				model.setValue("std_entrycostcenter_crule", costCenter,0);
			}

			// 带出项目信息
			DynamicObject project = null;
			if (ErEntityTypeUtils.isShareBill(this.getView().getEntityId())) {
				DynamicObjectCollection expenEntrys = model.getEntryEntity("expenseentryentity_wait");
				if (expenEntrys != null && expenEntrys.size() > 0) {
					DynamicObject expenEntry = expenEntrys.get(0);
					project = expenEntry.getDynamicObject("std_project_wait");
				}
			}// 差旅报销单取行程明细上的项目
			else if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId()) || "er_tripreimbursebill_ssc".equals(getView().getEntityId())) {
				DynamicObjectCollection expenEntrys = model.getEntryEntity("tripentry");
				if (expenEntrys != null && expenEntrys.size() > 0) {
					DynamicObject expenEntry = expenEntrys.get(0);
					project = expenEntry.getDynamicObject("std_project");
				}
			} else {
				// The property check skips bills whose model has no "expenseentryentity", so
				// getEntryEntity is never asked for an unknown entry.
				if (model.getProperty("expenseentryentity") != null) {
					DynamicObjectCollection expenEntrys = model.getEntryEntity("expenseentryentity");
					if (expenEntrys != null && expenEntrys.size() > 0) {
						DynamicObject expenEntry = expenEntrys.get(0);
						project = expenEntry.getDynamicObject("std_project");
					}
				}
			}
			// A missing project leaves row 0's "std_project_comrule" as it was instead of writing
			// null.
			if (project != null) {
				model.setValue("std_project_comrule", project,0);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first ChangeData is read, so rowIndex and propNewValue describe a single
		// changed row.
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		Object propNewValue = valueSet[0].getNewValue();
		int rowIndex = valueSet[0].getRowIndex();
		IDataModel model = this.getModel();
		
		if("sharemethod".equals(propName)){
			//选择了金额单选按钮或者选择了费用维度，就删除规则分摊
			if(StringUtils.equals("amount", String.valueOf(propNewValue)) || StringUtils.equals("expenseitemrule",model.getValue("sharerule").toString())) {
				model.deleteEntryData("expenseentryentity_rule");
			}
			//分摊比例、分摊金额、付款分摊金额都清零
			DynamicObjectCollection ruleEntrys = model.getEntryEntity("expenseentryentity_rule");
			if(ruleEntrys != null && ruleEntrys.size() > 0){
				for (int i = 0; i < ruleEntrys.size(); i++) {
					model.setValue("sharerate_comrule", BigDecimal.ZERO, i);
					// The amount columns are zeroed only when the rule entry's type declares them,
					// so forms without those columns do not fail in setValue.
					if(ruleEntrys.getDynamicObjectType().getProperty("shareamount_comrule") != null){
						model.setValue("shareamount_comrule", BigDecimal.ZERO, i);
					}
					if(ruleEntrys.getDynamicObjectType().getProperty("shareappamount_comrule") != null){
						model.setValue("shareappamount_comrule", BigDecimal.ZERO, i);
					}
				}
			}
		}
		
		if("sharerule".equals(propName)){
			// Any rule change empties the rule rows and the date range. Required flags then follow
			// the new rule: orgrule needs company and department, expenseitemrule also needs the
			// expense item, monthrule and yearrule need none of them; any other value leaves the
			// flags unchanged.
			model.deleteEntryData("expenseentryentity_rule");
			model.setValue("sharerule_startdate", null);
			model.setValue("sharerule_enddate", null);
			if(StringUtils.equals("orgrule", String.valueOf(propNewValue))){
				setMustInput(true,"entrycostcompany_orgrule","entrycostdept_orgrule");
			}
			if(StringUtils.equals("expenseitemrule", String.valueOf(propNewValue))){
				setMustInput(true,"entrycostcompany_orgrule","entrycostdept_orgrule","entryexpenseitem");
			}
			if(StringUtils.equals("monthrule",String.valueOf(propNewValue)) || StringUtils.equals("yearrule",String.valueOf(propNewValue))){
				setMustInput(false,"entrycostcompany_orgrule","entrycostdept_orgrule","entryexpenseitem");
			}
		}
		
		//如果是分摊金额编辑，那么付款分摊跟着修改
		if("shareamount_comrule".equals(propName)){
			// 差旅报销单不同步付款分摊金额
			if (!ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())) {
				// On every bill except trip reimbursement bills, the payment share amount on the
				// same row copies the edited share amount.
				model.setValue("shareappamount_comrule", propNewValue, rowIndex);
			}
		}

		//非分摊单、非差旅报销单时，分摊行币别跟随费用明细币别
		if(!ErEntityTypeUtils.isShareBill(this.getView().getEntityId()) && !ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())){
			Object shareMethod = model.getValue("sharemethod");
			//如果是按金额分摊，
			if("entrycurrency".equals(propName) && StringUtils.equals("amount", String.valueOf(shareMethod))){
				DynamicObjectCollection expenEntrys = model.getEntryEntity("expenseentryentity");
				DynamicObject expenEntry = expenEntrys.get(rowIndex);
				// The detail's primary key is cast to Long so it can be compared with the Long
				// link value on each rule row.
				Long entryId = (Long) expenEntry.getPkValue();

				DynamicObjectCollection ruleEntrys = model.getEntryEntity("expenseentryentity_rule");
				if(ruleEntrys != null && ruleEntrys.size() > 0){
					for (int i = 0; i < ruleEntrys.size(); i++) {
						DynamicObject ruleEntry = ruleEntrys.get(i);
						Long waitId = ruleEntry.getLong("sharewaitid_comrule");
						if(waitId.compareTo(entryId) == 0){
							model.setValue("sharecurrency_comrule", propNewValue, i);//币别跟着修改
						}
					}
					this.getView().updateView("expenseentryentity_rule");
				}
			}
		}
		// 分摊部门变化时，校验分摊费用项目与分摊部门是否匹配
		if ("entrycostdept_orgrule".equals(propName)) {
			// Clears the row's share expense item when it no longer matches the new department.
			checkShareExpenseItem((DynamicObject)propNewValue, rowIndex);
		}
		// 分摊公司变化时，校验项目是否仍可用
		if("entrycostcompany_orgrule".equals(propName)){
			// Clears the row's project when the new company cannot use it.
			checkBdProject((DynamicObject)propNewValue, rowIndex);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate foper = (FormOperate) args.getSource();
		String key = foper.getOperateKey();
		// This is true when key contains "newshareruleentry", and false when key is null.
		if (StringUtils.contains(key, "newshareruleentry")) {
			IDataModel model = this.getModel();
			Object shareMethod = model.getValue("sharemethod");
			Object shareRule = model.getValue("sharerule");
			// With the amount method or expenseitemrule, a new rule row must be tied to one detail
			// row. Trip reimbursement bills return without this check; on other bills, no
			// selection or several selected rows cancel the operation and show a tip.
			if(StringUtils.equals("amount", String.valueOf(shareMethod)) || StringUtils.equals("expenseitemrule",String.valueOf(shareRule))) {
				int[] rowIndexs = null;
				if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())) {
					return;
				}
				if (ErEntityTypeUtils.isShareBill(this.getView().getEntityId())) {
					EntryGrid grid = (EntryGrid) this.getView().getControl("expenseentryentity_wait");
					rowIndexs = grid.getSelectRows();
				} else {
					EntryGrid grid = (EntryGrid) this.getView().getControl("expenseentryentity");
					rowIndexs = grid.getSelectRows();
				}
				if (rowIndexs == null || rowIndexs.length != 1) {
					args.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("请选择待摊明细行一条费用明细。", "ExpenseShareRulePlugin_0", "fi-er-formplugin", new Object[0]));
				}
			}
		}
	}
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName =e.getEntryProp().getName();
		if ("expenseentryentity_rule".equalsIgnoreCase(entryName)) {
			IDataModel model = this.getModel();
			Object shareMethod = model.getValue("sharemethod");
			Object shareRule = model.getValue("sharerule");

			// With the amount method, each new rule row gets the seq, id and currency of the
			// current detail row. The early return on trip reimbursement bills ends the whole
			// method, so the expenseitemrule block below is skipped there too.
			if (StringUtils.equals("amount", String.valueOf(shareMethod))) {
				if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())) {
					return;
				}
				String entityProp = "expenseentryentity";
				if (ErEntityTypeUtils.isShareBill(this.getView().getEntityId())) {
					entityProp = "expenseentryentity_wait";
				}
				DynamicObjectCollection expenEntrys = model.getEntryEntity(entityProp);
				if (expenEntrys == null || expenEntrys.size() < 1) {
					return;
				}
				//取当前待摊明细行的行号
				int expenEntryIndex = model.getEntryCurrentRowIndex(entityProp);
				DynamicObject expenEntry = expenEntrys.get(expenEntryIndex);
				int seq = expenEntry.getInt("seq");

				DynamicObject entryCurrency = null;
				if (ErEntityTypeUtils.isShareBill(this.getView().getEntityId())) {
					entryCurrency = expenEntry.getDynamicObject("entrycurrency_wait");
				} else {
					entryCurrency = expenEntry.getDynamicObject("entrycurrency");
				}
				Long entryId = (Long) expenEntry.getPkValue();
				// 待摊明细尚无ID时预先生成
				if (Objects.equals(entryId, Long.valueOf(0))) {
					entryId = ORM.create().genLongId(this.getView().getEntityId());
					expenEntry.set("id", entryId);
				}

				RowDataEntity[] rowDataEntities = e.getRowDataEntities();
				for (RowDataEntity rowData : rowDataEntities) {
					int index = rowData.getRowIndex();
					model.setValue("sharewaitseq_comrule", seq, index);//待摊明细行号
					model.setValue("sharewaitid_comrule", entryId, index);//关联待摊明细ID
					model.setValue("sharecurrency_comrule", entryCurrency, index);
				}
			}

			// With expenseitemrule, new rule rows copy the expense item, company, department, cost
			// center and project of the current detail row, taken from the wait entry, the expense
			// entry or "tripentry".
			if (StringUtils.equals("expenseitemrule", String.valueOf(shareRule))) {
				String entityProp = "expenseentryentity";
				if (ErEntityTypeUtils.isShareBill(this.getView().getEntityId())) {
					entityProp = "expenseentryentity_wait";
				}
				else if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())) {
					entityProp = "tripentry";
				}
				DynamicObjectCollection expenEntrys = model.getEntryEntity(entityProp);
				if (expenEntrys == null || expenEntrys.size() < 1) {
					return;
				}
				//取当前待摊明细行的行号
				int expenEntryIndex = model.getEntryCurrentRowIndex(entityProp);
				DynamicObject expenEntry = expenEntrys.get(expenEntryIndex);
				int seq = expenEntry.getInt("seq");
				Long entryId = (Long) expenEntry.getPkValue();
				// 待摊明细尚无ID时预先生成
				if (Objects.equals(entryId, Long.valueOf(0))) {
					entryId = ORM.create().genLongId(this.getView().getEntityId());
					expenEntry.set("id", entryId);
				}
				DynamicObject expenseitem = null;
				DynamicObject costCompany = null;
				DynamicObject costDept = null;
				DynamicObject costCenter = null;
				DynamicObject project = null;
				// For "tripentry" neither branch matches, so the item, company, department and
				// cost center written below are null and only the seq and id link carry real
				// values.
				if ("expenseentryentity_wait".equals(entityProp)) {
					expenseitem = expenEntry.getDynamicObject("expenseitem_wait");
					costCompany = expenEntry.getDynamicObject("entrycostcompany_wait");
					costDept = expenEntry.getDynamicObject("entrycostdept_wait");
					costCenter = expenEntry.getDynamicObject("std_entrycostcenter_wait");
					project = expenEntry.getDynamicObject("std_project_wait");
				}
				else if ("expenseentryentity".equals(entityProp)) {
					expenseitem = expenEntry.getDynamicObject("expenseitem");
					costCompany = expenEntry.getDynamicObject("entrycostcompany");
					costDept = expenEntry.getDynamicObject("entrycostdept");
					costCenter = expenEntry.getDynamicObject("std_entrycostcenter");
					project = expenEntry.getDynamicObject("std_project");
				}

				RowDataEntity[] rowDataEntities = e.getRowDataEntities();
				for (RowDataEntity rowData : rowDataEntities) {
					int index = rowData.getRowIndex();
					model.setValue("entryexpenseitem", expenseitem, index);//分摊费用项目
					model.setValue("entrycostcompany_orgrule", costCompany, index);//分摊公司
					model.setValue("entrycostdept_orgrule", costDept, index);//分摊部门
					model.setValue("sharewaitseq_comrule", seq, index);//待摊明细行号
					model.setValue("sharewaitid_comrule", entryId, index);//关联待摊明细ID
					model.setValue("std_entrycostcenter_crule", costCenter,index);
					// A null project is not written, so the new row keeps whatever project it
					// already had.
					if(project != null) {
						model.setValue("std_project_comrule", project, index);
					}
				}
			}
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		Object shareMethod = model.getValue("sharemethod");
		Object shareRule = model.getValue("sharerule");
		
		// Only deletions in "expenseentryentity" on bills that are not share bills are handled;
		// deletions in other entries are ignored.
		if (StringUtils.equals("expenseentryentity", entryName) && !ErEntityTypeUtils.isShareBill(this.getView().getEntityId())) {
			// 仅按金额分摊或按费用维度规则时同步分摊行
			if (!StringUtils.equals("amount", String.valueOf(shareMethod)) && !StringUtils.equals("expenseitemrule", String.valueOf(shareRule))) {
				return;
			}
			DynamicObjectCollection ruleEntrys = model.getEntryEntity("expenseentryentity_rule");
			if(ruleEntrys == null || ruleEntrys.size() < 1){
				return;
			}
			DynamicObjectCollection expenEntrys = model.getEntryEntity("expenseentryentity");
			if(expenEntrys != null && expenEntrys.size() > 0){
				// 按待摊明细ID刷新分摊行的待摊行号，关联明细已删除的分摊行一并删除
				Map<Long, Integer> entryIdSeqMap = expenEntrys.stream().collect(Collectors.toMap(
						expenEntry -> ErCommonUtils.getPk(expenEntry.getPkValue()),
						expenEntry -> expenEntry.getInt("seq"),
						(seqA, seqB) -> seqA));
				// Indexes are collected first and deleted in one call, because deleting inside the
				// loop would shift the indexes of the rule rows still to be visited.
				List<Integer> needDelIndexs = Lists.newArrayListWithExpectedSize(ruleEntrys.size());
				for (int i = 0; i < ruleEntrys.size(); i++) {
					DynamicObject ruleEntry = ruleEntrys.get(i);
					Long relId = ruleEntry.getLong("sharewaitid_comrule");
					if (entryIdSeqMap.get(relId) != null) {
						model.setValue("sharewaitseq_comrule", entryIdSeqMap.get(relId), i);
					} else {
						needDelIndexs.add(i);
					}
				}
				if (!needDelIndexs.isEmpty()) {
					model.deleteEntryRows("expenseentryentity_rule",
							needDelIndexs.stream().mapToInt(Integer::intValue).toArray());
				}
			}
			else{
				// With no detail rows left, every rule row has lost its link and the whole entry
				// is emptied.
				model.deleteEntryData("expenseentryentity_rule");
			}
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Company and department are marked required on every bind, whatever the current rule;
		// setMustInput skips this on trip reimbursement bills.
		setMustInput(true,"entrycostcompany_orgrule","entrycostdept_orgrule");
		IDataModel model = this.getModel();
		DynamicObjectCollection ruleEntrys = this.getModel().getEntryEntity("expenseentryentity_rule");
		//只有下推生成的单据才带出默认分摊数据
		Boolean isPush = model.getDataEntity().getDataEntityState().isPushChanged();
		if(isPush && ruleEntrys != null && ruleEntrys.size() > 0){
			Object shareRule = this.getModel().getValue("sharerule");
			//按公司、部门、月份、年份规则时，默认带出费用承担公司和部门
			if (StringUtils.equals("orgrule",String.valueOf(shareRule))
					|| StringUtils.equals("monthrule",String.valueOf(shareRule))
					|| StringUtils.equals("yearrule",String.valueOf(shareRule))) {
				if (model.getValue("costcompany") != null) {
					Object costcompanyId = ((DynamicObject) model.getValue("costcompany")).getPkValue();
					model.setValue("entrycostcompany_orgrule", costcompanyId, 0);
				}
				if (model.getValue("costdept") != null) {
					Object costdeptId = ((DynamicObject) model.getValue("costdept")).getPkValue();
					model.setValue("entrycostdept_orgrule", costdeptId, 0);
				}
			}

			// 当前规则为按月份、年份时，默认日期取单据业务日期
			if(StringUtils.equals("monthrule",String.valueOf(shareRule)) || StringUtils.equals("yearrule",String.valueOf(shareRule))){
				model.setValue("entrymonth_monthrule", model.getValue("bizdate"),0);
			}
		}
	}
	
	
	/**
	 * Sets the row's share expense item to null when it fails a query on "er_expenseitemedit". The
	 * filter requires a leaf item with the row's item id, visible under base data rules for the
	 * row's "entrycostcompany_orgrule", and related to a bill type and the given department.
	 */
	protected void checkShareExpenseItem(DynamicObject costDept, int rowIndex) {

		// 差旅报销单不校验分摊部门与分摊费用项目的匹配
		if (!ErEntityTypeUtils.isTripReimburseBill(getView().getEntityId())) {
			IDataEntityProperty shareExpItemProperty = getModel().getProperty("entryexpenseitem");
			if(shareExpItemProperty == null){
				return;
			}
			Long shareExpItemId = ErCommonUtils.getPk(getModel().getValue("entryexpenseitem", rowIndex));
			Long costDeptId = ErCommonUtils.getPk(costDept);
			//分摊部门为空时清空分摊费用项目
			if (costDeptId == null) {
				getModel().setValue("entryexpenseitem", null,rowIndex);
				return;
			}
			QFilter qFilter = new QFilter("isleaf", "=", Boolean.TRUE);
			qFilter.and("id", "=", shareExpItemId);
			QFilter filter1 = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", ErCommonUtils.getPk(this.getModel().getValue("entrycostcompany_orgrule", rowIndex)));
			qFilter.and(filter1);

			// 非分摊单按当前单据类型和分摊部门过滤；分摊单按来源单据类型过滤
			if (!ErEntityTypeUtils.isShareBill(getView().getEntityId())) {
				// Other bills filter by their own entity id and the department, and items taken
				// from the upstream bill are also accepted.
				qFilter.and(ExpenseItemServiceHelper.getRelExpItemsFilter(getView().getEntityId(), costDeptId));
				//放开上游单据上的费用项目
				List<Long> upBillExpitemIds = ExpenseItemServiceHelper.getUpBillExpItemId(getModel().getDataEntity(true));
				if(upBillExpitemIds != null && upBillExpitemIds.size() > 0){
					// This or is applied to the whole filter built so far, so the row's item passes
					// when it came from the upstream bill, regardless of leaf, company or department.
					qFilter.or(new QFilter("id", "=", shareExpItemId).and("id","in",upBillExpitemIds));
				}
			} else {
				// 存在待摊明细时按来源单据类型过滤
				DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("expenseentryentity_wait");
				if (!dynamicObjectCollection.isEmpty()) {
					// The source bill type is the value of "srcbilltype" read at row 0.
					qFilter.and(ExpenseItemServiceHelper.getRelExpItemsFilter((String)getModel().getValue("srcbilltype", 0), costDeptId));
				} else {
					//否则按当前单据类型过滤
					qFilter.and(ExpenseItemServiceHelper.getRelExpItemsFilter(getView().getEntityId(), costDeptId));
				}
			}
			// The item is cleared only when no row matches, so a valid item stays untouched.
			if (!QueryServiceHelper.exists("er_expenseitemedit", new QFilter[] { qFilter })) {
				getModel().setValue("entryexpenseitem", null,rowIndex);
			}
		}
	}

	/**
	 * Sets the row's project to null when the company is empty or the project is not visible to
	 * that company under the "bd_project" base data filter. Rows with no project return at once
	 * without querying.
	 */
	protected void checkBdProject(DynamicObject costcompany, int rowIndex){
		Long bdProjectId = ErCommonUtils.getPk(getModel().getValue("std_project_comrule", rowIndex));
		if (bdProjectId == null) {
			return;
		}
		Long costcompanyId = ErCommonUtils.getPk(costcompany);
		if(costcompanyId == null) {
			getModel().setValue("std_project_comrule", null,rowIndex);
			return;
		}
		if(costcompany != null) {
			QFilter bdProjectFilter 		= BaseDataServiceHelper.getBaseDataFilter("bd_project", costcompanyId);
			// The id filter and the company filter are passed as an array, so both must hold for
			// the project to count as existing.
			QFilter bdProjectIdFilter 		= QFilter.of("id=?",bdProjectId);
			QFilter[] bdProjectAndQFilter 	= new QFilter[]{
					bdProjectFilter,bdProjectIdFilter
			};
			boolean bdProjectExists = QueryServiceHelper.exists("bd_project",bdProjectAndQFilter);
			if(!bdProjectExists) {
				getModel().setValue("std_project_comrule", null,rowIndex);
			}
		}
	}
	
	/**
	 * Each id is looked up with getControl and the result cast to FieldEdit; null controls are
	 * skipped, so ids with no control on the form are ignored. Trip reimbursement bills keep their
	 * current required flags.
	 */
	private void setMustInput(boolean result,String... controlIds) {
		// 差旅报销单不设置必录
		if (!ErEntityTypeUtils.isTripReimburseBill(getView().getEntityId())) {
			FieldEdit[] controls = Arrays.stream(controlIds).map(this::getControl).toArray(FieldEdit[]::new);
			for (FieldEdit control : controls) {
				if (control != null) control.setMustInput(result);
			}
		}
	}

}
