/*
 * Reworks the trip entries of a reimbursement bill right after it is pushed down from an expense
 * record bill. It acts only when the bill is in push-changed state and the parent view's form is
 * er_expense_recordbill. For each trip row whose details include one from a source bill, it sorts
 * the details by start date, sets exchange rates for the row and its details, takes start and end
 * dates from hotel check-in and check-out, counts trip days, collects vehicle codes from the
 * details' expense item attributes and initialises detail amounts. The bill total is recalculated
 * once after all rows.
 */
package kd.fi.er.formplugin.pool;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.model.ChangeField;

import org.apache.commons.lang3.StringUtils;

/**
 * 由费用记录单下推报销单后，整理出差分录的日期、汇率、交通工具和金额
 */
public class PoolToExpenseBillPlugin extends AbstractBillPlugIn {
    private static final Log logger = LogFactory.getLog(PoolToExpenseBillPlugin.class);

    private static final String OTHER_TRIP_ITEM = "6";
    private static final String STAY_TRIP_ITEM = "5";

    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getView().getModel();
        String sourceFormId = CommonServiceHelper.getParentViewFormId(this.getView());

        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Without a push change, or with any other parent form, the method returns before touching
        // any entry.
        if (!dataEntity.getDataEntityState().isPushChanged()
                || !StringUtils.equals(sourceFormId, "er_expense_recordbill")) {
            return;
        }

        DynamicObjectCollection tripentryCollection = model.getEntryEntity("tripentry");

        Object company = this.getModel().getValue("company");
        Object costCompany = this.getModel().getValue("costcompany");
        Long currency = ErCommonUtils.getPk(this.getModel().getValue("currency"));
        logger.info("开始循环");
        for (int i = 0; i < tripentryCollection.size(); i++) {
            DynamicObject tripEntry = tripentryCollection.get(i);
            DynamicObjectCollection entryentity = tripEntry.getDynamicObjectCollection("entryentity");
            if (entryentity.isEmpty()) {
                continue;
            }

            //判断是否有来源单据的事项，没有就不再处理
            boolean isPool = entryentity.stream().anyMatch(v -> v.getLong("wbsrcbillid") > 0);
            if (!isPool) {
                continue;
            }
            // 出差分录按照出差事项开始日期升序排序
            entryentity.sort((u, v) -> {
                Date uCreateTime = u.getDate("trip2startdate");
                Date vCreateTime = v.getDate("trip2startdate");
                if (uCreateTime != null && vCreateTime != null) {
                    return uCreateTime.compareTo(vCreateTime);
                } else if (uCreateTime == null) {
                    return 1;
                } else {
                    return -1;
                }
            });

            Long tripCurrency = ErCommonUtils.getPk(tripEntry.getDynamicObject("tripcurrency"));
            // The trip row's rate converts the trip currency into the bill currency, using the
            // bill's company and cost company; the returned map supplies both the rate and its
            // quote type.
            Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany, tripCurrency, currency, model);
            model.setValue("tripexchangerate", exchangeRateAndQuoteType.get("exchangeRate"), i);
            model.setValue("tripquotetype", exchangeRateAndQuoteType.get("quoteType"), i);
            //入住时间
            Date checkindate = null;
            // Starts with the first non-null check-in date in sorted order. It then replaces it
            // with the check-in of the first detail whose expense item attribute is 5, and stops
            // there. For example, a detail with attribute 2 and no check-in followed by one with
            // attribute 5 checking in on the 3rd gives the 3rd.
            for (int j = 0; j < entryentity.size(); j++) {
                DynamicObject tripItem = entryentity.get(j);
                if (checkindate == null) {
                    checkindate = tripItem.getDate("checkindate");
                }
                Long srcBillId = tripItem.getLong("wbsrcbillid");
                DynamicObject expenseItem = tripItem.getDynamicObject("expenseitem");
                if (srcBillId <= 0 || expenseItem != null) {
                    String attribute = expenseItem == null ? null : expenseItem.getString("attribute");
                    if (StringUtils.equals(STAY_TRIP_ITEM, attribute)) {
                        checkindate = tripItem.getDate("checkindate");
                        break;
                    }
                }
            }

            //离店时间
            Date checkoutdate = null;
            // Scans from the last detail backwards, so the latest non-null check-out date in
            // sorted order is kept.
            for (int j = entryentity.size() - 1; j >= 0; j--) {
                DynamicObject tripItem = entryentity.get(j);
                if (checkoutdate == null) {
                    checkoutdate = tripItem.getDate("checkoutdate");
                }
                Long srcBillId = tripItem.getLong("wbsrcbillid");
                DynamicObject expenseItem = tripItem.getDynamicObject("expenseitem");
                if (srcBillId > 0 && expenseItem == null) {
                }
            }

            if (checkindate != null) {//存在入住日期时，覆盖开始日期
                model.setValue("startdate", checkindate, i);
            }
            if (checkoutdate != null) {//存在离店日期时，覆盖结束日期
                model.setValue("enddate", checkoutdate, i);
            }
            //出差天数
            Date startdate = tripEntry.getDate("startdate");
            Date enddate = tripEntry.getDate("enddate");
            // Trip days are whole days between start and end without counting the first day, and 0
            // when either date is missing.
            int betweenDay = getBetweenDays(startdate, enddate);
            model.setValue("tripday", betweenDay, i);
            //所使用的交通工具 初始化为空
            StringBuilder sb = new StringBuilder(",");
            // A set is used so that several details with the same attribute add their code only
            // once.
            Set<String> vehiclesSet = new HashSet<>();
            for (int k = 0; k < entryentity.size(); k++) {
                DynamicObject entity = entryentity.get(k);
                Long entryCurrency = ErCommonUtils.getPk(entity.getDynamicObject("entrycurrency"));
                // Each detail's rate converts its entry currency into the trip currency and is
                // written at detail row k of trip row i.
                exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany, entryCurrency, tripCurrency, model);
                model.setValue("exchangerate", exchangeRateAndQuoteType.get("exchangeRate"), k, i);
                model.setValue("detailquotetype", exchangeRateAndQuoteType.get("quoteType"), k, i);

                String attribute = entity.getString("expenseitem.attribute");
                // Attributes 2, 7, 4 and 3 map to vehicle codes 1, 4, 2 and 3; every other
                // attribute, including a missing expense item, maps to 5.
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

                //初始化金额
                AmountChangeUtil.updateInOutAmount(model, k, i, ChangeField.All);
            }

            //设置使用的交通工具
            if (vehiclesSet.size() > 1) {
                vehiclesSet.remove("5");
            }
            for (String vehicle : vehiclesSet) {
                sb.append(vehicle).append(",");
            }

            model.setValue("vehicles", sb, i);
        }
        logger.info("结束循环");
        //总金额
        AmountChangeUtil.recalcReimburseAmountField(this.getView(), this.getModel(), true);

    }

    //获取两个日期之间有多少天
    private int getBetweenDays(Date date1, Date date2) {
        // Divides the millisecond difference by 86,400,000 and truncates toward zero, so 1st 00:00
        // to 3rd 00:00 gives 2 and 1st 00:00 to 3rd 12:00 also gives 2. An end before the start
        // gives a negative count.
        Calendar cal = Calendar.getInstance();
        if (null != date1 && null != date2) {
            //invoke getTimeInMillis to get milliseconds from 1970-1-1
            cal.setTime(date1);
            long time1 = cal.getTimeInMillis();
            cal.setTime(date2);
            long time2 = cal.getTimeInMillis();

            long between_days = (time2 - time1) / (1000 * 3600 * 24);
            return Integer.parseInt(String.valueOf(between_days));
        }
        return 0;
    }

}
