/*
 * Drives a dialog that pulls monthly settlement bills from a travel supplier into the expense
 * system. When the form opens, the paying company defaults from the caller's custom parameter or
 * the current org, and a permission-based org filter is built. Before the OK button's click goes
 * through, beforeClick checks that the supplier is enabled and claims a distributed cache entry
 * keyed by supplier, period and company, or a shared month_all entry when all product types are
 * requested. If another user already holds the entry, it cancels the click. click then calls the
 * supplier's trip service, returns success or the error message to the parent, releases the same
 * cache entry in a finally block, and closes the form.
 */
package kd.fi.er.formplugin.trip.checking;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class GetCheckingBillPlugin extends AbstractFormPlugin {
	
	private static final Log logger = LogFactory.getLog(GetCheckingBillPlugin.class);
	
	/**
	 * Separator that joins supplier, period and company into cache keys, giving keys such as
	 * S$yyyy-MM$100.
	 */
	private static final String SPLIT_STR = "$";

    @Override
    public void initialize() {
    	
        super.initialize();
        //给按钮添加点击事件
        this.addClickListeners("btnok");
        // Both click and item-click listeners are registered for btnok so that beforeClick and
        // click fire for it.
        this.addItemClickListeners("btnok");
    }
    
    @Override
    public void registerListener(EventObject e) {
    	//滴滴时才为所属组织添加F7过滤事件
    	OrgEdit orgEdit = (OrgEdit) this.getControl("org");
    	// The supplier is read once, when listeners are registered, so the picker filter is
    	// attached only if the form already holds the DIDI value at that point.
    	String server = (String) this.getModel().getValue("server");
    	if(orgEdit != null && Supplier.DIDI.getValue().equals(server)){
	    	orgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener(){
	
				@Override
				public void beforeF7Select(BeforeF7SelectEvent evt) {
					// Read each time the org picker opens, with a default of 1; only the value 3
					// changes the picker.
					int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id", 1);
			    	if(3 == paramValue){
			    		evt.getFormShowParameter().setCustomParam("orgFuncId","10");
			    		List<QFilter> qFilters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
			    		List<QFilter> nqFilters = new ArrayList<>();
			    		// The filters are rebuilt: a filter is added once for each of its
			    		// properties other than fisadministrative, so a filter on
			    		// fisadministrative alone is dropped. An empty or null filter list is left
			    		// untouched.
			    		if(null != qFilters && !qFilters.isEmpty()){
			    			for(QFilter qFilter : qFilters){
			    				String[] properties = qFilter.getProperties();
			    				for(String property : properties){
			    					if(!property.equals("fisadministrative")){
			    						nqFilters.add(qFilter);
			    					}
			    				}
			    			}
			    			((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().setQFilters(nqFilters);
			    		}
			    	}
				}
	        });
    	}
    }

	@Override
    public void afterCreateNewData(EventObject e) {
        
        IDataModel model = this.getModel();
        //所属公司赋值
        if(model.getValue("settlemain") == null){
            // A company passed in by the calling form takes precedence over the current org.
            Map<String, Object> mapCustomParam = this.getView().getFormShowParameter().getCustomParams();
            if (mapCustomParam != null && mapCustomParam.size() > 0) {
                if (mapCustomParam.get("settlemain") != null) {
                    model.setValue("settlemain", mapCustomParam.get("settlemain"));
                }
                
            }
        }
        if (model.getValue("settlemain") == null) {
        	model.setValue("settlemain", RequestContext.get().getOrgId());
        }
        // Falls back to the app number "em" when the form carries no app id; this number scopes
        // the permission lookup.
        String appNum = StringUtils.isBlank(this.getView().getFormShowParameter().getAppId()) ? "em" : this.getView().getFormShowParameter().getAppId();
        BasedataEdit control = (BasedataEdit)this.getControl("settlemain");
        List<QFilter> qFilters = control.getQFilters();
        if(qFilters == null){
        	qFilters = new ArrayList<QFilter>();
        }
        // Adds an org filter on the id field, based on the user's permission for er_checkingbill.
        ErPermissionServiceHelper.setOrgFilterByPerm(qFilters,"id", appNum, "er_checkingbill", null);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // This runs only after beforeClick has passed and claimed the cache entry, so every path
        // below must reach the finally block that releases it.
        if ("btnok".equalsIgnoreCase(key)) {

        	String splitStr = SPLIT_STR;
        	Map<String, Object> params = new HashMap<String, Object>();
        	IDataModel model = this.getModel();
        	Map<String, Object> returnMap = new HashMap<String, Object>();
        	
        	String server = (String) model.getValue("server");        	
        	Date perioddate = (Date) model.getValue("perioddate");
        	// 产品类型
    		String producttype = (String) model.getValue("producttype");

    		try {
        		params.put("server", server);
            	params.put("perioddate", perioddate);
            	params.put("productType", producttype);
				// The org is optional and is sent only when one is selected.
				if (null != model.getDataEntity(true).getDynamicObject("org")){
					params.put("org", model.getDataEntity(true).getDynamicObject("org").getPkValue());
				}
            	
            	DynamicObject settlemain = (DynamicObject) model.getValue("settlemain");
            	// 所属公司号码为number
            	if (settlemain != null){
            		// By default the company is sent by its number.
            		params.put("settlemain", settlemain.getString("number"));
            	}
            	
            	String serviceName = "";
            	
            	if (Supplier.CHAILVYIHAO.getValue().equals(server)) {
            		// 产品类型为0(ALL)时不限产品类型
            		if("0".equals(producttype)){
            			params.put("productType", null);
            		}

            		boolean syncorgNum = TripSyncConfigUtil.getBoolean("ttrip_issyncorg_num");
            		// When the org-number sync config is off, the primary key replaces the number;
            		// for example, pk 100 is sent as "100".
            		if (settlemain != null && !syncorgNum) {
            			params.put("settlemain", settlemain.getPkValue() + "");
                	}
            		
            		serviceName = "TTripService";
				} else if (Supplier.DIDI.getValue().equals(server)){					
					serviceName = "DiDiTripService";
				} 
            	
            	// Any other supplier value fails here; the exception is caught below and reported
            	// to the parent as a failure.
            	if(!StringUtils.isNotEmpty(serviceName)){
            		throw new KDBizException(ResManager.loadKDString("未找到对应服务。", "GetCheckingBillPlugin_0", "fi-er-formplugin", new Object[0]));
            	}
            	
            	ITripService tripService = TripServiceFactory.getTripService(serviceName);
            	if (tripService == null) {
                    throw new KDBizException(ResManager.loadKDString("未找到对应服务。", "GetCheckingBillPlugin_0", "fi-er-formplugin", new Object[0]));
                }
            	tripService.synSettlementsFromTrip(params);
            	
            	returnMap.put("isSuccess", true);
        		this.getView().returnDataToParent(returnMap);
			} catch (Exception e) {
				logger.info("获取月结账单失败:" + e.getMessage(), e);
				returnMap.put("isSuccess", false);
	        	returnMap.put("detail", e.getMessage());
	            this.getView().returnDataToParent(returnMap);
			} finally{
				//获取相关后删除缓存，无论获取月结账单是否为失败
				DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
				// Keys are rebuilt from the model in the same format as in beforeClick, so the
				// entry claimed there is released whether the sync succeeded or failed.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
				String dateStr = format.format(perioddate);
				Long settlemain = ErCommonUtils.getPk(model.getValue("settlemain"));
				String redisKey = "";
		    	if (settlemain == null) {
		    		redisKey = server + splitStr + dateStr;
		    		distributeSessionlessCache.remove(redisKey);
				}else{
					// 删除所属公司为其他情况下的缓存
					if("0".equals(producttype)){
						// For all product types, beforeClick claimed month_all instead of the
						// company key, so that is the entry released here.
						distributeSessionlessCache.remove("month_all");
					}else{
		            	redisKey = server + splitStr + dateStr + splitStr + settlemain;
					}
					distributeSessionlessCache.remove(redisKey);
				}
			} 
        	// The form closes on both the success path and the failure path, after data has been
        	// returned to the parent.
        	this.getView().close();
        }
    }
    
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        
    	Button button = (Button)evt.getSource();
		String key = button.getKey();
		
		if (!StringUtils.equals("btnok", key)) {
            return; 
        }
		
		IDataModel model = this.getModel();
        String server = (String) model.getValue("server");
        
        // A disabled supplier is rejected before any cache entry is claimed, so nothing needs
        // releasing.
        Boolean isEnble = TripCommonUtil.isEnbleServer(server);
		if(!isEnble){
			this.getView().showTipNotification(
					String.format(ResManager.loadKDString("服务商已被禁用。",
							"GetCheckingBillPlugin_2", "fi-er-formplugin", new Object[0])));
			evt.setCancel(true);
			return;
		}
		
		String splitStr = SPLIT_STR;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");

		// Synchronizing on the class object serializes this check-then-put only within one JVM.
		// Across nodes, the distributed cache entry is the only guard.
		synchronized(GetCheckingBillPlugin.class) {
			
			DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
			// 产品类型，0 表示 ALL
			String productType = (String) model.getValue("producttype");
			
			Date periodDate = (Date) model.getValue("perioddate");
			String dateStr = format.format(periodDate);
			
			Long settleMain = ErCommonUtils.getPk(model.getValue("settlemain"));
			
			String redisKey = "";
	    	if (settleMain == null) {
	    		// Without a company, the key is supplier plus period, for example S$yyyy-MM.
	    		redisKey = server + splitStr + dateStr;
	    		String redisValue = (String) distributeSessionlessCache.get(redisKey);
	    		
				if (StringUtils.isNotEmpty(redisValue)) {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("用户[%s]正在获取相同账期相同费用承担公司月结账单,请稍后获取。",
									"GetCheckingBillPlugin_1", "fi-er-formplugin", new Object[0]), redisValue));
					evt.setCancel(true);
					return;
				} else {
					// The stored value is the user name, which other users see in the busy notice.
					distributeSessionlessCache.put(redisKey, RequestContext.get().getUserName());
				}
			}else{
	    		// 判断所属公司不为空的情况缓存
				redisKey = server + splitStr + dateStr + splitStr + settleMain;
				// With company pk 100, the key is S$yyyy-MM$100, so fetches for other companies or
				// periods are not blocked.
				String redisValue = (String) distributeSessionlessCache.get(redisKey);
				if (StringUtils.isEmpty(redisValue)) {
					// 产品类型为ALL时，判断是否存在month_all的缓存,存在则表明有用户正在获取所有产品类型的月结账单
					if("0".equals(productType)){
						// For all product types, the shared month_all key is checked and claimed
						// instead. It does not include supplier, period or company, so any one
						// all-type fetch blocks every other all-type fetch.
						String month_all = (String) distributeSessionlessCache.get("month_all");
						if(StringUtils.isNotEmpty(month_all)){
							this.getView().showTipNotification(
									String.format(ResManager.loadKDString("用户[%s]正在获取相同账期相同费用承担公司月结账单,请稍后获取。",
											"GetCheckingBillPlugin_1", "fi-er-formplugin", new Object[0]), month_all));
							evt.setCancel(true);
						}else{
							distributeSessionlessCache.put("month_all", RequestContext.get().getUserName());
						}
					}else{
						// A specific product type claims the company key itself.
						distributeSessionlessCache.put(redisKey, RequestContext.get().getUserName());
					}
				}else{
					// 不为空则提示用户正在获取相同账期相同费用承担公司月结账单
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("用户[%s]正在获取相同账期相同费用承担公司月结账单,请稍后获取。",
									"GetCheckingBillPlugin_1", "fi-er-formplugin", new Object[0]), redisValue));
					evt.setCancel(true);
					return;
				}
			}
		}
    }
}
