package kd.fi.er.formplugin.mobile;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Choosing the trip request a travel booking is made for: the current user's approved trip
 * requests whose trips are not over yet.
 */
public class TripReqSelectPlugin extends AbstractMobFormPlugin {

    /** 行程交通工具：汽车 */
    private static final String VEHICLE_CAR = "3";

    /**
     * Requests are returned whatever vehicles their trips use.
     */
    public static List<Map<String, Object>> getData(String supplierNumber) {
        return getData(supplierNumber, false);
    }

    /**
     * @param supplierNumber the travel supplier the booking goes to; none when it is not enabled
     * @param isCar          only requests with a trip by car
     * @return one map per request: id, billno, description, from, to, startdate, enddate
     */
    public static List<Map<String, Object>> getData(String supplierNumber, boolean isCar) {
        // No supplier, or one that is not enabled, gives an empty unmodifiable list, so callers
        // must not add to it.
        if (supplierNumber == null || !TripCommonUtil.isEnbleServer(supplierNumber)) {
            return Collections.emptyList();
        }
        // approved: E, or G for the loan requests
        QFilter statusFilter = QFilter.of("isloan='0' and billstatus='E'").or(QFilter.of("isloan='1' and billstatus='G'"));
        QFilter applierFilter = new QFilter("applier", "=", CommonServiceHelper.getCurrentUserID());
        // Only requests whose first trip ends today or later; one that ended yesterday is left
        // out.
        QFilter dateFilter = new QFilter("rfirstenddate", ">=", ErCommonUtils.getDateFromLocalDate(LocalDate.now()));
        DynamicObject[] reqBills = BusinessDataServiceHelper.load("er_tripreqbill",
                "id,billno,description,rfrom,rfirstto,rstartdate,rfirstenddate,tripentry.vehicles",
                new QFilter[]{statusFilter, applierFilter, dateFilter});
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        List<Map<String, Object>> bills = new ArrayList<>(reqBills.length);
        for (DynamicObject reqBill : reqBills) {
            // With isCar a request needs at least one trip whose vehicles contains "3"; vehicles
            // can hold several codes, hence contains instead of equals.
            if (isCar && reqBill.getDynamicObjectCollection("tripentry").stream()
                    .noneMatch(trip -> trip.getString("vehicles") != null && trip.getString("vehicles").contains(VEHICLE_CAR))) {
                continue;
            }
            // Room for the seven keys below.
            Map<String, Object> bill = new HashMap<>(8);
            bill.put("id", reqBill.getPkValue());
            bill.put("billno", reqBill.getString("billno"));
            bill.put("description", reqBill.getString("description"));
            bill.put("from", reqBill.getString("rfrom"));
            bill.put("to", reqBill.getString("rfirstto"));
            // The start date may be empty and is passed on as null; the end date cannot be empty
            // here, because the date filter needs a value to match.
            bill.put("startdate", reqBill.getDate("rstartdate") == null ? null : format.format(reqBill.getDate("rstartdate")));
            bill.put("enddate", format.format(reqBill.getDate("rfirstenddate")));
            bills.add(bill);
        }
        return bills;
    }
}
