/*
 * Save step of a trip change on a travel request bill. The fields to load are listed first, and a
 * validator rejects bills that are loan bills, bills whose billstatus is not E, and bills already
 * reimbursed. After the transaction ends, each bill is flagged ischange and each of its current
 * tripentry rows is copied into a new tripchangehistoryentry row. The bills are then saved again.
 * The field pairs from TripReqChangeUtil.getTriphistoryMappingresult (history field as key, trip
 * entry field as value) drive the copy here and the restore in TripEntryInfoRevokeOP.
 */
package kd.fi.er.opplugin.trip.change;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripReqChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ErBillStatusEnum;

/**
 * 行程信息变更 - 保存
 *
 */
public class TripEntryInfoChangeOP extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

		// The validator reads isloan, billstatus and reimbursetime, and the snapshot writes the
		// history fields, so all of them must be loaded for the operation.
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

		Map<String, String> historyMapResult = TripReqChangeUtil.getTriphistoryMappingresult();
		for (Map.Entry<String, String> entry : historyMapResult.entrySet()) {
			// Both sides of each mapping pair are loaded, because the snapshot reads the value
			// field from the trip entry and writes the key field on the history row.
			fieldKeys.add(entry.getKey());
			fieldKeys.add(entry.getValue());
		}

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

		// 行程变更前校验
		addTripEntryChangeValidator(e);

	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {

		DynamicObject[] bills = e.getDataEntities();
		if (bills.length > 0) {
			billsEntryChange(bills);
			// ischange and the new history rows are set after the operation's own save, so they
			// are written only by this explicit save.
			SaveServiceHelper.save(bills);
		}

	}

	/**
	 * 单据行程变更
	 *
	 * @param bills
	 */
	protected void billsEntryChange(DynamicObject[] bills) {
		for (DynamicObject bill : bills) {
			bill.set("ischange", Boolean.TRUE);
			addTripEntryHistory(bill);
		}
	}

	/**
	 * 行程变更前记录原始数据
	 *
	 * @param bill
	 */
	protected void addTripEntryHistory(DynamicObject bill) {
		DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
		DynamicObjectCollection historyColl = bill.getDynamicObjectCollection("tripchangehistoryentry");
		// One Date is created per bill and shared by all of its history rows. The revoke plugin
		// finds the latest change by grouping rows with an equal changetime, so splitting this
		// timestamp would split one change across several revokes.
		Date changeDate = new Date();
		for (int i = 0; i < tripColl.size(); i++) {
			DynamicObject oldTripEntry = tripColl.get(i);
			DynamicObject newHistory = historyColl.addNew();
			// The history row keeps the trip entry's pk, and the revoke plugin matches rows back
			// to trip entries by this srcentryid.
			newHistory.set("srcentryid", oldTripEntry.getPkValue());

			String srcData = SerializationUtils.toJsonString(oldTripEntry);
			// A 250-character JSON is shown as its first 100 characters plus "..." (103 characters
			// in all), while srcentrydata_tag keeps the full text.
			newHistory.set("srcentrydata", srcData.length() > 100 ? srcData.substring(0, 100) + "..." : srcData);
			newHistory.set("srcentrydata_tag", srcData);

			newHistory.set("changetime", changeDate);
			newHistory.set("changer_id", CommonServiceHelper.getCurrentUserID());

			Map<String, String> mappingresult = TripReqChangeUtil.getTriphistoryMappingresult();
			for (Map.Entry<String, String> mappingEntry : mappingresult.entrySet()) {
				// Multi-value fields come back as collections, so they are rebuilt row by row from
				// each fbasedataid pk rather than assigned. The continue skips the plain copy
				// below.
				if (oldTripEntry.get(mappingEntry.getValue()) instanceof DynamicObjectCollection) {
					DynamicObjectCollection histroryCollection = newHistory.getDynamicObjectCollection(mappingEntry.getKey());
					for (DynamicObject d : oldTripEntry.getDynamicObjectCollection(mappingEntry.getValue())) {
						DynamicObject n = histroryCollection.addNew();
						n.set("fbasedataid_id", ErCommonUtils.getPk(d.getDynamicObject("fbasedataid")));
					}
					continue;
				}
				// Other mapped fields are copied as the same value object, with no conversion.
				newHistory.set(mappingEntry.getKey(), oldTripEntry.get(mappingEntry.getValue()));
			}
		}
	}

	/**
	 * 差旅计划 行程变更前校验
	 *
	 * @param e
	 */
	protected void addTripEntryChangeValidator(AddValidatorsEventArgs e) {

		e.addValidator(new TripEntryInfoChangeValiator());
	}

	/**
	 * Returns a new instance of the same validator, so callers outside this plugin can run the
	 * change checks.
	 */
	public AbstractValidator getTripEntryInfoChangeValiator() {
		return new TripEntryInfoChangeValiator();
	}

	private static class TripEntryInfoChangeValiator extends AbstractValidator {

		@Override
		public void validate() {
			ExtendedDataEntity[] dataEntities = this.getDataEntities();
			// The checks form an if/else chain, so each bill gets at most one error: isloan is
			// tested first, then billstatus, then reimbursetime.
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject billObj = dataEntity.getDataEntity();

				// 该行程计划审批单是借款单，则不允许变更
				if (billObj.getBoolean("isloan")) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("出差借款单不能变更。",
							"TripEntryInfoChangeOP_0", "fi-er-opplugin", new Object[0]));
				} else if (!billObj.getString("billstatus").equals(ErBillStatusEnum.E.name())) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("只有审核通过的出差申请单才能变更。",
							"TripEntryInfoChangeOP_1", "fi-er-opplugin", new Object[0]));
					// 该行程计划审批单是已经报销，则不允许变更。
				} else if (billObj.getInt("reimbursetime") > 0) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("出差申请单已经报销，不能变更。",
							"TripEntryInfoChangeOP_2", "fi-er-opplugin", new Object[0]));
				}
			}
		}
	}
}
