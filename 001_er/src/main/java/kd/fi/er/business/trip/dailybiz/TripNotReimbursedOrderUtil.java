/*
 * Finds travel orders (plane, train, hotel, vehicle, meal) that are not yet reimbursed and decides
 * whether any of them should block a reimbursement. Each public entry point builds QFilter
 * conditions from its own key: request bills, a reimbursement bill's order numbers, order ids,
 * daily apply bills, or an applier and travelers. It then hands them to queryNotReimbursedOrders,
 * which loads the order bills of each category when the company parameters allow it. The two
 * warning methods pass the loaded orders through checkAvailableOrder, which an extension plugin
 * may replace. They return a localized message as soon as one order fails the check. The static
 * status arrays are the only shared state, and they are never modified.
 */
package kd.fi.er.business.trip.dailybiz;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.sdk.fi.er.extpoint.trip.ITripCheckOrderUserStatusService;

import org.apache.commons.lang3.StringUtils;

public class TripNotReimbursedOrderUtil {

    private static final Log logger = LogFactory.getLog(TripNotReimbursedOrderUtil.class);

    private static final String planeOrderStatus[] = {"40000", "50302", "50202", "55554", "55555", "30000"};
    /**
     * Hotel order statuses that count as usable in the general hotel rule; a non-zero amount is
     * also required.
     */
    private static final String hotelOrderStatus[] = {"7", "10", "14", "9999"};
    /**
     * Hotel statuses used only by the supplier-specific rule, which checks the checkout date
     * instead of the amount.
     */
    private static final String ehotelOrderStatus[] = {"5", "9999"};
    private static final String carOrderStatus[] = {"Successful", "Canceled", "Refunded", "PartialRefund", "999"};
    private static final String trainOrderStatus[] = {"1", "2", "3", "9999"};
    private static final String mealOrderStatus[] = {"PAY", "9999"};

    /**
     * Plane ticket statuses checked against the ticketstatus field, not orderstatus.
     */
    private static final String[] planeTicketstatus = {"REFOUND", "USED", "CHANGED"};

    /**
     * Returns true when the order may be reimbursed. An extension plugin registered under
     * FI_ER_TRIP_CHECKORDERUSERSTATUS decides first; otherwise the form id of the bill selects one
     * rule per order type, and any order matching no rule counts as unavailable.
     */
    public static boolean checkAvailableOrder(DynamicObject orderBill) {
        // 获取适配类实现
        PluginProxy<ITripCheckOrderUserStatusService> tripCheckOrderUserStatusServicePluginProxy = PluginProxy
                .create(null, ITripCheckOrderUserStatusService.class, "FI_ER_TRIP_CHECKORDERUSERSTATUS", null);
        // The lambda cannot assign a local variable, so a one-slot array carries the plugin result
        // out; the slot stays null when callReplace does not run the lambda.
        final AtomicReference<Boolean>[] callreplace = new AtomicReference[] { null };
        tripCheckOrderUserStatusServicePluginProxy.callReplace(service -> {
            callreplace[0] = new AtomicReference<Boolean>(service.checkOrderUserStatus(orderBill));
            return callreplace[0].get();
        });
        // 扩展插件已给出结果时直接使用
        if (null != callreplace[0]) {
            // A non-null slot means a plugin answered, so the built-in rules below are skipped
            // entirely, even when the plugin returned false.
            return callreplace[0].get();
        }

        // The entity type name, such as er_planebill or er_hotelbill, selects which rule below can
        // apply.
        String orderFormId = orderBill.getDynamicObjectType().getName();

        // Read here but used only by the supplier-specific hotel rule.
        String server = orderBill.getString("server");
        // 机票处理
        if (StringUtils.equals("er_planebill", orderFormId)
            && Arrays.asList(planeTicketstatus).contains(orderBill.getString("ticketstatus"))
            && orderBill.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) != 0) {
            // Reached only for an er_planebill whose ticketstatus is REFOUND, USED or CHANGED and
            // whose totalamount differs from ConvertUtil.getOrderAmountInit(). A USED ticket still
            // at that initial amount falls through every branch and yields false.
            return true;
        }
        // 酒店处理
        if (StringUtils.equals("er_hotelbill", orderFormId)
            && Arrays.asList(hotelOrderStatus).contains(orderBill.getString("orderstatus"))
            && orderBill.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) != 0) {
            return true;
        }
        // 酒店订单,指定供应商的订单且离店日期早于当前日期
        if (StringUtils.equals("er_hotelbill", orderFormId)
            && Arrays.asList(ehotelOrderStatus).contains(orderBill.getString("orderstatus"))
            && server.equals(Supplier.CHAILVYIHAO.getValue()) && orderBill.getDate("checkoutdate").before(new Date())) {
            // This path accepts a hotel order in status 5 or 9999 without any amount check,
            // provided server equals Supplier.CHAILVYIHAO's value and checkoutdate lies before the
            // current time.
            return true;
        }
        // 用车处理
        if (StringUtils.equals("er_vehiclebill", orderFormId)
            && Arrays.asList(carOrderStatus).contains(orderBill.getString("orderstatus"))
            && orderBill.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) != 0) {
            return true;
        }
        // 国内火车处理
        if (StringUtils.equals("er_trainbill", orderFormId)
            && Arrays.asList(trainOrderStatus).contains(orderBill.getString("orderstatus"))) {
            // Train and meal orders are judged on status alone. An er_trainbill in status "2"
            // returns true whatever its amount.
            return true;
        }
        // 用餐处理
        if (StringUtils.equals("er_mealbill", orderFormId)
            && Arrays.asList(mealOrderStatus).contains(orderBill.getString("orderstatus"))) {
            return true;
        }

        // Unknown form ids and non-matching statuses both end here, which makes the caller show
        // its warning.
        return false;
    }

    /**
     * Builds the warning for one or more trip request bills. The list may hold loaded
     * DynamicObjects or bare ids. An empty result means no blocking order was found or the check
     * is switched off.
     */
    public static String getNotUsedOrderWarningStrByReq(List<Object> reqBillList) {
        String orderWarningStr = "";
        if (reqBillList == null || reqBillList.isEmpty()) {
            return orderWarningStr;
        }
        List<Long> reqBillIds = new ArrayList<>();
        List<String> reqBillNos = new ArrayList<>();
        // Defaults to the current request's organization; it is replaced by the bills' company
        // once bills are read.
        AtomicReference<Long> companyId = new AtomicReference<>(RequestContext.get().getOrgId());

        // Only the first element's type is inspected. The whole list is then cast on that basis,
        // so mixed lists are not supported.
        Object param = reqBillList.get(0);
        if (param instanceof DynamicObject) {
            reqBillList.stream().forEach(v -> {
                reqBillIds.add((Long) ((DynamicObject) v).getPkValue());
                reqBillNos.add(((DynamicObject) v).getString("billno"));
                // Overwritten for each bill, so with several bills the last one's company decides
                // the parameters below.
                companyId.set((Long) (((DynamicObject) v).getDynamicObject("company").getPkValue()));
            });
        } else if (param instanceof Long || param instanceof String) {
            // Ids given as Long or String are resolved through a query for bill number and
            // company.
            DynamicObjectCollection reqBills = QueryServiceHelper.query("er_tripreqbill",
                "id,billno,company,tripentry.id", new QFilter[] { new QFilter("id", "in", reqBillList) });
            reqBills.stream().forEach(v -> {
                reqBillIds.add(v.getLong("id"));
                reqBillNos.add(v.getString("billno"));
                companyId.set(ErCommonUtils.getPk(v.get("company")));
            });
        } else {
            // Any other element type is logged and reported to the user as an error text rather
            // than an empty string.
            logger.info("商旅集成,判断是否有未使用的商旅订单出错,实体的类型不正确:" + JSON.toJSONString(reqBillList));
            return ResManager.loadKDString("判断是否有未使用的商旅订单出错,请联系管理员!",
                "TripNotReimbursedOrderUtil_0", "fi-er-business");
        }
        // A positive reqbilltoreimbursecount parameter for the company disables this check and
        // returns the empty string before any order query runs.
        int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(companyId.get(), "reqbilltoreimbursecount");
        if (reqbilltoreimbursecount > 0) {
            return orderWarningStr;
        }

        List<DynamicObject> notReimbursedOrderList = queryNotReimbursedOrdersByReq(reqBillIds, reqBillNos,
            companyId.get());
        if (notReimbursedOrderList == null || notReimbursedOrderList.isEmpty()) {
            return orderWarningStr;
        }

        // 判断其中有没有不可用的订单
        orderWarningStr = getNotUsedOrderWarningStr(notReimbursedOrderList);
        return orderWarningStr;
    }

    /**
     * Warns about orders referenced on the reimbursement bill's own trip entries. Only those order
     * numbers are searched, across the bill's company.
     */
    public static String getNotUsedOrderWarningStrByOrderNum(DynamicObject reimbursebill) {
        String orderWarningStr = "";
        Set<String> ordernums = getExistOrderNums(new DynamicObject[] { reimbursebill });
        if (ordernums == null || ordernums.isEmpty()) {
            return orderWarningStr;
        }
        List<DynamicObject> notReimbursedOrderList = queryNotReimbursedOrdersByOrderNum(ordernums,
            ErCommonUtils.getPk(reimbursebill.get("company")));

        if (notReimbursedOrderList == null || notReimbursedOrderList.isEmpty()) {
            return orderWarningStr;
        }

        // 判断其中有没有不可用的订单
        orderWarningStr = getNotUsedOrderWarningStr(notReimbursedOrderList);
        return orderWarningStr;
    }

    /**
     * Scans orders in list order and stops at the first unavailable one. With three orders where
     * only the second fails, the loop breaks after it and returns the message.
     */
    private static String getNotUsedOrderWarningStr(List<DynamicObject> notReimbursedOrderList) {
        String orderWarningStr = "";
        for (DynamicObject orderBill : notReimbursedOrderList) {
            String server = orderBill.getString("server");
            if (!checkAvailableOrder(orderBill)) {
                orderWarningStr = ResManager.loadKDString(
                    "存在未使用商旅订单，不能进行报销（如实际已使用，“已使用”状态同步会有延迟，请等待1-2天）。",
                    "TripNotReimbursedOrderUtil_1", "fi-er-business");
                break;
            }
        }
        return orderWarningStr;
    }

    /**
     * Collects unreimbursed orders linked by request bill number. It excludes orders whose numbers
     * already appear on downstream trip reimbursement bills.
     */
    public static List<DynamicObject> queryNotReimbursedOrdersByReq(List<Long> reqBillIds, List<String> reqBillNos,
                                                                    Long companyId) {
        List<DynamicObject> notReimbursedOrderList = new ArrayList<>();
        if (reqBillIds == null || reqBillIds.isEmpty()) {
            return notReimbursedOrderList;
        }

        // 已经生成报销单的订单不需要再关联查询
        Map<String, HashSet<Long>> targetBills =
            BFTrackerServiceHelper.findTargetBills("er_tripreqbill", reqBillIds.toArray(new Long[reqBillIds.size()]));
        // Downstream reimbursements come from the BOTP link tracker. Bills with billstatus H are
        // left out, so their orders are not treated as already claimed.
        QFilter reimburFilter = new QFilter("id", "in", targetBills.get("er_tripreimbursebill"))
            .and(new QFilter("billstatus", "!=", "H"));
        DynamicObject[] reimburseObjects = BusinessDataServiceHelper
            .load("er_tripreimbursebill", "id,tripentry,tripentry.entryentity,ordernum", new QFilter[] { reimburFilter });
        Set<String> existOrderNums = getExistOrderNums(reimburseObjects);

        // 机票
        QFilter orderFilter = new QFilter("oabillnum", "in", reqBillNos);
        if (existOrderNums != null && !existOrderNums.isEmpty()) {
            orderFilter.and(new QFilter("ordernum", "not in", existOrderNums));
        }
        // Plane orders in status 30000 are excluded. Those with producttype 2 are kept only when
        // servicefeepaytype is 1.
        QFilter planeFilter =
            (new QFilter("orderstatus", "!=", "30000")).and(QFilter.of("producttype !='2' or servicefeepaytype='1'"));
        planeFilter.and(orderFilter);
        // isTripReim is true, so the company parameters decide which categories are queried and
        // meals are limited to dinnerscene 3.
        return queryNotReimbursedOrders(planeFilter, orderFilter, orderFilter, orderFilter, orderFilter, companyId,
            true);
    }


    /**
     * Same idea as the request-bill variant, but for daily apply bills whose downstream documents
     * are public reimbursement bills with an order entry.
     */
    public static List<DynamicObject> queryNotReimbursedOrdersByDailyApply(List<Long> applyBillIds, List<String> applyBillNos,
            Long companyId) {
        List<DynamicObject> notReimbursedOrderList = new ArrayList<>();
        if (applyBillIds == null || applyBillIds.isEmpty()) {
            return notReimbursedOrderList;
        }
        Set<String> existOrderNums = new HashSet<>();
        //已经生成报销单的订单不需要再关联查询
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_dailyapplybill", applyBillIds.toArray(new Long[applyBillIds.size()]));
        QFilter reimburFilter = new QFilter("id", "in", targetBills.get("er_publicreimbursebill")).and(new QFilter("billstatus", "!=", "H"));
        DynamicObject[] publicReimburse = BusinessDataServiceHelper.load("er_publicreimbursebill", "orderentry,orderentry.ordernumber", new QFilter[]{reimburFilter});
        // Fills existOrderNums in place with the ordernumber values of the non-H downstream bills.
        getExistOrderNums(publicReimburse, existOrderNums);
        //关联查询
        QFilter orderFilter = new QFilter("oabillnum", "in", applyBillNos);
        if (!existOrderNums.isEmpty()) {
            orderFilter.and(new QFilter("ordernum", "not in", existOrderNums));
        }
        //机票 排除获取服务费的服务费未代缴的订单
        QFilter planeFilter = QFilter.of("producttype !='2' or servicefeepaytype='1'");
        planeFilter.and(orderFilter);
        // isTripReim is false, so every category is queried regardless of company parameters, and
        // meals are not restricted by dinnerscene.
        return queryNotReimbursedOrders(planeFilter, orderFilter, orderFilter, orderFilter, orderFilter, companyId, false);
    }

    /**
     * Looks orders up directly by order number; an empty or null set returns an empty list without
     * querying.
     */
    public static List<DynamicObject> queryNotReimbursedOrdersByOrderNum(Set<String> ordernums, Long companyId) {
        List<DynamicObject> notReimbursedOrderList = new ArrayList<>();
        if (ordernums == null || ordernums.isEmpty()) {
            return notReimbursedOrderList;
        }

        QFilter orderFilter = new QFilter("ordernum", "in", ordernums);

        // 机票
        QFilter planeFilter =
            (new QFilter("orderstatus", "!=", "30000")).and(QFilter.of("producttype !='2' or servicefeepaytype='1'"));
        planeFilter.and(orderFilter);
        return queryNotReimbursedOrders(planeFilter, orderFilter, orderFilter, orderFilter, orderFilter, companyId,
            true);
    }

    /**
     * Looks orders up by primary key. The caller's isTripReim decides whether company parameters
     * and the meal dinnerscene condition apply.
     */
    public static List<DynamicObject> queryNotReimbursedOrdersByOrderId(Set<Long> orderIds, Long companyId,Boolean isTripReim) {
        List<DynamicObject> notReimbursedOrderList = new ArrayList<>();
        if (orderIds == null || orderIds.isEmpty()) {
            return notReimbursedOrderList;
        }

        QFilter orderFilter = new QFilter("id", "in", orderIds);

        // 机票
        QFilter planeFilter =
            (new QFilter("orderstatus", "!=", "30000")).and(QFilter.of("producttype !='2' or servicefeepaytype='1'"));
        planeFilter.and(orderFilter);
        return queryNotReimbursedOrders(planeFilter, orderFilter, orderFilter, orderFilter, orderFilter, companyId,isTripReim);
    }

    /**
     * Runs one primary-key query and load per category. Each query also requires isreimburse to be
     * 0. The result lists train, then hotel, then plane, then vehicle, then meal bills.
     */
    private static List<DynamicObject> queryNotReimbursedOrders(QFilter planeOrderFilter, QFilter hotelOrderFilter,
                                                                QFilter trainOrderFilter, QFilter vehicleOrderFilter, QFilter mealOrderFilter, Long companyId,Boolean isTripReim) {
        List<DynamicObject> notReimbursedOrderList = new ArrayList<>();

        // A positive ordertripreimburse parameter enables the plane, train and hotel block. When
        // isTripReim is false the block runs anyway.
        int ordertripreimburse = SystemParamterUtil.getcheckparamDefaute(companyId, "ordertripreimburse");
        if (ordertripreimburse > 0 || !isTripReim) {
            // 机票
            List<Object> planeBillIds = QueryServiceHelper
                .queryPrimaryKeys("er_planebill",
                    new QFilter[] { planeOrderFilter, new QFilter("isreimburse", "=", "0") }, null, -1);
            DynamicObjectType planeType = EntityMetadataCache.getDataEntityType("er_planebill");
            // Loading by id with full metadata gives whole bills, which checkAvailableOrder needs
            // for fields such as ticketstatus and totalamount.
            DynamicObject[] planeBills = BusinessDataServiceHelper.load(planeBillIds.toArray(), planeType);

            // 国内火车
            List<Object> trainBillIds = QueryServiceHelper
                .queryPrimaryKeys("er_trainbill",
                    new QFilter[] { trainOrderFilter, new QFilter("isreimburse", "=", "0") }, null, -1);
            DynamicObjectType trainType = EntityMetadataCache.getDataEntityType("er_trainbill");
            DynamicObject[] trainBills = BusinessDataServiceHelper.load(trainBillIds.toArray(), trainType);
            genMonthOrder(notReimbursedOrderList, trainBills);

            // 酒店
            List<Object> hotelBillIds = QueryServiceHelper
                .queryPrimaryKeys("er_hotelbill",
                    new QFilter[] { hotelOrderFilter, new QFilter("isreimburse", "=", "0") }, null, -1);
            DynamicObjectType hotelType = EntityMetadataCache.getDataEntityType("er_hotelbill");
            DynamicObject[] hotelBills = BusinessDataServiceHelper.load(hotelBillIds.toArray(), hotelType);
            genMonthOrder(notReimbursedOrderList, hotelBills);

            // Plane bills skip genMonthOrder: the plane filter built by every caller already
            // excludes producttype 2 unless servicefeepaytype is 1.
            notReimbursedOrderList.addAll(Arrays.asList(planeBills));
        }

        // Vehicle orders have their own switch, carordertripreimburse, evaluated the same way.
        if (SystemParamterUtil.getcheckparamDefaute(companyId, "carordertripreimburse") > 0 || !isTripReim) {
            // 用车
            List<Object> carBillIds = QueryServiceHelper
                .queryPrimaryKeys("er_vehiclebill",
                    new QFilter[] { vehicleOrderFilter, new QFilter("isreimburse", "=", "0") }, null, -1);
            DynamicObjectType carType = EntityMetadataCache.getDataEntityType("er_vehiclebill");
            DynamicObject[] carBills = BusinessDataServiceHelper.load(carBillIds.toArray(), carType);
            genMonthOrder(notReimbursedOrderList, carBills);
        }

        if (SystemParamterUtil.getcheckparamDefaute(companyId, "mealordertripreimburse") > 0 || !isTripReim) {
            //用餐
            QFilter[] qfilters = new QFilter[]{mealOrderFilter, new QFilter("isreimburse", "=", "0")};
            // For trip reimbursements only meals with dinnerscene 3 are included; the other flows
            // take every meal order.
            if(isTripReim)
                qfilters = new QFilter[]{mealOrderFilter, new QFilter("isreimburse", "=", "0"), new QFilter("dinnerscene","=","3")};
            List<Object> mealBillIds = QueryServiceHelper
                    .queryPrimaryKeys("er_mealbill",
                            qfilters, null,
                            -1);
            DynamicObjectType mealType = EntityMetadataCache.getDataEntityType("er_mealbill");
            DynamicObject[] mealBills = BusinessDataServiceHelper.load(mealBillIds.toArray(), mealType);
            genMonthOrder(notReimbursedOrderList, mealBills);
        }

        return notReimbursedOrderList;
    }

    /**
     * Appends bills to the shared result list, dropping those with producttype 2 whose
     * servicefeepaytype is 2 or empty. A bill with producttype 2 and servicefeepaytype 1 is kept.
     */
    private static void genMonthOrder(List<DynamicObject> notReimbursedOrderList, DynamicObject[] orderBills) {
        Arrays.stream(orderBills).forEach(bill -> {
            // 产品类型为2且服务费类型为2或为空的订单不加入
            if ("2".equalsIgnoreCase(bill.getString("producttype"))
                && (("2".equalsIgnoreCase(bill.getString("servicefeepaytype")))
                    || ("".equalsIgnoreCase(bill.getString("servicefeepaytype"))))) {
                return;
            }
            notReimbursedOrderList.add(bill);
        });
    }

    /**
     * Gathers order numbers from trip reimbursement bills, walking each tripentry row and its
     * nested entryentity rows. A zero-length array yields an empty set.
     */
    private static Set<String> getExistOrderNums(DynamicObject[] reimburseObjects) {
        Set<String> existOrderNums = new HashSet<>();
        if (reimburseObjects.length == 0) {
            return existOrderNums;
        }
        // 遍历订单行投
        for (DynamicObject reimburseObject : reimburseObjects) {
            DynamicObjectCollection tripentry = reimburseObject.getDynamicObjectCollection("tripentry");
            for (DynamicObject tripsection : tripentry) {
                DynamicObjectCollection entrys = tripsection.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryObject : entrys) {
                    String ordernum = entryObject.getString("ordernum");
                    // isNotEmpty keeps whitespace-only numbers, unlike the overload below, which
                    // uses isNotBlank.
                    if (StringUtils.isNotEmpty(ordernum)) {
                        existOrderNums.add(ordernum);
                    }
                }
            }
        }

        return existOrderNums;
    }

    /**
     * Adds order numbers from the orderentry rows of public reimbursement bills into the set it is
     * given and returns that same set. Null or empty input leaves the set unchanged.
     */
    private static Set<String> getExistOrderNums(DynamicObject[] reimburseObjects, Set<String> existOrderNums) {
        //已经生成的报销单
        if (reimburseObjects != null && reimburseObjects.length > 0) {
            // 遍历订单行投
            for (DynamicObject reimburseObject : reimburseObjects) {
                DynamicObjectCollection orderentry = reimburseObject.getDynamicObjectCollection("orderentry");
                for (DynamicObject dynamicObject : orderentry) {
                    String ordernum = dynamicObject.getString("ordernumber");
                    if (StringUtils.isNotBlank(ordernum)) {
                        existOrderNums.add(ordernum);
                    }
                }
            }
        }
        return existOrderNums;
    }

    /**
     * 查询UP中，相关没有提单的预订的订单信息
     *
     * @param applier
     *            申请人id
     * @param tripUsers
     *            出行人，随申请出行人
     * @param existOrderNums
     *            需要排除的订单号
     * @param reqbillIds
     *            关联的事前申请单
     * @param companyId
     *            公司id
     * @return 返回订单信息：机票，国内火车，酒店，用车，用餐
     */
    @Deprecated
    public static List<DynamicObject> queryNotReimbursedOrdersByUp(Long applier, Object[] tripUsers,
        Object[] existOrderNums, Object[] reqbillIds, Long companyId) {
        // Delegates with a null search, so no ordernum or oabillnum text condition is added.
        return queryNotReimbursedOrdersByUp(applier,tripUsers,existOrderNums,reqbillIds,companyId,null);
    }

    /**
     * 查询UP中，相关没有提单的预订的订单信息
     *
     * @param applier
     *            申请人id
     * @param tripUsers
     *            出行人，随申请出行人
     * @param existOrderNums
     *            需要排除的订单号
     * @param reqbillIds
     *            关联的事前申请单
     * @param companyId
     *            公司id
     * @param search
     *            按订单号或申请单号模糊搜索
     * @return 返回订单信息：机票，国内火车，酒店，用车，用餐
     */
    public static List<DynamicObject> queryNotReimbursedOrdersByUp(Long applier, Object[] tripUsers,
        Object[] existOrderNums, Object[] reqbillIds, Long companyId,String search) {
        // 取申请人订单信息
        QFilter planeQfilter = new QFilter("sourcebookedid", "=", applier);
        // The train filter starts from the applier as booker; the plane filter is built the same
        // way on the line above. Travelers are joined with or below.
        QFilter trainQfilter = new QFilter("sourcebookedid", "=", applier);

        // The meal filter carries its isreimburse condition from the start, while plane and train
        // get theirs after the traveler conditions are added.
        QFilter mealOrderQFilter = new QFilter("isreimburse", "!=", "1");
        mealOrderQFilter.and(new QFilter("sourcebookedid","=",applier));

        // Travelers match through a different field per category: sourcetravelerid for plane,
        // passeger for train, sourcebookedid for meals.
        if (tripUsers != null && tripUsers.length > 0) {
            QFilter sourcetravelerQfilter = new QFilter("sourcetravelerid", "in", tripUsers);
            QFilter passegerQfilter = new QFilter("passeger", "in", tripUsers);
            QFilter mealQfilter = new QFilter("sourcebookedid", "in", tripUsers);
            planeQfilter.or(sourcetravelerQfilter);
            trainQfilter.or(passegerQfilter);
            mealOrderQFilter.or(mealQfilter);
        }

        // isreimburse must differ from 1 here, and queryNotReimbursedOrders later requires it to
        // equal 0 as well.
        planeQfilter.and("isreimburse", "!=", "1");
        trainQfilter.and("isreimburse", "!=", "1");

        // Vehicle orders use vehicletype 1 combined with the train filter object rather than their
        // own booker conditions.
        QFilter vehicleQfilter = new QFilter("vehicletype", "=", "1");
        vehicleQfilter.and(trainQfilter);

        // Already-claimed order numbers are excluded for plane, hotel (which shares the plane
        // filter), train and meal, but not added directly to the vehicle filter.
        if (existOrderNums != null && existOrderNums.length > 0) {
            QFilter orderNums = new QFilter("ordernum", "not in", existOrderNums);
            planeQfilter.and(orderNums);
            trainQfilter.and(orderNums);
            mealOrderQFilter.and(orderNums);
        }

        if (reqbillIds != null && reqbillIds.length > 0) {
            // The same ids are looked up both as trip request bills and as daily apply bills,
            // since a caller may pass either kind.
            DynamicObject[] reqObjects =
                QueryServiceHelper.query("er_tripreqbill", "billno", new QFilter[] {new QFilter("id","in",reqbillIds)}).toArray(new DynamicObject[0]);
            DynamicObject[] applyObjects =
                QueryServiceHelper.query("er_dailyapplybill", "billno", new QFilter[] {new QFilter("id","in",reqbillIds)}).toArray(new DynamicObject[0]);
            List<String> billnos =
                Arrays.stream(reqObjects).map(m -> m.getString("billno")).collect(Collectors.toList());
            // With request bill numbers found, the apply bill numbers join them in one list. A
            // request bill BR1 and an apply bill DA1 give oabillnum in [BR1, DA1].
            if (billnos.size() > 0) {
                List<String> allbillnos = new ArrayList<>(billnos);
                Arrays.stream(applyObjects).map(m -> m.getString("billno")).forEach(allbillnos::add);
                QFilter oabillNumQfliter = new QFilter("oabillnum", "in", allbillnos);
                trainQfilter.and(oabillNumQfliter);
                planeQfilter.and(oabillNumQfliter);
                mealOrderQFilter.and(oabillNumQfliter);
            }
            List<String> applybillnos =
                    Arrays.stream(applyObjects).map(m -> m.getString("billno")).collect(Collectors.toList());
            // When both lookups return numbers, a single "in" clause above covers both lists, so an
            // order may match either bill-number list.
            if (applybillnos.size() > 0 && billnos.isEmpty()) {
                QFilter oabillNumQfliter = new QFilter("oabillnum", "in", applybillnos);
                trainQfilter.and(oabillNumQfliter);
                planeQfilter.and(oabillNumQfliter);
                mealOrderQFilter.and(oabillNumQfliter);
            }
        }

        // The fuzzy search narrows plane, hotel and train orders by order number or bill number;
        // meal and vehicle filters are not touched.
        if(StringUtils.isNotEmpty(search)){
            QFilter searchQfilter = new QFilter("ordernum","like","%"+search+"%");
            searchQfilter.or(new QFilter("oabillnum","like","%"+search+"%"));
            planeQfilter.and(searchQfilter);
            trainQfilter.and(searchQfilter);
        }

        // The plane filter is passed twice, so hotel orders are filtered by the same booker,
        // traveler, bill number and search conditions as plane orders.
        return queryNotReimbursedOrders(planeQfilter, planeQfilter, trainQfilter, vehicleQfilter, mealOrderQFilter,
            companyId,true);
    }

}
