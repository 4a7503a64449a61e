/*
 * Contract for company-filter handlers that a list plugin forwards its filter events to; the two
 * deprecated hooks are still called by ShowCompanyListPlugin.
 */
package kd.fi.er.formplugin.daily;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;

interface IShowCompanyList {
	/**
	 * 过滤设置公司字段F7过滤
	 * 
	 * @param args
	 */
	@Deprecated
	void filterContainerInit(FilterContainerInitArgs args);

	@Deprecated
	void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args);

	/**
	 * 处理开发的SetFilterEvent事件，实现其他种类的过滤
	 * 
	 * @param args
	 */
	void filterColumnSetFilter(SetFilterEvent args);
}
