/*
 * Checks expense reimbursement bills on submit and adds error messages to each bill that fails.
 * First, if the company's parameter requires it, the approved amount must be above zero. Next come
 * the per-entry checks on happen date, amount and tax. Then the payee rows must sum to the pay
 * amount, and none of them may use a disabled bank. On the "saveapprove" operation, the invoice
 * tax offset messages are added last. Most header and payee failures end the checks for that bill,
 * while entry-level errors do not.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class ReimburseBillSubmitValidator extends AbstractValidator {
	
	/**报销单提交校验器*/
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntitys = this.getDataEntities();

		for(ExtendedDataEntity dataEntity:dataEntitys) {
			
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			
			Long companyId = (Long) dynamicObject.getDynamicObject("company").getPkValue();
			boolean isFlag = SystemParamterUtil.isReimburseAmountLargerZero(companyId);
			BigDecimal approveAmount = dynamicObject.getBigDecimal("approveamount");
	        if(isFlag && (approveAmount == null || approveAmount.compareTo(BigDecimal.ZERO) <= 0)) {
	        	this.addErrorMessage(dataEntity,
	                    ResManager.loadKDString("报销金额必须大于0，请修改。", "ReimburseBillSubmitValidator_6", "fi-er-opplugin"));
				// The remaining checks of this bill are skipped and the next bill is checked.
				continue;
	        }
			
			//校验明细是否录入，且核定金额是否小于税额
			DynamicObjectCollection expenseEntrys = dynamicObject.getDynamicObjectCollection("expenseentryentity");
			for (DynamicObject expenseEntry : expenseEntrys) {
				// 发生时间
				Date happenDate = expenseEntry.getDate("happendate");

				if (happenDate == null) {
					// A blank happen date skips the date checks of this entry only.
					continue;
				}
				// 发生日期不能超过当前日期
				if (!ErStdConfig.getBoolean("expense.hanppendDate.noControl") && happenDate.after(new Date())
						&& !ErStdConfig.getBoolean("happendate_future_permission")) {
					// This is reached only when neither config switch allows a future date. Once
					// this error is added, the amount checks of the entry are skipped.
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("费用发生日期要在当前日期之前", "ReimburseBillSubmitValidator_0", "fi-er-opplugin"));
				} else {
					if (expenseEntry.getBigDecimal("expenseamount") == null) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("报销金额不能为空", "ReimburseBillSubmitValidator_1", "fi-er-opplugin"));
					} else {
						String itemFrom = expenseEntry.getString("itemfrom");
						// Entries sourced from invoice cloud skip this check. Magnitudes are
						// compared, so an approved amount of -50 against a tax of 80 gives 50 <
						// 80, which is an error.
						if ((!StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue()))
								&& expenseEntry.getBigDecimal("expeapproveamount").abs()
										.compareTo(expenseEntry.getBigDecimal("taxamount").abs()) < 0) {
							this.addErrorMessage(dataEntity, ResManager.loadKDString("核定金额不能小于税额", "ReimburseBillSubmitValidator_2", "fi-er-opplugin"));
						}
					}
				}
			}

			// 收款信息校验(对所有的收款信息进行遍历，如果开户行被禁用，提交失败)
			BigDecimal payAmount = dynamicObject.getBigDecimal("payamount");
			DynamicObjectCollection accountEntrys = dynamicObject.getDynamicObjectCollection("accountentry");		
			BigDecimal accountAmount = BigDecimal.ZERO;
			List<Integer> indexs = new ArrayList<>();
			if (!accountEntrys.isEmpty()) {
				// The list is non-empty here, so the reduce always has a value. For example, rows
				// of 300 and 200 give 500.
				accountAmount = accountEntrys.stream().map(entry -> {
					return entry.getBigDecimal("receiveamount");
				}).reduce((sum, amount) -> {
					return sum.add(amount);
				}).get();
				// Counting starts at 1 so the row numbers match what the user sees. For example,
				// if the second and fourth rows use disabled banks, the list holds [2, 4].
				int index = 1;
				for (DynamicObject accountEntry : accountEntrys ) {
					DynamicObject payerbank = accountEntry.getDynamicObject("payerbank");
					if (payerbank != null && !payerbank.getBoolean("enable")) {
						// 被禁用
						indexs.add(index);
					}
					index++;
				}
			} else {
				// With no payee rows, a negative pay amount means the loan write-off exceeds the
				// expense total.
				if (payAmount.compareTo(BigDecimal.ZERO) < 0) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("核销借款金额之和不能大于费用明细的报销金额之和", "ReimburseBillSubmitValidator_3", "fi-er-opplugin"));
					continue;
				}
				// A zero pay amount with no payee rows passes here and then compares 0 against 0
				// below.
				if (payAmount.compareTo(BigDecimal.ZERO) != 0) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写收款信息", "ReimburseBillSubmitValidator_4", "fi-er-opplugin"));
					continue;
				}
			}
			// For example, rows of 300 and 200 against a pay amount of 450 fail this check.
			if (accountAmount.compareTo(payAmount) != 0) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("收款信息分录累计金额不等于付现金额。", "ReimburseBillSubmitValidator_5", "fi-er-opplugin"));
				continue;
			}
			if (!indexs.isEmpty()) {
				// 收款信息第%s行中的开户银行已被禁用
				this.addErrorMessage(dataEntity, ResManager.loadKDString("收款信息第%s行中的开户银行已被禁用。", "ReimburseBillSubmitValidator_7", "fi-er-opplugin",
						indexs.toString().replaceAll("[^\\d|,]", "").replaceAll(",", "，")));
				continue;
			}
			
			// Each message returned by the tax offset check becomes a separate error.
			if (StringUtils.equals("saveapprove", this.getOperateKey())) {
				List<String> results = InvoiceUtils.checkOffsetTaxAmount(dynamicObject,
						InvoiceUtils.BillEntityType.DailyReimburse);
				for (String result : results) {
					this.addErrorMessage(dataEntity, result);
				}
			}
		  
		}
	}


}
