/*
 * Builds the usage summary of a reimbursement quota for one calendar year when the form's data is
 * first created. genEntry reads the query bean passed in the form's custom parameters, widens its
 * period to the whole year and fetches the reimbursed bills through the quota control mode. It
 * then fetches either monthly quotas or one yearly quota, depending on the control method, and
 * hands the bills and quota to the matching abstract build method. Finally the isDeptAmount
 * parameter picks which detail-binding hook receives the bills. GroupListKey is a value key over
 * five bill fields.
 */
package kd.fi.er.report.reimctl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.YearMonth;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.common.constant.ErExpenseItemConstant;

public abstract class ErAbstractReimCtlUseDetailPlugin extends AbstractFormPlugin {

	protected final static String treeRootId = "0";

	@Override
	public void afterCreateNewData(EventObject e) {
		genEntry();
	}

	/**
	 * Expects the custom parameter reimAmountQueryBean to be a JSONObject that converts to a
	 * QuotaAmountBO with happenYear set.
	 */
	private void genEntry() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object userQueryParam = formShowParameter.getCustomParam("reimAmountQueryBean");
		QuotaAmountBO quotaAmountBO = ((JSONObject) userQueryParam).toJavaObject(QuotaAmountBO.class);
		Integer year = quotaAmountBO.getHappenYear();
		if (quotaAmountBO == null) {
			return;
		}

		// 报销时间，自然年
		LocalDate startDate = LocalDate.of(year, 1, 1);
		LocalDate endDate = LocalDate.of(year, 12, 31);

		// Set before getReimbursedBills so that the bills read cover the whole year.
		quotaAmountBO.setHappenDatePeriod(new LocalDate[] { startDate, endDate });

		Long currencyId = quotaAmountBO.getCurrencyId();
		// 1. 获取已报销的数据
		QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(quotaAmountBO);
		List<ReimburseAmountDetailBean> reimedDetails = quotaCtrlMode.getReimbursedBills(quotaAmountBO);

		// 2. 获取限额
		quotaAmountBO.setHappenDate(YearMonth.of(year, YearMonth.now().getMonth()));
		if (ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly.getValue().equals(
				quotaAmountBO.getCtrlMethod())) {

			// 3. 按月控制，收集和汇总数据
			quotaAmountBO.setHappenDatePeriod(new HashMap());
			Map<Month, BigDecimal> amountLimitedMontyly = quotaCtrlMode.getMonthQuotaAmount(quotaAmountBO);
			buildUseSummaryByMonthControl(reimedDetails, amountLimitedMontyly, year.intValue(), currencyId);
		} else {
			// Non-monthly control asks for the quota with isByFreedRatio turned off and passes a
			// single total amount to the build method.
			quotaAmountBO.setIsByFreedRatio(false);
			quotaAmountBO.setHappenDatePeriod(new HashMap());
			BigDecimal totalLimitedAmount = quotaCtrlMode.getQuotaAmount(quotaAmountBO);
			buildUseSummaryByYearControl(reimedDetails, totalLimitedAmount, year.intValue(), currencyId);
		}
		// 4. 绑定明细数据到页面
		Boolean isDeptAmount = (Boolean) formShowParameter.getCustomParam("isDeptAmount");
		if (isDeptAmount.booleanValue())
			updateDeptDetailEntity(currencyId, reimedDetails);
		else {
			updateUseDetailEntity(currencyId, reimedDetails);
		}
	}

	/**
	 * Both binding hooks have empty bodies and do nothing unless a subclass overrides them.
	 * genEntry calls one of them after the build method, with the same bill list.
	 */
	protected void updateDeptDetailEntity(Long currencyId, List<ReimburseAmountDetailBean> reimedDetails) {
	}

	protected void updateUseDetailEntity(Long currencyId, List<ReimburseAmountDetailBean> reimedDetails) {
	}

	/**
	 * Subclasses build the summary from the reimbursed bills and the quota of each month found in
	 * amountLimitedMonthly.
	 */
	protected abstract void buildUseSummaryByMonthControl(List<ReimburseAmountDetailBean> reimedDetails,
			Map<Month, BigDecimal> amountLimitedMonthly, int year, Long currencyId);

	protected abstract void buildUseSummaryByYearControl(List<ReimburseAmountDetailBean> reimedDetails,
			BigDecimal totalLimitedAmount, int year, Long currencyId);

	/**
	 * Key for grouping bills. equals and hashCode both use all five fields and handle null, so two
	 * keys match only when every field matches, with null matching null. mobFormKey can be set
	 * only through its setter.
	 */
	public static class GroupListKey {
		private String metaKey;

		private String billName;

		private Long billId;

		private String billno;

		private String mobFormKey;

		public GroupListKey(String metaKey, String billName, Long billId, String billno) {
			super();
			this.metaKey = metaKey;
			this.billName = billName;
			this.billId = billId;
			this.billno = billno;
		}

		public GroupListKey() {
			super();
		}

		public String getMetaKey() {
			return metaKey;
		}

		public void setMetaKey(String metaKey) {
			this.metaKey = metaKey;
		}

		public String getBillName() {
			return billName;
		}

		public void setBillName(String billName) {
			this.billName = billName;
		}

		public Long getBillId() {
			return billId;
		}

		public void setBillId(Long billId) {
			this.billId = billId;
		}

		public String getBillno() {
			return billno;
		}

		public void setBillno(String billno) {
			this.billno = billno;
		}

		public String getMobFormKey() {
			return mobFormKey;
		}

		public void setMobFormKey(String mobFormKey) {
			this.mobFormKey = mobFormKey;
		}

		/**
		 * Folds the five field hashes with multiplier 31, counting null as 0, so equal keys always
		 * hash alike.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (billId == null ? 0 : billId.hashCode());
			result = prime * result + (billName == null ? 0 : billName.hashCode());
			result = prime * result + (billno == null ? 0 : billno.hashCode());
			result = prime * result + (metaKey == null ? 0 : metaKey.hashCode());
			result = prime * result + (mobFormKey == null ? 0 : mobFormKey.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// The getClass comparison means an instance of a subclass never equals a plain
			// GroupListKey.
			if (getClass() != obj.getClass())
				return false;
			GroupListKey other = (GroupListKey) obj;
			if (billId == null) {
				if (other.billId != null)
					return false;
			} else if (!billId.equals(other.billId))
				return false;
			if (billName == null) {
				if (other.billName != null)
					return false;
			} else if (!billName.equals(other.billName))
				return false;
			if (billno == null) {
				if (other.billno != null)
					return false;
			} else if (!billno.equals(other.billno))
				return false;
			if (metaKey == null) {
				if (other.metaKey != null)
					return false;
			} else if (!metaKey.equals(other.metaKey))
				return false;
			if (mobFormKey == null) {
				if (other.mobFormKey != null)
					return false;
			} else if (!mobFormKey.equals(other.mobFormKey))
				return false;
			return true;
		}

	}
}
