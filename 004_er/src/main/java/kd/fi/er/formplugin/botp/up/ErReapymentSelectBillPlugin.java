/*
 * Lists receipt bills that a repayment bill can be linked to and returns the user's chosen rows to
 * the parent form. afterCreateNewData loads the repayment bill named by the repaymentbillId custom
 * parameter and fetches the candidate receipt bills. It removes any candidate already linked to a
 * repayment bill of the same applier. In "list" mode it first adds the bill's currently linked
 * receipts and keeps their row indexes in rowIndex, which afterBindData later uses to mark those
 * rows as selected.
 */
package kd.fi.er.formplugin.botp.up;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.RepaymentAssociateUtil;

public class ErReapymentSelectBillPlugin extends AbstractFormPlugin {
	private static final String BTN_OK = "btn_ok";
	private static final String BTN_CANCEL = "btn_cancel";
	private static final String ENTRY_NAME = "entryentity";
	private static final String STATUS_EDIT = "edit";
	private static final String STATUS_LIST = "list";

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
			// An empty selection still returns an empty list; only a null array skips the return.
			if (rowIndexs != null) {
				this.getView().returnDataToParent(getSelectData(rowIndexs));
			}
			this.getView().close();
			break;
		case BTN_CANCEL:
			this.getView().close();
			break;
		}
	}

	/**
	 * 获取选中行对应的分录数据
	 */
	private Object getSelectData(int[] rowIndexs) {
		List<Object> recBillInfos = Lists.newArrayListWithExpectedSize(2);
		DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		for (int row : rowIndexs) {
			recBillInfos.add(collection.get(row));
		}
		return recBillInfos;
	}

	/**
	 * Set only in list mode by afterCreateNewData and read by afterBindData; null means there are
	 * no rows to pre-select.
	 */
	private int[] rowIndex = null;

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		String selType = (String) this.getView().getFormShowParameter().getCustomParam("selType");
		Object srcBillId = this.getView().getFormShowParameter().getCustomParam("repaymentbillId");
		// A repaymentbillId of 0L means there is no saved bill, so the grid stays empty.
		if (!srcBillId.equals(0L)) {
			DynamicObject repaymentBill = BusinessDataServiceHelper.loadSingle(srcBillId, "er_repaymentbill",
					"applier.name,payeraccount,buildrelationway");
			if (repaymentBill != null) {
				List<Map<String, Object>> recBills = getCanAssociateBills(repaymentBill);
				Map<Long, List<Long>> repay_rec_relation = getNotValidBill(repaymentBill);// 还款单-收款单关联关系
				// 排除已经关联的收款单
				filterData(repaymentBill.getPkValue(), recBills, repay_rec_relation);
				// In list mode the already linked receipts are created before the candidates, so
				// they appear first in the grid.
				if (STATUS_LIST.equals(selType)) {// 查看已关联收款单
					List<Map<String, Object>> curSelectedRows = getCurSelectRows(repaymentBill, repay_rec_relation);
					if (curSelectedRows.size() > 0) {
						int[] rowIndexs = model.batchCreateNewEntryRow(ENTRY_NAME, curSelectedRows.size());
						Iterator<Map<String, Object>> iterator = curSelectedRows.iterator();
						for (int rowIndex : rowIndexs) {
							Map<String, Object> row = iterator.next();
							for (Map.Entry<String, Object> entry : row.entrySet()) {
								model.setValue(entry.getKey(), entry.getValue(), rowIndex);
							}
						}
						rowIndex = rowIndexs;
					}
				}
				if (recBills == null || recBills.size() <= 0) {
					return;
				}
				int[] rowIndexs = model.batchCreateNewEntryRow(ENTRY_NAME, recBills.size());
				// 逐行填充可关联的收款单
				Iterator<Map<String, Object>> iterator = recBills.iterator();
				for (int rowIndex : rowIndexs) {
					Map<String, Object> row = iterator.next();
					for (Map.Entry<String, Object> entry : row.entrySet()) {
						model.setValue(entry.getKey(), entry.getValue(), rowIndex);
					}
				}
			}
		}
	}

	/**
	 * 获取已选中的收款单
	 * @param repaymentBill
	 * @param repay_rec_relation
	 * @return
	 */
	private List<Map<String, Object>> getCurSelectRows(DynamicObject repaymentBill, Map<Long, List<Long>> repay_rec_relation) {
		// Loads the receipt bills currently linked to this repayment bill, with the fields the
		// grid shows. It converts them to row maps with the same converter used for the
		// candidates.
		List<Long> curSelectRows = repay_rec_relation.get(repaymentBill.getPkValue());
		if (curSelectRows.size() > 0) {
			QFilter idFilter = new QFilter("id", "in", curSelectRows);
			DynamicObject[] recbills = BusinessDataServiceHelper.load("cas_recbill",
					"billno," + "bizdate," + "receivingtype," + "payeebank," + "accountbank," + "currency," + "exchangerate," + "actrecamt," + "localamt," + "approveamount",
					new QFilter[] { idFilter });
			return RepaymentAssociateUtil.convertResult(recbills);
		}
		return new ArrayList<Map<String, Object>>(0);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		int[] rowIndexs = this.rowIndex;
		if (rowIndexs != null && rowIndexs.length > 0) {
			EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_NAME);
			// Sets the selection both on the server-side grid and through a client control call,
			// so the browser grid shows the same rows checked.
			entryGrid.selectRows(rowIndexs, -1);
			IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
			clientViewProxy.invokeControlMethod(ENTRY_NAME, "selectRows", new Object[] { rowIndexs });
		}
	}

	/**
	 * 从可关联收款单中排除已关联的收款单
	 * @param repaymentBillPk
	 * @param recBills
	 * @param repay_rec_relation
	 */
	private void filterData(Object repaymentBillPk, List<Map<String, Object>> recBills, Map<Long, List<Long>> repay_rec_relation) {
		// Collects every receipt id linked to any repayment bill of the applier and drops the
		// candidates whose id is among them. For example, the relation {10:[7], 11:[8]} removes
		// candidates 7 and 8.
		List<Long> allRecBillPks = Lists.newArrayList();
		repay_rec_relation.entrySet().stream().map(v -> v.getValue()).forEach(v -> allRecBillPks.addAll(v));// 所有收款单
		Iterator<Map<String, Object>> iterator = recBills.iterator();
		while (iterator.hasNext()) {
			Map<String, Object> next = iterator.next();
			if (allRecBillPks.contains(next.get("id"))) {
				iterator.remove();
			}
		}
	}

	/**
	 * 获取同一申请人的还款单与已关联收款单的关系
	 * @param repaymentBill
	 * @return
	 */
	private Map<Long, List<Long>> getNotValidBill(DynamicObject repaymentBill) {
		QFilter applierFilter = new QFilter("applier", "=", repaymentBill.get("applier.id"));
		// The query returns one row per receipt entry of every repayment bill of the same applier.
		// The receipt ids are then grouped by repayment id, so rows (10,7), (10,9), (11,8) give
		// {10:[7,9], 11:[8]}.
		DynamicObjectCollection repaymentbills = QueryServiceHelper.query("er_repaymentbill", "id,recentry.recbillid", new QFilter[] { applierFilter });
		return repaymentbills.stream().collect(Collectors.groupingBy(v -> v.getLong("id"), Collectors.mapping(v -> v.getLong("recentry.recbillid"), Collectors.toList())));
	}

	/**
	 * 获取可以关联的收款单
	 * @param repaymentBill
	 * @return
	 */
	private List<Map<String, Object>> getCanAssociateBills(DynamicObject repaymentBill) {
		DynamicObject[] recBills = RepaymentAssociateUtil.getCanAssociateBills(repaymentBill);
		return RepaymentAssociateUtil.convertResult(recBills);
	}

}
