/*
 * Translates DiDi pay-type codes, payment labels, vehicle-type codes and order-status codes or
 * labels into the enums of AbstractOrderModel and VehicleOrderModel. Each method is a fixed
 * lookup; unknown input gives null, except for vehicle type (default A) and the reconciled-status
 * labels (UNKNOWN).
 */
package kd.fi.er.business.trip.supplier.didi.systemexternal;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;

import org.apache.commons.lang3.StringUtils;

public class DiDiTripPropMapping {

    public static AbstractOrderModel.ProductType getPayTypeEnumByKey(String payType){
        // Two-step lookup: the DiDi code is mapped to a key, then the ProductType with that key is
        // returned. For example, "1" maps to "2", which returns the ProductType whose key is "2".
        // Codes outside 0 to 2 find no mapped key.
        String payTypeValue = payTypeMap().get(payType);
        for (AbstractOrderModel.ProductType payTypeEnum:AbstractOrderModel.ProductType.values()){
            if(StringUtils.equals(payTypeValue,payTypeEnum.getKey())){
                return payTypeEnum;
            }
        }
        return null;
    }



    /**
     * 滴滴支付类型编码到ProductType key的映射
     */
    public static Map<String,String> payTypeMap() {
        // A new map is built on every call. Codes "0" and "2" both map to key "1".
        Map<String, String> payTypeMap = new HashMap<>();
        payTypeMap.put("0","1");
        payTypeMap.put("1","2");
        payTypeMap.put("2","1");
        return payTypeMap;
    }

    /**
     * 根据支付方式名称获取支付类型
     * @param payType
     */
    public static AbstractOrderModel.ProductType getPayTypeByStr(String payType){
        // A null payType makes the String switch throw NullPointerException. Enterprise and mixed
        // payment give A, the two personal payment labels give B, and any other label gives null.
        switch(payType){
            case "企业支付" :
            case "混合支付" : return AbstractOrderModel.ProductType.A;
            case "个人垫付" :
            case "个人现付": return AbstractOrderModel.ProductType.B;
            default:return null;
        }

    }

    /**
     * 车型类型映射
     * @param vehicleType
     */
    public static VehicleOrderModel.VehicleType setVehicleType(String vehicleType){
        //未识别的车型默认取A
        if("600".equalsIgnoreCase(vehicleType)){
            // Codes are compared ignoring case. Both 100 and 900 give B, and any other code, null
            // included, falls back to A.
            return VehicleOrderModel.VehicleType.A;
        }else if("100".equalsIgnoreCase(vehicleType) || "900".equalsIgnoreCase(vehicleType)){
            return VehicleOrderModel.VehicleType.B;
        }else if("200".equalsIgnoreCase(vehicleType)){
            return VehicleOrderModel.VehicleType.C;
        }else if("400".equalsIgnoreCase(vehicleType)){
            return VehicleOrderModel.VehicleType.D;
        }
        return VehicleOrderModel.VehicleType.A;
    }

    public static VehicleOrderModel.OrderStatus setOrderStatus(int orderStatus){
        // Only codes 2, 3, 4 and 7 are mapped; any other code gives null.
        switch (orderStatus) {
            case 2 : return VehicleOrderModel.OrderStatus.G;
            case 3 : return VehicleOrderModel.OrderStatus.I;
            case 4 : return VehicleOrderModel.OrderStatus.F;
            case 7 : return VehicleOrderModel.OrderStatus.J;
        }
        return null;

    }

    /**
     * 返回已对账的订单状态
     *orderStatus 订单状态 G:已支付 I:全部退款 F:超时取消扣费 H:待支付 J:部分退款
     * @param orderStatus
     */
    public static VehicleOrderModel.OrderStatus setCheckingOrderStatus(String orderStatus){
        // A null label makes the switch throw NullPointerException. Two labels both map to G, and
        // the failed and partial-payment labels fall through to UNKNOWN like any unrecognised
        // label.
        switch(orderStatus){
            case "正常" : return VehicleOrderModel.OrderStatus.G;
            case "全部支付": return VehicleOrderModel.OrderStatus.G;
            case "全部退款" : return VehicleOrderModel.OrderStatus.I;
            case "超时取消扣费" : return VehicleOrderModel.OrderStatus.F;
            case "待支付" : return VehicleOrderModel.OrderStatus.H;
            case "部分退款" : return VehicleOrderModel.OrderStatus.J;
            case "失败" :
            case "部分支付" :
            default: return VehicleOrderModel.OrderStatus.UNKNOWN;
        }

    }
}
