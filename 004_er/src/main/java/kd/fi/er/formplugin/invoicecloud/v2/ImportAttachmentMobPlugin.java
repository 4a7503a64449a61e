/*
 * Mobile version of the invoice attachment plugin. Clicks on the import and view controls record
 * the clicked key through setMobClicKey; getMobClicKey reads it back from the page cache under
 * "clickkey". Import opens the mobile invoice cloud page with callback id IMPORT_INVOICE_IN_MOB,
 * and the closed callback parses the returned JSON and saves its attachment data. The toolbar
 * follows the enable flag kept by the parent class. The invoice attachment count label is
 * refreshed after binding, save or submit, custom events and every closed callback.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;

/**
 * 手机发票插件
 */
public class ImportAttachmentMobPlugin extends ImportAttachmentPlugin {

	private static final Log logger = LogFactory.getLog(ImportAttachmentMobPlugin.class);
	
	private static final String INVOICE_ATTACH_COUNT = "invoiceattachcount";
	private static final String INVOICE_ATTACH_TOOLBAR = "invoicecloudtoolbar";

	@Override
	public void registerListener(final EventObject e) {
		// The parent registers its toolbar listeners first, then these two header controls get
		// click listeners.
		super.registerListener(e);
		final String[] controlIds = { HEAD_IMPORT_INVOICE, HEAD_VIEW_INVOICE };
		this.addClickListeners(controlIds);
	}

	@Override
	public void click(final EventObject evt) {
		super.click(evt);
		final Object source = evt.getSource();
		if (source instanceof Control) {
			final Control ctl = (Control) source;
			final String key = ctl.getKey();
			// The key is stored before branching; the view-invoice branch then overwrites it with
			// the delete-attachment callback key.
			this.setMobClicKey(key);
			if (key.equalsIgnoreCase(HEAD_IMPORT_INVOICE)) {
				// 手机端选择发票页面
				this.showSelectInvoiceMobPage();
			} else if (key.equalsIgnoreCase(HEAD_VIEW_INVOICE)) {
				this.setMobClicKey("delete_attach_callback_key");
				// 打开删除附件页面
				this.showDeleteAttachPage();
			}
		}
	}

	@Override
	public void afterBindData(final EventObject e) {
		super.afterBindData(e);
		// 更新发票云选择发票时的回调插件
		ShowInvoiceCloudPageUtil.registCheckback(this);
		// Registering the invoice cloud callback comes before the count refresh, so the label
		// reflects the bound data.
		this.setInvoiceAttachCount();
	}

	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		
		Object operation = afterDoOperationEventArgs.getSource();
		// Only Save and Submit refresh the count; other operations leave the label unchanged.
		if (operation instanceof Save || operation instanceof Submit) {
			//保存后刷新数据
			this.setInvoiceAttachCount();
		}
	}

	/** 设置手机端发票云可见性 */
	@Override
	protected void setInvoiceCloudEnable(DynamicObject costCompany) {
		super.setInvoiceCloudEnable(costCompany);

		// Reads the flag the parent call just wrote; if the form has no such field, the value
		// stays false and the toolbar is hidden.
		boolean invoiceIsEnabled = false;
		String proName = invoiceCloudEnableKey();
		if (getModel().getDataEntityType().getProperty(proName) != null) {
			invoiceIsEnabled = (boolean) getModel().getValue(proName);
		}
		
		// 发票云启用时才显示工具栏
		this.getView().setVisible(invoiceIsEnabled, INVOICE_ATTACH_TOOLBAR);
	}
	
	/**
	 * @see kd.fi.er.formplugin.invoicecloud.v2.ImportAttachmentPlugin#getAttachmentPanelId()
	 */
	@Override
	protected String getAttachmentPanelId() {
		String entityName = this.getModel().getDataEntity().getDataEntityType().getName();
		// For this entity name the attachment panel has a different control id; every other entity
		// uses the default.
		if ("er_dailyvehiclebill".equalsIgnoreCase(entityName)) {
			return "attachmentpanelap";
		}
		return "attachmentpanel";
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent event) {

		String actionId = event.getActionId();
		// Matches the callback id passed to CloseCallBack in showSelectInvoiceMobPage.
		if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {// actionid为星瀚发票云导入发票
			Object returnData = event.getReturnData();
			if (returnData instanceof JSONObject) {
				// 星瀚发票云导入逻辑
				JSONObject importInvoiceReturnData = (JSONObject) returnData;
				logger.info("星瀚发票云导入发票，returnData: {}", importInvoiceReturnData);
				// 解析返回值
				SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(),
						SimpleXhInvoiceVO.class);
				// If the VO or its attachment data is null, nothing is saved, but deletion
				// handling and the count refresh below still run.
				if (simpleXhInvoiceVO != null && simpleXhInvoiceVO.getAttachData() !=null){
					// 上传附件
					saveAttachment(this.getView(), simpleXhInvoiceVO.getAttachData());
				}
			}
		}
		// Runs for every closed callback, whatever its action id, so it must ignore callbacks that
		// are not its own.
		this.handleDeleteAttachment(event);
		this.setInvoiceAttachCount();
	}

	/** 移动端查询发票列表 */
	private void showSelectInvoiceMobPage() {
		// 1、构造请求参数
		final ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
		importRequestParam.setBillId(this.getBillId());

		// 发票云发票抬头-费用承担公司
		final DynamicObject costCompanyDO = this.getCostCompanyDO();
		// Without a cost company the page is not opened and no message is shown; the request
		// already has a bill id set.
		if (costCompanyDO == null) {
			return;
		}
		importRequestParam.setInvoiceCompanyId((Long) costCompanyDO.getPkValue());
		importRequestParam.setTaxRegNum(this.getTaxRegNum());
		importRequestParam.setEntityName(this.getModel().getDataEntityType().getName());

		InvoiceService.getInstanceService().showImportInvoicePageInMob(this, this.getModel(),
				new CloseCallBack(this, "IMPORT_INVOICE_IN_MOB"), importRequestParam);
	}

	private String getBillId() {
		// The model-derived id is turned into a string for the request; a null id becomes the text
		// "null".
		Long billId = ErCommonUtils.genBillIdIfNotExist(this.getModel());
		return String.valueOf(billId);
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		this.setInvoiceAttachCount();
	}

	private void setInvoiceAttachCount() {
		IFormView view = this.getView();
		long count = AttachmentCountUtils.getInvoiceAttachmentCount(view);
		Label countLabel = view.getControl(INVOICE_ATTACH_COUNT);
		// A count of 3 shows as "（3）" with full-width parentheses.
		countLabel.setText(String.format("（%d）", count));
		// Only the label control is pushed to the client, not the whole view.
		view.updateView(countLabel.getKey());
	}

	@Override
	public String getCustomeEventName() {
		return "alreadyBackFromInvoiceCloud";
	}
	
	@Override
	protected String getCloseCallBackKey() {
		return "IMPORT_INVOICE_IN_MOB";
	}

	@Override
	protected String getMobClicKey() {
		// Returns null if no click has been recorded on this page yet.
		return this.getPageCache().get("clickkey");
	}
	
}
