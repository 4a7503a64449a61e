/*
 * Stops a trip request bill from being closed while reimbursement bills sourced from it are still
 * active. A source bill counts as active unless its status is H, D or G, or it is E with a zero
 * encash amount. Each active bill adds its own message.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 行程申请单关闭校验器
 */
public class TripRequestCloseBillValidator extends AbstractValidator{

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for(ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			String formId = bill.getString("formid");
			if("er_tripreqbill".equals(formId)){
				Long billId = (Long)dataEntity.getBillPkId();
				// The source id is stored as a string on the reimbursement bill, so the filter
				// compares it as text.
				QFilter billFilter = new QFilter("sourcebillid", "=", billId.toString());
				DynamicObjectCollection reimBills = QueryServiceHelper.query("er_tripreimbursebill", "billstatus,encashamount", new QFilter[]{billFilter});
				if(reimBills !=null && reimBills.size() >0){
					for(DynamicObject reimbill:reimBills){
						String billstatus=reimbill.getString("billstatus");
						if("H".equals(billstatus) || "D".equals(billstatus) || "G".equals(billstatus) ||
								("E".equals(billstatus) && BigDecimal.ZERO.compareTo(reimbill.getBigDecimal("encashamount"))==0)){
							continue;
						}
						addErrorMessage(dataEntity, ResManager.loadKDString("关闭失败，已存在下游单据。", "TripRequestCloseBillValidator_0", "fi-er-opplugin"));
					}
				}
			}

		}
	}
}
