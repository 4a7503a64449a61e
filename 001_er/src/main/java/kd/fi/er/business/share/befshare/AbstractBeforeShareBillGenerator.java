/*
 * Creates expense share bills for reimbursement bills that are marked for before-sharing and have
 * not been processed yet, then flags those bills as done. genBeforeShareBill loads the qualifying
 * bills with the field list from getSelectProperties and creates one share bill for each. Each
 * share bill gets common defaults from setDefaultValue and bill-type data from the subclass's
 * fillFields. All share bills are saved in one operation, and only the bills whose share bill was
 * saved are flagged.
 */
package kd.fi.er.business.share.befshare;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;

public abstract class AbstractBeforeShareBillGenerator {

	/**
	 * Every share bill is created from this one metadata type, so all generated bills have the
	 * same structure.
	 */
	DynamicObjectType SHARE_BILL_DYNAMIC_OBJ_TYPE = EntityMetadataCache.getDataEntityType("er_expensesharebill");
	String entityName = null;

	public AbstractBeforeShareBillGenerator(String entityName) {
		super();
		this.entityName = entityName;
	}

	/**
	 * 
	 * @param reimBillIds  本次处理的报销单Pk
	 */
	public void genBeforeShareBill(Set<Object> reimBillIds) {
		// 从费控标准配置中读取是否开启事前分摊单自动生成
		boolean genBeforeShareBill = ErStdConfig.getBoolean("genBeforeShareBill");
		if (!genBeforeShareBill) {
			return ;
		}
		// 处理报销单,勾选“自动已生成分摊单”
		QFilter filterIsBeforeShare = new QFilter("isbeforeshare", "=", true);
		QFilter filterAutogenBeforeShare = new QFilter("autogenshare", "=", false);
		// 获取凭证、付款、关闭的状态报销单
		QFilter filterBillStatus = new QFilter("billstatus", "in", new String[] { "E", "F", "G" });
		// Only ids passed by the caller are loaded; the other filters drop bills not marked for
		// before-sharing, bills already flagged, and bills whose status is not E, F or G.
		QFilter idRule =  new QFilter("id", "in", reimBillIds);
		QFilter[] filters = { filterIsBeforeShare, filterAutogenBeforeShare, filterBillStatus, idRule };
		DynamicObject[] dataEntities = BusinessDataServiceHelper.load(entityName, this.getSelectProperties(), filters );
		
		if (dataEntities.length == 0) {
			return;
		}
		// Gets exactly one share bill per loaded bill, in load order, so index i later pairs
		// dataEntities[i] with its own share bill.
		List<DynamicObject> shareBillLst = new ArrayList<>(dataEntities.length);
		
		for (DynamicObject reimburseBill : dataEntities) {
			DynamicObject shareBill = SHARE_BILL_DYNAMIC_OBJ_TYPE.createInstance();
			this.setDefaultValue(shareBill, reimburseBill);
			//抽象方法
			this.fillFields(shareBill, reimburseBill);
			shareBillLst.add(shareBill);
			
			DynamicObjectCollection shareEntries = shareBill.getDynamicObjectCollection("expenseentryentity");
			// 以第一行分录的费用承担公司作为分摊公司
			if (!CollectionUtils.isEmpty(shareEntries)) {
				// If fillFields leaves expenseentryentity empty, sharecompany stays unset.
				DynamicObject costCompany = (DynamicObject) shareEntries.get(0).get("entrycostcompany");
				shareBill.set("sharecompany", costCompany);
			}
		}
		// 按“分摊单”保存
		OperationResult saveResult = SaveServiceHelper.saveOperate("er_expensesharebill", shareBillLst.toArray(new DynamicObject[0]), OperateOption.create());
		Set<String> savedIds = new HashSet<>();
		// Keys are compared as strings, so a match does not depend on the Java type of the key.
		for (Object pk : saveResult.getSuccessPkIds()) {
			savedIds.add(String.valueOf(pk));
		}
		// Bills whose share bill failed to save keep autogenshare false, so a later call with the
		// same ids selects them again.
		List<DynamicObject> flaggedLst = new ArrayList<>(dataEntities.length);
		// 标记报销单“是否自动生成事前分摊单”为True
		for (int i = 0; i < dataEntities.length; i++) {
			// Bills are flagged only when their own share bill was saved; the flag goes to
			// the database in the single save below, together for every such bill.
			if (savedIds.contains(String.valueOf(shareBillLst.get(i).getPkValue()))) {
				dataEntities[i].set("autogenshare", true);
				flaggedLst.add(dataEntities[i]);
			}
		}
		// 一次性处理完
		SaveServiceHelper.save(flaggedLst.toArray(new DynamicObject[0]));
	}

	/**
	 * 设置分摊单默认值
	 */
	private void setDefaultValue(DynamicObject shareBill, DynamicObject reimburseBill) {
		Date now = new Date();
		long currUserId = RequestContext.get().getCurrUserId();
		shareBill.set("billstatus", "E");
		shareBill.set("sharestatus", "C");
		shareBill.set("company", reimburseBill.getDynamicObject("company"));
		shareBill.set("applier", reimburseBill.get("applier"));
		shareBill.set("applierpositionstr", reimburseBill.get("applierpositionstr"));
		shareBill.set("org", reimburseBill.get("org"));
		shareBill.set("bizdate", now);
		shareBill.set("creator_id", currUserId);
		shareBill.set("modifier_id", currUserId);
		shareBill.set("auditor_id", currUserId);
		// For example, billno BX-001 gives the description BX-001-FT.
		shareBill.set("description", reimburseBill.getString("billno") + "-FT");
		shareBill.set("shareway", "A");
	}

	/**
	 * The list must contain every field read from the reimbursement bill, plus autogenshare, which
	 * is set on the bill and saved.
	 */
	abstract String getSelectProperties();

	/**
	 * Runs after setDefaultValue and before sharecompany is read from the first expense row.
	 */
	abstract void fillFields(DynamicObject shareBill, DynamicObject reimburseBill);
}
