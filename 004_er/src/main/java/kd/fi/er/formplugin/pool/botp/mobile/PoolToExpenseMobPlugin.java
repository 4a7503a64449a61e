/*
 * Mobile bill plugin for trip expense bills. After a push from the expense list card page it fills
 * each trip entry with an exchange rate and, for entries fed from pooled records, with dates, a
 * day count, detail exchange rates and a vehicle code string taken from the detail rows. When the
 * user edits a trip or detail currency, it refreshes that row's exchange rate and quote type. The
 * page-cache flag "isNotFirst" keeps the push handling to the first bind of the page.
 */
package kd.fi.er.formplugin.pool.botp.mobile;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.model.ChangeField;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class PoolToExpenseMobPlugin extends AbstractMobBillPlugIn {

	// 5:住宿，6:其他
	private static final String OTHER_TRIP_ITEM = "6";
	/**
	 * Matched against the expense item attribute to choose which detail row supplies the trip
	 * check-in date.
	 */
	private static final String STAY_TRIP_ITEM = "5";

	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData changeValue = e.getChangeSet()[0];
        int rowIndex = changeValue.getRowIndex();
        int parentIndex = changeValue.getParentRowIndex();
        Object propValue = changeValue.getNewValue();
        IDataModel model = this.getModel();
        Map<String, Object> currentExchRateMap;
        String quoteType;
        BigDecimal exchRate;
        String expenseQuoteType;
        BigDecimal expenseExchRate;
        switch (key) {
            case "tripcurrency":
                // A cleared currency is put back to its old value before the rate lookup, so the
                // row is not left without a currency.
                if (propValue == null) {
                    propValue = propValue == null ? changeValue.getOldValue() : propValue;
                    this.getModel().setValue("tripcurrency",propValue,rowIndex,parentIndex);
                }
                currentExchRateMap = AmountChangeUtil.getCurrentEntryExchangeRate(
                        ErCommonUtils.getPk(propValue), model);
                // With no rate found, the row gets quote type "0" and rate 1.
                quoteType = (String)ObjectUtils.defaultIfNull(currentExchRateMap.get("quoteType"), "0");
                exchRate = (BigDecimal)ObjectUtils.defaultIfNull(currentExchRateMap.get("exchangeRate"), BigDecimal.ONE);
                // The quote type field is written only when this bill's model defines it, while
                // the exchange rate is written in every case.
                if (model.getProperty("tripquotetype") != null) {
                    model.setValue("tripquotetype", quoteType, rowIndex, parentIndex);
                }
                model.setValue("tripexchangerate", exchRate, rowIndex, parentIndex);
                break;
            case "entrycurrency":
                // Same handling as the trip currency, applied to the detail-level currency, quote
                // type and rate fields.
                if (propValue == null) {
                    propValue = propValue == null ? changeValue.getOldValue() : propValue;
                    this.getModel().setValue("entrycurrency",propValue,rowIndex,parentIndex);
                }
                currentExchRateMap = AmountChangeUtil.getCurrentEntryExchangeRate(
                        ErCommonUtils.getPk(propValue), model);
                expenseQuoteType = (String)ObjectUtils.defaultIfNull(currentExchRateMap.get("quoteType"), "0");
                expenseExchRate = (BigDecimal)ObjectUtils.defaultIfNull(currentExchRateMap.get("exchangeRate"), BigDecimal.ONE);
                if (model.getProperty("detailquotetype") != null) {
                    model.setValue("detailquotetype", expenseQuoteType, rowIndex, parentIndex);
                }
                model.setValue("exchangerate", expenseExchRate, rowIndex, parentIndex);
                break;
            default:
                break;
        }

    }

	@Override
	public void afterBindData(EventObject e) {
		IDataModel model = getView().getModel();
		String isNotFirst = getPageCache().get("isNotFirst");

		Object company = getModel().getValue("company");
		Object costCompany = getModel().getValue("costcompany");
		Long currency = ErCommonUtils.getPk(getModel().getValue("currency"));
		String sourceFormId = CommonServiceHelper.getParentViewFormId(getView());
		// Runs only for a pushed bill whose parent view is the expense list card page, and only on
		// the first bind, since the flag is stored at the end of this block.
		if (getModel().getDataEntity().getDataEntityState().isPushChanged()
				&& StringUtils.equals(sourceFormId, "er_expense_list_card_mb") && StringUtils.isBlank(isNotFirst)) {
			getView().setVisible(Boolean.FALSE, new String[] { "next" });

			DynamicObjectCollection tripentryCollection = model.getEntryEntity("tripentry");

			for (int i = 0; i < tripentryCollection.size(); i++) {
				DynamicObject tripEntry = tripentryCollection.get(i);
				Long tripCurrency = ErCommonUtils.getPk(tripEntry.getDynamicObject("tripcurrency"));
				// Trip rate converts the trip currency to the header currency, looked up from
				// system parameters with the company and cost company.
				Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper
						.getExchangeRateFromSysParams(company, costCompany, tripCurrency, currency, model);
				model.setValue("tripexchangerate", exchangeRateAndQuoteType.get("exchangeRate"), i);
				model.setValue("tripquotetype", exchangeRateAndQuoteType.get("quoteType"), i);

				DynamicObjectCollection entryentity = tripEntry.getDynamicObjectCollection("entryentity");

				// Entries with no detail rows, or with none carrying a source bill id above 0,
				// keep only the trip rate set above.
				if (!entryentity.isEmpty()) {
					//看这行明细是否来源于费用池
					boolean isPool = entryentity.stream().anyMatch(v -> v.getLong("wbsrcbillid")>0);
					//如果来源不是费用池,则不进行行程时间和车辆等携带
					if (!isPool)
						continue;

					// Sorts details by trip2startdate ascending, with undated rows placed after
					// dated ones, so the forward and backward scans below follow trip order.
					entryentity.sort((u, v) -> {
						Date uCreateTime = u.getDate("trip2startdate");

						Date vCreateTime = v.getDate("trip2startdate");
						if (uCreateTime != null && vCreateTime != null)
							return uCreateTime.compareTo(vCreateTime);
						else if (uCreateTime == null && vCreateTime != null)
							return 1;
						else if (uCreateTime != null && vCreateTime == null)
							return -1;
						else if (uCreateTime ==null && vCreateTime ==null)
							return -1;
						else if (uCreateTime ==null &&  vCreateTime !=null)
							return 1;
						else if (uCreateTime!=null && vCreateTime ==null)
							return -1;
						else
							return uCreateTime.compareTo(vCreateTime);

					});

					// Check-in starts as the first non-null checkindate in sorted order, and the
					// first row whose expense item has the stay attribute replaces it and ends the
					// scan. For example, row 0 (not stay, check-in on the 1st) then row 1 (stay,
					// check-in on the 3rd) gives the 3rd.
					Date checkindate = null;
					for (int j = 0; j < entryentity.size(); j++) {
						DynamicObject tripItem = entryentity.get(j);
						if (checkindate == null) {
							checkindate = tripItem.getDate("checkindate");
						}

						Long srcbillId = tripItem.getLong("wbsrcbillid");
						DynamicObject expenseItem = tripItem.getDynamicObject("expenseitem");
						if (srcbillId > 0 && expenseItem == null) {

						}else {
							String attribute = expenseItem.getString("attribute");
							if(StringUtils.equals(STAY_TRIP_ITEM, attribute)){
								checkindate = tripItem.getDate("checkindate");

								break;
							}
						}
					}

					// Scanning from the last sorted row backwards, the first non-null checkoutdate
					// becomes the trip end date.
					Date checkoutdate = null;
					for (int j = entryentity.size() - 1; j >= 0; j--) {

						DynamicObject tripItem = entryentity.get(j);
						if (checkoutdate == null) {

							checkoutdate = tripItem.getDate("checkoutdate");
						}

						Long srcbillId = tripItem.getLong("wbsrcbillid");
						DynamicObject expenseItem = tripItem.getDynamicObject("expenseitem");
						if (srcbillId > 0 && expenseItem == null) {

						}
					}

					// Start and end dates are overwritten only when a value was found, otherwise
					// the pushed dates stay.
					if (checkindate != null) {

						model.setValue("startdate", checkindate, i);
					}
					if (checkoutdate != null) {
						model.setValue("enddate", checkoutdate, i);
					}

					Date startdate = tripEntry.getDate("startdate");
					Date enddate = tripEntry.getDate("enddate");
					// Day count is the whole days between the entry's start and end dates, or 0
					// when either is missing.
					int betweenDay = getBetweenDays(startdate, enddate);
					model.setValue("tripday", betweenDay, i);

					BigDecimal expenseamount = new BigDecimal(0);
					StringBuilder sb = new StringBuilder(",");
					Set<String> vehiclesSet = new HashSet<>();
					for (int k = 0; k < entryentity.size(); k++) {
						DynamicObject entity = entryentity.get(k);
						 // Detail rates convert each detail currency to the trip currency rather
						 // than the header currency, and are written at detail row k under trip
						 // row i.
						 Long entryCurrency = ErCommonUtils.getPk(entity.getDynamicObject("entrycurrency"));
                        Map<String, Object> exchangeRateAndQuoteTypeEntry = CommonServiceHelper
                                .getExchangeRateFromSysParams(company, costCompany, entryCurrency, tripCurrency, model);
                        model.setValue("exchangerate", exchangeRateAndQuoteTypeEntry.get("exchangeRate"), k, i);
                        model.setValue("detailquotetype", exchangeRateAndQuoteTypeEntry.get("quoteType"), k, i);

						String attribute = entity.getString("expenseitem.attribute");

						Object mulseatgrade = ObjectUtils.clone(entity.get("mulseatgrade"));
						// Maps the detail's expense item attribute to a vehicle code, and any
						// unlisted attribute adds "5".
						if ("2".equals(attribute)) {
							vehiclesSet.add("1");
						} else if ("7".equals(attribute)) {
							vehiclesSet.add("4");
						} else if ("4".equals(attribute)) {
							vehiclesSet.add("2");
						} else if ("3".equals(attribute)) {
							vehiclesSet.add("3");
						} else {
							vehiclesSet.add("5");
						}

						model.setValue("mulseatgrade", mulseatgrade, k, i);

						// Runs after the detail rate is set, so the recalculated amounts use the
						// new rate.
						AmountChangeUtil.updateInOutAmount(model, k, i, ChangeField.All);
					}

					// "5" is kept only when it is the sole code, so {"1","5"} becomes {"1"} while
					// {"5"} stays.
					if (vehiclesSet.size() > 1) {
						vehiclesSet.remove("5");
					}
					for (String key : vehiclesSet) {

						sb.append(key).append(",");
					}
					// The string starts and ends with a comma, for example ",1,3,", and code order
					// follows HashSet iteration.
					model.setValue("vehicles", sb, i);

				}

			}

			getPageCache().put("isNotFirst", "isNotFirst");

		}
	}

	/**
	 * 计算两个日期时间相差的天数，任一日期为空时返回0
	 *
	 * @return 相差天数
	 */
	private int getBetweenDays(Date date1, Date date2) {
		// Truncates the millisecond difference to whole days, so 1st 10:00 to 3rd 09:00 (47 hours)
		// gives 1, and an end before the start gives a negative count.
		Calendar cal = Calendar.getInstance();
		if (null == date1 || null == date2) {
			return 0;
		}
		cal.setTime(date1);
		long time1 = cal.getTimeInMillis();
		cal.setTime(date2);
		long time2 = cal.getTimeInMillis();
		long between_days = (time2 - time1) / (1000 * 3600 * 24);
		return Integer.parseInt(String.valueOf(between_days));// 毫秒差转换为天数
	}

}
