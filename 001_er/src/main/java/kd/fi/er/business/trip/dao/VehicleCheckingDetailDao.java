/*
 * Fills the vehicle-specific fields of a checking-bill record from a
 * VehicleCheckingBillDetailModel, using the lookup maps in the inherited existData.
 * handleIndividrualData sets the order sort and resolves the booker and passenger to user keys. It
 * then sets the vehicle type and OA form id from the linked OA bill, or from the service provider
 * code when no OA bill number is given.
 */
package kd.fi.er.business.trip.dao;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.VehicleCheckingBillDetailModel;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.CarTypeEnum;

import org.apache.commons.lang.StringUtils;

/**
 * @desc : 用车对账单Dao
 */
public class VehicleCheckingDetailDao extends AbstractCheckingDetailDao {
    private static final Log logger = LogFactory.getLog(VehicleCheckingDetailDao.class);


    @Override
    protected void calcCheckingTaxAndRate(DynamicObject checkingDynamic, AbstractCheckingBillDetailModel checkingBillModel, List<Map<String, String>> invoiceSetByOperation) {
    }

    /**
     * checkingModel must be a VehicleCheckingBillDetailModel, or the cast below throws
     * ClassCastException.
     */
    @Override
    protected void handleIndividrualData(AbstractCheckingBillDetailModel checkingModel, DynamicObject checkingDynamic) {
        //订单类别默认为A
        checkingDynamic.set("ordersort", AbstractOrderModel.OrderSort.A.getKey());
        VehicleCheckingBillDetailModel model = (VehicleCheckingBillDetailModel) checkingModel;
        DynamicObject sourceUser = existData.getUserMapping().get(model.getSourceBookedId());
        if (sourceUser != null) {
            checkingDynamic.set("sourcebookedid", sourceUser.getPkValue());
        }
        // The passenger is looked up among travelers first and then among users. Accounting org
        // data is filled only when one of them is found.
        DynamicObject passegerUser = existData.getTravelerMapping().get(model.getPasseger());
        if (passegerUser == null) {
            passegerUser = existData.getUserMapping().get(model.getPasseger());
        }
        if (passegerUser != null) {
            checkingDynamic.set("passeger", passegerUser.getPkValue());
            //处理乘车人任职信息
            handleAccountOrg(passegerUser, checkingDynamic);
        }
        // 处理OA单据类型
        String oaBillNum = checkingModel.getOaBillNum();
        if (!StringUtils.isBlank(oaBillNum)) {
            DynamicObject dailyApplyBill = existData.getDailyApplybillMapping().get(oaBillNum);
            DynamicObject dynamicObject = existData.getReqbillMapping().get(oaBillNum);
            DynamicObject dailyvehiclebill = existData.getDailyVehicleBillMapping().get(oaBillNum);
            // A trip request bill takes priority and returns at once. Otherwise the daily vehicle
            // bill and then the daily apply bill are checked, so when both exist the apply bill's
            // values overwrite the other's. If none matches, both fields stay unset.
            if (dynamicObject != null) {
                //OA单，出差申请单
                checkingDynamic.set("vehicletype", CarTypeEnum.TRAVEL.getCode());
                checkingDynamic.set("oabillformid", "er_tripreqbill");
                return;
            }
            if (dailyvehiclebill != null) {
                //OA单，日常用车单
                checkingDynamic.set("vehicletype", dailyvehiclebill.getString("vehicletype"));
                checkingDynamic.set("oabillformid", "er_dailyvehiclebill");
            }
            if (dailyApplyBill != null) {
                //OA单，日常申请单，用车类型由费用类型得出
                String reimbursetype = dailyApplyBill.getString("reimbursetype");
                String vehicletype = TripCommonUtil.getReimburseType(reimbursetype);
                checkingDynamic.set("vehicletype", vehicletype);
                checkingDynamic.set("oabillformid", "er_dailyapplybill");
            }
        } else {
            String server = checkingModel.getServer();
            QFilter enableFilter = new QFilter("enable","=","1");
            // Enabled vehicle settings are queried on every call without an OA bill, including for
            // providers whose case does not use them.
            DynamicObjectCollection dynamices = QueryServiceHelper.query("er_trip_vehicle_setting","number,name,vehicletype", new QFilter[]{enableFilter});
            //无OA单据时按服务商区分用车类型
            switch (server) {
                case "CHAILVYIHAO":
                    //按出行方式匹配已启用的用车配置，匹配不到时取加班用车
                    String travelWays = model.getTravelWays();
                    // Setting names are matched exactly against the travel way, and the first
                    // match supplies the type. A setting with a null name throws here.
                    List<DynamicObject> data = dynamices.stream().filter(dynamicObject -> dynamicObject.get("name").equals(travelWays)).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(data)){
                        checkingDynamic.set("vehicletype",data.get(0).get("vehicletype"));
                    }else {
                        checkingDynamic.set("vehicletype", CarTypeEnum.OVERTIME.getCode());
                    }
                    break;
                case "XIECHENG":
                    checkingDynamic.set("vehicletype", CarTypeEnum.OVERTIME.getCode());
                    break;
                case "DIDI":
                    checkingDynamic.set("vehicletype", CarTypeEnum.OVERTIME.getCode());
                    break;
                default:
                    break;
            }
        }
    }


}
