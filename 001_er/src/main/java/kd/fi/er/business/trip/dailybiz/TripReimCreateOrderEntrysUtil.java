/*
 * Turns travel-platform orders (plane, train, hotel, car and meal bills) into expense-detail lines
 * on one trip entry of a trip reimbursement bill. Each line gets its amounts, tax, exchange rate,
 * seat grades, high-season days and route data. initOrderEntrys drives the work: it filters the
 * orders, then calls fillTripOrderMonthEntry and fillInvoiceHeadEntry for each accepted order. It
 * then calls fillservicefee to move service fees onto grouped service-fee lines, recomputes the
 * trip entry totals, sorts the lines and fills route and area data. Tax figures come from
 * getInvoiceInfoByOperation, which passes the provider's invoice settings to calculateInvoiceSet.
 * The string-keyed map it builds is read by most other methods. deleteServiceOrderEntrys reverses
 * a service-fee merge when an order line is moved or removed.
 */
package kd.fi.er.business.trip.dailybiz;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.CityEditUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.seatstd.TripVhcStdChangeUtils;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.servicehelper.invoice.GenerateInvoicerAssistant;
import kd.fi.er.business.servicehelper.invoice.Serviceitem;
import kd.fi.er.business.trip.context.OrderExpenseDetailContext;
import kd.fi.er.business.trip.context.data.ExchangeRateDataKey;
import kd.fi.er.business.trip.context.data.ExchangeRates;
import kd.fi.er.business.trip.context.data.TripItemDataKey;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.tripstd.service.IErTripStdControlService;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdControlServiceImpl;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.BillRelateUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripHighSeasonStandardUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单，详细信息中，订单同步
 */
public class TripReimCreateOrderEntrysUtil {

    /**
     * Expense-item attribute codes for which fillTripOrderMonthEntry takes the line's control
     * method from the trip standard control level and computes high-season days.
     */
    private static final String[] ACCD_ALLOWANCE_ATTRIBUTE = {"5", "1"};
    /**
     * Expense-item attribute codes for which fillTripOrderMonthEntry takes the line's control
     * method from the vehicle standard control level.
     */
    private static final String[] VEHIC_ATTRIBUTE = {"2", "4", "7"};
    private static final Log logger = LogFactory.getLog(TripReimCreateOrderEntrysUtil.class);

    /**
     * Shorter overload: it passes pullTravelOrders as false and an empty formId to the full
     * initOrderEntrys.
     */
    public static List<DynamicObject> initOrderEntrys(DynamicObject targetBill, DynamicObject targetTripEntry, Set<Long> travelerIdSet, List<DynamicObject> tripOrders, boolean isShowInvoiceEntry,
                                                      Map<String, Object> existMontrhEntryMap, DynamicObject reqBill, OrderExpenseDetailContext orderExpenseDetailContext) {
        return initOrderEntrys(targetBill, targetTripEntry, travelerIdSet, tripOrders, isShowInvoiceEntry, false, existMontrhEntryMap, reqBill, orderExpenseDetailContext);
    }

    /**
     * Passes an empty formId. aboutOrder puts that empty value into its parameter map, so
     * dealOrderBillDetailMsg returns at once and the lines keep their trip dates and cities
     * instead of those parsed from the order.
     */
    public static List<DynamicObject> initOrderEntrys(DynamicObject targetBill, DynamicObject targetTripEntry, Set<Long> travelerIdSet, List<DynamicObject> tripOrders, boolean isShowInvoiceEntry,
                                                      boolean pullTravelOrders, Map<String, Object> existMontrhEntryMap, DynamicObject reqBill, OrderExpenseDetailContext orderExpenseDetailContext) {
        return initOrderEntrys(targetBill, targetTripEntry, travelerIdSet, tripOrders, isShowInvoiceEntry, pullTravelOrders, existMontrhEntryMap, reqBill, "", orderExpenseDetailContext);
    }

    /**
     * Splits service fees out of order lines into separate service-fee lines. The first pass
     * collects the order numbers already carried by service-fee lines. The second pass subtracts
     * each remaining order's fee from its own line and groups the fees by server, cost company
     * name and service tax rate. The third pass builds one line per group and merges it through
     * updateServiceOrderEntrys. Nothing happens unless the company parameter ticketservicesplit is
     * 1 and an expense item exists for operation type G.
     */
    public static void fillservicefee(DynamicObject targetBill, DynamicObject targetTripEntry, List<DynamicObject> orderbills, Boolean pulltravelorder, Boolean isadd, OrderExpenseDetailContext orderExpenseDetailContext) {
        DynamicObject company = targetBill.getDynamicObject("company");
        // A bill without a company uses id 0 for every parameter and rate lookup below.
        Long companyId = company == null ? Long.valueOf(0L) : ErCommonUtils.getPk(company);

        // 是否拆分服务费
        if (1 != SystemParamterUtil.getcheckparamDefaute(companyId.longValue(), "ticketservicesplit")) {
            logger.info("商旅集成，服务费未拆分 {}", companyId);
            return;
        }

        // The G-type expense item found here becomes the expense item and icon of every
        // service-fee line this method creates.
        DynamicObject tripItem = TripBusinessRelatDailyBusinessUtil.getExpenseitemByOrder(AbstractOrderModel.OperationType.G.getKey(), companyId);
        if (tripItem == null) {
            logger.info("商旅集成，无服务费类型差旅项目 {}", companyId);
            return;
        }

        // The trip entry's line collection is changed in place: order lines are reduced and
        // service-fee lines are added or merged into it.
        DynamicObjectCollection entrys = targetTripEntry.getDynamicObjectCollection("entryentity");

        // Group key "server,cost company name,service rate" maps to an accumulator. It holds
        // summed fee and fee tax, comma-joined order numbers and form ids, a traveler-id set, and
        // the currency, rate, quote type and precision of the group's first order.
        Map<String, Map<String, Object>> servicefeeMap = Maps.newHashMapWithExpectedSize(0);
        // Set to true once any grouped order's settings report deductible while the monthly offset
        // parameter is 1, and never set back. When the parameter is not 1 it stays false, so the
        // new lines get offset false.
        Boolean isdeductible = false;

        //已经抵扣过了的不再抵扣
        List<String> sordernums = new ArrayList<>();
        // The monthly offset parameter is read once. It decides both whether isdeductible can
        // become true and which flag is written to each new line's offset field.
        int getReimburseMonthlyOffsetValue = SystemParamterUtil.getloancheckparam(companyId, "getreimbursemonthlyoffset");
        // First pass: a line counts as a service-fee line when its expense item's operationtype
        // yields an indexOf greater than 0 for the G key. Lines without an order number are
        // ignored.
        for (DynamicObject entry : entrys) {
            if (entry.get("ordernum") == null || StringUtils.isEmpty(entry.get("ordernum").toString())) {
                continue;
            }
            Long id = (entry.getDynamicObject("expenseitem") == null ? 0L : entry.getDynamicObject("expenseitem").getLong("id"));
            DynamicObject tripexpenseitem = BusinessDataServiceHelper.loadSingleFromCache(id, "er_tripexpenseitem");
            if (tripexpenseitem != null && tripexpenseitem.getString("operationtype").indexOf(AbstractOrderModel.OperationType.G.getKey()) > 0) {
                // Service-fee lines hold comma-joined order numbers. For example, "A1,A2" adds
                // both A1 and A2, so neither order's fee is split again.
                String[] ordernums = entry.getString("ordernum").split(",");
                for (String ordernum : ordernums) {
                    sordernums.add(ordernum);
                }
            }
        }
        // Second pass: walks the order lines and matches each one to the passed orders by exact
        // order number.
        for (DynamicObject entry : entrys) {
            if (entry.get("ordernum") == null || StringUtils.isEmpty(entry.get("ordernum").toString())) {
                continue;
            }
            Long id = (entry.getDynamicObject("expenseitem") == null ? 0L : entry.getDynamicObject("expenseitem").getLong("id"));
            DynamicObject tripexpenseitem = BusinessDataServiceHelper.loadSingleFromCache(id, "er_tripexpenseitem");
            // Service-fee lines themselves are never reduced or regrouped.
            if (tripexpenseitem != null && tripexpenseitem.getString("operationtype").indexOf(AbstractOrderModel.OperationType.G.getKey()) > 0) {
                continue;
            }
            for (DynamicObject orderbill : orderbills) {
                if (!entry.get("ordernum").equals(orderbill.get("ordernum"))) {
                    continue;
                }
                // An order already covered by a service-fee line is skipped. Without this, its fee
                // would be subtracted from its line a second time.
                if (sordernums.contains(orderbill.getString("ordernum"))) {
                    continue;
                }

                String server = orderbill.getString("server");
                String orderFormId = orderbill.getDynamicObjectType().getName();
                // The cost company name is part of the group key. Orders without a cost company
                // group under an empty name.
                String expcommitcomnum = "";
                if (orderbill.getDynamicObject("expcommitcomnum") != null) {
                    expcommitcomnum = orderbill.getDynamicObject("expcommitcomnum").getString("name");
                }

                // The order's traveler is collected per group so the new line can list every
                // traveler whose fee it carries.
                Long sourcetravelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(orderbill);

                Map<String, Object> invoiceSetMap = null;
                // Because && binds tighter than ||, the ticket-status test applies only to plane
                // bills. Used or changed plane tickets, and every hotel, car, train or meal order,
                // get full settings. A refunded plane ticket gets service-only settings. Any other
                // plane status leaves the map null, and its line is not split.
                if (StringUtils.equals("er_planebill", orderFormId) && (StringUtils.equals(orderbill.getString("ticketstatus"), "USED") || StringUtils.equals(orderbill.getString("ticketstatus"), "CHANGED"))
                        || StringUtils.equals("er_hotelbill", orderFormId) || StringUtils.equals("er_vehiclebill", orderFormId) || StringUtils.equals("er_trainbill", orderFormId) || StringUtils.equals("er_mealbill", orderFormId)) {
                    // The four-argument call passes the bill, so the company's monthly offset and
                    // split parameters shape isdeductible and the isSplitServiceFee entry.
                    invoiceSetMap = getInvoiceInfoByOperation(orderbill, server, null, targetBill);
                } else if (StringUtils.equals("er_planebill", orderFormId) && StringUtils.equals(orderbill.getString("ticketstatus"), "REFOUND")) {
                    invoiceSetMap = getInvoiceInfoByOperation(orderbill, server, Serviceitem.SERVICE);
                }
                logger.info("服务费差旅项目，开票设置：{}", JSON.toJSONString(invoiceSetMap));
                logger.info("服务费差旅项目，orderFormId：{}", orderFormId);

                // With no settings, the line keeps its amounts and contributes nothing to any
                // group.
                if (invoiceSetMap != null) {
                    BigDecimal servicefee = orderbill.getBigDecimal("servicefee");
                    // Fee and fee tax are taken as BigDecimal values from the map that
                    // calculateInvoiceSet filled. The fee tax is fee × rate / (1 + rate), rounded
                    // to 2 places.
                    BigDecimal serviceDeductrate = (BigDecimal) invoiceSetMap.getOrDefault("serviceDeductrate", "0");
                    BigDecimal serviceamounttax = (BigDecimal) invoiceSetMap.getOrDefault("serviceamounttax", "0");

                    // Only a true flag is copied, so one deductible order in any group makes
                    // isdeductible true for the rest of the method.
                    if ((Boolean) invoiceSetMap.get("isdeductible") && getReimburseMonthlyOffsetValue == 1) {
                        isdeductible = (Boolean) invoiceSetMap.get("isdeductible");
                    }
                    // The precision of the line's entryamount field is used for this line's
                    // conversions and is stored as the group's precision.
                    int precision = AmountUtils.getAmountFieldPrecision(entry, "entryamount");

                    //币种金额
                    Object currencyObj = orderbill.get("currency");
                    // A missing order currency or bill currency becomes -1 in the rate key below.
                    Long currencyId = currencyObj == null ? Long.valueOf(-1L) : ErCommonUtils.getPk(currencyObj);
                    DynamicObject targetCurrencyObj = targetBill.getDynamicObject("currency");
                    Long targetCurrencyId = targetCurrencyObj == null ? Long.valueOf(-1L) : ErCommonUtils.getPk(targetCurrencyObj);
                    Map<String, Object> exchangeMap = new HashMap<String, Object>();
                    // With a context, rates come from its precomputed cache keyed by company, cost
                    // company, both currencies and business date. A missing key leaves the map
                    // empty. Without a context, the rate is read from system parameters.
                    if (null != orderExpenseDetailContext) {
                        ExchangeRates exchangeRates = orderExpenseDetailContext.getExchangeRates();
                        Object orderCosCompany = orderbill.get("expcommitcomnum");
                        Long cosCompanyId = orderCosCompany == null ? Long.valueOf(0L) : ErCommonUtils.getPk(orderCosCompany);
                        ExchangeRateDataKey exchangeRateDataKey = new ExchangeRateDataKey(companyId, cosCompanyId, currencyId, targetCurrencyId, (Date) targetBill.get("bizdate"));
                        if (exchangeRates.exist(exchangeRateDataKey)) {
                            exchangeMap = exchangeRates.get(exchangeRateDataKey).getExchangeRateMap();
                        }
                    } else {
                        exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId, orderbill.get("expcommitcomnum"), currencyId,
                                ErCommonUtils.getPk(targetBill.getDynamicObject("currency")), targetBill.get("bizdate"));
                    }

                    // An empty rate map falls back to quote type "0" and rate 1, so the group's
                    // converted amount then equals its original amount before rounding.
                    String quoteType = (String) ObjectUtils.defaultIfNull(exchangeMap.get("quoteType"), "0");
                    BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeMap.get("exchangeRate"), BigDecimal.ONE);

                    // Example: server S1, cost company Co and service rate 0.06 give key
                    // "S1,Co,0.06". Two orders sharing all three values share one service-fee
                    // line. Rates are compared as BigDecimal text, so the key uses the rate's
                    // scale as stored.
                    String key = server + "," + expcommitcomnum + "," + serviceDeductrate;
                    logger.info("服务费差旅项目，按服务商费用承担公司税率分组 key:{}", key);
                    // Merge branch: fee and fee tax are summed. Order numbers and form ids are
                    // appended in the same order, so position i of both lists refers to the same
                    // order, which deleteServiceOrderEntrys relies on. The order bill and the
                    // SERVICE flag are overwritten by the latest order.
                    if (servicefeeMap.containsKey(key)) {
                        Map<String, Object> map = servicefeeMap.get(key);
                        map.put("servicefee", ((BigDecimal) map.get("servicefee")).add(servicefee));
                        map.put("serviceamounttax", ((BigDecimal) map.get("serviceamounttax")).add(serviceamounttax));
                        map.put("ordernum", map.get("ordernum") + "," + orderbill.get("ordernum"));
                        map.put("formid", map.get("formid") + "," + orderFormId);
                        // Travelers sit under key + ",sourcetravelerids" as a Set, so a traveler
                        // with several orders in one group is counted once.
                        Set<Long> sourcetravelerids = (Set<Long>) map.get(key + ",sourcetravelerids");
                        sourcetravelerids.add(sourcetravelerId);
                        map.put(key + ",sourcetravelerids", sourcetravelerids);
                        map.put("orderBill", orderbill);
                        map.put("serviceDeductible", invoiceSetMap.get("SERVICE"));
                        servicefeeMap.put(key, map);
                    } else {
                        // First order of a group: its currency, rate, quote type, precision, cost
                        // company and cost department are kept for the whole group.
                        Map<String, Object> map = Maps.newHashMapWithExpectedSize(0);
                        Set<Long> sourcetravelerids = new HashSet<>();
                        map.put("servicefee", servicefee);
                        map.put("serviceamounttax", serviceamounttax);
                        map.put("ordernum", orderbill.get("ordernum"));
                        map.put("currencyId", currencyId);
                        map.put("quoteType", quoteType);
                        map.put("exchangeRate", exchangeRate);
                        map.put("precision", precision);
                        map.put("expcommitcomnum", orderbill.getDynamicObject("expcommitcomnum"));
                        map.put("expcommitdepnum", orderbill.getDynamicObject("expcommitdepnum"));

                        // Check-in and check-out dates are stored only when the group's first
                        // order is a hotel bill. They later become the service-fee line's dates.
                        if (orderFormId.equals("er_hotelbill")) {
                            map.put("checkindate", orderbill.getDate("checkindate"));
                            map.put("checkoutdate", orderbill.getDate("checkoutdate"));
                        }
                        map.put("formid", orderFormId);
                        map.put(key + ",sourcetravelerids", sourcetravelerids);
                        sourcetravelerids.add(sourcetravelerId);

                        map.put("orderBill", orderbill);
                        map.put("serviceDeductible", invoiceSetMap.get("SERVICE"));
                        servicefeeMap.put(key, map);
                    }

                    // When isadd is true, the fee and its tax come off the order line. Example:
                    // total 500, tax 30, fee 20, fee tax 1.13 give total 480, tax 28.87 and net
                    // 451.13. When isadd is false, the amounts stay and only derived fields and
                    // the tax rate are rewritten.
                    BigDecimal taxamount = entry.getBigDecimal("taxamount");
                    BigDecimal totalamount = entry.getBigDecimal("orientryamount");
                    if (isadd) {
                        taxamount = taxamount.subtract(serviceamounttax);
                        totalamount = totalamount.subtract(servicefee);
                    }
                    entry.set("taxamount", taxamount);
                    // Approved tax and deductible tax are reset to the reduced tax, so all three
                    // tax fields agree after the split.
                    entry.set("approvetax", taxamount);
                    entry.set("deductibletax", taxamount);
                    entry.set("orientryamount", totalamount);

                    // The converted total uses the line's own exchange rate and quote type, not
                    // the group rate stored above.
                    BigDecimal curTotalAmount = AmountUtils.getCurrencyAmount(totalamount, entry.getBigDecimal("exchangerate"), precision, entry.getString("detailquotetype"));
                    entry.set("entryamount", curTotalAmount);
                    entry.set("orientryappamount", totalamount);
                    entry.set("entryappamount", curTotalAmount);
                    // Net amount and price both equal total minus tax, in the order currency.
                    entry.set("notaxamount", totalamount.subtract(taxamount));
                    entry.set("price", totalamount.subtract(taxamount));
                    BigDecimal curprice = AmountUtils.getCurrencyAmount(totalamount.subtract(taxamount), entry.getBigDecimal("exchangerate"), precision, entry.getString("detailquotetype"));
                    entry.set("curprice", curprice);
                    // Line tax rate: a plane order of order type T uses the itinerary refund rate.
                    // A plane order with a non-zero itinerary rate uses that rate. Everything else
                    // uses the ticket rate. The rate is stored as a percentage, so 0.09 becomes 9.
                    BigDecimal deductrate = BigDecimal.ZERO;
                    if ("er_planebill".equals(orderFormId) && AbstractOrderModel.OrderType.T.getKey().equals(orderbill.getString("ordertype"))) {
                        deductrate = (BigDecimal) invoiceSetMap.getOrDefault("itineraryRefundDeductrate", "0");
                    } else if ("er_planebill".equals(orderFormId) && !"0".equals(invoiceSetMap.getOrDefault("itineraryDeductrate", "0").toString())) {
                        deductrate = (BigDecimal) invoiceSetMap.getOrDefault("itineraryDeductrate", "0");
                    } else {
                        deductrate = (BigDecimal) invoiceSetMap.getOrDefault("ticketDeductrate", "0");
                    }
                    logger.info("服务费源单差旅项目，税率：{}", deductrate);
                    entry.set("taxrate", deductrate.multiply(new BigDecimal(100)));
                }
            }
        }

        // Third pass: one candidate service-fee line per group. Groups whose fee sum is zero
        // produce no line.
        for (Iterator<Map.Entry<String, Map<String, Object>>> iterator = servicefeeMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Map<String, Object>> mapEntry = iterator.next();
            Map<String, Object> map = mapEntry.getValue();
            logger.info("服务费差旅项目，新增服务费项目组：{}", map);

            String key = mapEntry.getKey();
            // Only the server (index 0) and the service rate text (index 2) are read from the key.
            // The cost company object comes from the accumulator instead.
            String server = key.split(",")[0];
            String serviceDeductrate = key.split(",")[2];

            BigDecimal servicefee = (BigDecimal) map.get("servicefee");
            int precision = (int) map.get("precision");

            if (servicefee.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            BigDecimal serviceamounttax = (BigDecimal) map.get("serviceamounttax");
            DynamicObject expcommitcomnum = (DynamicObject) map.get("expcommitcomnum");
            DynamicObject expcommitdepnum = (DynamicObject) map.get("expcommitdepnum");
            String ordernum = (String) map.get("ordernum");
            String formid = (String) map.get("formid");
            Long currencyId = (Long) map.get("currencyId");
            BigDecimal exchangeRate = (BigDecimal) map.get("exchangeRate");
            String quoteType = (String) map.get("quoteType");
            Set<Long> sourcetraveleridList = (Set<Long>) map.get(key + ",sourcetravelerids");

            // Groups exist only when at least one line was matched, so the collection is not empty
            // here and its first line supplies the row type.
            DynamicObject dynamicObject = new DynamicObject(entrys.get(0).getDynamicObjectType());
            // The rate text from the key becomes a percentage, so "0.06" gives taxrate 6, the same
            // scale isServicefee compares against.
            dynamicObject.set("taxrate", new BigDecimal(serviceDeductrate).multiply(new BigDecimal(100)));
            dynamicObject.set("expenseitem", tripItem);
            dynamicObject.set("pic", tripItem.getString("expenseitemicon"));
            // With the monthly offset parameter at 1, offset is the SERVICE flag of the group's
            // latest order. Otherwise it is the shared isdeductible, which is then false.
            dynamicObject.set("offset", getReimburseMonthlyOffsetValue == 1 ? map.get("serviceDeductible") : isdeductible);

            dynamicObject.set("entrycurrency_id", currencyId);
            dynamicObject.set("exchangerate", exchangeRate);
            dynamicObject.set("detailquotetype", quoteType);

            // 价税合计
            BigDecimal totalAmount = servicefee;
            // The fee is tax-inclusive. Example: fee 20 with tax 1.13 gives net 18.87 and price
            // 18.87, converted at the group's first-order rate and precision.
            BigDecimal curTotalAmount = AmountUtils.getCurrencyAmount(totalAmount, exchangeRate, precision, quoteType);
            dynamicObject.set("taxamount", serviceamounttax);
            dynamicObject.set("approvetax", serviceamounttax);
            dynamicObject.set("deductibletax", serviceamounttax);
            dynamicObject.set("orientryamount", totalAmount);
            dynamicObject.set("entryamount", curTotalAmount);
            dynamicObject.set("orientryappamount", totalAmount);
            dynamicObject.set("entryappamount", curTotalAmount);
            dynamicObject.set("notaxamount", totalAmount.subtract(serviceamounttax));

            dynamicObject.set("price", totalAmount.subtract(dynamicObject.getBigDecimal("deductibletax") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("deductibletax")));
            BigDecimal curPrice = AmountUtils.getCurrencyAmount(dynamicObject.getBigDecimal("price"), exchangeRate, precision, quoteType);
            dynamicObject.set("curprice", curPrice);


            // For billkind "0" the line first takes the trip entry's dates. aboutOrder below does
            // not touch them when no order is given, and hotel groups then override them with
            // check-in and check-out dates.
            if (StringUtils.equals("0", targetBill.getString("billkind"))) {
                dynamicObject.set("trip2startdate", targetTripEntry.getDate("startdate"));
                dynamicObject.set("trip2enddate", targetTripEntry.getDate("enddate"));
            }
            // With a null order, aboutOrder blanks the order fields, sets the item source and
            // settlement type "2", and clears the travelers. The lines that follow refill
            // provider, order numbers, form ids and travelers from the group.
            aboutOrder(companyId, null, dynamicObject, "");
            if (formid.equals("er_hotelbill")) {
                dynamicObject.set("trip2startdate", map.get("checkindate"));
                dynamicObject.set("trip2enddate", map.get("checkoutdate"));
            }

            dynamicObject.set("pulltravelorder", pulltravelorder);
            dynamicObject.set("provider", server);
            dynamicObject.set("ordernum", ordernum);
            dynamicObject.set("orderformid", formid);

            // Traveler rows are rebuilt from the group's set, and the count is the set size.
            // Example: orders of travelers 7, 7 and 9 give two rows and count 2.
            DynamicObjectCollection tripTravlerColl = dynamicObject.getDynamicObjectCollection("trip2travelers");
            logger.info("服务费差旅项目，多出差人:{}", sourcetraveleridList);
            if (tripTravlerColl.size() > 0) {
                tripTravlerColl.clear();
            }
            for (Long aLong : sourcetraveleridList) {
                DynamicObject tripTravler = tripTravlerColl.addNew();
                tripTravler.set("fbasedataid_id", aLong);
            }

            dynamicObject.set("trip2travelerscount", sourcetraveleridList.size());

            // Cost company and department come from the first order of the group.
            dynamicObject.set("travelcostcompany_id", ErCommonUtils.getPk(expcommitcomnum));
            dynamicObject.set("travelcostdept_id", ErCommonUtils.getPk(expcommitdepnum));
            // Happen date, travel expense item and quota-control department are filled only where
            // still empty, before the line is merged or appended.
            setExpenseItemLqouotactl(targetBill, targetTripEntry, dynamicObject);
            // Merges into an existing service-fee line with the same provider, cost company and
            // rate, or else appends the new line.
            updateServiceOrderEntrys(targetTripEntry, dynamicObject);
        }
    }

    /**
     * Reverses the service-fee split for one order line that is being removed. A service-fee line
     * carrying only that order is removed in "move" mode, or else its order number is added to
     * ordernumList for the caller. A merged line has the order's fee and fee tax subtracted, its
     * number and form id dropped, and one traveler removed. The same list that was passed in is
     * returned, possibly grown.
     */
    public static List<String> deleteServiceOrderEntrys(DynamicObject targetBill, DynamicObject targetTripEntry, DynamicObject dynamicObject, List<String> ordernumList, String type) {
        DynamicObjectCollection entrys = targetTripEntry.getDynamicObjectCollection("entryentity");
        logger.info("删除订单，对应订单信息：{}", dynamicObject.getString("ordernum"));
        // Without fee splitting no service-fee lines exist, so the list is returned unchanged.
        if (1 != SystemParamterUtil.getcheckparamDefaute(ErCommonUtils.getPk(targetBill.getDynamicObject("company")).longValue(), "ticketservicesplit")) {
            return ordernumList;
        }

        if (entrys.size() == 0) {
            return ordernumList;
        }
        // An explicit iterator is needed because "move" mode removes lines during the walk.
        Iterator<DynamicObject> iterator = entrys.iterator();
        while (iterator.hasNext()) {
            DynamicObject entry = iterator.next();
            // An order line without an order number can match no service-fee line, so every line
            // is skipped.
            if (null == dynamicObject.getString("ordernum") || dynamicObject.getString("ordernum").isEmpty()) {
                continue;
            }
            // The service line's numbers are compared as a list. Example: removing A1 matches
            // "A1,A12" through its first element, while "A12" alone would not match.
            List<String> list = Arrays.asList(entry.getString("ordernum").split(","));
            if (!list.contains(dynamicObject.getString("ordernum"))) {
                continue;
            }
            logger.info("删除订单，同步删除服务费订单，订单号满足条件：{}", entry.getString("ordernum"));
            if (null == entry.getDynamicObject("expenseitem")) {
                continue;
            }
            Long id = entry.getDynamicObject("expenseitem").getLong("id");
            // The expense item is queried fresh each time. Only lines whose item's operationtype
            // contains the G key are treated as service-fee lines.
            DynamicObject tripexpenseitem = QueryServiceHelper.queryOne("er_tripexpenseitem", "operationtype,id,attribute,expenseitemicon,taxrate", new QFilter[]{new QFilter("id", "=", id)});
            if (null == tripexpenseitem || tripexpenseitem.getString("operationtype").indexOf(AbstractOrderModel.OperationType.G.getKey()) == -1) {
                continue;
            }

            logger.info("删除订单，同步删除服务费订单，服务费满足条件：{}", dynamicObject.getString("ordernum"));
            // The service line carries exactly this one order: it is either dropped in "move" mode
            // or reported to the caller, and left untouched otherwise.
            if (entry.getString("ordernum").equals(dynamicObject.getString("ordernum"))) {
                logger.info("删除订单，同步删除服务费订单，iterator.remove();：{}", entry.getString("ordernum"));
                if ("move".equals(type)) {
                    iterator.remove();
                    continue;
                } else {
                    ordernumList.add(entry.getString("ordernum"));
                    continue;
                }
            }
            String orderformid = dynamicObject.getString("orderformid");

            // The order is first looked up by number to get its id, then loaded in full, so
            // server, ticket status, traveler and service fee are all available.
            DynamicObject orderbill = BusinessDataServiceHelper.loadSingle(orderformid, "id", new QFilter[]{new QFilter("ordernum", "=", dynamicObject.getString("ordernum"))});

            if (null == orderbill) {
                continue;
            }
            orderbill = BusinessDataServiceHelper.loadSingle(orderbill.getLong("id"), orderformid);
            if (null == orderbill) {
                continue;
            }

            String server = orderbill.getString("server");
            Long sourcetravelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(orderbill);

            // Same status rule as fillservicefee, but the three-argument call applies no company
            // parameters. Only the fee tax is used from the result.
            Map<String, Object> invoiceSetMap = null;
            if (StringUtils.equals("er_planebill", orderformid) && (StringUtils.equals(orderbill.getString("ticketstatus"), "USED") || StringUtils.equals(orderbill.getString("ticketstatus"), "CHANGED"))
                    || StringUtils.equals("er_hotelbill", orderformid) || StringUtils.equals("er_vehiclebill", orderformid) || StringUtils.equals("er_trainbill", orderformid) || StringUtils.equals("er_mealbill", orderformid)) {
                invoiceSetMap = getInvoiceInfoByOperation(orderbill, server, null);
            } else if (StringUtils.equals("er_planebill", orderformid) && StringUtils.equals(orderbill.getString("ticketstatus"), "REFOUND")) {
                invoiceSetMap = getInvoiceInfoByOperation(orderbill, server, Serviceitem.SERVICE);
            }
            if (invoiceSetMap != null) {
                BigDecimal servicefee = orderbill.getBigDecimal("servicefee");
                BigDecimal serviceamounttax = (BigDecimal) invoiceSetMap.getOrDefault("serviceamounttax", "0");

                // Approved tax is copied after the tax is reduced, so both fields drop by the same
                // fee tax.
                entry.set("taxamount", entry.getBigDecimal("taxamount").subtract(serviceamounttax));
                entry.set("approvetax", entry.getBigDecimal("taxamount"));
                entry.set("orientryamount", entry.getBigDecimal("orientryamount").subtract(servicefee));
                // As in fillservicefee, the converted amounts are reduced by the fee converted
                // at the line's own rate and quote type.
                int precision = AmountUtils.getAmountFieldPrecision(entry, "entryamount");
                // Example: a fee of 20 at rate 7 with quote type "0" reduces entryamount and
                // entryappamount by the fee as converted by AmountUtils, while the
                // original-currency fields drop by 20.
                BigDecimal curServicefee = AmountUtils.getCurrencyAmount(servicefee, entry.getBigDecimal("exchangerate"), precision, entry.getString("detailquotetype"));
                entry.set("entryamount", entry.getBigDecimal("entryamount").subtract(curServicefee));
                entry.set("orientryappamount", entry.getBigDecimal("orientryappamount").subtract(servicefee));
                entry.set("entryappamount", entry.getBigDecimal("entryappamount").subtract(curServicefee));
                // Net amount and price are recomputed from the converted approved amount minus
                // tax, and curprice copies price.
                entry.set("notaxamount", entry.getBigDecimal("entryappamount").subtract(entry.getBigDecimal("taxamount")) == null ? BigDecimal.ZERO : entry.getBigDecimal("entryappamount").subtract(entry.getBigDecimal("taxamount")));
                entry.set("price", entry.getBigDecimal("entryappamount").subtract(entry.getBigDecimal("taxamount")));
                entry.set("curprice", entry.getBigDecimal("price"));
                // Deductible tax is reduced from its own previous value, not reset from the tax
                // amount.
                entry.set("deductibletax", entry.getBigDecimal("deductibletax").subtract(serviceamounttax));

                String ordernum = entry.getString("ordernum");
                String formid = entry.getString("orderformid");

                // Order numbers and form ids are rebuilt without the removed order, keeping their
                // positions paired. Example: "A,B,C" and "p,h,t", removing B, give "A,C" and
                // "p,t". Removing C yields "A,B," and the trailing comma is trimmed below.
                StringBuilder sbnum = new StringBuilder();
                StringBuilder sbid = new StringBuilder();
                String[] nums = ordernum.split(",");
                String[] ids = formid.split(",");
                for (int i = 0; i < nums.length; i++) {
                    String num = nums[i];
                    if (!num.equals(dynamicObject.getString("ordernum"))) {
                        sbnum.append(num);
                        sbid.append(ids[i]);
                        if (i != nums.length - 1) {
                            sbnum.append(",");
                            sbid.append(",");
                        }
                    }
                }
                entry.set("ordernum", sbnum.toString().endsWith(",") ? sbnum.substring(0, sbnum.length() - 1) : sbnum.toString());
                entry.set("orderformid", sbid.toString().endsWith(",") ? sbid.substring(0, sbid.length() - 1) : sbid.toString());

                DynamicObjectCollection tripTravlerColl = entry.getDynamicObjectCollection("trip2travelers");
                // One traveler row of the removed order is dropped, and the count follows the
                // rows that remain on this merged line.
                for (DynamicObject tripTravler : tripTravlerColl) {
                    // Only the first row of that traveler is removed, even if the traveler occurs
                    // twice. The loop stops right after the change to the collection.
                    if (sourcetravelerId != null && sourcetravelerId.longValue() == tripTravler.getLong("fbasedataid_id")) {
                        tripTravlerColl.remove(tripTravler);
                        break;
                    }
                }
                entry.set("trip2travelerscount", tripTravlerColl.size());
            }
        }
        return ordernumList;
    }

    /**
     * Merges a freshly built service-fee line into every existing line that isServicefee accepts,
     * adding all amounts and appending numbers, form ids and travelers. If no line accepts it, the
     * new line is appended. A line that already contains the new order number only marks the merge
     * as done.
     */
    private static void updateServiceOrderEntrys(DynamicObject targetTripEntry, DynamicObject dynamicObject) {
        logger.info("服务费差旅项目，更新订单服务费：{}", dynamicObject);
        DynamicObjectCollection entrys = targetTripEntry.getDynamicObjectCollection("entryentity");
        Boolean isUpdate = false;
        for (DynamicObject entry : entrys) {
            if (!isServicefee(dynamicObject, entry)) {
                continue;
            }
            // Substring test on the joined numbers. For example, an existing "A1,A2" and a new
            // "A2" count as already merged and add no amounts.
            if (entry.getString("ordernum").indexOf(dynamicObject.getString("ordernum")) != -1) {
                isUpdate = true;
                continue;
            }

            // Every amount, net, price and tax field is summed, so the merged line equals the sum
            // of the fee lines it absorbs.
            entry.set("orientryamount", entry.getBigDecimal("orientryamount").add(dynamicObject.getBigDecimal("orientryamount")));
            entry.set("entryamount", entry.getBigDecimal("entryamount").add(dynamicObject.getBigDecimal("entryamount")));
            entry.set("orientryappamount", entry.getBigDecimal("orientryappamount").add(dynamicObject.getBigDecimal("orientryappamount")));
            entry.set("entryappamount", entry.getBigDecimal("entryappamount").add(dynamicObject.getBigDecimal("entryappamount")));

            entry.set("notaxamount", entry.getBigDecimal("notaxamount").add(dynamicObject.getBigDecimal("notaxamount")));
            entry.set("price", entry.getBigDecimal("price").add(dynamicObject.getBigDecimal("price")));
            entry.set("curprice", entry.getBigDecimal("curprice").add(dynamicObject.getBigDecimal("curprice")));
            entry.set("taxamount", entry.getBigDecimal("taxamount").add(dynamicObject.getBigDecimal("taxamount")));
            entry.set("approvetax", entry.getBigDecimal("taxamount"));
            entry.set("deductibletax", entry.getBigDecimal("deductibletax").add(dynamicObject.getBigDecimal("deductibletax")));

            entry.set("ordernum", entry.getString("ordernum") + "," + dynamicObject.getString("ordernum"));
            entry.set("orderformid", entry.getString("orderformid") + "," + dynamicObject.getString("orderformid"));

            DynamicObjectCollection tripTravlerCollNew = dynamicObject.getDynamicObjectCollection("trip2travelers");
            DynamicObjectCollection tripTravlerColl = entry.getDynamicObjectCollection("trip2travelers");
            tripTravlerColl.addAll(tripTravlerCollNew);
            // The traveler count is the sum of both counts, and the traveler rows are appended
            // without removing duplicates.
            entry.set("trip2travelerscount", entry.getLong("trip2travelerscount") + dynamicObject.getLong("trip2travelerscount"));
            isUpdate = true;
        }

        // No compatible service-fee line existed, so the new line becomes a separate row.
        if (!isUpdate) {
            entrys.add(dynamicObject);
        }
    }

    /**
     * A line can absorb a new fee line only when four checks pass: its expense item has operation
     * type G, it has the same provider, its cost company is empty or equal, and it has an equal
     * tax rate. Each failed check is logged.
     */
    private static boolean isServicefee(DynamicObject dynamicObject, DynamicObject entry) {
        if (null == entry.getDynamicObject("expenseitem")) {
            logger.info("未匹配差旅项目");
            return false;
        }
        Long id = entry.getDynamicObject("expenseitem").getLong("id");
        DynamicObject tripexpenseitem = QueryServiceHelper.queryOne("er_tripexpenseitem", "operationtype,id,attribute,expenseitemicon,taxrate", new QFilter[]{new QFilter("id", "=", id)});
        if (null == tripexpenseitem || tripexpenseitem.getString("operationtype").indexOf(AbstractOrderModel.OperationType.G.getKey()) == -1) {
            logger.info("差旅项目非服务费");
            return false;
        }
        if (!entry.getString("provider").equals(dynamicObject.getString("provider"))) {
            logger.info("非 相同服务商");
            return false;
        }
        // An existing line without a cost company passes this check whatever the new line's
        // company is.
        if (null != entry.get("travelcostcompany_id") && !entry.get("travelcostcompany_id").equals(dynamicObject.get("travelcostcompany_id"))) {
            logger.info("非 相同费用承担公司");
            return false;
        }
        // compareTo ignores scale, so taxrate 6 and 6.00 count as the same rate.
        if (entry.getBigDecimal("taxrate").compareTo(dynamicObject.getBigDecimal("taxrate")) != 0) {
            logger.info("非 相同税率");
            return false;
        }
        return true;
    }

    /**
     * Fills three control fields on a detail line only where empty: happen date, and travel
     * expense item from the trip entry, and the quota-control department from QuotaCtrlUtil, using
     * that expense item, company, org and cost department.
     */
    private static void setExpenseItemLqouotactl(DynamicObject targetBill, DynamicObject targetTripEntry, DynamicObject entry) {
        DynamicObject company = targetBill.getDynamicObject("company");

        DynamicObject dept = targetBill.getDynamicObject("org");

        DynamicObject tripEntryCostdept = targetTripEntry.getDynamicObject("entrycostdept");

        Date tripEntryHappendate = targetTripEntry.getDate("triphappendate");
        if (entry.getDate("travelhappendate") == null) {
            entry.set("travelhappendate", tripEntryHappendate);
        }

        DynamicObject tripEntryExpenseitem = targetTripEntry.getDynamicObject("tripexpenseitem");
        if (entry.getDynamicObject("travelexpenseitem") == null) {
            entry.set("travelexpenseitem", tripEntryExpenseitem);
        }

        if (entry.getDynamicObject("travelquotactldept") == null) {
            Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(tripEntryExpenseitem, company, dept, tripEntryCostdept);
            entry.set("travelquotactldept_id", quotaCtrlDeptId);
        }
    }

    /**
     * 差旅
     * 如果存在订阅月结发票明细数据来自于代理平台，同步订单后，需要删除对应的数据
     * 
     * @param targetBill
     * @param orderBill
     * @param orderType
     */
    private static void deleteExistMonthInvoiceEntry(DynamicObject targetBill, DynamicObject orderBill, String orderType) {

        // Removes invoice lines from source "3" that match the order's ticket number or order
        // number and have the given order type. This keeps a synced order from appearing twice in
        // the invoice list. Matches are collected first and removed after the walk, so the
        // iterator is never disturbed.
        String ticketnum = orderBill.getString("ticketnum");
        String orderNum = orderBill.getString("ordernum");
        DynamicObjectCollection invoiceHeadEntrys = targetBill.getDynamicObjectCollection("invoiceentry");
        Iterator<DynamicObject> invoiceEntrys = invoiceHeadEntrys.iterator();
        DynamicObjectCollection collection = new DynamicObjectCollection();
        while (invoiceEntrys.hasNext()) {
            DynamicObject invoiceEntry = invoiceEntrys.next();
            String invoiceFrom = invoiceEntry.getString("invoicefrom");
            String invoiceNo = invoiceEntry.getString("invoiceno");
            String invoiceOrderType = invoiceEntry.getString("orderType");
            String invoiceOrderNum = invoiceEntry.getString("invoiceordernum");
            if (!"3".equals(invoiceFrom)) {
                continue;
            }
            // A line matches when either the invoice number equals the ticket number or the
            // invoice order number equals the order number.
            if (!StringUtils.equals(invoiceNo, ticketnum) && !StringUtils.equals(invoiceOrderNum, orderNum)) {
                continue;
            }
            // Invoice lines without an order type are always kept.
            if (invoiceOrderType != null && invoiceOrderType.equals(orderType)) {
                collection.add(invoiceEntry);
            }
        }
        if (collection.size() > 0) {
            invoiceHeadEntrys.removeAll(collection);
        }
    }

    /**
     * Builds or refreshes the detail line for one order. It fills expense item and control method,
     * seat grades, tax from invoice settings, currency and converted amounts, day counts,
     * high-season data, route fields, and cost company and department when pullTravelOrdrs is set.
     * The line is always appended at the end, including a reused monthly line.
     */
    private static void fillTripOrderMonthEntry(DynamicObject orderBill, DynamicObject targetBill, DynamicObject targetTripEntry,
            Map<String, Object> montrhEntryMap, boolean pullTravelOrdrs, String formId, OrderExpenseDetailContext orderExpenseDetailContext) {
        DynamicObject company = targetBill.getDynamicObject("company");
        Long companyId = company == null ? Long.valueOf(0L) : ErCommonUtils.getPk(company);

        // Marks the trip entry as holding order lines for each order processed.
        targetTripEntry.set("isexistmonthly", true);
        Object tripCurrency = orderBill.get("currency");
        // The trip entry's currency, rate and quote type are set only when the order has a
        // currency. The latest order processed wins.
        if (tripCurrency != null) {
            Map<String, Object> exchangeMap = new HashMap<String, Object>();
            if (null != orderExpenseDetailContext) {
                Object costCompany = orderBill.get("expcommitcomnum");
                Long costCompanyId = costCompany == null ? Long.valueOf(0L) : ErCommonUtils.getPk(costCompany);
                Long tripCurrencyId = ErCommonUtils.getPk(tripCurrency);
                DynamicObject targetBillCurrentcy = targetBill.getDynamicObject("currency");
                Long targetBillCurrentcyId = targetBillCurrentcy == null ? Long.valueOf(0L) : ErCommonUtils.getPk(targetBillCurrentcy);
                ExchangeRates exchangeRates = orderExpenseDetailContext.getExchangeRates();
                ExchangeRateDataKey exchangeRateDataKey = new ExchangeRateDataKey(companyId, costCompanyId, tripCurrencyId, targetBillCurrentcyId, (Date) targetBill.get("bizdate"));
                if (exchangeRates.exist(exchangeRateDataKey)) {
                    exchangeMap = exchangeRates.get(exchangeRateDataKey).getExchangeRateMap();
                }
            } else {
                exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId, orderBill.get("expcommitcomnum"), ErCommonUtils.getPk(tripCurrency),
                        ErCommonUtils.getPk(targetBill.getDynamicObject("currency")), targetBill.get("bizdate"));
            }
            targetTripEntry.set("tripcurrency", tripCurrency);
            String quoteType = (String) ObjectUtils.defaultIfNull(exchangeMap.get("quoteType"), "0");
            BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeMap.get("exchangeRate"), BigDecimal.ONE);
            targetTripEntry.set("tripexchangerate", exchangeRate);
            targetTripEntry.set("tripquotetype", quoteType);
        }
        logger.info("差旅报销单新增订单,ordernum匹配：{}", orderBill.getString("ordernum"));
        DynamicObjectCollection entrys = targetTripEntry.getDynamicObjectCollection("entryentity");
        DynamicObject entry = null;

        // An existing monthly line for this order number is reused. Its service-fee merges are
        // undone in "move" mode first, then it is taken out, refilled, and added again at the end.
        if (montrhEntryMap != null && montrhEntryMap.get(orderBill.getString("ordernum")) != null) {
            // 找出对应数据并从集合中移除
            entry = ((DynamicObject) montrhEntryMap.get(orderBill.getString("ordernum")));
            // 订单同步时，更新服务费项目
            deleteServiceOrderEntrys(targetBill, targetTripEntry, entry, new ArrayList<>(), "move");
            entrys.remove(entry);
            logger.info("差旅报销单新增订单,montrhEntryMap匹配：{}", JSON.toJSONString(montrhEntryMap.keySet()));
        } else {
            // Otherwise a new, empty line of the trip entry's detail type is created.
            entry = ORM.create().newDynamicObject("er_tripreimbursebill.tripentry.entryentity");
        }

        String operationType = orderBill.getString("operationtype");
        // 获取差旅项目
        DynamicObject tripItem = null;
        
        // The expense item is looked up by the order's operation type and company, from the
        // context cache when one is given.
        if(null != orderExpenseDetailContext){
            TripItemDataKey TripItemDataKey1 = new TripItemDataKey(operationType, companyId);
            tripItem = orderExpenseDetailContext.getTripItems().get(TripItemDataKey1);
        }else{
            tripItem = TripBusinessRelatDailyBusinessUtil.getExpenseitemByOrder(operationType, companyId);
        }  
        
        // 匹配到了差旅项目
        if (tripItem != null) {
            entry.set("expenseitem", tripItem);
            entry.set("pic", tripItem.getString("expenseitemicon"));
        }
        // The control method is set only for allowance or transport attributes. Other items keep
        // whatever control method the line already had.
        if (tripItem != null) {
            // 若业务线业务数据关联的费用项目是差补，则差补控制方式直接取差补标准的控制方式
            if (Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(tripItem.getString("attribute"))) {
                String tripStandardControlMethod = SystemParamterUtil.getTripStandardControlLevel(companyId).getValue();
                entry.set("controlmethod", tripStandardControlMethod);
            }
            // 若业务线业务数据关联的费用项目是交通，则交通控制方式直接取车辆标准的控制方式
            else if (Arrays.asList(VEHIC_ATTRIBUTE).contains(tripItem.getString("attribute"))) {
                String vehicleConType = SystemParamterUtil.getVehicleStdControlLevel(companyId).getValue();
                entry.set("controlmethod", vehicleConType);
            }
        }

        // 获取订单席别席等
        DynamicObjectCollection mulseatgradeCol = getTripOrderBillMulSeatGrage(targetTripEntry, orderBill, entry);
        // Seat grades are replaced only when a grade matched. With no match, a reused line keeps
        // its old grades.
        if (mulseatgradeCol != null) {
            DynamicObjectCollection mulseatgrades = entry.getDynamicObjectCollection("mulseatgrade");
            if (mulseatgrades.size() > 0) {
                mulseatgrades.clear();
            }
            for (DynamicObject dynamicObject : mulseatgradeCol) {
                DynamicObject mulseatgrade = mulseatgrades.addNew();
                mulseatgrade.set("fbasedataid_id", dynamicObject.get("fbasedataid_id"));
            }
        }
        String server = orderBill.getString("server");
        String orderFormId = orderBill.getDynamicObjectType().getName();
        BigDecimal totalTax = BigDecimal.ZERO;
        Map<String, Object> invoiceSetMap = null;

        // Same order-status rule as in fillservicefee. Here the four-argument call lets the
        // company parameters reshape tax and deductibility.
        if (StringUtils.equals("er_planebill", orderFormId) && (StringUtils.equals(orderBill.getString("ticketstatus"), "USED") || StringUtils.equals(orderBill.getString("ticketstatus"), "CHANGED"))
                || StringUtils.equals("er_hotelbill", orderFormId) || StringUtils.equals("er_vehiclebill", orderFormId) || StringUtils.equals("er_trainbill", orderFormId) || StringUtils.equals("er_mealbill", orderFormId)) {
            invoiceSetMap = getInvoiceInfoByOperation(orderBill, server, null, targetBill);
        } else if (StringUtils.equals("er_planebill", orderFormId) && StringUtils.equals(orderBill.getString("ticketstatus"), "REFOUND")) {
            invoiceSetMap = getInvoiceInfoByOperation(orderBill, server, Serviceitem.SERVICE);
        }
        if (invoiceSetMap != null) {
            // totalTax is ticket or itinerary tax plus service tax. Example: 6.00 plus 1.13 gives
            // 7.13 for deductible, tax and approved tax alike.
            totalTax = (BigDecimal) invoiceSetMap.get("totalTax");
            entry.set("deductibletax", totalTax);
            entry.set("taxamount", totalTax);
            entry.set("approvetax", entry.getBigDecimal("taxamount"));
            entry.set("approvetax", totalTax);

            // The offset flag is written only when settings were found. It is true only if the
            // monthly offset parameter is 1 and the settings say deductible.
            int getReimburseMonthlyOffsetValue = SystemParamterUtil.getloancheckparam(companyId, "getreimbursemonthlyoffset");
            Boolean isdeductible = false;
            if (getReimburseMonthlyOffsetValue == 1) {
                isdeductible = (Boolean) invoiceSetMap.get("isdeductible");
            }
            entry.set("offset", isdeductible);
        }

        // 币种信息
        DynamicObject orderCurrency = orderBill.getDynamicObject("currency");
        // 默认为1
        Long entryCurrencyId = ErCommonUtils.getPk(orderCurrency);
        entry.set("entrycurrency_id", entryCurrencyId == null ? 1 : entryCurrencyId);
        // 获取汇率信息
        Map<String, Object> exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId, orderBill.get("expcommitcomnum"), entryCurrencyId,
                ErCommonUtils.getPk(targetBill.getDynamicObject("currency")), targetBill.get("bizdate"));
        // This rate always comes from system parameters, even when a context cache is given.
        // Missing values fall back to quote type "0" and rate 1.
        String quoteType = (String) ObjectUtils.defaultIfNull(exchangeMap.get("quoteType"), "0");
        BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeMap.get("exchangeRate"), BigDecimal.ONE);
        entry.set("exchangerate", exchangeRate);
        entry.set("detailquotetype", quoteType);
        // 金额
        BigDecimal oriTotalAmount = orderBill.getBigDecimal("totalamount");
        // Precision is the order currency's amount precision, or 4 when the order has no currency.
        int precision = orderCurrency == null ? 4 : orderCurrency.getInt("amtprecision");
        BigDecimal totalAmount = AmountUtils.getCurrencyAmount(oriTotalAmount, exchangeRate, precision, quoteType);
        entry.set("orientryamount", oriTotalAmount);
        entry.set("entryamount", totalAmount);
        entry.set("orientryappamount", oriTotalAmount);
        entry.set("entryappamount", totalAmount);
        // Example: total 1000 with tax 90 gives net 910 and price 910. Without settings, the
        // deductible tax falls back to zero, so price equals the total.
        entry.set("notaxamount", oriTotalAmount.subtract(totalTax));
        BigDecimal price = oriTotalAmount.subtract(entry.getBigDecimal("deductibletax") == null ? BigDecimal.ZERO : entry.getBigDecimal("deductibletax"));
        entry.set("price", price);
        BigDecimal curPrice = AmountUtils.getCurrencyAmount(price, exchangeRate, precision, quoteType);
        entry.set("curprice", curPrice);

        // 不是日报时 保存差旅明细开始/结束日期
        if (StringUtils.equals("0", targetBill.getString("billkind"))) {
            entry.set("trip2startdate", targetTripEntry.getDate("startdate"));
            entry.set("trip2enddate", targetTripEntry.getDate("enddate"));
        }

        // daycount is the trip entry's day count. caldaycount starts equal to it and is converted
        // by the trip standard service for attribute "1".
        int dayCount = targetTripEntry.getInt("tripday");
        entry.set("daycount", dayCount);
        BigDecimal calDaycount = BigDecimal.valueOf(dayCount);
        // High-season data must be computed before aboutOrder, which reads highseason and triparea
        // when it handles hotel orders.
        if (tripItem != null && Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(tripItem.getString("attribute"))) {
            caculHighDayByOrder(targetTripEntry, entry, companyId, tripItem, orderExpenseDetailContext);
        }

        if (tripItem != null && tripItem.getString("attribute").equals("1")) {
            // 按差旅标准参数计算折算天数
            IErTripStdControlService erTripStdControlService = new ErTripStdControlServiceImpl();
            calDaycount = erTripStdControlService.calDaycount(dayCount, companyId);
        }
        // aboutOrder runs after this, so for hotel orders the night count it writes replaces this
        // caldaycount.
        entry.set("caldaycount", calDaycount);

        // 关联订单相关
        aboutOrder(companyId, orderBill, entry, formId);

        // 从行程单带出数据
        entry.set("pulltravelorder", pullTravelOrdrs);
        // 单据本身带出数据
        if (pullTravelOrdrs) {
            // Only for pulled travel orders do cost company, department and quota fields come from
            // the order.
            entry.set("travelcostcompany_id", ErCommonUtils.getPk(orderBill.get("expcommitcomnum")));
            entry.set("travelcostdept_id", ErCommonUtils.getPk(orderBill.get("expcommitdepnum")));
            setExpenseItemLqouotactl(targetBill, targetTripEntry, entry);
        }

        // The line is appended here even when it was reused, so refreshed lines move to the end
        // until the later sort.
        entrys.add(entry);
    }

    private static void caculHighDayByOrder(DynamicObject targetTripEntry, DynamicObject entry, Long companyId, DynamicObject tripItem,
            OrderExpenseDetailContext orderExpenseDetailContext) {
        /** 计算高峰期天数 **/
        Date begin = targetTripEntry.getDate("startdate");
        // Uses the trip entry's area, or, if it has none, derives one from the destination city.
        // The area for the company is found through the context filter or the trip standard
        // service. High-season days are then counted over the trip's start-to-end window.
        Date end = targetTripEntry.getDate("enddate");
        DynamicObject area = targetTripEntry.getDynamicObject("tripentryarea");
        if (area == null) {
            if (null != orderExpenseDetailContext) {
                Long cityId = ErCommonUtils.getPk(targetTripEntry.getDynamicObject("to"));
                // The context's area filters are keyed by the company id.
                QFilter tripareaOrgCtrlFilter = orderExpenseDetailContext.getTripAreaOrgCtrlFilterMap().get(ErCommonUtils.getPk(companyId));
                area = TripVhcStdChangeUtils.getTripAreaByCityIdAndCompanyId(cityId, tripareaOrgCtrlFilter);
            } else {
                IErTripStdService stdService = new ErTripStdServiceImp();
                area = stdService.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(targetTripEntry.getDynamicObject("to")), ErCommonUtils.getPk(companyId));
            }
        }
        BigDecimal originHighDay = TripHighSeasonStandardUtil.getHighSeasonDays(companyId, begin, end, area, tripItem);
        // Only a positive day count marks the line as high season and writes the derived area back
        // to the trip entry.
        if (originHighDay != null && originHighDay.compareTo(BigDecimal.ZERO) > 0) {
            entry.set("highseason", "1");
            entry.set("originhighseasondays", originHighDay);
            targetTripEntry.set("tripentryarea", area);
        }
        // triparea is set on every call, and may be null when no area was found.
        entry.set("triparea", area);
    }

    /**
     * 
     * @description 关联订单相关
     * @param companyId
     * @param orderBill
     * @param entry
     * @param formId
     */
    private static void aboutOrder(Long companyId, DynamicObject orderBill, DynamicObject entry, String formId) {
        // Copies order-specific route, date and travel data onto a line, then sets the common
        // order fields: form id, cities, mm-dd dates, item source, provider, order number,
        // settlement type "2" and the traveler. A null order leaves these fields empty and clears
        // the travelers.
        logger.info("处理订单相关信息:{},{}", companyId, orderBill);
        String fromCity = "";
        String toCity = "";
        String checkinDate = "";
        String checkoutDate = "";
        String orderFormId = "";
        String server = "";
        String ordernum = ""; // 订单号
        String iscancel = "";
        Long sourcetravelerId = 0L;
        // formId always goes into the map, so an empty or other form id makes
        // dealOrderBillDetailMsg skip every order type.
        Map<String, String> paramMap = new HashMap<>(8);
        paramMap.put("formId", formId);
        if (null != orderBill) {
            orderFormId = orderBill.getDynamicObjectType().getName();
            server = orderBill.getString("server");
            ordernum = orderBill.getString("ordernum");
            iscancel = orderBill.getString("ordertype");
            // 出差人id
            sourcetravelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(orderBill);
            paramMap.put("orderFormId", orderFormId);
            if (orderFormId.equals("er_planebill")) {
                // 机票
                fromCity = orderBill.getString("fromcityname");
                toCity = orderBill.getString("tocityname");
                // 按照mm-dd格式存储
                checkinDate = orderBill.getString("takeofftime");
                // substring(5, 10) takes the MM-dd part of a yyyy-MM-dd... text. A null takeoff
                // time stays null.
                checkinDate = checkinDate != null ? checkinDate.substring(5, 10) : checkinDate;
                checkoutDate = checkinDate;
                // 机建费
                BigDecimal airportprice = orderBill.getBigDecimal("airportprice");
                entry.set("airportconstructionfee", airportprice);

                // Only a used plane ticket with ordersort "1" puts its ticket number on the line
                // as the invoice number.
                if (StringUtils.equals(orderBill.getString("ordersort"), "1") && StringUtils.equals(orderBill.getString("ticketstatus"), "USED")) {
                    entry.set("invoiceno_entry", orderBill.getString("ticketnum"));
                }

                paramMap.put("startDate", orderBill.getString("takeofftime"));
                paramMap.put("endDate", orderBill.getString("landingtime"));
                paramMap.put("sourceCity", fromCity);
                paramMap.put("targetCity", toCity);
                dealOrderBillDetailMsg(paramMap, entry);
            } else if (orderFormId.equals("er_hotelbill")) {
                // 酒店
                Date sDate = orderBill.getDate("checkindate");
                Date eDate = orderBill.getDate("checkoutdate");

                // For hotels the calculated day count is the night count between check-in and
                // check-out.
                Long hotelNightDays = CommonServiceHelper.calcHotelNightDays(sDate, eDate);
                // 获取订单间夜数量
                entry.set("caldaycount", hotelNightDays);
                fromCity = orderBill.getString("cityname");
                toCity = fromCity;
                checkinDate = orderBill.getString("checkindate").substring(5, 10);
                checkoutDate = orderBill.getString("checkoutdate").substring(5, 10);

                entry.set("overdesc", orderBill.getString("overdesc"));
                entry.set("trip2startdate", sDate);
                entry.set("trip2enddate", eDate);

                // 计算入住期间的高峰期天数
                if (entry.getBoolean("highseason")) {
                    // highseason is set earlier by caculHighDayByOrder. Here the days are
                    // recounted over the stay instead of the whole trip.
                    DynamicObject expenseItem = entry.getDynamicObject("expenseitem");
                    DynamicObject area = entry.getDynamicObject("triparea");
                    BigDecimal originHighDay = TripHighSeasonStandardUtil.getHighSeasonDays(companyId, sDate, eDate, area, expenseItem);
                    entry.set("highseasondaycount", originHighDay);
                }
                // Hotels give only a target city. setDate returns early for hotels, so the line
                // keeps its check-in and check-out dates.
                paramMap.put("targetCity", fromCity);
                dealOrderBillDetailMsg(paramMap, entry);
            } else if (orderFormId.equals("er_vehiclebill")) {
                // 按照mm-dd格式存储
                fromCity = orderBill.getString("departaddress");
                toCity = orderBill.getString("arriveaddress");
                // Car orders get their cities and date text but never reach
                // dealOrderBillDetailMsg.
                checkinDate = orderBill.getString("usetime") == null ? "" : orderBill.getString("usetime").substring(5, 10);
                checkoutDate = checkinDate;
            } else if (orderFormId.equals("er_trainbill")) {
                fromCity = orderBill.getString("departaddress");
                toCity = orderBill.getString("arriveaddress");
                // Blank train times leave the date text empty rather than failing on substring.
                if (StringUtils.isNotBlank(orderBill.getString("departtime"))) {
                    checkinDate = orderBill.getString("departtime") == null ? "" : orderBill.getString("departtime").substring(5, 10);
                }
                if (StringUtils.isNotBlank(orderBill.getString("arrivetime"))) {
                    checkoutDate = orderBill.getString("arrivetime") == null ? "" : orderBill.getString("arrivetime").substring(5, 10);
                }
                paramMap.put("sourceCity", orderBill.getString("departcity"));
                paramMap.put("targetCity", orderBill.getString("arrivecity"));
                paramMap.put("startDate", orderBill.getString("departtime"));
                paramMap.put("endDate", orderBill.getString("arrivetime"));
                dealOrderBillDetailMsg(paramMap, entry);
            } else if (orderFormId.equals("er_mealbill")) {
                toCity = orderBill.getString("mealcityname");

                paramMap.put("targetCity", orderBill.getString("mealcityname"));
                paramMap.put("startDate", orderBill.getString("mealtime"));
                paramMap.put("endDate", orderBill.getString("mealtime"));
                dealOrderBillDetailMsg(paramMap, entry);
            }
        }

        entry.set("orderformid", orderFormId);
        entry.set("fromcity", fromCity);
        entry.set("tocity", toCity);
        entry.set("checkindate", checkinDate);
        entry.set("checkoutdate", checkoutDate);

        // 信息来源 商旅集成
        entry.set("itemfrom", ItemFrom.TripBusiness.getValue());
        // 服务商
        entry.set("provider", server);

        entry.set("orderformid", orderFormId);
        entry.set("ordernum", ordernum); // 订单号
        // Every order line gets settlement type "2", which adjuestExpenseDetailOrder sorts ahead
        // of other lines.
        entry.set("settlementtype", "2");
        // An order type of "T" in any case marks the line as a cancelled order. Other types leave
        // the flag as it was.
        if ("T".equalsIgnoreCase(iscancel)) {
            entry.set("iscancelorder", true); // 取消订单
        }
        // 带入出差人列表
        DynamicObjectCollection tripTravlerColl = entry.getDynamicObjectCollection("trip2travelers");
        // Travelers are always cleared. Only a real order adds its single traveler and sets the
        // count to 1.
        if (tripTravlerColl.size() > 0) {
            tripTravlerColl.clear();
        }
        // 有订单时带入订单出差人
        if (null != orderBill) {
            DynamicObject tripTravler = tripTravlerColl.addNew();
            tripTravler.set("fbasedataid_id", sourcetravelerId);
            entry.set("trip2travelerscount", 1);
        }
    }

    /**
     * Finds the seat grade for plane (cabin class, attribute "2") and train (seat combo display
     * name, attribute "4") orders. The result is converted into the line's multi-select seat-grade
     * values. Other order types pass null name and attribute to the fuzzy match, and null is
     * returned when nothing matches.
     */
    private static DynamicObjectCollection getTripOrderBillMulSeatGrage(DynamicObject targetTripEntry, DynamicObject orderBill, DynamicObject entry) {
        /** 航班、火车需要同步席等信息 **/
        String orderFormId = orderBill.getDynamicObjectType().getName();
        String attribute = null;
        String vhcName = null;
        DynamicObjectCollection mulseatgradeCol = null;
        if (StringUtils.equals(orderFormId, "er_planebill")) {
            vhcName = orderBill.getString("cabinclass");
            attribute = "2";
        }
        if (StringUtils.equals(orderFormId, "er_trainbill")) {
            // 火车座席等级
            String vhcNumber = orderBill.getString("trainseat");
            // The train seat is stored as a combo value, so the combo's value-to-name pairs are
            // read from metadata to get the seat name.
            ComboProp property = ((ComboProp) MetadataServiceHelper.getDataEntityType("er_trainbill").getProperty("trainseat"));
            Map trainSeatMap = new HashMap<>(property.getComboItems().size());
            List<ValueMapItem> comboItems = property.getComboItems();
            for (ValueMapItem comboItem : comboItems) {
                String key = comboItem.getValue();
                LocaleString value = comboItem.getName();
                trainSeatMap.put(key, value);
            }
            // String.valueOf turns a missing mapping into the text "null" for the fuzzy match.
            vhcName = String.valueOf(trainSeatMap.get(vhcNumber));
            attribute = "4";
        }
        String[] vhcSeatGradeArr = TripVhcStdChangeUtils.getFuzzyMatchingVhcSeatGrade(vhcName, attribute);
        if (vhcSeatGradeArr != null && vhcSeatGradeArr.length > 0) {
            // 获取席等（多选基础资料）
            DynamicObject mulseatgrade = TripVhcStdChangeUtils.getMulSeatGradeBasedataId(vhcSeatGradeArr[0], vhcSeatGradeArr[1]);
            // The first two elements of the match are used to load the seat-grade record.
            if (mulseatgrade != null) {
                // 按照mulseatgrade的类型 赋值到多选基础资料中
                mulseatgradeCol = BillRelateUtils.generateMultiPropValue(targetTripEntry, entry, "mulseatgrade", mulseatgrade);
            }
        }
        return mulseatgradeCol;
    }

    /**
     * 填写“费用抵扣单据”中的“月结数据”分录的信息
     * 
     * @param targetBill
     * @param orderBill
     */
    private static void fillInvoiceHeadEntry(DynamicObject targetBill, DynamicObject orderBill, boolean isShowInvoiceEntry) {
        // Adds one monthly invoice line to the bill for a used or changed plane ticket with
        // ordersort "1", when the invoice list is shown. The line's amount is the order total
        // minus the service fee. Totals of zero or less add nothing, and the row is added only
        // after every field is set.
        if (!isShowInvoiceEntry) {
            return;
        }
        DynamicObjectCollection invoiceHeadEntrys = targetBill.getDynamicObjectCollection("invoiceentry");
        DynamicObject invoiceHeadEntry = new DynamicObject(invoiceHeadEntrys.getDynamicObjectType());

        String orderFormId = orderBill.getDynamicObjectType().getName();

        // 同步机票订单到月结数据
        if (StringUtils.equals("er_planebill", orderFormId) && StringUtils.equals(orderBill.getString("ordersort"), "1")
                && StringUtils.equalsAny(orderBill.getString("ticketstatus"), "USED", "CHANGED")) {
            // Missing itinerary date or ticket number become "-". Otherwise the invoice code is
            // the itinerary date as yyyyMMdd.
            invoiceHeadEntry.set("invoicetype", "10");
            Date itinerarydate = orderBill.getDate("itinerarydate");
            invoiceHeadEntry.set("invoicedate", itinerarydate);
            if (itinerarydate == null) {
                invoiceHeadEntry.set("invoicecode", "-");
            } else {
                invoiceHeadEntry.set("invoicecode", TripCommonUtil.date2TimeStamp(itinerarydate, "yyyyMMdd"));
            }
            String ticketnum = orderBill.getString("ticketnum");
            if (StringUtils.isBlank(ticketnum)) {
                ticketnum = "-";
            }
            // 发票号码等于机票已使用数据的票号
            invoiceHeadEntry.set("invoiceno", ticketnum);
            // 关联订单号
            invoiceHeadEntry.set("invoiceordernum", orderBill.getString("ordernum"));
            // 发票总金额
            BigDecimal servicefee = orderBill.getBigDecimal("servicefee");
            BigDecimal totalamount = orderBill.getBigDecimal("totalamount");
            // Example: total 1020 with service fee 20 gives an invoice total of 1000.
            totalamount = totalamount.subtract(servicefee);
            if (totalamount.compareTo(BigDecimal.ZERO) <= 0) {
                return;
            }
            invoiceHeadEntry.set("totalamount", totalamount);
            // 乘机人姓名
            invoiceHeadEntry.set("passengername", orderBill.getString("travelername"));
            // 获取开票设置info
            Map<String, Object> invoiceSetMap = getInvoiceInfoByOperation(orderBill, orderBill.getString("server"), null);
            // Settings come from the three-argument call, without company parameters. The
            // itinerary rate becomes a whole-number percentage: 0.09 gives 9, and intValue drops
            // any fraction.
            int itineraryDeductrate = ((BigDecimal) invoiceSetMap.get("itineraryDeductrate")).multiply(new BigDecimal((100))).intValue();
            invoiceHeadEntry.set("alltaxrate", itineraryDeductrate);
            // 抵扣税额 = (票价 + 燃油费) / (1 + 税率) * 税率
            BigDecimal ticketprice = orderBill.getBigDecimal("ticketprice");
            BigDecimal fuelprice = orderBill.getBigDecimal("fuelprice");
            // Example: ticket 900 plus fuel 50 at rate 0.09 gives 950 × 0.09 / 1.09 = 78.44,
            // rounded half up to 2 places.
            BigDecimal totalTax = ticketprice.add(fuelprice).multiply((BigDecimal) invoiceSetMap.get("itineraryDeductrate"))
                    .divide(BigDecimal.ONE.add((BigDecimal) invoiceSetMap.get("itineraryDeductrate")), 2, RoundingMode.HALF_UP);
            invoiceHeadEntry.set("taxamount_invoice", totalTax);
            // 是否可抵扣、抵扣税额、抵扣金额
            int getReimburseMonthlyOffsetValue = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(targetBill.getDynamicObject("company")),
                    "getreimbursemonthlyoffset");
            Boolean isdeductible = false;
            if (getReimburseMonthlyOffsetValue == 1) {
                isdeductible = (Boolean) invoiceSetMap.get("isdeductible");
            }
            invoiceHeadEntry.set("offset_invoice", isdeductible);

            // The offset amount equals the computed tax only when the line is deductible, and is
            // zero otherwise.
            if (isdeductible) {
                invoiceHeadEntry.set("offsetamount", totalTax);
            } else {
                invoiceHeadEntry.set("offsetamount", BigDecimal.ZERO);
            }
            // 张数 默认1
            invoiceHeadEntry.set("count", 1);
            invoiceHeadEntry.set("frominvoicecloud", false);
            // 发票信息来源
            invoiceHeadEntry.set("invoicefrom", "3");
            // 订单类型
            invoiceHeadEntry.set("orderType", orderBill.get("orderType"));
            // 机建费
            invoiceHeadEntry.set("invoiceairportconstfee", orderBill.getBigDecimal("airportprice"));
            // 币种
            invoiceHeadEntry.set("invoicecurrency", orderBill.get("currency"));
            invoiceHeadEntry.set("invoicecurrency_id", ErCommonUtils.getPk(orderBill.get("currency")));
            invoiceHeadEntrys.add(invoiceHeadEntry);
        }
    }

    /**
     * 按订单类型获取开票设置信息
     *
     * @param orderBill
     */
    public static Map<String, Object> getInvoiceInfoByOperation(DynamicObject orderBill, String server, Serviceitem serviceitem, DynamicObject targetBill) {
        // Returns the order's tax and rate map. Settings come from the server's invoice setup,
        // grouped by operation type. With a bill, the company's monthly offset and fee-split
        // parameters are read. Bills that are not trip reimbursements act as if the monthly offset
        // were 1. Without a bill, both stay 0.
        int getReimburseMonthlyOffsetValue = 0;
        int isSplitServiceFee = 0;
        if (targetBill != null) {
            DynamicObject company = targetBill.getDynamicObject("company");
            Long companyId = company == null ? Long.valueOf(0L) : ErCommonUtils.getPk(company);

            getReimburseMonthlyOffsetValue = SystemParamterUtil.getloancheckparam(companyId, "getreimbursemonthlyoffset");
            isSplitServiceFee = SystemParamterUtil.getcheckparamDefaute(companyId, "ticketservicesplit");

            // Forcing the value to 1 lets hotel, car and meal orders on other bill types reach the
            // deductible check below.
            boolean tripReimburseBill = ErEntityTypeUtils.isTripReimburseBill(targetBill.getDataEntityType().getName());
            if (!tripReimburseBill) {
                getReimburseMonthlyOffsetValue = 1;
            }

        }
        List<Map<String, String>> invoiceSetting = GenerateInvoicerAssistant.getInvoiceSetting(server, null);
        // groupingBy rejects null keys, so a setting without an operationtype makes this throw.
        Map<Object, List<Map<String, String>>> invoiceSetGroup = invoiceSetting.stream().collect(Collectors.groupingBy(v -> v.get("operationtype")));
        // An operation type with no settings gives null, and calculateInvoiceSet then returns all
        // rates and taxes as zero.
        List<Map<String, String>> invoiceSetByOperation = invoiceSetGroup.get(orderBill.getString("operationtype"));
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal ticketAmount = BigDecimal.ZERO;
        String orderFormId = orderBill.getDynamicObjectType().getName();
        Map<String, Object> invoiceSetMap = null;
        switch (orderFormId) {
            case "er_hotelbill":
            case "er_vehiclebill":
            case "er_mealbill":
                String producttype = orderBill.getString("producttype");
                // The taxable base is computed only for producttype "1". Otherwise it stays zero
                // and only the service fee can carry tax. For hotel, car and meal orders the base
                // is total minus service fee.
                if (producttype.equals("1")) {
                    ticketAmount = orderBill.getBigDecimal("totalamount").subtract(orderBill.getBigDecimal("servicefee"));
                }
                invoiceSetMap = calculateInvoiceSet(orderBill, invoiceSetByOperation, ticketAmount, totalTax, serviceitem);
                invoiceSetMap.put("isSplitServiceFee", isSplitServiceFee);
                // Only this branch records the split parameter and may reprice ticket tax by
                // billing type through judgeIsDeductible.
                if (judgeIfContinue(orderBill, getReimburseMonthlyOffsetValue)) {
                    judgeIsDeductible(invoiceSetMap, orderBill, ticketAmount);
                }
                break;
            case "er_planebill":
                BigDecimal ticketprice = orderBill.getBigDecimal("ticketprice");
                BigDecimal fuelprice = orderBill.getBigDecimal("fuelprice");
                String planeProducttype = orderBill.getString("producttype");
                // For plane orders the taxable base is ticket price plus fuel.
                if (planeProducttype.equals("1")) {
                    ticketAmount = ticketprice.add(fuelprice);
                }
                invoiceSetMap = calculateInvoiceSet(orderBill, invoiceSetByOperation, ticketAmount, totalTax, serviceitem);
                break;
            case "er_trainbill":
                String tproducttype = orderBill.getString("producttype");
                // For train orders the taxable base is ticket price minus personal fee.
                if (tproducttype.equals("1")) {
                    ticketAmount = orderBill.getBigDecimal("ticketprice").subtract(orderBill.getBigDecimal("personalfee"));
                }
                invoiceSetMap = calculateInvoiceSet(orderBill, invoiceSetByOperation, ticketAmount, totalTax, serviceitem);
                break;
            default:
                // Any other order form is rejected with a localized business exception naming the
                // form.
                throw new KDBizException(
                        String.format(ResManager.loadKDString("不存在的订单类型Key: %1$s", "TripReimCreateOrderEntrysUtil_0", "fi-er-business", new Object[0]), orderFormId));
        }
        logger.info("根据订单类型获取开票设置信息invoiceSetMap:{}", JSON.toJSONString(invoiceSetMap));
        return invoiceSetMap;
    }

    /**
     * Convenience overload without a bill. Company parameters stay 0, so hotel, car and meal
     * results get isSplitServiceFee 0 and skip the deductible check.
     */
    public static Map<String, Object> getInvoiceInfoByOperation(DynamicObject orderBill, String server, Serviceitem serviceitem) {
        return getInvoiceInfoByOperation(orderBill, server, serviceitem, null);
    }

    /**
     * Reads each invoice setting for the operation type, or only those of one service item when
     * item is given. It computes tax as amount × rate / (1 + rate), rounded half up to 2 places.
     * Example: 106 at 0.06 gives 6.00. The incoming totalTax is replaced by order tax plus service
     * tax, and all rates, taxes and flags go into a fresh map.
     */
    public static Map<String, Object> calculateInvoiceSet(DynamicObject orderBill, List<Map<String, String>> invoiceSetByOperation, BigDecimal ticketAmount, BigDecimal totalTax,
            Serviceitem item) {
        Map<String, Object> invoiceSetMap = new HashMap<>();
        BigDecimal orderamounttax = BigDecimal.ZERO;
        BigDecimal itineraryRefundamounttax = BigDecimal.ZERO;
        BigDecimal serviceamounttax = BigDecimal.ZERO;
        // 行程单的税率
        BigDecimal itineraryDeductrate = BigDecimal.ZERO;
        // 服务费的税率
        BigDecimal serviceDeductrate = BigDecimal.ZERO;

        // 票价的税率
        BigDecimal ticketDeductrate = BigDecimal.ZERO;
        // 行程单退票的税率
        BigDecimal itineraryRefundDeductrate = BigDecimal.ZERO;
        List<String> invoiceTypeTotal = Lists.newArrayListWithCapacity(8);

        boolean isdeductible = false;
        if (invoiceSetByOperation != null) {
            for (Map<String, String> invoiceSet : invoiceSetByOperation) {
                Serviceitem serviceItem = Serviceitem.getItem(invoiceSet.get("serviceitem"));

                // 计算单一类型
                if (item != null && !serviceItem.equals(item)) {
                    // With a service-item filter, settings of other items add neither tax nor the
                    // deductible flag.
                    continue;
                }
                // isdeductible becomes true once any considered setting is deductible and stays
                // true.
                if (!isdeductible) {
                    isdeductible = Boolean.parseBoolean(invoiceSet.get("isdeductible"));
                }
                // 行程单
                if (Serviceitem.ITINERARY.equals(serviceItem)) {
                    itineraryDeductrate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
                    // Itinerary and ticket settings both write orderamounttax, so the last one
                    // processed decides the order tax.
                    orderamounttax = ticketAmount.multiply(itineraryDeductrate).divide(BigDecimal.ONE.add(itineraryDeductrate), 2, RoundingMode.HALF_UP);
                    logger.info("商旅集成,行程单税率和税额,calculateInvoiceSet ITINERARY：" + ticketAmount + "itineraryDeductrate:" + itineraryDeductrate
                            + "orderamounttax:" + orderamounttax);
                } else if (Serviceitem.SERVICE.equals(serviceItem)) {
                    // 服务费
                    serviceDeductrate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
                    BigDecimal servicefee = orderBill.getBigDecimal("servicefee");
                    serviceamounttax = servicefee.multiply(serviceDeductrate).divide(BigDecimal.ONE.add(serviceDeductrate), 2, RoundingMode.HALF_UP);
                    // The service item's own deductible flag is stored under its value.
                    // fillservicefee and refreshInvoiceSetMap read it as the SERVICE flag.
                    invoiceSetMap.put(serviceItem.getValue(), Boolean.parseBoolean(invoiceSet.get("isdeductible")));
                    logger.info("商旅集成,服务费税率和税额,calculateInvoiceSet SERVICE：" + servicefee + "serviceDeductrate:" + serviceDeductrate + "orderamounttax:"
                            + serviceamounttax);
                } else if (Serviceitem.TICKET.equals(serviceItem)) {
                    // 票价，按发票类型记录是否可抵扣及税率
                    ticketDeductrate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
                    orderamounttax = ticketAmount.multiply(ticketDeductrate).divide(BigDecimal.ONE.add(ticketDeductrate), 2, RoundingMode.HALF_UP);
                    invoiceTypeTotal.add(invoiceSet.get("invoicetype"));
                    // Each ticket invoice type is stored as "flag,rate" text, for example
                    // "true,0.03", for setTitcketDeductrate to parse later.
                    invoiceSetMap.put(invoiceSet.get("invoicetype"), invoiceSet.get("isdeductible") + "," + ticketDeductrate.toString());
                    logger.info("商旅集成,票价税率和税额,calculateInvoiceSet TICKET：" + ticketAmount + "ticketDeductrate:" + ticketDeductrate + "orderamounttax:"
                            + orderamounttax);
                } else if (Serviceitem.TICKREFUND.equals(serviceItem)) {
                    // 行程单退票
                    itineraryRefundDeductrate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
                    itineraryRefundamounttax = ticketAmount.multiply(itineraryRefundDeductrate).divide(BigDecimal.ONE.add(itineraryRefundDeductrate), 2, RoundingMode.HALF_UP);
                    logger.info("商旅集成,行程单退票税率和税额,calculateInvoiceSet TICKREFUND：" + ticketAmount + "itineraryRefundDeductrate:" + itineraryDeductrate
                            + "itineraryRefundamounttax:" + itineraryRefundamounttax);
                }
            }
        }

        // 行程单 服务费
        totalTax = orderamounttax.add(serviceamounttax);
        // Example: order tax 6.00 and service tax 1.13 give totalTax 7.13. The refund total uses
        // refund tax plus the same service tax instead.
        BigDecimal totalItineraryRefundTax = itineraryRefundamounttax.add(serviceamounttax);
        invoiceSetMap.put("totalTax", totalTax);
        invoiceSetMap.put("orderamounttax", orderamounttax);
        invoiceSetMap.put("totalItineraryRefundTax", totalItineraryRefundTax);
        invoiceSetMap.put("isdeductible", isdeductible);
        invoiceSetMap.put("itineraryDeductrate", itineraryDeductrate);
        invoiceSetMap.put("ticketDeductrate", ticketDeductrate);
        invoiceSetMap.put("serviceDeductrate", serviceDeductrate);
        invoiceSetMap.put("serviceamounttax", serviceamounttax);
        invoiceSetMap.put("itineraryRefundDeductrate", itineraryRefundDeductrate);
        invoiceSetMap.put("invoiceTypeTotal", invoiceTypeTotal);

        logger.info(String.format("商旅集成,开票设置,invoiceSetMap totalTax=%s,isdeductible=%s,totalItineraryRefundTax=%s", totalTax, isdeductible, totalItineraryRefundTax));
        logger.info(String.format("商旅集成,开票设置,invoiceSetMap itineraryDeductrate=%s,ticketDeductrate=%s,itineraryRefundDeductrate=%s", itineraryDeductrate, ticketDeductrate,
                itineraryRefundDeductrate));
        return invoiceSetMap;
    }

    /**
     * Sorts the lines so that settlement type "2" comes first, ordered by form id text. The rest
     * follow by settlement text, with blank treated as "1". Numbering then restarts from 1.
     * Example: lines with types 1, 2 hotel and 2 plane become hotel, plane, then the type 1 line.
     */
    private static void adjuestExpenseDetailOrder(DynamicObjectCollection entrys) {
        // 排序：结算方式为2的在前并按orderformid升序，其余按结算方式升序
        entrys.sort((a, b) -> {
            // Lines without a settlement type sort as "1", behind every order line.
            String aSettlement = StringUtils.defaultIfBlank(a.getString("settlementtype"), "1");
            String bSettlement = StringUtils.defaultIfBlank(b.getString("settlementtype"), "1");
            if (StringUtils.equalsIgnoreCase(aSettlement, bSettlement) && StringUtils.equalsIgnoreCase(aSettlement, "2")) {
                String aOrderFormId = StringUtils.defaultIfBlank(a.getString("orderformid"), "");
                String bOrderFormId = StringUtils.defaultIfBlank(b.getString("orderformid"), "");
                return aOrderFormId.compareTo(bOrderFormId);
            } else if (aSettlement.equalsIgnoreCase("2")) {
                return -1;
            } else if (bSettlement.equalsIgnoreCase("2")) {
                return 1;
            } else {
                return aSettlement.compareTo(bSettlement);
            }
        });

        // 设置序号
        for (int i = 0; i < entrys.size(); i++) {
            // seq is rewritten for every line, so sequence numbers always follow the new order.
            DynamicObject entry = entrys.get(i);
            entry.set("seq", i + 1);
        }
    }

    /**
     * 
     * @param targetBill 差旅报销单
     * @param targetTripEntry 新增的差旅行程
     * @param travelerIdSet 差旅人ids
     * @param tripOrders 商旅订单
     * 
     */
    public static List<DynamicObject> initOrderEntrys(DynamicObject targetBill, DynamicObject targetTripEntry, Set<Long> travelerIdSet, List<DynamicObject> tripOrders,
            boolean isShowInvoiceEntry, boolean pullTravelOrders, Map<String, Object> existMontrhEntryMap, DynamicObject reqBill, String formId,
            OrderExpenseDetailContext orderExpenseDetailContext) {
        // 初始化数据成功的
        List<DynamicObject> successInitOrderBills = new ArrayList<DynamicObject>();
        // No orders means no lines are touched and an empty list is returned, with no service-fee
        // or sorting step.
        if (tripOrders == null || tripOrders.isEmpty()) {
            return successInitOrderBills;
        }
        // Three company switches: a value of 0 drops plane, train and hotel orders, car orders, or
        // meal orders respectively.
        int ordertripreimburse = SystemParamterUtil.getcheckparamDefaute(ErCommonUtils.getPk(targetBill.getDynamicObject("company")), "ordertripreimburse");
        int carordertripreimburse = SystemParamterUtil.getcheckparamDefaute(ErCommonUtils.getPk(targetBill.getDynamicObject("company")), "carordertripreimburse");
        int mealOrderTripReimburse = SystemParamterUtil.getcheckparamDefaute(ErCommonUtils.getPk(targetBill.getDynamicObject("company")), "mealordertripreimburse");
        for (DynamicObject orderBill : tripOrders) {
            String orderFormId = orderBill.getDynamicObjectType().getName();
            if ((StringUtils.equalsIgnoreCase(orderFormId, "er_planebill") || StringUtils.equalsIgnoreCase(orderFormId, "er_trainbill")
                    || StringUtils.equalsIgnoreCase(orderFormId, "er_hotelbill")) && ordertripreimburse == 0) {
                logger.info("商旅集成,botp配置插件中,过滤" + ordertripreimburse + "订单信息 orderBill" + orderBill);
                continue;
            }
            if (StringUtils.equalsIgnoreCase(orderFormId, "er_vehiclebill") && carordertripreimburse == 0) {
                logger.info("商旅集成,botp配置插件中,过滤" + carordertripreimburse + "订单信息 orderBill" + orderBill);
                continue;
            }
            if (StringUtils.equalsIgnoreCase(orderFormId, "er_mealbill") && mealOrderTripReimburse == 0) {
                logger.info("商旅集成,botp配置插件中,过滤" + mealOrderTripReimburse + "订单信息 orderBill" + orderBill);
                continue;
            }
            logger.info("商旅集成,botp配置插件中,获取关联订单信息 orderBill" + orderBill);

            // For plane orders, old subscription invoice lines for the same ticket or order are
            // removed before the new one is added.
            if (isShowInvoiceEntry && StringUtils.equalsIgnoreCase(orderFormId, "er_planebill")) {
                // 若发票明细中存在来自于订阅的记录 应该进行删除
                deleteExistMonthInvoiceEntry(targetBill, orderBill, orderBill.getString("ordertype"));
            }
            // 某次差旅行程的订单已经被某次报销过时，则不进行差旅行程新增订单
            boolean isNotReimbursedOrder = TripNotReimbursedOrderUtil.checkAvailableOrder(orderBill);
            // Orders already reimbursed elsewhere are skipped and not returned.
            if (!isNotReimbursedOrder) {
                continue;
            }
            // 出差人id
            Long sourcetravelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(orderBill);
            logger.info("差旅报销单新增订单,出行人匹配：{},{}", travelerIdSet, sourcetravelerId);
            // An order is accepted when its traveler is in travelerIdSet, or when it has no
            // traveler (null or 0). A null or empty set therefore accepts only orders without a
            // traveler.
            if ((travelerIdSet != null && !travelerIdSet.isEmpty() && travelerIdSet.contains(sourcetravelerId)) // 出差人匹配
                    || (sourcetravelerId == null || sourcetravelerId.compareTo(0L) == 0)) {
                // The line is built before the invoice line. The order is returned as successfully
                // initialised only after both steps.
                fillTripOrderMonthEntry(orderBill, targetBill, targetTripEntry, existMontrhEntryMap, pullTravelOrders, formId, orderExpenseDetailContext);

                /*
                 * 填写“费用抵扣单据”中的“月结数据”分录的信息
                 */
                fillInvoiceHeadEntry(targetBill, orderBill, isShowInvoiceEntry);
                successInitOrderBills.add(orderBill);
            }
        }

        // The split runs over every passed order, but only orders matching a line by number are
        // touched, including lines that existed before this call.
        fillservicefee(targetBill, targetTripEntry, tripOrders, pullTravelOrders, true, orderExpenseDetailContext);
        // Trip entry totals are recomputed after the split, so they reflect both the reduced order
        // lines and the new service-fee lines.
        TripReimburseServiceHelper.updateTripEntryAmount(targetTripEntry);

        DynamicObjectCollection entrys = targetTripEntry.getDynamicObjectCollection("entryentity");
        // The sort runs after all lines are added, so seq is final before the route data below is
        // filled.
        adjuestExpenseDetailOrder(entrys);

        // With a request bill, each order line gets route, day count and area from the matching
        // request trip entry, then detail parsing for billkind "1" and cost and quota fields.
        // Without one, only billkind "1" bills get their areas.
        if (reqBill != null) {
            String orgType = ErCommonUtils.getTripAreaOrgType();
            DynamicObject areaUseOrg = targetBill.getDynamicObject(orgType);
            DynamicObjectCollection reqBillTripEntrys = reqBill.getDynamicObjectCollection("tripentry");
            // toMap throws on duplicate order numbers among the passed orders.
            Map<String, DynamicObject> newOrderMap = tripOrders.stream().collect(Collectors.toMap(v -> v.getString("ordernum"), v -> v));
            for (DynamicObject entry : targetTripEntry.getDynamicObjectCollection("entryentity")) {
                String ordernum = entry.getString("ordernum");
                if (StringUtils.isNotEmpty(ordernum)) {
                    // 多个订单号合并的行取第一个订单号
                    ordernum = ordernum.split(",")[0];
                    DynamicObject order = newOrderMap.get(ordernum);
                    if (null == order) {
                        continue;
                    }

                    // The order's tripid is compared with the request trip entry's primary key as
                    // text.
                    String tripId = order.getString("tripid");
                    for (DynamicObject srcEntry : reqBillTripEntrys) {
                        String reqTripEntryid = String.valueOf(srcEntry.getPkValue());
                        if (!StringUtils.equals(tripId, reqTripEntryid)) {
                            continue;
                        }
                        Object from = srcEntry.get("from");
                        Object to = srcEntry.get("to");
                        // Route and day count are copied from the request entry. The area is found
                        // from its destination city for the bill's area-use org.
                        int tripDay = (int) srcEntry.get("tripday");
                        entry.set("trip2from_id", ErCommonUtils.getPk(from));
                        entry.set("trip2to_id", ErCommonUtils.getPk(to));
                        entry.set("daycount", tripDay);
                        DynamicObject tripArea = null;
                        if (null != orderExpenseDetailContext) {
                            QFilter tripareaOrgCtrlFilter = orderExpenseDetailContext.getTripAreaOrgCtrlFilterMap().get(ErCommonUtils.getPk(areaUseOrg));
                            tripArea = TripVhcStdChangeUtils.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(to), tripareaOrgCtrlFilter);
                        } else {
                            IErTripStdService stdService = new ErTripStdServiceImp();
                            tripArea = stdService.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(to), ErCommonUtils.getPk(areaUseOrg));
                        }
                        entry.set("triparea_id", ErCommonUtils.getPk(tripArea));
                        break;
                    }

                    Object value = targetBill.get("billkind");
                    // Detail bills (billkind "1") then refine route and area from the order
                    // itself.
                    if (value != null && "1".equals(value.toString())) {
                        Map<String, String> paramMap = constructParamMap(order, entry);
                        paramMap.put("formId", "er_tripreimbill_grid");

                        // 租车类费用项目特殊处理
                        Long expenseitemId = ErCommonUtils.getPk(entry.get("expenseitem"));
                        if (expenseitemId != null) {
                            // 当前费用项目
                            logger.info("Line 1166 当前费用项目ID" + expenseitemId);
                            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(expenseitemId, "er_tripexpenseitem");
                            String operationtype = dynamicObject.getString("operationtype");
                            logger.info("Line 1169 当前差旅项目服务类型" + operationtype + "当前差旅项目:" + dynamicObject.get("longnumber"));
                            // 服务类型包含7时清空行程信息
                            if (operationtype.contains("7")) {
                                // An expense item whose operationtype contains "7" clears the
                                // line's route, dates and area. Cost and quota fields are then
                                // skipped for that line.
                                entry.set("trip2startdate", "");
                                entry.set("trip2enddate", "");
                                entry.set("trip2to_id", 0L);
                                entry.set("trip2from_id", 0L);
                                entry.set("triparea_id", 0L);
                                continue;
                            }
                        }
                        // 租车类型单据不走明细处理
                        if (!"er_vehiclebill".equals(entry.getString("orderformid"))) {
                            // 得到明细中的信息 设置到行头上面
                            dealOrderBillDetailMsg(paramMap, entry);
                            // 按到达城市计算差标地区
                            DynamicObject tripArea = null;
                            // Car lines skip this step. Others parse dates and cities from the
                            // order first, so the area follows the parsed destination city.
                            if (null != orderExpenseDetailContext) {
                                QFilter tripareaOrgCtrlFilter = orderExpenseDetailContext.getTripAreaOrgCtrlFilterMap().get(ErCommonUtils.getPk(areaUseOrg));
                                tripArea = TripVhcStdChangeUtils.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(entry.get("trip2to")), tripareaOrgCtrlFilter);
                            } else {
                                IErTripStdService stdService = new ErTripStdServiceImp();
                                tripArea = stdService.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(entry.get("trip2to")), ErCommonUtils.getPk(areaUseOrg));
                            }
                            entry.set("triparea_id", ErCommonUtils.getPk(tripArea));
                        }
                    }
                    // 差旅项目提取成本承担的公司和部门，分别赋值到费用分摊的成本承担公司和费用分摊部门
                    DynamicObject tripEntryCostcompany = targetTripEntry.getDynamicObject("entrycostcompany");
                    // Cost company and department fall back to the trip entry's values only where
                    // the line has none.
                    if (entry.getDynamicObject("travelcostcompany") == null) {
                        entry.set("travelcostcompany", tripEntryCostcompany);
                    }
                    DynamicObject tripEntryCostdept = targetTripEntry.getDynamicObject("entrycostdept");
                    if (entry.getDynamicObject("travelcostdept") == null) {
                        entry.set("travelcostdept", tripEntryCostdept);
                    }
                    // 获取差标控制的管控部门
                    setExpenseItemLqouotactl(targetBill, targetTripEntry, entry);
                }

            }
        } else {
            Object value = targetBill.get("billkind");
            // Without a request bill, only detail bills (billkind "1") go on to the area step.
            if (value == null || !"1".equals(value.toString())) {
                return successInitOrderBills;
            }
            String orgType = ErCommonUtils.getTripAreaOrgType();
            DynamicObject areaUseOrg = targetBill.getDynamicObject(orgType);
            // Each line with an expense item is checked: operation type "7" clears route data, car
            // lines are skipped, and the rest get the area for their destination city.
            for (DynamicObject entry : targetTripEntry.getDynamicObjectCollection("entryentity")) {
                Long expenseitemId = ErCommonUtils.getPk(entry.get("expenseitem"));
                if (expenseitemId != null) {
                    // 当前费用项目
                    logger.info("Line 1201 当前费用项目ID" + expenseitemId);
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(expenseitemId, "er_tripexpenseitem");
                    String operationtype = dynamicObject.getString("operationtype");
                    logger.info("Line 1205 当前差旅项目服务类型" + operationtype + "当前差旅项目:" + dynamicObject.get("longnumber"));
                    // 服务类型包含7时清空行程信息
                    if (operationtype.contains("7")) {
                        entry.set("trip2startdate", "");
                        entry.set("trip2enddate", "");
                        entry.set("trip2to_id", 0L);
                        entry.set("trip2from_id", 0L);
                        entry.set("triparea_id", 0L);
                        continue;
                    }
                    // 租车类型单据不用计算差标地区
                    if ("er_vehiclebill".equals(entry.getString("orderformid"))) {
                        // Car lines keep their area as it is.
                        continue;
                    }
                    // This path always uses the trip standard service, without the context cache.
                    IErTripStdService stdService = new ErTripStdServiceImp();
                    DynamicObject tripArea = stdService.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(entry.get("trip2to")), ErCommonUtils.getPk(areaUseOrg));
                    entry.set("triparea_id", ErCommonUtils.getPk(tripArea));
                }
            }
        }
        return successInitOrderBills;
    }

    /**
     * Copies order dates and cities onto a line, but only for the two grid forms named below and
     * never for car orders. A map without a formId key is processed.
     */
    public static void dealOrderBillDetailMsg(Map<String, String> paramMap, DynamicObject entry) {
        // 仅报销单明细表单处理
        if (paramMap.containsKey("formId") && !Arrays.asList("er_tripreimbill_grid", "er_tripreim_grid_mb").contains(paramMap.get("formId"))) {
            // Any other form id, including the empty one, leaves the line unchanged.
            return;
        }
        // 租车类型单据不走明细处理
        if (paramMap.containsKey("orderFormId") && "er_vehiclebill".equals(paramMap.get("orderFormId"))) {
            return;
        }
        // Dates go first, then cities. Each step only overwrites fields for which it finds a
        // value.
        setDate(paramMap, entry);
        setCity(paramMap, entry);
    }

    private static void setCity(Map<String, String> paramMap, DynamicObject entry) {
        // Loads the full city list and matches names after one trailing suffix is stripped from
        // both sides. Example: "X市" matches city "X". The last matching city wins. Without a match
        // the line keeps its from and to cities.
        String sourceCity = StringUtils.isEmpty(paramMap.get("sourceCity")) ? "" : paramMap.get("sourceCity");
        String targetCity = StringUtils.isEmpty(paramMap.get("targetCity")) ? "" : paramMap.get("targetCity");
        DynamicObject[] allCityList = CityEditUtil.getAllCityList();
        for (int i = 0; i < allCityList.length; i++) {
            DynamicObject dynamicObject = allCityList[i];
            String cityName = dynamicObject.getString("name");
            if (StringUtils.isEmpty(cityName)) {
                continue;
            }
            // 以 市 区 县 结尾时去掉最后一个字符
            if (judgeCityName(cityName)) {
                // The same suffix rule is applied to the city names and to the order's names, so
                // either side may carry a suffix.
                cityName = cityName.substring(0, cityName.length() - 1);
            }
            if (judgeCityName(sourceCity)) {
                sourceCity = sourceCity.substring(0, sourceCity.length() - 1);
            }
            if (judgeCityName(targetCity)) {
                targetCity = targetCity.substring(0, targetCity.length() - 1);
            }
            if (cityName.equals(sourceCity)) {
                entry.set("trip2from", dynamicObject);
            }
            if (cityName.equals(targetCity)) {
                entry.set("trip2to", dynamicObject);
            }
        }
    }

    /**
     * The suffixes are loaded through ResManager, so they follow the resource texts rather than
     * fixed literals.
     */
    private static boolean judgeCityName(String cityName) {
        // 市 区 县 自治区 一定是最后一个字符
        return cityName.endsWith(ResManager.loadKDString("市", "CitySuffix_0", "fi-er-business", new Object[0]))
                || cityName.endsWith(ResManager.loadKDString("区", "CitySuffix_1", "fi-er-business", new Object[0]))
                || cityName.endsWith(ResManager.loadKDString("县", "CitySuffix_2", "fi-er-business", new Object[0]))
                || cityName.endsWith(ResManager.loadKDString("自治区", "CitySuffix_3", "fi-er-business", new Object[0]));
    }

    private static void setDate(Map<String, String> paramMap, DynamicObject entry) {
        // 由于明细中酒店没有时间只有天 所以暂时只取行头酒店日期
        if ("er_hotelbill".equals(paramMap.get("orderFormId"))) {
            // Hotel dates are left alone, since hotel lines already hold check-in and check-out
            // dates.
            return;
        }
        Date startDate = parseDate(paramMap.get("startDate"));
        Date endDate = parseDate(paramMap.get("endDate"));
        // A date that is missing or cannot be parsed keeps the line's current value.
        entry.set("trip2startdate", startDate == null ? entry.get("trip2startdate") : startDate);
        entry.set("trip2enddate", endDate == null ? entry.get("trip2enddate") : endDate);
    }

    /**
     * Parses the yyyy-MM-dd prefix. DateFormat.parse(String) accepts trailing text, so text with a
     * time part gives midnight of that day. Empty or unparsable text returns null and is logged.
     */
    private static Date parseDate(String dateText) {
        Date returnDate = null;
        if (StringUtils.isEmpty(dateText)) {
            return returnDate;
        }
        // A new formatter per call means no formatter instance is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            returnDate = format.parse(dateText);
        } catch (ParseException e) {
            // 不予处理
            logger.info("日期转换失败" + dateText);
        }
        return returnDate;
    }

    /**
     * Builds the date and city map for dealOrderBillDetailMsg from the line's form id. Car and
     * meal lines get only the form id. A null form id makes the switch throw.
     */
    private static Map<String, String> constructParamMap(DynamicObject order, DynamicObject entry) {
        Map<String, String> paramMap = new HashMap<>(8);
        String orderformid = entry.getString("orderformid");
        paramMap.put("orderFormId", orderformid);
        switch (orderformid) {
            case "er_planebill":
                paramMap.put("startDate", order.getString("takeofftime"));
                paramMap.put("endDate", order.getString("landingtime"));
                paramMap.put("sourceCity", order.getString("fromcityname"));
                paramMap.put("targetCity", order.getString("tocityname"));
                break;
            case "er_trainbill":
                paramMap.put("sourceCity", order.getString("departcity"));
                paramMap.put("targetCity", order.getString("arrivecity"));
                paramMap.put("startDate", order.getString("departtime"));
                paramMap.put("endDate", order.getString("arrivetime"));
                break;
            case "er_hotelbill":
                paramMap.put("targetCity", order.getString("cityname"));
                // Hotel dates are cut to MM-dd here. setDate never parses them, because it returns
                // early for hotels.
                paramMap.put("startDate", order.getString("checkindate").substring(5, 10));
                paramMap.put("endDate", order.getString("checkoutdate").substring(5, 10));
                break;
        }
        return paramMap;
    }

    /**
     * 
     * @description 已取消的用车订单重新计算税额
     * @param targetTripEntry 差旅行程
     * @param targetBill 报销单
     * @param orderExpenseDetailContext
     */
    private static void judgeIsVehicleOrder(DynamicObject targetTripEntry, DynamicObject targetBill, OrderExpenseDetailContext orderExpenseDetailContext) {
        // Recomputes tax on car lines whose order is cancelled. Service-fee lines are excluded.
        // Cancelled orders found by order status "Canceled" get tax equal to the service-fee tax
        // when fees are not split, or zero tax when they are. The price in the bill currency is
        // then recomputed.
        DynamicObjectCollection entrys = targetTripEntry.getDynamicObjectCollection("entryentity");
        Set<String> orderNumsSet = new HashSet<>(entrys.size());

        DynamicObject company = targetBill.getDynamicObject("company");
        Long companyId = company == null ? Long.valueOf(0L) : ErCommonUtils.getPk(company);

        DynamicObject tripItem = null;
        if (null != orderExpenseDetailContext) {
            TripItemDataKey TripItemDataKey1 = new TripItemDataKey(AbstractOrderModel.OperationType.G.getKey(), companyId);
            tripItem = orderExpenseDetailContext.getTripItems().get(TripItemDataKey1);
        } else {
            tripItem = TripBusinessRelatDailyBusinessUtil.getExpenseitemByOrder(AbstractOrderModel.OperationType.G.getKey(), companyId);
        }

        Long feeId = null;
        if (tripItem != null) {
            feeId = ErCommonUtils.getPk(tripItem);
        }

        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject dynamicObject = entrys.get(i);
            String orderFormId = dynamicObject.getString("orderformid");
            // 订单类型是租车
            if (StringUtils.equals("er_vehiclebill", orderFormId)) {
                // 服务费行不处理
                Long pk = ErCommonUtils.getPk(dynamicObject.get("expenseitem"));
                // The G-type service-fee item is identified by id, so split service-fee lines keep
                // their tax.
                if (pk != null && pk.equals(feeId)) {
                    logger.info("fee entry tax" + dynamicObject.get("taxamount"));
                    continue;
                }
                String orderNum = dynamicObject.getString("ordernum");
                logger.info("Line 1374 orderNum" + orderNum);
                orderNumsSet.add(orderNum);
            }
        }
        // 获取租车订单
        DynamicObjectCollection vehicleBills = QueryServiceHelper.query("er_vehiclebill", "id,orderstatus,ordernum,servicefee,server,producttype,totalamount,operationtype",
                new QFilter[] { new QFilter("ordernum", "in", orderNumsSet) });
        // Tax is recomputed only when the query found car orders.
        if (CollectionUtils.isNotEmpty(vehicleBills)) {
            // 获取已取消租车订单号
            List<String> vehicleOrderNums = vehicleBills.stream()
                    .filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("orderstatus"))
                            && "Canceled".equalsIgnoreCase(dynamicObject.getString("orderstatus")))
                    .map(dynamicObject -> dynamicObject.getString("ordernum")).collect(Collectors.toList());
            // Each line is checked against the cancelled numbers by exact string.
            for (DynamicObject entry : entrys) {
                String entryOrderNum = entry.getString("ordernum");
                // 不是已取消订单
                if (!vehicleOrderNums.contains(entryOrderNum)) {
                    continue;
                }
                Long pk = ErCommonUtils.getPk(entry.get("expenseitem"));
                if (pk != null && pk.equals(feeId)) {
                    logger.info("fee entry tax" + entry.get("taxamount"));
                    continue;
                }
                // 未拆分服务费时按服务费重算税额，否则税额归0
                int ticketservicesplit = SystemParamterUtil.getcheckparamDefaute(companyId, "ticketservicesplit");
                // The split parameter is read for each matching line.
                if (ticketservicesplit == 0) {
                    calcServiceFee(vehicleBills, entryOrderNum, entry);
                } else {
                    entry.set("deductibletax", BigDecimal.ZERO);
                    entry.set("taxamount", BigDecimal.ZERO);
                    entry.set("approvetax", entry.getBigDecimal("taxamount"));
                    entry.set("notaxamount", entry.getBigDecimal("orientryamount").subtract(entry.getBigDecimal("taxamount")));
                }
                
                // Example: total 120 and tax 0 give a converted price from 120 at the line's rate
                // and quote type.
                int precision = AmountUtils.getAmountFieldPrecision(entry, "entryamount");
                BigDecimal curprice = AmountUtils.getCurrencyAmount(entry.getBigDecimal("orientryamount").subtract(entry.getBigDecimal("taxamount")), entry.getBigDecimal("exchangerate"), precision, entry.getString("detailquotetype"));
                entry.set("curprice", curprice);
            }
        }
    }

    /**
     * Sets a cancelled car line's tax to the service-fee tax of each matching car order. The tax
     * is computed from SERVICE settings only, and the last matching order wins. Net amount and
     * price become the line total minus that tax.
     */
    private static void calcServiceFee(DynamicObjectCollection vehicleBills, String entryOrderNum, DynamicObject entry) {
        List<DynamicObject> vehicleBill = vehicleBills.stream().filter(dynamicObject -> dynamicObject != null && dynamicObject.getString("ordernum").equals(entryOrderNum))
                .collect(Collectors.toList());
        for (DynamicObject orderBill : vehicleBill) {
            // 获取开票设置info
            List<Map<String, String>> invoiceSetting = GenerateInvoicerAssistant.getInvoiceSetting(orderBill.getString("server"), null);
            // The same settings-by-operation lookup as getInvoiceInfoByOperation, repeated for
            // each order.
            Map<Object, List<Map<String, String>>> invoiceSetGroup = invoiceSetting.stream().collect(Collectors.groupingBy(v -> v.get("operationtype")));
            List<Map<String, String>> invoiceSetByOperation = invoiceSetGroup.get(orderBill.getString("operationtype"));
            BigDecimal totalTax = BigDecimal.ZERO;
            BigDecimal ticketAmount = BigDecimal.ZERO;
            String producttype = orderBill.getString("producttype");
            if (producttype.equals("1")) {
                // 票价 = 总金额 - 服务费
                ticketAmount = orderBill.getBigDecimal("totalamount").subtract(orderBill.getBigDecimal("servicefee"));
            }
            // With the SERVICE filter only the fee tax is set. Example: fee 20 at 0.06 gives 1.13.
            Map<String, Object> invoiceSetMap = calculateInvoiceSet(orderBill, invoiceSetByOperation, ticketAmount, totalTax, Serviceitem.SERVICE);

            BigDecimal taxamount = BigDecimal.ZERO;
            BigDecimal totalamount = entry.getBigDecimal("orientryamount");
            BigDecimal serviceamounttax = (BigDecimal) invoiceSetMap.getOrDefault("serviceamounttax", "0");
            taxamount = serviceamounttax;

            entry.set("taxamount", taxamount);
            entry.set("approvetax", taxamount);
            entry.set("deductibletax", taxamount);
            entry.set("notaxamount", totalamount.subtract(taxamount));
            entry.set("price", totalamount.subtract(taxamount));
        }
    }
    
    /**
     * Returns true when the deductible check should run. That requires a non-zero monthly offset
     * value and a form and server pair for which the inner check returns false.
     */
    private static boolean judgeIfContinue(DynamicObject orderBill, int type) {
        if (type == 0) {
            return false;
        }
        String orderFormId = orderBill.getDynamicObjectType().getName();
        String server = orderBill.getString("server");
        return !judgeIfContinue(orderFormId, server);
    }

    private static boolean judgeIfContinue(String orderFormId, String server) {
        // Returns true, meaning the check is skipped, for any order that is neither hotel nor car,
        // or whose server is not one of the two listed codes, or a car order with the first listed
        // code.
        if (!StringUtils.equals("er_hotelbill", orderFormId) && !StringUtils.equals("er_vehiclebill", orderFormId)) {
            return true;
        }
        if (!StringUtils.equalsAny(server, "XIECHENG", "CHAILVYIHAO")) {
            return true;
        }
        if (StringUtils.equals("er_vehiclebill", orderFormId) && "XIECHENG".equals(server)) {
            return true;
        }
        // For the remaining pairs, the provider record is loaded by server number. The check runs
        // only when billingandtax is set and not "0".
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info",
                new QFilter[] { new QFilter("number", "=", server) });
        String billingAndTax = dynamicObject.getString("billingandtax");
        return StringUtils.isEmpty(billingAndTax) || "0".equals(billingAndTax);
    }

    private static void judgeIsDeductible(Map<String, Object> invoiceSetMap, DynamicObject orderBill, BigDecimal ticketAmount) {
        // Reprices the ticket tax by billing type. Type 1 looks at ticket invoice types "0" and
        // "2", and type 2 at types "1" and "6". If a matching setting is deductible, its rate and
        // tax stay. Otherwise the ticket tax is removed from the map.
        int priceBillingType = orderBill.getInt("pricebillingtype");
        // A map without invoiceTypeTotal gives the default 0, which is not a list, so an empty
        // list is used.
        Object invoiceType = invoiceSetMap.getOrDefault("invoiceTypeTotal", 0);
        List<String> invoiceTypeList = Lists.newArrayListWithCapacity(16);
        if (invoiceType instanceof List) {
            invoiceTypeList = (List) invoiceType;
        }
        switch (priceBillingType) {
            case 1:
                Boolean deductible2 = false;
                if (invoiceTypeList.contains("0") || invoiceTypeList.contains("2")) {
                    Object o = invoiceSetMap.get("0");
                    boolean ticketDeductible = false;
                    if (o != null) {
                        ticketDeductible = setTitcketDeductrate(invoiceSetMap, o, ticketAmount);
                    }
                    Object o1 = invoiceSetMap.get("2");
                    if (o1 != null) {
                        // When both invoice types are set, the second one parsed decides the rate,
                        // the tax and the deductible result.
                        ticketDeductible = setTitcketDeductrate(invoiceSetMap, o1, ticketAmount);
                    }
                    deductible2 = ticketDeductible;
                }
                if (deductible2) {
                    return;
                } else {
                    refreshInvoiceSetMap(invoiceSetMap, deductible2);
                    return;
                }
            case 2:
                Boolean deductible = false;
                if (invoiceTypeList.contains("1") || invoiceTypeList.contains("6")) {
                    Object o = invoiceSetMap.get("1");
                    boolean ticketDeductible = false;
                    if (o != null) {
                        ticketDeductible = setTitcketDeductrate(invoiceSetMap, o, ticketAmount);
                    }
                    Object o1 = invoiceSetMap.get("6");
                    if (o1 != null) {
                        ticketDeductible = setTitcketDeductrate(invoiceSetMap, o1, ticketAmount);
                    }
                    deductible = ticketDeductible;
                }
                if (deductible) {
                    return;
                } else {
                    refreshInvoiceSetMap(invoiceSetMap, deductible);
                    return;
                }
            default:
                // Any other billing type always drops the ticket tax.
                refreshInvoiceSetMap(invoiceSetMap, false);
                return;
        }
    }

    private static boolean setTitcketDeductrate(Map<String, Object> invoiceSetMap, Object o, BigDecimal ticketAmount) {
        boolean ticketDeductible;
        // Example: "true,0.03" with ticket amount 103 gives rate 0.03, ticket tax 3.09 / 1.03 =
        // 3.00, and total tax 3.00 plus the service-fee tax.
        String objStr = o.toString();
        String[] split = objStr.split(",");
        ticketDeductible = Boolean.parseBoolean(split[0]);
        BigDecimal ticketDeductrate = new BigDecimal(split[1]);
        invoiceSetMap.put("ticketDeductrate", ticketDeductrate);
        // The map's service tax must already be a BigDecimal. calculateInvoiceSet always stores
        // one.
        BigDecimal afterTicketAmount = ticketAmount.multiply(ticketDeductrate).divide(BigDecimal.ONE.add(ticketDeductrate), 2, RoundingMode.HALF_UP);
        invoiceSetMap.put("orderamounttax", afterTicketAmount);
        BigDecimal serviceamounttax = (BigDecimal) invoiceSetMap.get("serviceamounttax");
        invoiceSetMap.put("totalTax", afterTicketAmount.add(serviceamounttax));
        return ticketDeductible;
    }

    private static void refreshInvoiceSetMap(Map<String, Object> invoiceSetMap, Boolean deductible) {
        // Removes the ticket tax from the totals. Example: total 7.13 with order tax 6.00 leaves
        // 1.13, with order tax and ticket rate set to zero.
        BigDecimal totalTax = (BigDecimal) invoiceSetMap.get("totalTax");
        BigDecimal orderamounttax = (BigDecimal) invoiceSetMap.get("orderamounttax");
        invoiceSetMap.put("totalTax", totalTax.subtract(orderamounttax));
        invoiceSetMap.put("orderamounttax", BigDecimal.ZERO);
        // With split parameter 0, deductibility also counts the service item's own flag. Otherwise
        // only the ticket result counts. A map without the key keeps its earlier isdeductible.
        if (invoiceSetMap.containsKey("isSplitServiceFee")) {
            int isSplitServiceFee = (int) invoiceSetMap.get("isSplitServiceFee");
            if (isSplitServiceFee == 0) {
                invoiceSetMap.put("isdeductible", deductible || (invoiceSetMap.containsKey("SERVICE") && (Boolean) invoiceSetMap.get("SERVICE")));
            } else {
                invoiceSetMap.put("isdeductible", deductible);
            }
        }
        invoiceSetMap.put("ticketDeductrate", BigDecimal.ZERO);
    }

}
