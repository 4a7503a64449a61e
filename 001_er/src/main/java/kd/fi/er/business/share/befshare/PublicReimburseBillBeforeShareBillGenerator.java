package kd.fi.er.business.share.befshare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

/**
 * 对公报销单生成事前分摊单: the public reimbursement bill has the expense entry and share fields of
 * the daily reimbursement bill, so the share bill is built the same way, with the public
 * reimbursement bill as its source.
 */
public class PublicReimburseBillBeforeShareBillGenerator extends DailyReimburseBillBeforeShareBillGenerator {

	private static final String PUBLIC_REIMBURSE = "er_publicreimbursebill";

	public PublicReimburseBillBeforeShareBillGenerator(String entityName) {
		super(entityName);
	}

	@Override
	void fillFields(DynamicObject shareBill, DynamicObject publicReimburseBill) {
		// The parent fills first, so the values below replace what it wrote.
		super.fillFields(shareBill, publicReimburseBill);
		// Every waiting row is marked as sourced from the public reimbursement bill.
		for (DynamicObject waitEntry : shareBill.getDynamicObjectCollection("expenseentryentity_wait")) {
			waitEntry.set("srcbilltype", PUBLIC_REIMBURSE);
		}
		// 源单信息
		Long srcTableId = EntityMetadataCache.loadTableDefine(PUBLIC_REIMBURSE, PUBLIC_REIMBURSE).getTableId();
		for (DynamicObject billHead : shareBill.getDynamicObjectCollection("billhead_lk")) {
			billHead.set("billhead_lk_stableid", srcTableId);
		}
	}
}
