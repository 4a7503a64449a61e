/*
 * Fills a train order record. It links the record to a trip or daily application form, resolves
 * the booker and passenger to user ids and a department, copies the order sort, and always marks
 * the order as not needing billing.
 */
package kd.fi.er.business.trip.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.TrainOrderModel;

public class TrainOrderDao extends AbstractOrderDao {

    @Override
    protected void handleIndividrualData(AbstractOrderModel orderModel, DynamicObject orderDynamic) {
        TrainOrderModel trainOrderModel = (TrainOrderModel)orderModel;
        DynamicObject reqBillDynamicObject;
        DynamicObject dailyApplyBillDynamicObject;
        String oabillnum = trainOrderModel.getOaBillNum();
        // If the application number is in both maps, the daily application type wins because it is
        // set second.
        reqBillDynamicObject = this.existData.getReqbillMapping().get(oabillnum);
        dailyApplyBillDynamicObject = this.existData.getDailyApplybillMapping().get(oabillnum);
        if (null!= reqBillDynamicObject) {
            orderDynamic.set("oabillformid","er_tripreqbill");
        }
        if (null!= dailyApplyBillDynamicObject) {
            orderDynamic.set("oabillformid","er_dailyapplybill");
        }
        DynamicObject sourceUser = this.existData.getUserMapping().get(trainOrderModel.getSourceBookedId());
        if(sourceUser!=null){
            orderDynamic.set("sourcebookedid", sourceUser.getPkValue());
        }
        // The traveler map is tried first and the user map is the fallback. If neither matches,
        // the passenger, department and accounting org fields stay as they were.
        DynamicObject passegerUser = this.existData.getTravelerMapping().get(trainOrderModel.getPasseger());
        if(passegerUser==null){
            passegerUser = this.existData.getUserMapping().get(trainOrderModel.getPasseger());
        }
        if(passegerUser!=null){//需要匹配成员
            orderDynamic.set("passeger", passegerUser.getPkValue());
            // The primary key must be a Long, or this cast throws.
            orderDynamic.set("passegerdept", getDept((Long) passegerUser.getPkValue()));
            handleAccountOrg(passegerUser, orderDynamic);
        }

        orderDynamic.set("ordersort", trainOrderModel.getOrderSort().getKey());

        // Set on every train order, whatever its previous value was.
        orderDynamic.set("needbilling", false);
    }

}
