/*
 * Push step that loads one daily vehicle application bill and maps it to a DailyVehicleBillModel,
 * leaving conversion and pushing to subclasses. getInnerData takes the bill key from pk or from
 * the billId parameter and records the key and bill number in the sync log. It loads only the
 * fields in SELECT_FIELDS and hands the row to buildModel. A bill that is not found gives null,
 * which is passed on to convert.
 */
package kd.fi.er.business.trip.service.function;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.model.DailyVehicleBillModel;
import kd.fi.er.business.trip.service.function.template.OutPutFunctionTemp;

/**
 * 用车申请单推送：按单据主键(pk 或参数 billId)取用车申请单，参数 syncStatus 为同步状态(1 推送, 2 结束)
 */
public abstract class AbstractDailyVehicleBillInvoke<T> extends OutPutFunctionTemp {

    private static final Log logger = LogFactory.getLog(AbstractDailyVehicleBillInvoke.class);

    /**
     * buildModel reads only the properties listed here. Adding a model field that comes from the
     * bill means adding its path to this list as well.
     */
    private static final String SELECT_FIELDS = "billno,description,createtime,applier.number,applier.name,applier.phone,"
            + "auditor.number,auditor.name,creator.number,creator.name,currency.number,company.id,company.number,company.name,"
            + "org.id,org.number,org.name,costcompany.id,costcompany.number,costcompany.name,costdept.id,costdept.number,costdept.name,"
            + "vehicletype,startdate,enddate,vehiclecity.id,vehiclecity.name,vehiclenumber";

    public AbstractDailyVehicleBillInvoke() {
    }

    public AbstractDailyVehicleBillInvoke(Object pk) {
        super(pk);
    }

    @Override
    protected String supplier() {
        // Returns null, so the sync log entry is opened without a supplier unless a subclass
        // overrides this.
        return null;
    }

    @Override
    protected String function() {
        return "dailyVehicleBillInvoke";
    }

    @Override
    protected Object getInnerData() {
        // pk wins when set. When pk is null, params must be a Map holding billId, otherwise this
        // line throws.
        Object billId = pk != null ? pk : ((Map<?, ?>) getParams()).get("billId");
        // The key is logged before loading, so a bill that is not found still leaves its id in the
        // sync log.
        tripSyncLogParam.setBillid(billId);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "er_dailyvehiclebill", SELECT_FIELDS);
        if (bill == null) {
            logger.info("用车申请单不存在:" + billId);
            return null;
        }
        tripSyncLogParam.setBillno(bill.getString("billno"));
        return buildModel(billId, bill);
    }

    private static DailyVehicleBillModel buildModel(Object billId, DynamicObject bill) {
        DailyVehicleBillModel model = new DailyVehicleBillModel();
        // The key is turned to text and parsed, so a Long or a numeric string both work; for
        // example, the string "1024" becomes 1024L. A non-numeric key throws
        // NumberFormatException.
        model.setPk(Long.valueOf(billId + ""));
        model.setBillNo(bill.getString("billno"));
        model.setDesc(bill.getString("description"));
        model.setCreatetime(bill.getDate("createtime"));
        // The applier, creator, company, org, cost company and cost department are read without
        // null checks, so the bill must have them. Only currency and vehicle city are treated as
        // optional.
        DynamicObject applier = bill.getDynamicObject("applier");
        model.setApplyEmpNum(applier.getString("number"));
        model.setApplyEmpName(applier.getString("name"));
        model.setApplyEmpPhone(applier.getString("phone"));
        // 无审批人时取申请人本人
        DynamicObject auditor = bill.getDynamicObject("auditor") != null ? bill.getDynamicObject("auditor") : applier;
        model.setAduitEmpNum(auditor.getString("number"));
        model.setAduitEmpName(auditor.getString("name"));
        DynamicObject creator = bill.getDynamicObject("creator");
        model.setCreatEmpNum(creator.getString("number"));
        model.setCreatEmpName(creator.getString("name"));
        DynamicObject currency = bill.getDynamicObject("currency");
        model.setCurrency(currency == null ? null : currency.getString("number"));
        DynamicObject company = bill.getDynamicObject("company");
        model.setCompany(company.getString("name"));
        model.setCompanyNum(company.getString("number"));
        model.setCompanyId(company.getLong("id"));
        DynamicObject org = bill.getDynamicObject("org");
        // The bill's org fills the model's dept fields, while costdept fills the cost department
        // fields.
        model.setDept(org.getString("name"));
        model.setDeptNum(org.getString("number"));
        model.setDeptId(org.getLong("id"));
        DynamicObject costCompany = bill.getDynamicObject("costcompany");
        model.setCostCompany(costCompany.getString("name"));
        model.setCostCompanyNum(costCompany.getString("number"));
        model.setCostCompanyId(costCompany.getLong("id"));
        DynamicObject costDept = bill.getDynamicObject("costdept");
        model.setCostdept(costDept.getString("name"));
        model.setCostdeptNum(costDept.getString("number"));
        model.setCostdeptId(costDept.getLong("id"));
        model.setVehicletype(bill.getString("vehicletype"));
        model.setStartdate(bill.getDate("startdate"));
        model.setEnddate(bill.getDate("enddate"));
        DynamicObject vehicleCity = bill.getDynamicObject("vehiclecity");
        // With no vehicle city, both city fields on the model stay unset.
        if (vehicleCity != null) {
            model.setVehiclecity(vehicleCity.getLong("id"));
            model.setVehiclecityName(vehicleCity.getString("name"));
        }
        model.setVehiclenumber(bill.getInt("vehiclenumber"));
        return model;
    }
}
