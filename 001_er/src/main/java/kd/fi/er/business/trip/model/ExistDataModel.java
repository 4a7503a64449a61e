/*
 * Collects bill numbers and user numbers into filter sets, then loads the matching records in
 * batches and keeps them in maps for lookup. Callers fill the filters through the getters, which
 * return the live sets, call query, and then read the maps; subclasses supply save. query tries
 * each number first as a trip request, then as a daily vehicle bill, daily application or meal
 * application, and records every traveler named on the trip requests. Maps are keyed by bill
 * number or user number, so a repeated key keeps the last record loaded.
 */
package kd.fi.er.business.trip.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripException;

import org.apache.commons.lang3.StringUtils;

public abstract class ExistDataModel {

    private static final Log logger = LogFactory.getLog(ExistDataModel.class);

    private String server = "";

    /**
     * 出差申请单存储
     */
    private Map<String, DynamicObject> reqbillMapping = new HashMap<>();

    /**
     * 日常申请单存储
     */
    private Map<String, DynamicObject> dailyApplybillMapping = new HashMap<>();
    /**
     * 用车申请单存储
     */
    private Map<String, DynamicObject> dailyVehicleBillMapping = new HashMap<>();

    /**
     * 就餐申请单
     */
    private Map<String, DynamicObject> mealApplyBillMapping = new HashMap<>();

    /**
     * 员工存储
     */
    private Map<String, DynamicObject> userMapping = new HashMap<>();

    /**
     * 出差人信息
     */
    private Map<String, DynamicObject> travelerMapping = new HashMap<>();

    /**
     * 出差申请单过滤
     */
    private Set<String> reqbillFilter = new HashSet<>();

    /**
     * 非出差申请单过滤
     */
    private Set<String> applybillFilter = new HashSet<>();

    /**
     * 员工过滤
     */
    private Set<String> userFilter = new HashSet<>();

    /**
     * 根据过滤的值进行查询
     */
    public void query() {
        // Trip requests are loaded with their trip entries and travelers, so the traveler users
        // can be recorded without a second query.
        String selectFields = "billno, company, org,costcompany,costdept, currency, tripentry, tripentry.from, tripentry.to, tripentry.startdate, tripentry.enddate,tripentry.travelers";
        QFilter qFilter = new QFilter("billno", "in", this.reqbillFilter);
        DynamicObject[] reqbills = BusinessDataServiceHelper.load("er_tripreqbill", selectFields, new QFilter[]{qFilter});

        // Starts as every requested number; numbers found as trip requests, daily vehicle bills or
        // daily applications are removed, so what remains are numbers that none of those three
        // loads matched.
        this.applybillFilter.addAll(this.reqbillFilter);
        for (DynamicObject reqbill : reqbills) {
            this.reqbillMapping.put(reqbill.getString("billno"), reqbill);
            this.applybillFilter.remove(reqbill.getString("billno"));

            // 记录出差申请单中的出差人
            DynamicObjectCollection tripentry = reqbill.getDynamicObjectCollection("tripentry");
            for (DynamicObject trip : tripentry) {
                DynamicObjectCollection travelersDyn = trip.getDynamicObjectCollection("travelers");
                if(travelersDyn != null && travelersDyn.size() > 0) {
                    for (DynamicObject travelerDyn : travelersDyn) {
                        // Each traveler's user is keyed by user number, so a traveler who appears
                        // on several trips is stored once.
                        DynamicObject user = travelerDyn.getDynamicObject("fbasedataid");
                        this.travelerMapping.put(user.getString("number"), user);
                        logger.info("商旅集成,已存在数据出差人：" + user.getString("name") + "," + user.getPkValue());
                    }
                }
            }
        }

        // Built after trip-request numbers have been removed, so the application loads below skip
        // numbers already found as trip requests; the same filter object is reused for all three
        // loads.
        qFilter = new QFilter("billno", "in", this.applybillFilter);
        selectFields = "billno, company, org,costcompany,costdept, currency, vehicletype";
        DynamicObject[] dailyVehicleBills = BusinessDataServiceHelper.load("er_dailyvehiclebill", selectFields, new QFilter[]{qFilter});
        for (DynamicObject dailyVehicleBill : dailyVehicleBills) {
            // Records with a blank bill number are skipped so they do not create a blank map key.
            if(StringUtils.isNotBlank(dailyVehicleBill.getString("billno"))){
                this.dailyVehicleBillMapping.put(dailyVehicleBill.getString("billno"), dailyVehicleBill);
                this.applybillFilter.remove(dailyVehicleBill.getString("billno"));
            }
        }

        selectFields = "billno, company, org,costcompany,costdept, currency, reimbursetype";
        DynamicObject[] dailyApplyBills = BusinessDataServiceHelper.load("er_dailyapplybill", selectFields, new QFilter[]{qFilter});
        for (DynamicObject dailyApplybill : dailyApplyBills) {
            if(StringUtils.isNotBlank(dailyApplybill.getString("billno"))) {
                this.dailyApplybillMapping.put(dailyApplybill.getString("billno"), dailyApplybill);
                this.applybillFilter.remove(dailyApplybill.getString("billno"));
            }
        }

        // 就餐独有
        selectFields = "billno, company, org,costcompany,costdept, currency, dinnerscene";
        // Meal applications are mapped but, unlike the two loads above, not removed from
        // applybillFilter.
        DynamicObject[] mealApplyBills = BusinessDataServiceHelper.load("er_mealapplication_bill", selectFields, new QFilter[]{qFilter});
        for (DynamicObject mealApplyBill : mealApplyBills) {
            if(StringUtils.isNotBlank(mealApplyBill.getString("billno"))){
                this.mealApplyBillMapping.put(mealApplyBill.getString("billno"), mealApplyBill);
            }
        }

        String userSelectFields = "id,number,name,entryentity.id,entryentity.position,entryentity.dpt";
        // Users are matched on number, the same key used by userMapping and travelerMapping.
        QFilter userQFilter = new QFilter("number", "in", this.userFilter);
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", userSelectFields, new QFilter[]{userQFilter});
        for (DynamicObject user : users) {
            this.userMapping.put(user.getString("number"), user);
        }

    }

    /**
     * 数据保存
     */
    public abstract void save() throws TripException;


    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public Map<String, DynamicObject> getReqbillMapping() {
        return reqbillMapping;
    }

    public Map<String, DynamicObject> getDailyApplybillMapping() {
        return dailyApplybillMapping;
    }

    public Map<String, DynamicObject> getDailyVehicleBillMapping() {
        return dailyVehicleBillMapping;
    }

    public Map<String, DynamicObject> getMealApplyBillMapping() {
        return mealApplyBillMapping;
    }

    public Map<String, DynamicObject> getUserMapping() {
        return userMapping;
    }

    public Map<String, DynamicObject> getTravelerMapping() {
        return travelerMapping;
    }

    /**
     * Returns the live set, so numbers a caller adds before query widen that query.
     */
    public Set<String> getReqbillFilter() {
        return reqbillFilter;
    }

    public Set<String> getUserFilter() {
        return userFilter;
    }

}
