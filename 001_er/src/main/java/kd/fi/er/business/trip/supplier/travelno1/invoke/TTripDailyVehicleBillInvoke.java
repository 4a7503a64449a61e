/*
 * Turns a daily vehicle application bill into the supplier's JSON request, posts it and maps the
 * reply to a short result code. convert returns either a full push body or null. batPushProcess
 * posts that value to an endpoint chosen by the syncStatus parameter. Both methods write to the
 * shared tripSyncLogParam entry. The push body holds one data object containing the apply, voyage
 * and staff lists, the handover and submitting staff, the vehicle type looked up from settings,
 * and the settlement organisation and cost centre chosen by setReqBillSettleOrg.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.model.DailyVehicleBillModel;
import kd.fi.er.business.trip.service.function.AbstractDailyVehicleBillInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 商旅集成,差旅壹号用车申请单同步
 * */

public class TTripDailyVehicleBillInvoke extends AbstractDailyVehicleBillInvoke<JSONObject> {

	public  TTripDailyVehicleBillInvoke(Object pk) {
		super(pk);
	}
  public TTripDailyVehicleBillInvoke(){}

	@Override
	protected String supplier() {
		return kd.fi.er.business.trip.supplier.Supplier.CHAILVYIHAO.name();
	}
    private static final Log logger = LogFactory.getLog(TTripDailyVehicleBillInvoke.class);
    /*
     * 申请单同步状态有:推送单据 关闭单据 启用单据 撤销单据
     */
    @Override
	protected JSONObject convert(Object value) {
    	//pk不为null表示直接推送单据实例,否则是批量推送
    	if(null != pk) {
    		logger.info("商旅集成,差旅壹号用车申请单,单据billid为:"+pk);
    		return convertPushBill(value);
    	}else {
    		// In batch mode only syncStatus "1" yields a body. Every other status returns null,
    		// which batPushProcess treats as nothing to send.
    		String syncStatus = (String)this.getParams().get("syncStatus");
			logger.info("商旅集成,差旅壹号用车申请单,同步的状态有:1_推送单据,2_关闭单据,3_启用单据,4_撤销单据,当前状态为:"+syncStatus);
            switch (syncStatus) {
				case "1":
		    		return convertPushBill(value);
		    	default:return null;
			}
    	}
    }
	
	/**
	 * Throws KDBizException when no login token can be obtained. Every other part of the body
	 * comes from the bill, the vehicle settings or the supplier configuration.
	 */
	protected JSONObject convertPushBill(Object info) {
		DailyVehicleBillModel reqbill = (DailyVehicleBillModel) info;
		logger.info("商旅集成,差旅壹号用车申请单,推送转换:"+reqbill.getBillNo());
		JSONObject bodyDataJson = new JSONObject();
		JSONArray dataArray=new JSONArray();
		JSONArray applyList=new JSONArray();	
		JSONArray voyageList=new JSONArray();
		JSONArray staffList=new JSONArray();
		JSONObject dataObject=new JSONObject();
		JSONObject applyObject=new JSONObject();
		JSONObject handoverStaff=new JSONObject();
		JSONObject submitStaff=new JSONObject();
		JSONObject voyageObject=new JSONObject();
		// The single voyage uses the bill's vehicle city as both start and end. Both dates are
		// formatted by date2TimeStamp with the pattern yyyy-MM-dd.
		voyageObject.put("beginDate", TripCommonUtil.date2TimeStamp(reqbill.getStartdate(), "yyyy-MM-dd")); 	//行程开始日期
	    voyageObject.put("endDate",TripCommonUtil.date2TimeStamp(reqbill.getEnddate(), "yyyy-MM-dd")); 	//行程结束日期
	    voyageObject.put("fromCity",reqbill.getVehiclecityName());		//出发城市
	    voyageObject.put("toCity",reqbill.getVehiclecityName());		//到达城市
	    voyageObject.put("travelNo",1);		//行程数量
	    voyageObject.put("travelType",2);		//行程依据
	    voyageObject.put("travelTypeName",ResManager.loadKDString("汽车","TTripDailyVehicleBillInvoke_0","fi-er-business"));		//行程依据名称
	    voyageObject.put("voyageType",1);		//是否往返
	    voyageObject.put("voyageTypeName",ResManager.loadKDString("往返","TTripDailyVehicleBillInvoke_1","fi-er-business"));		//是否往返名称
	    voyageList.add(voyageObject);
	    JSONObject staffObject1=new JSONObject();
	    staffObject1.put("staffName", reqbill.getApplyEmpName());
	    staffObject1.put("empID", reqbill.getApplyEmpNum());
	    staffList.add(staffObject1);
	    // The applicant is always listed. The creator is added as a second staff entry only when
	    // the employee numbers differ: applicant E01 with creator E02 gives two entries, and a
	    // bill the applicant created gives one.
	    if(!reqbill.getCreatEmpNum().equals(reqbill.getApplyEmpNum())) {
	    	JSONObject staffObject2=new JSONObject();
	    	staffObject2.put("staffName", reqbill.getCreatEmpName());
	    	staffObject2.put("empID", reqbill.getCreatEmpNum());
	    	staffList.add(staffObject2);
	    }
	    applyObject.put("staffList", staffList);
	    applyObject.put("voyageList", voyageList);	    
	    applyList.add(applyObject);
	    
		//用车权交接人
	    handoverStaff.put("staffName", reqbill.getAduitEmpName());
	    handoverStaff.put("empID", reqbill.getAduitEmpNum());
		//用车申请人
	    submitStaff.put("staffName", reqbill.getCreatEmpName());
	    submitStaff.put("empID", reqbill.getCreatEmpNum());
	    
	    // The bill number becomes applyId, and the bill description fills both applyPurpose and
	    // applyReason.
	    dataObject.put("applyId", reqbill.getBillNo());	    
	    dataObject.put("applyList", applyList);
	    dataObject.put("applyPassState", 0);
	    dataObject.put("applyPurpose", reqbill.getDesc());
	    dataObject.put("applyReason", reqbill.getDesc());
	    dataObject.put("businessType", 2);
	    // Looks for the enabled vehicle setting of this supplier, for daily vehicle bills,
	    // matching the bill's vehicle type. When no setting matches, travelTypeCode and
	    // travelTypeName are left out of the request.
	    QFilter enableFilter = new QFilter("enable", "=", "1");
	    QFilter sourceFilter = new QFilter("applysource", "=", "er_dailyvehiclebill");
	    QFilter vehicleTypeFilter=new QFilter("vehicletype","=",reqbill.getVehicletype());
	    QFilter serverFilter=new QFilter("server","=",Supplier.CHAILVYIHAO.name());
	    DynamicObject dynamicObject=
	    		BusinessDataServiceHelper.loadSingleFromCache("er_trip_vehicle_setting",
	    				"number,name,vehicletype",  new QFilter[] {enableFilter,sourceFilter,vehicleTypeFilter,serverFilter});
	    if(null != dynamicObject){
	    	dataObject.put("travelTypeCode",dynamicObject.getString("number"));//用车依据编码
	    	dataObject.put("travelTypeName",dynamicObject.getString("name"));//用车依据名称
	    }
	    dataObject.put("applicationUseMaxCounts", reqbill.getVehiclenumber());
	    dataObject.put("applicationUseCount", 0);
	    dataObject.put("applyState", 1);
        // Adds settlementEntityCode, settlementEntityName, costCenterNo and costCenterName. Adds
        // nothing when the supplier has no configuration.
        setReqBillSettleOrg(reqbill, dataObject);
	    dataObject.put("costCenterType",1);
	    dataObject.put("handoverStaff", handoverStaff);
	    dataObject.put("submitStaff", submitStaff);
	    
	   
	    dataArray.add(dataObject);
	    
	  //获取access_token
	    try {
	      // If the token cannot be obtained, the log entry is pointed at the token URL and marked
	      // B. A new KDBizException carrying the cause's text is then thrown, so no body is
	      // returned.
	      String token=TravelNoOneSync.getLoginToken();
	      bodyDataJson.put("access_token",token);
	    }catch (KDBizException e) {
	    	tripSyncLogParam.setRequesturl(TripCommonUtil.getTravelNoOneApiUrl("tokenurlkey"));
		tripSyncLogParam.setStatus("B");
		throw new KDBizException(
				new ErrorCode("doPost", String.format("%1$s%2$s",ResManager.loadKDString("执行请求过程中出现异常。","TTripDailyVehicleBillInvoke_3","fi-er-business"),e)));
		}
    
	   
	    bodyDataJson.put("data", dataArray);

		// requestid is the current time as a 17-digit string in the pattern yyyyMMddHHmmssSSS,
		// down to milliseconds.
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String datestr = dataFormat.format(new Date());
	    bodyDataJson.put("requestid", datestr);
	    bodyDataJson.put("version", "0.0.1");
		return bodyDataJson;
	}

	/**
	 * Two settings drive this. syncreqbillsettleorg chooses whose organisation is billed, and
	 * ttrip_issyncorg_num chooses whether numbers or ids are sent as the codes.
	 */
	private void setReqBillSettleOrg(DailyVehicleBillModel reqbill, JSONObject dataObject) {
        Map<String, String> tripInfoDynamic = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());
        if (tripInfoDynamic != null && tripInfoDynamic.size() > 0) {
        	String companyName;
        	String companyNum;
        	String depName;
        	String depNum;
            String param = tripInfoDynamic.get("syncreqbillsettleorg");
            // 结算至为空或0时取费用承担公司和部门，否则取申请人所在公司和部门
            boolean flag = param == null || StringUtils.isBlank(param) || "0".equalsIgnoreCase(param);
            boolean isTtrpReqSyncId = TripSyncConfigUtil.getBoolean("ttrip_issyncorg_num");
            // Example: with syncreqbillsettleorg "1" and number mode on, settlementEntityCode is
            // the applicant's company number and costCenterNo the applicant's department number.
            // With "0" or a blank value, the cost company and cost department numbers are used
            // instead.
            if(isTtrpReqSyncId) {
                if (flag) {
                    companyName = reqbill.getCostCompany();
                    companyNum = reqbill.getCostCompanyNum();
                    depName = reqbill.getCostdept();
                    depNum = reqbill.getCostdeptNum();
                } else {
                    companyName = reqbill.getCompany();
                    companyNum = reqbill.getCompanyNum();
                    depName = reqbill.getDept();
                    depNum = reqbill.getDeptNum();
                }
                dataObject.put("settlementEntityCode", companyNum);
                dataObject.put("costCenterNo", depNum);
            } else {
                Long companyId;
                Long depId;
                if (flag) {
                    companyName = reqbill.getCostCompany();
                    companyId = reqbill.getCostCompanyId();
                    depName = reqbill.getCostdept();
                    depId = reqbill.getCostdeptId();
                } else {
                    companyName = reqbill.getCompany();
                    companyId = reqbill.getCompanyId();
                    depName = reqbill.getDept();
                    depId = reqbill.getDeptId();
                }
                // Id mode puts the Long ids themselves into the JSON, so these codes are written
                // as numbers rather than strings.
                dataObject.put("settlementEntityCode", companyId);
                dataObject.put("costCenterNo", depId);
            }

            // Names are set the same way in both modes, from whichever side the flag chose.
            dataObject.put("settlementEntityName", companyName);
            dataObject.put("costCenterName", depName);
        }
    }

	@Override
	protected String batPushProcess(Object value) {
		// A null value, which convert returns in batch mode for statuses other than "1", ends the
		// call before any request is sent or log field is written.
		if(value == null){
			return null;
		}
		JSONObject dataJson = (JSONObject) value;
		// DisableCircularReferenceDetect makes fastjson write an object in full every time it
		// appears, instead of as a $ref reference.
		String jsonStr = JSON.toJSONString(dataJson, SerializerFeature.DisableCircularReferenceDetect);
		String url = "";
		String syncStatus = (String) this.getParams().get("syncStatus");
		// Status "1" posts to addCarApproval and status "2" to updateApprovalStatus. Any other
		// status leaves url empty.
		switch (syncStatus) {
		
			case "1":
				url = TripCommonUtil.getTravelNoOneApiUrl("addCarApproval");
				break;
			case "2":
				url = TripCommonUtil.getTravelNoOneApiUrl("updateApprovalStatus");
				break;
			default:
				break;
		}
		tripSyncLogParam.setRequestdata(value);
		tripSyncLogParam.setRequesturl(url);
		String result = HttpServiceHelper.PostData(url, jsonStr);
		tripSyncLogParam.setResponsedata(result);
		logger.info("商旅集成,差旅壹号用车申请单,requestJson:" + jsonStr + ",responseJson:" + result);
		// If the result parses to null, both checks below are skipped and the method returns null.
		JSONObject jsonObject = JSONObject.parseObject(result);
			if(jsonObject !=null) {
				// For status "4" only errcode is read, and successful is not consulted. An errcode
				// other than "0" or "1" leaves backCode null.
				if("4".equals(syncStatus)) {
					String backCode = null;
					JSONArray relateOrderList = jsonObject.getJSONArray("relateOrderList");
					String errcode = jsonObject.getString("errcode");
					if("0".equals(errcode)) {//撤销成功,往回传200
						backCode = "200";
					}else if("1".equals(errcode)){//已被关联
						if(relateOrderList == null) {//无关联需求单
							backCode = "200";
						}else {//有关联需求单
							backCode = "300";
						}
					}
					return backCode;
				}
				// A response with no "successful" field is treated as a failed push.
				Boolean isSucess = jsonObject.getBoolean("successful");
				// For every status other than "4", only a successful value of true gives "200".
				// Anything else returns null.
				if(Boolean.TRUE.equals(isSucess)) {
					return "200";
				}
			}
		return null;
	}
	/*
	 * 关闭申请单,启用申请单,撤销申请单
	 * */
	@Deprecated
	private JSONObject convertCloseBill(Object value, String syncStatus) {
		DailyVehicleBillModel dailyVehicleBillModel = (DailyVehicleBillModel)value;
		logger.info("商旅集成,差旅壹号用车申请单,变更同步状态,申请单编码:"+dailyVehicleBillModel.getBillNo());
		JSONObject dataObject = new JSONObject();
		dataObject.put("thirdApplyID", dailyVehicleBillModel.getBillNo());			//申请单id
    	String createDate = TripCommonUtil.date2TimeStamp(dailyVehicleBillModel.getCreatetime(), "yyyy-MM-dd hh:mm");
		dataObject.put("applicationTime", createDate);		//申请提交时间
	    switch (syncStatus) {
			case "2":dataObject.put("applicationType", 1); //申请类型
			dataObject.put("dealType", syncStatus);			//申请单处理类型
			break;
	    	default:break;
		}	
	    JSONObject bodyDataJson = new JSONObject();
    	bodyDataJson.put("access_token", TravelNoOneSync.getLoginToken());
	    bodyDataJson.put("data", dataObject);
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String datestr = dataFormat.format(new Date());
	    bodyDataJson.put("requestid", datestr);
	    bodyDataJson.put("version", "0.0.1");
		return bodyDataJson;
	}

	
}
