/*
 * Mobile card list of vehicle types offered by one supplier, and the routing of a tapped type to a
 * booking path. Before binding, showData fills entryentity from enabled vehicle settings whose
 * server equals the supplier number passed as the custom parameter number. A row click reads the
 * row's car type: travel cars and daily or half-day cars go through openReqTripList with bills
 * from TripReqSelectPlugin or DailyVehicleSelectPlugin, while general cars open the supplier URL
 * at once. Forms opened with needCallBack report back through closedCallBack, which forwards a Map
 * result to the parent and closes this view.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.CarTypeEnum;
import kd.fi.er.common.ShowPageUtils;

public class TripCartypeSelectPlugin extends AbstractMobBillPlugIn implements RowClickEventListener {


	private static Log logger = LogFactory.getLog(TripCartypeSelectPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		CardEntry entry = (CardEntry) this.getControl("entryentity");
		entry.addRowClickListener(this);
	}



	@Override
	public void beforeBindData(EventObject e) {
		showData();
	}


	private void showData() {

		FormShowParameter parameter = this.getView().getFormShowParameter();
		String number = (String) parameter.getCustomParams().get("number");

		IDataModel model = this.getModel();
		//删除分录，防止重复添加数据
		model.deleteEntryData("entryentity");

		QFilter qA = new QFilter("enable", "=", "1");
		QFilter qB = new QFilter("server", "=", number);

		Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
				"er_trip_vehicle_setting",
				"number,name,vehicletype", new QFilter[]{qA, qB});

		if (null != objectDynamicObjectMap) {
			int i = 0;
			for (DynamicObject vehicleSetting : objectDynamicObjectMap.values()) {
				// Each setting appends one row, and i tracks its index from 0; for three settings
				// rows 0, 1 and 2 are filled.
				model.batchCreateNewEntryRow("entryentity", 1);
				// Field names cross over: the setting's vehicletype goes into cartype, which
				// entryRowClick branches on, and its number goes into vehicletype.
				model.setValue("vehicletypename", vehicleSetting.getString("name"), i);
				model.setValue("cartype", vehicleSetting.getString("vehicletype"), i);  //用车类型
				model.setValue("vehicletype", vehicleSetting.getString("number"), i);   //车型代码
				model.setValue("number", number, i);   //供应商
				i++;
			}
		}
	}


	@Override
	public void entryRowClick(RowClickEvent evt) {

		IDataModel model = ((CardEntry) evt.getSource()).getModel();

		FormShowParameter parameter = this.getView().getFormShowParameter();
		String key = (String) parameter.getCustomParams().get("key");
		String number = (String) parameter.getCustomParams().get("number");
		String cartype = (String) model.getValue("cartype");
		String vehicletype = (String) model.getValue("vehicletype");

		Map<String, Object> paramMap = new HashMap<>();
		// Every form opened from here is modal and receives the caller's key through customParam.
		paramMap.put("showType", ShowType.Modal);

		Map<String, Object> customParam = new HashMap<String, Object>();
		customParam.put("key", key);
		paramMap.put("customParam", customParam);

		//用车类型：公务车
		if (cartype.equals(CarTypeEnum.TRAVEL.getCode())) {
			List<Map<String, Object>> bills = TripReqSelectPlugin.getData(number, true);
			openReqTripList(paramMap, customParam, bills, number, cartype);
		}
		//用车类型：日租车  半日租车
		if (cartype.equals(CarTypeEnum.DAILY.getCode()) || cartype.equals(CarTypeEnum.HOVERTIME.getCode())) {
			List<Map<String, Object>> bills = DailyVehicleSelectPlugin.getData(cartype,number);
			openReqTripList(paramMap, customParam, bills, number, cartype);
		}
		//用车类型：通用车
		if (cartype.equals(CarTypeEnum.OVERTIME.getCode())) {
			Map<String, Object> travelnoCustomParam = new HashMap<>();
			travelnoCustomParam.put("isPC", false);
			// The employee number comes from the user record of the request's current user id.
			travelnoCustomParam.put("employeeNumber", UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
			// Supplier number to URL prefix: ZHONGXING gives bee, XIECHENG gives corp, and any
			// other supplier uses its own number.
			if(Supplier.ZHONGXING.name().equals(number)){
				TripCommonUtil.openURL("bee", "car", travelnoCustomParam,this.getView());
				return;
			}else if(Supplier.XIECHENG.name().equals(number)){
				TripCommonUtil.openURL("corp", "car", travelnoCustomParam,this.getView());
				return;
			}
			else{
				TripCommonUtil.openURL(number, "car", travelnoCustomParam,this.getView());
				return;
			}
		}

	}

	private void openReqTripList(Map<String, Object> paramMap, Map<String, Object> customParam,
								 List<Map<String, Object>> bills, String number, String cartype) {
		// Routing by bill count: CHAILVYIHAO with exactly one bill opens the URL directly,
		// CHAILVYIHAO with two bills or any other supplier with one or more bills opens a
		// selection form, and a null or empty list opens a create form.
		if (bills != null && !bills.isEmpty() && (bills.size() > 1 || !(number.equals(Supplier.CHAILVYIHAO.name())))) {
			paramMap.put("needCallBack", true);
			if (CarTypeEnum.TRAVEL.getCode().equals(cartype)) {
				paramMap.put("formId", "er_tripreq_sel");
			} else if (CarTypeEnum.DAILY.getCode().equals(cartype) || CarTypeEnum.HOVERTIME.getCode().equals(cartype)) {
				paramMap.put("formId", "er_dailyvehicle_sel");
			}
			customParam.put("bills", bills);
			ShowPageUtils.showMobileForm(paramMap, this);
		} else {
			if (bills != null && bills.size() == 1 && number.equals(Supplier.CHAILVYIHAO.name())) {
				Map<String, Object> paraMap = new HashMap<>();
				if (CarTypeEnum.TRAVEL.getCode().equals(cartype)) {
					// The single bill's id is parsed from its string form to fetch the business
					// section details.
					paraMap = TripCommonUtil.getBusinessSectionInfo(Long.parseLong(bills.get(0).get("id").toString()));
				} else if (CarTypeEnum.DAILY.getCode().equals(cartype) || CarTypeEnum.HOVERTIME.getCode().equals(cartype)) {
					paraMap = TripCommonUtil.getBusinessSectionInfoByDaily(Long.parseLong(bills.get(0).get("id").toString()));
				}
				Map<String, Object> travelnoCustomParam = new HashMap<String, Object>();
				travelnoCustomParam.put("isPC", false);
				travelnoCustomParam.put("employeeNumber", UserServiceHelper
						.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
				// Section details are added last, so any key they share with isPC or
				// employeeNumber overrides it.
				travelnoCustomParam.putAll(paraMap);
				TripCommonUtil.openURL(number, "car", travelnoCustomParam,this.getView());
			} else {
				if (bills == null || bills.isEmpty()) {
					paramMap.put("needCallBack", true);
					if (CarTypeEnum.TRAVEL.getCode().equals(cartype)) {
						paramMap.put("formId", "er_tripreq_create");
					}
					if (CarTypeEnum.DAILY.getCode().equals(cartype) || CarTypeEnum.HOVERTIME.getCode().equals(cartype)) {
						paramMap.put("formId", "er_dailyvehicle_create");
					}
					ShowPageUtils.showMobileForm(paramMap, this);
				}
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		// A null or non-Map result is ignored and this view stays open.
		if(closedCallBackEvent.getReturnData() == null || !(closedCallBackEvent.getReturnData() instanceof  Map)) {
			return;
		}

		Map ret = (Map) closedCallBackEvent.getReturnData();
		// The result is passed on unchanged to this view's parent.
		this.getView().returnDataToParent(ret);
		this.getView().close();
	}

}
