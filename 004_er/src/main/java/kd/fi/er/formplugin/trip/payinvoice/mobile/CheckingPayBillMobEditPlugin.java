/*
 * Drives the mobile edit page of a checking pay bill. After binding, it fills the applier header
 * and writes row counts and amounts for the settlement and invoice entries. It also decides which
 * toggle control of each entry is showing. Label clicks switch those sections or open the invoice
 * list. A settlement row click opens er_checkingpay_details_mb, which reads the passed "index"
 * back from this page. An invoice row click opens that single invoice by serial number.
 */
package kd.fi.er.formplugin.trip.payinvoice.mobile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;

/**
 * 核销支付单编辑页面（移动端）插件
 * 
 */
public class CheckingPayBillMobEditPlugin extends AbstractMobBillPlugIn implements RowClickEventListener {
	private static final String ENTRYENTITY = "entryentity";
	/**
	 * Form id of the settlement detail page, whose plugin copies the row at the passed index from
	 * this page's entryentity.
	 */
	private static final String ER_CHECKINGPAY_DETAILS_MB = "er_checkingpay_details_mb";

	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // lbl_invoice_count is a count label that also reacts to clicks. The other four keys are
        // the toggle controls handled in click.
        addClickListeners("lbl_invoice_count","checkingzhankai","checkingshouqi","invoicezhankai","invoiceshouqi");
        AbstractGrid expenseGrid = this.getView().getControl(ENTRYENTITY);
        // This plugin listens to row clicks on both grids, so entryRowClick tells them apart by
        // entry key.
        expenseGrid.addRowClickListener(this);
        AbstractGrid invoiceentry = this.getView().getControl("invoiceentry");
        invoiceentry.addRowClickListener(this);
    }
	
	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initPage();
        this.refreshEntryLable();
        int entryEntityCount = this.getModel().getEntryRowCount(ENTRYENTITY);
    	// With 10 rows or fewer the settlement entry starts visible next to checkingzhankai. With
    	// 11 or more it starts hidden, and only checkingshouqi is shown.
    	if(entryEntityCount <= 10){
    		this.getView().setVisible(false, "checkingshouqi");
    	}else {
    		this.getView().setVisible(false, "checkingzhankai",ENTRYENTITY);
		}
    	 // The invoice entry always starts hidden, with invoiceshouqi as the control that reveals
    	 // it.
    	 this.getView().setVisible(false, "invoicezhankai","invoiceentry");
    }
    
    private void initPage() {
    	IFormView view = this.getView();
        IDataModel model = this.getModel();
        
        // In the scene case the applier block and bill number are hidden, but the labels below are
        // still filled.
        if (CommonServiceHelper.isSCENE(view)) {
        	view.setVisible(false, "flex_applierinfo","billno");
        }
        
        final DynamicObject applier = model.getDataEntity().getDynamicObject("applier");
        // Without an applier, the department label is left untouched as well.
        if (null == applier) {
        	return;
        }
        
        String applierStr = applier.getLocaleString("name").getLocaleValue();
        Label applierName = getControl("lb_name");
        applierName.setText(applierStr);
        
        // The cast requires the applier's primary key to be a Long.
        String applierPicUrl = ErCommonUtils.getUserImageFullPath((Long)applier.getPkValue());
        Image imageap_photo= getControl("imageap_photo");
        imageap_photo.setUrl(applierPicUrl);
        
        DynamicObject dept = model.getDataEntity().getDynamicObject("applierdept");
        if (null == dept) {
        	return;
        }
        String orgName = dept.getString("name");
        Label lb_org = getControl("lb_org");
        lb_org.setText(orgName);
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (!(source instanceof Control)) {
            return;
        }
        Control ctl = (Control)source;
        String key = ctl.getKey();
        switch (key) {
        case "lbl_invoice_count":
        	// Serial numbers of all invoices in the model are shown together. The invoice cloud
        	// config comes from the cost company in the company field.
        	List<String> allSerialNos = InvoiceServiceHelper.getAllSerialNos(this.getModel());
        	ShowInvoiceCloudPageUtil.showAllInvoiceList(this, KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(this.getCostCompanyDO())), allSerialNos);
        	break;
        // Each pair of keys switches its entry between two states. In one, the entry is shown with
        // its zhankai control; in the other, the entry is hidden and only the shouqi control
        // shows. The clicked control is always hidden.
        case "checkingzhankai":
        	this.getView().setVisible(true, "checkingshouqi");
        	this.getView().setVisible(false, "checkingzhankai",ENTRYENTITY);
            break;
        case "checkingshouqi":
            this.getView().setVisible(true, "checkingzhankai",ENTRYENTITY);
            this.getView().setVisible(false, "checkingshouqi");
        	break;
        case "invoicezhankai":
        	this.getView().setVisible(true, "invoiceshouqi");
        	this.getView().setVisible(false, "invoicezhankai","invoiceentry");
            break;
        case "invoiceshouqi":
            this.getView().setVisible(true, "invoicezhankai","invoiceentry");
            this.getView().setVisible(false, "invoiceshouqi");
        	break;
        default:
            break;
        }
    }

    @Override
	public void entryRowClick(RowClickEvent evt) {
    	// The cast assumes both registered grids are card entries.
    	CardEntry source = (CardEntry)evt.getSource();
        String entryKey = source.getEntryKey();
        int row = evt.getRow();
        switch (entryKey) {
        case ENTRYENTITY:
			Map<String, Object> paramMap = new HashMap<String, Object>();
			Map<String, Object> param = new HashMap<String, Object>();
			String formName = ResManager.loadKDString("结算明细","CheckingPayBillMobEditPlugin_0","fi-er-formplugin",new Object[0]);
			paramMap.put("formId", ER_CHECKINGPAY_DETAILS_MB);
			paramMap.put("formName", formName);
			paramMap.put("formType", "6");
			// The clicked row number becomes the index the detail page uses to pick the same row
			// from this page's entryentity.
			param.put("index", row);
			paramMap.put("customParam", param);
			ShowPageUtils.showPage(paramMap,this);
        	break;
		case "invoiceentry":
			Object invoiceno = this.getModel().getValue("serialno", row);
			// A row without a serial number opens nothing. Otherwise the list shows just that one
			// invoice.
			if(null != invoiceno){
				List<String> allSerialNos = new ArrayList<String>();
				allSerialNos.add(invoiceno.toString());
				ShowInvoiceCloudPageUtil.showAllInvoiceList(this, KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(this.getCostCompanyDO())), allSerialNos);
        	}
			break;
        default:
            break;
		}	
	}
    
    /**
     * Cost company used to pick the invoice cloud configuration for both invoice list openings.
     */
    private DynamicObject getCostCompanyDO() {
		return (DynamicObject)this.getModel().getValue("company");
	}
    
    private void refreshEntryLable() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        int entryentitySize = model.getEntryRowCount(ENTRYENTITY);
        // An empty entry leaves its count and amount labels as designed. Otherwise the count label
        // gets the row count, so 3 rows give "3", and the amount label is set from actentryamount
        // in the bill currency.
        if(entryentitySize > 0){
        	Label lbl_checking_count = (Label)view.getControl("lbl_checking_count");
            lbl_checking_count.setText(String.valueOf(entryentitySize));
            CommonViewControlUtil.setAmountToLabel(model, view, ENTRYENTITY, "actentryamount", "lbl_checking_amount",currency);
        }
        
        // The same rule applies to invoices, with totalamount as the amount field.
        int invoiceentrySize = model.getEntryRowCount("invoiceentry");
        if(invoiceentrySize > 0){
        	Label lbl_invoice_count = (Label)view.getControl("lbl_invoice_count");
            lbl_invoice_count.setText(String.valueOf(invoiceentrySize));
            CommonViewControlUtil.setAmountToLabel(model, view, "invoiceentry", "totalamount", "lbl_invoice_amount",currency);
        }
	}
}
