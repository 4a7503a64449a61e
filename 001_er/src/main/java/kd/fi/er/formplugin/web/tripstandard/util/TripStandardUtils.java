/*
 * Static helpers that trip-expense form plugins use to look up, cache, combine and display travel
 * standards, and to write the results back into the form's data model. Single-traveller
 * accommodation lookups find the company, then check the plugin's page cache under a composite
 * key, and only on a miss call the trip-standard service and cache the matching detail row. The
 * multi-traveller methods call those lookups once per traveller and fold the results into one
 * standard, by sum or by maximum. They also build a per-traveller description that is cut to 255
 * characters and stored in the "stddetail" field. State is shared through the page cache, the
 * static threadLocal marker, and the extMap, which carries "applyCompany" in and "stddetail" out.
 */
package kd.fi.er.formplugin.web.tripstandard.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.invoicecloud.v2.seatstd.TripVhcStdChangeUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.tripstd.context.StdPreCalContext;
import kd.fi.er.business.tripstd.model.TripStandardDetail;
import kd.fi.er.business.tripstd.service.IErTripStdControlService;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdControlServiceImpl;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceProxy;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ControlMethodEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state: every member is static, and the only mutable static field is the
 * per-thread threadLocal marker.
 */
public class TripStandardUtils {


    /**
     * Per-thread marker read by the accommodation lookups. When its value contains
     * "AbstractTripStdCtrlPlugin-submit", the multi-traveller methods pass a null plugin down, so
     * the page cache is skipped and the company comes from extMap or the user. The
     * single-traveller lookup also adds the value to its log lines. This class only reads it;
     * setting and removing the value is up to callers on the same thread.
     */
    public static ThreadLocal<String> threadLocal= new ThreadLocal<>();


    /**
     * Expense item attribute values for which getTripStdShowInfoByDetailEntry shows a per-day
     * amount; they are the same values as EXPENSE_ITEM_ACCOMMODATION and EXPENSE_ITEM_SUBSIDY.
     */
    private static final String[] ACCD_ALLOWANCE_ATTRIBUTE = { "5", "1" };

    /**
     * Expense item attribute values for which getTripStdShowInfoByDetailEntry shows standard seat
     * grade names instead of an amount.
     */
    private static final String[] VEHIC_ATTRIBUTE = { "2", "4", "7" };

    public static final String EXPENSE_ITEM_ACCOMMODATION = "5";
    public static final String EXPENSE_ITEM_SUBSIDY = "1";
    /**
     * Separators for the detail text, which has the shape "name:standard | name:standard";
     * buildStdDetail and buildSeatStdDetail both use them.
     */
    private static final String STANDARD_DETAIL_USER_STD_SPLIT = ":";
    private static final String STANDARD_DETAIL_USER_USER_SPLIT = " | ";

    /**
     * Maximum length that subStr keeps of the joined detail text before it is stored on a
     * TripStandardDetail or in extMap.
     */
    private static final Integer STANDARD_DETAIL_LENGTH_LIMIT = 255;


    private static Log logger = LogFactory.getLog(TripStandardUtils.class);

    /**
     * Takes the logged-in user id from the request context as a string and parses it to a Long
     * before resolving that user's company.
     */
    public static Long getCurrentUserCompanyId(){
        String userId = RequestContext.getOrCreate().getUserId();
        return getComanyIdByUserId(Long.valueOf(userId));
    }

    /**
     * Returns 0L, not null, when the user map has no "org" entry. Otherwise it returns the company
     * that OrgUnitServiceHelper resolves for that org's id.
     */
    public static Long getComanyIdByUserId(Long userId){
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId,null,true);
        DynamicObject dept = (DynamicObject)userMap.get("org");
        Long companyId = 0L;
        if(dept != null)
        {
            Map<String, Object> companyfromOrg = OrgUnitServiceHelper.getCompanyfromOrg(Long.valueOf(dept.getLong("id")));
            companyId = (Long)companyfromOrg.get("id");
        }
        return companyId;
    }

    /**
     * Fills the flag, amount and city fields of expense row expanseItemEntryIdx inside trip row
     * tripEntryIdx. A null item, or an item type without an "attribute" property, leaves the row
     * untouched. Attribute "5" only sets isaccommodation. Attribute "1" sets issubsidy and may
     * also prefill orientryamount from the per-day standard. Neither of those branches resets the
     * other flag.
     */
    public static void setTripExpenseInfoValue(IDataModel dataModel , String cityName, DynamicObject expenseitem , int expanseItemEntryIdx , int tripEntryIdx, AbstractFormPlugin formPlugin) {
        if (expenseitem == null) {
            return;
        }
        if (!expenseitem.getDynamicObjectType().getProperties().containsKey("attribute")){
            return;
        }

        // For any attribute other than "5" or "1", the standard amount becomes -1 and both flags
        // are cleared. The method then returns early, so tirpcitystr is not written for these
        // rows.
        if(!(StringUtils.equals(expenseitem.getString("attribute"), "5") || StringUtils.equals(expenseitem.getString("attribute"), "1"))){
            dataModel.setValue("tripstandardamount", BigDecimal.valueOf(-1),expanseItemEntryIdx,tripEntryIdx);
            dataModel.setValue("isaccommodation", Boolean.FALSE, expanseItemEntryIdx, tripEntryIdx);
            dataModel.setValue("issubsidy", Boolean.FALSE, expanseItemEntryIdx, tripEntryIdx);
            return;
        }

        BigDecimal zero = new BigDecimal(0);
        DynamicObject trip = dataModel.getEntryRowEntity("tripentry", tripEntryIdx);


        if(StringUtils.equals(expenseitem.getString("attribute"), "5")){
            dataModel.setValue("isaccommodation", Boolean.TRUE, expanseItemEntryIdx, tripEntryIdx);
        } else if(StringUtils.equals(expenseitem.getString("attribute"), "1")){
            dataModel.setValue("issubsidy", Boolean.TRUE, expanseItemEntryIdx, tripEntryIdx);

            // The day count comes from the control service for the trip's tripday and the header
            // company, so the company rules decide how trip days become billable days.
            IErTripStdControlService ControlService = new ErTripStdControlServiceImpl();
            String companyId = ((DynamicObject)dataModel.getValue("company")).getPkValue().toString();
            int tripday = trip.getInt("tripday");
            BigDecimal daycount = ControlService.calDaycount(tripday, Long.parseLong(companyId));

            // The enable flag is read through the page cache, so only the first call per page hits
            // the system parameter.
            boolean tripStandardOpen  = getTripStandardOpenFromPageCache(dataModel,formPlugin);
            // Prefilling happens only when trip standards are enabled for the company and the
            // item's ctrltype is "1"; otherwise only the flag and the city are written.
            if(tripStandardOpen && StringUtils.equals(expenseitem.getString("ctrltype"), "1")){
                DynamicObjectCollection expEntry = (DynamicObjectCollection)trip.get("entryentity");
                if (expEntry != null && expEntry.size() > 0){
                    // The row is read by index from the trip's own entryentity collection, so
                    // expanseItemEntryIdx must be a valid index there as well as in the model.
                    DynamicObject expItem = expEntry.get(expanseItemEntryIdx);
                    if ( !expItem.getBoolean("useroutstdctrl") && expItem != null ){
                        BigDecimal stdAmount  = expItem.getBigDecimal("tripstandardamount");
                        // Rows with settlementtype "2", or with no standard amount yet, keep
                        // whatever orientryamount they already have.
                        if (stdAmount != null && !StringUtils.equals(expItem.getString("settlementtype"), "2")){
                            // default amount is the daily standard times the day count, unless an amount was already entered
                            BigDecimal oriEntryAmount = stdAmount.multiply(daycount);
                            // Example: standard 200 and day count 3 give 600, which is written. If
                            // the row already holds 450, that is greater than zero, so 450 is
                            // written back unchanged.
                            if(trip.getDynamicObjectCollection("entryentity").get(expanseItemEntryIdx).getBigDecimal("orientryamount").compareTo(zero) > 0){
                                oriEntryAmount = trip.getDynamicObjectCollection("entryentity").get(expanseItemEntryIdx).getBigDecimal("orientryamount");
                            }
                            dataModel.setValue("orientryamount", oriEntryAmount,expanseItemEntryIdx,tripEntryIdx);
                        }
                    }
                }
            }
        }
        // Reached for both the accommodation and the subsidy branch. It runs after the flags, so
        // the city text is set even when no amount was prefilled.
        dataModel.setValue("tirpcitystr", cityName, expanseItemEntryIdx, tripEntryIdx);
    }

    /**
     * Returns BigDecimal.ZERO when the service finds no matching standard, so callers cannot tell
     * "no standard" apart from a standard of zero.
     */
    public static BigDecimal getTripStandardAmount(DynamicObject tripArea , List<TripStandardDetail> tripStandardDetails , IErTripStdService tripStdService , DynamicObject entry , String tripEntryCurrencyId) {
        TripStandardDetail tripStd = getTripStandard(tripArea, tripStandardDetails, tripStdService, entry, tripEntryCurrencyId);
        return tripStd == null? BigDecimal.ZERO: tripStd.getStandardamount();
    }

    /**
     * A null trip area or expense item is passed on as a null id. Matching against the supplied
     * tripStandardDetails list, including currency, is done entirely by the service.
     */
    public static TripStandardDetail getTripStandard( DynamicObject tripArea , List<TripStandardDetail> tripStandardDetails , IErTripStdService tripStdService , DynamicObject entry , String tripEntryCurrencyId){
        DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
        String tripAreaId = null;
        if(tripArea != null){
            tripAreaId = tripArea.getPkValue().toString();
        }
        String expenseitemId = null;
        if(expenseitem != null){
            expenseitemId = expenseitem.getPkValue().toString();
        }
        return tripStdService.getTripStandardByTripArea(tripAreaId, expenseitemId, tripEntryCurrencyId, tripStandardDetails);
    }

    /**
     * Returns a map from "air", "train" and "ship" to the cabin string of the applier's vehicle
     * standard in the header company. A page-cache value under "vehicleStd" is parsed as JSON
     * instead of querying. On the query path, a type without a standard is simply missing from the
     * map. This method only reads the cache key and never writes it.
     */
    public static Map<String,String> getVehicleStdFromPageCache(IDataModel dataModel,AbstractFormPlugin formPlugin){
        Map<String,String> cacheMap = Maps.newHashMap();
        IPageCache pageCache = formPlugin.getPageCache();
        String vehicleStd  = pageCache.get("vehicleStd");
        // Both applier and company must already be set on the model, because their ids are read
        // before the cache is checked.
        String applierId = ((DynamicObject)dataModel.getValue("applier")).getPkValue().toString();
        String companyId = ((DynamicObject)dataModel.getValue("company")).getPkValue().toString();
        if(StringUtils.isEmpty(vehicleStd)){
            IErTripStdService tripStdService = new ErTripStdServiceImp();
            DynamicObject airVehicle = tripStdService.getVehicleStdByUserIdAndVehicleType(Long.valueOf(applierId),"air", Long.valueOf(companyId));
            if(airVehicle != null){
                cacheMap.put("air",airVehicle.getString("cabinstr"));
            }
            DynamicObject trainVehicle = tripStdService.getVehicleStdByUserIdAndVehicleType(Long.valueOf(applierId),"train", Long.valueOf(companyId));
            if(trainVehicle != null){
                cacheMap.put("train",trainVehicle.getString("cabinstr"));
            }
            DynamicObject shipVehicle = tripStdService.getVehicleStdByUserIdAndVehicleType(Long.valueOf(applierId),"ship", Long.valueOf(companyId));
            if(shipVehicle != null){
                cacheMap.put("ship",shipVehicle.getString("cabinstr"));
            }
        } else{
            cacheMap = JSONObject.parseObject(vehicleStd, Map.class);
        }
        logger.info("\u62a5\u9500\u4ebaid\u4e3a\uff1a" + applierId + ",\u516c\u53f8\uff1a" + companyId + "\u7684\u4ea4\u901a\u5de5\u5177\u6807\u51c6\u4e3a\uff1a" + JSONObject.toJSONString(cacheMap));
        return  cacheMap;
    }

    /**
     * Lazily caches the company's trip-standard control level under "tripstandcontype". The first
     * call on a page reads the system parameter, and later calls return the cached string.
     */
    public static String getTripStandardControlFromPageCache(IDataModel dataModel,AbstractFormPlugin formPlugin){
        IPageCache pageCache = formPlugin.getPageCache();
        String tripstandcontype = pageCache.get("tripstandcontype");
        String companyId = ((DynamicObject)dataModel.getValue("company")).getPkValue().toString();
        if(StringUtils.isEmpty(tripstandcontype)){
            tripstandcontype = SystemParamterUtil.getTripStandardControlLevel(Long.parseLong(companyId)).getValue();
            pageCache.put("tripstandcontype", tripstandcontype);
        }
        return tripstandcontype;
    }

    /**
     * Caches the enable flag as the string "true" or "false". A cached "false" is therefore not
     * empty and is reused, instead of querying the system parameter again.
     */
    public static boolean getTripStandardOpenFromPageCache(IDataModel dataModel,AbstractFormPlugin formPlugin){
        String companyId = ((DynamicObject)dataModel.getValue("company")).getPkValue().toString();
        boolean openFlag = false;
        IPageCache pageCache = formPlugin.getPageCache();
        String tripstandconOpen = pageCache.get("tripstandconOpen");
        if(StringUtils.isEmpty(tripstandconOpen)){
            openFlag = SystemParamterUtil.isEnableTripStandard(Long.parseLong(companyId));
            pageCache.put("tripstandconOpen", Boolean.toString(openFlag));
        }else{
            openFlag = Boolean.parseBoolean(tripstandconOpen);
        }

        return openFlag;
    }

    /**
     * Kept for older callers; forwards with a null extMap, so without a plugin the company falls
     * back to the traveller's own company.
     */
    @Deprecated
    public static List<TripStandardDetail> getAccmodationStdFromPageCache(List<Long> userIds, AbstractFormPlugin formPlugin, String trippartneraccstdtype, Object currencyId, Object tripAreaId, DynamicObject tripExpenseItem){
        return getAccmodationStdFromPageCache(userIds, formPlugin, trippartneraccstdtype, currencyId, tripAreaId, tripExpenseItem, null);
    }

    /**
     * Combines the accommodation or subsidy standards of several travellers into one
     * TripStandardDetail, returned as a one-element list. Each traveller is looked up through the
     * single-traveller overload. Travellers without a standard still appear in the description
     * text but add nothing to the amounts. Amounts are summed when the item attribute is "1" or
     * trippartneraccstdtype is "sum", and the largest value is taken otherwise. userOutStdCtrl is
     * true if any traveller's standard flags them.
     */
    public static List<TripStandardDetail> getAccmodationStdFromPageCache(List<Long> userIds , AbstractFormPlugin formPlugin , String trippartneraccstdtype , Object currencyId , Object tripAreaId , DynamicObject tripExpenseItem , Map<String, Object> extMap){
        List<String> stdList = new ArrayList<>(userIds.size());
        List<String> includeHighStdList = new ArrayList<>(userIds.size());
        // Loads the names of all travellers in one query, so buildStdDetail can label each
        // traveller without a query per user.
        DynamicObjectCollection userCollection = QueryServiceHelper.query("bos_user", "id,name",
                new QFilter[]{new QFilter("id", "in", userIds)});

        // currencyId must be a Long here; the cast fails for any other type. The currency supplies
        // the symbol and precision for the text.
        CurrencyBO currency = new CurrencyBO((Long) currencyId);

        List<TripStandardDetail> tripStandardDetails = new ArrayList<>();
        for (Long userId : userIds) {
            // The marker is read inside the loop, so each traveller's lookup sees the current
            // per-thread value.
            String parame=  TripStandardUtils.threadLocal.get();
            AbstractFormPlugin formPluginDe = formPlugin;
            // on submit the page cache is bypassed
            if (parame!=null && parame.contains("AbstractTripStdCtrlPlugin-submit")) {
                formPluginDe=null;
            }
            TripStandardDetail userAccmodationStd = getAccmodationStdFromPageCache(userId, formPluginDe, currencyId, tripAreaId, tripExpenseItem.getPkValue(), extMap);
            if(userAccmodationStd != null){
                tripStandardDetails.add(userAccmodationStd);
            } else {
                userAccmodationStd = new TripStandardDetail();
                userAccmodationStd.setUserId(userId);
            }
            buildStdDetail(userCollection, stdList, includeHighStdList, userAccmodationStd, currency);
        }

        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal highSeasonAmount = BigDecimal.ZERO;
        Boolean userOutStdCtrl = false;
        // Example: two travellers with standards 300 and 400 give 700 in the sum mode and 400 in
        // the max mode. With no traveller standards found, both amounts stay zero.
        if(StringUtils.equals("1",tripExpenseItem.getString("attribute"))
                || StringUtils.equals("sum",trippartneraccstdtype)){
            for (TripStandardDetail detail : tripStandardDetails) {
                // Once any traveller is flagged, the flag stays true for the rest of the loop.
                if(!userOutStdCtrl){
                    userOutStdCtrl = userOutStdCtrl || detail.getUserOutStdCtrl();
                }
                amount = amount.add(detail.getStandardamount());
                highSeasonAmount = highSeasonAmount.add(detail.getHighSeasonStandardamount());
            }
        }else{
            for (TripStandardDetail detail : tripStandardDetails) {
                if(!userOutStdCtrl){
                    userOutStdCtrl = userOutStdCtrl || detail.getUserOutStdCtrl();
                }
                if (amount.compareTo(detail.getStandardamount()) < 0) {
                    amount = detail.getStandardamount();
                }
                if (highSeasonAmount.compareTo(detail.getHighSeasonStandardamount()) < 0) {
                    highSeasonAmount = detail.getHighSeasonStandardamount();
                }
            }
        }

        // The combined item records the currency, expense item and trip area it was computed for,
        // but no user id, because it stands for the whole traveller group.
        TripStandardDetail stdItem = new TripStandardDetail();
        stdItem.setCurrency(String.valueOf(currencyId));
        stdItem.setTripstandardtype(String.valueOf(tripExpenseItem.getPkValue()));
        stdItem.setTripArea(String.valueOf(tripAreaId));
        stdItem.setUserOutStdCtrl(userOutStdCtrl);
        stdItem.setStandardamount(amount);
        stdItem.setHighSeasonStandardamount(highSeasonAmount);
        // Two description variants are kept, one with the high-season segment and one without;
        // setStdDetail later picks one based on the header's high-season flag.
        stdItem.setStdAndHighSeasonDetailDes(subStr(String.join(STANDARD_DETAIL_USER_USER_SPLIT, includeHighStdList)));
        stdItem.setStdDetailDes(subStr(String.join(STANDARD_DETAIL_USER_USER_SPLIT, stdList)));

        List<TripStandardDetail> resultList = new ArrayList<>();
        resultList.add(stdItem);
        return resultList;
    }

    /**
     * Same aggregation as the seven-argument overload, except that stdPreCalContext is passed to
     * each single-traveller lookup and from there to the service. A change to the combining rules
     * must be made in both overloads.
     */
    public static List<TripStandardDetail> getAccmodationStdFromPageCache(List<Long> userIds , AbstractFormPlugin formPlugin,
                                                                          String trippartneraccstdtype, Object currencyId,
                                                                          Object tripAreaId, DynamicObject tripExpenseItem,
                                                                          Map<String, Object> extMap, StdPreCalContext stdPreCalContext){
        List<String> stdList = new ArrayList<>(userIds.size());
        List<String> includeHighStdList = new ArrayList<>(userIds.size());
        DynamicObjectCollection userCollection = QueryServiceHelper.query("bos_user", "id,name",
                new QFilter[]{new QFilter("id", "in", userIds)});

        CurrencyBO currency = new CurrencyBO((Long) currencyId);

        List<TripStandardDetail> tripStandardDetails = new ArrayList<>();
        // Each traveller is looked up separately, and the page cache is bypassed under the submit
        // marker exactly as in the other overload.
        for (Long userId : userIds) {
            String parame=  TripStandardUtils.threadLocal.get();
            AbstractFormPlugin formPluginDe = formPlugin;
            // on submit the page cache is bypassed
            if (parame!=null && parame.contains("AbstractTripStdCtrlPlugin-submit")) {
                formPluginDe=null;
            }
            // A null result leaves the traveller out of the amounts but still gives them a not-set
            // entry in the description.
            TripStandardDetail userAccmodationStd = getAccmodationStdFromPageCache(userId, formPluginDe, currencyId, tripAreaId, tripExpenseItem.getPkValue(), extMap, stdPreCalContext);
            if(userAccmodationStd != null){
                tripStandardDetails.add(userAccmodationStd);
            } else {
                userAccmodationStd = new TripStandardDetail();
                userAccmodationStd.setUserId(userId);
            }
            buildStdDetail(userCollection, stdList, includeHighStdList, userAccmodationStd, currency);
        }

        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal highSeasonAmount = BigDecimal.ZERO;
        Boolean userOutStdCtrl = false;
        // Sum when the item attribute is "1" or the partner mode is "sum"; otherwise the maximum
        // amount and the maximum high-season amount are taken separately, so they may come from
        // different travellers.
        if(StringUtils.equals("1",tripExpenseItem.getString("attribute"))
                || StringUtils.equals("sum",trippartneraccstdtype)){
            for (TripStandardDetail detail : tripStandardDetails) {
                if(!userOutStdCtrl){
                    userOutStdCtrl = userOutStdCtrl || detail.getUserOutStdCtrl();
                }
                amount = amount.add(detail.getStandardamount());
                highSeasonAmount = highSeasonAmount.add(detail.getHighSeasonStandardamount());
            }
        }else{
            for (TripStandardDetail detail : tripStandardDetails) {
                if(!userOutStdCtrl){
                    userOutStdCtrl = userOutStdCtrl || detail.getUserOutStdCtrl();
                }
                if (amount.compareTo(detail.getStandardamount()) < 0) {
                    amount = detail.getStandardamount();
                }
                if (highSeasonAmount.compareTo(detail.getHighSeasonStandardamount()) < 0) {
                    highSeasonAmount = detail.getHighSeasonStandardamount();
                }
            }
        }

        TripStandardDetail stdItem = new TripStandardDetail();
        stdItem.setCurrency(String.valueOf(currencyId));
        stdItem.setTripstandardtype(String.valueOf(tripExpenseItem.getPkValue()));
        stdItem.setTripArea(String.valueOf(tripAreaId));
        stdItem.setUserOutStdCtrl(userOutStdCtrl);
        stdItem.setStandardamount(amount);
        stdItem.setHighSeasonStandardamount(highSeasonAmount);
        stdItem.setStdAndHighSeasonDetailDes(subStr(String.join(STANDARD_DETAIL_USER_USER_SPLIT, includeHighStdList)));
        stdItem.setStdDetailDes(subStr(String.join(STANDARD_DETAIL_USER_USER_SPLIT, stdList)));

        List<TripStandardDetail> resultList = new ArrayList<>();
        resultList.add(stdItem);
        return resultList;
    }


    /**
     * Appends one "name:amount" entry to stdList and one "name:amount plus high-season segment"
     * entry to includeHighStdList for the given traveller. A null or zero amount is shown with the
     * not-set resource text instead of a number. Amounts are rounded HALF_UP to the currency
     * precision, which defaults to 0 when unset. For example, precision 2 turns 350.555 into
     * 350.56.
     */
    private static void buildStdDetail(DynamicObjectCollection userCollection, List<String> stdList, List<String> includeHighStdList, TripStandardDetail detail, CurrencyBO currency) {
        Integer precision = currency.getPrecision() == null? 0 : currency.getPrecision();
        String symbol = currency.getSymbol();
        Long userId = detail.getUserId();
        // Linear search of the queried users by id; a traveller missing from the query gets an
        // empty name, so the entry starts with the separator.
        DynamicObject user = userCollection.stream().filter(e -> userId.equals(e.getLong("id"))).findFirst().orElse(null);
        String userName = "";
        if(user != null){
            userName = user.getString("name");
        }
        StringBuilder sb = new StringBuilder();
        StringBuilder includeHighStd = new StringBuilder();
        sb.append(userName).append(STANDARD_DETAIL_USER_STD_SPLIT);
        if(detail.getStandardamount() != null && detail.getStandardamount().compareTo(BigDecimal.ZERO) != 0){
            sb.append(symbol).append(detail.getStandardamount().setScale(precision, RoundingMode.HALF_UP)).append(ResManager.loadKDString("/\u5929", "TripStandardUtils_8", "fi-er-business", new Object[0]));
        } else{
            sb.append(ResManager.loadKDString("\u672a\u8bbe\u7f6e", "TripStandardUtils_7", "fi-er-business", new Object[0]));
        }
        // The high-season entry starts as a copy of the standard entry, so both strings share the
        // same name and base amount before the high-season part is added.
        includeHighStd.append(sb);
        includeHighStd.append(ResManager.loadKDString("\uff0c\u65fa\u5b63", "TripStandardUtils_9", "fi-er-business", new Object[0]));
        if(detail.getHighSeasonStandardamount() != null && detail.getHighSeasonStandardamount().compareTo(BigDecimal.ZERO) != 0){
            includeHighStd.append(symbol).append(detail.getHighSeasonStandardamount().setScale(precision, RoundingMode.HALF_UP)).append(ResManager.loadKDString("/\u5929", "TripStandardUtils_8", "fi-er-business", new Object[0]));
        } else{
            includeHighStd.append(ResManager.loadKDString("\u672a\u8bbe\u7f6e", "TripStandardUtils_7", "fi-er-business", new Object[0]));
        }
        stdList.add(sb.toString());
        includeHighStdList.add(includeHighStd.toString());
    }


    /**
     * Truncates the standard detail text to at most 255 characters.
     */
    private static String subStr(String stdDetail){
        // Null and empty strings are returned unchanged, so a traveller list with no entries
        // yields an empty description rather than a failure.
        if(StringUtils.isEmpty(stdDetail)){
            return stdDetail;
        }
        // Counts UTF-16 characters, so a 300-character description keeps its first 255 characters
        // and may stop in the middle of a traveller entry.
        if( stdDetail.length() > STANDARD_DETAIL_LENGTH_LIMIT ){
            return stdDetail.substring(0, STANDARD_DETAIL_LENGTH_LIMIT);
        }
        return stdDetail;
    }

    /**
     * get accmodtion standard for only one user with page cache
     */
    @Deprecated
    public static TripStandardDetail getAccmodationStdFromPageCache(Long userId, AbstractFormPlugin formPlugin, Object currencyId, Object tripAreaId, Object tripExpenseItemId){
        // Kept for older callers; forwards with a null extMap.
        return getAccmodationStdFromPageCache(userId, formPlugin, currencyId, tripAreaId, tripExpenseItemId,null);
    }

    /**
     *      get accmodtion standard for only one user with page cache
     */
    public static TripStandardDetail getAccmodationStdFromPageCache(Long userId, AbstractFormPlugin formPlugin, Object currencyId, Object tripAreaId, Object tripExpenseItemId, Map<String, Object> extMap){
        // Finds one traveller's matching accommodation or subsidy standard, or returns null. With
        // a plugin, the company comes from the form's "company" field. If the form has no such
        // field, it comes from the parent form's "company" field. If there is no parent view, it
        // is the traveller's own company. Without a plugin, extMap "applyCompany" is used first,
        // then the traveller's company. Results are cached on the page only when a matching detail
        // row exists.
        TripStandardDetail result = null;
        IPageCache pageCache = null;
        Long companyId = null;
        Long userCompanyId = null;
        if (formPlugin != null){
            pageCache = formPlugin.getPageCache();
            IDataModel model = formPlugin.getView().getModel();
            if(model.getProperty("company")!=null){
                userCompanyId = (Long) ((DynamicObject)model.getValue("company")).getPkValue();
            }else{
                // If a parent view exists but has no "company" field, the company stays null. The
                // method then logs an error and returns null without calling the service.
                IFormView parentView = formPlugin.getView().getParentView();
                if(parentView != null) {
                    IDataModel pModel = parentView.getModel();
                    if(pModel.getProperty("company")!=null){
                        userCompanyId = (Long) ((DynamicObject)pModel.getValue("company")).getPkValue();
                    }
                }else {
                    logger.info("company not found,get mainOrg \u2026\u2026");
                    userCompanyId = CommonServiceHelper.getCompanyIdByUserId(userId);
                }
            }
        } else {
            if (extMap != null && extMap.get("applyCompany") != null) {
                userCompanyId = (Long) ((DynamicObject) extMap.get("applyCompany")).getPkValue();
            }else{
                userCompanyId = CommonServiceHelper.getCompanyIdByUserId(userId);
            }
        }
        if (userCompanyId != null) {
            companyId = userCompanyId;
        }
        // Example: user 10, company 20, currency 1, area 5 and item 7 give
        // "accStdCacheKye__10_20_1_5_7". Each lookup dimension has its own cache entry.
        String cachekey = "accStdCacheKye__" + userId + "_" + companyId + "_" + currencyId + "_" + tripAreaId + "_" + tripExpenseItemId;
        boolean hasBillNo = false;
        String billNo = "";
        // The bill number is read only to tag the log lines; it plays no part in the lookup.
        if (formPlugin != null){
            IDataModel model = formPlugin.getView().getModel();
            if (model.getDataEntity()
                    .getDataEntityType()
                    .getProperties()
                    .containsKey("billno")){
                hasBillNo = true;
                billNo = String.valueOf(model.getValue("billno"));
            }
        }
        String submit =  TripStandardUtils.threadLocal.get();
        if (submit==null) {
            submit="";
        }
        if (hasBillNo) {
            logger.info(String.format("billno : %s, std-begin-query-key: %s----%s", billNo, cachekey,submit));
        } else {
            logger.info(String.format("std-begin-query-key: %s-------%s", cachekey, submit));
        }
        String accStd = null;
        if (pageCache != null){
            accStd = pageCache.get(cachekey);
        }
        // A cached "[]" counts as a miss, the same as a missing value.
        if (StringUtils.isEmpty(accStd) || "[]".equals(accStd)) {
            if (companyId != null){
                IErTripStdService tripStdService = new ErTripStdServiceImp();
                if(formPlugin != null){
                    // With a plugin, the service is wrapped in a proxy built from the current
                    // bill's data entity and extMap. Without a plugin, the plain implementation is
                    // used.
                    tripStdService = new ErTripStdServiceProxy(new ErTripStdServiceImp(),
                            formPlugin.getView().getModel().getDataEntity(),extMap).getInstance();
                }
                DynamicObject accStdObject = tripStdService.getAccmodationStd(userId, companyId, currencyId, tripAreaId, tripExpenseItemId);
                if(accStdObject != null){
                    // The service returns the whole standard. Only the row matching currency, area
                    // and item becomes the result, and a result is cached only when a row matches,
                    // so a miss is looked up again on the next call.
                    result = getAccStandardFromAlldetail(accStdObject, userId, currencyId, tripAreaId, tripExpenseItemId);
                    if (pageCache != null){
                        pageCache.put(cachekey, JSONObject.toJSONString(result));
                    }
                }
            } else {
                logger.error(String.format("billno: %s,user,%s,company is empty----%s", billNo, userId, submit));
            }
        } else {
            // Cache hit: the stored JSON is turned back into a TripStandardDetail, with no service
            // call.
            result = JSONObject.parseObject(accStd, TripStandardDetail.class);
        }
        logger.info(String.format("result: billno:%s - get std- %s--------%s", billNo, JSONObject.toJSONString(result), submit));
        return result;
    }

    /**
     *      get accmodtion standard for only one user with page cache
     */
    public static TripStandardDetail getAccmodationStdFromPageCache(Long userId, AbstractFormPlugin formPlugin,
                                                                    Object currencyId, Object tripAreaId, Object tripExpenseItemId, Map<String, Object> extMap, StdPreCalContext stdPreCalContext){
        // Same company resolution, cache key and cache handling as the six-argument overload, but
        // stdPreCalContext is passed to the service and less is logged. Both overloads build the
        // same key format, so a value cached by one is returned by the other.
        TripStandardDetail result = null;
        IPageCache pageCache = null;
        Long companyId = null;
        Long userCompanyId = null;
        if (formPlugin != null){
            pageCache = formPlugin.getPageCache();
            IDataModel model = formPlugin.getView().getModel();
            if(model.getProperty("company")!=null){
                userCompanyId = (Long) ((DynamicObject)model.getValue("company")).getPkValue();
            }else{
                IFormView parentView = formPlugin.getView().getParentView();
                if(parentView != null) {
                    IDataModel pModel = parentView.getModel();
                    if(pModel.getProperty("company")!=null){
                        userCompanyId = (Long) ((DynamicObject)pModel.getValue("company")).getPkValue();
                    }
                }else {
                    logger.info("company not found,get mainOrg \u2026\u2026");
                    userCompanyId = CommonServiceHelper.getCompanyIdByUserId(userId);
                }
            }
        } else {
            if (extMap != null && extMap.get("applyCompany") != null) {
                userCompanyId = (Long) ((DynamicObject) extMap.get("applyCompany")).getPkValue();
            }else{
                userCompanyId = CommonServiceHelper.getCompanyIdByUserId(userId);
            }
        }
        if (userCompanyId != null) {
            companyId = userCompanyId;
        }
        String cachekey = "accStdCacheKye__" + userId + "_" + companyId + "_" + currencyId + "_" + tripAreaId + "_" + tripExpenseItemId;
        String accStd = null;
        if (pageCache != null){
            accStd = pageCache.get(cachekey);
        }
        if (StringUtils.isEmpty(accStd) || "[]".equals(accStd)) {
            if (companyId != null){
                IErTripStdService tripStdService = new ErTripStdServiceImp();
                if(formPlugin != null){
                    tripStdService = new ErTripStdServiceProxy(new ErTripStdServiceImp(),
                            formPlugin.getView().getModel().getDataEntity(),extMap).getInstance();
                }
                DynamicObject accStdObject = tripStdService.getAccmodationStd(userId, companyId, currencyId, tripAreaId, tripExpenseItemId, stdPreCalContext);
                if(accStdObject != null){
                    result = getAccStandardFromAlldetail(accStdObject, userId, currencyId, tripAreaId, tripExpenseItemId);
                    if (pageCache != null){
                        pageCache.put(cachekey, JSONObject.toJSONString(result));
                    }
                }
            } else {
                // With no company, nothing is queried or cached, and the method returns null.
                logger.info("\u51fa\u5dee\u4eba" + userId + ",\u51fa\u5dee\u4eba\u516c\u53f8\u4e3a\u7a7a\u3002");
            }
        } else {
            result = JSONObject.parseObject(accStd, TripStandardDetail.class);
        }
        return result;
    }

    /**
     * Picks the detail row matching currency, trip area and expense item from the standard's entries.
     */
    private static TripStandardDetail getAccStandardFromAlldetail(DynamicObject accStdObject, Long userId, Object currencyId, Object tripAreaId, Object tripExpenseItemId){
        // Scans the standard's detail rows and stops at the first row whose currency, trip area
        // and expense item ids all match; later matching rows are ignored. The ids are compared
        // with Object.equals against Long values, so an id passed as an Integer never matches:
        // Integer 5 does not equal Long 5. The result does not set the trip area.
        TripStandardDetail result = null;
        DynamicObjectCollection details = accStdObject.getDynamicObjectCollection("entryentity");
        for(int i=0; i<details.size(); i++){
            DynamicObject detail = details.get(i);
            if(!(currencyId.equals(detail.getLong("currency_id")))
                    || !(tripAreaId.equals(detail.getLong("triparea_id")))
                    || !(tripExpenseItemId.equals(detail.getLong("tripstandardtype_id")))){
                continue;
            }
            result = new TripStandardDetail();
            result.setCurrency(String.valueOf(currencyId));
            result.setTripstandardtype(String.valueOf(tripExpenseItemId));
            result.setStandardamount(detail.getBigDecimal("standardamount"));
            result.setHighSeasonStandardamount(detail.getBigDecimal("highseasonstandardamount"));
            result.setUserId(userId);
            // Collects the ids of the users in the row's outtripstdctrluser list, skipping entries
            // without base data. The traveller is flagged when their id is in that set.
            Set<Long> userSet = detail.getDynamicObjectCollection("outtripstdctrluser").stream()
                    .filter(traveler -> traveler.get("fbasedataid") != null)
                    .map(traveler -> (Long) traveler.getLong("fbasedataid_id"))
                    .collect(Collectors.toSet());
            if(userSet.contains(userId)){
                result.setUserOutStdCtrl(Boolean.TRUE);
            }else{
                result.setUserOutStdCtrl(Boolean.FALSE);
            }
            break;
        }
        return result;
    }

    /**
     * get accmodtion standard for only one user with page cache
     */
    @Deprecated
    public static List<TripStandardDetail> getAccmodationStdFromPageCache(Long userId, AbstractFormPlugin formPlugin){
        // Older lookup that returns every detail row of the traveller's standard, keyed in the
        // page cache by "accmodationstd" plus user id plus company id. It requires a non-null
        // plugin. It resolves the company from the form, the parent form or the user, like the
        // newer overloads. With no company it returns an empty list and caches nothing.
        List<TripStandardDetail> cacheList = Lists.newArrayList();
        IPageCache pageCache = formPlugin.getPageCache();
        Long companyId = null;
        Long userCompanyId = null;
        IDataModel model = formPlugin.getView().getModel();
        if(model.getProperty("company")!=null){
            userCompanyId = (Long) ((DynamicObject)model.getValue("company")).getPkValue();
        }else{
            IFormView parentView = formPlugin.getView().getParentView();
            if(parentView != null) {
                IDataModel pModel = parentView.getModel();
                if(pModel.getProperty("company")!=null){
                    userCompanyId = (Long) ((DynamicObject)pModel.getValue("company")).getPkValue();
                }
            }else {
                logger.info("company not found,get mainOrg \u2026\u2026");
                userCompanyId = CommonServiceHelper.getCompanyIdByUserId(userId);
            }
        }
        if(userCompanyId != null){
            companyId = userCompanyId;
        }

        String cacheKey = "accmodationstd"+userId+companyId;
        String accmodationStd = pageCache.get(cacheKey);
        if(StringUtils.isEmpty(accmodationStd) || "[]".equals(accmodationStd)){
            if(companyId != null){
                logger.info("\u51fa\u5dee\u4ebaid\u4e3a\uff1a" + userId + ",\u516c\u53f8\uff1a" + companyId);
                IErTripStdService tripStdService = new ErTripStdServiceProxy(new ErTripStdServiceImp(),
                        formPlugin.getView().getModel().getDataEntity()).getInstance();
                // The full list is cached even when it is empty. That stores "[]", which the check
                // above treats as a miss, so an empty result is queried again each time.
                cacheList =  tripStdService.getTripStandardDetailList(userId, companyId);
                pageCache.put(cacheKey, JSONObject.toJSONString(cacheList));
            } else{
                logger.info("\u51fa\u5dee\u4eba" + userId + ",\u51fa\u5dee\u4eba\u516c\u53f8\u4e3a\u7a7a\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
            }
        } else{
            // The cached JSON array is added to the new list, so callers may change the returned
            // list without changing the cache text.
            List<TripStandardDetail> list = JSONObject.parseArray(accmodationStd, TripStandardDetail.class);
            cacheList.addAll(list);
        }
        logger.info("\u51fa\u5dee\u4ebaid\u4e3a\uff1a" + userId + "\u7684\u4f4f\u5bbf\u8865\u52a9\u6807\u51c6\u4e3a\uff1a" + JSONObject.toJSONString(cacheList));
        return  cacheList;
    }

    @Deprecated
    public static List<TripStandardDetail> getAccmodationStdFromPageCache(List<Long> userIds, AbstractFormPlugin formPlugin, String trippartneraccstdtype){
        // Older multi-traveller aggregation that works on each traveller's full detail list. It
        // groups the details by currency, then trip area, then expense item, and produces one
        // combined detail per group. Each group is summed or maxed by the same rule as the newer
        // overloads. Here the "1" attribute is read from the loaded expense item of that group,
        // not from a passed item.
        List<TripStandardDetail> tripStandardDetails = new ArrayList<>(2);
        List<TripStandardDetail> detailList = new ArrayList<>(2);
        for (Long userId : userIds) {
            List<TripStandardDetail> userAccmodationStd = getAccmodationStdFromPageCache(userId, formPlugin);
            detailList.addAll(userAccmodationStd);
        }
        logger.info("\u591a\u51fa\u5dee\u4eba\u4f4f\u5bbf\u6807\u51c6\u660e\u7ec6>>>"+ JSON.toJSONString(detailList));
        // group by currency, then trip area, then expense item, and merge each group into one standard
        Map<String, List<TripStandardDetail>> currencyMappedStdDetail = detailList.stream()
                .collect(Collectors
                        .groupingBy(TripStandardDetail::getCurrency));
        currencyMappedStdDetail.forEach((currency,currencyDetails) -> {
            Map<String, List<TripStandardDetail>> tripAreaMappedDetails = currencyDetails.stream()
                    .collect(Collectors
                            .groupingBy(TripStandardDetail::getTripArea));
            tripAreaMappedDetails.forEach((tripArea,tripAreaDetails) ->{
                Map<String, List<TripStandardDetail>> typeMappedStdDetail = tripAreaDetails.stream()
                        .collect(Collectors
                                .groupingBy(TripStandardDetail::getTripstandardtype));
                // Empty expense item keys are left out of the load, so their group has no
                // attribute. Such groups use the maximum unless the mode is "sum".
                Set<Long> tripExpItemIdSet = typeMappedStdDetail.keySet().stream().filter(e -> !StringUtils.isEmpty(e)).map(e -> Long.valueOf(e)).collect(Collectors.toSet());
                Map<Object, DynamicObject> tripTypeDyms = BusinessDataServiceHelper.loadFromCache(tripExpItemIdSet.toArray(), "er_tripexpenseitem");
                Map<String,String> mappedTripTypeAttribute = new HashMap<>(2);
                tripTypeDyms.values().forEach(tripTypeDym -> mappedTripTypeAttribute.put(tripTypeDym.getPkValue().toString(),tripTypeDym.getString("attribute")));
                typeMappedStdDetail.forEach((tripType, tripTypeDetails) ->{
                    // Example: for one area and currency, travellers with 200 and 260 for the same
                    // item give 460 in the sum mode and 260 otherwise.
                    if(StringUtils.equals("1",mappedTripTypeAttribute.get(tripType))
                            || StringUtils.equals("sum",trippartneraccstdtype)){
                        BigDecimal sum = BigDecimal.ZERO;
                        TripStandardDetail stdItem = new TripStandardDetail();
                        Boolean userOutStdCtrl = false;
                        for (TripStandardDetail detail : tripTypeDetails)
                        {
                            if(!userOutStdCtrl){
                                userOutStdCtrl = userOutStdCtrl || detail.getUserOutStdCtrl();
                            }
                            sum = sum.add(detail.getStandardamount());
                            // cityIds is overwritten on each iteration, so the combined item keeps
                            // the city ids of the last detail in its group.
                            stdItem.setCityIds(detail.getCityIds());
                        }
                        stdItem.setUserOutStdCtrl(userOutStdCtrl);
                        stdItem.setCurrency(currency);
                        stdItem.setTripstandardtype(tripType);
                        stdItem.setStandardamount(sum);
                        stdItem.setTripArea(tripArea);
                        tripStandardDetails.add(stdItem);
                    }else{
                        BigDecimal max = BigDecimal.ZERO;
                        TripStandardDetail stdItem = new TripStandardDetail();
                        Boolean userOutStdCtrl = false;
                        for (TripStandardDetail detail : tripTypeDetails)
                        {
                            if(!userOutStdCtrl){
                                userOutStdCtrl = userOutStdCtrl || detail.getUserOutStdCtrl();
                            }
                            if (max.compareTo(detail.getStandardamount()) < 0)
                            {
                                max = detail.getStandardamount();
                            }
                            stdItem.setCityIds(detail.getCityIds());
                        }
                        stdItem.setUserOutStdCtrl(userOutStdCtrl);
                        stdItem.setCurrency(currency);
                        stdItem.setTripstandardtype(tripType);
                        stdItem.setStandardamount(max);
                        stdItem.setTripArea(tripArea);
                        tripStandardDetails.add(stdItem);
                    }
                });
            });
        });
        return tripStandardDetails;
    }

    /**
     * Builds the tip text of expense items over the standard, or null when nothing is over or tip control is off.
     */
    public static String findStandardOverExpenseItem(IDataModel model) {
        // Builds the tip text for expense rows over standard, or returns null. Null is returned
        // when trip standards are disabled, when neither the vehicle level nor the trip-standard
        // level is tip control, or when nothing is over. Trips are numbered from 1, and each row's
        // message names the trip number and the item name. Each message ends with a one-character
        // separator, which is removed from the end of the final text.
        DynamicObject tripStandard = model.getDataEntity(true);
        Long companyId = Long.valueOf(tripStandard.getDynamicObject("company").getPkValue().toString());
        Boolean isControl = SystemParamterUtil.isEnableTripStandard(companyId);
        String vehicleConType = SystemParamterUtil.getVehicleStdControlLevel(companyId).getValue();
        String tripStandardControlMethod = SystemParamterUtil.getTripStandardControlLevel(companyId).getValue();
        logger.info(String.format("\u662f\u5426\u5f00\u542f\u63a7\u5236\uff1a%s,\u4ea4\u901a\u5de5\u5177\u63a7\u5236\u65b9\u5f0f\uff1a%s,\u5dee\u65c5\u6807\u51c6\u63a7\u5236\u65b9\u5f0f\uff1a%s", isControl, vehicleConType,tripStandardControlMethod));
        // Only tip-level control produces text here; with any other level for both settings, the
        // method returns before reading any row.
        if (!isControl || (!vehicleConType.equalsIgnoreCase(ControlMethodEnum.TIP_CONTROL.getValue())
                && !tripStandardControlMethod.equalsIgnoreCase(ControlMethodEnum.TIP_CONTROL.getValue()))) {
            return null;
        }
        StringBuilder overExpenseItem = new StringBuilder();
        DynamicObjectCollection tripEntrys = tripStandard.getDynamicObjectCollection("tripentry");
        IErTripStdControlService conService = new ErTripStdControlServiceImpl();
        // Incremented before use, so the first trip is reported as number 1.
        int tripIdx = 0;
        for (DynamicObject tripEntry : tripEntrys) {
            tripIdx++;
            // The applier is the default traveller; the trip's own traveler field takes priority
            // when it is set.
            Long userId = Long.valueOf(tripStandard.getDynamicObject("applier").getPkValue().toString());
            DynamicObject traveler  = tripEntry.getDynamicObject("traveler");
            if(traveler != null){
                userId = (Long) traveler.getPkValue();
            }
            DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                // Rows whose type has no expense item property are skipped before any check, as
                // are rows with an empty expense item.
                if(!entry.getDynamicObjectType().getProperties().containsKey("expenseitem")) {
                    continue;
                }
                DynamicObject expenseItem = entry.getDynamicObject("expenseitem");
                if(expenseItem == null){
                    logger.info("\u8fd9\u4e2a\u5dee\u65c5\u9879\u76ee\u4e3a\u7a7a>>>" + entry);
                    continue;
                }
                String attribute = entry.getDynamicObject("expenseitem").getString("attribute");
                String expenseName = expenseItem.getLocaleString("name").getLocaleValue();
                // The cabin check runs only under vehicle tip control and adds a cabin message for
                // the row when the control service reports it as over.
                if (vehicleConType.equalsIgnoreCase(ControlMethodEnum.TIP_CONTROL.getValue()) && conService.checkCabinIsOver(entry, userId, companyId)) {
                    overExpenseItem.append(ResManager.loadKDString("\u7b2c", "TripStandardUtils_0", "fi-er-business", new Object[0])).append(String.valueOf(tripIdx)).append(ResManager.loadKDString("\u6bb5\u884c\u7a0b\u7684", "TripStandardUtils_1", "fi-er-business", new Object[0])).append(expenseName).append(ResManager.loadKDString("\u7684\u8231\u4f4d", "TripStandardUtils_2", "fi-er-business", new Object[0])).append("\uff0c");
                }
                // Attributes "2" and "4" are checked only under vehicle tip control, while "7" is
                // always checked. The messages from findVhcStdOverExpItem already start with a
                // line break.
                if ((vehicleConType.equalsIgnoreCase(ControlMethodEnum.TIP_CONTROL.getValue()) && (StringUtils.equals(attribute, "2") || StringUtils.equals(attribute, "4"))) || StringUtils.equals(attribute, "7")) {
                    String tips = findVhcStdOverExpItem(entry, tripIdx, userId);
                    if (StringUtils.contains(tips, ResManager.loadKDString("\u672a\u586b\u5199\u5ea7\u4f4d\u7b49\u7ea7", "TripStandardUtils_3", "fi-er-business", new Object[0]))) {
                        // A missing seat grade stops the whole scan and returns only that row's
                        // message, minus its trailing separator; text built so far is dropped.
                        return tips.substring(0, tips.length() - 1);
                    }
                    overExpenseItem.append(tips);
                }
                // The amount check below applies only to attributes "5" and "1", so all other rows
                // end here.
                if (!StringUtils.equals(attribute, "5") && !StringUtils.equals(attribute, "1")) {
                    continue;
                }
                if (tripStandardControlMethod.equalsIgnoreCase(ControlMethodEnum.TIP_CONTROL.getValue()) && conService.checkTripStandardAmountIsOver(tripEntry, entry, companyId, userId)) {
                    // A line break goes between messages once the text already holds one, so each
                    // over-amount message sits on its own line.
                    if(!StringUtils.isBlank(overExpenseItem)){
                        overExpenseItem.append("\n");
                    }
                    overExpenseItem.append(ResManager.loadKDString("\u7b2c", "TripStandardUtils_0", "fi-er-business", new Object[0])).append(String.valueOf(tripIdx)).append(ResManager.loadKDString("\u6bb5\u884c\u7a0b\u7684", "TripStandardUtils_1", "fi-er-business", new Object[0])).append(expenseName).append(ResManager.loadKDString("\u7684\u62a5\u9500\u91d1\u989d\u8d85\u6807", "TripStandardUtils_4", "fi-er-business", new Object[0])).append("\uff0c");
                }
            }
        }
        // Removes the trailing separator of the last message; blank text becomes null, so callers
        // can test for null to know nothing is over.
        return StringUtils.isBlank(overExpenseItem) ? null : overExpenseItem.substring(0, overExpenseItem.length() - 1);
    }


    /**
     * Returns seat-grade tip text for one vehicle row, or an empty string. Rows with an
     * orientryamount of zero are never reported. With an amount but no chosen seat grade, the
     * missing-seat-grade message is returned, and findStandardOverExpenseItem stops on it.
     * Otherwise, a seat-grade-over message is returned when the chosen grades are not all within
     * the row's vehicle standard. Each message starts with a line break and ends with the
     * separator.
     */
    private static String findVhcStdOverExpItem(DynamicObject entryItem,int tripItemIndex,long userId){
        StringBuilder overExpenseItem = new StringBuilder();
        DynamicObject tripExpenseItem = entryItem.getDynamicObject("expenseitem");
        String expenseName = tripExpenseItem.getLocaleString("name").getLocaleValue();
        String attribute = tripExpenseItem.getString("attribute");
        List<String> vhcStd =   TripVhcStdChangeUtils.getVhcStd(entryItem);
        DynamicObjectCollection expItemSeatGrade = entryItem.getDynamicObjectCollection("mulseatgrade");

        // Seat names come from the row's mulseatgrade base data and are compared against the
        // standard names from TripVhcStdChangeUtils.getVhcStd.
        List<String> seat = expItemSeatGrade.stream().map(seatGrade -> (seatGrade.getDynamicObject("fbasedataid").getString("name"))).collect(Collectors.toList());
        BigDecimal orientryamount= entryItem.getBigDecimal("orientryamount");
        if( orientryamount.compareTo(BigDecimal.ZERO) != 0 ){
            // an amount without any seat grade is reported as missing seat grade
            if (seat == null || seat.isEmpty()){
                overExpenseItem.append('\n').append(ResManager.loadKDString("\u7b2c", "TripStandardUtils_0", "fi-er-business", new Object[0])).append(String.valueOf(tripItemIndex)).append(ResManager.loadKDString("\u6bb5\u884c\u7a0b\u7684", "TripStandardUtils_1", "fi-er-business", new Object[0]))
                        .append(expenseName).append(ResManager.loadKDString("\u672a\u586b\u5199\u5ea7\u4f4d\u7b49\u7ea7", "TripStandardUtils_3", "fi-er-business", new Object[0])).append("\uff0c");
                return overExpenseItem.toString();
            }
            if(!TripVhcStdChangeUtils.vhcStdContainAllSeatGrade(vhcStd,seat,attribute)){
                overExpenseItem.append('\n').append(ResManager.loadKDString("\u7b2c", "TripStandardUtils_0", "fi-er-business", new Object[0])).append(String.valueOf(tripItemIndex)).append(ResManager.loadKDString("\u6bb5\u884c\u7a0b\u7684", "TripStandardUtils_1", "fi-er-business", new Object[0]))
                        .append(expenseName).append(ResManager.loadKDString("\u7684\u5ea7\u4f4d\u7b49\u7ea7\u8d85\u6807", "TripStandardUtils_5", "fi-er-business", new Object[0])).append("\uff0c");
            }
        }
        return overExpenseItem.toString();
    }


    /**
     * Uses the row's "tripstandardamount" property with no prefix.
     */
    public static String getTripStdShowInfoByDetailEntry(DynamicObject entry, String attribute){
       return getTripStdShowInfoByDetailEntry(null, entry, attribute, "tripstandardamount");
    }

    /**
     * Returns display text for a row's standard. For the accommodation and subsidy attributes, a
     * positive amount is shown as the prefix plus the amount formatted with the row currency's
     * sign and precision, plus the per-day resource suffix. For the vehicle attributes, the
     * non-empty standard seat grade names are joined with a separator. Anything else, including a
     * zero amount or no seat grades, falls back to the not-set resource text.
     */
    public static String getTripStdShowInfoByDetailEntry(String prefix,DynamicObject entry, String attribute, String propertyName){
        final StringBuilder stdShow = new StringBuilder();
        if(Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(attribute)){
            BigDecimal detailStdAmount = entry.getBigDecimal(propertyName);
            // Only amounts above zero are shown, so the -1 marker and zero both end up as not-set.
            if(BigDecimal.ZERO.compareTo(detailStdAmount) < 0){
                DynamicObject currency = entry.getDynamicObject("entrycurrency");
                if(StringUtils.isNotBlank(prefix)){
                    stdShow.append(prefix);
                }
                // Without an entry currency the amount itself is left out, and only the prefix and
                // per-day suffix remain.
                if(currency != null){
                    stdShow.append(AmountFormatsUtil.getLabelAmountAfterFormat(currency.getString("sign"), detailStdAmount, currency.getInt("amtprecision")));
                }
                stdShow.append(ResManager.loadKDString("/\u5929", "TripStandardUtils_8", "fi-er-business", new Object[0]));
            }
        } else if(Arrays.asList(VEHIC_ATTRIBUTE).contains(attribute)){
            DynamicObjectCollection stdSeatGradeColl = entry.getDynamicObjectCollection("stdseatgrade");
            if(stdSeatGradeColl.size() > 0){
                List<String> seatList = stdSeatGradeColl.stream().filter(seat -> StringUtils.isNotEmpty(seat.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue()))
                        .map(seat -> seat.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue())
                        .collect(Collectors.toList());
                stdShow.append(StringUtils.join(seatList, "\uff0c"));
            }
        }
        // Also covers attributes that are in neither list, which always get the not-set text.
        if(stdShow.length() <= 0){
            stdShow.append(ResManager.loadKDString("\u672a\u8bbe\u7f6e", "TripStandardUtils_7", "fi-er-business", new Object[0]));
        }
        return stdShow.toString();
    }


    @Deprecated
    public static  Map<Object, DynamicObject> getVhcSeatGradeStd(List<Long> userList, Long companyId, String attribute){
        // Copies the ids into a List<Object> because TripVehicleStandardUtils.getTripVhcStd takes
        // that type.
        List<Object> userIds = userList.stream().collect(Collectors.toList());
        List<String> vhcStdNameList  = TripVehicleStandardUtils.getTripVhcStd(userIds , attribute ,companyId);
        Set<String> seatGradeNumber = new HashSet<>();
        for(String vhcName : vhcStdNameList){
            String[] seatGradeInfo =  TripVhcStdChangeUtils.getVhcSeatGrade(vhcName, attribute);
            if(seatGradeInfo != null){
                seatGradeNumber.add(seatGradeInfo[1]);
            }
        }
        QFilter filter = new QFilter("number", "in", seatGradeNumber);
        filter.and( new QFilter("attribute", "=", attribute) );
        return BusinessDataServiceHelper.loadFromCache("er_seatgradestd", "id,attribute,number,name", new QFilter[]{filter});
    }

    @Deprecated
    public static  Map<Object, DynamicObject> getVhcSeatGradeStd(List<Long> userList, Long companyId, String attribute, IPageCache pageCache){
        // Kept for older callers; forwards with no plugin.
        return getVhcSeatGradeStd(userList, companyId, attribute, pageCache, null);
    }

    @Deprecated
    public static  Map<Object, DynamicObject> getVhcSeatGradeStd(List<Long> userList, Long companyId, String attribute,
                                                                 IPageCache pageCache, AbstractFormPlugin plugin) {
        // Kept for older callers; forwards with a null extMap, so no "stddetail" text is built.
        return getVhcSeatGradeStd(userList,companyId,attribute,pageCache,plugin, null);
    }

    /**
     * Loads the seat grade records allowed by the travellers' vehicle standards, keyed by record
     * id. It keeps a map from each standard name to its seat grade number, so buildSeatStdDetail
     * can describe each traveller's own grades. The page cache and plugin are passed on to the
     * vehicle standard lookup.
     */
    public static Map<Object, DynamicObject> getVhcSeatGradeStd(List<Long> userList, Long companyId, String attribute,
                                                                 IPageCache pageCache, AbstractFormPlugin plugin, Map<String, Object> extMap){
        List<Object> userIds = userList.stream().collect(Collectors.toList());
        List<String> vhcStdNameList  = TripVehicleStandardUtils.getTripVhcStd(userIds , attribute ,companyId, pageCache, plugin, extMap);
        Map<String,String> seatGradeNumber = new HashMap<>(16);
        for(String vhcName : vhcStdNameList){
            String[] seatGradeInfo =  TripVhcStdChangeUtils.getVhcSeatGrade(vhcName, attribute);
            if(seatGradeInfo != null){
                // Keyed by standard name, so a repeated name keeps one entry, while several names
                // may map to the same number.
                seatGradeNumber.put(vhcName, seatGradeInfo[1]);
            }
        }
        QFilter filter = new QFilter("number", "in", seatGradeNumber.values());
        filter.and( new QFilter("attribute", "=", attribute) );
        Map<Object, DynamicObject> seatGradeResult = BusinessDataServiceHelper.loadFromCache("er_seatgradestd", "id,attribute,number,name", new QFilter[]{filter});
        buildSeatStdDetail(userList, extMap, userIds, seatGradeNumber, seatGradeResult);
        return seatGradeResult;
    }

    public static  Map<Object, DynamicObject> getVhcSeatGradeStd(List<Long> userList, Long companyId, String attribute,
                                                                 IPageCache pageCache, AbstractFormPlugin plugin,
                                                                 Map<String, Object> extMap, StdPreCalContext stdPreCalContext){
        // Same as the six-argument overload, but stdPreCalContext is passed to the vehicle
        // standard lookup; the result and the "stddetail" text are built the same way.
        List<Object> userIds = userList.stream().collect(Collectors.toList());
        List<String> vhcStdNameList  = TripVehicleStandardUtils.getTripVhcStd(userIds , attribute ,companyId, pageCache, plugin, extMap, stdPreCalContext);
        Map<String,String> seatGradeNumber = new HashMap<>(16);
        for(String vhcName : vhcStdNameList){
            String[] seatGradeInfo =  TripVhcStdChangeUtils.getVhcSeatGrade(vhcName, attribute);
            if(seatGradeInfo != null){
                seatGradeNumber.put(vhcName, seatGradeInfo[1]);
            }
        }
        QFilter filter = new QFilter("number", "in", seatGradeNumber.values());
        filter.and( new QFilter("attribute", "=", attribute) );
        Map<Object, DynamicObject> seatGradeResult = BusinessDataServiceHelper.loadFromCache("er_seatgradestd", "id,attribute,number,name", new QFilter[]{filter});
        buildSeatStdDetail(userList, extMap, userIds, seatGradeNumber, seatGradeResult);
        return seatGradeResult;
    }

    /**
     * Builds the per-user seat grade standard text and stores it in extMap under "stddetail".
     */
    private static StringBuilder buildSeatStdDetail(List<Long> userList, Map<String, Object> extMap, List<Object> userIds, Map<String, String> seatGradeNumber, Map<Object, DynamicObject> seatGradeResult) {
        // Writes a "name:grades | name:grades" text for the travellers into extMap under
        // "stddetail", cut to 255 characters. It does nothing when extMap is null. extMap must
        // hold, under each traveller id as a string, the list of that traveller's vehicle standard
        // names. The returned builder holds the full text before cutting.
        if(extMap == null){
            return new StringBuilder();
        }
        // User records are first taken from the action-local cache filled by CommonServiceHelper;
        // any traveller missing there is loaded and added to that shared map.
        Map<Object,DynamicObject>  userMap= (Map)ActionLocalCache.get().get("kd.fi.er.business.servicehelper.CommonServiceHelper.USER_DYNAMIC_OBJECT_MAP");
        if(userMap != null){
            Set<Object> oldList = userMap.keySet();

            Set<Object> newList = Sets.newHashSetWithExpectedSize(userIds.size());
            for(Object user : userIds){
                if(oldList.contains(user)){
                    continue;
                }
                newList.add(user);
            }
            if(newList.size() > 0){
                Set set = new HashSet(4);
                set.addAll(newList);
                // Writes into the shared cached map, so later callers in the same action also see
                // these users.
                userMap.putAll(CommonServiceHelper.getUsers((Set<Long>)set));
            }
        }

        if(userMap == null){
            // Without the action-local map, the names are loaded directly for exactly these
            // travellers.
            userMap = BusinessDataServiceHelper.loadFromCache("bos_user","id,name",new QFilter[]{new QFilter("id","in", userIds)});
        }
        StringBuilder sb = new StringBuilder();
        int userSize = userList.size();
        int i = 0;
        for (Long userId : userList) {
            i++;
            String userName = "";
            // The map is looked up with the Long id; a traveller missing from it gets an empty
            // name.
            DynamicObject user = userMap.get(userId);
            if(user != null){
                userName = user.getString("name");
            }
            List userStdList = (List)extMap.get(String.valueOf(userId));
            String value = ResManager.loadKDString("\u672a\u8bbe\u7f6e", "TripStandardUtils_7", "fi-er-business", new Object[0]);
            if( CollectionUtils.isNotEmpty(userStdList) && seatGradeNumber != null && seatGradeNumber.size()>0 ){
                // Example: a traveller's list ["A"] with seatGradeNumber {"A":"N1","B":"N2"} gives
                // ["N1"]. The value is then the names of the loaded records numbered N1, joined
                // with a separator. A traveller with no list keeps the not-set text.
                List userStd = seatGradeNumber.entrySet().stream().filter(e -> userStdList.contains(e.getKey())).map(e -> e.getValue()).collect(Collectors.toList());
                value = String.join("\u3001", seatGradeResult.values().stream().filter(e -> userStd.contains(e.getString("number"))).map(e-> e.getString("name")).collect(Collectors.toList()));
            }
            sb.append(userName).append(STANDARD_DETAIL_USER_STD_SPLIT).append(value);
            // The separator goes only between travellers, so the text does not end with one.
            if(i != userSize){
                sb.append(STANDARD_DETAIL_USER_USER_SPLIT);
            }
        }
        extMap.put("stddetail", subStr(sb.toString()));
        return sb;
    }

    /**
     * Returns true when the entry has a seat grade that is not in the standard seat grades.
     */
    public static boolean isOverVhcStd( DynamicObjectCollection entrySeatGrade, DynamicObjectCollection seatGradeStd){
        // Returns false when the row has no seat grades. Otherwise it compares the primary keys of
        // the row's seat grades with those of the standard. Example: standard {1,2} and row {2,3}
        // give true, because 3 is not allowed; row {1} gives false.
        boolean isOverStd = false;
        if(entrySeatGrade == null || entrySeatGrade.isEmpty() ){
            return isOverStd;
        }
        Set<Object> seatGradeStdKeySet = seatGradeStd.stream().map(seatGrade -> (seatGrade.getDynamicObject("fbasedataid").getPkValue())).collect(Collectors.toSet());
        Set<Object> entrySeat     =  entrySeatGrade.stream().map(seatGrade -> (seatGrade.getDynamicObject("fbasedataid").getPkValue())).collect(Collectors.toSet());
        if (entrySeat == null || entrySeat.isEmpty() ) {
            isOverStd = false;
        } else {
            isOverStd = !( seatGradeStdKeySet.containsAll(entrySeat) );
        }
        return isOverStd;
    }

    /**
     * Concatenates the given properties of the entry (primary key for base data) into a group key.
     */
    public static String fetchGroupKey(DynamicObject entryObject, String... groupPrppertyName) {
        // Joins the values of the named properties in order, with no separator. Base data
        // contributes its primary key and null values are skipped. Example: currency pk 7 and area
        // pk 9 give "79". No names, or a null array, give an empty string.
        StringBuilder sb = new StringBuilder();
        if (groupPrppertyName != null && groupPrppertyName.length > 0) {
            for(int i = 0; i < groupPrppertyName.length; ++i) {
                Object property = entryObject.get(groupPrppertyName[i]);
                if (property instanceof DynamicObject) {
                    sb.append(((DynamicObject)property).getPkValue());
                } else if (property != null) {
                    sb.append(property);
                }
            }
        }

        return sb.toString();
    }


    /**
     * set tripstandardcontrol's stddetail
     */
    public static void setStdDetail(IDataModel dataModel, TripStandardDetail tripStdDetail, int curIndex, int parentIndex) {
        // The header flag isopenhighseasontripstd selects the description that includes
        // high-season amounts. A null detail clears the field.
        if (dataModel.getDataEntity().getBoolean("isopenhighseasontripstd")) {
            dataModel.setValue("stddetail", tripStdDetail == null? null: tripStdDetail.getStdAndHighSeasonDetailDes(),curIndex,parentIndex);
        } else {
            dataModel.setValue("stddetail", tripStdDetail == null? null: tripStdDetail.getStdDetailDes(),curIndex,parentIndex);
        }
    }

    public static void setStdDetail(IDataModel dataModel, Map<String, Object> map, int curIndex, int parentIndex){
        // Copies the text that buildSeatStdDetail left in the map under "stddetail"; a null map,
        // or a map without that key, clears the field.
        dataModel.setValue("stddetail", map == null? null: map.get("stddetail"),curIndex,parentIndex);
    }

    public static void resetStdDetail(IDataModel dataModel, int curIndex, int parentIndex){
        // Clears the stddetail field of the given row.
        dataModel.setValue("stddetail", null, curIndex,parentIndex);
    }

}
