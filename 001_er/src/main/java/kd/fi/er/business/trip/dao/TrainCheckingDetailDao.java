/*
 * Fills a train checking detail record. It links the record to a trip or daily application form,
 * resolves the passenger and booker to user ids, and always sets the order sort to A. Tax and rate
 * calculation is left empty for train details.
 */
package kd.fi.er.business.trip.dao;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;

public class TrainCheckingDetailDao extends AbstractCheckingDetailDao {


    /**
     * Empty override: no tax or rate is computed for train checking details.
     */
    @Override
    protected void calcCheckingTaxAndRate(DynamicObject checkingDynamic, AbstractCheckingBillDetailModel checkingBillModel, List<Map<String, String>> invoiceSetByOperation) {

    }

    @Override
    protected void handleIndividrualData(AbstractCheckingBillDetailModel checkingModel, DynamicObject checkingDynamic) {
        TrainCheckingBillDetailModel model = (TrainCheckingBillDetailModel)checkingModel;
        DynamicObject reqBillDynamicObject;
        DynamicObject dailyApplyBillDynamicObject;
        String oabillnum = model.getOaBillNum();
        // If the application number is in both maps, the daily application type wins because it is
        // set second.
        reqBillDynamicObject = this.existData.getReqbillMapping().get(oabillnum);
        dailyApplyBillDynamicObject = this.existData.getDailyApplybillMapping().get(oabillnum);
        if (null!= reqBillDynamicObject) {
            checkingDynamic.set("oabillformid","er_tripreqbill");
        }
        if (null!= dailyApplyBillDynamicObject) {
            checkingDynamic.set("oabillformid","er_dailyapplybill");
        }
        // The traveler map is tried first and the user map is the fallback. If neither matches,
        // the passenger and accounting org fields stay as they were.
        DynamicObject passegerUser = this.existData.getTravelerMapping().get(model.getPasseger());
        if(passegerUser==null){
            passegerUser = this.existData.getUserMapping().get(model.getPasseger());
        }
        if(passegerUser!=null){
            checkingDynamic.set("passeger", passegerUser.getPkValue());
            handleAccountOrg(passegerUser, checkingDynamic);
        }
        DynamicObject sourceUser = this.existData.getUserMapping().get(model.getSourceBookedId());
        if(sourceUser!=null){
            checkingDynamic.set("sourcebookedid", sourceUser.getPkValue());
        }
        // The order sort is fixed to A whatever sort the model carries.
        checkingDynamic.set("ordersort", AbstractOrderModel.OrderSort.A.getKey());
    }
}
