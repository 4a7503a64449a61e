/*
 * Fills a mobile settlement detail page with one row copied from the page that opened it. After
 * binding, it reads the row number passed in the "index" show parameter. It takes that row from
 * the parent's entryentity and adds it to this page's entryentity through MobileEntryUtil.
 */
package kd.fi.er.formplugin.trip.payinvoice.mobile;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.fi.er.formplugin.daily.mobile.util.MobileEntryUtil;

/**
 * 核销支付单（移动端）明细页面
 *
 */
public class CheckingPayBillMobDetails extends AbstractMobBillPlugIn {
	private static final String ENTRYENTITY = "entryentity";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        // Without a parent view there is no row to copy from, so the page stays empty.
        if(null == parentView)
        {
        	return;
        }
        IDataModel model = this.getModel();
        IDataModel parentModel = parentView.getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object index = formShowParameter.getCustomParam("index");
        if (null != index) 
        {
        	DynamicObjectCollection detailColl = parentModel.getEntryEntity(ENTRYENTITY);
			// The cast needs the parameter to be an Integer, which the edit plugin supplies as the
			// clicked row number. That number must lie within the parent collection.
			MobileEntryUtil.addEntryToModel(model, ENTRYENTITY, detailColl.get((Integer) index), true);
		}
    }
  
}
