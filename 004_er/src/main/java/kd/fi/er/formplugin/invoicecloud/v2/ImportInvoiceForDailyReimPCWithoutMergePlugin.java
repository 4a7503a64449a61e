/*
 * Imports invoices from the invoice cloud into a daily reimbursement bill on PC, keeping each
 * invoice as its own row instead of merging. A toolbar click whose key matches getCloseCallBackKey
 * opens the invoice selection page; in dev mode with the PC simulator off, it instead fetches a
 * test serial-number query and runs executeProcess on the parsed invoices directly.
 * processInvoiceVO builds the processing chain, registering ten services with addProcessServices
 * in a fixed order: bill pre-import handling, duplicate removal, pre-handling, VO-to-entry
 * copying, offset amounts, expense-item mapping, no-merge grouping, public-reimbursement
 * pre-import, invoice entry creation and expense item entry creation. Several of these come from
 * overridable factory methods, so a subclass can swap one step and keep the rest. After
 * processing, loadAfterProcessUpdateData refreshes item offsets and linkage on the extended view.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.util.InvoiceProcessUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.NoMergeInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 * 日常报销单PC端通过发票云导入发票，不合并
 */
public class ImportInvoiceForDailyReimPCWithoutMergePlugin extends AbstractImportInvoicePlugin {
    private static final Log log = LogFactory.getLog(ImportInvoiceForDailyReimPCWithoutMergePlugin.class);

    /**
     * Reports expense items as the bill type. processInvoiceVO passes the same ExpenseItem
     * constant straight to the mapping service rather than calling this method.
     */
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    @Override
    protected String getCloseCallBackKey() {
        // The key doubles as the toolbar item key that itemClick compares against. For example,
        // entity er_dailyreimbursebill with specialbill "B" gives "selectinvoicenomerge1", and the
        // same entity with any other specialbill value gives "selectinvoicenomerge". Any other
        // entity always gets "selectinvoicenomerge".
        IFormView view = getView();

        String entryName = getView().getEntityId();
        if (StringUtils.equals("er_dailyreimbursebill", entryName)) {
            boolean isShow = StringUtils.equals("B", (String) view.getModel().getValue("specialbill"));
            return isShow ? "selectinvoicenomerge1" : "selectinvoicenomerge";
        } else {
            return "selectinvoicenomerge";
        }
    }

    @Override
    public void showInvoiceList(List<String> serialNos) {

    }

    /**
     * PC端 true
     */
    @Override
    public boolean isPc() {
        return true;
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        final String itemKey = evt.getItemKey();
        // The dev shortcut runs only when dev mode is on, the PC simulator flag is off and the key
        // matches exactly. The normal branch below compares the key case-insensitively.
        if (ErStdConfig.isDev() && !ErStdConfig.getShowImportInvoiceDataSimulatorPC() && itemKey.equals(getCloseCallBackKey())) {
            QueryBySerialNoAction action = new QueryBySerialNoAction("test");
            String apiReturnJson = action.execute();
            // A parse or processing failure is logged and shown as an error notification, and the
            // method returns without opening the selection page.
            try {
                List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                executeProcess(invoiceVOs);
            } catch (Exception e) {
                log.error(e);
                this.getView().showErrorNotification(e.getMessage());
                return;
            }
        } else {
            if (StringUtils.equalsIgnoreCase(itemKey, getCloseCallBackKey())) {
                this.showSelectedInvoicePage(this.getExtView());
            }
        }
    }

    /**
     * 组装发票导入的处理服务
     */
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        IDataModel model = this.getModel();
        //发票导入前单据数据处理
        IInvoiceService beforeImportServiceImpl = getBeforeImportInvoiceServiceImpl(invoiceContext);
        IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);
        // setInvoiceCurrencyId is not part of IInvoiceService, so the instance is cast to the
        // concrete class to pass in the bill's invoice currency.
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, this.getView().getEntityId());
        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl) copyInvoiceVOToInvoiceEntryBOService).setInvoiceCurrencyId(getInvoiceCurrency());
        IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
        IInvoiceService mappingExpenseOrTripItemInvoiceService = new MappingItemWithOrgInvoiceServiceImp(invoiceContext, MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem, model.getDataEntity(true));
        // The no-merge step also takes the setting for importing tax amounts that are not
        // deducted, read from isNonOffsetImportTaxAmout.
        IInvoiceService mergeInvoiceServiceImpl = new NoMergeInvoiceServiceImpl(invoiceContext, this.getView().getEntityId(), this.getModel());
        ((NoMergeInvoiceServiceImpl)mergeInvoiceServiceImpl).setImportNonDeductionTaxAmount(isNonOffsetImportTaxAmout());
        // A second pre-import service, built from the view rather than the model. It is registered
        // after the merge step, while the daily-reimbursement pre-import service is registered
        // first.
        IInvoiceService beforeImportInvoiceService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext, this.getView());

        CreateInvoiceServiceI createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);
        IInvoiceService createExpenseOrTripItemService = getCreateExpenseOrTripItemService(invoiceContext);

        // The registration order below fixes the position of each step in the chain. For example,
        // duplicates are removed before the invoices are copied into entry objects.
        addProcessServices(beforeImportServiceImpl);
        addProcessServices(removeDuplicateInvoiceService);
        addProcessServices(addInvoiceItemService);
        addProcessServices(copyInvoiceVOToInvoiceEntryBOService);
        addProcessServices(offsetAmountInvoiceService);
        addProcessServices(mappingExpenseOrTripItemInvoiceService);
        addProcessServices(mergeInvoiceServiceImpl);
        addProcessServices(beforeImportInvoiceService);
        addProcessServices(createInvoiceEntryServiceImpl);
        addProcessServices(createExpenseOrTripItemService);

    }

    /**
     * 生成费用项目分录服务
     */
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // Passes isOrgOffset so that expense item entries are created using the organisation's
        // offset setting.
        return new CreateExpenseItemEntryServiceImpl(invoiceContext, this.getModel(), isOrgOffset());
    }

    /**
     * 日常报销导入发票前单据处理服务
     */
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext, this.getModel());
    }

    /**
     * 发票导入，去重服务
     */
    public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new RemoveDuplicateInvoiceServiceImpl(invoiceContext, this.getModel());
    }

    /**
     * 发票导入前数据处理实现类
     */
    public PreHandleInvoiceService getPreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new PreHandleInvoiceServiceImpl(invoiceContext);
    }

    /**
     * 生成发票分录服务
     */
    protected CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
        return new CreateInvoiceEntryServiceImpl(invoiceContext, this.getModel());
    }


    @Override
    public String getTaxRegNum() {
        // Looks up the tax registration number from the invoice cloud config by the primary key of
        // the cost-bearing company. If costcompany is empty, it logs the fact and returns an empty
        // string.
        DynamicObject costCompanyDO = (DynamicObject) this.getModel().getValue("costcompany");
        if (costCompanyDO == null) {
            log.info("当前单据费用承担公司为空");
            return "";
        }
        return KingdeeInvoiceCloudConfig.getTaxRegNum((Long) costCompanyDO.getPkValue());

    }

    @Override
    public String getCustomeEventName() {
        return "";
    }

    /**
     * 添加到发票列表后，展开列表
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Expands the invoice entry container whenever a row is added to invoiceentry, so that
        // newly imported invoices are visible.
        String name = e.getEntryProp().getName();
        if (StringUtils.equals(name, "invoiceentry")) {
            AdvContainer invoiceHeadAdvCtn = this.getControl("invoice_entry_container");
            invoiceHeadAdvCtn.setCollapse(false);
        }
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        // Takes the company from the bill's "company" field.
        return dataEntity.getDynamicObject("company");
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    /**
     * Runs after the chain finishes, updating the offset on the expense items first and then
     * refreshing linked data on the extended view.
     */
    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        // 更新费用项目的抵扣信息
        InvoiceOffsetUtils.updateItemOffset(getExtView());
        // 刷新联动数据
        InvoiceProcessUtil.refreshLinkage(getExtView());
    }

    @Override
    protected boolean isUseExpenseDate() {
        return true;
    }
}
