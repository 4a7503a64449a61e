/*
 * Handles the edit form of an expense withholding bill. After data is bound, the form treats the
 * bill as pushed down if any expense entry row carries a source bill id. For such a bill it flags
 * isdownbill, recomputes each row's orientryamount and price, and replays the first row's
 * expeapprovecurramount so its change handling runs. It then restores the dirty flag. When
 * iswriteoff is true, edits to the balance-related amounts zero the balances, and the copy
 * operation is refused.
 */
package kd.fi.er.formplugin.publicbiz.bill.withholding;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang.StringUtils;

public class ExpenseWithholdingBillEdit extends AbstractBillPlugIn {

	@Override
	public void afterBindData(EventObject e) {
		IDataModel model = this.getModel();
		if (isDownBill()) {
			// Saved before any setValue call and restored at the end, so merely opening a
			// pushed-down bill does not leave it marked as modified.
			boolean dataChanged = model.getDataChanged();
			model.setValue("isdownbill", true);
			//计算分录行金额
			String approvetaxFormula = ErStdConfig.get("approvetax.formula");
			DynamicObjectCollection entryEntitycoll = model.getEntryEntity("expenseentryentity");
			for (int i = 0; i < entryEntitycoll.size(); i++) {
				BigDecimal expeapproveamount = (BigDecimal) model.getValue("expeapproveamount", i);
				BigDecimal expenseamount = (BigDecimal) model.getValue("expenseamount", i);
				BigDecimal taxamount = (BigDecimal) model.getValue("taxamount", i);
				BigDecimal approvetax = (BigDecimal) model.getValue("approvetax", i);
				BigDecimal offsetAmount = (BigDecimal) model.getValue("deductibletax", i);
				BigDecimal price = BigDecimal.ZERO;
				// A config value of "1" (any case) deducts deductibletax; any other value,
				// including null, deducts approvetax. Example: approved 100, deductible 6,
				// approvetax 13 gives price 94 under "1" and 87 otherwise.
				if (StringUtils.equalsIgnoreCase(approvetaxFormula, "1")) {
					price = expeapproveamount.subtract(offsetAmount);
				} else {
					price = expeapproveamount.subtract(approvetax);
				}
				// Original entry amount is the expense amount less its tax, e.g. 113 - 13 = 100.
				model.setValue("orientryamount", expenseamount.subtract(taxamount), i);
				model.setValue("price", price, i);
			}
			DynamicObjectCollection expense = model.getDataEntity(true)
					.getDynamicObjectCollection("expenseentryentity");
			if (expense != null && expense.size() > 0) {
				// Only the first row is replayed. Inside beginInit/endInit the value is set to 0
				// without raising change events. Setting the old value back afterwards is then a
				// real change that fires propertyChanged and any linked recalculation.
				BigDecimal approveCurrAmountOld = (BigDecimal) model.getValue("expeapprovecurramount", 0);
				model.beginInit();
				model.setValue("expeapprovecurramount", 0, 0);
				model.endInit();
				model.setValue("expeapprovecurramount", approveCurrAmountOld, 0);
			}
			model.setDataChanged(dataChanged);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		valueSet[0].getNewValue();
		// Only the first change entry is used, so the row index is that of the first changed row.
		int rowIndex = valueSet[0].getRowIndex();
		IDataModel dataModel = this.getModel();
		Boolean iswriteoff = (Boolean) dataModel.getValue("iswriteoff");
		switch (propName) {
		case "orgiexpebalanceamount":
			if (iswriteoff) {
				// 冲销类型单据余额清零
				dataModel.setValue("orgiexpebalanceamount", BigDecimal.ZERO, rowIndex);
			}
			break;
		case "expeapprovecurramount":
			if (iswriteoff) {
				// 冲销类型单据余额清零
				dataModel.setValue("balanceamount", BigDecimal.ZERO);
				dataModel.setValue("expebalanceamount", BigDecimal.ZERO, rowIndex);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		// The event source is cast to FormOperate to read the operation key.
		String operateKey = ((FormOperate) source).getOperateKey();
		switch (operateKey) {
		case "copy":
			// Copy is cancelled, with a tip to the user, only when the bill is a write-off
			// withholding bill.
			if ((boolean) this.getModel().getValue("iswriteoff")) {
				args.setCancel(true);
				this.getView().showTipNotification(
						ResManager.loadKDString("所选单据为冲销预提单，不允许复制。", "ErBarLimitOneLineCheckList_1", "fi-er-formplugin"));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 是否为下推的单据
	 */
	private boolean isDownBill() {

		// Returns true at the first entry row whose wbsrcbillid is neither empty nor "0"; with no
		// rows, or none so linked, the bill is not treated as pushed down.
		int rowCount = this.getModel().getEntryRowCount("expenseentryentity");

		if (rowCount > 0) {
			DynamicObjectCollection expenseEntryColl = this.getModel().getEntryEntity("expenseentryentity");
			if (expenseEntryColl.isEmpty()) {
				return false;
			}
			for (int i = 0; i < rowCount; i++) {
				DynamicObject expenseEntry = expenseEntryColl.get(i);
				String sourceBillId = expenseEntry.getString("wbsrcbillid");
				if (!sourceBillId.isEmpty() && !"0".equals(sourceBillId)) {
					return true;
				}
			}
		}

		return false;
	}

}
