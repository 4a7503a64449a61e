/*
 * Attaches a trip request bill's unreimbursed travel orders to the trip rows of the reimbursement
 * bill built from it. genOrderEntrys first queries the orders for all source request bills and the
 * target company. It fills one shared OrderExpenseDetailContext with exchange rates, expense items
 * and trip-area filters. It then hands orders to rows in a fixed order: by matching trip id, then
 * unmatched meal orders by city and date, then leftovers onto the last or first row. Finally it
 * re-sums the head amounts and flags the bill as multi-currency when the head and row currencies
 * differ.
 */
package kd.fi.er.formplugin.botp.tripbill;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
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
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.trip.context.OrderExpenseDetailContext;
import kd.fi.er.business.trip.context.data.ExchangeRateDataKey;
import kd.fi.er.business.trip.context.data.ExchangeRateDataObject;
import kd.fi.er.business.trip.context.data.ExchangeRates;
import kd.fi.er.business.trip.context.data.TripItemDataObject;
import kd.fi.er.business.trip.context.data.TripItems;
import kd.fi.er.business.trip.dailybiz.TripBusinessRelatDailyBusinessUtil;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 出差申请单下推出差报销单：
 * 先按出差事由把未报销订单分配到对应行程行，
 * 剩余的订单放入最后一行，无出差事由匹配的订单放入首行
 */
public class TripreqbillToTripreimbursebillConverPlugin extends AbstractTripDefaultToReimburseConvertPlugin {

    /**
     * Records elapsed milliseconds for each allocation phase of genOrderEntrys.
     */
    private static final Log logger = LogFactory.getLog(TripreqbillToTripreimbursebillConverPlugin.class);

    /**
     * Asks the conversion query to also load tripentrysourceid and travelers from the source bill,
     * on top of what the parent class requests.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        e.addSrcField("tripentrysourceid");
        e.addSrcField("travelers");
    }

    /**
     * Fills order rows on targetBill's trip rows in place; reads source ids and numbers through
     * srcfldPro, whose "id" and "billno" properties are applied to each ConvertSource row.
     */
    protected void genOrderEntrys(ExtendedDataEntity billDataEntity, Map<String, DynamicProperty> srcfldPro, DynamicObject targetBill) {
        Long time = System.currentTimeMillis();
        // ConvertSource holds the source request-bill rows that produced this target bill; one id
        // and one bill number are collected per row.
        List<DynamicObject> sourceBillRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
        //出差申请单id、NO
        List<Long> reqBillIds = new ArrayList<>(sourceBillRows.size());
        List<String> reqBillNos = new ArrayList<String>(sourceBillRows.size());
        for (int i = 0; i < sourceBillRows.size(); i++) {
            Long reqbillId = (Long)srcfldPro.get("id").getValue(sourceBillRows.get(i));
            String reqbillNo = (String)srcfldPro.get("billno").getValue(sourceBillRows.get(i));
            reqBillIds.add(reqbillId);
            reqBillNos.add(reqbillNo);
        }

        //公司id
        Long companyId = ErCommonUtils.getPk(targetBill.getDynamicObject("company"));
        //取申请单下所有未报销订单
        List<DynamicObject> notReimbursedOrderList = TripNotReimbursedOrderUtil.queryNotReimbursedOrdersByReq(reqBillIds, reqBillNos, companyId);//弹出的未报订单

        // With no orders the method returns before building the context, so head amounts and the
        // iscurrency flag are left untouched.
        if(notReimbursedOrderList == null || notReimbursedOrderList.isEmpty()){
            return;
        }

        // One context is shared by every initOrderEntrys call below, so rates, items and filters
        // are loaded once per bill rather than per row.
        OrderExpenseDetailContext orderExpenseDetailContext = new OrderExpenseDetailContext();
        // Rates are cached per order key here; expense items and trip-area filters are per
        // company, so they need only the target bill.
        buildExchangeRates(orderExpenseDetailContext, notReimbursedOrderList, targetBill);
        buildTripItems(orderExpenseDetailContext,  targetBill);
        buildTripareaOrgCtrlFilter(orderExpenseDetailContext,  targetBill);
        orderExpenseDetailContext.printContains();

        //匹配到出差事由的订单会从此列表移除，剩余的即为无匹配出差事由的订单
        List<DynamicObject> noTripIdNotReimbursedOrderList = notReimbursedOrderList;//出差事由为空的订单
        //出差事由去匹配 key是出差事由
        Map<String, List<DynamicObject>> notReimbursedOrderTripIdMap = notReimbursedOrderList.stream().collect(Collectors.groupingBy(v2 -> v2.getString("tripid"), Collectors.mapping(v -> v, Collectors.toList())));
        //是否显示发票分录
        boolean isShowInvoiceEntry = SystemParamterUtil.getIsShowInvoiceEntry(companyId);

        // The trip rows are adjusted by the service helper before allocation, so row positions
        // used below refer to the adjusted collection.
        DynamicObjectCollection targetTripEntrys = targetBill.getDynamicObjectCollection("tripentry");
        //调整行程分录
        TripReimburseServiceHelper.adjuestTripEntrys(targetTripEntrys);

        // Holds the order group of the previous row across iterations, so that group's unattached
        // orders can be flushed when the trip id changes and again after the loop.
        List<DynamicObject> currentTripOrders = null;

        Long forBeginTime = System.currentTimeMillis();

        //先分配有出差事由匹配的单据
        for (int i = 0; i < targetTripEntrys.size(); i++){
            DynamicObject targetTripEntry = targetTripEntrys.get(i);
            String currentSourcetripid = targetTripEntry.getString("tripentrysourceid");//TRIPENTRY上行程id
            // The row's own traveler ids are passed on unchanged here; only the flush path adds
            // the orders' travelers to a row's set.
            Set<Long> travelerIdSet = getTargetTravelerIdSet(targetTripEntry);
            if (i > 0) {
                // When row i starts a new trip id, orders of the previous group that no row
                // attached are forced onto row i-1. Example: rows 0 and 1 share id A with orders
                // o1 and o2, row 0 attaches o1, row 1 attaches nothing; at row 2 with id B, o2 is
                // put on row 1.
                if (currentTripOrders != null && !currentSourcetripid.equals(targetTripEntrys.get(i - 1).getString("tripentrysourceid"))) {
                    initMappingNotExistTravlerOrders(targetBill, targetTripEntrys.get(i - 1), currentTripOrders, isShowInvoiceEntry, orderExpenseDetailContext);
                }
            }
            // Rows sharing a tripentrysourceid get the same list object from the grouping map;
            // since attached orders are removed from it below, a later row with that id only sees
            // orders earlier rows could not attach.
            currentTripOrders = notReimbursedOrderTripIdMap.get(currentSourcetripid);
            // A row with no orders leaves currentTripOrders null, so the next row performs no
            // flush for it.
            if (currentTripOrders == null || currentTripOrders.size() < 1) {
                continue;
            }
            // noTripIdNotReimbursedOrderList is the same list object as notReimbursedOrderList, so
            // this shrinks the queried list itself. Every order of this trip id leaves the no-trip
            // pool whether or not it attaches below.
            noTripIdNotReimbursedOrderList.removeAll(currentTripOrders);
            // initOrderEntrys returns the orders it actually attached to this row; removing them
            // leaves only the unattached ones for the flush.
            List<DynamicObject> successInitOrderBills = TripReimCreateOrderEntrysUtil.initOrderEntrys(targetBill, targetTripEntry, travelerIdSet, currentTripOrders, isShowInvoiceEntry,null, null, orderExpenseDetailContext);
            if (!successInitOrderBills.isEmpty()) {
                currentTripOrders.removeAll(successInitOrderBills);
            }
        }

        Long forEndTime = System.currentTimeMillis();

        // Logs the elapsed milliseconds of the trip-id allocation loop only.
        logger.info("kd.fi.er.formplugin.botp.tripbill.TripreqbillToTripreimbursebillConverPlugin.genOrderEntrys for excuteTime : " + (forEndTime - forBeginTime));

        // Meal handling runs on the no-trip pool before the first-row step and removes meal orders
        // from that pool, so the first row later receives only non-meal orders that matched no
        // trip id.
        Long mealOrderBeginTime = System.currentTimeMillis();
        // 处理餐补订单
        dealMealOrderBill(targetBill, noTripIdNotReimbursedOrderList, targetTripEntrys, isShowInvoiceEntry, orderExpenseDetailContext);
        Long mealOrderEndTime = System.currentTimeMillis();
        logger.info("kd.fi.er.formplugin.botp.tripbill.TripreqbillToTripreimbursebillConverPlugin.dealMealOrderBill dealMealOrderBill excuteTime " + (mealOrderEndTime - mealOrderBeginTime));

        //未分配的差旅消费信息，放入最后一行
        DynamicObject lastTargetTripEntry = targetTripEntrys.get(targetTripEntrys.size() - 1);
        Long initMappingNotExistTravlerOrdersFirstBeginTime = System.currentTimeMillis();
        // After the loop, currentTripOrders holds the unattached orders of the last row's group;
        // it is null when the last row had no orders, and then nothing happens. Reading the last
        // and first row needs at least one trip row.
        initMappingNotExistTravlerOrders(targetBill, lastTargetTripEntry, currentTripOrders, isShowInvoiceEntry, orderExpenseDetailContext);
        Long initMappingNotExistTravlerOrdersFirstEndTime = System.currentTimeMillis();
        logger.info("kd.fi.er.formplugin.botp.tripbill.TripreqbillToTripreimbursebillConverPlugin.initMappingNotExistTravlerOrders initMappingNotExistTravlerOrdersFirst excuteTime " + (initMappingNotExistTravlerOrdersFirstEndTime - initMappingNotExistTravlerOrdersFirstBeginTime));

        //未分配的差旅消费信息，放入首行
        DynamicObject firstTargetTripEntry = targetTripEntrys.get(0);
        Long initMappingNotExistTravlerOrdersSecondBeginTime = System.currentTimeMillis();
        // Orders whose tripid matched no row, meal orders excluded, go onto the first row with
        // their travelers added to it.
        initMappingNotExistTravlerOrders(targetBill, firstTargetTripEntry, noTripIdNotReimbursedOrderList, isShowInvoiceEntry, orderExpenseDetailContext);
        Long initMappingNotExistTravlerOrdersSecondEndTime = System.currentTimeMillis();
        logger.info("kd.fi.er.formplugin.botp.tripbill.TripreqbillToTripreimbursebillConverPlugin.initMappingNotExistTravlerOrders initMappingNotExistTravlerOrdersSecond excuteTime " + (initMappingNotExistTravlerOrdersSecondEndTime - initMappingNotExistTravlerOrdersSecondBeginTime));

        //汇总金额
        TripReimburseServiceHelper.updateBillHeadAmount(targetBill);
        // Head amounts are re-summed after every attachment step; the {} placeholder receives the
        // total milliseconds since the method started.
        logger.info("TripreqbillToTripreimbursebillConverPlugin.genOrderEntrys 出差申请单下推耗费 {}", System.currentTimeMillis() - time);

        //多币种处理
        Set<Long> currencySet = new HashSet<>();
        // The set collects the head currency and each row's tripcurrency, skipping null ids.
        // Example: head currency id 1 and rows with ids 1 and 2 give {1, 2}, size 2, so the bill
        // is flagged.
        Long headCurrencyId = ErCommonUtils.getPk(targetBill.getDynamicObject("currency"));
        if(null != headCurrencyId) {
            currencySet.add(headCurrencyId);
        }

        for(DynamicObject entry : targetTripEntrys){
            Long curryid = ErCommonUtils.getPk(entry.get("tripcurrency"));
            if(null != curryid){
                currencySet.add(curryid);
            }
        }
        if(currencySet.size() > 1) {
            // The flag is only ever set to true here; with a single currency it keeps whatever
            // value the conversion gave it.
            targetBill.set("iscurrency", Boolean.TRUE);
        }

    }

    /**
     * Caches one rate per distinct key of reimbursing company, order cost company
     * (expcommitcomnum), order currency, reimbursement currency and bill date in the context's
     * ExchangeRates.
     */
    private void buildExchangeRates(OrderExpenseDetailContext orderExpenseDetailContext,  List<DynamicObject> orderList, DynamicObject targetBill) {
        if(null == orderList || orderList.isEmpty() || null == targetBill){
            return;
        }
        DynamicObject company = targetBill.getDynamicObject("company");
        // Missing company, currency and cost company become id 0 in the key, and a missing bizdate
        // becomes the current time; the lookup itself is passed the raw cost-company and bizdate
        // values.
        Long companyId = company==null ? Long.valueOf(0L) : ErCommonUtils.getPk(company);
        Object tripReimCurrency = targetBill.getDynamicObject("currency");
        Long tripReimCurrencyId = tripReimCurrency==null ? Long.valueOf(0L) : ErCommonUtils.getPk(tripReimCurrency);

        Object bizDate = targetBill.get("bizdate");
        Date bizDateDate = bizDate==null ? new Date() : (Date) bizDate;

        ExchangeRates exchangeRates = orderExpenseDetailContext.getExchangeRates();

        for(DynamicObject order : orderList){
            Object orderCurrency = order.get("currency");
            Long orderCurrencyId = orderCurrency==null ? Long.valueOf(0L) : ErCommonUtils.getPk(orderCurrency);

            Object costCompany = order.get("expcommitcomnum");
            Long costCompanyId = costCompany == null ? Long.valueOf(0L) : ErCommonUtils.getPk(costCompany);

            ExchangeRateDataKey exchangeRateDataKey = new ExchangeRateDataKey(companyId, costCompanyId, orderCurrencyId, tripReimCurrencyId, bizDateDate);
            // The existence check stops repeated system-parameter lookups: ten orders in the same
            // currency for the same cost company cause one lookup.
            if(!exchangeRates.exist(exchangeRateDataKey)){
                Map<String, Object> exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId, costCompany, orderCurrencyId, tripReimCurrencyId, bizDate);
                ExchangeRateDataObject exchangeRateDataObject = new ExchangeRateDataObject(exchangeRateDataKey, exchangeMap);
                exchangeRates.put(exchangeRateDataObject);
            }
        }
    }

    /**
     * Loads the expense items configured for the bill's company and stores them in the context
     * under that company id.
     */
    private void buildTripItems(OrderExpenseDetailContext orderExpenseDetailContext,  DynamicObject targetBill) {
        if(null == targetBill){
            return;
        }
        DynamicObject company = targetBill.getDynamicObject("company");
        Long companyId = company==null ? Long.valueOf(0L) : ErCommonUtils.getPk(company);
        DynamicObject[] tripItemDyObjs = TripBusinessRelatDailyBusinessUtil.getExpenseitemByOrder(companyId);
        if(tripItemDyObjs != null) {
            List<TripItemDataObject> tripItemlist = new ArrayList<>(tripItemDyObjs.length);
            for (DynamicObject tripItem : tripItemDyObjs) {
                String operationType = tripItem.getString("operationtype");
                operationType = operationType==null ? "" : operationType;
                final HashSet<String> operationTypeSet = new HashSet<>();
                // operationtype is a comma-separated list turned into a set; "a,b" gives {a, b},
                // and an empty or null value gives a set holding only the empty string.
                Collections.addAll(operationTypeSet, operationType.split(","));
                TripItemDataObject tripItemDataObject = new TripItemDataObject(operationTypeSet, tripItem);
                tripItemlist.add(tripItemDataObject);
            }

            // The map has a single entry keyed by the company; when the helper returns null, no
            // trip items are set on the context.
            Map<Long, List<TripItemDataObject>> orgTripItemMap = new HashMap<>();
            orgTripItemMap.put(companyId, tripItemlist);
            TripItems tripItems = new TripItems(orgTripItemMap);
            orderExpenseDetailContext.setTripItems(tripItems);
        }
    }

    /**
     * Builds base-data visibility filters for the er_triparea entity, keyed by organization id,
     * for the company and for the organization held in the field named by getTripAreaOrgType.
     */
    private void buildTripareaOrgCtrlFilter(OrderExpenseDetailContext orderExpenseDetailContext,  DynamicObject targetBill){
        if(null == targetBill){
            return;
        }

        DynamicObject company = targetBill.getDynamicObject("company");
        Long companyId = company==null ? Long.valueOf(0L) : ErCommonUtils.getPk(company);

        String orgType = ErCommonUtils.getTripAreaOrgType();
        DynamicObject areaUseOrg = targetBill.getDynamicObject(orgType);
        Long areaUseOrgId = areaUseOrg==null ? Long.valueOf(0L) : ErCommonUtils.getPk(areaUseOrg);

        Map<Long, QFilter> tripAreaOrgCtrlFilterMap = new HashMap<>();
        // Both ids default to 0 when missing, so a bill with neither organization takes the
        // single-filter path; otherwise each organization gets its own filter built on the "id"
        // field.
        if (Long.compare(companyId, areaUseOrgId) == 0) {
            QFilter baseFilter = BaseDataServiceHelper.getBaseDataProFilter("er_triparea", companyId, "id");
            tripAreaOrgCtrlFilterMap.put(companyId, baseFilter);
        }
        else{
            QFilter companyIdBaseFilter = BaseDataServiceHelper.getBaseDataProFilter("er_triparea", companyId, "id");
            QFilter areaUseOrgIdBaseFilter = BaseDataServiceHelper.getBaseDataProFilter("er_triparea", areaUseOrgId, "id");
            tripAreaOrgCtrlFilterMap.put(companyId, companyIdBaseFilter);
            tripAreaOrgCtrlFilterMap.put(areaUseOrgId, areaUseOrgIdBaseFilter);
        }
        orderExpenseDetailContext.setTripAreaOrgCtrlFilterMap(tripAreaOrgCtrlFilterMap);
    }

    /**
     * 把订单挂到指定行，行的出行人加上订单的出行人
     */
    private void initMappingNotExistTravlerOrders(
            DynamicObject targetBill,
            DynamicObject lastTargetTripEntry,
            List<DynamicObject> tripOrders,
            boolean isShowInvoiceEntry,
            OrderExpenseDetailContext orderExpenseDetailContext) {

        // Empty or null input does nothing, which lets callers pass a possibly null leftover list.
        if(tripOrders==null || tripOrders.isEmpty()){
            return;
        }

        // A fresh set is built from the row each call and every order's traveler id is added;
        // duplicates collapse. The list of attached orders returned by initOrderEntrys is not used
        // here, so orders it skips are not retried.
        Set<Long> travelerIdSet = getTargetTravelerIdSet(lastTargetTripEntry);
        Set<Long> finalTravelerIdSet = travelerIdSet;
        tripOrders.stream().forEach(tripOrder->{
            Long sourcetravelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(tripOrder);
            finalTravelerIdSet.add(sourcetravelerId);
        });
        TripReimCreateOrderEntrysUtil.initOrderEntrys(targetBill, lastTargetTripEntry, finalTravelerIdSet, tripOrders, isShowInvoiceEntry,null, null, orderExpenseDetailContext);

    }

    /**
     * Collects the base-data ids from the row's travelers multi-select field.
     */
    private Set<Long> getTargetTravelerIdSet(DynamicObject targetTripEntry) {
        DynamicObjectCollection travelers = targetTripEntry.getDynamicObjectCollection("travelers");
        if(travelers == null || travelers.isEmpty()){
            // Always returns a mutable set, because callers add order travelers to it.
            return new HashSet<>();
        }
        Set<Long> travelerIdSet = new HashSet<>(travelers.size());
        for(DynamicObject traveler : travelers){
            Long travelerId = ErCommonUtils.getPk(traveler.get("fbasedataid_id"));
            travelerIdSet.add(travelerId);
        }
        return travelerIdSet;
    }

    /**
     * 处理餐补订单
     * 一、按照行城市=餐补订单城市且行开始时间和结束时间包含订单日期；
     * 二、按照行城市=餐补订单城市；
     * 三、按照行开始时间和结束时间包含订单日期；
     * 四、按照行第一行
     */
    private void dealMealOrderBill(DynamicObject targetBill,
                                   List<DynamicObject> tripOrders,
                                   DynamicObjectCollection targetTripEntrys,
                                   boolean isShowInvoiceEntry,
                                   OrderExpenseDetailContext orderExpenseDetailContext) {

        // Moves meal orders out of tripOrders and attaches each one to a single trip row, choosing
        // by city and date.
        if (CollectionUtils.isEmpty(tripOrders)) {
            return;
        }
        List<DynamicObject> mealOrderBills = Lists.newArrayListWithCapacity(16);
        // 挑出餐补订单
        for (DynamicObject orderBill : tripOrders) {
            // Meal orders are recognized by their entity type name er_mealbill, ignoring case.
            String orderFormId = orderBill.getDynamicObjectType().getName();
            if (!StringUtils.equalsIgnoreCase(orderFormId, "er_mealbill")) {
                continue;
            }
            mealOrderBills.add(orderBill);
        }
        //挑出剩余的单据
        tripOrders.removeAll(mealOrderBills);

        // tripOrders, the caller's list, has just lost its meal orders, which is why the caller's
        // first-row step sees only non-meal orders. The map key is a row position, not a database
        // id.
        Map<Long, List<DynamicObject>> entryAndOrderBillMap = new HashMap<>(16);
        //填充失败的餐补订单
        List<DynamicObject> notFitBills = Lists.newArrayListWithCapacity(16);
        //比对餐补订单和行是否匹配，然后相互挂上去
        for (DynamicObject mealOrderBill : mealOrderBills) {
            // Each meal order gets its own three maps, each holding at most one key, its ordernum.
            Map<String, Long> allMatchMap = new HashMap<>(2);
            Map<String, Long> cityMatchMap = new HashMap<>(2);
            Map<String, Long> dateMatchMap = new HashMap<>(2);
            Date happendDate = mealOrderBill.getDate("happenddate");
            String mealCityName = mealOrderBill.getString("mealcityname");
            String orderNum = mealOrderBill.getString("ordernum");
            for (int j = 0; j < targetTripEntrys.size(); j++) {
                DynamicObject targetTripEntry = targetTripEntrys.get(j);
                DynamicObject toCity = (DynamicObject) targetTripEntry.get("to");
                String toCityName = "";
                if (toCity != null) {
                    toCityName = toCity.getLocaleString("name").getLocaleValue();
                }
                Date startDate = targetTripEntry.getDate("startdate");
                Date endDate = targetTripEntry.getDate("enddate");
                // The row index serves as the key so the row can be fetched by position when
                // attaching.
                Long pk = Long.valueOf(j);
                boolean fitCity = judgeCity(mealCityName, toCityName);
                boolean fitDate = judgeDate(startDate, endDate, happendDate);
                // The first row matching both city and date wins and stops the scan. City-only and
                // date-only matches keep overwriting, so the last such row wins: a city matching
                // rows 0 and 2 with no date match picks row 2.
                if (fitCity && fitDate) {
                    //满足条件1
                    allMatchMap.put(orderNum, pk);
                    break;
                }else if (fitCity) {
                    //满足条件2
                    cityMatchMap.put(orderNum, pk);
                }else if (fitDate) {
                    //满足条件3
                    dateMatchMap.put(orderNum, pk);
                }
            }
            // Priority is both city and date, then city only, then date only; orders matching none
            // wait for the first row.
            if (allMatchMap.containsKey(orderNum)) {
                //满足条件1
                putDataToMap(allMatchMap.get(orderNum), mealOrderBill, entryAndOrderBillMap);
            } else {
                if (cityMatchMap.containsKey(orderNum)) {
                    //满足条件2
                    putDataToMap(cityMatchMap.get(orderNum), mealOrderBill, entryAndOrderBillMap);
                }else if (dateMatchMap.containsKey(orderNum)) {
                    //满足条件3
                    putDataToMap(dateMatchMap.get(orderNum), mealOrderBill, entryAndOrderBillMap);
                }else {
                    //满足条件4
                    notFitBills.add(mealOrderBill);
                }
            }
        }
        //处理餐补未分摊的订单
        if(CollectionUtils.isNotEmpty(notFitBills)){
            // Unmatched meal orders are attached to row 0 before the matched groups are attached.
            DynamicObject tripEntry = targetTripEntrys.get(0);
            initMappingNotExistTravlerOrders(targetBill, tripEntry, notFitBills, isShowInvoiceEntry, orderExpenseDetailContext);
        }
        //补录单据到每一行
        Set<Map.Entry<Long, List<DynamicObject>>> entries = entryAndOrderBillMap.entrySet();
        // Each group is attached to its row through initMappingNotExistTravlerOrders, so the
        // orders' travelers are added to that row; groups are visited in HashMap order.
        for(Iterator<Map.Entry<Long, List<DynamicObject>>> it = entries.iterator(); it.hasNext();){
            Map.Entry<Long, List<DynamicObject>> entry = it.next();
            Long pk = entry.getKey();
            DynamicObject tripEntry = targetTripEntrys.get(pk.intValue());
            initMappingNotExistTravlerOrders(targetBill, tripEntry, entryAndOrderBillMap.get(pk), isShowInvoiceEntry, orderExpenseDetailContext);
        }
    }

    /**
     * 设置行和餐补订单的关系
     * @param pk 行的序号
     * @param mealOrderBill 餐补订单
     * @param entryAndOrderBillMap 行-餐补订单 关系
     */
    private void putDataToMap(Long pk, DynamicObject mealOrderBill, Map<Long, List<DynamicObject>> entryAndOrderBillMap) {
        // Creates the row's list on first use and appends on later calls, so several meal orders
        // can share one row.
        if (!entryAndOrderBillMap.containsKey(pk)) {
            List<DynamicObject> bills = Lists.newArrayListWithCapacity(16);
            bills.add(mealOrderBill);
            entryAndOrderBillMap.put(pk, bills);
        }else {
            List<DynamicObject> dynamicObjects = entryAndOrderBillMap.get(pk);
            dynamicObjects.add(mealOrderBill);
            entryAndOrderBillMap.put(pk, dynamicObjects);
        }
    }


    /**
     * 判断是否时间相符
     */
    private boolean judgeDate(Date startDate, Date endDate, Date happendDate) {
        // Both bounds are strict: a meal dated exactly at the row's start or end instant does not
        // match.
        return happendDate.before(endDate) && happendDate.after(startDate);
    }

    /**
     * 判断是否城市相符
     */
    private boolean judgeCity(String mealCityName, String toCityName) {
        //去掉餐补订单城市的市、区、县等字
        if (judgeCityName(mealCityName)) {
            // Only the final character is dropped, so a meal city "杭州市" compares as "杭州".
            mealCityName = mealCityName.substring(0, mealCityName.length() - 1);
        }
        //去掉行到城市的市、区、县等字
        if (judgeCityName(toCityName)) {
            toCityName = toCityName.substring(0, toCityName.length() - 1);
        }
        // Rows without a destination city compare as the empty string; StringUtils.equals returns
        // true when both sides are null.
        return StringUtils.equals(mealCityName, toCityName);
    }

    /**
     * 判断城市是否以市、区、县、自治区结尾
     */
    private static boolean judgeCityName(String cityName) {
       // Suffix texts are loaded as localizable resources under the CitySuffix keys, with the
       // given Chinese characters as default text.
       return cityName.endsWith(ResManager.loadKDString("市", "CitySuffix_0", "fi-er-business", new Object[0]))
            || cityName.endsWith(ResManager.loadKDString("区", "CitySuffix_1", "fi-er-business", new Object[0]))
            || cityName.endsWith(ResManager.loadKDString("县", "CitySuffix_2", "fi-er-business", new Object[0]))
            || cityName.endsWith(ResManager.loadKDString("自治区", "CitySuffix_3", "fi-er-business", new Object[0]));
    }

}
