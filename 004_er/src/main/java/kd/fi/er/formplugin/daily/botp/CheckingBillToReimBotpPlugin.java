/*
 * Base for push-down conversions from source bills to reimbursement bills.
 * afterBuildQueryParemeter adds source fields to the query. afterFieldMapping fills user,
 * department, company, base currency, date, creator and draft status on each target bill.
 * afterCreateLink uses that currency and date to convert each expense line to base currency, sums
 * approved amounts into bill totals, and rebuilds the payee entry from a supplier found through
 * the source's server value. Subclasses supply only the description text.
 */
package kd.fi.er.formplugin.daily.botp;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 平台插件:下推报销单的基类
 */
public abstract class CheckingBillToReimBotpPlugin extends AbstractToReimburseBotpPlugin {
	private static Log logger = LogFactory.getLog(CheckingBillToReimBotpPlugin.class);

	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		super.afterBuildQueryParemeter(e);
		// happenddate and server are read later through getFldProperties in afterCreateLink, so
		// they must be part of the source query.
		e.addSrcField("currency");
		e.addSrcField("company");
		e.addSrcField("server");
		e.addSrcField("formid");
		e.addSrcField("id");
		e.addSrcField("totalamount");
		e.addSrcField("orderstatus");
		e.addSrcField("allorderbase");
		e.addSrcField("settlemain");
		e.addSrcField("settledept");
		e.addSrcField("happenddate");
		e.addSrcField("bizdate");
	}

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		super.afterFieldMapping(e);
		// Rows are found by the target main entity name, so each loop pass handles one whole bill.
		String targetEntityNumber = getTgtMainType().getName();
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			DynamicObject targetBill = billDataEntity.getDataEntity();
			// The current user's data is fetched again for every bill, so all pushed bills get the
			// same applicant, phone and department.
			Long userId = CommonServiceHelper.getCurrentUserID();
			Map<String, Object> userMap = CoreBaseBillServiceHelper.createNewData(userId);
			logger.info("结算单下推报销单 ============> 当前用户信息：{}", userMap.toString());
			DynamicObject dept = (DynamicObject) userMap.get("org");
			// Without an org in the user map, org, company and currency keep their mapped values,
			// while the applicant fields, date and status are still set.
			if (dept != null) {
				Long deptId = (Long) dept.getPkValue();
				targetBill.set("org_id", deptId);
				// 根据申请人部门，获取公司
				Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
				logger.info("用餐结算单下推报销单 ============> 当前用户信息申请人公司：{}",
						JSON.toJSONString(company));
				if (company != null) {
					targetBill.set("company_id", company.get("id"));
					// The base currency is derived from the applicant's company together with the
					// bill's costcompany_id; a null result leaves the mapped currency in place.
					DynamicObject currencyObject = BaseCurrencyServiceHelper.getBaseCurrencyObject(company.get("id"),
							billDataEntity.getValue("costcompany_id"));
					if (currencyObject != null) {
						targetBill.set("currency", currencyObject);
						targetBill.set("currency_id", currencyObject.getPkValue());
					}
				}
			}
			targetBill.set("tel", userMap.get("tel"));
			targetBill.set("applier_id", userMap.get("applier"));
			targetBill.set("applierpositionstr", userMap.get("applierpositionstr"));
			// 单据日期
			targetBill.set("bizdate", TimeServiceHelper.getCurrentSystemTime());
			// 创建人
			targetBill.set("creator_id", CommonServiceHelper.getCurrentUserID());
			// 初始化单据状态 A 暂存
			targetBill.set("billstatus", "A");
		}
	}

	@Override
	public void afterCreateLink(AfterCreateLinkEventArgs e) {
		super.afterCreateLink(e);
		String targetEntityNumber = getTgtMainType().getName();
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
		// Nothing was pushed, so there is nothing to total.
		if (null == billDataEntitys || billDataEntitys.length == 0) {
			logger.info("结算单下推报销单 ============> 目标单数据为空");
			return;
		}
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			DynamicObject targetBill = billDataEntity.getDataEntity();
			// This currency is the one set in afterFieldMapping or by mapping. A bill without it
			// is skipped whole, keeping its mapped line amounts and getting no payee row.
			DynamicObject currency = targetBill.getDynamicObject("currency");
			if (null == currency) {
				logger.info("结算单下推报销单 ============> 目标单币别数据为空");
				continue;
			}
			// 本位币
			Long currencyId = Long.parseLong(currency.getPkValue().toString());

			// 单据行数据  原订单的第一行数据即可
			List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
			// ConvertSource holds the source rows merged into this bill; only the first is read,
			// for happenddate and server.
			if (null == srcRows) {
				logger.info("结算单下推报销单 ============> 原单行数据为空");
				continue;
			}
			// 报销单费用明细
			DynamicObjectCollection expenseentryentitys = targetBill.getDynamicObjectCollection("expenseentryentity");
			if (null == expenseentryentitys || expenseentryentitys.isEmpty()) {
				logger.info("结算单下推报销单 ============> 目标单费用明细为空");
				continue;
			}
			// The applicant company and the bill-level cost company both feed the exchange-rate
			// lookups below.
			Long companyId = targetBill.getLong("company_id");
			Long costcompanyId = targetBill.getLong("costcompany_id");
			// 查出费用承担公司（可能多个 分录上也要一个费用承担公司）
			DynamicObject costCompany = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "number,name",
					new QFilter[]{new QFilter("id", "=", costcompanyId)});

			DynamicObject srcRow = srcRows.get(0);

			Date happenddate = (Date) e.getFldProperties().get("happenddate").getValue(srcRow);
			// 生成 description
			String description = generateDescription(costCompany, happenddate);
			billDataEntity.setValue("description", description);

			// 汇总计算：币别、汇率、汇总金额
			for (int i = 0; i < expenseentryentitys.size(); i++) {
				DynamicObject expenseentryentity = expenseentryentitys.get(i);

				// 费用明细行币别
				DynamicObject entrycurrency = expenseentryentity.getDynamicObject("entrycurrency");
				if (null == entrycurrency) {
					logger.info("用餐结算单下推报销单 ============> 目标单费用明细币别数据为空");
					continue;
				}
				// Currencies are compared as primary-key strings. A single differing line sets
				// iscurrency to 1, and nothing in this loop sets it back.
				if (!currencyId.toString().equals(entrycurrency.getPkValue().toString())) {
					// 本位币与费用明细行币别不同，勾选多币别勾选框
					targetBill.set("iscurrency", 1);
				}
				Long entryCurrencyId = Long.parseLong(entrycurrency.getPkValue().toString());
				// 费用承担公司、费用承担部门（可能多个公司 所以也要用费用承担公司）
				Long entryCostCompanyId = ErCommonUtils.getPk(expenseentryentity.getDynamicObject("entrycostcompany"));
				Long entryCostDeptId = ErCommonUtils.getPk(expenseentryentity.getDynamicObject("entrycostdept"));
				logger.info("用车结算单下推对公报销单 ============> 费用承担公司：{}，费用承担部门：{}", entryCostCompanyId, entryCostDeptId);
				// 获取牌价、汇率
				Map<String, Object> exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId,
						entryCostCompanyId, entryCurrencyId, currencyId, targetBill.get("bizdate"));
				// A missing quote type falls back to "0" and a missing rate to 1, so a line whose
				// lookup returns nothing is converted one to one. The lookup is dated by the
				// bizdate set in afterFieldMapping.
				String quoteType = ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
				BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ONE);
				// 报销单费用明细 牌价、汇率
				expenseentryentity.set("expquotetype", quoteType);
				expenseentryentity.set("exchangerate", exchangeRate);

				// 费用明细行金额、精度
				BigDecimal expeAmount = expenseentryentity.getBigDecimal("expenseamount");
				// The line currency's precision is used for every conversion of this line.
				int precision = entrycurrency.getInt("amtprecision");
				// 费用明细行本位币
				BigDecimal expeCurrAmount = AmountUtils.getCurrencyAmount(expeAmount, exchangeRate, precision, quoteType);
				// Example: an expenseamount of 113 with a taxamount of 13 gives an orientryamount
				// of 100.
				expenseentryentity.set("currexpenseamount", expeCurrAmount);
				// 费用明细行不含税金额=费用明细行金额 - 税额
				expenseentryentity.set("orientryamount",
						expeAmount.subtract(expenseentryentity.getBigDecimal("taxamount")));

				// 领导审批金额
				BigDecimal expeApproveAmount = expenseentryentity.getBigDecimal("expeapproveamount");
				// 领导审批本位币金额
				BigDecimal expeApproveCurrAmount = AmountUtils.getCurrencyAmount(expeApproveAmount, exchangeRate,
						precision, quoteType);
				expenseentryentity.set("expeapprovecurramount", expeApproveCurrAmount);
				// 审批税额
				BigDecimal approveTax = expenseentryentity.getBigDecimal("approvetax");
				// 不含税金额 = 审批金额 - 审批税额
				BigDecimal price = expeApproveAmount.subtract(approveTax);

				// 不含税本位币金额
				BigDecimal curprice = AmountUtils.getCurrencyAmount(price, exchangeRate, precision, quoteType);
				// Example: an approved amount of 113 with an approval tax of 13 gives a price of
				// 100, and curprice is the same value converted at the line's rate and precision.
				expenseentryentity.set("price", price);
				expenseentryentity.set("curprice", curprice);
			}

			// 取汇总 领导审批金额 报销单费用明细汇总
			BigDecimal sumApproveCurrAmount = AmountChangeUtil.sumAmountBy(expenseentryentitys,
					"expeapprovecurramount");
			// The approved, payable and unpaid totals all take one sum. Lines of 100 and 50 give
			// 150 for each, and lines skipped above still add whatever values they already held.
			targetBill.set("approveamount", sumApproveCurrAmount);
			targetBill.set("payamount", sumApproveCurrAmount);
			targetBill.set("notpayamount", sumApproveCurrAmount);
			// 报销总金额=费用明细行本币汇总
			targetBill.set("reimburseamount",
					expenseentryentitys.stream().map(v -> v.getBigDecimal("currexpenseamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
			// 已付金额
			targetBill.set("payedamount", BigDecimal.ZERO);

			// 收款信息：清空后新建一行
			DynamicObjectCollection accountentrys = targetBill.getDynamicObjectCollection("accountentry");
			// Without the payee entry the bill keeps its totals but gets no payee row.
			if (null == accountentrys) {
				continue;
			}
			// Mapped payee rows are discarded, so the bill ends with exactly one new row.
			accountentrys.clear();
			EntryType accountentryType = (EntryType) getTgtMainType().getAllEntities().get("accountentry");
			DynamicObject accountentry = new DynamicObject(accountentryType);

			// 结算默认本位币
			accountentry.set("accountcurrency_id", currencyId);

			// 关联的汇率组织 = 申请人公司 费用承担公司 允许不同 此处用费用承担公司
			Map<String, Object> accountExchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId,
					costcompanyId, currencyId, currencyId, targetBill.get("bizdate"));
			// The rate is looked up from the base currency to itself through the cost company,
			// with the same defaults as the line rates.
			String accountquoteType = ObjectUtils.defaultIfNull((String) accountExchangeMap.get("quoteType"), "0");
			BigDecimal accountexchangeRate = ObjectUtils.defaultIfNull((BigDecimal) accountExchangeMap.get("exchangeRate"), BigDecimal.ONE);

			// 设置 币别牌价 汇率
			accountentry.set("accquotetype", accountquoteType);// 币别牌价
			accountentry.set("accexchangerate", accountexchangeRate);// 币别汇率

			// 原始币别金额
			accountentry.set("orireceiveamount", sumApproveCurrAmount);
			// 本位币金额
			accountentry.set("receiveamount", sumApproveCurrAmount);
			// All four payee amounts equal the summed approved base amount.
			accountentry.set("oriaccnotpayamount", sumApproveCurrAmount);
			accountentry.set("accnotpayamount", sumApproveCurrAmount);

			// The first source row's server value is matched against the er_biz_info number to
			// find a provider.
			QFilter qFilter = new QFilter("number", "=",
					e.getFldProperties().get("server").getValue(srcRow));
			DynamicObject supplier = QueryServiceHelper.queryOne("er_biz_info", "provider.id,provider.name",
					new QFilter[]{qFilter});
			// A provider id of 0 counts as no supplier here, so name and account details are
			// filled only for a real provider.
			if (supplier != null && 0L != supplier.getLong("provider.id")) {
				// 供应商收款信息
				AccountInfo payerDefaultInfo = PublicReimbursePayerAcctUtils.getPayerDefaultInfo(
						"bd_supplier", supplier.getLong("provider.id"));
				// 付款人表体供应商名称默认使用业务信息界面的供应商的名称,
				accountentry.set("payername", supplier.getString("provider.name"));
				// With no default account info, the payer name is still set but the account and
				// bank fields stay empty.
				if (payerDefaultInfo != null) {
					accountentry.set("payeraccount", payerDefaultInfo.getAccount());// 收款银行账号
					accountentry.set("payeraccount02",
							PublicReimbursePayerAcctUtils.getHideMidPayerAccount(payerDefaultInfo.getAccount()));
					accountentry.set("payeraccount01",
							PublicReimbursePayerAcctUtils.getHideTailPayerAccount(payerDefaultInfo.getAccount()));
					accountentry.set("payeraccountname", payerDefaultInfo.getAccountName());// 收款银行户名
					accountentry.set("payerbank",
							BusinessDataServiceHelper.loadSingleFromCache(payerDefaultInfo.getBeBank(), "bd_bebank"));
				}
			}

			// 对公款单只有供应商类型
			if (supplier != null && targetEntityNumber.equals("er_publicreimbursebill")) {
				// The supplier payer type is used only when a business-info row was found and the
				// target is er_publicreimbursebill; every other case becomes "other".
				accountentry.set("payertype", "bd_supplier");
				// 收款信息新增一行 默认供应商信息的收款信息
				accountentry.set("supplier", supplier.getLong("provider.id"));
				accountentry.set("supplier_id", supplier.getLong("provider.id"));
				targetBill.set("billpayerid_id", supplier.getLong("provider.id"));
			} else {
				accountentry.set("payertype", "other");
			}
			// The single rebuilt payee row is added back to the cleared entry.
			accountentrys.add(accountentry);
		}
	}

	/**
	 * 生成 description 费用承担公司+费用发生期间
	 * 
	 * @param costCompany
	 * @param happenddate
	 * @return
	 */
	protected abstract String generateDescription(DynamicObject costCompany, Date happenddate);

}
