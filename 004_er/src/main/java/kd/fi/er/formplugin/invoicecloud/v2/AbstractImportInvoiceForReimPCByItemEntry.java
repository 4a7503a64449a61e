/*
 * Base PC form plugin that imports invoices against one selected expense or trip item line.
 * beforeItemClick guards the rule-based import button, whose key comes from
 * getAnotherCloseCallBackKey, so it runs only when a line is selected and that line has no invoice
 * number yet. importInvoiceByExpenseOrTripItem takes one of two paths. In a dev setup it feeds
 * simulated JSON from QueryBySerialNoAction straight into executeProcess. Otherwise it opens the
 * invoice selection page with the serial numbers already mapped to the selected entry.
 * processInvoiceVO then registers ten services against one shared InvoiceContext, and subclasses
 * supply the selected item, bill type, validation and item creation service.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.util.InvoiceProcessUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalMergeExpenseOrTripItemInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoicesInOneServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 * describe: 差旅单个人分录行为行项的导入
 */
public abstract class AbstractImportInvoiceForReimPCByItemEntry extends AbstractImportInvoicePlugin {
    /**
     * Shared by the import paths to record failures; errors are also shown to the user.
     */
    private static final Log log = LogFactory.getLog(AbstractImportInvoiceForReimPCByItemEntry.class);

    /**
     * 活动页面选择条整单关闭时，不需要将选择的发票显示到发票列表中
     *  @param serialNos 电子发票流水号
     */
    @Override
    public void showInvoiceList(List<String> serialNos) {

    }

    @Override
    public boolean isPc(){
        // 是PC端
        return true;
    }

    /**
     * Returns false here, and subclasses can override it; the value feeds both
     * getIncrementalService and isUseExpenseDate.
     */
    public boolean isTrip(){
        // 是差旅的出差申请单和报销单
        return false;
    }

    /**
     * Runs the parent's checks first, then acts only for the rule-based import key: the click is
     * cancelled when no item line is selected, or when the selected line is already linked to an
     * invoice.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String clickKey = evt.getItemKey();
        if (StringUtils.equals(getAnotherCloseCallBackKey(), clickKey)) {

            DynamicObject seletedItem = getSelectedItem();
            if (seletedItem == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选中某一行费用明细分录后再导入发票。", "AbstractImportInvoiceForReimPCByItemEntry_3", "fi-er-formplugin",
                        new Object[0]));
                evt.setCancel(true);
                return;
            }
            // A non-blank invoiceno_entry marks the line as already linked, so importing onto it
            // is refused and the click is cancelled.
            String invoiceCode = seletedItem.getString("invoiceno_entry");
            if (StringUtils.isNotBlank(invoiceCode)) {
                getView().showTipNotification(ResManager.loadKDString("所选费用分录行已有关联发票信息，请选择或新建其他费用分录行再进行按规则导入发票操作。", "AbstractImportInvoiceForReimPCByItemEntry_2", "fi-er-formplugin",
                        new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 判断前置条件,返回值为true时，可继续导入
     * @return boolean
     */
    protected abstract boolean validateBeforeImport();

    /**
     * 数电发票导入按钮点击事件：
     * 1. 测试环境走模拟数据否则走实体数据
     */
    protected void importInvoiceByExpenseOrTripItem(String entryIdentifier){
        // 导入前置条件不满足，则返回
        if(!validateBeforeImport()){
            return;
        }

        // The simulator path is taken only when running in dev with the PC simulator flag turned
        // off; every other case opens the real invoice selection page.
        if(ErStdConfig.isDev() && !ErStdConfig.getShowImportInvoiceDataSimulatorPC()){
            QueryBySerialNoAction action = new QueryBySerialNoAction("test");
            // 模拟的电子发票测试
            String apiReturnJson = action.execute();
            // Parsing or processing failures are logged and shown as an error notification instead
            // of propagating out of the click handler.
            try {
                List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                // 调用统一的发票处理
                executeProcess(invoiceVOs);
            } catch (Exception e) {
                log.info("导入发票报错：", e);
                getView().showErrorNotification(e.getMessage());
                return;
            }
        } else {
            String serialNo = getEntryInvoiceSerialNo(entryIdentifier);
            // Opens the selection page with the comma-joined serial numbers of invoices already
            // mapped to the selected entry row.
            super.showSelectedInvoicePage(serialNo == null ? "" : serialNo, getExtView());
        }
    }

    /**
     * Takes the first selected grid row, maps its entry id to invoice ids through
     * InvoiceUtils.mapInvoiceSet, then joins the serialno of the matching invoiceentry rows with
     * commas. For example, two mapped invoices with serial numbers A and B give "A,B", and no
     * mapped invoices give an empty string. At least one row must be selected, since
     * selectedRows[0] is read directly.
     */
    private String getEntryInvoiceSerialNo(String entryIdentifier) {
        EntryGrid entryGrid = this.getView().getControl(entryIdentifier);
        int[] selectedRows = entryGrid.getSelectRows();
        Long entryId = ErCommonUtils.getPk(this.getModel().getEntryEntity(entryIdentifier).get(selectedRows[0]));
        Set<Long> invoiceIds = InvoiceUtils.mapInvoiceSet(this.getModel().getDataEntity(true), entryId);
        String serialNo = this.getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry").stream()
                .filter(v -> invoiceIds.contains(v.getPkValue())).map(v -> v.getString("serialno"))
                .collect(Collectors.joining(","));

        return serialNo;
    }

    /**
     * 导入的发票VO数据处理的插件,可以通过重写这个方法来添加自定义的导入处理
     */
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        // All services share invoiceContext. The copy service also gets the invoice currency, and
        // the mapping service gets the bill type and the current bill data entity. Each one is
        // passed to addProcessServices in the order written below, with duplicate removal first
        // and creation of expense or trip items last.
        IDataModel model = getModel();
        // 去重服务
        IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        // 初始化发票服务
        IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);
        // 初始化拷贝服务
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(
                invoiceContext, getView().getEntityId());
        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl)copyInvoiceVOToInvoiceEntryBOService).setInvoiceCurrencyId(getInvoiceCurrency());
        // 初始化金额优惠服务
        IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
        // 差旅单个人分录行为行项的服务
        IInvoiceService mappingExpenseOrTripItemInvoiceService = new MappingItemWithOrgInvoiceServiceImp(
                invoiceContext, getBillType(), model.getDataEntity(true));
        // 明细中选中的一整条费用明细，即生成的发票的合并服务
        IInvoiceService mergeInvoiceServiceImpl = getMergeItemService(invoiceContext);
        // 初始化发票增量服务
        IncrementalServiceI incrementServiceImpl = getIncrementalService(invoiceContext);
        // 初始化个人报销前置导入发票服务
        IInvoiceService afterImportInvoiceService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext,
                getView());
        // 获取生成发票服务
        IInvoiceService createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);
        // 获取费用或行程项目生成服务
        IInvoiceService createExpenseOrTripItemService = getCreateExpenseOrTripItemService(invoiceContext);

        // 添加处理链
        addProcessServices(removeDuplicateInvoiceService);
        addProcessServices(addInvoiceItemService);
        addProcessServices(copyInvoiceVOToInvoiceEntryBOService);
        addProcessServices(offsetAmountInvoiceService);
        addProcessServices(mappingExpenseOrTripItemInvoiceService);
        addProcessServices(mergeInvoiceServiceImpl);
        addProcessServices(incrementServiceImpl);
        addProcessServices(afterImportInvoiceService);
        addProcessServices(createInvoiceEntryServiceImpl);
        addProcessServices(createExpenseOrTripItemService);
    }

    /**
     * This and the next public or protected factories let a subclass swap one service in the chain
     * without rewriting processInvoiceVO.
     */
    public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new RemoveDuplicateInvoiceServiceImpl(invoiceContext, getModel());
    }

    public PreHandleInvoiceService getPreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new PreHandleInvoiceServiceImpl(invoiceContext);
    }

    public IncrementalServiceI getIncrementalService(InvoiceContext invoiceContext) {
        // Receives isTrip() at construction, and the invoice currency is set before the service is
        // returned.
        IncrementalServiceI service = new IncrementalMergeExpenseOrTripItemInvoiceServiceImp(invoiceContext, getModel(), isTrip());
        service.setInvoiceCurrencyId(getInvoiceCurrency());
        return service;
    }

    protected CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
        return new CreateInvoiceEntryServiceImpl(invoiceContext, getModel());
    }


    /**
     * 获取开票方税务登记号
     *
     * @return String 税务登记号
     */
    @Override
    public String getTaxRegNum() {
        // Reads the tax registration number from the invoice cloud config of the bill's
        // costcompany. When no cost company is set, it logs the fact and returns an empty string
        // rather than null.
        DynamicObject costCompanyDO = (DynamicObject)getModel().getValue("costcompany");
        if (costCompanyDO == null) {
            log.info("当前单据费用承担公司为空");
            return "";
        }
        return KingdeeInvoiceCloudConfig.getTaxRegNum((Long)costCompanyDO.getPkValue());
    }

    /**
     * 自定义处理的服务，子类重写
     */
    @Override
    public String getCustomeEventName() {
        // An empty name means no custom event by default.
        return "";
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Expands invoice_entry_container whenever a row is added to invoiceentry, so the new
        // invoice row is in view; additions to other entries are ignored.
        String name = e.getEntryProp().getName();
        if (StringUtils.equals(name, "invoiceentry")) {
            AdvContainer invoiceHeadAdvCtn = (AdvContainer)this.getControl("invoice_entry_container");
            invoiceHeadAdvCtn.setCollapse(false);
        }
    }

    /**
     * 获取选中的分录行或行程行
     * @return 分录ID
     */
    protected abstract Long getOrSetSelectedExpenseEntryId();


    /**
     * 获取创建费用或行程项目服务
     */
    protected abstract IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext);

    public abstract MappingItemWithOrgInvoiceServiceImp.BillType getBillType();

    public IInvoiceService getMergeItemService(InvoiceContext invoiceContext) {
        // Chooses the merge service from the cached click key. The rule-based import key uses
        // MergeInvoiceServiceImpl bound to the currently selected item. Any other key uses
        // MergeInvoicesInOneServiceImpl keyed by the entry id from getOrSetSelectedExpenseEntryId.
        // Both copy the non-offset tax amount import flag.
        if (checkCacheClickKey(getAnotherCloseCallBackKey())){
            MergeInvoiceServiceImpl service = new MergeInvoiceServiceImpl(invoiceContext, getView().getEntityId(), getModel());
            service.setCurSelectedItem(getSelectedItem());
            service.setImportNonDeductionTaxAmount(isNonOffsetImportTaxAmout());
            return service;
        }else {
            MergeInvoicesInOneServiceImpl service = new MergeInvoicesInOneServiceImpl(invoiceContext, getOrSetSelectedExpenseEntryId(), getModel());
            service.setImportNonDeductionTaxAmount(isNonOffsetImportTaxAmout());
            return service;
        }
    }

    @Override
    protected boolean isUseExpenseDate() {
        // Expense bills (isTrip false) use the expense date; trip bills do not.
        return !isTrip();
    }

    /**
     * 获取选中的费用或行程分录行
     * @return 选中的dy
     */
    protected abstract DynamicObject getSelectedItem();

    /**
     * v2的实现
     * @param context 发票的上下文
     */
    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context){
        // 刷新浏览器的联动效果
        InvoiceProcessUtil.refreshLinkage(getExtView());
    }
}
