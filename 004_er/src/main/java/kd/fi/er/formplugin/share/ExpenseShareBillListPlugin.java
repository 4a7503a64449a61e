/*
 * Sets up the expense share bill list. A lazily created ShowCompanyListHelper bound to the
 * sharecompany field handles filter container setup, filter F7 selection and column filters, each
 * after the base list behaviour. When new data is created, the voucher and unaudit buttons are
 * hidden unless the form was opened under one of four listed app ids.
 */
package kd.fi.er.formplugin.share;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.er.formplugin.daily.ShowCompanyListHelper;

/**
 * <p>费用分摊单列表页面
 */
public class ExpenseShareBillListPlugin extends AbstractListPlugin {

	/** 所属公司 */
	private static final String SHARE_COMPANY = "sharecompany";
	/** 公司过滤辅助 */
	private ShowCompanyListHelper showCompanyListHelper;

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		getShowCompanyListHelper().filterContainerInit(args);
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		getShowCompanyListHelper().filterContainerBeforeF7Select(args);
	}

	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		super.filterColumnSetFilter(args);
		getShowCompanyListHelper().filterColumnSetFilter(args);
	}

	/**
	 * The helper is created on first use and reused by all three filter callbacks, so they share
	 * one instance per plugin.
	 */
	private ShowCompanyListHelper getShowCompanyListHelper(){
		if(showCompanyListHelper == null){
			showCompanyListHelper = new ShowCompanyListHelper(SHARE_COMPANY, this);
		}
		return showCompanyListHelper;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IFormView view = this.getView();
		FormShowParameter formShowParameter = view.getFormShowParameter();
		String appId = formShowParameter.getAppId();
		//隐藏反审核、凭证按钮
		if(!"kdem".equalsIgnoreCase(appId)
				&& !"/J5TH+OKHVUA".equalsIgnoreCase(appId)
				&& !"10MYBGBYHXDU".equalsIgnoreCase(appId)
				&& !"em".equalsIgnoreCase(appId)){
			hideButton();
		}
	}

	/**
	 * 隐藏生成凭证、反审核按钮
	 */
	private void hideButton() {
		
		// Both buttons are hidden in one call by their toolbar keys.
		this.getView().setVisible(Boolean.FALSE, new String[] { "bar_genvoucher", "bar_unaudit" });
	}

}
