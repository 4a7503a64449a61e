/*
 * Mobile child page for one row of the parent bill's contractpartyentry. On creation it copies
 * bill status, costcompany and company from the parent. It then either loads the parent row at the
 * custom parameter index or, for -1, trims the entry to one row. Binding applies the form status
 * and the locks driven by the parent's detail type and change type. Changes to contractparty or
 * partytype refresh the row's contact details through ContractUtil.setTel. The save button passes
 * the entry to ContractUtil.saveContractPartOrItemByHand.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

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

public class ContractPartEntryAddMobPlugin extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {

    private static Log logger = LogFactory.getLog(ContractPartEntryAddMobPlugin.class);
    
    /**
	 * 注册点击事件.
	 * 
	 * @param e 事件对象
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btn_save", "addcontractpart" });
		// The F7 filter for the contract party is set while listeners are registered, so it is in
		// place before the user can open the lookup.
		ContractUtil.setContractPartF7Filter(this.getModel(), this.getView());
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
			super.afterCreateNewData(e);
			IDataModel dataModel = this. getModel();
			IFormView formView = this. getView();
			// 获取父页面信息,获取申请单据体明细信息
			IDataModel parentModel = formView. getParentView().getModel();
			Object billStatus = parentModel.getValue("billstatus");
			dataModel.setValue("billstatus", billStatus);
			// Unlike the item page, this page also takes costcompany and company from the parent
			// before any row is loaded.
			dataModel.setValue("costcompany", parentModel.getValue("costcompany"));
			dataModel.setValue("company", parentModel.getValue("company"));
			FormShowParameter formShowParameter = formView. getFormShowParameter();
			// The opener must pass index: -1 means a new row, any other value is a row position in
			// the parent's contractpartyentry.
			int index = (int) formShowParameter.getCustomParam("index"); 
			if (index != -1) {
				DynamicObjectCollection expenseColl = parentModel.getEntryEntity("contractpartyentry"); 
				dataModel.beginInit();
				// Copying inside beginInit and endInit keeps the copied values from firing
				// propertyChanged, so setTel is not run during the load.
				int newRowIndex = MobileEntryUtil.addEntryToModel(dataModel, "contractpartyentry", expenseColl.get(index), true );
				dataModel.endInit();
				formView.updateView("contractpartyentry", newRowIndex);
			} else {
				 int size = dataModel.getEntryRowCount("contractpartyentry");
				 // A new page with exactly two rows loses the second, leaving one; with any other
				 // count the rows are left as they are.
				 if(size == 2) {
					 dataModel.deleteEntryRow("contractpartyentry", 1);
				 }
			}
	}
	
	@Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
    }
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView formView = this. getView();
		IDataModel parentModel = formView. getParentView().getModel();
		CoreBaseBillServiceHelper.setFromStatus(this);// 设置单据状态
		ShowPageUtils.setMobilePageFormStatus(formView);
		//设置指定实体字段的锁定与可见性
		ContractUtil.setSecondFiledLockAndVisible(
                (String) parentModel.getValue("detailtype"),
                (String) parentModel.getValue("changetype"),
                this.getModel(), formView, "contractpartyentry");
	}
	
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel dataModel = this.getModel();
        IFormView formView = this.getView();
        // 获取点击控件
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btn_save": // 保存
                ContractUtil.saveContractPartOrItemByHand(dataModel,formView,"contractpartyentry");
                break;
        }
    }

    /**
     * 属性变更事件。
     * 用于对 单据体2的合同我方主体 动态赋值 对应联系方式，
     *
     * @param e 属性变更事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // The row of the first change decides which row's contact is refreshed.
        int rowIndex = valueSet[0].getRowIndex();

        switch (propName) {
			case "contractparty"://合同我方主体，主体类型需要更新
				// Both fields lead to the same setTel call on the changed row.
				ContractUtil.setTel(this.getModel(), rowIndex);
				break;
			case "partytype"://主体类型:变，则同步更新联系方式
				ContractUtil.setTel(this.getModel(), rowIndex);
				break;
			default:
            	break;
        }
    }

}
