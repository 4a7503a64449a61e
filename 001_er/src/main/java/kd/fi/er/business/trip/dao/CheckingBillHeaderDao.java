/*
 * Builds or updates the settlement header record for one CheckingBillHeaderModel inside the shared
 * CheckingBillExistDataModel, where records are cached by bill number. setExistDataModel must run
 * before generateData. generateData finds or creates the record and skips bills whose stored
 * status is "2" or "3" unless the confirmed_data_modified setting is on. It then copies the
 * model's fields onto the record and sets a few header fields by hand. The backing IErDao is
 * created once, from the entity name on the model class's KDTripEntity annotation, and reused for
 * later calls.
 */
package kd.fi.er.business.trip.dao;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.CheckingBillExistDataModel;
import kd.fi.er.business.trip.model.CheckingBillHeaderModel;
import kd.fi.er.business.trip.model.ExistDataModel;
import kd.fi.er.business.trip.model.IDataModel;
import kd.fi.er.business.trip.util.TripFieldSetValueUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

/**
 * 商旅集成结算单表单Dao类
 */
public class CheckingBillHeaderDao implements IDataHandleDao{
	private static final Log logger = LogFactory.getLog(CheckingBillHeaderDao.class);
	
	/**
	 * Set by setExistDataModel; holds the record maps shared with other handlers, and generateData
	 * both reads from it and adds to it.
	 */
	private CheckingBillExistDataModel existData;
	
	private IErDao checingHeaderDao;
	
	@Override
	public void generateData(IDataModel dataModel) throws TripException {
		CheckingBillHeaderModel headerModel = (CheckingBillHeaderModel) dataModel;
		Class<?> checkingModelClass = headerModel.getClass();
		KDTripEntity entityName = checkingModelClass.getAnnotation(KDTripEntity.class);
		// Created lazily so the factory lookup happens once per instance; it is only needed to
		// make empty records for new bill numbers.
		if(checingHeaderDao == null) {
			checingHeaderDao = ErDaoFactory.getInstance(entityName.name());
		}
		DynamicObject checkingDynamic = existData.checkingbill.get(headerModel.getBillNo());
		Date now = new Date();
		String userId = RequestContext.get().getUserId();
		String billstatusname = null;
		String settlemain = headerModel.getSettlemain();
		if(checkingDynamic == null) {
			checkingDynamic = checingHeaderDao.getEmptyDynamicObject();
			checkingDynamic.set("creator", userId);
			checkingDynamic.set("createtime", now);
			// Registered before the status check and field copy; because the same object is put in
			// the map, the field changes made later in this call show up there too.
			existData.checkingbill.put(headerModel.getBillNo(), checkingDynamic);
		}else {
			//保留原结算单状态，字段赋值后再恢复
			billstatusname = checkingDynamic.getString("billstatusname");
		}

		//已审核或已确认的结算单不再重新接收，除非参数允许确认后变更
		Boolean confirmed_data_modified = TripSyncConfigUtil.getBoolean("confirmed_data_modified");

		if (!confirmed_data_modified && ("2".equalsIgnoreCase(checkingDynamic.getString("billstatusname"))
				|| "3".equalsIgnoreCase(checkingDynamic.getString("billstatusname")))) {
			logger.info("商旅集成,结算单保存,已审核或已确认的月结账单,不再重新接收,月结账单编号:" + checkingDynamic.getString("billnum"));
			return;
		}

		checkingDynamic.set("modifier", userId);
		checkingDynamic.set("modifytime", now);
		TripFieldSetValueUtil.getInstance().HandleAllClassField(checkingDynamic, headerModel, checkingModelClass);
		if(null != billstatusname)
			checkingDynamic.set("billstatusname", billstatusname);

		// Operation type defaults to C when the model carries none.
		checkingDynamic.set("operationtype", null ==headerModel.getOperationType() ? AbstractOrderModel.OperationType.C.getKey() : headerModel.getOperationType().getKey());
		checkingDynamic.set("billnum", headerModel.getBillNo());
        checkingDynamic.set("settlemain", settlemain);
		if(existData.getReqbillMapping() != null && existData.getReqbillMapping().size() > 0) {
			DynamicObject request = existData.getReqbillMapping().values().toArray(new DynamicObject[0])[0];
			checkingDynamic.set("currency", request.get("currency"));
		}
	}
	@Override
	public void setExistDataModel(ExistDataModel existModel) {
		this.existData = (CheckingBillExistDataModel) existModel;
	}

}
