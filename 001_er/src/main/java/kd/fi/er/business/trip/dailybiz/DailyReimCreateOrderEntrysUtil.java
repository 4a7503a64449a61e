/*
 * Builds order-list rows for a daily reimbursement from linked travel orders (plane, hotel, train,
 * vehicle, meal) and adds their amounts and deductible tax into one expense detail and the bill
 * head. initOrderEntrys is the entry point: for each order it copies shared fields, calls the
 * per-form helpers for ticket price, refund fee, premium, status text and trip details, and
 * fetches invoice tax through TripReimCreateOrderEntrysUtil. It then sums the new rows and
 * accumulates the totals onto the expense and bill through getAmountAddNew. The order-number
 * helpers later read those rows back, matching them to a detail by the ordexpenseentryid stored on
 * each row.
 */
package kd.fi.er.business.trip.dailybiz;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.invoice.Serviceitem;
import kd.fi.er.business.trip.context.OrderExpenseDetailContext;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless helper class; all methods are static and work only on the objects passed in.
 */
public class DailyReimCreateOrderEntrysUtil {

    private static final Log logger = LogFactory.getLog(DailyReimCreateOrderEntrysUtil.class);

    /**
     * 商旅集成：根据关联订单生成订单分录，并累加到费用明细及单头金额
     * 通过botp插件调用
     */
    public static void initOrderEntrys(DynamicObject dailyreimbill, DynamicObject expense,
                                       DynamicObjectCollection entrys, List<DynamicObject> tripOrders, boolean oppositeOperation,
                                       Map<String, Object> montrhEntryMap, DynamicObject mainbill, String formId, OrderExpenseDetailContext context) {

        // A null or empty order list leaves the bill, the expense and the entries untouched.
        if (tripOrders == null || tripOrders.isEmpty()) {
            return;
        }
        logger.info("商旅集成,botp配置插件中,获取关联订单信息 orderBill size : " + tripOrders.size());
        DynamicObject company = dailyreimbill.getDynamicObject("company");
        // With no company on the bill, id 0 is passed to the exchange-rate lookup below.
        Long companyId = company == null ? Long.valueOf(0L) : ErCommonUtils.getPk(company);
        BigDecimal tax = BigDecimal.ZERO;
        // Always true once the guard above has passed, so the block runs for every non-empty list.
        if (tripOrders != null && tripOrders.size() >= 1) {

            // Collects only the rows created in this call, so the totals below ignore rows already
            // in entrys from earlier calls.
            List<DynamicObject> successInitOrderEntries = new ArrayList<DynamicObject>(tripOrders.size());
            // 关联订单抵扣税额合计
            BigDecimal totalTax = tax;

            // An expense detail without a key gets one first, because each order row stores this
            // key as ordexpenseentryid; with key 0 the rows could not later be matched by
            // getOrderNumStr and the related helpers.
            if (ErCommonUtils.getPk(expense.getPkValue()).longValue() == 0) {
                ORM.create().setPrimaryKey(expense);
            }
            for (DynamicObject orderBill : tripOrders) {

                // The entity name of the order (for example er_planebill) chooses the branch in
                // every per-form helper.
                String orderFormId = orderBill.getDynamicObjectType().getName();
                // One new row is appended per order before any field is filled.
                DynamicObject orderEntry = entrys.addNew();

                // 直接从订单复制到订单列表标签页 同名属性
                List<String> orderPropertys = Arrays.asList("server", "operationtype", "oabillnum", "orderdate", "sourcebookedid", "parentordernum", "ordertype", "servicefee");
                for (String s : orderPropertys) {
                    orderEntry.set(s, orderBill.get(s));
                }
                // An order whose total equals ConvertUtil.getOrderAmountInit() is recorded as
                // zero, so that value never reaches ordertotalamount.
                orderEntry.set("ordertotalamount", orderBill.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) == 0 ? BigDecimal.ZERO : orderBill.getBigDecimal("totalamount"));

                orderEntry.set("ordernumber", orderBill.getString("ordernum"));
                orderEntry.set("orderformid", orderFormId);
                orderEntry.set("orderbookeddept", orderBill.getDynamicObject("bookeddept"));
                orderEntry.set("ordercurrency", orderBill.getDynamicObject("currency"));
                orderEntry.set("ordercompany", orderBill.getDynamicObject("company"));
                orderEntry.set("ordercostdept", orderBill.getDynamicObject("expcommitdepnum"));
                orderEntry.set("ordercostcompany", orderBill.getDynamicObject("expcommitcomnum"));
                String orderstatus = orderBill.getString("orderstatus");
                // Stores the display text of the status combo item rather than its stored value.
                orderEntry.set("orderstatusstr", getCombofieldName(orderstatus, orderFormId, "orderstatus"));

                // 订单票面价
                orderEntry.set("ticketprice", getTicketPrice(orderBill, orderFormId));
                // 退款手续费
                orderEntry.set("refundamount", getRefundAmount(orderBill, orderFormId));
                // 保险保费
                orderEntry.set("assuranceamount", getPremium(orderBill, orderFormId));
                // 订单出行人
                Map<String, Object> travelmap = getTraveMap(orderBill, orderFormId);
                orderEntry.set("travelername", travelmap.get("travelerName"));
                // 订单出发地
                orderEntry.set("fromplace", travelmap.get("from"));
                // 订单目的地
                orderEntry.set("toplace", travelmap.get("to"));
                // 订单服务开始时间
                orderEntry.set("begintime", travelmap.get("beginTime"));
                // 订单服务结束时间
                orderEntry.set("endtime", travelmap.get("endTime"));
                // 关联到费用明细分录
                orderEntry.set("ordexpenseentryid", ErCommonUtils.getPk(expense.getPkValue()));

                // Plane-only fields are read with getString and written as they come.
                if ("er_planebill".equals(orderFormId)) {
                    orderEntry.set("ticketstatus", orderBill.getString("ticketstatus"));
                    orderEntry.set("airportprice", orderBill.getString("airportprice"));
                    orderEntry.set("fuelprice", orderBill.getString("fuelprice"));
                    orderEntry.set("endorsementamount", orderBill.getString("endorsementamount"));
                }
                // 获取发票信息，将抵扣的金额回写到报销单
                Map<String, Object> invoiceSetMap = null;
                String server = orderBill.getString("server");
                // Hotel, vehicle, train and meal orders, and plane orders whose ticket status is
                // USED or CHANGED, fetch invoice tax with the bill passed in; refunded plane
                // tickets (REFOUND) use the SERVICE item instead, and any other plane status gets
                // no invoice data and adds no tax.
                if ((StringUtils.equals("er_planebill", orderFormId) && (StringUtils.equals(orderBill.getString("ticketstatus"), "USED") || StringUtils.equals(orderBill.getString("ticketstatus"), "CHANGED")))
                        || StringUtils.equals("er_hotelbill", orderFormId)
                        || StringUtils.equals("er_vehiclebill", orderFormId)
                        || StringUtils.equals("er_trainbill", orderFormId)
                        || StringUtils.equals("er_mealbill", orderFormId)) {
                    invoiceSetMap = TripReimCreateOrderEntrysUtil.getInvoiceInfoByOperation(orderBill, server, null, dailyreimbill);
                } else if (StringUtils.equals("er_planebill", orderFormId) && StringUtils.equals(orderBill.getString("ticketstatus"), "REFOUND")) {
                    invoiceSetMap = TripReimCreateOrderEntrysUtil.getInvoiceInfoByOperation(orderBill, server, Serviceitem.SERVICE);
                }

                if (invoiceSetMap != null) {
                    // The invoice map must carry totalTax whenever it is returned; it is added to
                    // the running total without a null check.
                    BigDecimal orderTotalTax = (BigDecimal) invoiceSetMap.get("totalTax");
                    totalTax = totalTax.add(orderTotalTax);

                    // 订单与发票手工关联抵扣税额
                    orderEntry.set("orderdeductibletax", orderTotalTax);
                    // 票面价抵扣金额
                    orderEntry.set("ticketpricedeductibletax", (BigDecimal) invoiceSetMap.getOrDefault("orderamounttax", BigDecimal.ZERO));
                    // 服务费抵扣金额
                    orderEntry.set("servicefeedeductibletax", (BigDecimal) invoiceSetMap.getOrDefault("serviceamounttax", BigDecimal.ZERO));
                }

                // The row counts toward the totals only if it gets here, after every field above
                // has been set.
                successInitOrderEntries.add(orderEntry);
            }
            // Currency and rate are set only on a normal run; on an opposite run the expense keeps
            // the currency, rate and quote type it already has, and those are what the conversion
            // below uses.
            if (!oppositeOperation) {
                // 根据订单的币别设置费用单据的币别/汇率
                DynamicObject entrycurrency = tripOrders.get(0).getDynamicObject("currency");
                // The currency comes from the first order alone; orders in other currencies are
                // still summed as if they shared it.
                if (entrycurrency != null) {
                    expense.set("entrycurrency", entrycurrency);
                    Map<String, Object> exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId, expense.getDynamicObject("entrycostcompany"), ErCommonUtils.getPk(entrycurrency), ErCommonUtils.getPk(dailyreimbill.getDynamicObject("currency")), dailyreimbill.get("bizdate"));
                    // If the lookup gives no quote type or rate, quote type "0" and rate 1 are
                    // used.
                    String quoteType = ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
                    BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ONE);
                    expense.set("exchangerate", exchangeRate);
                    expense.set("expquotetype", quoteType);
                }
            }
            // 订单总金额
            BigDecimal totalamount = successInitOrderEntries.stream().filter(
                    m -> m.getBigDecimal("ordertotalamount") != null && ConvertUtil.getOrderAmountInit().compareTo(m.getBigDecimal("ordertotalamount")) != 0)
                    .map(v -> v.getBigDecimal("ordertotalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

            // The sum just built covers only rows with a non-null total that differs from the
            // getOrderAmountInit() value, so rows zeroed at creation add nothing.
            DynamicObject entryCurrency = expense.getDynamicObject("entrycurrency");
            BigDecimal exchangeRate = expense.getBigDecimal("exchangerate");
            String quoteType = expense.getString("expquotetype");

            // Without an entry currency the converted amount is rounded to 4 decimal places.
            int precision = entryCurrency == null ? 4 : entryCurrency.getInt("amtprecision");

            // The same converted total feeds every "cur" field on the expense and the bill-head
            // month settlement amount.
            BigDecimal totalcurAmount = AmountUtils.getCurrencyAmount(totalamount, exchangeRate, precision, quoteType);

            // 出行人在当前明细中 累计申请金额
            expense.set("tripbookamount", getAmountAddNew(expense, "tripbookamount", totalamount));
            // 出行人在当前明细中 累计申请金额(折算后)
            expense.set("tripbookcuramount", getAmountAddNew(expense, "tripbookcuramount", totalcurAmount));
            // 支出金额=携程预定日常报销金额
            expense.set("expenseamount", getAmountAddNew(expense, "expenseamount", totalamount));
            // 支出金额(折算后)
            expense.set("currexpenseamount", getAmountAddNew(expense, "currexpenseamount", totalcurAmount));
            // 报销审核金额
            expense.set("expeapproveamount", getAmountAddNew(expense, "expeapproveamount", totalamount));
            // 报销审核金额(折算后)
            expense.set("expeapprovecurramount", getAmountAddNew(expense, "expeapprovecurramount", totalcurAmount));
            // 税额 = 关联订单与发票的抵扣税额之和
            expense.set("taxamount", getAmountAddNew(expense, "taxamount", totalTax));
            // 手工修改的抵扣税额，默认当前等于 税额
            expense.set("approvetax", getAmountAddNew(expense, "approvetax", totalTax));
            // 订单总金额 - 税额
            expense.set("orientryamount", getAmountAddNew(expense, "orientryamount", totalamount.subtract(totalTax)));
            // Net fields take the order total less tax: orders of 100 and 50 with 9 deductible tax
            // add 150 to the gross fields and 141 to orientryamount and price, while taxamount,
            // approvetax and deductibletax each rise by 9.
            expense.set("price", getAmountAddNew(expense, "price", totalamount.subtract(totalTax)));
            // 可抵扣税额
            expense.set("deductibletax", getAmountAddNew(expense, "deductibletax", totalTax));

            // Set on every run, opposite or not, once at least one order was given.
            expense.set("isexistmonthly", true);

            if (!oppositeOperation) {
                // 存在抵扣税额时设置为专票并平账
                if (totalTax.compareTo(BigDecimal.ZERO) > 0) {
                    // Only a normal run with positive total tax marks the detail as a special
                    // invoice and sets offset; an opposite run never changes these flags.
                    expense.set("is_special_invoice", true);
                    expense.set("offset", true);
                }
            }

            // The bill head accumulates the converted total of this call, so repeated calls for
            // several details add up.
            dailyreimbill.set("monthsettleamount", getAmountAddNew(dailyreimbill, "monthsettleamount", totalcurAmount));
        }
    }

    // 订单行程信息：出发地、目的地、出行人、服务起止时间
    private static Map<String, Object> getTraveMap(DynamicObject orderBill, String orderFormId) {
        // Forms not listed below yield empty strings and null dates; each form fills only the
        // fields it has, for example hotels and meals have no departure place and a vehicle order
        // has no end time.
        Map<String, Object> map = new HashMap<String, Object>();
        String from = "";
        String to = "";
        String travelerName = "";
        Date beginTime = null;
        Date endTime = null;
        switch (orderFormId) {
            case "er_planebill":
                from = orderBill.getString("fromcityname");
                to = orderBill.getString("tocityname");
                travelerName = orderBill.getString("travelername");
                beginTime = orderBill.getDate("takeofftime");
                endTime = orderBill.getDate("landingtime");
                break;
            case "er_hotelbill":
                to = orderBill.getString("cityname");
                travelerName = orderBill.getString("travelername");
                beginTime = orderBill.getDate("checkindate");
                endTime = orderBill.getDate("checkoutdate");
                break;
            case "er_trainbill":
                from = orderBill.getString("departcity");
                to = orderBill.getString("arrivecity");
                beginTime = orderBill.getDate("departtime");
                endTime = orderBill.getDate("arrivetime");
                travelerName = orderBill.getString("passegername");
                break;
            case "er_vehiclebill":
                from = orderBill.getString("departaddress");
                to = orderBill.getString("arriveaddress");
                beginTime = orderBill.getDate("usetime");
                travelerName = orderBill.getString("passegername");
                break;
            case "er_mealbill":
                to = orderBill.getString("mealcityname");
                travelerName = orderBill.getString("bookedname");
                // A meal's time is stored as the end time, and its begin time stays null.
                endTime = orderBill.getDate("mealtime");
                break;
        }
        // 订单出发地
        map.put("from", from);
        // 订单目的地
        map.put("to", to);
        // 订单出行人
        map.put("travelerName", travelerName);
        // 订单服务开始时间
        map.put("beginTime", beginTime);
        // 订单服务结束时间
        map.put("endTime", endTime);
        return map;
    }

    // 去取订单对应的保险保费值
    public static BigDecimal getPremium(DynamicObject orderBill, String orderFormId) {
        // Only plane and train orders carry a premium; every other form returns zero.
        BigDecimal premium = BigDecimal.ZERO;
        switch (orderFormId) {
            // 机票订单保险保费
            case "er_planebill":
                premium = orderBill.getBigDecimal("assuranceamount");
                break;
            // 火车订单保险保费
            case "er_trainbill":
                // Train premium is read from the dealamount field.
                premium = orderBill.getBigDecimal("dealamount");
                break;
            default:
                break;
        }
        return premium;
    }

    // 去取订单各订单退款手续费
    public static BigDecimal getRefundAmount(DynamicObject orderBill, String orderFormId) {
        // Hotels use the cancellation fee, plane and train use refundamount, and every other form
        // returns zero.
        BigDecimal refundamount = BigDecimal.ZERO;
        switch (orderFormId) {
            // 酒店退订金额等于取消罚金
            case "er_hotelbill":
                refundamount = orderBill.getBigDecimal("unbookfee");
                break;
            // 火车票、机票退款金额
            case "er_trainbill":
            case "er_planebill":
                refundamount = orderBill.getBigDecimal("refundamount");
                break;
            default:
                break;
        }
        return refundamount;
    }

    // 去取订单票面价
    public static BigDecimal getTicketPrice(DynamicObject orderBill, String orderFormId) {
        // Returns zero for unknown forms; the meal case is derived, the others are read directly.
        BigDecimal ticketprice = BigDecimal.ZERO;
        switch (orderFormId) {
            // 酒店订单价格
            case "er_hotelbill":
                ticketprice = orderBill.getBigDecimal("roomamount");
                break;
            // 用餐订单价格 = 总金额 - 服务费
            case "er_mealbill":
                // A meal with total 120 and service fee 20 gives a ticket price of 100.
                ticketprice = (orderBill.getBigDecimal("totalamount")).subtract(orderBill.getBigDecimal("servicefee"));
                break;
            // 用车订单价格 dealamount
            case "er_vehiclebill":
                ticketprice = orderBill.getBigDecimal("dealamount");
                break;
            // 机票、火车订单票面价
            case "er_trainbill":
            case "er_planebill":
                ticketprice = orderBill.getBigDecimal("ticketprice");
                break;
            default:
                break;
        }
        return ticketprice;
    }

    // 获取订单状态-枚举值对应的显示值
    public static String getCombofieldName(String orderstatus, String orderFormId, String itemName) {
        String orderstatusName = "";
        // The named property must be a combo field on the given form, or the cast fails.
        ComboProp property = (ComboProp) MetadataServiceHelper.getDataEntityType(orderFormId).getProperty(itemName);
        // Keeps the last item whose value matches; no match gives an empty string.
        for (ValueMapItem comboItem : property.getComboItems()) {
            String key = comboItem.getValue();
            if (StringUtils.equals(key, orderstatus)) {
                orderstatusName = comboItem.getName().getLocaleValue();
            }
        }
        return orderstatusName;
    }

    // 累加金额
    public static BigDecimal getAmountAddNew(DynamicObject entry, String fieldName, BigDecimal amount) {
        // Reads the current value so callers keep adding to it across calls instead of overwriting
        // it.
        BigDecimal oldAmount = entry.getBigDecimal(fieldName);
        return oldAmount.add(amount);
    }

    // 获取当前明细关联订单号显示字符串：xxxxx，xxxxx，xxxxx...，只显示前三个
    public static String getOrderNumStr(DynamicObjectCollection orderEntrys, Long detailid) {
        // Joins the numbers of rows linked to the detail with a full-width comma and stops at
        // three.
        StringBuilder builder = new StringBuilder();
        int i = 0;
        for (DynamicObject orderEntry : orderEntrys) {
            // 订单与费用明细进行关联
            if (detailid.longValue() == orderEntry.getLong("ordexpenseentryid")) {
                builder.append(orderEntry.getString("ordernumber")).append("，");
                i++;
            }
            // On the third match the trailing comma becomes "...", so matches A, B, C give
            // "A，B，C..." even when there is no fourth.
            if (i == 3) {
                int lastIndex = builder.lastIndexOf("，");
                builder.deleteCharAt(lastIndex);
                builder.append("...");
                return builder.toString();
            }
        }
        int index = builder.lastIndexOf("，");
        // Two matches A and B give "A，B"; no match gives an empty string.
        if (index > 0) {
            builder.deleteCharAt(builder.lastIndexOf("，"));
        }
        return builder.toString();
    }

    // 获取当前明细关联订单号全部显示字符串：xxxxx，xxxxx，xxxxx，xxxxx
    public static String getAllOrderNumStr(DynamicObjectCollection orderEntrys, Long detailid) {
        // Same matching as getOrderNumStr, but with no limit and no "..." suffix.
        StringBuilder builder = new StringBuilder();
        for (DynamicObject orderEntry : orderEntrys) {
            // 订单与费用明细进行关联
            if (detailid.longValue() == orderEntry.getLong("ordexpenseentryid")) {
                builder.append(orderEntry.getString("ordernumber")).append("，");
            }
        }
        int index = builder.lastIndexOf("，");
        if (index > 0) {
            builder.deleteCharAt(builder.lastIndexOf("，"));
        }
        return builder.toString();
    }

    // 获取当前明细关联订单号、单据类型
    public static Map<String, String> getRelationOrderMap(DynamicObjectCollection orderEntrys, Long detailid) {
        // Builds two parallel lists joined with ASCII commas, so the n-th order number pairs with
        // the n-th form id.
        Map<String, String> orderMap = new HashMap<>();
        StringBuilder orderNum = new StringBuilder();
        StringBuilder orderFormid = new StringBuilder();
        for (DynamicObject orderEntry : orderEntrys) {
            // 订单与费用明细进行关联
            if (detailid.longValue() == orderEntry.getLong("ordexpenseentryid")) {
                orderNum.append(orderEntry.getString("ordernumber")).append(",");
                orderFormid.append(orderEntry.getString("orderformid")).append(",");
            }
        }
        // Only the final trailing comma is removed; a detail with no rows gives two empty strings.
        if (orderNum.lastIndexOf(",") > 0) {
            orderNum.deleteCharAt(orderNum.lastIndexOf(","));
        }
        if (orderFormid.lastIndexOf(",") > 0) {
            orderFormid.deleteCharAt(orderFormid.lastIndexOf(","));
        }
        orderMap.put("orderNum", orderNum.toString());
        orderMap.put("orderFormid", orderFormid.toString());
        return orderMap;
    }
}
