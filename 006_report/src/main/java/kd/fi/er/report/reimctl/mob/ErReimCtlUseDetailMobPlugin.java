/*
 * Shows on mobile how much of a reimbursement quota has been used, as a header total plus a card
 * entry of per-month rows. buildUseSummaryByMonthControl and buildUseSummaryByYearControl override
 * inherited hooks. Each fills the "summaryname" and "amountshow_head" labels, stores the yearly
 * total in "totalusedamount" and writes rows whose hidden "usedamount" and "month" fields drive
 * the click handlers. Tapping the "summary_flex" header or a row with positive usage opens the
 * floating used-bill list form. The query bean and department flag are forwarded from this page's
 * own show parameters, together with either one month or null for the whole year.
 */
package kd.fi.er.report.reimctl.mob;

import java.math.BigDecimal;
import java.time.Month;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.report.reimctl.ErAbstractReimCtlUseDetailPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * just for mobile
 */
public class ErReimCtlUseDetailMobPlugin extends ErAbstractReimCtlUseDetailPlugin {

	/**
	 * Wires two entry points to showUsedAmountBillList: row taps on "usedsummaryentry" pass that
	 * row's month, and taps on "summary_flex" reach click() and pass null.
	 */
	public void registerListener(EventObject e) {
		CardEntry cardEntry = this.getControl("usedsummaryentry");
		cardEntry.addRowClickListener(new RowClickEventListener() {

			@Override
			public void entryRowClick(RowClickEvent evt) {
				int clickRowIndex = evt.getRow();
				// Rows with zero or negative usage open nothing; for example, a monthly-layout row
				// for a month without bills holds 0. If the model has no "usedamount" property,
				// every row opens the list.
				if(ErReimCtlUseDetailMobPlugin.this.getModel().getProperty("usedamount") != null) {
					BigDecimal usedamount = (BigDecimal)ErReimCtlUseDetailMobPlugin.this.getModel().getValue("usedamount", clickRowIndex);
					if(BigDecimal.ZERO.compareTo(usedamount) >= 0) {
						return;
					}
				}
				// This is the 1 to 12 month number that either builder wrote into the row.
				Integer month = (Integer)ErReimCtlUseDetailMobPlugin.this.getModel().getValue("month", clickRowIndex);
				showUsedAmountBillList(month);
			}
		});

		this.addClickListeners(new String[] { "summary_flex" });

	}

	@Override
	public void click(EventObject evt) {
		Object source = evt.getSource();
		if (source instanceof Container) {
			Container container = (Container) source;
			BigDecimal totalUsedAmount = (BigDecimal)this.getModel().getValue("totalusedamount");
			// "totalusedamount" is null until a builder has run, so the whole-year list opens only
			// after a positive total has been stored.
			if (StringUtils.equals(container.getKey(), "summary_flex") && totalUsedAmount != null && totalUsedAmount.compareTo(BigDecimal.ZERO) > 0) {
				// A null month asks the list form for the whole year instead of a single month.
				showUsedAmountBillList(null);
			}
		}
	}
	
	private void showUsedAmountBillList(Integer month) {
		FormShowParameter thisPageShowParam = getView().getFormShowParameter();
		MobileFormShowParameter showParameter = new MobileFormShowParameter();
		showParameter.setCaption(ResManager.loadKDString("额度使用详情", "ErReimCtlUseDetailMobPlugin_0", "fi-er-report", new Object[0]));
		showParameter.setFormId("er_reimctl_usedbillist_mb");
		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.setHasRight(true);
		// Passes the same query bean and department flag on, so the list page rebuilds the same
		// quota query; only the month parameter narrows it.
		showParameter.setCustomParam("reimAmountQueryBean", thisPageShowParam.getCustomParam("reimAmountQueryBean"));
		showParameter.setCustomParam("isDeptAmount", thisPageShowParam.getCustomParam("isDeptAmount"));
		showParameter.setCustomParam("reimAmountQueryMonth", month);
		this.getView().showForm(showParameter);
	}

	@Override
	protected void buildUseSummaryByMonthControl(List<ReimburseAmountDetailBean> amountDetails,
			Map<Month, BigDecimal> amountLimitedMontyly, int year, Long currencyId) {
		IFormView view = getView();
		IDataModel model = getModel();
		// Without monthly limits nothing is built: the labels, the stored total and the rows are
		// all left untouched.
		if (amountLimitedMontyly == null || amountLimitedMontyly.isEmpty())
			return;

		// Sums the reimburse amount of every detail; an empty list gives zero.
		BigDecimal totalUsedAmount = amountDetails.stream().map(detail -> detail.getReimburseAmount())
				.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		
		Label labelControl = (Label) view.getControl("summaryname");
		
		labelControl.setText(String.format(ResManager.loadKDString("%d全年已用额度", "ErReimCtlUseDetailMobPlugin_1", "fi-er-report", new Object[0]), year));

		labelControl = (Label) view.getControl("amountshow_head");
		labelControl.setText(String.format("%s",
				AmountUtils.getFormattedAmountWithSymbol(currencyId, totalUsedAmount)));
		this.getModel().setValue("totalusedamount", totalUsedAmount);

		// The map is keyed by the Month of each detail's happened date, so months without details
		// have no key.
		Map<Month, List<ReimburseAmountDetailBean>> amountDetailByMonth = amountDetails.stream()
				.collect(Collectors.groupingBy(k -> k.getHappenedDate().getMonth()));

		// Creates all twelve rows at once; returned index i - 1 belongs to month i, so January
		// uses indexs[0].
		int[] indexs = model.batchCreateNewEntryRow("usedsummaryentry", 12);
		
		for (int i = 1; i <= 12; i++) {
			int rowIndex = indexs[i - 1];
			Month month = Month.of(i);
			// Months missing from the limit map show a zero limit; for example, 30 used with no
			// entry displays as 30/0, each amount formatted with the currency symbol.
			BigDecimal amountLimit = amountLimitedMontyly.getOrDefault(month, BigDecimal.ZERO);
			BigDecimal usedAmountMonth = BigDecimal.ZERO;
			if (amountDetailByMonth.get(month) != null) {
				usedAmountMonth = amountDetailByMonth.get(month).stream().map(bean -> bean.getReimburseAmount())
						.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			}
			model.setValue("monthname", String.format("%1$s%2$s", i, ResManager.loadKDString("月", "ErReimCtlUseDetailMobPlugin_2", "fi-er-report", new Object[0])),rowIndex);
			model.setValue("amountshow",String.format("%s/%s",
					AmountUtils.getFormattedAmountWithSymbol(currencyId, usedAmountMonth),
					AmountUtils.getFormattedAmountWithSymbol(currencyId, amountLimit)),rowIndex);
			// These values drive the row click listener: it checks usedamount to decide whether to
			// open the list and uses month to choose which month.
			model.setValue("usedamount",usedAmountMonth,rowIndex);
			model.setValue("month", i,rowIndex);
		}
	}

	@Override
	protected void buildUseSummaryByYearControl(List<ReimburseAmountDetailBean> amountDetails,
			BigDecimal totalLimitedAmount, int year, Long currencyId) {
    	// Treats a missing yearly limit as zero so the header still shows used/limit.
    	if(totalLimitedAmount == null) totalLimitedAmount = BigDecimal.ZERO;
		IFormView view = getView();
		IDataModel model = getModel();
		BigDecimal totalUsedAmount = amountDetails.stream().map(detail -> detail.getReimburseAmount())
				.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		
		if(totalUsedAmount == null) totalUsedAmount = BigDecimal.ZERO;

		Label labelControl = (Label) view.getControl("summaryname");
		
		labelControl.setText(String.format(ResManager.loadKDString("%d全年已用额度", "ErReimCtlUseDetailMobPlugin_1", "fi-er-report", new Object[0]), year));

		labelControl = (Label) view.getControl("amountshow_head");
		labelControl.setText(String.format("%s/%s", AmountUtils.getFormattedAmountWithSymbol(currencyId, totalUsedAmount),
										 AmountUtils.getFormattedAmountWithSymbol(currencyId, totalLimitedAmount)));
		this.getModel().setValue("totalusedamount", totalUsedAmount);

		// With no details, the header still shows the zero total against the limit, but no rows
		// are created.
		if (amountDetails.isEmpty())
			return;

		Map<Month, List<ReimburseAmountDetailBean>> amountDetailByMonth = amountDetails.stream()
				.collect(Collectors.groupingBy(k -> k.getHappenedDate().getMonth()));

		// Creates one row per month that has at least one detail, not twelve.
		int[] indexs = model.batchCreateNewEntryRow("usedsummaryentry", amountDetailByMonth.size());
		
		// groupingBy does not promise any key order, so entries are sorted by Month enum order to
		// list January first.
		List<Map.Entry<Month, List<ReimburseAmountDetailBean>>> sortedAmountDetailByMonth = amountDetailByMonth.entrySet()
				.stream().sorted((entry1,entry2) -> entry1.getKey().compareTo(entry2.getKey())).collect(Collectors.toList());
		int i = 0;
		for (Map.Entry<Month, List<ReimburseAmountDetailBean>> pair : sortedAmountDetailByMonth) {
			BigDecimal usedAmountMonthly = pair.getValue().stream().map(detail -> detail.getReimburseAmount())
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			int rowIndex = indexs[i++];
			model.setValue("monthname",String.format("%1$s%2$s", pair.getKey().getValue(),ResManager.loadKDString("月", "ErReimCtlUseDetailMobPlugin_2", "fi-er-report", new Object[0])),rowIndex);
			// Yearly mode shows only the used amount per month, because the limit applies to the
			// whole year.
			model.setValue("amountshow",AmountUtils.getFormattedAmountWithSymbol(currencyId, usedAmountMonthly),rowIndex);
			model.setValue("usedamount",usedAmountMonthly,rowIndex);
			model.setValue("month",pair.getKey().getValue(),rowIndex);
		}
	}

}
