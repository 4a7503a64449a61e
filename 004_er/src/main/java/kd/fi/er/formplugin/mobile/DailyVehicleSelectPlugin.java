package kd.fi.er.formplugin.mobile;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Choosing the vehicle application a car booking is made for: the current user's approved daily
 * vehicle bills of the car type whose use period is not over yet.
 */
public class DailyVehicleSelectPlugin extends AbstractMobFormPlugin {

    /**
     * @param cartype        the vehicle type of the bills (daily or half-day rental)
     * @param supplierNumber the travel supplier the booking goes to; none when it is not enabled
     * @return one map per bill: id, billno, description, from, to, startdate, enddate
     */
    public static List<Map<String, Object>> getData(String cartype, String supplierNumber) {
        // With no supplier, or a supplier that is not enabled, an empty immutable list is
        // returned.
        if (supplierNumber == null || !TripCommonUtil.isEnbleServer(supplierNumber)) {
            return Collections.emptyList();
        }
        // Only the current user's bills in status E of the given car type qualify. Because enddate
        // is compared with today's date, bills ending today are still listed.
        QFilter[] filters = {new QFilter("billstatus", "=", "E"),
                new QFilter("applier", "=", CommonServiceHelper.getCurrentUserID()),
                new QFilter("vehicletype", "=", cartype),
                new QFilter("enddate", ">=", ErCommonUtils.getDateFromLocalDate(LocalDate.now()))};
        DynamicObjectCollection vehicleBills = QueryServiceHelper.query("er_dailyvehiclebill",
                "id,billno,description,from,to,startdate,enddate", filters);
        // The formatter is created per call and is not shared, since SimpleDateFormat is not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        List<Map<String, Object>> bills = new ArrayList<>(vehicleBills.size());
        for (DynamicObject vehicleBill : vehicleBills) {
            Map<String, Object> bill = new HashMap<>(8);
            bill.put("id", vehicleBill.get("id"));
            bill.put("billno", vehicleBill.getString("billno"));
            bill.put("description", vehicleBill.getString("description"));
            bill.put("from", vehicleBill.getString("from"));
            bill.put("to", vehicleBill.getString("to"));
            Date start = vehicleBill.getDate("startdate");
            // A missing start date is returned as null. The end date is formatted directly because
            // the enddate filter only matches bills that have one.
            bill.put("startdate", start == null ? null : format.format(start));
            bill.put("enddate", format.format(vehicleBill.getDate("enddate")));
            bills.add(bill);
        }
        return bills;
    }
}
