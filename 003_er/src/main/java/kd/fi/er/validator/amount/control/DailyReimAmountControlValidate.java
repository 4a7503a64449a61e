/*
 * Checks daily reimbursement bills against personal and department quota control for each company
 * that has the control enabled. For each bill it first checks the required control-company field.
 * It then walks the expense entries, reading each item's control mode ("0" none, "1" personal, "2"
 * department). For each mode it checks the per-company bill lists, the required reimburser or
 * control department, and the occurrence-date year rules. Extension hooks can then veto further
 * checking, and only a bill that passes all of this goes to DailyReimQuotaValidate. Its messages
 * are reported as errors or warnings depending on the company's control type and the client.
 */
package kd.fi.er.validator.amount.control;

import java.time.LocalDate;
import java.time.Month;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.reimamountctl.utils.DailyReimQuotaValidate;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class DailyReimAmountControlValidate extends AbstractValidator {
	/**
	 * Entity type of the bills being validated; its name selects the public-reimbursement branches
	 * and is passed to the quota check.
	 */
	protected MainEntityType billEntityType;

	public DailyReimAmountControlValidate(MainEntityType billEntityType) {
		this.billEntityType = billEntityType;
	}

	private static final Log log = LogFactory.getLog(DailyReimAmountControlValidate.class);

	/**
	 * Each bill is handled on its own; a bill failing an early check is skipped with `continue` so
	 * later bills are still validated.
	 */
	@Override
	public void validate() {
		for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			DynamicObject company = dataEntity.getDynamicObject("company");
			// Bills without a company get no message and no further checks.
			if (company == null) {
				continue;
			}
			Long companyId = ErCommonUtils.getPk(company);
			// 系统参数是否启用了单据影响个人/部门额度控制
			boolean isControl = SystemParamterUtil.isEnableReimburseControlByCompany(companyId);
			if (!isControl) {
				continue;
			}
			String ctrlCompanyName = ReimburseControlUtils.getPersonReimCtlCompanyField();
			// Only applies when the bill type defines the control-company field; an empty value
			// there is a fatal error built from the field's localized display name, and the bill
			// skips all later checks.
			if (dataEntity.getDynamicObjectType().getProperties().get(ctrlCompanyName) != null
					&& dataEntity.get(ctrlCompanyName) == null) {
				String reimCompanyAlias = dataEntity.getDataEntityType().getProperties().get(ctrlCompanyName)
						.getDisplayName().getLocaleValue();
				this.addFatalErrorMessage(extendedDataEntity, String.format("%1$s%2$s", reimCompanyAlias,
						ResManager.loadKDString("不能为空", "DailyReimAmountControlValidate_5", "fi-er-opplugin")));
				continue;
			}
			// 系统参数配置的是否允许在各个单据上做人员/个人额度控制
			List<String> empCltList = SystemParamterUtil.getEmpCltBillList(companyId);
			// 是否启用系统参数-“部门额度控制” 配置的单据 报销 对公
			List<String> deptCltList = SystemParamterUtil.getDeptCltBillList(companyId);
			// 是否允许跨年
			boolean allowOverYear = ReimburseControlUtils.isAllowPreviousYear(companyId);
			// 与跨年有关-至几月停止允许报销
			Month maxMonth = ReimburseControlUtils.deadlineMonthOfAllowPreviousYes(companyId);
			// Cleared by any failed entry check, a missing expense item or an extension veto; when
			// false the quota check is skipped, though messages already added remain.
			boolean iscontinueValidate = true;// 是否继续校验
			DynamicObjectCollection expenseEntrys = dataEntity.getDynamicObjectCollection("expenseentryentity");
			for (DynamicObject expenseEntry : expenseEntrys) {
				DynamicObject entryExpenseitem = expenseEntry.getDynamicObject("expenseitem");
				if (entryExpenseitem == null) {
					// A missing expense item adds no message but still blocks the quota check for
					// the whole bill, while later entries keep being checked.
					iscontinueValidate = false;// 费用项目为空时，不需要检查
					continue;
				}
				String isreimburseamountctl = entryExpenseitem.getString("isreimburseamountctl");// 0-不做；1-个人，2-部门
				if ("0".equals(isreimburseamountctl)) {
					continue;
				}
				// Public bills need code "3" in the personal list, other bills need "1". Each
				// failed entry check adds one error and breaks, so a bill gets at most one
				// entry-level message.
				if (ErEntityTypeUtils.isPublicReimburseBill(billEntityType.getName())) {
					if ("1".equals(isreimburseamountctl) && !empCltList.contains("3")) {
						iscontinueValidate = false;
						this.addErrorMessage(extendedDataEntity,
								ResManager.loadKDString("费用报销单不在个人额度控制范围中，不允许选择个人额度控制的费用项目。",
										"DailyReimAmountControlValidate_0", "fi-er-opplugin"));
						break;
					}
				} else {
					// 当非对公单据选择的费用项目的“额度控制方式”为“个人”时，判断单据是否在个人额度控制方式中
					if ("1".equals(isreimburseamountctl) && !empCltList.contains("1")) {
						iscontinueValidate = false;
						this.addErrorMessage(extendedDataEntity,
								ResManager.loadKDString("费用报销单不在个人额度控制范围中，不允许选择个人额度控制的费用项目。",
										"DailyReimAmountControlValidate_0", "fi-er-opplugin"));
						break;
					}
				}
				// 报销人 不能为空校验
				DynamicObject reimburseUser;
				// Public bills take the reimburser from the header applier, other bills from each
				// entry; only personal-control items ("1") require one.
				if (ErEntityTypeUtils.isPublicReimburseBill(billEntityType.getName())) {
					reimburseUser = dataEntity.getDynamicObject("applier");
				} else {
					reimburseUser = expenseEntry.getDynamicObject("reimburser");
				}
				if ("1".equals(isreimburseamountctl) && reimburseUser == null) {
					iscontinueValidate = false;
					this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("分录报销人为空，请选择报销人。",
							"DailyReimAmountControlValidate_1", "fi-er-opplugin"));
					break;
				}
				// Department control ("2") uses the department list with the same "3" for public
				// bills and "1" for others.
				if (ErEntityTypeUtils.isPublicReimburseBill(billEntityType.getName())) {
					if ("2".equals(isreimburseamountctl) && !deptCltList.contains("3")) {
						iscontinueValidate = false;
						this.addErrorMessage(extendedDataEntity,
								ResManager.loadKDString("对公报销单不在部门额度控制范围中，不允许选择部门额度控制的费用项目。",
										"DailyReimAmountControlValidate_11", "fi-er-opplugin"));
						break;
					}
				} else {
					if ("2".equals(isreimburseamountctl) && !deptCltList.contains("1")) {
						iscontinueValidate = false;
						this.addErrorMessage(extendedDataEntity,
								ResManager.loadKDString("费用报销单不在部门额度控制范围中，不允许选择部门额度控制的费用项目。",
										"DailyReimAmountControlValidate_10", "fi-er-opplugin"));
						break;
					}
				}
				// Department-controlled items must name the department whose quota is charged.
				DynamicObject ctrlDept = expenseEntry.getDynamicObject("reimctldept");
				if ("2".equals(isreimburseamountctl) && ctrlDept == null) {
					iscontinueValidate = false;
					this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("部门额度控制的费用项目，额度控制部门不允许为空。",
							"DailyReimAmountControlValidate_3", "fi-er-opplugin"));
					break;
				}
				// When standard config "quotaDateField" is "2", the bill's bizdate replaces the
				// entry's happendate for every date check below.
				boolean bizDateQuotaDate = "2".equals(ErStdConfig.get("quotaDateField"));
				Date date = expenseEntry.getDate("happendate");
				if (bizDateQuotaDate) {
					date = dataEntity.getDate("bizdate");
				}
				LocalDate happendate = ErCommonUtils.getLocalDateFromDate(date);
				if (happendate == null) {
					iscontinueValidate = false;
					this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("费用发生日期不允许为空。",
							"DailyReimAmountControlValidate_4", "fi-er-opplugin"));
					break;
				}
				// 当前时间
				LocalDate currentLocalDate = ReimburseControlUtils.currentLocalDate();
				// With current year Y, a date in Y-1 fails here when cross-year reimbursement is
				// off; dates in later years pass all three year checks.
				if (!allowOverYear && happendate.getYear() < currentLocalDate.getYear()) {
					iscontinueValidate = false;
					this.addErrorMessage(extendedDataEntity,
							ResManager.loadKDString("额度不允许跨年报销，请修改费用发生日期。",
									"DailyReimAmountControlValidate_6", "fi-er-opplugin"));
					break;
				}
				// 发生日期在当前时间前一年
				if (allowOverYear && happendate.getYear() == currentLocalDate.getYear() - 1 && currentLocalDate
						.getMonthValue() > maxMonth.getValue()) {
					iscontinueValidate = false;
					this.addErrorMessage(extendedDataEntity,
							String.format(
									ResManager.loadKDString("不允许在截止月份（%d月）后报销跨年额度，请修改费用发生日期。",
											"DailyReimAmountControlValidate_7", "fi-er-opplugin"),
									maxMonth.getValue()));
					break;
				}
				// Dates in Y-2 or earlier are rejected whether or not cross-year reimbursement is
				// allowed.
				if (happendate.getYear() <= currentLocalDate.getYear() - 2) {
					iscontinueValidate = false;
					this.addErrorMessage(extendedDataEntity,
							ResManager.loadKDString("费用发生日期在两年前, 不允许报销, 请修改费用发生日期。",
									"DailyReimAmountControlValidate_8", "fi-er-opplugin"));
					break;
				}
			}
			// 扩展点 判断是否进行不让控制
			Object invokeExtService = ErExpandServiceFacade.get().invokeExtService(
					"ext.service.er.amountControl", "amountControl", new Object[] { dataEntity }, new Class[]{DynamicObject.class});
			// A "-1" result is treated as no answer from the single extension service; only
			// Boolean.FALSE vetoes, and any other value is ignored.
			if (!"-1".equals(invokeExtService)) {
				// 检查扩展结果
				if (Boolean.FALSE.equals(invokeExtService)) {
					iscontinueValidate = false;
				}
			}
			// 多扩展点情况
			List result = ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_AMOUNTCT,
					new Object[] { dataEntity });
			// Any FALSE among the multi-extension results blocks the quota check; other values are
			// ignored.
			for (Object object : result) {
				if (Boolean.FALSE.equals(object)) {
					iscontinueValidate = false;
					break;
				}
			}
			if (!iscontinueValidate) {
				continue;
			}

			List<String> validMsgs = DailyReimQuotaValidate.validDailyReimQuota(dataEntity, billEntityType.getName(),
					getDataEntities());
			// An empty list means the bill passed the quota check and gets no message.
			if (validMsgs.isEmpty()) {
				continue;
			}
			ErrorLevel errorLevel = ErrorLevel.Error;
			String reimburseControlType = ReimburseAmountControlService
					.getReimburseLimitControlType(companyId);
			// Control type "3" turns quota messages into warnings. When quotaZeroIsCtrl is on and
			// the no-quota message is among them, the level returns to error.
			if ("3".equals(reimburseControlType)) {
				errorLevel = ErrorLevel.Warning;
				if (ErStdConfig.quotaZeroIsCtrl()) {
					if (validMsgs.contains(ReimburseAmountControlResultBO.getNoQuotaMsg())) {
						errorLevel = ErrorLevel.Error;
					}
				}
			}
			// Web clients receive every message at the chosen level. Other clients receive only
			// the first message, which is replaced by the generic "over quota or over count" text
			// when it is longer than 20 characters.
			if (StringUtils.equalsIgnoreCase("web", RequestContext.get().getClient())) {
				// Copied into an effectively final local so the lambda can capture it.
				ErrorLevel finalErrorLevel = errorLevel;
				validMsgs.forEach(e -> this.addMessage(extendedDataEntity, e, finalErrorLevel));
			} else {
				String msg = validMsgs.get(0);
				if (msg.length() > 20) {
					msg = ResManager.loadKDString("超额度或者超次数报销",
							"DailyReimAmountControlValidate_9", "fi-er-opplugin");
				}
				this.addMessage(extendedDataEntity, msg, errorLevel);
			}
		}
	}
}
