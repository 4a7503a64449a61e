/*
 * Finds travel orders (plane, hotel, vehicle and train) that are past the overdue days configured
 * in er_overtime_setting, either for reminders or for automatic submission, and turns them into
 * auto-submit entries. The public getters build a QFilter array for each order type and pass them
 * to getAllOvertimeOrderBill. That method loads the four order types and walks every enabled
 * setting. For each setting it keeps orders whose server equals the setting's isp, drops orders
 * with an unusable happenddate, and keeps those overdue by more than the configured days.
 * buildAutoSubmit makes one entry per order, looks up the travel request and any reimbursement
 * bill by SQL, and fills in their ids or marks the request as missing. autoSubmit then submits the
 * entries and logs the result.
 */
package kd.fi.er.business.trip.overtime;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.model.AbstractOrderModel;

/**
 * 商旅订单超期提醒与自动提交辅助类
 */
public class TripOrderBillOvertimeHelper {
    /**
     * Passed as the algo key to DB.queryDataSet in buildAutoSubmit.
     */
    private static final String ALGO_KEY = "kd.fi.er.business.trip.overtime.TripOrderBillOvertimeHelper";
    private static Log logger = LogFactory.getLog(TripOrderBillOvertimeHelper.class);

    /**
     * 获取所有已经超期的订单数据：包括提醒和自动提交超期
     *
     * @param remind 是获取提醒超期，还是需要获取自动提交超期
     * @return
     */
    private List<DynamicObject> getAllOvertimeOrderBill(boolean remind, Map<String, Object> filtersMap) {
        // The remind flag chooses both the on/off column of the setting and its day-threshold
        // column; remind=true reads remind and remindday, false reads submit and submitday.
        String onOffField;
        String overdueDayField;
        String actionDesc;
        if (remind) {
            onOffField = "remind";
            overdueDayField = "remindday";
            actionDesc = ResManager.loadKDString("查询超期提醒订单", "TripOrderBillOvertimeHelper_0", "fi-er-business");
        } else {
            onOffField = "submit";
            overdueDayField = "submitday";
            actionDesc = ResManager.loadKDString("查询超期提交订单", "TripOrderBillOvertimeHelper_1", "fi-er-business");
        }

        //预订人、服务商、发生日期、金额、出差申请单号、订单编号
        String fields = "sourcebookedid,server,happenddate,totalamount,oabillnum,ordernum";

        // 按传入的过滤条件查询各类订单
        QFilter[] planeOrderBillsFilters = (QFilter[]) filtersMap.get("planeOrderBillsFilters");
        QFilter[] hotelOrderBillsFilters = (QFilter[]) filtersMap.get("hotelOrderBillsFilters");
        QFilter[] vehicleOrderBillsFilters = (QFilter[]) filtersMap.get("vehicleOrderBillsFilters");
        QFilter[] trainOrderBillsFilters = (QFilter[]) filtersMap.get("trainOrderBillsFilters");

        DynamicObject[] planeOrderBills = QueryServiceHelper.query("er_planebill", fields, planeOrderBillsFilters).toArray(new DynamicObject[0]);
        DynamicObject[] hotelOrderBills = QueryServiceHelper.query("er_hotelbill", fields, hotelOrderBillsFilters).toArray(new DynamicObject[0]);
        DynamicObject[] vehicleOrderBills = QueryServiceHelper.query("er_vehiclebill", fields, vehicleOrderBillsFilters).toArray(new DynamicObject[0]);
        DynamicObject[] trainOrderBills = QueryServiceHelper.query("er_trainbill", fields, trainOrderBillsFilters).toArray(new DynamicObject[0]);
        // The keys are the servicetype values a setting may hold. A setting with any other
        // servicetype gets null here, Stream.of on that null array throws, and the catch below
        // then returns an empty list for the whole call.
        Map<String, DynamicObject[]> type_orders = new HashMap<>();
        type_orders.put(AbstractOrderModel.OperationType.A.getKey(), hotelOrderBills);
        type_orders.put(AbstractOrderModel.OperationType.B.getKey(), planeOrderBills);
        type_orders.put(AbstractOrderModel.OperationType.C.getKey(), vehicleOrderBills);
        type_orders.put(AbstractOrderModel.OperationType.F.getKey(), trainOrderBills);

        // 获取超期设置信息
        QFilter[] filters = {
                new QFilter(onOffField, "=", true)
        };
        // The same variable is reused: it now lists the setting columns, including the threshold
        // column chosen above.
        fields = "isp,servicetype," + overdueDayField;
        List<DynamicObject> orderBillToDoAction = new ArrayList<>();
        String ordernums = "";
        try {
            DynamicObject[] settings = QueryServiceHelper.query("er_overtime_setting", fields, filters).toArray(new DynamicObject[0]);
            // Each setting filters its type's orders on its own. An order that matches two enabled
            // settings with the same isp and service type is added once for each.
            for (DynamicObject setting : settings) {
                DynamicObject[] orderBills = type_orders.get(setting.getString("servicetype"));

                List<DynamicObject> needToDoAction = Stream.of(orderBills)
                        .filter(v -> match(v, setting))
                        .collect(Collectors.toList());

                List<String> orderNum_ofInvalidDate = new ArrayList<>();
                // Walking backwards lets remove(i) drop an element without shifting the items
                // still to be visited.
                for (int i = needToDoAction.size() - 1; i >= 0; i--) {
                    boolean invalid = false;
                    DynamicObject orderBill = needToDoAction.get(i);
                    Object happenddate = orderBill.get("happenddate");
                    // A null or blank happenddate, or one that getDate cannot read, counts as
                    // invalid; such orders are logged by order number and excluded.
                    if (happenddate == null || happenddate.toString().trim().equals("")) {
                        invalid = true;
                    } else {
                        try {
                            //强行调用取日期的方法，以检测错误输入的脏数据
                            OvertimeUtil.stripTime(orderBill.getDate("happenddate")).getTime();
                        } catch (Exception ex) {
                            invalid = true;
                        }
                    }
                    if (invalid) {
                        orderNum_ofInvalidDate.add(orderBill.getString("ordernum"));
                        needToDoAction.remove(i);
                    }
                }

                if (orderNum_ofInvalidDate.size() > 0) {
                    String errfmt = ResManager.loadKDString("【费用发生日期不合法的订单】订单号: %s", "TripOrderBillOvertimeHelper_2", "fi-er-business");
                    logger.info(String.format(errfmt, "'" + OvertimeUtil.join(orderNum_ofInvalidDate, "','") + "'"));
                }

                // The threshold check runs only after invalid dates are removed, because
                // checkNeedToDoAction reads happenddate with no guard.
                needToDoAction = needToDoAction.stream()
                        .filter(v -> checkNeedToDoAction(v, setting, overdueDayField)).collect(Collectors.toList());

                orderBillToDoAction.addAll(needToDoAction);
            }
            ordernums = orderBillToDoAction.stream()
                    .map(v -> v.getString("ordernum"))
                    .collect(Collectors.joining(","));
        } catch (Exception ex) {
            StackTraceElement[] stackTrace = ex.getStackTrace();
            String stackTraceStr = Stream.of(stackTrace).map(v -> v.toString()).collect(Collectors.joining(OvertimeUtil.CR));
            logger.info("跟踪一个被吃掉的异常" + OvertimeUtil.CR + stackTraceStr + ",exmsg:" + ex.getMessage());
            return new ArrayList<>();
        }

        String fmt = ResManager.loadKDString("【%1$s】当前日期%2$s，超期的订单号有: %3$s", "TripOrderBillOvertimeHelper_6", "fi-er-business");
        logger.info(String.format(fmt, actionDesc, new SimpleDateFormat("yyyy-MM-dd").format(new Date()), ordernums));
        return orderBillToDoAction;
    }

    /**
     * 获取已经超出提醒日期的订单数据
     *
     * @return
     */
    public List<DynamicObject> getOrderToRemind(long userId) {
        // Per-user reminder filters: not reimbursed, booked by userId, producttype not "2". Hotel
        // and vehicle orders also exclude servicefeepaytype "2", and vehicle orders are limited to
        // vehicletype "1".
        Map<String, Object> filtersMap = new HashMap<>();
        QFilter filters = new QFilter("isreimburse", "!=", true)
                .and(new QFilter("sourcebookedid", "=", userId));
        filters.and("totalamount", "!=", BigDecimal.ZERO); // 过滤掉金额为0的订单
        QFilter filterProducttype = new QFilter("producttype", "!=", "2");
        QFilter filterServicefeePaytype = new QFilter("servicefeepaytype", "!=", "2");
        filtersMap.put("planeOrderBillsFilters", new QFilter[]{filters, filterProducttype});
        filtersMap.put("trainOrderBillsFilters", new QFilter[]{filters, filterProducttype});
        filtersMap.put("hotelOrderBillsFilters", new QFilter[]{filters, filterProducttype, filterServicefeePaytype});
        filtersMap.put("vehicleOrderBillsFilters", new QFilter[]{filters, filterProducttype, filterServicefeePaytype, new QFilter("vehicletype", "=", "1")});
        return getAllOvertimeOrderBill(true, filtersMap);
    }

    public List<DynamicObject> getOrderToRemind() {
        Map<String, Object> filtersMap = new HashMap<>();
        QFilter filters = new QFilter("isreimburse", "!=", true)
                .and("totalamount", "!=", BigDecimal.ZERO); // 过滤掉金额为0的订单
        QFilter filterProducttype = new QFilter("producttype", "!=", "2");
        QFilter filterServicefeePaytype = new QFilter("servicefeepaytype", "!=", "2");
        filtersMap.put("planeOrderBillsFilters", new QFilter[]{filters, filterProducttype});
        filtersMap.put("trainOrderBillsFilters", new QFilter[]{filters, filterProducttype});
        // Hotel and vehicle orders get the product-type and service-fee conditions as one combined
        // filter, built on a copy of filterProducttype, which the plane and train arrays also
        // hold.
        QFilter andFilter = filterProducttype.copy().and(filterServicefeePaytype);
        filtersMap.put("vehicleOrderBillsFilters", new QFilter[]{
                filters,
                andFilter,
                new QFilter("vehicletype", "=", "1")
        });
        filtersMap.put("hotelOrderBillsFilters", new QFilter[]{filters, andFilter});
        return getAllOvertimeOrderBill(true, filtersMap);
    }

    /**
     * 获取已经配置了自动提交，且已经超期订单数据
     *
     * @return
     */
    public List<DynamicObject> getOrderToAutoSubmit() {
        // Auto-submit applies only the not-reimbursed condition, with no user, amount or product
        // filter, and all four order types share the same array.
        Map<String, Object> filtersMap = new HashMap<>();
        QFilter filters = new QFilter("isreimburse", "!=", true);
        QFilter[] qFilters = new QFilter[]{
                filters
        };
        filtersMap.put("planeOrderBillsFilters", qFilters);
        filtersMap.put("hotelOrderBillsFilters", qFilters);
        filtersMap.put("vehicleOrderBillsFilters", qFilters);
        filtersMap.put("trainOrderBillsFilters", qFilters);
        return getAllOvertimeOrderBill(false, filtersMap);
    }

    /**
     * Whole days between the date-stripped happenddate and today, by integer division. With
     * happenddate on the 1st and today the 11th, overDay is 10: a threshold of 10 is not exceeded,
     * but a threshold of 9 is, since the test is strictly greater. actionType is the threshold
     * column name, such as remindday.
     */
    public boolean checkNeedToDoAction(DynamicObject orderBill, DynamicObject setting, String actionType) {
        long orderTime = OvertimeUtil.stripTime(orderBill.getDate("happenddate")).getTime();
        long curTime = OvertimeUtil.stripTime(new Date()).getTime();
        int overDay = (int) ((curTime - orderTime) / (1000 * 60 * 60 * 24));
        return overDay > setting.getInt(actionType);// 超过多少天
    }

    /**
     * Links an order to a setting when the order's server text equals the setting's isp exactly,
     * with case counted.
     */
    public boolean match(DynamicObject orderBill, DynamicObject setting) {
        return orderBill.getString("server").equals(setting.getString("isp"));
    }

    /**
     * 自动提交超期订单
     */
    public void autoSubmit() {
        // Nothing is built or logged when no order is overdue.
        List<DynamicObject> orders = getOrderToAutoSubmit();
        if (orders.size() == 0) {
            return;
        }
        autoSubmit(orders);
    }

    public void autoSubmit(List<DynamicObject> orders) {
        AutoSubmit autoSubmit = buildAutoSubmit(orders);
        autoSubmit.submit();
        // The log lines are joined with the literal text "$NEWLINE$".
        logger.info(OvertimeUtil.join(autoSubmit.getLog(), "$NEWLINE$"));
    }

    public AutoSubmit buildAutoSubmit(List<DynamicObject> orders) {
        AutoSubmit autoSubmit = new AutoSubmit();
        // One entry per order, so several entries can share one travel request number.
        List<AutoSubmitEntry> autoSubmitEntries = orders.stream()
                .map(v -> convertToSubmit(v))
                .collect(Collectors.toList());
        autoSubmitEntries.forEach(v -> autoSubmit.addEntry(v));

        // Request numbers come from the orders, not the entries, so a blank oabillnum is queried
        // as it is, while its entry holds the substitute text set by convertToSubmit.
        Set<String> reqNoSet = orders.stream()
                .map(v -> v.getString("oabillnum"))
                .collect(Collectors.toSet());
        // The left outer join returns a row for a request even when it has no reimbursement bill,
        // and one row per reimbursement bill when it has several.
        String sqlfmt = "select t1.FBILLNO reqBillNo, t1.fid reqBillPk, t2.fBillNo reimBillNo, t2.fid reimBillPk" + OvertimeUtil.CR +
                "from t_er_reqbill t1" + OvertimeUtil.CR +
                "left outer join t_er_reimbursebill t2 on t1.fid = t2.FSOURCEBILLID" + OvertimeUtil.CR +
                "where t1.fBillno in (%s)";
        // 单据编号以参数方式传入
        String placeholders = reqNoSet.isEmpty() ? "''"
                : reqNoSet.stream().map(v -> "?").collect(Collectors.joining(","));
        String sql = String.format(sqlfmt, placeholders);
        Object[] params = reqNoSet.toArray();

        try (DataSet ds = DB.queryDataSet(ALGO_KEY, DBRoute.of("er"), sql, params)) {
            Set<String> foundReqNos = new HashSet<>();
            for (Row row : ds) {
                String reqBillNo = row.getString("reqBillNo");
                foundReqNos.add(reqBillNo);
                long reqBillPk = row.getLong("reqBillPk");
                String reimBillNo = row.getString("reimBillNo");
                long reimBillPk = row.getLong("reimBillPk");
                for (AutoSubmitEntry autoSubmitEntry : autoSubmitEntries.stream()
                        .filter(v -> v.getReqBillNo().equals(reqBillNo))
                        .collect(Collectors.toList())) {
                    // A request id of 0 is treated as a missing request bill.
                    if (reqBillPk == 0) {
                        autoSubmitEntry.setStatus(AutoSubmitEntry.STATUS_REQBILL_NOT_EXIST);// 单据不存在
                        autoSubmitEntry.getErrMsgs().add(ResManager.loadKDString("出差申请单在系统中不存在", "TripOrderBillOvertimeHelper_4", "fi-er-business"));
                    } else {
                        autoSubmitEntry.setReqBillPk(reqBillPk);
                    }
                    // Only positive reimbursement ids are recorded; when a request has several
                    // reimbursement rows, the last row read wins.
                    if (reimBillPk > 0) {
                        autoSubmitEntry.setReimBillNo(reimBillNo);
                        autoSubmitEntry.setReimBillPk(reimBillPk);
                    }
                }
            }
            // Entries whose request number returned no row at all are marked as missing here,
            // including those given the substitute text.
            for (AutoSubmitEntry autoSubmitEntry : autoSubmitEntries) {
                if (!foundReqNos.contains(autoSubmitEntry.getReqBillNo())) {
                    autoSubmitEntry.setStatus(AutoSubmitEntry.STATUS_REQBILL_NOT_EXIST);// 单据不存在
                    autoSubmitEntry.getErrMsgs().add(ResManager.loadKDString("出差申请单在系统中不存在", "TripOrderBillOvertimeHelper_4", "fi-er-business"));
                }
            }
        }
        return autoSubmit;
    }

    private AutoSubmitEntry convertToSubmit(DynamicObject orderBill) {
        AutoSubmitEntry entry = new AutoSubmitEntry();
        entry.setOrdernum(orderBill.getString("ordernum"));
        entry.setReqBillNo(orderBill.getString("oabillnum"));
        // A null or blank request number is replaced with the localized "none" text so later
        // lookups never see null.
        if (entry.getReqBillNo() == null || entry.getReqBillNo().trim().equals("")) {
            entry.setReqBillNo(ResManager.loadKDString("无", "TripOrderBillOvertimeHelper_5", "fi-er-business"));
        }
        return entry;
    }
}
