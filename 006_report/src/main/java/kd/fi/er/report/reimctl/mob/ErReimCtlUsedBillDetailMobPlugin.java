/*
 * Lists the bills that used a reimbursement quota, in a floating mobile form opened from the usage
 * summary page. When new data is created, genEntry rebuilds a QuotaAmountBO from the passed query
 * bean and sets its happen date period to the whole year or a single month. It then fetches
 * reimbursed bill details from the quota control mode and, for department quotas, can drop bills
 * the current user may not view. createEntity writes one card row per bill, with the summed
 * amount. Tapping a row makes openBill open that bill read-only in its mobile form, using the form
 * key, entity key and id stored on the row.
 */
package kd.fi.er.report.reimctl.mob;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.formplugin.daily.mobile.common.CommonUtilHelper;
import kd.fi.er.report.reimctl.ErAbstractReimCtlUseDetailPlugin.GroupListKey;

import org.apache.commons.lang3.StringUtils;

public class ErReimCtlUsedBillDetailMobPlugin extends AbstractFormPlugin {

	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] {});
		CardEntry cardEntry = this.getControl("usedetailentity");
		cardEntry.addRowClickListener(new RowClickEventListener() {

			@Override
			public void entryRowClick(RowClickEvent evt) {
				openBill(evt.getRow());
			}
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Fills the entry once, when the form's data is first created.
		genEntry();
	}

	private void genEntry() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Object userQueryParam = formShowParameter.getCustomParam("reimAmountQueryBean");
		// The bean arrives as a fastjson JSONObject, so it is converted back into a QuotaAmountBO.
		QuotaAmountBO quotaAmountBO = ((JSONObject) userQueryParam).toJavaObject(QuotaAmountBO.class);
		if (quotaAmountBO == null) {
			return;
		}
		Integer year = quotaAmountBO.getHappenYear();
		// The default period is the whole happen year, from January 1 to December 31.
		LocalDate startDate = LocalDate.of(year, 1, 1);
		LocalDate endDate = LocalDate.of(year, 12, 31);

		Integer month = (Integer)formShowParameter.getCustomParam("reimAmountQueryMonth");
		// A month from 1 to 12 narrows the period; for example, month 2 runs from the first to the
		// last day of February, and lastDayOfMonth accounts for leap years. A null or out-of-range
		// month keeps the whole year.
		if(month != null && month >= 1 && month <= 12) {
			startDate = LocalDate.of(year, month, 1);
			endDate = startDate.with(TemporalAdjusters.lastDayOfMonth());
		}

		quotaAmountBO.setHappenDatePeriod(new LocalDate[] { startDate, endDate });
		Long currencyId = quotaAmountBO.getCurrencyId();

		// The factory picks the control mode from the BO, and that mode returns detail beans; one
		// bill can appear in several beans.
		QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(quotaAmountBO);
		List<ReimburseAmountDetailBean> reimedDetails = quotaCtrlMode.getReimbursedBills(quotaAmountBO);
		Boolean isDeptAmount = (Boolean) formShowParameter.getCustomParam("isDeptAmount");
		if (isDeptAmount) {
			// Bills are filtered only in a full app, and only when the current user is not an
			// admin of the quota's department.
			boolean isNeedFilter = CommonServiceHelper.isFullApp(getView().getFormShowParameter().getAppId())
					&& !CommonUtilHelper.isDeptAdmin(quotaAmountBO.getUserOrDeptId(),
							Long.valueOf(RequestContext.getOrCreate().getUserId()));
			Map<String, QFilter> specialDataPermissionFilters = Maps.newHashMapWithExpectedSize(reimedDetails.size());
			if (isNeedFilter) {
				Set<String> entityKeys = reimedDetails.stream().map(ReimburseAmountDetailBean::getMetaKey)
						.collect(Collectors.toSet());
				for (String entityKey : entityKeys) {
					QFilter specialDataPermissionFilter = null;
					// Trip and daily reimbursement bills get their "view" filter from the platform
					// utility, with app numbers "tra" and "exp"; any other entity key uses the
					// helper's filter.
					if (entityKey.equals("er_tripreimbursebill")) {
						specialDataPermissionFilter = PermissionFilterUtil.getSpecialDataPermissionFilter("tra",
								entityKey, "view", this.getView().getService(ITimeService.class),
								this.getView().getService(IUserService.class));
					} else if (entityKey.equals("er_dailyreimbursebill")) {
						specialDataPermissionFilter = PermissionFilterUtil.getSpecialDataPermissionFilter("exp",
								entityKey, "view", this.getView().getService(ITimeService.class),
								this.getView().getService(IUserService.class));
					} else {
						specialDataPermissionFilter = CommonUtilHelper.getSpecialDataPermissionFilter(getView(),
								entityKey);
					}
					specialDataPermissionFilters.put(entityKey, specialDataPermissionFilter);
				}
				// A detail is kept when its entity has no filter; otherwise it stays only if the
				// bill's id still matches under the filter. This runs one exists query per detail.
				reimedDetails = reimedDetails.stream().filter(detail -> {
					QFilter speicalDataPermQFilter = specialDataPermissionFilters.get(detail.getMetaKey());
					if (speicalDataPermQFilter == null) {
						return true;
					} else {
						return QueryServiceHelper.exists(detail.getMetaKey(),
								new QFilter[] { speicalDataPermQFilter,
										QFilter.of("id=?", new Object[] { detail.getBillId() }) });
					}
				}).collect(Collectors.toList());
			}
		}

		createEntity(reimedDetails, currencyId);

	}

	private void createEntity(List<ReimburseAmountDetailBean> amountDetails, Long currencyId) {
		if (amountDetails.isEmpty())
			return;
		// Beans with an equal GroupListKey, built from meta key, bill name, bill id and bill
		// number, collapse into one row whose amounts are summed.
		Map<GroupListKey, List<ReimburseAmountDetailBean>> groupedLists = amountDetails.stream()
				.collect(Collectors.groupingBy(k -> {
					GroupListKey gKey = new GroupListKey(k.getMetaKey(), k.getBillName(), k.getBillId(), k.getBillno());
					gKey.setMobFormKey(k.getMobFormKey());
					return gKey;
				}));

		IDataModel model = this.getView().getModel();
		int[] indexs = model.batchCreateNewEntryRow("usedetailentity", groupedLists.size());
		int i = 0;
		// Row order follows the map's iteration order, so bills are not sorted.
		for (Map.Entry<GroupListKey, List<ReimburseAmountDetailBean>> pair : groupedLists.entrySet()) {
			GroupListKey groupKey = pair.getKey();
			List<ReimburseAmountDetailBean> value = pair.getValue();
			int index = indexs[i++];
			model.setValue("billname", groupKey.getBillName(), index);
			model.setValue("metakey", groupKey.getMetaKey(), index);
			model.setValue("billno", groupKey.getBillno(), index);
			model.setValue("billid", groupKey.getBillId(), index);
			// Every row carries the same currency, taken from the query bean.
			model.setValue("currencyid", currencyId, index);
			model.setValue("mobformkey", groupKey.getMobFormKey(), index);
			BigDecimal usedAmount = value.stream().map(bean -> bean.getReimburseAmount()).reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
			model.setValue("usedamount", usedAmount, index);
		}
	}

	private void openBill(int rowIndex) {
		IDataModel model = this.getView().getModel();
		// "mobformkey" holds the mobile form to open, while "metakey" holds the bill's entity key
		// and is only used to detect trip bills.
		String metaKey = (String)model.getValue("mobformkey",rowIndex);
		String entityId = (String)model.getValue("metakey", rowIndex);
		Long billId = (Long)model.getValue("billid", rowIndex);
		
		// Rows without a mobile form key do nothing when tapped.
		if(StringUtils.isNotBlank(metaKey)) {
			if (StringUtils.equals("er_tripreimbursebill", entityId)) {
				DynamicObject bill = QueryServiceHelper.queryOne("er_tripreimbursebill", "billkind", new QFilter[] {new QFilter("id","=",billId)});
		        // Trip bills whose billkind is "1" open in the "er_tripreim_grid_mb" form instead
		        // of the stored form key.
		        if(bill != null && StringUtils.equals(bill.getString("billkind"), "1")) {
		        	metaKey = "er_tripreim_grid_mb";
		        }
			}
			BillShowParameter showParameter = new MobileBillShowParameter();
			showParameter.setFormId(metaKey);
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			showParameter.setStatus(OperationStatus.VIEW);
			// Opens the bill floating and read-only, keyed by the bill id stored on the row.
			showParameter.setPkId(billId);
			this.getView().showForm(showParameter);
		}
	}

}
