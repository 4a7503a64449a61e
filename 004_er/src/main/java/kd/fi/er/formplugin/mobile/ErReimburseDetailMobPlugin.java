/*
 * Fills a mobile order-detail card entry from orders passed in by the parent page, and copies an
 * edited overspend note back on save. afterCreateNewData splits the comma-separated ordernum and
 * orderformid parameters in parallel and creates one entry row per order number. It converts the
 * currency parameter to Long, loads each order through the DAO for its type and lets initOrder
 * copy type-specific fields into that row. Control flags are written to the row only when the
 * isControl parameter is present. On btn_save, the form's overdesc value goes to the parent model
 * row given by the index parameter, then the view closes.
 */
package kd.fi.er.formplugin.mobile;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.common.ControlMethodEnum;

import org.apache.commons.lang3.StringUtils;

public class ErReimburseDetailMobPlugin extends AbstractMobFormPlugin{

	@Override
	public void initialize() {
		super.initialize();
		// Registers btn_save so click below receives it.
		this.addClickListeners(new String[]{"btn_save"});
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		
		super.afterCreateNewData(e);
		FormShowParameter showParameter=this.getView().getFormShowParameter();
		Map<String, Object>mapCustomParam = showParameter.getCustomParams();
		String ordernumArr = (String)mapCustomParam.get("ordernum");
		String orderFormIdArr = (String)mapCustomParam.get("orderformid");
		// Without both lists, no rows are created and the entry stays empty.
		if(null==ordernumArr||null==orderFormIdArr){
			return;
		}

		// The lists are matched by position: "A1,B2" with "er_planebill,er_hotelbill" pairs A1
		// with a plane order and B2 with a hotel order, so orderformid needs at least as many
		// items as ordernum.
		String[] ordernums= ordernumArr.split(",");
		String[] orderFormIds = orderFormIdArr.split(",");
		IDataModel model = this.getModel();
		// All rows are created up front so setValue can address row i directly; rows after an
		// early return stay blank.
		model.batchCreateNewEntryRow("orderentry", ordernums.length);
		
		for(int i=0;i<ordernums.length;i++){
			String ordernum = ordernums[i];
			String orderFormId = orderFormIds[i];
			// The currency and overdesc parameters are shared by every row, even though they are
			// read again in each pass.
			Object currencyIdObj =mapCustomParam.get("currencyId");
			String overDesc = mapCustomParam.get("overdesc") == null ? "" : (String)mapCustomParam.get("overdesc");
			// An empty order number or type, or a missing currency, ends the whole loop rather
			// than just this row.
			if(StringUtils.isEmpty(ordernum)||StringUtils.isEmpty(orderFormId)||currencyIdObj==null){
				return;
			}

			Long currencyId = null;
			// Only Long and Integer are accepted: an Integer 1 becomes 1L, while any other type
			// shows its class name in an error and stops processing.
			if(currencyIdObj instanceof Long) {
				currencyId = (Long)currencyIdObj;
			}else if (currencyIdObj instanceof Integer) {
				currencyId = ((Integer)currencyIdObj).longValue();
			}
			else {
				this.getView().showErrorNotification(String.format("%1$s%2$s%3$s",
						ResManager.loadKDString("父页面传递过来的币别(currencyId)数据类型为: ","ErReimburseDetailMobPlugin_0","fi-er-formplugin",new Object[0]),
						currencyIdObj.getClass().getName(),
						ResManager.loadKDString(", 目前没有考虑到此种情况，请联系管理员处理","ErReimburseDetailMobPlugin_1","fi-er-formplugin",new Object[0])));
				return;
			}

			
			// Only these five order types have a DAO looked up; any other type shows an error and
			// the loop moves to the next order.
			if(orderFormId!=null&&Arrays.asList("er_hotelbill","er_planebill","er_vehiclebill","er_trainbill", "er_mealbill").contains(orderFormId)){
				IErDao orderDao = ErDaoFactory.getInstance(orderFormId);
				// The order is looked up by ordernum alone within its type's DAO; when nothing is
				// found the row keeps only its blank defaults.
				DynamicObject order =orderDao.queryOne(new QFilter("ordernum","=",ordernum));
				if(order == null){
					this.getView().showErrorNotification(String.format(
							ResManager.loadKDString("订单类型:%1$s, 订单号:%2$s, 此订单未查询到","ErReimburseDetailMobPlugin_2","fi-er-formplugin",new Object[0]),
							orderFormId,
							ordernum));
				}else{
					// The parent's note is set before initOrder, which reads it back to decide
					// whether the order's own note may be used.
					if (StringUtils.isNotBlank(overDesc)) {
						model.setValue("overdesc", overDesc, i);
					}
					model.setValue("currency",  currencyId, i);

					initOrder(model,order,orderFormId,i ,mapCustomParam);
					// Control flags are written only when the parent passed isControl, since
					// findVehicleStandardOverExpenseItem unboxes that value.
					if (mapCustomParam.get("isControl") != null) {
						findVehicleStandardOverExpenseItem(model,i,mapCustomParam);
					}
				}
			}else{
				this.getView().showErrorNotification(String.format(
						ResManager.loadKDString("您当前选定的订单类型为%s, 目前系统只支持机票订单，酒店订单,用车订单,火车订单","ErReimburseDetailMobPlugin_10","fi-er-formplugin",new Object[0]),
						orderFormId));
			}
		}
	}
	
	/**
	 * Writes orderformid, then the block for the matching order type, then the shared amount,
	 * number and status. A non-empty status is prefixed with the type, so status 3 on a hotel
	 * order is stored as er_hotelbill_3. Plane and hotel rows take the order's own overdesc only
	 * when the row has no note yet and the matching control type parameter (vehicleConType or
	 * tripstandcontype) equals the description-control value.
	 */
	private void initOrder(IDataModel model,DynamicObject orderInfo,String orderformid,int index ,Map<String, Object>mapCustomParam){
		
			model.setValue("orderformid", orderformid, index);
			if(orderInfo!=null) {
				Object  totalamount = orderInfo.get("totalamount");
				String orderNum = orderInfo.getString("orderNum");
				String orderstatus = orderInfo.getString("orderstatus");
				if(StringUtils.isNotEmpty(orderstatus)){
					orderstatus = orderformid+"_"+orderstatus;
				}
				// Reads the note that afterCreateNewData may already have set from the parent
				// parameter.
				String overDescFromParentPage = (String)model.getValue("overdesc", index);
				if("er_planebill".equalsIgnoreCase(orderformid)){
					model.setValue("title", ResManager.loadKDString("机票","ErReimburseDetailMobPlugin_4","fi-er-formplugin",new Object[0]), index);
					Date  takeofftime = orderInfo.getDate("takeofftime");
					Date landingtime = orderInfo.getDate("landingtime");
					String fromcityname = orderInfo.getString("fromcityname");
					String tocityname = orderInfo.getString("tocityname");
					String airlinename = orderInfo.getString("airlinename");
					String flightno = orderInfo.getString("flightno");

					model.setValue("takeofftime", takeofftime, index);
					model.setValue("landingtime", landingtime, index);
					model.setValue("fromcityname", fromcityname, index);
					model.setValue("tocityname", tocityname, index);
					model.setValue("airlinename", airlinename, index);
					model.setValue("flightno", flightno, index);
					//口头管控带出说明
					if (StringUtils.isBlank(overDescFromParentPage)
							&& ControlMethodEnum.DESC_CONTROL.getValue().equalsIgnoreCase(mapCustomParam.get("vehicleConType") + "")) {
						model.setValue("overdesc", orderInfo.get("overdesc"), index);
					}
				}
				if("er_hotelbill".equalsIgnoreCase(orderformid)){
					model.setValue("title", ResManager.loadKDString("酒店","ErReimburseDetailMobPlugin_5","fi-er-formplugin",new Object[0]), index);
					 String hotelname = orderInfo.getString("hotelname");
					 Object roomcount = orderInfo.get("roomcount");
					 Date checkindate = orderInfo.getDate("checkindate");
					 Date checkoutdate = orderInfo.getDate("checkoutdate");
					 String hoteladdress = orderInfo.getString("hoteladdress");

					model.setValue("startdate", checkindate, index);
					model.setValue("enddate", checkoutdate, index);
					model.setValue("hotelname", hotelname, index);
					model.setValue("hoteladdress", hoteladdress, index);
					// The helper's night count is shown followed by a localized unit, so 2 nights
					// displays as "2" plus the suffix; roomcount is formatted the same way.
					Long nightcount = CommonServiceHelper.calcHotelNightDays(checkindate,checkoutdate);
					model.setValue("nightcount",String.format("%1$s%2$s",nightcount,ResManager.loadKDString("晚   /", "ErReimburseDetailMobPlugin_6","fi-er-formplugin",new Object[0])), index);
					model.setValue("roomcount", String.format("%1$s%2$s",roomcount,ResManager.loadKDString("间", "ErReimburseDetailMobPlugin_7","fi-er-formplugin",new Object[0])), index);
					//口头管控带出说明
					if (StringUtils.isBlank(overDescFromParentPage)
							&& ControlMethodEnum.DESC_CONTROL.getValue().equalsIgnoreCase(mapCustomParam.get("tripstandcontype") + "")) {
						model.setValue("overdesc", orderInfo.get("overdesc"), index);
					}
				}
				if("er_vehiclebill".equalsIgnoreCase(orderformid)){
					model.setValue("title", ResManager.loadKDString("用车","ErReimburseDetailMobPlugin_8","fi-er-formplugin",new Object[0]), index);
					model.setValue("departaddress",orderInfo.get("departaddress"),index);
					model.setValue("arriveaddress", orderInfo.get("arriveaddress"), index);
					model.setValue("usetime", orderInfo.get("usetime"), index);
					model.setValue("cityname",orderInfo.get("cityname"),index);

				}

				if("er_trainbill".equalsIgnoreCase(orderformid)){
					model.setValue("title", ResManager.loadKDString("火车","ErReimburseDetailMobPlugin_9","fi-er-formplugin",new Object[0]), index);
					// Train orders reuse the flight fields: depart and arrive addresses fill the
					// city fields, and depart and arrive times fill the takeoff and landing
					// fields.
					model.setValue("fromcityname", orderInfo.get("departaddress"), index);
					model.setValue("tocityname", orderInfo.get("arriveaddress"), index);
					model.setValue("takeofftime", orderInfo.getDate("departtime"), index);
					model.setValue("landingtime", orderInfo.getDate("arrivetime"), index);
					model.setValue("vendorname", orderInfo.get("vendorname"), index);
					model.setValue("trainseat", orderInfo.get("trainseat"), index);

				}
				if("er_mealbill".equalsIgnoreCase(orderformid)){
					// Hides the other order types' panels on this meal order's row only.
					int orderentryCount = getModel().getEntryRowCount("orderentry");
					CardEntry cardEntry = (CardEntry) this.getView().getControl("orderentry");
					if (cardEntry != null) {
						// The row index is checked against the current entry count before any
						// panel visibility is changed.
						if (index < orderentryCount) {
							cardEntry.setChildVisible(false, index, "cardentryflexpanelap", "carcardentry", "traincardentry", "cardentryflexpanelap7");
						}
					}

					model.setValue("title", ResManager.loadKDString("用餐","ErReimburseDetailMobPlugin_11","fi-er-formplugin",new Object[0]), index);
					model.setValue("mealcityname", orderInfo.get("mealcityname"), index);
					model.setValue("shopaddress", orderInfo.get("shopaddress"), index);
					model.setValue("mealtime", orderInfo.getDate("mealtime"), index);
					model.setValue("mealtotalamount", totalamount, index);
				}
				// These three fields are set for every recognised order type after its own block,
				// so a meal row's totalamount also fills mealtotalamount.
				model.setValue("totalamount", totalamount, index);
				model.setValue("orderNum", orderNum, index);
				model.setValue("orderstatus", orderstatus, index);
			}
	}

	/**
	 * 控制信息
	 * @param model
	 * @param index
	 */
	private void findVehicleStandardOverExpenseItem(IDataModel model,int index,Map<String, Object>mapCustomParam) {
		// isControl is unboxed, so it must be non-null; checkCabinIsOver is read from the
		// parameters only when isControl is true and stays false otherwise.
		Boolean isControl = (Boolean) mapCustomParam.get("isControl");
		Boolean checkCabinIsOver = false;
		if(isControl){
			checkCabinIsOver = (Boolean) mapCustomParam.get("checkCabinIsOver");
		}
		model.setValue("iscontrol",isControl,index);
		model.setValue("checkcabinisover",checkCabinIsOver,index);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// 点击按钮的ID.
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		IDataModel model=this.getModel();
		IDataModel pModel=this.getView().getParentView().getModel();
		if (StringUtils.equals(key, "btn_save")) {
			//还原参数
			FormShowParameter showParameter=this.getView().getFormShowParameter();
			Map<String, Object>mapCustomParam = showParameter.getCustomParams();
			// Without an index parameter nothing is copied and the view stays open.
			if(null == mapCustomParam.get("index")){
				return;
			}
			int index = (int)mapCustomParam.get("index");
			String overdesc = (String)model.getValue("overdesc");
			// A null note leaves the parent row unchanged, and the view closes either way.
			if(overdesc != null){
				pModel.setValue("overdesc", overdesc, index);
			}
			this.getView().close();
		}
	}

}
