/*
 * Drives the mobile page that adds or edits one project row of a contract opened from a parent
 * contract page. On creation it copies bill status, write-off type, cost company, company and
 * currency from the parent and, for an existing row, loads that parent row into its own
 * projectentryentity. After binding it applies view status and the field lock and visibility rules
 * for the parent's detail and change type. Edits to write-off amounts refresh the related amounts
 * through ContractUtil, and btn_save hands the row back through the same helper.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.util.MobileEntryUtil;

/**
 * 项目编辑界面
 */
public class ContractProjectEntryEditMobPlugin extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener{
	private static Log logger = LogFactory.getLog(ContractProjectEntryEditMobPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only btn_save gets a click listener, and it is the only key with a branch in click.
		this.addClickListeners(new String[] { "btn_save" });
	}
	
	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel dataModel = this.getModel();
		IFormView formView = this.getView();
        // 获得父页面的model
		IDataModel parentModel = formView.getParentView().getModel();
		Object billStatus = parentModel.getValue("billstatus");
		//新增，变更，补充继续在接下去填写
		dataModel.setValue("billstatus", billStatus);
		//核销类型
		dataModel.setValue("writeofftype",parentModel.getValue("writeofftype"));
		//默认付款对象 费用承担公司相关字段从合同取
		dataModel.setValue("costcompany", parentModel.getValue("costcompany"));
		dataModel.setValue("company", parentModel.getValue("company"));
		dataModel.setValue("currency", parentModel.getValue("currency"));
		
		FormShowParameter formShowParameter = formView.getFormShowParameter();
	    // The opener must pass an integer "index": -1 leaves the page with no copied row, any
	    // other value picks that row of the parent's projectentryentity.
	    int index = (int)formShowParameter.getCustomParam("index");
	    if(index != -1) {
	    	DynamicObjectCollection expenseColl = parentModel.getEntryEntity("projectentryentity");
            // The copy runs between beginInit and endInit and the new row is then refreshed in the
            // view by its returned index.
            dataModel.beginInit();
            int newRowIndex = MobileEntryUtil.addEntryToModel(dataModel, "projectentryentity", expenseColl.get(index),true);
            dataModel.endInit();
            formView.updateView("projectentryentity", newRowIndex);
	    }
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView formView = this.getView();
		// 获得父页面的model
		IDataModel parentModel = formView.getParentView().getModel();
		//统一处理视图状态、加锁
		CoreBaseBillServiceHelper.setFromStatus(this);
		ShowPageUtils.setMobilePageFormStatus(formView);
	    //根据变更类型详细信息进行分录字段的显示与隐藏、加锁和解锁
		ContractUtil.setSecondFiledLockAndVisible((String)parentModel.getValue("detailtype"),(String)parentModel.getValue("changetype"), this.getModel(),formView,"projectentryentity");
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Closing skips the data-change check, so no unsaved-edit prompt appears.
		e.setCheckDataChange(false);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// 字段当前行
		int rowIndex = valueSet[0].getRowIndex();
		Object newValue = valueSet[0].getNewValue();
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		switch (propName) {
		// 核销金额
		case "projectwriteoffamount":
			// writeofftype was copied from the parent in afterCreateNewData, and only type "2"
			// derives the original-currency write-off amount from the edited amount.
			String writeType = (String)model.getValue("writeofftype");
			if(writeType.equals("2")) {
				ContractUtil.changeOriWriteOffAmount((BigDecimal)newValue, rowIndex, model);
			}
		// 原币核销金额
		case "oriprojectwriteoffamount":
			// There is no break after the previous case, so an edit to projectwriteoffamount also
			// runs this refresh, which reads both this model and the parent model for the row.
			ContractUtil.refreshSecondWriteOffCurrAmount(model, view.getParentView().getModel(), rowIndex, view);
			break;
		default:
			break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		IDataModel dataModel = this.getModel();
		IFormView formView = this.getView();
		Control control = (Control)evt.getSource();
		String key = control.getKey();
		switch (key) {
			case "btn_save": 
				// The helper stores this page's project row back, using the entry name
				// projectentryentity.
				ContractUtil.saveContractPartOrItemByHand(dataModel,formView,"projectentryentity");
				break;
			default:
				break;
		}
	}
	
};
