/*
 * Fills the fields that every supplier order model shares from one JSON order record, and resolves
 * the cost-bearing company and department to organization records. Each product converter calls
 * buildOrderCommonData first. That method sets the identity, type and amount fields and uses the
 * model's runtime class to decide where the traveler goes. It then builds a composite order number
 * from the supplier order id, a dash and a traveler key, and ends by calling queryAndBuildCostOrg.
 * queryAndBuildCostOrg loads bos_org rows from cache by number or by id, depending on a
 * sync-config flag, and stores the matching primary keys and records on the model.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.order;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.model.MealOrderModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.model.TrainOrderModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;

public class TTripOrderCommonConvert {

    /**
     * Separator between the supplier order id and the traveler key in composite order numbers; for
     * example, A123 and E01 give A123-E01.
     */
    private static String splitSign="-";

    private static Log logger = LogFactory.getLog(TTripOrderCommonConvert.class);

    public static void buildOrderCommonData(AbstractOrderModel orderModel, JSONObject orderJson){
        orderModel.setServer(Supplier.CHAILVYIHAO.name());
        orderModel.setOrderDate(TripCommonUtil.convertToDate(orderJson.getString("tradeTime")));
        orderModel.setOrderNum(orderJson.getString("orderId"));
        orderModel.setOrderType(TTripPropMapping.getOrderTypeEnumByKey(orderJson.getString("productSubTypeName")));
        orderModel.setOaBillNum(orderJson.getString("corporationApplyNo"));
        orderModel.setOperationType(TTripPropMapping.getOperationTypeEnumByKey(orderJson.getString("productType")));
        // Product types 2 and 4 are sorted as B, and every other value, including a missing one,
        // as A.
        orderModel.setOrderSort( "2".equalsIgnoreCase(orderJson.getString("productType"))|| "4".equalsIgnoreCase(orderJson.getString("productType"))? AbstractOrderModel.OrderSort.B: AbstractOrderModel.OrderSort.A);

        orderModel.setProductType(TTripPropMapping.getPayTypeEnumByKey(orderJson.getString("payType")));
        // Only travelType 1 marks the order as A; anything else, including null, gives B.
        orderModel.setOrderNatrue("1".equalsIgnoreCase(orderJson.getString("travelType")) ? AbstractOrderModel.OrderNatrue.A : AbstractOrderModel.OrderNatrue.B);//国内国际
        orderModel.setSourceBookedId(orderJson.getString("orderUserOutStaffNo"));
        String travelerNo=orderJson.getString("passengerOutStaffNo");
        String travelerNmae=orderJson.getString("passengersName");
        // The traveler key uses the passenger staff number and falls back to the passenger name
        // when the number is blank. It becomes the suffix of the order numbers built below.
        String joinNO =StringUtils.isNotBlank(travelerNo)?travelerNo:travelerNmae;
        // A missing productRealClearingMoney counts as zero, so the subtraction and the personal
        // fee below always get a number.
        BigDecimal productRealClearingMoney= orderJson.getBigDecimal("productRealClearingMoney")==null?BigDecimal.ZERO:orderJson.getBigDecimal("productRealClearingMoney") ;

        // Traveler fields are set through each model class's own setters. Every branch also maps
        // serveFeePayType and sets the personal fee, so a model of a class not listed here gets
        // neither.
        if(orderModel instanceof PlaneOrderModel){
            ((PlaneOrderModel)orderModel).setSourcetravelerid(travelerNo);
            ((PlaneOrderModel)orderModel).setTravelername(travelerNmae);
            orderModel.setServiceFeePaytype( TTripPropMapping.payTypeMap().get(orderJson.getString("serveFeePayType")));
            orderModel.setPersonalFee(productRealClearingMoney);
        }
        if(orderModel instanceof HotelOrderModel){
            ((HotelOrderModel)orderModel).setSourceTravelerId(travelerNo);
            ((HotelOrderModel)orderModel).setTravelerName(travelerNmae);
            orderModel.setServiceFeePaytype( TTripPropMapping.payTypeMap().get(orderJson.getString("serveFeePayType")));
            orderModel.setPersonalFee(productRealClearingMoney);
        }
        if(orderModel instanceof VehicleOrderModel){
            ( (VehicleOrderModel) orderModel).setPasseger(travelerNo);
            ( (VehicleOrderModel) orderModel).setPassegername(travelerNmae);
            orderModel.setServiceFeePaytype( TTripPropMapping.payTypeMap().get(orderJson.getString("serveFeePayType")));
            orderModel.setPersonalFee(productRealClearingMoney);
        }
        if(orderModel instanceof TrainOrderModel){
            ( (TrainOrderModel) orderModel).setPasseger(travelerNo);
            ( (TrainOrderModel) orderModel).setPassegername(travelerNmae);
            orderModel.setServiceFeePaytype( TTripPropMapping.payTypeMap().get(orderJson.getString("serveFeePayType")));
            orderModel.setPersonalFee(productRealClearingMoney);
        }
        // Meal orders set no passenger fields, and they key the order number on the booker's staff
        // number instead of the traveler.
        if(orderModel instanceof MealOrderModel){
            orderModel.setServiceFeePaytype( TTripPropMapping.payTypeMap().get(orderJson.getString("serveFeePayType")));
            orderModel.setPersonalFee(productRealClearingMoney);
            joinNO=orderJson.getString("orderUserOutStaffNo");
        }
        // The total excludes the personally settled part; for example, orderMoney 500 and clearing
        // money 120 give 380. orderMoney must be present, because it has no null default.
        BigDecimal totalAmount=orderJson.getBigDecimal("orderMoney").subtract(productRealClearingMoney);
        orderModel.setTotalAmount(totalAmount);
        // The raw orderId set above is replaced by its composite form. The parent and original
        // numbers below get the same suffix; for example, originalOrderId A100 gives A100-E01.
        orderModel.setOrderNum(orderModel.getOrderNum()+splitSign+joinNO);
        String parentNumStr=orderJson.getString("originalOrderId");
        if(StringUtils.isNotBlank(parentNumStr))  {
            orderModel.setParentOrderNum(parentNumStr+splitSign+joinNO);
            orderModel.setOriOrderNum(parentNumStr+splitSign+joinNO);
        }
        // An order of type O with no originalOrderId becomes its own parent and original order, so
        // the parent number is never blank for that type.
        if(orderModel.getOrderType()== AbstractOrderModel.OrderType.O&&StringUtils.isBlank(orderModel.getParentOrderNum())){
            orderModel.setParentOrderNum(orderModel.getOrderNum());
            orderModel.setOriOrderNum(orderModel.getOrderNum());
        }
        orderModel.setHappendDate(TripCommonUtil.convertToDate(orderJson.getString("tradeTime")));
        // settleSubjectNumber is used as the company code and costCenterCode as the department
        // code.
        queryAndBuildCostOrg(orderModel,orderJson.getString("settleSubjectNumber"),orderJson.getString("costCenterCode"));
    }


    /**
     * Resolves the two codes to bos_org records and sets the matching primary key string and
     * record on the model. If both codes are blank, or no row is loaded, the cost fields are left
     * unchanged.
     */
    private static void queryAndBuildCostOrg(AbstractOrderModel orderModel,String costcompanyNo ,String costdeptNo){
        if(StringUtils.isNotBlank(costcompanyNo) ||StringUtils.isNotBlank(costdeptNo)){
            // When this config flag is on, both codes are treated as organization numbers; when it
            // is off, numeric codes are treated as organization ids.
            boolean isTtrpReqSyncId = TripSyncConfigUtil.getBoolean("ttrip_issyncorg_num");
            QFilter noFilter = null;
            if(isTtrpReqSyncId){
                List<String> orgNos = new ArrayList<>();
                orgNos.add(costcompanyNo);
                orgNos.add(costdeptNo);
                // Both codes go into one number filter, so one query loads the company and the
                // department together.
                noFilter = new QFilter("number", "in", orgNos);

            }else{
                List<Long> orgIds = new ArrayList<>();
                if(NumberUtils.isNumber(costcompanyNo))
                    orgIds.add(Long.parseLong(costcompanyNo));
                if(NumberUtils.isNumber(costdeptNo))
                    orgIds.add(Long.parseLong(costdeptNo));
                // When neither code is numeric, the id list is empty and the lookup falls back to
                // matching by number.
                if(CollectionUtils.isEmpty(orgIds)){
                    //查不到 走编码
                    List<String> orgNos = new ArrayList<>();
                    orgNos.add(costcompanyNo);
                    orgNos.add(costdeptNo);
                    noFilter = new QFilter("number", "in", orgNos);
                }else{
                    // Only numeric codes enter the id filter; for example, company 1001 and
                    // department D02 give an id filter of [1001].
                    noFilter = new QFilter("id", "in", orgIds);
                }
            }

            logger.info("商旅集成，差旅壹号，订单费用承担公司：{}，费用承担部门：{}",costcompanyNo,costdeptNo);

            QFilter[] qFilters = new QFilter[] { noFilter};
            // Only id and number are loaded for each matching organization.
            Map<Object, DynamicObject> costOrgDO = BusinessDataServiceHelper.loadFromCache("bos_org", "id, number", qFilters);
            logger.info("商旅集成，差旅壹号，订单费用承担公司：{}",costOrgDO);
            logger.info("商旅集成，差旅一号，{},{}",isTtrpReqSyncId);
            if(costOrgDO!=null&&costOrgDO.size()>0){
                // Each loaded organization is tested against both codes. One row can therefore
                // fill both the company and the department, and a later matching row overwrites an
                // earlier one.
                costOrgDO.forEach( (key,value)->{
                   // This branch is taken only when both codes are numeric; if either is not,
                   // a numeric code is matched by id when the query used ids.
                   if(NumberUtils.isNumber(costdeptNo)&&NumberUtils.isNumber(costcompanyNo)){
                       // With the flag on, matching is by number, ignoring case, even though both
                       // codes are numeric.
                       if(isTtrpReqSyncId){
                           if(value!=null&&value.get("number")!=null&&StringUtils.isNotBlank(costcompanyNo)&& value.getString("number").equalsIgnoreCase(costcompanyNo)){
                               logger.info("商旅集成，差旅一号，1 costcompanyNo {},{}",costcompanyNo,value.getString("number"));
                               orderModel.setExpcommitcomnum(value.getPkValue().toString());
                               orderModel.setExpcommitcomnumDym(value);
                           }
                           if(value!=null&&value.get("number")!=null&&StringUtils.isNotBlank(costdeptNo)&& value.getString("number").equalsIgnoreCase(costdeptNo) ){
                               logger.info("商旅集成，差旅一号，1 costdeptNo {},{}",costdeptNo,value.getString("number"));
                               orderModel.setExpcommitdepnum(value.getPkValue().toString());
                               orderModel.setExpcommitdepnumDym(value);
                           }
                       }else{
                           // With the flag off, the query used ids, so the primary key is compared
                           // as a long with the parsed code.
                           if(value!=null&&value.getPkValue()!=null&&StringUtils.isNotBlank(costcompanyNo)&& ((long)value.getPkValue())==Long.parseLong(costcompanyNo)){
                               orderModel.setExpcommitcomnum(value.getPkValue().toString());
                               orderModel.setExpcommitcomnumDym(value);
                           }
                           if(value!=null&&value.getPkValue()!=null&&StringUtils.isNotBlank(costdeptNo)&& ((long)value.getPkValue())==Long.parseLong(costdeptNo)){
                               orderModel.setExpcommitdepnum(value.getPkValue().toString());
                               orderModel.setExpcommitdepnumDym(value);

                           }
                       }

                   }else{

                       // When the flag is off and the code is numeric, the primary key is compared
                       // with it. Otherwise the record's number is compared with the code,
                       // ignoring case.
                       if(value!=null&&StringUtils.isNotBlank(costcompanyNo)&&(!isTtrpReqSyncId&&NumberUtils.isNumber(costcompanyNo)? ((long)value.getPkValue())==Long.parseLong(costcompanyNo) : value.get("number")!=null&& value.getString("number").equalsIgnoreCase(costcompanyNo))){
                           logger.info("商旅集成，差旅一号，costcompanyNo {},{}",costcompanyNo,value.getString("number"));
                           orderModel.setExpcommitcomnum(value.getPkValue().toString());
                           orderModel.setExpcommitcomnumDym(value);
                       }
                       // The department check applies the company rule on its own, so a department
                       // code equal to the company code fills both fields from the same row.
                       if(value!=null&&StringUtils.isNotBlank(costdeptNo)&&(!isTtrpReqSyncId&&NumberUtils.isNumber(costdeptNo)? ((long)value.getPkValue())==Long.parseLong(costdeptNo) : value.get("number")!=null&& value.getString("number").equalsIgnoreCase(costdeptNo)) ){
                           logger.info("商旅集成，差旅一号，costdeptNo {},{}",costdeptNo,value.getString("number"));
                           orderModel.setExpcommitdepnum(value.getPkValue().toString());
                           orderModel.setExpcommitdepnumDym(value);

                       }
                   }
                });

            }
        }

    }


}
