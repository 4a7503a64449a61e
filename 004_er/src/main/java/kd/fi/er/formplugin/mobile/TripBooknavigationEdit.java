/*
 * Mobile trip booking navigation page in which each tile, identified by its control key, leads to
 * a booking platform. beforeClick runs before click and may cancel it, first through
 * TripCommonUtil.validateBizInfo and then through a supplier grant check chosen from the key. For
 * keys that survive, click either opens the external system page with the view's custom parameters
 * plus the key, or logs the current user in to the DiDi trip service. showPage opens a given
 * FormModel, or shows a notice when it has no form id.
 */
package kd.fi.er.formplugin.mobile;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang.StringUtils;

/**
 * 移动端商旅预定导航，按点击的控件打开对应的预定平台
 */
public class TripBooknavigationEdit extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {

    private static Log logger = LogFactory.getLog(TripBooknavigationEdit.class);

	/**
	 * Keys beginning bee, corp or travelnoone; beforeClick picks the supplier to check from these
	 * prefixes and substrings.
	 */
	protected static final String[] tripControlIds = {"bee_domair", "bee_intair", "bee_train", "bee_car","flex_beecar","flex_beetrain","bee_hotel",
		"corp_domair", "corp_hotel", "corp_car", "corp_train",
		"travelnoone_domair", "travelnoone_hotel", "travelnoone_car", "travelnoone_train"};

	/**滴滴 预定平台**/
	protected static final String[] didiControlIds = {"didi_car","flexpanelapdidicar","flex_didicar"};
	
	@Override
	public void registerListener(EventObject e){
		// Both key groups are registered here, so only these controls reach click and beforeClick.
		this.addClickListeners(tripControlIds);
        this.addClickListeners(didiControlIds);
	}
	
	@Override
	public void click(EventObject evt) {

		Control control = (Control)evt.getSource();
		String key = control.getKey();
		logger.info("Click key is: " + key);
		
		if (Arrays.asList(tripControlIds).contains(key)){
			FormShowParameter parameter = this.getView().getFormShowParameter();
			Map<String, Object> paraMap = parameter.getCustomParams();
			
			// Works on a copy, so the added entries are not written into the map held by the
			// view's show parameter.
			Map<String, Object> tmpParamMap = new HashMap<>(paraMap.size());
			tmpParamMap.putAll(paraMap);
			tmpParamMap.put("key", key);
			tmpParamMap.put("isPC", false);
			tmpParamMap.put("formId", "er_externalsystem");
			tmpParamMap.put("formName", ResManager.loadKDString("商旅","TripBooknavigationEdit_0","fi-er-formplugin",new Object[0]));
			tmpParamMap.put("formType", "5");
			TripCommonUtil.openTripPage(this.getView(), tmpParamMap);
		} else if (Arrays.asList(didiControlIds).contains(key)) {
            // The current user's map is extended with the view and the car business type and
            // passed to the login of the service named DiDiTripService.
            Map<String, Object> paramMap = CommonServiceHelper.getUserMap(CommonServiceHelper.getCurrentUserID());
            paramMap.put("view", this.getView());
            paramMap.put("businessType", "car");
            ITripService tripService = TripServiceFactory.getTripService("DiDiTripService");
            tripService.login(paramMap);
        }
		
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		
		Control control = (Control)evt.getSource();
		String key = control.getKey();
		// validateBizInfo returns true when the click must be cancelled; the grant check only runs
		// when it returns false.
		boolean isCancel = TripCommonUtil.validateBizInfo(key, this.getView());
		evt.setCancel(isCancel);
		if(!isCancel){
			// 判断用户是否被授权预定平台权限
			String server = "";
			DynamicObjectCollection servers = null;
			boolean loginExternalPlat = false;// 是否需要登录外部平台
			// Key to supplier: corp_hotel gives XIECHENG, travelnoone_car gives CHAILVYIHAO, and
			// flex_didicar or flexpanelapdidicar give DIDI with external login; bee keys match
			// none, so servers stays null and only validateBizInfo decides.
			if (key != null && key.startsWith("corp")) {
				servers = TripUserGrantUtils.getServers(Supplier.XIECHENG.name());
				server = Supplier.XIECHENG.name();
			} else if (key != null && key.contains("travelnoone")) {
				servers = TripUserGrantUtils.getServers(Supplier.CHAILVYIHAO.name());
				server = Supplier.CHAILVYIHAO.name();
			} else if (key != null && key.contains("didi")) {
				servers = TripUserGrantUtils.getServers(Supplier.DIDI.name());
				server = Supplier.DIDI.name();
				loginExternalPlat = true;
			}
			// With no servers found, the grant check is skipped and the click goes ahead.
			if (CollectionUtils.isNotEmpty(servers)) {
				boolean grant = TripUserGrantUtils.judgeIsOpenPage(servers);
				// When judgeIsOpenPage is true a remind page opens instead and the click is
				// cancelled; false lets click run.
				if (grant) {
					TripUserGrantUtils.openRemindPage(Boolean.FALSE, this.getView(), Boolean.FALSE, server, this,
							(loginExternalPlat ? "true" : "false"));
				}
				evt.setCancel(grant);
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject arg0) {
		super.afterCreateNewData(arg0);

		// 业务范围页签隐藏
		TripCommonUtil.controlBusinessTrealPanleHiding(getView());
	}

	public void showPage(FormModel formModel) {
		// A null model is ignored; an empty form id only shows the coming-soon message.
		if (formModel == null){
			return;
		}
		String formId = formModel.getFormId();
		
		if (StringUtils.isEmpty(formId)){
			this.getView().showMessage(ResManager.loadKDString("敬请期待","TripBooknavigationEdit_1","fi-er-formplugin",new Object[0]));
			return;
		}

		ShowPageUtils.showPage(formModel, this);
	}

}
