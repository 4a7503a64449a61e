/*
 * Narrows the list used to pull source bills into a parent form, using a filter built from the
 * parent view's data model, and opens bills from the list without merged rows.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.pub.PublicUpBillUtil;

/**
 * 上拉单据列表插件
 */
public class UpDrawCasBillList extends AbstractListPlugin {
	
	private static final Log log = LogFactory.getLog(UpDrawCasBillList.class);
	
	@Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // The bill form opened from a list row receives ismergerows set to false as a custom
        // parameter.
        e.getParameter().setCustomParam("ismergerows",Boolean.FALSE);
    }

	@Override
	public void setFilter(SetFilterEvent e) {
		log.info("-----调用上拉插件方法-----");
		IFormView parentView = this.getView().getParentView();
		if(parentView != null) {
			IDataModel model = parentView.getModel();
			if(model == null){
				// Without a parent model there is nothing to build the filter from, so the list
				// keeps its default filtering.
				return;
			}
			 QFilter selectedEntryQfilter = PublicUpBillUtil.getUpDrawCasBillFilter(model);
			log.info("-----selectedEntryQfilter-----",selectedEntryQfilter.toString());
			// The special data-permission filter is cleared, so rows are narrowed by the filter
			// built from the parent model rather than by that permission filter.
			e.setSpecialDataPermQFilter(null);
			e.addCustomQFilter(selectedEntryQfilter);
		}
	}

	/**
	 * 注册添加监听事件
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

}
