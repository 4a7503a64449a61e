/*
 * Builds a settlement header for one product type from a bill's header JSON. A bill is split by
 * product type, so this runs once per type with the same headJson.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.checking;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Date;

import kd.fi.er.business.trip.model.CheckingBillHeaderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 差旅壹号结算单头转换：一张账单按产品类型拆为多张结算单，结算单号与明细批次号一致：账单号-产品类型
 */
public class TTripCheckingHeaderConvert {

    private static final String SPLIT_SIGN = "-";

    public static CheckingBillHeaderModel convert(String productType, JSONObject headJson) {
        CheckingBillHeaderModel headerModel = new CheckingBillHeaderModel();
        headerModel.setServer(Supplier.CHAILVYIHAO.name());
        // Example: billNo "B001" and productType "PLANE" give "B001-PLANE".
        headerModel.setBillNo(headJson.getString("billNo") + SPLIT_SIGN + productType);
        headerModel.setBillstatusname("1");
        // 账期 yyyy-MM：账期首日至月末
        Date periodStart = TripCommonUtil.convertToDate(headJson.getString("billPeriod"));
        // A missing or unparseable period leaves both period dates unset.
        if (periodStart != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(periodStart);
            // Moves to the last day of the same month, so a February period in a leap year ends on
            // day 29. The time of day stays that of periodStart.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            headerModel.setPeriodStartDate(periodStart);
            headerModel.setPeriodEndDate(calendar.getTime());
        }
        return headerModel;
    }
}
