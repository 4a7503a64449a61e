/*
 * Refreshes amount data on source bills after a write-back from a target bill has saved them.
 * afterCommitAmount records the target form id and the target bill's primary key from the first
 * active target row, and afterSaveSourceBill reads that form id to decide whether to act. When the
 * config switch isInvokePayamountWriteBack equals "2", the saved er_applyprojectbill or
 * er_contractbill records are reloaded with a fixed field list, recalculated through
 * PublicBillUtil and saved again.
 */
package kd.fi.er.formplugin.publicbiz.botp.wb;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCloseRowEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 已付金额回写插件<br/>
 * 源单保存后重新升级实际支出单/合同单的金额数据
 */
public class PayAmountWriteBackPlugin extends AbstractWriteBackPlugIn{
	
	
	/**
	 * Primary key of the target bill header, kept from the first active row seen; when that row is
	 * an entry row, its parent's key is used instead.
	 */
	private Object tarbillid;
	
	/**
	 * Stays null until afterCommitAmount sees a target entity and active row; afterSaveSourceBill
	 * skips all upgrading while it is still null.
	 */
	private String tarformid;

	@Override
	public void beforeCloseRow(BeforeCloseRowEventArgs e) {
		super.beforeCloseRow(e);
	}

	@Override
	public void afterCommitAmount(AfterCommitAmountEventArgs e) {
		super.afterCommitAmount(e);
		// Only events that carry both a target entity and an active row update the captured ids,
		// and the null checks below keep the first values for the rest of the run.
		if(e.getTargetEntity() != null && e.getTargetActiveRow() != null){
			if (tarformid==null) {
				tarformid = getTargetSubMainType().getName();
			}
			if (tarbillid==null) {
				if (e.getTargetActiveRow().getParent()==null) {
					tarbillid = e.getTargetActiveRow().getPkValue();
				}else {
					tarbillid = ((DynamicObject)e.getTargetActiveRow().getParent()).getPkValue();
				}
			}
		} else {
			return;
		}
	}

	@Override
	public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
		super.afterSaveSourceBill(e);
		String srcBillType = e.getSrcSubMainType().getName();
		String isInvokePayamountWriteBack = ErStdConfig.get("isInvokePayamountWriteBack");
		// Exits unless the switch equals "2" and afterCommitAmount has already captured a target
		// form id.
		if(!"2".equals(isInvokePayamountWriteBack) || tarformid == null){
			return;
		}
		// 实际支出单回写数据
		if(srcBillType.equals("er_applyprojectbill")){
			// Project applications are refreshed only when the target is one of these five bill
			// types; other targets leave them untouched.
			if(tarformid.equals("er_prepaybill") 
					|| tarformid.equals("er_publicreimbursebill")
					|| tarformid.equals("er_dailyloanbill")
					|| tarformid.equals("er_contractbill")
					|| tarformid.equals("er_costestimatebill")){
				DynamicObject[] srcBills = e.getSrcDataEntities();
				if(srcBills != null && srcBills.length > 0){
					List<Long> idList = Lists.newArrayListWithCapacity(1);
					for(DynamicObject item : srcBills){
						// The cast assumes that source primary keys are Long values.
						idList.add((Long)item.getPkValue());
					}
					QFilter[] qFilters = new QFilter[] {new QFilter("id","in",idList)};
					// Reloads the saved source bills by id, so the upgrade works on the listed
					// amount fields as stored rather than on the event's in-memory entities.
					DynamicObject[] bills = BusinessDataServiceHelper.load("er_applyprojectbill",
							"id,billno,billstatus,expenseentryentity.id,notpayamount,nonpayamount,payamount,"
							+ "acapproveamount,availableamount,expenseentryentity.currexpenseamount,"
							+ "expenseentryentity.expeapprovecurramount,contractamount,costimateamount,approveamount",qFilters);
					// 升级数据
					if (bills!=null && bills.length>0) {
						List<DynamicObject> bill2list = Lists.newArrayListWithCapacity(bills.length);
						for (DynamicObject bill:bills) {
							PublicBillUtil.upgradeApplyProjectData(bill);
							bill2list.add(bill);
						}
						// 保存数据
						SaveServiceHelper.save(bill2list.toArray(new DynamicObject[0]));
					}
				} else {
					return;
				}
			}
		}
		// 合同单回写数据
		else if(srcBillType.equals("er_contractbill")){
			// Contracts are refreshed only for prepayment or public reimbursement targets.
			if(tarformid.equals("er_prepaybill") 
					|| tarformid.equals("er_publicreimbursebill")){
				DynamicObject[] srcBills = e.getSrcDataEntities();
				if(srcBills != null && srcBills.length > 0){
					List<Long> idList = Lists.newArrayListWithCapacity(1);
					for(DynamicObject item : srcBills){
						idList.add((Long)item.getPkValue());
					}
					QFilter[] qFilters = new QFilter[] {new QFilter("id","in",idList)};
					DynamicObject[] bills = BusinessDataServiceHelper.load("er_contractbill",
							"id,billno,billstatus,notpayamount,nonpayamount,availableamount,contractcode,"
							+ "orinotpayamount,orinonpayamount,oriavailableamount",qFilters);
					/**
					 * 对合同数据直接升级，而不是进行数据回写
					 */
					if (bills!=null && bills.length>0) {
						List<DynamicObject> bill2list = Lists.newArrayListWithCapacity(bills.length);
						for (DynamicObject bill:bills) {
							PublicBillUtil.upgradeContractData(bill);
							bill2list.add(bill);
						}
						// 保存数据
						SaveServiceHelper.save(bill2list.toArray(new DynamicObject[0]));
					}
				} else {
					return;
				}
			}
		}
	}
}
