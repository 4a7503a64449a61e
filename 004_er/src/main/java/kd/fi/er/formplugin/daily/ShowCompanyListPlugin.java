/*
 * List plugin that passes each of its three filter events first to the base class and then to a
 * helper built on first use. Company choices in filters and pickers are therefore narrowed as that
 * helper decides.
 */
package kd.fi.er.formplugin.daily;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;

//列表过滤界面的公司字段只显示财务组织和业务组织
public class ShowCompanyListPlugin extends AbstractListPlugin{

	private static final String COMPANY = "company";
	private IShowCompanyList showCompanyListHelper;

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		getShowCompanyListHelper().filterContainerInit(args);
	}

	@Override
	public void filterColumnSetFilter(SetFilterEvent args){
		super.filterColumnSetFilter(args);
		getShowCompanyListHelper().filterColumnSetFilter(args);
	}
 
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		getShowCompanyListHelper().filterContainerBeforeF7Select(args);
	}

	private IShowCompanyList getShowCompanyListHelper(){
		if(showCompanyListHelper == null){
			// The helper is created once and reused for the plugin's lifetime, with the fixed key
			// "company" and this plugin passed in.
			showCompanyListHelper = new ShowCompanyListHelper(COMPANY, this);
		}
		return showCompanyListHelper;
	}
}
