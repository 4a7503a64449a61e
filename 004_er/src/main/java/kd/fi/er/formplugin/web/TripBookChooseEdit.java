/*
 * A booking chooser that sits between a bill and the booking forms. A click on one of the listed
 * booking controls first goes through beforeClick, which validates business info and, for
 * supplier-specific keys, may open a remind page and cancel the click. A click that gets through
 * returns the billId from this form's custom params, together with the clicked key, to the parent
 * form and closes the chooser.
 */
package kd.fi.er.formplugin.web;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.TripUserGrantUtils;

/**
 * 跳转预订下拉选择form的之间的插件。如果有需要还可以再此插件中进行一些其他逻辑。
 *
 */
public class TripBookChooseEdit extends AbstractFormPlugin implements ClickListener {
	
	private static Log logger = LogFactory.getLog(TripBookChooseEdit.class);
	/**
	 * Only these keys get click listeners, and only these keys return data to the parent. The
	 * prefixes bee_/flex_, corp_ and travelnoone_ group the keys by booking channel.
	 */
	private String[] tripControlIds = {"bee_domair","bee_intair","bee_hotel","bee_train","flex_beetrain", "corp_domair","corp_intair","corp_hotel","corp_inthotel", "corp_car", "corp_train", "corp_home",
									"travelnoone_domair", "travelnoone_hotel", "travelnoone_train", "travelnoone_home"};
	@Override
	public void registerListener(EventObject e) {
		addClickListeners(tripControlIds);
	}
	
	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		logger.info("Click key is: " + key);
		FormShowParameter parameter = getView().getFormShowParameter();
		// billId comes from the caller's custom param, and the cast expects a Long.
		Long billId = (Long) parameter.getCustomParam("billId");
		Map<String, Object> paraMap = new HashMap<>();
		paraMap.put("billId", billId);
		paraMap.put("key", key);
		if(Arrays.asList(tripControlIds).contains(key)) {
			// Closing after returning the data lets the parent receive paraMap in its close
			// callback.
			this.getView().returnDataToParent(paraMap);
			this.getView().close();
		}
	}
	
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		//校验业务信息
		boolean isCancel = TripCommonUtil.validateBizInfo(key, this.getView());
		evt.setCancel(isCancel);
		//增加校验是否有开通使用相应的代订方式
		if(!isCancel){
			String server = "";
			DynamicObjectCollection servers = null;
			boolean loginExternalPlat = false;
			// Keys starting with "corp", containing "travelnoone" or containing "didi" each map to
			// one Supplier constant; only the "didi" case sets loginExternalPlat. Other keys such
			// as bee_ leave servers null and skip the grant check.
			if(key!=null && key.startsWith("corp")) { //携程
				servers = TripUserGrantUtils.getServers(Supplier.XIECHENG.name());
				server = Supplier.XIECHENG.name();
			}else if (key!=null && key.contains("travelnoone")) { //差旅壹号
				servers = TripUserGrantUtils.getServers(Supplier.CHAILVYIHAO.name());
				server = Supplier.CHAILVYIHAO.name();
			}else if (key!=null && key.contains("didi")) { //滴滴
				servers = TripUserGrantUtils.getServers(Supplier.DIDI.name());
				server = Supplier.DIDI.name();
				loginExternalPlat = true;
			}
			if(CollectionUtils.isNotEmpty(servers)) {
				// When judgeIsOpenPage is true, the remind page opens and the click is cancelled.
				// For example, corp_hotel with such servers opens the remind page instead of
				// returning to the parent; when it is false, the click proceeds.
				boolean grant = TripUserGrantUtils.judgeIsOpenPage(servers);
				if(grant) {
					TripUserGrantUtils.openRemindPage(Boolean.FALSE, this.getView(), Boolean.TRUE, server, this,loginExternalPlat?"true":"false");
				}			
				evt.setCancel(grant);
			}	
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//控制业务差旅面板的隐藏
		TripCommonUtil.controlBusinessTrealPanleHiding(this.getView());
	}
	
}
