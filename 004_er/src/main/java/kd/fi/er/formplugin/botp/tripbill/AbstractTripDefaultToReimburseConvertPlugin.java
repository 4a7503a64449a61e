/*
 * Fills each reimbursement trip entry with default expense rows when a trip application is pushed.
 * For each target bill, initDefaultTargetEntryData loads into fields the company's trip expense
 * items, its default items and two parameters. It then loads the source applications and resolves,
 * in batch, the expense item for each vehicle and the trip area for each destination city. Next it
 * walks the source rows, builds an ordered item list for each source trip entry, and writes one
 * expense row per item into the target trip entry at the same index. The fields are shared state
 * that this method must set before the private helpers read them.
 */
package kd.fi.er.formplugin.botp.tripbill;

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
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.TripExpenseItemServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 出差申请单下推 费用项目默认带出
 */
public class AbstractTripDefaultToReimburseConvertPlugin  extends AbstractTripBillToReimburseBotpPlugin {

    private static final Log logger = LogFactory.getLog(AbstractTripDefaultToReimburseConvertPlugin.class);

    // 出差申请单id对应单据
    private Map<Object, DynamicObject> srcBillDyObjMap = new HashMap<>();
    // 交通工具对应费用项目
    private Map<String, Long> vehicleMap = new HashMap<>();
    // 目的地对应差旅地区
    private Map<Long, Long> tripAreaMap = new HashMap<>();
    /**
     * Company expense items keyed by primary key. getDefaultExpenseItems uses it to map a
     * vehicle's item id back to its object.
     */
    private Map<Object, DynamicObject> tripExpItemMaps = null;
    /**
     * Items flagged isdefault, in the order the service returned them. Each trip entry starts from
     * a copy of this list.
     */
    private List<DynamicObject> defaultList = null;
    private Long companyId = null;
    private boolean needCarryVehicle; //参数配置 - 交通费用根据交通方式匹配
    private boolean configOffset;// 是否显示冲销

    @Override
    protected void initDefaultTargetEntryData(DynamicObject targetBill,
                                              Map<String, DynamicProperty> srcfldPro,
                                              List<DynamicObject> convertSourceBillRows,
                                              Map<String, Object> targetBillIdMap) {
        Long time = System.currentTimeMillis();
        //出差申请单的交通费用信息映射表
        companyId = ErCommonUtils.getPk(targetBill.getDynamicObject("company"));
        List<DynamicObject> tripExpenseItems = CoreBaseBillServiceHelper.getTripExpenseItems(companyId);
        // Null items are dropped. Collectors.toMap throws IllegalStateException if two items share
        // a primary key.
        tripExpItemMaps =  tripExpenseItems.stream().filter(e -> e != null).collect(Collectors
            .toMap(DataEntityBase::getPkValue, e -> e));
        defaultList = tripExpenseItems.stream()
            .filter(item -> item.getBoolean("isdefault") == Boolean.TRUE.booleanValue()).collect(
                Collectors.toList());
        String needCarryVehicle_str = (String) ErCommonUtils
            .getEMParameter(companyId,"needcarryvehicle");
        // Only the string "1" turns vehicle matching on; null or any other value leaves it off.
        needCarryVehicle = needCarryVehicle_str != null && needCarryVehicle_str.equals("1");
        // 是否显示冲销
        configOffset = SystemParamterUtil.manuallyaddexpenseoffset(companyId)
            && InvoiceOffsetUtils.deductibleOfTaxPayer(targetBill);
        //查询出差申请单数据
        Set<Object> srcBillIds = new HashSet<>(convertSourceBillRows.size());
        // The set removes duplicates when several source rows come from the same application.
        for(int i = 0; i < convertSourceBillRows.size(); i++) {
            Object srcBillId = srcfldPro.get("id").getValue(convertSourceBillRows.get(i));
            srcBillIds.add(srcBillId);
        }
        String select = "id,tripentry.id,tripentry.vehicle,tripentry.vehicles,tripentry.travelers,tripentry.mulwayto";
        // Loads only the head id and the trip entry fields that the vehicle and item lookups need.
        DynamicObject[] srcBills = BusinessDataServiceHelper.load(this.getSrcMainType().getName(),select,
                new QFilter("id", "in", srcBillIds).toArray());
        srcBillDyObjMap = Stream.of(srcBills).collect(Collectors.toMap(v-> v.get("id"), v-> v));

        Set<String> vehicleSet = new HashSet<>();
        // Gathers every vehicle token of every source trip entry so that the vehicle-to-item
        // lookup below runs once for the whole bill.
        for(DynamicObject srcBill : srcBills) {
            DynamicObjectCollection sourceTripEntrys = srcBill.getDynamicObjectCollection("tripentry");
            for(int i = 0; i < sourceTripEntrys.size(); i++) {
                DynamicObject sourceTripEntry = sourceTripEntrys.get(i);
                String vehicles = sourceTripEntry.getString("vehicles");
                vehicleSet.addAll(Arrays.asList(vehicles.split(",")));
            }
        }
        // 有 交通方式和城市(目的地) 查差旅地区
        DynamicObjectCollection targetTripEntrys = targetBill.getDynamicObjectCollection("tripentry");
        Set<Long> toCityIds = new HashSet<>();
        for (DynamicObject targetTripEntry : targetTripEntrys){
            String vehicle = targetTripEntry.getString("vehicle");
            //交通费用根据交通方式匹配,设置该选项
            vehicleSet.add(vehicle);
            DynamicObject to = targetTripEntry.getDynamicObject("to");
            if(null != to) {
                Long toCityId = (Long)to.getPkValue();
                toCityIds.add(toCityId);
            }
        }

        // Both lookups run once per bill for all collected keys, so the per-row loop below only
        // reads maps.
        vehicleMap = TripExpenseItemServiceHelper.getSingleTripExpItemByCompanyAndVehicle(companyId, vehicleSet);
        tripAreaMap = batchGetTripAreaByCityIdAndCompanyId(toCityIds);

        //从出差申请单带出费用项目
        for(int i = 0; i < convertSourceBillRows.size(); i++) {
            Object srcBillId = srcfldPro.get("id").getValue(convertSourceBillRows.get(i));
            DynamicObject sourceBillDynamicObject = srcBillDyObjMap.get(srcBillId);
            Map<String, List<DynamicObject>> tripExpenseItemMap = this
                .getTripExpenseItemInfosMap(companyId, sourceBillDynamicObject);
            Long tripentrysourceid = (Long) srcfldPro.get("tripentry.id").getValue(convertSourceBillRows.get(i));
            // Source row i maps to target trip entry i, so the index passed here selects the
            // target entry. For example, the third convert-source row fills the third target trip
            // entry.
            this.initDefaultTargetEntryData(tripExpenseItemMap, targetBill,tripentrysourceid,i);
        }

        logger.info("AbstractTripDefaultToReimburseConvertPlugin.initDefaultTargetEntryData \u51fa\u5dee\u7533\u8bf7\u5355\u4e0b\u63a8\u8017\u8d39 {}",
                (System.currentTimeMillis() - time));
    }

    /**
     * Maps each destination city id to an enabled trip area of the company. When several areas
     * list the same city, the first row returned wins; for example, areas 11 then 12 both
     * containing city 5 give 5→11.
     */
    private Map<Long, Long> batchGetTripAreaByCityIdAndCompanyId(Set<Long> toCityIds) {
        QFilter filter = new QFilter("entryentity.city.id", "in", toCityIds);
        filter.and(new QFilter("enable","=",true));
        QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("er_triparea",companyId);
        // The company base-data filter is added only when one is returned.
        if(null != baseFilter) {
            filter.and(baseFilter);
        }
        DynamicObjectCollection tripAreas = QueryServiceHelper.query("er_triparea",
                "id,entryentity.city.id cityid",
                new QFilter[]{filter});
        Map<Long, Long> ret = new HashMap<>();
        for(DynamicObject tripArea : tripAreas) {
            Long cityId = tripArea.getLong("cityid");
            if(ret.get(cityId) == null) {
                ret.put(cityId, tripArea.getLong("id"));
            }
        }
        return ret;
    }

    /**
     * 处理交通费用项目 交通工具相关的内容
     */
    protected Map<String, List<DynamicObject>> getTripExpenseItemInfosMap(Long companyId,DynamicObject sourceBillDynamicObject) {
        Map<String, List<DynamicObject>> tripExpenseItemMap = new HashMap<>();
        DynamicObjectCollection sourceTripEntrys = sourceBillDynamicObject.getDynamicObjectCollection("tripentry");
        for(int i = 0; i < sourceTripEntrys.size(); i++) {
            DynamicObject sourceTripEntry = sourceTripEntrys.get(i);
            String vehicles = sourceTripEntry.getString("vehicles");
            String sourceTripEntryId = String.valueOf(sourceTripEntry.getPkValue());
            // Only the first occurrence of an entry id is processed, so a repeated id keeps its
            // first list.
            if (tripExpenseItemMap.get(sourceTripEntryId) == null) {
                List<String> collect = Arrays.stream(vehicles.split(","))
                    .filter(e -> StringUtils.isNotBlank(e)).collect(Collectors.toList());
                List<DynamicObject> tripExpenseItemInfos = getDefaultExpenseItems(companyId,collect);
                tripExpenseItemMap.put(sourceTripEntryId,tripExpenseItemInfos);
            }
        }

        return tripExpenseItemMap;
    }

    private List<DynamicObject> getDefaultExpenseItems(Long companyId,List<String> vehicles){
        // Works on a copy, so reordering for one trip entry never changes defaultList for the next
        // one.
        List<DynamicObject> _defaultList = new ArrayList<DynamicObject>(defaultList);
        if(needCarryVehicle) {
            // 交通方式对应的费用项目排在最前
            for(int i=0;i<vehicles.size();i++) {
                String vehicle = vehicles.get(i);
                Long vehicleItem = vehicleMap.get(vehicle);
                DynamicObject vehicleExpenseItem = tripExpItemMaps.get(vehicleItem);
                // Each matched item is removed and then reinserted at the front, so it appears
                // only once and later vehicles end up ahead of earlier ones. For example, vehicles
                // plane then train with items A and B give B, A, then the remaining defaults. An
                // item not in defaultList is still added.
                if(vehicleExpenseItem != null){
                    _defaultList.remove(vehicleExpenseItem);
                    _defaultList.add(0,vehicleExpenseItem);
                }
            }
        }
        return _defaultList;
    }

    /**
     * Writes the expense rows of one target trip entry, chosen by index, from the list prepared
     * for its source trip entry.
     */
    private void initDefaultTargetEntryData(Map<String, List<DynamicObject>> tripExpenseItemMap, DynamicObject targetBill,Long tripentrysourceid,int index){
        DynamicObjectCollection targetTripEntrys = targetBill.getDynamicObjectCollection("tripentry");
        DynamicObject targetTripEntry = targetTripEntrys.get(index);
        // 差旅地区
        DynamicObject to = targetTripEntry.getDynamicObject("to");
        if(null != to) {
            Long toCityId = (Long)to.getPkValue();
            Long tripAreaId = tripAreaMap.get(toCityId);
            // The area is set only when the destination city has a mapped area; otherwise the
            // field keeps whatever value it already had.
            if(tripAreaId != null) {
                targetTripEntry.set("tripentryarea_id", tripAreaId);
            }
        }
        Long currencyId = ErCommonUtils.getPk(targetBill.get("currency"));
        // 交通方式
        String vehicle = targetTripEntry.getString("vehicle");
        // Item id for this entry's vehicle, used below to flag the matching expense row as
        // default. It is null when no item is mapped.
        Long currentTripEntryTripItemId = vehicleMap.get(vehicle);
        Date startDate = (Date)targetTripEntry.get("startdate");
        Date endDate = (Date)targetTripEntry.get("enddate");
        // 报销币别
        Long tirpCurrencyId = ErCommonUtils.getPk(targetTripEntry.get("tripcurrency"));
        DynamicObjectCollection entryentitys = targetTripEntry.getDynamicObjectCollection("entryentity");
        List<DynamicObject> tripExpenseItemInfos = tripExpenseItemMap.get(String.valueOf(tripentrysourceid));
        // If there is no list for this source entry id, no expense rows are added.
        if(tripExpenseItemInfos == null){
            return ;
        }
        // The sequence restarts for each trip entry. The prefix += makes the first row 1, the next
        // 2, and so on.
        Integer entrySeq = 0;
        for (DynamicObject tripExpenseItemInfo : tripExpenseItemInfos) {
            DynamicObject entry = entryentitys.addNew();
            entry.set("expenseitem_id", tripExpenseItemInfo.getPkValue());
            entry.set("exchangerate", targetTripEntry.getBigDecimal("tripexchangerate"));
            entry.set("entrycurrency", targetTripEntry.getDynamicObject("tripcurrency"));
            entry.set("detailquotetype", (String)targetTripEntry.get("tripquotetype"));
            // Multi-currency is flagged only when the trip currency is set and differs from the
            // bill currency.
            if(tirpCurrencyId != null && tirpCurrencyId.compareTo(currencyId) != 0) {
                entry.set("isMulticurrency", Boolean.TRUE);
            }
            entry.set("pic",tripExpenseItemInfo.get("expenseitemicon"));
            // Offset is on only when the company setting and the tax deduction both allow it and
            // the item itself is offsettable.
            entry.set("offset", configOffset && tripExpenseItemInfo.getBoolean("isoffset"));
            entry.set("taxrate", tripExpenseItemInfo.get("taxrate"));
            entry.set("seq", entrySeq+=1);
            entry.set("daycount", targetTripEntry.get("tripday"));
            BigDecimal calDaycount = CommonServiceHelper.getLiveDaysByDate(startDate,
                    endDate);
            // For items with attribute "1", the live-day count is replaced by the subsidy-day
            // count computed for the company.
            if(tripExpenseItemInfo.getString("attribute").equals("1")) {
                // 出差补贴费用项目 出差天数 刷新取补贴出差天数
                calDaycount = CommonServiceHelper.getSubsidyDaysByDate(startDate,endDate,companyId );
            }
            entry.set("caldaycount",calDaycount);
            entry.set("trip2startdate", startDate);
            entry.set("trip2enddate", endDate);
            if(Objects.equals(tripExpenseItemInfo.getPkValue(), currentTripEntryTripItemId)){
                entry.set("isdefault", Boolean.TRUE);
            }
            //设置费用项目来源
            entry.set("itemfrom", ItemFrom.Manual.getValue());
            entry.set("settlementtype","1");
        }
    }

}
