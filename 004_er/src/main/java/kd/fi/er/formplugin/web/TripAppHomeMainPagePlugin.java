/*
 * Runs on the travel app home page. It checks travel service authorization and, when the current
 * user has overdue trip orders to be reminded of, opens a modal reminder form showing their count.
 * When a child page closes with action id close_menupage and returns a UserCurrentDeptInfo, it
 * picks the travel reimbursement form for the user's old and current company. It then finds the
 * app menu entry that opens that form as a bill and opens that menu through the portal, passing
 * the user info as JSON.
 */
package kd.fi.er.formplugin.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.OpenPageUtils;
import kd.fi.er.business.trip.overtime.TripOrderBillOvertimeHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.TripReimOpenTypeUtils;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.common.model.UserCurrentDeptInfo;
import kd.fi.er.common.model.trip.TripReimburseOpenType;

public class TripAppHomeMainPagePlugin extends AbstractFormPlugin {
	
	private static Log logger = LogFactory.getLog(TripAppHomeMainPagePlugin.class);
		
	/**
	 * Runs on each data bind: the service authorization check comes first, then the overdue order
	 * reminder.
	 */
	@Override
    public void afterBindData(EventObject e) {
        //校验差旅服务授权
        TripUserGrantUtils.checkServerAuth(this.getView(), "",true);
        // 校验是否有逾期订单
        checkOvertimeOrderBill();
    }
    
    private void checkOvertimeOrderBill() {
        // The request context holds the user id as a string, and it is parsed to a long; a
        // non-numeric id throws NumberFormatException.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        TripOrderBillOvertimeHelper helper = new TripOrderBillOvertimeHelper();
        List<DynamicObject> overtimeOrderBill = helper.getOrderToRemind(userId);
        if(!overtimeOrderBill.isEmpty()) {
        	// Only the order count is passed to the reminder form, under the custom parameter
        	// "count".
        	Map customParam= new HashMap<>();
        	customParam.put("count", overtimeOrderBill.size());
        	Map<String, Object> para = new HashMap();
        	para.put("formId", "er_overtime_remind_pc");
        	FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        	showParameter.getOpenStyle().setShowType(ShowType.Modal);
        	showParameter.setCustomParams(customParam);
        	getView().showForm(showParameter);
        }
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
    public void closedCallBack(ClosedCallBackEvent event) {
    	logger.info("关闭差旅报销单后进入closedCallBack");
    	String actionId = event.getActionId();
    	// Only the close_menupage action with UserCurrentDeptInfo return data is handled; any
    	// other close is just logged.
    	if("close_menupage".equals(actionId)) {
    		logger.info("关闭差旅报销单进入closedCallBack中if1");
			if(event.getReturnData() instanceof UserCurrentDeptInfo) {
	    		logger.info("关闭差旅报销单进入closedCallBack中if2");
	    		UserCurrentDeptInfo userInfo = (UserCurrentDeptInfo) event.getReturnData();
	    		// 根据参数查询打开哪个单据form
            	String tripOpenType = TripReimOpenTypeUtils.getTripReimburseOpenType(userInfo.getOldCompanyId(),userInfo.getCompanyId(),userInfo.getUserId());
            	String formId = ErStdConfig.getExtTripReimFormId(TripReimburseOpenType.getTripReimburseOpenType(tripOpenType).getFormId());
            	//--- ↓  支持按照跳转form切换，跳转对应菜单   
                String appID = (String) this.getView().getFormShowParameter().getCustomParam("appid");
            	List<AppMenuInfo> list = AppMetadataCache.getAppMenusInfoByAppId(appID);
            	// Keeps the menus that open formId with a BillShowParameter, and the first match
            	// is used.
            	List<AppMenuInfo> checkedNodeIDs = list.stream()
   	            .filter(v -> StringUtils.equals(formId, v.getFormId())&&StringUtils.equals("BillShowParameter", v.getParamType()))
   	            .collect(Collectors.toList());
   	            
   	            String checkedNodeID = "18X+PXETXUWI"; //默认菜单节点
   	            if(!checkedNodeIDs.isEmpty()) {
   		        	checkedNodeID = checkedNodeIDs.get(0).getId();
   		        }
                
                // The menu supplies the parameter type, the params JSON, name, open type and
                // permission. "formnumber" is still formId even when the default node is used.
                AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appID, checkedNodeID);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("view", this.getView());
                map.put("formnumber", formId);
                map.put("parametertype", menu.getParamType());
                map.put("parameter", JSONArray.parseObject(menu.getParams()));
                map.put("menuname", menu.getName());
                map.put("openType", menu.getOpenType());
                map.put("permItem",menu.getPermission());
                Map<String, Object> customparameters = Maps.newHashMap();
                // The user info is serialized to JSON under customparameters so the opened form
                // can read it.
                customparameters.put("userInfo", JSON.toJSONString(userInfo));
                logger.info("TripAppHomeMainPagePlugin>>>传入的userinfo为："+JSON.toJSONString(userInfo));
                map.put("customparameters", customparameters);
                OpenPageUtils.openApp(appID, checkedNodeID, map, this.getView());
                //--- ↑  支持按照跳转form切换，跳转对应菜单   
			}  	
    	}
    }
}
