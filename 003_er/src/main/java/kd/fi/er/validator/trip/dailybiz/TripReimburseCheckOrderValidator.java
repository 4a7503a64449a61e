/*
 * Collects every non-blank order number from the detail rows nested under each trip row, then
 * queries er_allorderbill for those orders already flagged isreimburse "1". An order is reported
 * when its reimbursenum is set and differs from this bill's number, so submitting again the bill
 * that claimed the order does not report it.
 */
package kd.fi.er.validator.trip.dailybiz;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Before a trip reimbursement is submitted and its orders are synced, checks that no travel order
 * on its detail rows has already been reimbursed by another bill.
 */
public class TripReimburseCheckOrderValidator extends AbstractValidator {

	public void validate() {
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
			DynamicObjectCollection tripentries = bill.getDynamicObjectCollection("tripentry");
			// The set keeps an order that appears on several rows from being queried twice.
			Set<String> ordernums = new HashSet<>();
			for (DynamicObject tripentry : tripentries) {
				for (DynamicObject entry : tripentry.getDynamicObjectCollection("entryentity")) {
					String ordernum = entry.getString("ordernum");
					if (StringUtils.isNotBlank(ordernum)) {
						ordernums.add(ordernum);
					}
				}
			}
			// A bill without order numbers needs no query.
			if (ordernums.isEmpty()) {
				continue;
			}
			DynamicObjectCollection reimbursedOrders = QueryServiceHelper.query("er_allorderbill", "ordernum,reimbursenum",
					new QFilter[]{new QFilter("ordernum", "in", ordernums), new QFilter("isreimburse", "=", "1")});
			String billno = bill.getString("billno");
			for (DynamicObject order : reimbursedOrders) {
				String reimbursenum = order.getString("reimbursenum");
				// For example, order O1 claimed by R2 is reported on bill R1, while a claim by R1
				// itself or a blank reimbursenum is not.
				if (StringUtils.isNotBlank(reimbursenum) && !reimbursenum.equals(billno)) {
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("商旅订单%1$s已被报销单%2$s报销，不能重复报销。",
							"TripReimburseCheckOrderValidator_0", "fi-er-opplugin", new Object[0]), order.getString("ordernum"), reimbursenum));
				}
			}
		}
	}
}
