/*
 * Imports invoices into a public reimbursement bill with expense-item mapping turned off. The
 * constructor assembles five services over the shared InvoiceContext: pre-handling, copying
 * invoice VOs into invoice-entry BOs in the given currency, amount offsetting, pre-import handling
 * bound to the view, and creation of entry rows in the data model. process clears two entry
 * tables, then the inherited loop runs the services in that order.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.component;

import java.util.Arrays;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;

/**
 * @Description 对公报销免导入明细
 **/
public class ImportInvoiceForPubWithoutItemService extends InvoiceServiceComponent {
	private IDataModel dataModel;
	private IFormView view;
	
	public ImportInvoiceForPubWithoutItemService(
			InvoiceContext invoiceContext, IFormView view, IDataModel dataModel, long invoiceCurrency) {
		super(invoiceContext);
		this.dataModel = dataModel;
		this.view = view;
		IInvoiceService preHandleInvoiceService = new PreHandleInvoiceServiceImpl(invoiceContext);
		// 复制发票到发票分录BO
		IInvoiceService invoiceService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext,view.getEntityId());
		((CopyInvoiceVOToInvoiceEntryBOServiceImpl) invoiceService).setInvoiceCurrencyId(invoiceCurrency);
		// 免导入明细，不映射费用项
		((CopyInvoiceVOToInvoiceEntryBOServiceImpl) invoiceService).setMapExpenseItem(false);
		IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
		// 对公报销导入前处理
		IInvoiceService beforeImportService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext, this.view);
		// 发票数据转化为界面实体
		CreateInvoiceServiceI createInvoiceService = new CreateInvoiceEntryServiceImpl(invoiceContext, dataModel);
		// List order is the run order in the inherited process, so each step runs after the ones
		// listed before it; reordering changes what each step finds in the context.
		services.addAll(Arrays.asList(preHandleInvoiceService,invoiceService,offsetAmountInvoiceService,beforeImportService,createInvoiceService));
	}
	
	@Override
	public void process() {
		// Both entries are emptied before the pipeline runs, so rows the services create are not
		// added to rows already on the form.
		dataModel.deleteEntryData("invoiceentry");
		dataModel.deleteEntryData("invoiceandexpense");
		super.process();
	}
}
