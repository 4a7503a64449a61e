/*
 * Works out which cabin or seat grades each traveler on a travel expense bill may use for a
 * vehicle type, and writes the result into expense rows of the form's data model. The
 * getTripVhcStd overloads ask the trip standard service once per traveler and keep each answer in
 * the page cache. getStandardVehicleCabin does the same work without queries, from maps built
 * beforehand: queryTripStandarSpecialUser feeds getTripStandardOfSpecialUser, and
 * getReimburseLevelByUserId feeds getReimbureseLevelOfAllTraveler. The row writers set the seat
 * grade from invoices, the standard text and the over-standard flag. Other helpers map booking
 * order numbers to seats, compute day counts and check grouped reimbursement amounts against the
 * standard amount times trip days.
 */
package kd.fi.er.formplugin.web.tripstandard.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.v2.seatstd.TripVhcStdChangeUtils;
import kd.fi.er.business.tripstd.context.StdPreCalContext;
import kd.fi.er.business.tripstd.model.TripReimEntryValidateItem;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceProxy;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.common.type.SubsidiesDayParamEnum;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static helpers; the sole shared static state is the logger and the two constants
 * below.
 */
public class TripVehicleStandardUtils {

    private static Log logger = LogFactory.getLog(TripVehicleStandardUtils.class);

    /**
     * Sentinel user key: getStandardVehicleCabin falls back to this entry of the
     * reimbursement-level map when a traveler has none, and getReimbureseLevelOfAllTraveler skips
     * it when collecting companies.
     */
    private static final Long deafault = 91111111111111119L;
    /**
     * Entity name of the vehicle standard; both standard queries and the base data filter use it,
     * so all three must name the same entity.
     */
    private static final String VEHICLE_FORM = "er_tripstandard_vehicle";

    /**
     * 获取出差人对应的交通标准
     * @param travelerIds 出差人id
     * @param attribute 交通类型
     * @param companyLongId 公司id
     * @return 交通标准
     */
    @Deprecated
    public static List<String> getTripVhcStd(List<Object> travelerIds, String attribute, Long companyLongId) {
        // A set merges the cabin grades of all travelers, so a grade shared by two travelers
        // appears once, and the returned order is not fixed: one traveler with "A,B" and another
        // with "B" give two entries.
        Set<String> cacheList = Sets.newHashSet();
        // An attribute that has no vehicle type returns an empty list before any traveler is
        // looked up.
        String vehicleType = TripVhcStdChangeUtils.attrib2Type(attribute);
        if (vehicleType == null) {
            return Lists.newArrayList();
        }
        logger.info("出差人id：" + travelerIds + ",公司：" + companyLongId);
        for (Object userId : travelerIds) {

            // This overload has no cache, so each call asks the service again for every traveler;
            // each id must be a Long or the cast throws.
            DynamicObject dObjVhcStd = new ErTripStdServiceImp().getVehicleStdByUserIdAndVehicleType((Long) userId,vehicleType,companyLongId);
            if (dObjVhcStd != null) {
                // cabinstr is split on commas with no trimming, so "A, B" yields "A" and " B".
                List<String> vhcStd = Arrays.asList(dObjVhcStd.getString("cabinstr").split(","));
                cacheList.addAll(vhcStd);
            }

        }
        logger.info("出差人id：" + travelerIds + "的交通标准为：" + JSONObject.toJSONString(cacheList));
        return Lists.newArrayList(cacheList);
    }
    /**
     * 获取出差人对应的交通标准
     * @param travelerIds 出差人id
     * @param attribute 交通类型
     * @param companyLongId 公司id
     * @return 交通标准
     */
    @Deprecated
    public static List<String> getTripVhcStd(List<Object> travelerIds, String attribute, Long companyLongId,IPageCache pageCache) {
        // Delegates with no plugin, so the service proxy gets no bill data entity.
        return getTripVhcStd(travelerIds,attribute,companyLongId,pageCache,null);
    }
    /**
     * 获取出差人对应的交通标准
     * @param travelerIds 出差人id
     * @param attribute 交通类型
     * @param companyLongId 公司id
     * @return 交通标准
     */
    @Deprecated
    public static List<String> getTripVhcStd(List<Object> travelerIds, String attribute, Long companyLongId,IPageCache pageCache,AbstractFormPlugin plugin) {
        // Delegates with a null extMap, so no per-traveler lists are reported back.
        return getTripVhcStd(travelerIds,attribute,companyLongId,pageCache,plugin,null);
    }
    /**
     * 获取出差人对应的交通标准
     * @param travelerIds 出差人id
     * @param attribute 交通类型
     * @param companyLongId 公司id
     * @return 交通标准
     */
    public static List<String> getTripVhcStd(List<Object> travelerIds, String attribute, Long companyLongId,IPageCache pageCache,AbstractFormPlugin plugin,Map<String,Object> extMap) {
        // Cached and fresh results are merged the same way, so a cache hit and a service call give
        // the same list.
        Set<String> cacheList = Sets.newHashSet();
        String vehicleType = TripVhcStdChangeUtils.attrib2Type(attribute);
        if (vehicleType == null) {
            return Lists.newArrayList();
        }
        logger.info("出差人id：" + travelerIds + ",公司：" + companyLongId);

        for (Object userId : travelerIds) {
            // The key joins user id, company id and vehicle type with no separators. For example,
            // user 12, company 345 and type T give "vhcStd_12345T". A later call on the same page
            // for that traveler, company and type is served from the cache.
            String cacheKey = "vhcStd_" + userId + companyLongId + vehicleType;
            String cabinStrList = pageCache.get(cacheKey);
            List<String> vhcStd = null;
            // Only a non-empty cached string counts as a hit; anything else falls through to the
            // service.
            if(StringUtils.isNotEmpty(cabinStrList)) {
                vhcStd = JSONObject.parseArray(cabinStrList, String.class);
            }else {
                // The proxy wraps the service with the bill's data entity when a plugin is given
                // (null otherwise) and with extMap, and getInstance returns the service that is
                // actually called.
                IErTripStdService instance = new ErTripStdServiceProxy(new ErTripStdServiceImp(),
                        plugin == null ? null : plugin.getView().getModel().getDataEntity(),extMap).getInstance();
                DynamicObject dObjVhcStd = instance.getVehicleStdByUserIdAndVehicleType((Long) userId,
                        vehicleType, companyLongId);
                // Only found standards are cached, so a traveler with no standard is looked up
                // again on every call.
                if (dObjVhcStd != null) {
                    vhcStd = Arrays.asList(dObjVhcStd.getString("cabinstr").split(","));
                    // The list is stored as a JSON array string, which the parseArray branch above
                    // reads back as a list of strings.
                    pageCache.put(cacheKey, JSONObject.toJSONString(vhcStd));
                }
            }
            if (vhcStd != null) {
                // Besides the merged result, extMap receives each traveler's own list under the
                // user id as a string, so callers can see who allows which grade.
                if(extMap != null) {
                    extMap.put(String.valueOf(userId), vhcStd);
                }
                cacheList.addAll(vhcStd);
            }

        }
        logger.info("出差人id：" + travelerIds + "的交通标准为：" + JSONObject.toJSONString(cacheList));
        return Lists.newArrayList(cacheList);



    }

    /**
     * 获取出差人对应的交通标准
     * @param travelerIds 出差人id
     * @param attribute 交通类型
     * @param companyLongId 公司id
     */
    public static List<String> getTripVhcStd(List<Object> travelerIds, String attribute, Long companyLongId,
            IPageCache pageCache, AbstractFormPlugin plugin, Map<String, Object> extMap,
            StdPreCalContext stdPreCalContext) {
        // Same flow as the overload above, except that the service lookup also receives
        // stdPreCalContext.
        Set<String> cacheList = Sets.newHashSet();
        String vehicleType = TripVhcStdChangeUtils.attrib2Type(attribute);
        if (vehicleType == null) {
            return Lists.newArrayList();
        }
        logger.info("出差人id：" + travelerIds + ",公司：" + companyLongId);

        for (Object userId : travelerIds) {
            String cacheKey = "vhcStd_" + userId + companyLongId + vehicleType;
            String cabinStrList = pageCache.get(cacheKey);
            List<String> vhcStd = null;
            if (StringUtils.isNotEmpty(cabinStrList)) {
                vhcStd = JSONObject.parseArray(cabinStrList, String.class);
            } else {
                IErTripStdService instance = new ErTripStdServiceProxy(new ErTripStdServiceImp(),
                        plugin == null ? null : plugin.getView().getModel().getDataEntity(), extMap).getInstance();
                // The context is passed only on a cache miss; a cached answer is returned without
                // consulting it.
                DynamicObject dObjVhcStd = instance.getVehicleStdByUserIdAndVehicleType((Long) userId,
                        vehicleType, companyLongId, stdPreCalContext);
                if (dObjVhcStd != null) {
                    vhcStd = Arrays.asList(dObjVhcStd.getString("cabinstr").split(","));
                    pageCache.put(cacheKey, JSONObject.toJSONString(vhcStd));
                }
            }
            if (vhcStd != null) {
                if (extMap != null) {
                    extMap.put(String.valueOf(userId), vhcStd);
                }
                cacheList.addAll(vhcStd);
            }

        }
        logger.info("出差人id：" + travelerIds + "的交通标准为：" + JSONObject.toJSONString(cacheList));
        return Lists.newArrayList(cacheList);
    }


    /**
     * 获取出差人的交通标准的舱等
     * @param tripItemAttribute 交通类型
     * @param companyLongId 公司
     */
    public static List<String> getStandardVehicleCabin(List<Object> tripEntryTravelers,Map<Long, List<Long>> specialUserMap,Map<Long,DynamicObject> specialUserOfStandardMap,
            Map<Long, DynamicObject> userReimburseLevelMap,Map<Long,List<DynamicObject>> rmbsLevelAndVehileMap,String tripItemAttribute,Long companyLongId) {
        // Runs no queries: every map must be built first by the query helpers below, and a
        // traveler missing from all of them adds nothing.
        Set<String> cacheList = Sets.newHashSet();
        String vehicleType = TripVhcStdChangeUtils.attrib2Type(tripItemAttribute);
        if (vehicleType == null) {
            return Lists.newArrayList();
        }

        for(Object userId : tripEntryTravelers){
            // Special standards take precedence. The first standard whose type equals the converted
            // vehicle type wins, and the break stops any further special standards for this traveler
            // from being merged.
            List<Long> specialTripStandardList = specialUserMap.get((Long)userId);
            boolean specialExist = false;
            // A traveler with no special standard ids goes straight to the reimbursement-level
            // path.
            if(specialTripStandardList !=null && specialTripStandardList.size()>=1) {
                for (Long standardId : specialTripStandardList) {
                    DynamicObject tripstandardVehicle = specialUserOfStandardMap.get(standardId);
                    // An id with no loaded standard is skipped, for example one left out by the
                    // company filter in getTripStandardOfSpecialUser.
                    if ((tripstandardVehicle != null)) {
                        String standardtype = tripstandardVehicle.getString("standardtype");
                        // Like the reimbursement-level path, this compares against the converted
                        // vehicleType.
                        if (vehicleType.equals(standardtype)) {
                            List<String> cabinstrList = Arrays.asList(tripstandardVehicle.getString("cabinstr").split(","));
                            cacheList.addAll(cabinstrList);
                            specialExist = true;
                            break;
                        }
                    }
                }
            }
            // Runs only when no special standard of this vehicle type matched, so a special
            // standard of another type does not block the reimbursement-level standards.
            if (!specialExist){//从报销标准找交通标准
                DynamicObject reimburseLevel = userReimburseLevelMap.get((Long)userId);
                // When the traveler has no entry, or a null one, the entry under the sentinel key
                // is used; if that is also absent the traveler adds nothing.
                if(reimburseLevel == null){
                    reimburseLevel = userReimburseLevelMap.get(deafault);
                }
                if(reimburseLevel!=null){
                    Long reimLevelId = (Long)reimburseLevel.getPkValue();
                    // Level ids key the map built by getReimbureseLevelOfAllTraveler, so the level
                    // object's primary key must be a Long.
                    List<DynamicObject> vehileList = rmbsLevelAndVehileMap.get(reimLevelId);
                    if(vehileList!=null && vehileList.size()>0){
                        // Unlike the special path, every standard of this level with a matching
                        // type is merged. For example, two matching standards "A" and "B,C" give
                        // A, B and C.
                        for (DynamicObject vehileObj : vehileList) {
                            String standardtype = vehileObj.getString("standardtype");
                            if(standardtype.equals(vehicleType)){
                                List<String> vhcStd = Arrays.asList(vehileObj.getString("cabinstr").split(","));
                                cacheList.addAll(vhcStd);
                            }
                        }
                    }
                }
            }
        }
        return Lists.newArrayList(cacheList);
    }



    /**
     * 根据选中费用明细所关联发票（发票头）的舱等，按交通类型查找对应舱等并赋值到费用明细；
     * 发票舱等在该交通类型中不存在时，清空费用明细的舱等
     *
     * @param model 数据模型
     * @param tripItemEntryId 出差申请单中的费用明细ID
     * @param rowIndex 行索引
     * @param tripIndex 出差申请单行索引
     * @param vehicleCabinAttribue 交通类型
     */
    public static void setExpenseSeatGrade(IDataModel model, long tripItemEntryId, int rowIndex, int tripIndex, String vehicleCabinAttribue){
        //储存所有的发票头ID
        DynamicObject dataEntity = model.getDataEntity(true);
        // Keeps the invoice-head ids of invoice item rows linked to the selected expense row; a
        // set drops repeats when one invoice is linked several times.
        Set<Long> invoiceHeadIds = dataEntity.getDynamicObjectCollection("invoiceitementry").stream()
                //根据费用明细id，找 费用发票数据集（条目）数据， itementryid选中的费用明细ID
                .filter(tripEntryEntry -> Objects.equals(tripItemEntryId, tripEntryEntry.getLong("itementryid")))
                .map(tripEntryEntry -> tripEntryEntry.getLong("invoiceheadentryid"))
                .collect(Collectors.toSet());

        //根据发票头ID 确定发票头中的舱等
        Set<String> invoiceList = dataEntity.getDynamicObjectCollection("invoiceentry").stream()
                .filter(invoiceItem -> invoiceHeadIds.contains(invoiceItem.getPkValue()))
                //此处需要发票中的数据存在舱等
                .filter(invoiceItem -> StringUtils.isNotBlank(invoiceItem.getString("seatgrade")))
                .map(invoiceItem -> invoiceItem.getString("seatgrade"))
                .collect(Collectors.toSet());


        //发票中没有舱等时不处理
        if (!invoiceList.isEmpty()){
            // Reached only when the linked invoices carry at least one seat grade; otherwise
            // mulseatgrade keeps its current value.
            DynamicObject[] seatGradeArr = PlaneSeatUtil.findSeatByAttribute(vehicleCabinAttribue, invoiceList);

            //说明发票的舱等存在于该交通类型中，全部赋值
            if (seatGradeArr != null && seatGradeArr.length > 0){
                // The ids of the matching seat records become the values of the multi-select seat
                // grade field.
                Object[] seats = Arrays.stream(seatGradeArr).map(seat -> seat.get("id")).toArray();
                model.setValue("mulseatgrade",
                        seats,
                        rowIndex,tripIndex);
            } else {
                //说明发票的舱等不存在的交通标准中，直接置空
                model.setValue("mulseatgrade",
                        null,
                        rowIndex,tripIndex);
            }
        }


    }

    /**舱等标准文本赋值*/
    public static void setVhcStdSeatText(IDataModel model, List<String> vhcStd, int rowIndex, int tripIndex) {
        // Grades are joined with a full-width comma, for example ["A","B"] gives "A，B". A null
        // list joins to null and an empty list to "", and both take the "no standard set" text
        // below.
        String text = StringUtils.join(vhcStd,"，");

        if(StringUtils.isBlank(text)){
            text = ResManager.loadKDString("未设置标准","TripVehicleStandardUtils_0","fi-er-formplugin");
        }

        // The text is written with a leading space into the expense row at rowIndex of the trip
        // row at tripIndex.
        model.setValue("textvehiclestandard",
                        " " + text,
                        rowIndex,
                        tripIndex);
    }

    /**设置超标标记*/
    public static boolean setOverVhcStd(IDataModel model, ControlMethodEnum tripVhcCtrLv, List<String> vhcStd, int rowIndex, int tripIndex,String attribute) {
        // Both indexes must point at existing rows, since tripentry and entryentity are read with
        // get and nothing checks their range.
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObject tripEntry = dataEntity.getDynamicObjectCollection("tripentry").get(tripIndex);//出差申请单行
        DynamicObject tripItemEntry = tripEntry.getDynamicObjectCollection("entryentity").get(rowIndex);//费用明细行
        boolean isOverStd = false;

        DynamicObjectCollection expItemSeatGrade = tripItemEntry.getDynamicObjectCollection("mulseatgrade");
        // A row with no seat grade chosen is never flagged as over the standard.
        if(expItemSeatGrade == null || expItemSeatGrade.isEmpty()){
            isOverStd = false;
        }else {
            // Each selected grade is reduced to its base-data name, so vhcStd must hold names for
            // the comparison to match.
            List<String> seat = expItemSeatGrade.stream()
                    .map(seatGrade -> seatGrade.getDynamicObject("fbasedataid").getString("name"))
                    .collect(Collectors.toList());
            if(seat == null || seat.isEmpty()){
                isOverStd = false;
            }else {
                // The row is flagged when the helper finds that the standard does not cover every
                // selected grade. For example, a standard of ["A"] with selected grades A and B is
                // over.
                isOverStd = ! TripVhcStdChangeUtils.vhcStdContainAllSeatGrade(vhcStd,seat,attribute);
            }
        }
        // The flag is written on every call, so a previous "over" mark is cleared when the row now
        // fits.
        model.setValue("isovervhcstd",
                isOverStd,
                rowIndex,tripIndex);
        return isOverStd;
    }
    /**
     * 主要是特殊标准集合
     * specialUserMap = {"user_id": ["standard_id"]}
     */
    public static Map<Long, List<Long>> queryTripStandarSpecialUser(List<Object> tripEntryTravelers,String sourceBillType) {
        // Loads the include-employee records of the given source bill type that list any of the
        // travelers, together with each record's trip standard and user entries.
        String selectProperties = "id,tripstandard,sourcebilltype,billtype,entryentity.user";
        QFilter filter = new QFilter("entryentity.user", "in", tripEntryTravelers);
        filter.and(new QFilter("sourcebilltype","=",sourceBillType));
        DynamicObject[] includeEmployees = BusinessDataServiceHelper.load("er_include_employee", selectProperties, new QFilter[]{filter});
        //存在同一个人多标准现象，所以Value用List
        Map<Long, List<Long>> userSpecialMap = new HashMap<>(10);
        if (includeEmployees != null && includeEmployees.length > 0) {
            for (DynamicObject record : includeEmployees) {
                DynamicObjectCollection entryentity = record.getDynamicObjectCollection("entryentity");
                Long tripStandardId = record.getLong("tripstandard");
                for (DynamicObject entry : entryentity) {
                    DynamicObject user = entry.getDynamicObject("user");
                    Long userId = (Long) user.getPkValue();
                    // A matching record can also list other users, so each entry is checked again
                    // and only travelers get keys.
                    if(tripEntryTravelers.contains(userId)){
                        // A traveler listed in several records collects every record's trip
                        // standard id, in load order.
                        List<Long> standardListTmp = userSpecialMap.get(userId);
                        if (standardListTmp != null) {
                            standardListTmp.add(tripStandardId);
                            userSpecialMap.put(userId,standardListTmp);

                        }else {
                            List<Long> tripStandardList = new ArrayList<>(2);
                            tripStandardList.add(tripStandardId);
                            userSpecialMap.put(userId, tripStandardList);
                        }
                    }
                }
            }
        }
        return userSpecialMap;
    }
    /**
     * 获取人员特殊标准id集合对应的交通标准
     * standardTypeMap = {"standard_id": vehicleStandardDaoneArr对象}
     */
    public static Map<Long, DynamicObject> getTripStandardOfSpecialUser(Map<Long, List<Long>> specialUserMap,Long userMainCompanyId) {
        Map<Long, DynamicObject> map = new HashMap<>(20);

        List<Long> allStandardList = new ArrayList<>();
        // Flattens all travelers' standard ids into one list so a single query loads them all.
        for (Map.Entry<Long, List<Long>> specialEntry : specialUserMap.entrySet()) {
            Long userId = specialEntry.getKey();
            List<Long> value = specialEntry.getValue();
            allStandardList.addAll(value);
        }
        // With no special standards no query runs and an empty map is returned.
        if(allStandardList.size() > 0){
            String selectProperties = "id,cabinstr,standardtype,createorg";
            QFilter filter1 = new QFilter("id","in",allStandardList);
            // Only standards of userMainCompanyId are returned, so ids belonging to other
            // companies have no entry in the result.
            QFilter filter2 = new QFilter("company","=",userMainCompanyId);
            DynamicObjectCollection tripStandardVehicles = QueryServiceHelper.query(VEHICLE_FORM,
                    selectProperties,
                    new QFilter[]{filter1,filter2});

            for(DynamicObject vehicles : tripStandardVehicles){
                // Keyed by standard id, matching the lookup by standard id in
                // getStandardVehicleCabin.
                map.put((Long) vehicles.get("id"), vehicles);
            }
        }
        return map;
    }

    /**
     * 获取人员报销标准
     * Map<Long, DynamicObject> userReimburseLevelMap = {"user_id": "reimburseLevel对象"}
     */
    @Deprecated
    public static Map<Long, DynamicObject> getReimburseLevelByUserId(List<Object> tripEntryTravelers) {
        return null;
    }
    /**
     * 获取人员报销标准
     * Map<Long, DynamicObject> userReimburseLevelMap = {"user_id": "reimburseLevel对象"}
     */
    public static Map<Long, DynamicObject> getReimburseLevelByUserId(List<Object> tripEntryTravelers,Long userMainCompanyId) {
        // Calls the service once per traveler.
        IErTripStdService tripStdService = new ErTripStdServiceImp();

        Map<Long, DynamicObject> reimburselevelMap = Maps.newHashMapWithExpectedSize(tripEntryTravelers.size());
        for (Object uerId : tripEntryTravelers) {
            DynamicObject reimburseLevel = tripStdService.getReimburseLevelByUserId((Long)uerId,userMainCompanyId);
                // Every traveler gets a key, even when the service returns null for it; a repeated
                // id overwrites its earlier entry.
                reimburselevelMap.put((Long) uerId, reimburseLevel);

        }
        return reimburselevelMap;
    }
    /**
     * 获取人员报销标准对应的所有交通标准map
     * Map<Long, List<DynamicObject>> rmbsLevelAndVehileMap = {"rmbslevel_id": ["vehileStandard对象"]}
     */
    public static Map<Long,List<DynamicObject>> getReimbureseLevelOfAllTraveler(Map<Long, DynamicObject> userReimburseLevelMap,Long companyId) {
        Map<Long, List<DynamicObject>> map = new HashMap<>(20);
        List<Long> reimburseLevelList = new ArrayList<>(10);
        Set<Long> companySet = new HashSet<>(userReimburseLevelMap.size());
        // Each value must be non-null, since its primary key is read for every entry, the sentinel
        // entry included.
        for (Map.Entry<Long, DynamicObject> reimburseLevelEntry : userReimburseLevelMap.entrySet()) {
            DynamicObject reimburseLevel = reimburseLevelEntry.getValue();
            reimburseLevelList.add((Long)reimburseLevel.getPkValue());
            Long userId = reimburseLevelEntry.getKey();
            // The sentinel entry adds its level id but no company, because it stands for no real
            // user.
            if(!deafault.equals(userId)){
                //获取用户差旅标准的所属组织
                Long userMainCompanyId = ErTripStdServiceImp.getUserTripStdMainOrgByCompany(userId, companyId);
                // When no trip standard organization is found for the user, the current company is
                // used instead.
                if (userMainCompanyId == null) {
                    //未找到所属组织时使用当前公司
                    userMainCompanyId = companyId;
                }
                companySet.add(userMainCompanyId);
            }
        }
        if (!reimburseLevelList.isEmpty()) {
            QFilter baseDataFilter = null;
            // ORs together the base data filters of each company: for companies X and Y the result
            // is filter X OR filter Y, and a company whose filter is null adds nothing.
            for (Long companyVal : companySet) {
                QFilter companyBaseDataFilter = BaseDataServiceHelper.getBaseDataFilter(VEHICLE_FORM, companyVal);
                if (baseDataFilter != null && companyBaseDataFilter != null) {
                    baseDataFilter = baseDataFilter.or(companyBaseDataFilter);
                }
                if (baseDataFilter == null) {
                    baseDataFilter = companyBaseDataFilter;
                }
            }
            String selectProperties = "id,cabinstr,standardtype,createorg,reimburselevel";
            QFilter filter = new QFilter("reimburselevel.fbasedataid_id","in",reimburseLevelList);
            // With no base data filter, for example when only the sentinel entry was present, the
            // query falls back to enabled standards whose use organization is companyId.
            if (baseDataFilter != null) {
                filter.and(baseDataFilter);
                filter.and(new QFilter("enable","=","1"));
            }else {
                filter.and(QFilter.of("useorg =? and enable =? ", companyId, "1"));
            }
            DynamicObjectCollection vehicleStandard = QueryServiceHelper.query(VEHICLE_FORM,
                    selectProperties,
                    new QFilter[]{filter});

            // A standard linked to several reimbursement levels is added to the list of each of
            // those levels.
            for(DynamicObject vehicles : vehicleStandard){
                DynamicObjectCollection reimburselevelColl = vehicles.getDynamicObjectCollection("reimburselevel");
                for (DynamicObject level : reimburselevelColl) {
                    Long levelId = level.getLong("fbasedataid_id");
                    List<DynamicObject> vehiclesList = map.get(levelId);
                    if (vehiclesList != null) {
                        vehiclesList.add(vehicles);
                        map.put(levelId, vehiclesList);
                    }else {
                        List<DynamicObject> objectList = new ArrayList<>(2);
                        objectList.add(vehicles);
                        map.put(levelId, objectList);
                    }


                }


            }
        }
        return map;
    }

    public static BigDecimal calDaycount(Object remaindays, Long userLongId,int subsidiesDayControl) {
        // A missing day count or user id gives zero.
        if(remaindays == null || userLongId == null){
            return BigDecimal.ZERO;
        }
        // remaindays must print as a whole number, since Integer.parseInt throws on anything else,
        // such as "2.5".
        BigDecimal calDayCount = new BigDecimal(Integer.parseInt(remaindays.toString()));
        BigDecimal tripDays = BigDecimal.ZERO;
        // Normal control keeps the count, add-one adds 1, and add-half adds 0.5, so 3 becomes 3, 4
        // or 3.5; any other control value returns zero.
        if(subsidiesDayControl == SubsidiesDayParamEnum.NORMAL_CONTROL.getValue()){
            tripDays = calDayCount;
        }else if(subsidiesDayControl == SubsidiesDayParamEnum.ADD_ONE_CONTROL.getValue()){
            tripDays = calDayCount.add(BigDecimal.ONE);
        }else if(subsidiesDayControl == SubsidiesDayParamEnum.ADD_HALF_CONTROL.getValue()){
            tripDays = calDayCount.add(BigDecimal.valueOf(0.5));
        }
        return tripDays;
    }

    public static Map<String,String> getOrderMapInfo(DynamicObjectCollection tripEntrys){
        List<String> planeOrderNumList = new ArrayList<>(10);
        List<String> trainOrderNumList = new ArrayList<>(10);
        Map<String,String> orderNumSeatMap = new HashMap<>(10);
        // Gathers booking order numbers from every expense row of every trip row so that one query
        // per order type can run afterwards.
        for(int tripEntryIndex = 0; tripEntryIndex < tripEntrys.size(); tripEntryIndex++){
            DynamicObject tripEntry= tripEntrys.get(tripEntryIndex);
            if(tripEntry != null){
                DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
                int entryCount = entrys.getRowCount();
                for(int i = 0; i < entryCount; i++){
                    DynamicObject entry = entrys.get(i);
                    String ordernum = entry.getString("ordernum");
                    String orderformid = entry.getString("orderformid");
                    // Rows with no expense item are skipped.
                    DynamicObject expenseItem = entry.getDynamicObject("expenseitem");
                    if(expenseItem != null){
                        String attribute = expenseItem.getString("attribute");
                        // Rows whose expense attribute is "5" or "1" are skipped.
                        if(!StringUtils.equals(attribute,"5") && !StringUtils.equals(attribute,"1")){
                            // A row needs both an order number and an order form id; form ids
                            // other than the plane and train bills are ignored.
                            if(!StringUtils.isBlank(ordernum) && !StringUtils.isBlank(orderformid)){
                                if(StringUtils.equals("er_planebill",orderformid)){
                                    planeOrderNumList.add(ordernum);
                                }else if(StringUtils.equals("er_trainbill",orderformid)){
                                    trainOrderNumList.add(ordernum);
                                }
                            }
                        }
                    }
                }
            }
        }
        if(!planeOrderNumList.isEmpty()){
            QFilter[] filters = new QFilter[] { new QFilter("ordernum","in",planeOrderNumList) };
            DynamicObjectCollection planeOrder = QueryServiceHelper.query("er_planebill","ordernum,cabinclass",filters);
            for (DynamicObject plane : planeOrder) {
                // Keys are the form id followed by the order number, for example "er_planebill"
                // and "A100" give "er_planebillA100", so plane and train orders with the same
                // number do not collide.
                String key = "er_planebill" + plane.getString("ordernum");
                orderNumSeatMap.put(key,plane.getString("cabinclass"));
            }
        }
        if(!trainOrderNumList.isEmpty()){
            QFilter[] filters = new QFilter[] { new QFilter("ordernum","in",trainOrderNumList) };
            DynamicObjectCollection trainOrder = QueryServiceHelper.query("er_trainbill","ordernum,trainseat",filters);
            for (DynamicObject train : trainOrder){
                String key = "er_trainbill" + train.getString("ordernum");
                // Train orders map to their seat type, and plane orders above map to their cabin
                // class.
                orderNumSeatMap.put(key, train.getString("trainseat"));
            }
        }
        return orderNumSeatMap;
    }


    /**
     * 校验合并分组的报销金额是否超标
     * @param travelerIds 人员IDs
     * @param validateItem 校验费用明细
     * @param tripStdCtrlType 控制方式（平均，累计，最高）
     * @param tripEntry 出差申请单
     * @param subsidiesDay 补助天数控制参数
     * @return 是否超标
     */
    public static boolean checkTripStandardGroupedAmountIsOver(List<Long> travelerIds, TripReimEntryValidateItem validateItem,
                                                         String tripStdCtrlType,DynamicObject tripEntry,String subsidiesDay,String sumCheck){
        boolean isOver = false;
        // Trip days come from the trip row's dates, adjusted by the subsidy-day control.
        BigDecimal tripDays = new BigDecimal(getTripDays(tripEntry,subsidiesDay));
        BigDecimal reimburseAmount = validateItem.getReimAmount();
        BigDecimal stdAmount = validateItem.getStdAmount();
        DynamicObject tripExpenseItem = validateItem.getTripExpenseItem();
        String expenseAttribute = tripExpenseItem.getString("attribute");

        // For attribute "5" with summed checking ("yes"), the day count is the raw date difference
        // with no add-one or add-half.
        if(StringUtils.equals(expenseAttribute, "5") && StringUtils.equals("yes", sumCheck)){
            Date endDate = tripEntry.getDate("enddate");
            Date startdate = tripEntry.getDate("startdate");
            tripDays = new BigDecimal(differentDaysByMillisecond(startdate, endDate));
        }

        // Attribute "1", or attribute "5" under "sum" control, is capped at the standard amount
        // times the days. For example, 100 × 3 = 300, so a reimbursement of 301 is over and 300 is
        // not.
        if (StringUtils.equals(expenseAttribute, "1") || (StringUtils.equals(expenseAttribute, "5") && StringUtils.equals(tripStdCtrlType, "sum"))) {
            BigDecimal totalAmount = stdAmount.multiply(tripDays);
            if (reimburseAmount.compareTo(totalAmount) > 0) {
                return true;
            }
        } else if (StringUtils.equals(expenseAttribute, "5") && StringUtils.equals(tripStdCtrlType, "max")) {
            BigDecimal totalAmount = stdAmount.multiply(tripDays.multiply(new BigDecimal(travelerIds.size())));
            if (reimburseAmount.compareTo(totalAmount) > 0) {
                return true;
            }
        }


        // Any other combination of attribute and control type returns false.
        return isOver;
    }

    private static String differentDaysByMillisecond(Date date1, Date date2) {
        // Integer division drops partial days: dates 60 hours apart give 2, and an end before the
        // start gives a negative count.
        int days = (int) ((date2.getTime() - date1.getTime()) / (1000 * 60 * 60 * 24));
        return Integer.toString(days);
    }

    /**
     * The count is returned as a float so that add-half can give values such as 2.5.
     */
    private static float getTripDays(DynamicObject tripEntry,String subsidiesDayCtl){
        float tripDays = 0;
        // subsidiesDayCtl must be an integer string, or parseInt throws.
        int subsidiesDayControl = Integer.parseInt(subsidiesDayCtl);
        Date endDate = tripEntry.getDate("enddate");
        Date startdate = tripEntry.getDate("startdate");
        // A 2-day span gives 2 under normal control, 3 under add-one and 2.5 under add-half; an
        // unknown control value leaves 0.
        if(subsidiesDayControl == SubsidiesDayParamEnum.NORMAL_CONTROL.getValue()){
            tripDays = Float.parseFloat(differentDaysByMillisecond(startdate, endDate));
        }else if(subsidiesDayControl == SubsidiesDayParamEnum.ADD_ONE_CONTROL.getValue()){
            tripDays = Float.parseFloat(differentDaysByMillisecond(startdate, endDate)) + 1;
        }else if(subsidiesDayControl == SubsidiesDayParamEnum.ADD_HALF_CONTROL.getValue()){
            tripDays = Float.parseFloat(differentDaysByMillisecond(startdate, endDate)) + 0.5f;
        }
        return tripDays;
    }
}
