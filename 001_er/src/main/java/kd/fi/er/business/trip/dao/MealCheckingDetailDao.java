/*
 * Meal settlement detail handler for AbstractCheckingDetailDao: it has no tax step and fills the
 * booker, order status, a fixed sort of A, and the dining scene with the linked form id. The scene
 * comes from the first match among the meal application, trip request and daily application maps
 * for the row's application number. It is "9" when that number is blank.
 */
package kd.fi.er.business.trip.dao;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.MealCheckingBillDetailModel;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 用餐结算单详情表单Dao类
 */
public class MealCheckingDetailDao extends AbstractCheckingDetailDao{
	private static final Log logger = LogFactory.getLog(MealCheckingDetailDao.class);
	@Override
	protected void calcCheckingTaxAndRate(DynamicObject checkingDynamic, AbstractCheckingBillDetailModel checkingBillModel, List<Map<String, String>> invoiceSetByOperation) {
		//用餐不需要计算
	}

	@Override
	protected void handleIndividrualData(AbstractCheckingBillDetailModel checkingModel, DynamicObject checkingDynamic) {
		MealCheckingBillDetailModel model = (MealCheckingBillDetailModel) checkingModel;
		DynamicObject sourceUser = existData.getUserMapping().get(model.getSourceBookedId());
		if(sourceUser != null) {
			checkingDynamic.set("sourcebookedid", sourceUser.getPkValue());
		}
		checkingDynamic.set("orderstatus", model.getOrderStatus().getKey());
		// Sort is set to A no matter what the model carries.
		checkingDynamic.set("ordersort", AbstractOrderModel.OrderSort.A.getKey());
		String oaBillNum = checkingModel.getOaBillNum();

		// Blank covers null, empty and whitespace-only numbers, which are all treated as unlinked.
		if(!StringUtils.isBlank(oaBillNum)) {
		    DynamicObject mealApplyBill = existData.getMealApplyBillMapping().get(oaBillNum);
            DynamicObject reqBillApplyBill = existData.getReqbillMapping().get(oaBillNum);
            DynamicObject dailyApplyBillDynamicObject = existData.getDailyApplybillMapping().get(oaBillNum);
            // Meal application takes priority over trip request, which takes priority over daily
            // application; a non-blank number that matches none of them leaves dinnerscene and
            // oabillformid untouched.
            if(null != mealApplyBill) {
                checkingDynamic.set("dinnerscene", mealApplyBill.getString("dinnerscene"));
                checkingDynamic.set("oabillformid", "er_mealapplication_bill");
            }
            else if(reqBillApplyBill != null) {
				//关联出差申请单时，用餐场景为3
				checkingDynamic.set("dinnerscene", "3");
				checkingDynamic.set("oabillformid", "er_tripreqbill");
			}else if(dailyApplyBillDynamicObject != null) {
				//日常申请单按报销类型取用餐场景，取不到时为9
				String dinnerscene = TripCommonUtil.getReimburseType(dailyApplyBillDynamicObject.getString("reimbursetype"));
				dinnerscene = StringUtils.isBlank(dinnerscene) ? "9" : dinnerscene;
				checkingDynamic.set("dinnerscene", dinnerscene);
				checkingDynamic.set("oabillformid", "er_dailyapplybill");
			}
        }else {
			checkingDynamic.set("dinnerscene", "9");
		}
	}

}
