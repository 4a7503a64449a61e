/*
 * Converts checking bills into a corporate expense list bill through BOTP plugin events.
 * beforeBuildRowCondition narrows the whole selection with billstatus = '-1' when any selected
 * bill was already pushed to the list. afterBuildQueryParemeter loads the period, amount and
 * settlement fields. afterCreateLink then fills each generated bill: it sums the entry amounts and
 * translates vehicle types looked up from vehicle checking bills. It also converts the period and
 * sets the cost department and company, the trial-run send flag, and the users in charge of the
 * cost department.
 */
package kd.fi.er.business.trip.botp;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.TrialOrgServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.CarTypeEnum;

/*
 * 核算单对公列表转换插件
 * */
public class CheckingBillBOTPCheckingExpList extends AbstractConvertPlugIn {
    private static Log logger = LogFactory.getLog(CheckingBillBOTPCheckingExpList.class);

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        // Only the keys of the rows picked in the list are checked.
        List<Object> pkLists = selectedRows.stream().map(v -> v.getPrimaryKeyValue()).collect(Collectors.toList());
        // 1.过滤对公列表里已经存在的记录不再产生到对公列表
        String selectProperties = "id";
        // A pushcheckingexplist value other than 0 marks a bill already sent to the list.
        QFilter filter = new QFilter("pushcheckingexplist", "!=", "0");
        filter.and("id", "in", pkLists);
        DynamicObjectCollection srcData = QueryServiceHelper.query(this.getSrcMainType().getName(),
            selectProperties, new QFilter[]{filter});
        // If even one selected bill was already pushed, the billstatus = '-1' restriction applies
        // to the whole conversion, not just to that bill.
        if (srcData != null && srcData.size() > 0) {
            e.setCustFilterDesc(ResManager.loadKDString("无", "CheckingBillBOTPCheckingExpList",
                "fi-er-formplugin"));
            e.setCustFilterExpression(" billstatus = '-1' ");
            QFilter fil = new QFilter("billstatus", "=", "-1");
            e.getCustQFilters().add(fil);
        }
    }

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // These source fields are read through the field-property map in afterCreateLink; period,
        // settledept and settlemain are read from the first source row only.
        e.addSrcField("period");
        e.addSrcField("totalamount");
        e.addSrcField("settledept");
        e.addSrcField("settlemain");
    }

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        super.afterCreateLink(e);
        // 获取单据体;
        BillEntityType targetEntityType = (BillEntityType) this.getTgtMainType();
        String targetEntityNumber = targetEntityType.getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet()
            .FindByEntityKey(targetEntityNumber);
        Map<String, DynamicProperty> propMap = e.getFldProperties();
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            // ConvertSource lists the source rows merged into this target bill; the header values
            // below come from its first element only.
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            DynamicObjectCollection entryentitys = targetBill.getDynamicObjectCollection("entryentity");
            // Stays zero when the bill has no entries, and in that case the period is also left
            // unset.
            BigDecimal checkingtotalamount = BigDecimal.ZERO;
            if (null != entryentitys && entryentitys.size() > 0) {
                //汇总
                Set<Object> orderNums = entryentitys.stream()
                    .filter(dynamicObject -> dynamicObject.get("ordernum") != null)
                    .map(dynamicObject -> dynamicObject.get("ordernum"))
                    .collect(Collectors.toSet());
                // One query fetches the vehicle types for all order numbers of this bill's
                // entries, rather than one query per entry.
                DynamicObject[] checkingBills = QueryServiceHelper.query("er_vehiclecheckingbill",
                    "ordernum,id,vehicletype",
                    new QFilter[]{new QFilter("ordernum", "in", orderNums)}).toArray(new DynamicObject[0]);
                // Bills with no vehicletype are skipped, and the first bill is kept when two
                // vehicle checking bills share an ordernum.
                Map<Object, Object> orderNumMap = Arrays.stream(checkingBills).filter(Objects::nonNull)
                    .filter(dynamicObject -> dynamicObject.get("vehicletype") != null).collect(Collectors.toMap(
                    dynamicObject -> dynamicObject.get("ordernum"),
                    dynamicObject -> dynamicObject.get("vehicletype"), (first, second) -> first));
                // Each entry's totalamount is added to the header total, e.g. entries of 100 and
                // 250 give a checkingtotalamount of 350.
                for (DynamicObject entryentity : entryentitys) {
                    //获取金额
                    checkingtotalamount = checkingtotalamount.add(entryentity.getBigDecimal("totalamount"));
                    // The looked-up vehicle type code is translated to the matching CarTypeEnum
                    // value; a code equal to none of the four enum codes leaves the entry's
                    // vehicletype as it was mapped.
                    String vehicleType = orderNumMap.get(entryentity.get("ordernum")) == null ? ""
                        : orderNumMap.get(entryentity.get("ordernum")).toString();
                    if (vehicleType.equals(CarTypeEnum.TRAVEL.getCode())) {
                        entryentity.set("vehicletype", CarTypeEnum.TRAVEL.getValue());
                    }
                    if (vehicleType.equals(CarTypeEnum.DAILY.getCode())) {
                        entryentity.set("vehicletype", CarTypeEnum.DAILY.getValue());
                    }
                    if (vehicleType.equals(CarTypeEnum.OVERTIME.getCode())) {
                        entryentity.set("vehicletype", CarTypeEnum.OVERTIME.getValue());
                    }
                    if (vehicleType.equals(CarTypeEnum.HOVERTIME.getCode())) {
                        entryentity.set("vehicletype", CarTypeEnum.HOVERTIME.getValue());
                    }
                }
                // 转换期间
                String period = propMap.get("period").getValue(srcRows.get(0)).toString().replace(".", "-");
                // The period string from the first source row has its dots replaced with dashes
                // before TripCommonUtil.convertToDate parses it.
                targetBill.set("period", TripCommonUtil.convertToDate(period));
            }
            targetBill.set("checkingtotalamount", checkingtotalamount);
            // 主表设置费用承担部门和公司
            Long deptId = (Long) propMap.get("settledept").getValue(srcRows.get(0));
            // Cost department and company come from the first source row's settledept and
            // settlemain; the department id also drives the trial check and the user lookup below.
            Long companyId = (Long) propMap.get("settlemain").getValue(srcRows.get(0));
            targetBill.set("costdept_id", deptId);
            targetBill.set("costcompany_id", companyId);
            //试运行控制
            Boolean trial = TrialOrgServiceHelper.getTrialControl(targetEntityNumber, deptId);
            // needsend is "1" when trial-run control applies to this form and department,
            // otherwise "0"; msgcount starts at "0".
            targetBill.set("needsend", trial ? "1" : "0");
            targetBill.set("msgcount", "0");
            //默认按照承担部门和负责人给到谁
            QFilter qA = new QFilter("entryentity.dpt", "=", deptId);
            // Loads the enabled users listed as in charge of the cost department; only their ids
            // are needed.
            QFilter qB = new QFilter("entryentity.isincharge", "=", "1");
            QFilter qC = new QFilter("enable", "=", "1");
            QFilter[] qFilters = new QFilter[]{qA, qB, qC};
            Map<Object, DynamicObject> users = BusinessDataServiceHelper.loadFromCache("bos_user", "id",
                qFilters);
            DynamicObjectCollection userColl = targetBill.getDynamicObjectCollection("user");
            // Existing entries in the user collection are cleared first so the bill holds only the
            // users found now; when none are found it stays empty.
            if (userColl.size() > 0) {
                userColl.clear();
            }
            if (null != users && !users.isEmpty()) {
                for (DynamicObject value : users.values()) {
                    DynamicObject userTravler = userColl.addNew();
                    userTravler.set("fbasedataid_id", value.get("id"));
                }
            }
        }
    }
}
