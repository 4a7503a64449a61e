/*
 * Backs a manual pull tool that fetches orders, settlements or order updates from a trip service
 * for a chosen supplier. afterCreateNewData prefills the supplier number and operation code from
 * the form's custom parameters. Pressing OK reads all form fields and resolves the service from
 * the supplier number. It then dispatches on the selected tab to one syncBy method. Each syncBy
 * method validates its input, splits comma-separated numbers with a limit of ten, and calls
 * syncorder, syncchecking or syncorderupdate once per entry with one reused parameter map. Those
 * helpers add businessType, call the service, and turn any exception into a tip plus a false
 * result that stops the loop.
 */
package kd.fi.er.business.trip.iscadmin;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class TripSyncPullSelPlugin extends AbstractFormPlugin {
	private static final Log logger = LogFactory.getLog(TripSyncPullSelPlugin.class);
	SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd");
    private final static String BTN_OK = "btnok";



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click would never be called for the OK button.
        this.addClickListeners(BTN_OK);
    }
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		// Only non-null number and opcode entries are copied. Other custom params are ignored.
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		if(null != customParams && !customParams.isEmpty()) {
			if(null != customParams.get("number")) {
				model.setValue("number", customParams.get("number"));
			}
			if(null != customParams.get("opcode")) {
				model.setValue("opcode", customParams.get("opcode"));
			}
		}
	}
	@Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        if (key.equals(BTN_OK)) {
           String number = model.getDataEntity(true).getString("number");
           // The supplier number is the key into the standard trip name map. Its value picks the
           // ITripService implementation.
           String service = TripCommonUtil.getStandtripname().get(number);
    	   ITripService tripService = TripServiceFactory.getTripService(service);
           String opcode = model.getDataEntity(true).getString("opcode");
           String type = model.getDataEntity(true).getString("type");
           String type1 = model.getDataEntity(true).getString("type1");
           Date startdate = model.getDataEntity(true).getDate("startdate"); 
           Date enddate = model.getDataEntity(true).getDate("enddate"); 
           String ordernums = model.getDataEntity(true).getString("ordernums"); 
           String reqnums = model.getDataEntity(true).getString("reqnums"); 
           String mealnums = model.getDataEntity(true).getString("mealnums"); 
           String checkingbillnums = model.getDataEntity(true).getString("checkingbillnums"); 
           Tab tab  = (Tab) getControl("tabap");
    	   String tabkey = tab.getCurrentTab();
    	   // Stays false for an unknown tab, so no success message is shown then.
    	   Boolean success = false;
    	   logger.info("商旅集成，工具，页签：{} ，操作：{}",tabkey, opcode);
    	   switch (tabkey) {
    	   				case "datetab":
    	   					success = syncByDate(tripService,opcode,type,startdate,enddate);
    	   					break;
    	   				case "ordernumtab":
    	   					// The order-number tab reads its business type from type1. The other
    	   					// tabs read type.
    	   					success = syncByordernum(tripService, opcode, type1, ordernums);
    	   					break;
    	   				case "reqnumtab":
    	   					success = syncByreq(tripService, type, opcode, reqnums);
    	   					break;
    	   				case "checkingbillnumtab":
    	   					success = syncBycheckingbillnum(tripService, opcode, type, checkingbillnums);
    	   					break;
    	   				case "mealnumtab":
    	   					success = syncByMeal(tripService, type, opcode, mealnums);
    	   					break;
    	   				default:
    	   					break;
    	   	}
    	   // Success means the service calls returned without exception. The message asks the user
    	   // to confirm the final outcome in the sync log.
    	   if(success) {
    		   this.getView().showMessage(ResManager.loadKDString("操作成功，请根据商旅集成日志确认最终结果。", "TripSyncPullSelPlugin_0", "fi-er-business", new Object[0]));
    	   }
    }
	}
	/**
	 * Defaults type to PLANE. The list is rejected when null or longer than ten entries. A
	 * non-null empty string splits into one empty entry and passes both checks. Only orderupdate
	 * and checking do anything, and any other opcode still returns true.
	 */
	private Boolean syncBycheckingbillnum(ITripService tripService, String opcode, String type, String checkingbillnums) {
		if(null == type) {
			type = "PLANE";
		}
		if(null == checkingbillnums) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写批次号。", "TripSyncPullSelPlugin_1", "fi-er-business", new Object[0]));
			return false;
		}
		if(checkingbillnums.split(",").length > 10) {
			this.getView().showTipNotification(ResManager.loadKDString("批次号不允许超过10个。", "TripSyncPullSelPlugin_2", "fi-er-business", new Object[0]));
			return false;
		}
		// The same map is reused across entries. Each pass overwrites checkingbillnum, and
		// businessType put by the helper carries over unchanged.
		Map<String, Object> params = new HashMap(8);
		for(String checkingbillnum : checkingbillnums.split(",")) {
			params.put("checkingbillnum", checkingbillnum);
			switch (opcode) {
	            case "orderupdate":
	            	if(!syncorderupdate(tripService,type,params)) {
	            		return false;
	            	}
	                break;
	            case "checking":
	            	if(!syncchecking(tripService,type,params)) {
	            		return false;
	            	}
	                break;
        		default:
            		break;
			}
		}
		return true;
	}
	/**
	 * Each request number must exist as a bill number in er_tripreqbill before it is synced.
	 * Checking stops at the first missing number, and entries already synced before it are not
	 * undone.
	 */
	private Boolean syncByreq(ITripService tripService, String type, String opcode, String reqnums) {
		if(null == type) {
			type = "PLANE";
		}
		if(null == reqnums) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写出差申请单号。", "TripSyncPullSelPlugin_3", "fi-er-business", new Object[0]));
			return false;
		}
		if(reqnums.split(",").length > 10) {
			this.getView().showTipNotification(ResManager.loadKDString("申请单号不允许超过10个。", "TripSyncPullSelPlugin_4", "fi-er-business", new Object[0]));
			return false;
		}
		Map<String, Object> params = new HashMap(8);
		for(String req : reqnums.split(",")) {
			params.put("reqnum", req);
			QFilter qFilter = new QFilter("billno", "=", req);
			DynamicObject bill = QueryServiceHelper.queryOne("er_tripreqbill", "id", new QFilter[]{qFilter});
			if(null == bill) {
				this.getView().showTipNotification(ResManager.loadKDString(String.format("查询同步单据编号:%s不存在。", req), "TripSyncPullSelPlugin_5", "fi-er-business", new Object[0]));
				return false;
			}
			switch (opcode) {
            	case "order":
            		if(!syncorder(tripService,type,params)) {
            			return false;
            		}
                	break;
            	case "orderupdate":
            		if(!syncorderupdate(tripService, type, params)) {
            			return false;
            		}
                	break;
        		default:
            		break;
			}
		}
		return true;
	}
	/**
	 * Unlike the other tabs, type gets no PLANE default and is passed on as read. Every meal
	 * number is pulled through syncorder whatever the opcode.
	 */
	private Boolean syncByMeal(ITripService tripService, String type, String opcode, String mealNums) {
		if(null == mealNums) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写用餐申请单号。", "TripSyncPullSelPlugin_8", "fi-er-business", new Object[0]));
			return false;
		}
		if(mealNums.split(",").length > 10) {
			this.getView().showTipNotification(ResManager.loadKDString("申请单号不允许超过10个。", "TripSyncPullSelPlugin_4", "fi-er-business", new Object[0]));
			return false;
		}
		Map<String, Object> params = new HashMap(8);
		for(String meal : mealNums.split(",")) {
			params.put("mealNum", meal);
			QFilter qFilter = new QFilter("billno", "=", meal);
			// Checks existence against er_mealapplication_bill, so an unknown meal number stops
			// the loop with a tip.
			DynamicObject bill = QueryServiceHelper.queryOne("er_mealapplication_bill", "id", new QFilter[]{qFilter});
			if(null == bill) {
				this.getView().showTipNotification(ResManager.loadKDString(String.format("查询同步单据编号:%s不存在。", meal), "TripSyncPullSelPlugin_5", "fi-er-business", new Object[0]));
				return false;
			}
			if(!syncorder(tripService,type,params)) {
    			return false;
    		}
		}
		return true;
	}
	/**
	 * Supports all three opcodes per order number. For example, "A,B" with checking calls
	 * synSettlementsFromTrip twice, first with ordernum A and then with B.
	 */
	private Boolean syncByordernum(ITripService tripService,String opcode, String type, String ordernums) {
		if(null == type) {
			type = "PLANE";
		}
		if(null == ordernums) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写订单号。", "TripSyncPullSelPlugin_6", "fi-er-business", new Object[0]));
			return false;
		}
		if(ordernums.split(",").length > 10) {
			this.getView().showTipNotification(ResManager.loadKDString("订单号不允许超过10个。", "TripSyncPullSelPlugin_7", "fi-er-business", new Object[0]));
			return false;
		}
		Map<String, Object> params = new HashMap(8);
		for(String ordernum : ordernums.split(",")) {
			params.put("ordernum", ordernum);
			switch (opcode) {
            	case "order":
            		if(!syncorder(tripService,type,params)) {
            			return false;
            		}
                	break;
            	case "checking":
            		if(!syncchecking(tripService,type,params)) {
            			return false;
            		}
                	break;
            	case "orderupdate":
            		if(!syncorderupdate(tripService, type, params)) {
            			return false;
            		}
                	break;
        		default:
            		break;
			}
		}
		return true;
	}
	/**
	 * The error tip embeds the full request parameters as JSON together with the exception
	 * message. Returning false makes the calling loop stop at this entry.
	 */
	private Boolean syncorderupdate(ITripService tripService, String type, Map<String, Object> params) {
		try {
			params.put("businessType", type);
			logger.info("商旅集成，工具，请求参数：{}",JSON.toJSONString(params));
			tripService.getOrderUpdateFromTripSettel(params);
		} catch (Exception e) {
			logger.info("商旅集成，获取t+2异常：{}",e.getMessage());
			this.getView().showTipNotification(ResManager.loadKDString(String.format("获取t+2异常: %1$s %2$s",JSON.toJSONString(params),e.getMessage()), "TripSyncPullSelPlugin_12", "fi-er-business", new Object[0]));
			return false;
		}
		return true;
	}
	/**
	 * Same shape as syncorderupdate, but it calls synSettlementsFromTrip and uses its own log text
	 * and message key.
	 */
	private Boolean syncchecking(ITripService tripService, String type, Map<String, Object> params) {
		try {
			params.put("businessType", type);
			logger.info("商旅集成，工具，请求参数：{}",JSON.toJSONString(params));
			tripService.synSettlementsFromTrip(params);
		} catch (Exception e) {
			logger.info("商旅集成，获取结算单异常：{}",e.getMessage());
			this.getView().showTipNotification(ResManager.loadKDString(String.format("获取结算单异常: %1$s %2$s",JSON.toJSONString(params),e.getMessage()), "TripSyncPullSelPlugin_13", "fi-er-business", new Object[0]));
			return false;
		}
		return true;
	}
	/**
	 * Shared by the date, order-number, request and meal tabs. params already holds whichever
	 * number key the caller set.
	 */
	private Boolean syncorder(ITripService tripService, String type, Map<String, Object> params) {
		try {
			params.put("businessType", type);
			logger.info("商旅集成，工具，请求参数：{}",JSON.toJSONString(params));
			tripService.synOrderFromTrip(params);
		} catch (Exception e) {
			logger.info("商旅集成，获取订单异常：{}",e.getMessage());
			this.getView().showTipNotification(ResManager.loadKDString(String.format("获取订单: %1$s %2$s",JSON.toJSONString(params),e.getMessage()), "TripSyncPullSelPlugin_14", "fi-er-business", new Object[0]));
			return false;
		}
		return true;
	}
	/**
	 * Makes a single service call for the whole date range instead of looping. Both dates are
	 * required, and no check is made that the start date precedes the end date.
	 */
	private Boolean syncByDate(ITripService tripService,String opcode, String type, Date startdate,Date enddate) {
		if(null == startdate ||  null == enddate) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择日期范围。", "TripSyncPullSelPlugin_11", "fi-er-business", new Object[0]));
			return false;
		}
		Map<String, Object> params = new HashMap<>(8);
		params.put("beginDate", startdate);
		params.put("endDate", enddate);
		if(null == type) {
			type = "PLANE";
		}
		// type holds the code from getCType, while businessType holds the raw name. For example,
		// HOTEL gives type "4" and businessType HOTEL.
		params.put("type", getCType(type));
		params.put("businessType", type);
		switch (opcode) {
            case "order":
            	if(!syncorder(tripService,type,params)) {
            		return false;
            	}
                break;
            case "checking":
            	if(!syncchecking(tripService,type,params)) {
            		return false;
            	}
                break;
            case "orderupdate":
            	if(!syncorderupdate(tripService, type, params)) {
            		return false;
            	}
                break;
        	default:
            	break;
		}
		return true;
	}
	/**
	 * Maps the business type name to the code sent as the type parameter. Any name not listed,
	 * such as an unexpected value, yields "1".
	 */
	private String getCType(String type) {
		switch (type) {
			case "PLANE":
				return "2";
			case "HOTEL":
				return "4";
			case "CAR":
				return "6";
			case "TRAIN":
				return "3";
			default:
				return "1";
		}
		
	}
}
