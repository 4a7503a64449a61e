/*
 * Drives invoice import for reimbursement bills in one-for-one mode. processInvoiceVO builds
 * twelve IInvoiceService steps and registers them with addProcessServices in a fixed order. Five
 * of those steps come from abstract factories that subclasses implement, and three more come from
 * overridable factory methods. Clicking the item whose key matches getCloseCallBackKey normally
 * opens the PC import page after checking the cost company, its cloud configuration and its firm
 * name. In a development environment with the PC simulator switched off, the same click instead
 * fetches sample JSON and runs executeProcess directly. After processing, the linked fields on the
 * extended view are refreshed.
 */
package kd.fi.er.formplugin.invoicecloud.v2.collection.one4one;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.util.InvoiceProcessUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoicesOne4OneServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 导入发票抽象类, 按一单一发模式处理导入的发票
 */
public abstract class AbstractImportInvoiceForReimOne4One extends AbstractImportInvoicePlugin {
    private static final Log log = LogFactory.getLog(AbstractImportInvoiceForReimOne4One.class);

    @Override
    public void showInvoiceList(List<String> serialNos) {

    }

    /**
     * Each step shares the same InvoiceContext. The order of the addProcessServices calls below
     * sets their sequence: duplicate removal and preprocessing run before the copy into entry
     * objects, offsetting and mapping run before merging, and invoice entries are created before
     * expense or trip items.
     */
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        //处理发票之前的数据
        IInvoiceService beforeImportServiceImpl = getBeforeImportInvoiceServiceImpl(invoiceContext);
        //移除重复发票
        IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        //发票预处理
        IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);
        //拷贝到发票实体
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext,getView().getEntityId());
        //处理票据币别
        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl) copyInvoiceVOToInvoiceEntryBOService).setInvoiceCurrencyId(getInvoiceCurrency());
        //表体表头抵消
        IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
        //根据组织映射项目、币别、档案
        IInvoiceService mappingExpenseOrTripItemInvoiceService = getMappingItemImpl(invoiceContext);
        //发票一单一发的合并处理
        IInvoiceService mergeInvoiceServiceImpl = new MergeInvoicesOne4OneServiceImpl(invoiceContext
                , getView().getEntityId(), getModel());
        //处理不抵扣的税额之前, 判断是否导入
        ((MergeInvoiceServiceImpl) mergeInvoiceServiceImpl).setImportNonDeductionTaxAmount(isNonOffsetImportTaxAmout());
        //创建明细之前的处理
        IInvoiceService BeforeCreateItemServiceImpl = getBeforeCreateItemServiceImpl(invoiceContext);
        //导入前处理现有单据的数据
        IInvoiceService beforeImportInvoiceService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext, getView());
        //创建发票
        IInvoiceService createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);
        //创建费用明细/行程信息
        IInvoiceService createExpenseOrTripItemService = getCreateExpenseOrTripItemService(invoiceContext);
        //创建明细之后的处理
        IInvoiceService afterCreateExpenseOrTripItemService = getAfterCreateExpenseOrTripItemService(invoiceContext);
        this.addProcessServices(beforeImportServiceImpl);
        this.addProcessServices(removeDuplicateInvoiceService);
        this.addProcessServices(addInvoiceItemService);
        this.addProcessServices(copyInvoiceVOToInvoiceEntryBOService);
        this.addProcessServices(offsetAmountInvoiceService);
        this.addProcessServices(mappingExpenseOrTripItemInvoiceService);
        this.addProcessServices(mergeInvoiceServiceImpl);
        this.addProcessServices(BeforeCreateItemServiceImpl);
        this.addProcessServices(beforeImportInvoiceService);
        this.addProcessServices(createInvoiceEntryServiceImpl);
        this.addProcessServices(createExpenseOrTripItemService);
        this.addProcessServices(afterCreateExpenseOrTripItemService);
    }

    /**
     * Overridable default factories, so a subclass can swap preprocessing, duplicate removal or
     * invoice entry creation without rebuilding the whole pipeline.
     */
    public PreHandleInvoiceService getPreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new PreHandleInvoiceServiceImpl(invoiceContext);
    }

    public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new RemoveDuplicateInvoiceServiceImpl(invoiceContext, this.getModel());
    }
    protected CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
        return new CreateInvoiceEntryServiceImpl(invoiceContext,getModel());
    }

    @Override
    public String getTaxRegNum() {
        // Returns "" after logging when the bill has no cost company; otherwise the tax
        // registration number is read for the company's primary key, which is cast to Long.
        DynamicObject costCompanyDO = this.getCostCompanyDO();
        if (costCompanyDO == null) {
            log.info("当前单据费用承担公司为空");
            return "";
        }
        return KingdeeInvoiceCloudConfig.getTaxRegNum((Long) (costCompanyDO.getPkValue()));
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // The development shortcut applies only when the environment is marked as development, the
        // PC simulator flag is off, and the key matches exactly. The normal branch below compares
        // the key ignoring case.
        if (ErStdConfig.isDev() && !ErStdConfig.getShowImportInvoiceDataSimulatorPC() && itemKey.equals(getCloseCallBackKey())) {
            QueryBySerialNoAction action = new QueryBySerialNoAction("test");
            String apiReturnJson = action.execute();
            // Parse or processing failures are logged and shown as an error notification instead
            // of being thrown to the form.
            try {
                List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                executeProcess(invoiceVOs);
            } catch (Exception e) {
                log.error(e);
                getView().showErrorNotification(e.getMessage());
            }
        } else if (StringUtils.equalsIgnoreCase(itemKey, getCloseCallBackKey())) {
            showSelectedInvoicePage();
        }
    }

    /**
     * 打开PC端导入发票页面, 子类可重写
     */
    protected void showSelectedInvoicePage() {
        // Three checks run in turn: cost company present, cloud configuration present, firm name
        // not blank. The first one that fails shows a tip and stops without opening the page.
        DynamicObject costCompany = this.getCostCompanyDO();
        if(costCompany == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写费用承担公司", "AbstractImportInvoiceForReimOne4One_0", "fi-er-formplugin", new Object[0]));
            return;
        } else {
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig((Long) costCompany.getPkValue());
            if(config == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。", "AbstractImportInvoiceForReimOne4One_1", "fi-er-formplugin", new Object[0]));
                return;
            } else {
                String firmName = config.getFirmname();
                if(StringUtils.isBlank(firmName)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前费用承担公司的企业工商登记名称未填写，请联系管理员设置后再使用发票导入功能。", "AbstractImportInvoiceForReimOne4One_2", "fi-er-formplugin", new Object[0]));
                    return;
                }
            }
        }

        //打开PC导入发票页面
        ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
        // The bill id sent to the import page is the cloud-side cached bill number, not the bill's
        // own billno field.
        importRequestParam.setBillId(APIHelper.getBillNoCachedInCloud(this.getModel().getDataEntity()));
        importRequestParam.setTaxRegNum(getTaxRegNum());
        importRequestParam.setInvoiceCompanyId((Long) getCostCompanyDO().getPkValue());
        importRequestParam.setEntityName(getView().getEntityId());

        // The alternative callback key is used only when checkCacheClickKey accepts it; otherwise
        // the page closes back to the standard key that itemClick listens for.
        String callBackKey = getAnotherCloseCallBackKey();
        if (!checkCacheClickKey(callBackKey)) {
            callBackKey = getCloseCallBackKey();
        }

        ShowInvoiceCloudPageUtil.showImportInvoicePageInPC(this, this.getModel(), new CloseCallBack(this, callBackKey), importRequestParam);
    }

    /**
     * 导入之前处理的service
     */
    protected abstract IInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext);

    /**
     * 根据组织级配置映射项目、币别、档案
     */
    protected abstract IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext);

    /**
     * 在创建明细之前进行的操作
     */
    protected abstract IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext);

    /**
     * 创建明细
     */
    protected abstract IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext);

    /**
     * 创建明细之后的处理service
     */
    protected abstract IInvoiceService getAfterCreateExpenseOrTripItemService(InvoiceContext invoiceContext);

    /**
     * The bill type decides, in isUseExpenseDate, whether the expense date is used.
     */
    public abstract MappingItemWithOrgInvoiceServiceImp.BillType getBillType();

    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        InvoiceProcessUtil.refreshLinkage(getExtView());
    }

    @Override
    protected boolean isUseExpenseDate() {
        // Expense date is used for every bill type except TripItem.
        return getBillType() != MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }
}
