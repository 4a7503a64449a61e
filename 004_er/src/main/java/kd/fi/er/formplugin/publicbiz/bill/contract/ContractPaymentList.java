/*
 * List plugin for contract payment requests. It turns off row merging after binding and, when the
 * list is opened under app id cexp, drops the company name field from the common filter columns.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 合同付款申请单列表
 */
public class ContractPaymentList extends AbstractListPlugin{

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//加载时设置列表不合并行
		this.getView().getFormShowParameter().setCustomParam("ismergerows", Boolean.FALSE);	
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		IFormView view = this.getView();
		String appId = view.getFormShowParameter().getAppId();
		if ("cexp".equals(appId)) {
			List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
	        Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
	        // 移除合同付款申请单表上字段为公司的值
	        while (iterator.hasNext()) {
	            FilterColumn fiterColumn = iterator.next();
	            String fieldName = fiterColumn.getFieldName();
	            if ("company.name".equals(fieldName)) {
	                iterator.remove();
	            }
	        }
		}
		
	}

}
