/*
 * Revokes the latest trip change on travel request bills. The validator lets only bills with
 * billstatus A or D through. After the transaction ends, each bill with history takes the history
 * rows that share the latest changetime, which is one change written by TripEntryInfoChangeOP. Its
 * tripentry rows are restored from them and those history rows are dropped. Its header amounts are
 * then recomputed and the status is set to B. All bills are saved and then run through the audit
 * operation on er_tripreqbill, and a failed audit throws.
 */
package kd.fi.er.opplugin.trip.change;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripReqChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ErBillStatusEnum;

/**
 * 行程信息变更 - 撤销
 *
 */
public class TripEntryInfoRevokeOP extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("isloan");
		fieldKeys.add("reimbursetime");
		fieldKeys.add("billstatus");
		fieldKeys.add("ischange");
		fieldKeys.add("srcentryid");
		fieldKeys.add("srcentrydata");
		fieldKeys.add("srcentrydata_tag");
		fieldKeys.add("changetime");
		fieldKeys.add("changer");
		fieldKeys.add("rstartdate");
		fieldKeys.add("rfirstenddate");
		fieldKeys.add("renddate");
		fieldKeys.add("rvehicle");
		fieldKeys.add("rfrom");
		fieldKeys.add("rto");
		fieldKeys.add("rfirstto");
		fieldKeys.add("amount");
		fieldKeys.add("approveamount");
		fieldKeys.add("notpayamount");
		fieldKeys.add("encashamount");
		fieldKeys.add("loanamount");
		fieldKeys.add("accountentry");

		// swap reads the history key field and writes the trip entry value field, so both sides of
		// each pair must be loaded.
		Map<String, String> historyMapResult = TripReqChangeUtil.getTriphistoryMappingresult();
		for (Map.Entry<String, String> entry : historyMapResult.entrySet()) {
			fieldKeys.add(entry.getKey());
			fieldKeys.add(entry.getValue());
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

		// 撤销变更前校验
		e.addValidator(new TripEntryInfoRevokeValidator());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {

		DynamicObject[] bills = e.getDataEntities();
		if (bills.length > 0) {
			doRevoke(bills);
			SaveServiceHelper.save(bills);
			// 修改后，对单据进行审核操作
			Object[] ids = new Object[bills.length];
			for (int i = 0; i < bills.length; i++) {
				DynamicObject bill = bills[i];
				ids[i] = bill.getPkValue();
			}
			OperateOption op = OperateOption.create();
			// The audit runs with the variable WF set to "true".
			op.setVariableValue("WF", String.valueOf(true));
			OperationResult res = OperationServiceHelper.executeOperate("audit", "er_tripreqbill", ids, op);
			if (!res.isSuccess()) {
				// A failed audit throws KDException carrying the result's message, after the bills
				// have already been saved in this method.
				throw new KDException(String.format(ResManager.loadKDString("行程撤销失败：%1$s", "TripEntryInfoRevokeOP_0", "fi-er-business", new Object[0]), res.getMessage()));
			}
		}

	}

	/**
	 * 撤销
	 *
	 * @param bills
	 */
	private void doRevoke(DynamicObject[] bills) {
		// Every selected bill is restored here, then saved and audited below.
		for (DynamicObject bill : bills) {
			doRevoke(bill);
		}
	}

	private void doRevoke(DynamicObject bill) {
		DynamicObjectCollection historyEntities = bill.getDynamicObjectCollection("tripchangehistoryentry");

		// A bill with no history is left as it is here, but it is still saved and audited with the
		// others.
		if (historyEntities.size() == 0) {
			return;
		}

		// The latest change is the one with the greatest changetime. For example, history rows
		// stamped t1, t1, t2, t2 with t2 later give upToDate the two t2 rows.
		Optional<DynamicObject> optional = historyEntities.stream()
				.max(Comparator.comparing(e -> e.getDate("changetime")));
		Date maxDate;
		if (optional.isPresent()) {
			DynamicObject dy = optional.get();
			maxDate = new Date(dy.getDate("changetime").getTime());
		} else {
			maxDate = new Date(historyEntities.get(0).getDate("changetime").getTime());
		}

		List<DynamicObject> upToDate = historyEntities.stream()
				.filter(v -> v.getDate("changetime").compareTo(maxDate) == 0).collect(Collectors.toList());

		DynamicObjectCollection currentEntities = bill.getDynamicObjectCollection("tripentry");

		compareAndSwapEntities(currentEntities, upToDate);

		// Dropping the used rows lets a second revoke step back to the change before this one.
		historyEntities.removeAll(upToDate);

		// 是否已变更的字段处理
		if (historyEntities.size() == 0) {
			// ischange stays true while older changes remain in the history, so they can still be
			// revoked.
			bill.set("ischange", false);
		}

		// 修改单据状态
		bill.set("billstatus", "B");

		// 更新单据头金额字段
		revokeHeadAmount(bill);


		// 行程信息汇总
		CommonServiceHelper.executeRedundancyField(bill);

	}

	private void revokeHeadAmount(DynamicObject bill) {
		// For example, rows with tripamount 100 and 50 and tripaccappamount 80 and 40 give amount
		// 150 and 120 for approveamount, encashamount and loanamount.
		BigDecimal totalAmount = BigDecimal.ZERO, totalAccAppAmount = BigDecimal.ZERO, accAppAmount = BigDecimal.ZERO,
				tripAmount;
		DynamicObjectCollection entries = bill.getDynamicObjectCollection("tripentry");
		for (int i = 0; i < entries.size(); i++) {
			tripAmount = entries.get(i).getBigDecimal("tripamount");
			totalAmount = totalAmount.add(tripAmount);
			accAppAmount = entries.get(i).getBigDecimal("tripaccappamount");
			// amount totals tripamount; approveamount, encashamount and loanamount total
			// tripaccappamount.
			totalAccAppAmount = totalAccAppAmount.add(accAppAmount);
		}
		bill.set("amount", totalAmount);
		bill.set("approveamount", totalAccAppAmount);
		bill.set("encashamount", totalAccAppAmount);
		bill.set("loanamount", totalAccAppAmount);
	}

	private void compareAndSwapEntities(DynamicObjectCollection currentEntities, List<DynamicObject> historyEntities) {
		// Collectors.toMap throws IllegalStateException if two rows of one change share a
		// srcentryid.
		Map<Long, DynamicObject> historyEntitiesMap = historyEntities.stream()
				.collect(Collectors.toMap(v -> v.getLong("srcentryid"), v -> v));

		List<DynamicObject> removeList = new ArrayList<>(currentEntities.size());

		for (DynamicObject entry : currentEntities) {

			// The cast expects trip entry pks to be Long values, which matches the Long keys taken
			// from srcentryid.
			Long entryId = (Long) entry.getPkValue();
			if (historyEntitiesMap.containsKey(entryId)) {
				// Matched pks are removed from the map, so the rows left afterwards are entries
				// that were deleted during the change.
				swap(entry, historyEntitiesMap.remove(entryId));
			} else {
				// Entries with no history row in this change were added after it, and are dropped.
				removeList.add(entry);
			}

		}

		// The rows are removed after the loop, so the collection is not changed while it is being
		// iterated.
		currentEntities.removeAll(removeList);

		// 为已经删除历史行补充新增历史行
		for (Map.Entry<Long, DynamicObject> entry : historyEntitiesMap.entrySet()) {
			// Each entry deleted during the change is restored as a new row filled from its
			// history row.
			DynamicObject newRow = currentEntities.addNew();
			swap(newRow, entry.getValue());
		}
	}

	private void swap(DynamicObject targetEntry, DynamicObject item) {

		// This is the reverse of the change plugin's copy: the key field is read from the history
		// row and the value field is written on the trip entry.
		Map<String, String> propMap = TripReqChangeUtil.getTriphistoryMappingresult();

		for (Map.Entry<String, String> entry : propMap.entrySet()) {
			String key = entry.getKey();
			if (item.get(key) instanceof DynamicObjectCollection) {
				DynamicObjectCollection curr = targetEntry.getDynamicObjectCollection(entry.getValue());

				// Removing from the end keeps the remaining indexes valid while the collection is
				// cleared.
				for (int index = curr.size() - 1; index >= 0; index--) {
					curr.remove(index);
				}

				for (DynamicObject d : item.getDynamicObjectCollection(key)) {
					// Multi-value rows are rebuilt from each history row's fbasedataid pk, just as
					// the change plugin stored them.
					Long hisBaseDataId = ErCommonUtils.getPk(d.getDynamicObject("fbasedataid"));

					DynamicObject n = curr.addNew();
					n.set("fbasedataid_id", hisBaseDataId);
				}
				continue;
			}
			targetEntry.set(entry.getValue(), item.get(key));
		}
	}

	private static class TripEntryInfoRevokeValidator extends AbstractValidator {
		@Override
		public void validate() {
			ExtendedDataEntity[] dataEntities = this.getDataEntities();
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject billObj = dataEntity.getDataEntity();

				// Any billstatus other than A or D gets an error, which stops the revoke for that
				// bill.
				if (!billObj.getString("billstatus").equals(ErBillStatusEnum.A.name())
						&& !billObj.getString("billstatus").equals(ErBillStatusEnum.D.name())) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString(
							"只有单据状态为“暂存”或“审核不通过”的单据才允许撤销变更。",
							"TripEntryInfoRevokeOP_1", "fi-er-opplugin", new Object[0]));
				}

			}
		}
	}

}
