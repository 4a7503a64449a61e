/*
 * Links expense rows of a reimbursement bill to invoice rows and keeps the invoice fields on those
 * rows in step. getSeleteEntryId reads the rows selected in the expense grid and gives unsaved
 * rows a generated id. For trip bills it returns an empty set when the selection holds trip-order
 * rows. createMapinfo and deleteMapinfo add or drop pairs in the hidden invoiceandexpense entry,
 * keyed by expenseentryid and invoiceentryid. refreshExpenseField appends the chosen invoices'
 * numbers and codes to the invoiceno_entry and invoicelink fields of the chosen expense rows.
 */
package kd.fi.er.business.invoicecloud.v2.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;

public class SimpleRelateExpenseOrTripItemAndInvoiceUtil {
    public static void deleteMapinfo(IDataModel model, Set<Long> invoiceIds) {
		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObjectCollection invoiceAndExpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");
		// Indexes are gathered first and deleted in one call, so no deletion shifts rows the loop
		// has yet to check; e.g. matches at rows 1 and 3 both go in one deleteEntryRows call.
		List<Integer> needDelIndexs = Lists.newArrayList();
		// Only the invoice side is matched: every pair for a listed invoice goes, whatever expense
		// row it links to.
		for (int i = 0; i < invoiceAndExpenseEntrys.size(); ++i) {
			// 删除发票分录已经有记录部分的映射关系隐藏域记录。
			if (invoiceIds.contains(invoiceAndExpenseEntrys.get(i).getLong("invoiceentryid"))) {
				needDelIndexs.add(Integer.valueOf(i));
			}
		}
		model.deleteEntryRows("invoiceandexpense", needDelIndexs.stream().mapToInt(Integer::intValue).toArray());
	}

	public static void createMapinfo(IDataModel model, Set<Long> itemIds, Set<Long> invoiceIds) {
		// Writes one row per (expense, invoice) pair and does not look up rows already there; e.g.
		// 2 expense ids and 3 invoice ids add 6 rows.
		for (Long expenseEntryId : itemIds) {
			for (Long invoiceEntryId : invoiceIds) {
				// 记录每个发票与明细的关联关系到隐藏域里
				int newRowIndex = model.createNewEntryRow("invoiceandexpense");
				model.setValue("expenseentryid", expenseEntryId, newRowIndex);
				model.setValue("invoiceentryid", invoiceEntryId, newRowIndex);
			}
		}
	}

	public static void refreshExpenseField(IDataModel model, BillOfInvoice bill, Set<Long> itemIds,
			Set<Long> invoiceIds) {
		DynamicObject dataEntity = model.getDataEntity(true);
		final DynamicObjectCollection invoiceEntrys = model.getEntryEntity("invoiceentry");
		// Codes and numbers come from invoice rows whose pk is in invoiceIds, in entry order,
		// joined by commas; e.g. invoices numbered 002 and 003 give "002,003".
		String unionInvoiceCode = invoiceEntrys.stream().filter((entry) -> {
			return invoiceIds.contains(entry.getPkValue());
		}).map((entry) -> {
			return entry.getString("invoicecode");
		}).collect(Collectors.joining(","));
		String unionInvoiceNo = invoiceEntrys.stream().filter((entry) -> {
			return invoiceIds.contains(entry.getPkValue());
		}).map((entry) -> {
			return entry.getString("invoiceno");
		}).collect(Collectors.joining(","));
		// Any invoice id marks the touched rows as coming from the invoice cloud; an empty set
		// marks them manual.
		ItemFrom itemFrom = !invoiceIds.isEmpty() ? ItemFrom.InvoiceCloud : ItemFrom.Manual;
		if (bill == BillOfInvoice.DailyReimburseBill) {
			// Daily bills return one flat collection, so a row's position in it is also its model
			// row index.
			DynamicObjectCollection expenseEntryDOs = (DynamicObjectCollection) bill.getExpenseEntryEntities(dataEntity);

			for (int rowIndex = 0; rowIndex < expenseEntryDOs.size(); ++rowIndex) {
				DynamicObject expenseEntryDO = expenseEntryDOs.get(rowIndex);
				if (itemIds.contains(ErCommonUtils.getPk(expenseEntryDO))) {
					String oldInvoiceNoEntry = (String) model.getValue("invoiceno_entry", rowIndex);
					String oldInvoiceLink = (String) model.getValue("invoicelink", rowIndex);
					String newInvoiceNoEntry;
					// Merge rule: an empty old value takes the joined numbers, empty joined
					// numbers keep the old value, and otherwise they are comma-appended; e.g. old
					// "001" plus "002,003" gives "001,002,003".
					if (StringUtils.isEmpty(oldInvoiceNoEntry)) {
						newInvoiceNoEntry = unionInvoiceNo;
					} else if (StringUtils.isEmpty(unionInvoiceNo)) {
						newInvoiceNoEntry = oldInvoiceNoEntry;
					} else {
						newInvoiceNoEntry = oldInvoiceNoEntry + "," + unionInvoiceNo;
					}
					String newInvoiceLink;

					// Codes merge the same way, except that the keep-old branch is chosen by
					// whether the joined numbers are empty.
					if (StringUtils.isEmpty(oldInvoiceLink)) {
						newInvoiceLink = unionInvoiceCode;
					} else if (StringUtils.isEmpty(unionInvoiceNo)) {
						newInvoiceLink = oldInvoiceLink;
					} else {
						newInvoiceLink = oldInvoiceLink + "," + unionInvoiceCode;
					}

					// Merged values pass through the InvoiceUtils limits before being written back
					// to the same row.
					model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(newInvoiceNoEntry), rowIndex);
					model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(newInvoiceLink), rowIndex);
					model.setValue("itemfrom", itemFrom.getValue(), rowIndex);
				}
			}
		} else {

			// Other bills return a map from the outer trip row index to that row's expense
			// sub-entries.
			Map<Integer, DynamicObjectCollection> tripMap = (Map) bill.getExpenseEntryEntities(dataEntity);
			Iterator<Map.Entry<Integer, DynamicObjectCollection>> iterator = tripMap.entrySet().iterator();

			while (iterator.hasNext()) {
				// 商务差旅为双层容器，遍历外层单据
				Map.Entry<Integer, DynamicObjectCollection> tripDyCollection = iterator.next();
				// 外层单据行号
				Integer tripIndex = tripDyCollection.getKey();
				DynamicObjectCollection expenseEntry = tripDyCollection.getValue();

				for (int expenseIndex = 0; expenseIndex < expenseEntry.size(); ++expenseIndex) {
					// 遍历筛选出符合itemIds的明细行
					DynamicObject expenseEntryDO = expenseEntry.get(expenseIndex);
					if (itemIds.contains(ErCommonUtils.getPk(expenseEntryDO))) {
						// The three-argument getValue and setValue address sub-entry row
						// expenseIndex inside trip row tripIndex.
						String oldInvoiceNoEntry = (String) model.getValue("invoiceno_entry", expenseIndex,
								tripIndex.intValue());
						String oldInvoiceLink = (String) model.getValue("invoicelink", expenseIndex,
								tripIndex.intValue());
						String newInvoiceNoEntry;
						if (StringUtils.isEmpty(oldInvoiceNoEntry)) {
							newInvoiceNoEntry = unionInvoiceNo;
						} else if (StringUtils.isEmpty(unionInvoiceNo)) {
							newInvoiceNoEntry = oldInvoiceNoEntry;
						} else {
							newInvoiceNoEntry = oldInvoiceNoEntry + "," + unionInvoiceNo;
						}
						String newInvoiceLink;
						if (StringUtils.isEmpty(oldInvoiceLink)) {
							newInvoiceLink = unionInvoiceCode;
						} else if (StringUtils.isEmpty(unionInvoiceNo)) {
							newInvoiceLink = oldInvoiceLink;
						} else {
							newInvoiceLink = oldInvoiceLink + "," + unionInvoiceCode;
						}
						model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(newInvoiceNoEntry),
								expenseIndex, tripIndex.intValue());
						model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(newInvoiceLink), expenseIndex,
								tripIndex.intValue());
						model.setValue("itemfrom", itemFrom.getValue(), expenseIndex, tripIndex.intValue());
					}
				}
			}

		}
	}

	public static Set<Long> getSeleteEntryId(IFormView view, BillOfInvoice bill) {
		IDataModel model = view.getModel();
		// This call also assigns ids to selected rows that had none; those ids stay on the rows
		// even when this method then returns an empty set.
		Set<Long> expenseEntryIds = setAndGetSelectedRowEntryId(view, bill);
		if (expenseEntryIds.isEmpty()) {
			// The message names the expense entry by its display name in the bill's entity
			// metadata.
			String entityDisplayName = model.getDataEntityType().getAllEntities()
					.get(bill.getExpenseEntryEntityName()).getDisplayName().toString();
			view.showTipNotification(
					ResManager.loadKDString("请先选中", "SimpleRelateExpenseOrTripItemAndInvoiceUtil_0",
							"fi-er-formplugin", new Object[0]) + entityDisplayName
							+ ResManager.loadKDString("后再导入发票。", "SimpleRelateExpenseOrTripItemAndInvoiceUtil_1",
									"fi-er-formplugin", new Object[0]));
			return Sets.newHashSetWithExpectedSize(0);
		} else {
			// Non-trip bills return the ids as selected. A trip bill returns them only when
			// includeTripOrder finds no trip-order row; otherwise it returns an empty set after
			// that method has shown its tip.
			return (Set<Long>) (bill != BillOfInvoice.TripReimburseBill
					|| includeTripOrder(view, bill, expenseEntryIds) ? expenseEntryIds
							: Sets.newHashSetWithExpectedSize(0));
		}
	}

	/**
	 * 获取所选行的pk，并将新增行的pk设置到DynamicObjectCollection中
	 *
	 * @param view 视图
	 * @param bill 单据
	 * @return 所选行的pk
	 */
	public static Set<Long> setAndGetSelectedRowEntryId(IFormView view, BillOfInvoice bill) {
		IDataModel model = view.getModel();
		// The grid control is looked up by the expense entry's name, and its selected indexes are
		// read as row positions in that entry.
		EntryGrid grid = (EntryGrid) view.getControl(bill.getExpenseEntryEntityName());
		int[] rowIndexs = grid.getSelectRows();
		// 差旅费用明细为多层容器，选中项目均位于第一层
		DynamicObjectCollection expenseEntryEntity;
		if (bill == BillOfInvoice.DailyReimburseBill) {
			expenseEntryEntity = (DynamicObjectCollection) bill.getExpenseEntryEntities(model.getDataEntity(true));
		} else {
			Map<Integer, DynamicObjectCollection> map = (Map) bill
					.getExpenseEntryEntities(model.getDataEntity(true));
			// Key 0 of the map supplies the rows that the selected indexes are read against.
			expenseEntryEntity = map.get(0);
		}
		final DynamicObjectCollection entryRows = expenseEntryEntity;
		// 为新增无pk的行生成pk
		Arrays.stream(rowIndexs).mapToObj(rowIndex -> entryRows.get(rowIndex))
				.forEach((entry) -> {
					Long entryId = (Long) entry.getPkValue();
					// A pk of 0 marks an unsaved row; it gets a new long id from ORM for the
					// view's entity, written to its id field.
					if (Objects.equals(entryId, 0L)) {
						entryId = ORM.create().genLongId(view.getEntityId());
						entry.set("id", entryId);
					}
				});
		// Rows whose pk is still 0 after that pass are left out of the result.
		return Arrays.stream(rowIndexs)
				.mapToObj((rowIndex) -> entryRows.get(rowIndex))
				.filter((expenseEntry) -> !Objects.equals(expenseEntry.getPkValue(), 0L))
				.map((entry) -> (Long) entry.getPkValue()).collect(Collectors.toSet());
	}

	/**
	 * 判断选中行是否包含商旅明细
	 *
	 * @param view    视图
	 * @param bill    单据
	 * @param itemIds 选中行pk
	 * @return 是否包含
	 */
	private static boolean includeTripOrder(IFormView view, BillOfInvoice bill, Set<Long> itemIds) {
		IDataModel model = view.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObjectCollection expenseEntryEntity = null;
		if (bill == BillOfInvoice.DailyReimburseBill) {
			expenseEntryEntity = (DynamicObjectCollection) bill.getExpenseEntryEntities(dataEntity);
		} else {
			Map<Integer, DynamicObjectCollection> map = (Map) bill
					.getExpenseEntryEntities(dataEntity);
			expenseEntryEntity = map.get(0);
		}

		// The first selected row with a non-blank ordernum shows the tip and ends the check with
		// false; when no selected row has one, the result is true.
		for (DynamicObject expenseEntry : expenseEntryEntity) {
			if (itemIds.contains(expenseEntry.getPkValue())) {
				String ordernum = expenseEntry.getString("ordernum");
				if (StringUtils.isNotBlank(ordernum)) {
					view.showTipNotification(ResManager.loadKDString(
							"选中的明细中包含商旅明细，不能关联发票！请先取消选择商旅发票，再关联费用。",
							"SimpleRelateExpenseOrTripItemAndInvoiceUtil_2", "fi-er-formplugin", new Object[0]));
					return false;
				}
			}
		}

		return true;
	}
}
