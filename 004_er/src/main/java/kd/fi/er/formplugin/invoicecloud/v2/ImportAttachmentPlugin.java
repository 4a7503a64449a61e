/*
 * Base form plugin for bills that import invoice attachments from invoice cloud. It keeps a
 * boolean enable field, isenableinvoice by default, in step with the cost-bearing company's
 * invoice cloud setting. The field is set when new data is created, after binding when it is empty
 * or the bill came from a push, and whenever the cost company changes. The field then drives the
 * visibility of four header buttons. Item clicks open the invoice selection page, the invoice list
 * or the delete-attachment page, and subclasses can override the field and callback keys.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IMobileView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;

import org.apache.commons.lang3.StringUtils;

public class ImportAttachmentPlugin extends AbstractImportInvoicePlugin {
	protected static final String HEAD_IMPORT_INVOICE = "selectinvoice";
	protected static final String HEAD_VIEW_INVOICE = "viewinvoice";
	protected static final String HEAD_VIEW_ATTACH = "viewattach";
	protected static final String ATTACHMENT_PANEL = "attachmentpanel";
	protected static final String HEAD_DELETE_ATTACH = "deleteattach";
	private static final Log logger = LogFactory.getLog(ImportAttachmentPlugin.class);

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		// Each toolbar gets a listener only if the form contains it, so forms with only one of
		// them still work.
		if (this.getControl("tbmain") != null) {
			this.addItemClickListeners(new String[] { "tbmain" });
		}
		if (this.getControl("bar_reim") != null) {
			this.addItemClickListeners(new String[] { "bar_reim" });
		}
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		super.afterCreateNewData(e);
		DynamicObject costCompany = this.getCostCompanyDO();
		this.setInvoiceCloudEnable(costCompany);
	}

	@Override
	public void afterBindData(final EventObject e) {
		super.afterBindData(e);
		// 启用标识为空或单据为下推生成时，按费用承担公司重新设置
		Object invoiceCloudEnable = null;
		// On forms without the enable field, invoiceCloudEnable stays null and the buttons end up
		// hidden.
		if (this.getModel().getDataEntityType().getProperty(this.invoiceCloudEnableKey()) != null) {
			invoiceCloudEnable = this.getModel().getValue(this.invoiceCloudEnableKey());
			// Bills created by push are recalculated from their own cost company instead of
			// keeping the value carried over.
			boolean isPush = this.getModel().getDataEntity().getDataEntityState().isPushChanged();
			if (invoiceCloudEnable == null || isPush) {
				DynamicObject costCompany = this.getCostCompanyDO();
				this.setInvoiceCloudEnable(costCompany);
				invoiceCloudEnable = this.getModel().getValue(this.invoiceCloudEnableKey());
			}
		}
		// Boolean.TRUE.equals treats both null and false as hidden.
		setInvoiceFunctionVisibile(Boolean.TRUE.equals(invoiceCloudEnable));
	}

	/** 通过发票云启用 控制按钮显示 */
	private void setInvoiceFunctionVisibile(final Boolean visible) {
		this.getView().setVisible(visible,
				new String[] { HEAD_IMPORT_INVOICE, HEAD_VIEW_INVOICE, HEAD_DELETE_ATTACH, HEAD_VIEW_ATTACH });
	}

	@Override
	public void processInvoiceVO(final InvoiceContext context) {

	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		e.setSkipNoField(true);
	}

	@Override
	public void itemClick(final ItemClickEvent evt) {
		final String itemKey = evt.getItemKey();
		String entityName = this.getModel().getDataEntity().getDataEntityType().getName();
		if (StringUtils.equalsIgnoreCase(itemKey, HEAD_VIEW_INVOICE)) {
			// When the form has the attachment entry and it holds no rows, a tip is shown and
			// nothing else happens.
			if (this.getModel().getProperty("invoiceattachinfo") != null && this.getView().getModel().getEntryRowCount("invoiceattachinfo") == 0) {
				this.getView().showTipNotification(ResManager.loadKDString(
								"暂无附件数据。","TripSyncPullSelPlugin_1", "fi-er-business", new Object[0]
																			));
				return;
			}
			// Shared application and shared approval bills stop here, so view-invoice opens no
			// list for them.
			if (ErEntityTypeUtils.isShareBill(entityName)) {//共享申请与共享审批，不查询发票列表
				return;
			}
		}
		// The import button opens the selection page with an empty first argument and "1"; view
		// and view-attach open the list with no serial numbers.
		if (StringUtils.equalsIgnoreCase(itemKey, HEAD_IMPORT_INVOICE)) {
			// 查询发票列表
			this.showSelectedInvoicePage("", "1", this.getExtView());
		} else if (StringUtils.equalsIgnoreCase(itemKey, HEAD_VIEW_INVOICE)
				|| StringUtils.equalsIgnoreCase(itemKey, HEAD_VIEW_ATTACH)) {
			// 查看输入的发票号码列表
			this.showInvoiceList(Lists.newArrayListWithExpectedSize(0));
		} else if (StringUtils.equalsIgnoreCase(itemKey, HEAD_DELETE_ATTACH)) {
			this.showDeleteAttachPage();
		}
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String name = e.getProperty().getName();
		final Object newValue = e.getChangeSet()[0].getNewValue();
		if (StringUtils.equals(name, this.getCostCompanyKey())) {
			// A cleared cost company arrives as null and sets the flag to false.
			this.setInvoiceCloudEnable((DynamicObject) newValue);
			if (this.getModel().getDataEntityType().getProperty(this.invoiceCloudEnableKey()) != null) {
				final Object invoiceCloudEnable = this.getModel().getValue(this.invoiceCloudEnableKey());
				setInvoiceFunctionVisibile(Boolean.TRUE.equals(invoiceCloudEnable));
			}
		}
	}

	protected String getCostCompanyKey() {
		return "costcompany";
	}

	protected void setInvoiceCloudEnable(final DynamicObject costCompany) {
		boolean isEnable = false;
		if (costCompany != null) {
			// The company pk is cast to Long for the config lookup.
			isEnable = KingdeeInvoiceCloudConfig.isEnabled((Long) costCompany.getPkValue());
		}
		final String proName = this.invoiceCloudEnableKey();
		if (this.getModel().getDataEntityType().getProperty(proName) != null) {
			// The value is only written when the form defines the field, so forms without it
			// silently skip this.
			this.getModel().setValue(proName, isEnable);
		}
	}

	/** 发票云启用字段key */
	protected String invoiceCloudEnableKey() {
		return "isenableinvoice";
	}

	@Override
	protected String getCloseCallBackKey() {
		return HEAD_IMPORT_INVOICE;
	}

	@Override
	public void showInvoiceList(List<String> serialNos) {
		// Blank entries are removed from the caller's list in place, so the list must be mutable;
		// itemClick passes a new empty one.
		serialNos.removeIf(StringUtils::isBlank);
		final String taxRegNum = this.getTaxRegNum();
		// A missing cost company yields "" from getTaxRegNum, so it also leads to this tip.
		if (StringUtils.isBlank(taxRegNum)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先维护组织的发票云配置",
					"AbstractImportInvoiceForReimPCPlugin_2", "fi-er-formplugin", new Object[0]));
			return;
		}
		// 查看发票列表
		ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(this, this.getModel(), serialNos,
				ErCommonUtils.getPk(this.getCostCompanyDO()), "1");
	}

	@Override
	public boolean isPc() {
		// This counts as PC only when the request client is not "mobile" and the view is not a
		// mobile view; either one makes it mobile.
		return !"mobile".equals(RequestContext.get().getClient()) &&
				!(this.getView() instanceof IMobileView);
	}

	@Override
	public String getTaxRegNum() {
		final DynamicObject costCompanyDO = this.getCostCompanyDO();
		if (costCompanyDO == null) {
			return "";
		}
		return KingdeeInvoiceCloudConfig.getTaxRegNum((Long) costCompanyDO.getPkValue());
	}

	@Override
	public String getCustomeEventName() {
		return "";
	}

	@Override
	protected boolean isUseExpenseDate() {
		return false;
	}

	@Override
	protected DynamicObject getCompany(final DynamicObject dataEntity) {
		// The company is read from the entity's "company" field, separate from the cost company
		// used for invoice cloud settings.
		return dataEntity.getDynamicObject("company");
	}
}
