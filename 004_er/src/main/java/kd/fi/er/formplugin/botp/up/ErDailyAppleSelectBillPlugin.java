/*
 * Plugin for the modal bill selection form. On creation it fills the entry grid from the maps in
 * the "billlist" custom parameter. On OK it groups the selected rows by their "formtype" value
 * into ListSelectedRowCollections and returns them to the parent. This map of source entity to
 * rows is what the base pull plugin's closedCallBack reads. Cancel closes the form without
 * returning anything.
 */
package kd.fi.er.formplugin.botp.up;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 上拉选单界面插件
 */
public class ErDailyAppleSelectBillPlugin extends AbstractFormPlugin implements RowClickEventListener {

	private static final String BTN_OK = "btn_ok";// 确认按钮

	private static final String BTN_CANCEL = "btn_cancel";// 取消按钮

	private static final String ENTRY_NAME = "entryentity";// 单据分录标识

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The row-click listener is added only when the entry grid control exists on the form.
		this.addClickListeners(new String[] { BTN_OK, BTN_CANCEL });
		AbstractGrid entryentity = (AbstractGrid) this.getControl(ENTRY_NAME);
		if (entryentity != null) {
			entryentity.addRowClickListener(this);
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
	}

	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {

	}

	/**
	 * Extends or clears the grid selection for every row sharing the current row's bill number,
	 * depending on whether the clicked row is selected. For example, with rows 1, 2 and 3 having
	 * bill numbers A, A and B, selecting row 2 while it is current also selects row 1.
	 */
	protected void selectSameRow(RowClickEvent event) {
		EntryGrid entryGrid = (EntryGrid) event.getSource();
		int clickRowIndex = event.getRow();
		int currIndex = getModel().getEntryCurrentRowIndex(ENTRY_NAME);
		if (currIndex == 0) {
			return;
		}
		DynamicObjectCollection entry = getModel().getDataEntity(true)
				.getDynamicObjectCollection(ENTRY_NAME);
		Set<Integer> selectedRow = Arrays.stream(entryGrid.getSelectRows()).boxed().collect(Collectors.toSet());
		String billno = entry.get(currIndex).getString("billno");
		boolean isSelected = selectedRow.contains(clickRowIndex);
		for (int i = 0; i < entry.size(); i++) {
			if (entry.get(i).getString("billno").equals(billno)) {
				if (isSelected) {
					selectedRow.add(i);
				} else {
					selectedRow.remove(i);
				}
			}
		}
		entryGrid.selectRows(selectedRow.stream().mapToInt(Integer::intValue).toArray(), currIndex);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Copies the write-off type and cost-org mode straight from the caller's parameters;
		// missing keys set null.
		model.setValue("writeofftype", customParams.get("writeofftype"));
		model.setValue("costorgusemode", customParams.get("costorgusemode"));
		Object billList = customParams.get("billlist");
		List<Map<String, Object>> bills = (List<Map<String, Object>>) billList;
		if (bills != null && !bills.isEmpty()) {
			// 批量创建分录行
			int[] rowIndexs = model.batchCreateNewEntryRow(ErDailyAppleSelectBillPlugin.ENTRY_NAME, bills.size());
			Iterator<Map<String, Object>> iterator = bills.iterator();
			for (int rowIndex : rowIndexs) {
				Map<String, Object> row = iterator.next();
				for (Map.Entry<String, Object> entry : row.entrySet()) {
					if(model.getProperty(entry.getKey()) != null) {
						model.setValue(entry.getKey(), entry.getValue(), rowIndex);
					}
				}
			}
			// Currency is copied from the parent bill only when a parent view exists and its
			// entity declares a currency property.
			if (this.getView().getParentView() != null && this.getView().getParentView().getModel()
					.getDataEntity().getDataEntityType().getProperties().containsKey("currency")) {
				Long currency = ErCommonUtils.getPk(this.getView().getParentView().getModel().getValue("currency"));
				model.setValue("currency", currency);
			}
		} else {
			return;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
			case BTN_OK:
				EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
				int[] rowIndexs = entryGrid.getSelectRows();
				// Data is returned only when at least one row is selected; otherwise the parent's
				// callback receives nothing and pulls nothing.
				if (rowIndexs != null && rowIndexs.length > 0) {
					this.getView().returnDataToParent(this.getAllSelectRows(rowIndexs));
				}
				this.getView().close();
				break;
			case BTN_CANCEL:
				this.getView().close();
				break;
			default:
				break;
		}
	}

	/**
	 * Row keys number consecutively across all groups rather than per group. For example, selected
	 * rows 0 and 2 of "er_tripreqbill" and row 5 of "er_dailyloanbill" give keys 0, 1 and 2.
	 */
	private Map<String, ListSelectedRowCollection> getAllSelectRows(int[] rowIndexs) {
		IDataModel model = this.getModel();
		Map<String, ListSelectedRowCollection> returnData = new HashMap<>();
		int index = 0;
		for (int i : rowIndexs) {
			String formType = (String) model.getValue("formtype", i);
			ListSelectedRowCollection listSelectedRowCollection = returnData.get(formType);
			if (listSelectedRowCollection == null) {
				listSelectedRowCollection = new ListSelectedRowCollection();
				returnData.put(formType, listSelectedRowCollection);
			}
			// The bill id becomes the selected row's primary key, while entry key and entry id
			// identify the exact source entry row to draw.
			ListSelectedRow listSelectedRow = new ListSelectedRow(model.getValue("billid", i), true);
			listSelectedRow.setBillNo((String) model.getValue("billno", i));
			listSelectedRow.setEntryEntityKey((String) model.getValue("entrykey", i));
			listSelectedRow.setEntryPrimaryKeyValue(model.getValue("entryid", i));
			listSelectedRow.setPageIndex(0);
			listSelectedRow.setRowKey(index++);
			listSelectedRow.setFormID(formType);
			listSelectedRowCollection.add(listSelectedRow);
		}
		return returnData;
	}

}
