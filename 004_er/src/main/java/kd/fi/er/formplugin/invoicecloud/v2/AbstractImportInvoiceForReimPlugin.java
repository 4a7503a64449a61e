/*
 * Imports invoices into reimbursement bills and keeps the invoice tables in step with the
 * subclass's expense-item entry. Three row sets are involved: invoice head rows in "invoiceentry",
 * link rows in "invoiceitementry", and item rows; each link row points at a head row through
 * invoiceheadentryid and at an item row through itementryid. When the cost company changes, the
 * plugin sets the invoice-cloud flag, runs the enable or disable hooks, and rewrites the buyer
 * name and tax number check flags on VAT invoice rows. processInvoiceVO registers a fixed chain of
 * invoice services, several of them supplied by overridable factory methods. Deleting rows
 * cascades in both directions through the link rows, and subclasses apply the item adjustments.
 * Submit is first checked for amounts and buyer data; if there are findings it is cancelled with a
 * confirm dialog and resubmitted from the callback with a skip flag set.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Submit;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.util.InvoiceProcessUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.afterProcessService.AfterProcessService;
import kd.fi.er.business.invoicecloud.v2.service.impl.afterProcessService.AfterProcessServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DoNothingImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalMergeExpenseOrTripItemInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.BillsFieldNameMappingUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.OperateOptionUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销差旅 => 智能发票报销
 * 按费用明细导入发票
 */
public abstract class AbstractImportInvoiceForReimPlugin extends AbstractImportInvoicePlugin {
    private static final Log log = LogFactory.getLog(AbstractImportInvoiceForReimPlugin.class);
    /**
     * Callback id for the pre-submit confirm dialog; confirmCallBack compares it ignoring case
     * before resubmitting.
     */
    private static final String INVOICE_SUBMIT_KEY = "invoice_Submit_Key";
    /**
     * Option variable that confirmCallBack sets to "true" on the resubmitted submit, so
     * invoiceAmountValidator skips its checks and does not ask the same question again.
     */
    private static final String INVOICE_AFTER_SUBMIT_KEY = "invoice_After_Submit_Key";
    protected final String INVOICE_ATTACH_PANEL_MB = "invoiceattachpanel";


    /**
     * Passed to setMobClicKey in click() before the delete-attachment page is opened for the
     * delete hyperlink.
     */
    public static final String DELETE_ATTACH_CALLBACK_KEY = "delete_attach_callback_key";


    //删除、查询发票附件相关控件标识
    protected final String DELETE_ATTACH = "deleteattach";
    /**
     * This key and QUERY_ATTACH_HYPERLINK are registered as click listeners in registerListener,
     * and click() dispatches on them.
     */
    protected final String DELETE_ATTACH_HYPERLINK = "deleteattach_hyperlink";
    protected final String QUERY_ATTACH_HYPERLINK = "queryattach_hyperlink";
    /**
     * Button key whose beforeClick runs checkInvoiceImport; the click can be cancelled if the
     * selected item row already carries an invoice number.
     */
    protected final String IMPORT_INVOICE_MERGEBY_ITEM = "importinvoicemergebyitem";

    protected final String TRIP_IMPORT_MERGE = "invoice_add";

    /**
     * 费用分录标识
     * @return
     */
    protected abstract String getItemEntryEntityKey();

    /**
     * 获取所有费用分录数据
     *
     * @return
     */
    protected abstract Collection<DynamicObject> getAllItemEntryDOs();


    /**
     * Registers the two attachment hyperlinks so that their clicks reach click() below; the
     * parent's listeners are registered first.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{DELETE_ATTACH_HYPERLINK, QUERY_ATTACH_HYPERLINK});
    }

    /**
     * After binding, refreshes in turn the invoice-cloud flag, the mobile invoice panel, the
     * delete-attachment button and tax editability; the null argument makes itemAmountEdit read
     * the bill's own "company" field.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateInvoiceCloudEnable();
        updateInvoiceLabelShow();
        this.setDeleteAttachButtonVisible();
        itemAmountEdit(null);
    }

    /**
     * Reads only the first entry of the change set. A cost company change rewrites the
     * invoice-cloud state, while a "company" change only recalculates tax and tax-rate editability
     * for the new company.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        IDataModel model = getModel();
        //处理发票云使能字段的更新
        if (StringUtils.equals(name, getCostCompanyKey())) {
            DynamicObject newCostCompanyDO = (DynamicObject) newValue;
            if (newValue != null) {
                // The enable check and the later steps all key on the new company's primary key,
                // which is cast to Long.
                boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled((Long) newCostCompanyDO.getPkValue());
                int invoiceEntryCount = model.getEntryRowCount("invoiceentry");
                setInvoiceCloudEnable(invoiceIsEnabled);
                if (invoiceIsEnabled) {
                    processWhenInvoiceIsEnable();
                    updateInvoiceValidateInfo((Long) newCostCompanyDO.getPkValue());
                } else {
                    // The warning is shown only when invoice rows already exist; any actual
                    // clearing is left to processWhenInvoiceIsDisable, which is empty in this
                    // class.
                    if (invoiceEntryCount > 0) {
                        getView().showTipNotification(ResManager.loadKDString("切换后的费用承担公司未启用发票云，即将清除发票相关信息。", "AbstractImportInvoiceForReimPlugin_0", "fi-er-formplugin"));
                    }
                    processWhenInvoiceIsDisable();
                }
                updateInvoiceLabelShow();
                InvoiceUtils.costChageRefreshItemTaxAmount(model, (Long) newCostCompanyDO.getPkValue());
            }
            // Runs even when the cost company was cleared to null, in which case none of the flag
            // or label updates above run.
            setDeleteAttachButtonVisible();
        } else if (StringUtils.equals(name, "company")) {
            DynamicObject newCompany = (DynamicObject) newValue;
            itemAmountEdit(newCompany);
        }
    }

    /**
     * Recomputes the buyer check flags and message for every VAT invoice row against the given
     * company's invoice-cloud data. It returns without touching any row when the company has no
     * config.
     */
    protected void updateInvoiceValidateInfo(Long companyId) {
        String result = ErStdConfig.get("invoicecloud.configpattern");
        InvoiceCloudCfgBO cfgbo = KingdeeInvoiceCloudConfig.getConfig(companyId);
        if (cfgbo == null) {
            return;
        }
        String companyName = KingdeeInvoiceCloudConfig.getCompanyNameBy(companyId);
        String taxRegNum = KingdeeInvoiceCloudConfig.getTaxRegNum(companyId);
        List<String> companyNames = Lists.newArrayList();
        List<String> taxRegNums = Lists.newArrayList();
        // Multi-entry company data is '='-separated and split pairwise: name "A=B" with tax number
        // "T1=T2" gives names [A, B] and numbers [T1, T2]. Without '=' both lists stay empty, so
        // the group branch below cannot be chosen.
        if (companyName != null && companyName.contains("=")) {
            companyNames = Arrays.asList(companyName.split("=")).stream().map(v ->
                    InvoiceUtils.removeSign(v)).collect(Collectors.toList());
            taxRegNums = Arrays.asList(taxRegNum.split("="));
        }
        IDataModel model = this.getModel();
        int invoiceCount = model.getEntryRowCount("invoiceentry");
        for (int rowIndex = 0;rowIndex < invoiceCount;rowIndex++){

            String invoiceType = (String)model.getValue("invoicetype",rowIndex);
            if(InvoiceUtils.VATINVOICE.contains(invoiceType)){
                // Group validation needs the "invoicecloud.configpattern" setting to be "2" after
                // trimming and at least two names; otherwise the raw, unsplit name and tax number
                // go to orgValidate.
                if(StringUtils.isNotEmpty(result) && StringUtils.equals(result.trim(), "2") && companyNames.size() > 1){
                    groupValidate(model, rowIndex,companyNames,taxRegNums);
                }else{
                    orgValidate(model, rowIndex,companyName,taxRegNum);
                }
            }
        }
    }

    /**
     * Flags use " " for not checked, "1" for pass and "0" for fail. A blank buyer name leaves both
     * flags " ". The loop pairs name i with tax number i.
     */
    private void groupValidate(IDataModel model, int rowIndex,List<String> companyNames,List<String> taxRegNums) {
        String buyerCompanyName = (String)model.getValue("buyerorgname",rowIndex);
        String buyerTaxNo = (String)model.getValue("buyertaxno",rowIndex);
        String personalInvoice = (String)model.getValue("personalinvoice",rowIndex);
        String passVerifyBuyerName = " ";
        String passVerifyBuyerTaxNo = " ";
        if(StringUtils.isNotBlank(buyerCompanyName)){
            buyerCompanyName = InvoiceUtils.removeSign(buyerCompanyName);
            for (int i = 0;i < companyNames.size();i++){
                String companyName = companyNames.get(i);
                // It breaks only when name and tax number both match, so a later entry with the
                // same name can still match the tax number. With names [A, A], numbers [T1, T2]
                // and buyer A/T2, i=0 sets the name flag and i=1 sets the tax flag, giving
                // "1"/"1".
                if(StringUtils.equals(companyName,buyerCompanyName)){
                    passVerifyBuyerName = "1";
                    if(StringUtils.equals(taxRegNums.get(i),buyerTaxNo)){
                        passVerifyBuyerTaxNo= "1";
                        break;
                    }
                }
            }

            // A personal invoice ("1") is never flagged, whatever matched. Otherwise, an unmatched
            // name fails both flags, and a matched name with no tax match fails only the tax flag.
            if(StringUtils.equals(personalInvoice, "1")) {
                passVerifyBuyerName = " ";
                passVerifyBuyerTaxNo = " ";
            }
            else {
                if(!StringUtils.equals(passVerifyBuyerName, "1")) {
                    passVerifyBuyerName = "0";
                    passVerifyBuyerTaxNo = "0";

                }
                if(StringUtils.equals(passVerifyBuyerName, "1")&& !StringUtils.equals(passVerifyBuyerTaxNo, "1"))
                    passVerifyBuyerTaxNo = "0";
            }
        }
        this.validateMsg(passVerifyBuyerName, passVerifyBuyerTaxNo,rowIndex);

    }

    /**
     * Unlike groupValidate, the tax number is checked even when the buyer name is blank. For
     * example, a blank buyer name with a mismatched tax number on a non-personal invoice gives
     * name " " and tax "0".
     */
    private void orgValidate(IDataModel model, int rowIndex,String companyName,String taxRegNum) {
        String buyerCompanyName = (String)model.getValue("buyerorgname",rowIndex);
        String buyerTaxNo = (String)model.getValue("buyertaxno",rowIndex);
        String personalInvoice = (String)model.getValue("personalinvoice",rowIndex);
        String passVerifyBuyerName = " ";
        String passVerifyBuyerTaxNo = " ";
        if(StringUtils.isNotBlank(buyerCompanyName)){
            buyerCompanyName = InvoiceUtils.removeSign(buyerCompanyName);
            companyName = InvoiceUtils.removeSign(companyName);
            if(StringUtils.isNotBlank(companyName) && StringUtils.equals(companyName, buyerCompanyName)) {
                passVerifyBuyerName = "1";
            }
            else {
                if(!StringUtils.equals(personalInvoice, "1"))
                    passVerifyBuyerName = "0";
            }
        }
        // A blank company tax number cannot pass, so such a row gets "0" unless it is a personal
        // invoice.
        if(StringUtils.isNotBlank(taxRegNum) && StringUtils.equals(taxRegNum, buyerTaxNo)) {
            passVerifyBuyerTaxNo = "1";
        }
        else {
            if(!StringUtils.equals(personalInvoice, "1"))
                passVerifyBuyerTaxNo = "0";
        }

        // Personal invoices end with both flags " ", which overrides the results of both checks
        // above.
        if(StringUtils.equals(personalInvoice, "1")) {
            passVerifyBuyerName = " ";
            passVerifyBuyerTaxNo = " ";
        }
        this.validateMsg(passVerifyBuyerName, passVerifyBuyerTaxNo,rowIndex);
    }

    /**
     * Builds the row's validation text from the two flags and the row's "sequencenum" value,
     * joining the parts with a full-width comma. It then stores the text and both flags on the
     * same row. For example, flags "0"/"0" with sequencenum "1" produce three joined messages.
     */
    private String validateMsg(String passVerifyBuyerName,String passVerifyBuyerTaxNo,int rowIndex){
        IDataModel model = this.getModel();
        StringBuilder validateMsg = new StringBuilder();
        // 连号发票判断
        String sequenceNum = (String)this.getModel().getValue("sequencenum", rowIndex);
        if(StringUtils.equals(passVerifyBuyerName, "0"))
            validateMsg.append(ResManager.loadKDString("发票抬头与企业名称不一致", "AbstractImportInvoiceForReimPlugin_1", "fi-er-formplugin"));
        if(StringUtils.equals(passVerifyBuyerTaxNo, "0")){
            // The builder is tested for existing text, so a separator is written only between two
            // parts and never at the start.
            if(StringUtils.isNoneBlank(validateMsg)){
                validateMsg.append('，');
            }
            validateMsg.append(ResManager.loadKDString("发票税号与企业税号不一致", "AbstractImportInvoiceForReimPlugin_2", "fi-er-formplugin"));
        }
        if(StringUtils.equals(sequenceNum, "1")){
            if(StringUtils.isNoneBlank(validateMsg)){
                validateMsg.append('，');
            }
            validateMsg.append(ResManager.loadKDString("发票连号", "AbstractImportInvoiceForReimPlugin_11", "fi-er-formplugin"));
        }
        model.setValue("validatemessage",validateMsg,rowIndex);
        model.setValue("passverifybuyername",passVerifyBuyerName,rowIndex);
        model.setValue("passverifybuyertaxno",passVerifyBuyerTaxNo,rowIndex);
        return validateMsg.toString();
    }

    /**
     * 处理导入发票数据
     *
     * @param invoiceContext
     */
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {

        // 处理之前操作
        IInvoiceService beforeImportServiceImpl = getBeforeImportInvoiceServiceImpl(invoiceContext);
        // 批量导入发票时，去除表格重复的发票
        IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        // 发票预处理
        IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);

        // 复制发票分录
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, getView().getEntityId());
        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl)copyInvoiceVOToInvoiceEntryBOService).setInvoiceCurrencyId(getInvoiceCurrency());

        // 金额抵减
        IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
        // 数据匹配
        IInvoiceService mappingExpenseOrTripItemInvoiceService = getMappingItemImpl(invoiceContext);
        // 同张发票分录合并
        IInvoiceService mergeInvoiceServiceImpl = getMergeInvoiceService(invoiceContext);
        ((MergeInvoiceService)mergeInvoiceServiceImpl).setImportNonDeductionTaxAmount(isNonOffsetImportTaxAmout());
        // 创建费用行之前处理
        IInvoiceService BeforeCreateItemServiceImpl = getBeforeCreateItemServiceImpl(invoiceContext);

        // 导入之前的操作
        IInvoiceService beforeImportInvoiceService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext, getView());

        // 初始化创建发票分录
        IInvoiceService createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);
        // 创建费用行
        IInvoiceService createExpenseOrTripItemService = getCreateExpenseOrTripItemService(invoiceContext);
        // 创建费用行之后处理
        IInvoiceService afterCreateExpenseOrTripItemService = getAfterCreateExpenseOrTripItemService(invoiceContext);

        // 添加
        addProcessServices(beforeImportServiceImpl);
        // The services are handed to addProcessServices in this order. beforeImportServiceImpl
        // comes from an overridable hook that does nothing by default, while
        // beforeImportInvoiceService is built with PubReimburseBeforeImportInvoiceServiceImpl and
        // the view, and is registered after the merge step.
        addProcessServices(removeDuplicateInvoiceService);
        addProcessServices(addInvoiceItemService);
        addProcessServices(copyInvoiceVOToInvoiceEntryBOService);
        addProcessServices(offsetAmountInvoiceService);
        addProcessServices(mappingExpenseOrTripItemInvoiceService);
        // When it was created, this service was cast to MergeInvoiceService to pass the
        // non-deduction tax setting, so any override of getMergeInvoiceService must return that
        // type or the cast fails. The copy service is likewise cast to
        // CopyInvoiceVOToInvoiceEntryBOServiceImpl to receive the invoice currency.
        addProcessServices(mergeInvoiceServiceImpl);
        addProcessServices(BeforeCreateItemServiceImpl);
        addProcessServices(beforeImportInvoiceService);
        addProcessServices(createInvoiceEntryServiceImpl);
        addProcessServices(createExpenseOrTripItemService);
        addProcessServices(afterCreateExpenseOrTripItemService);

    }

    /**
     * Factory for the pre-handling step of the chain; subclasses may return another
     * PreHandleInvoiceService.
     */
    public PreHandleInvoiceService getPreHandleInvoiceServiceImpl(InvoiceContext invoiceContext){
        return new PreHandleInvoiceServiceImpl(invoiceContext);
    }

    /**
     * Builds the incremental merge service against this model and sets its invoice currency from
     * getInvoiceCurrency; this default does not use curIndex.
     */
    public IncrementalServiceI getIncrementalService(InvoiceContext invoiceContext,int curIndex) {
        IncrementalServiceI service = new IncrementalMergeExpenseOrTripItemInvoiceServiceImp(invoiceContext, getModel());
        service.setInvoiceCurrencyId(getInvoiceCurrency());
        return service;
    }


    /**
     * 导入发票之前的处理，默认不做处理
     * @return
     */
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext){
        // Default first step of the chain, a DoNothingImpl; subclasses override it to act before
        // import.
        return new DoNothingImpl(invoiceContext);
    }

    /**
     * Duplicate removal compares the imported invoices against this plugin's model.
     */
    public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext){
        return new RemoveDuplicateInvoiceServiceImpl(invoiceContext,this.getModel());
    }

    /**
     * The returned object must also be a MergeInvoiceService, because processInvoiceVO casts it.
     */
    public IInvoiceService getMergeInvoiceService(InvoiceContext invoiceContext){
        return new MergeInvoiceServiceImpl(invoiceContext,this.getView().getEntityId(),this.getModel());
    }

    /**
     * Hook run after merging and before item rows are created; it does nothing by default.
     */
    protected IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext){
        return new DoNothingImpl(invoiceContext);
    }

    /**
     * Creates invoice entry rows in this plugin's model.
     */
    protected CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext){
        return new CreateInvoiceEntryServiceImpl(invoiceContext,this.getModel());
    }

    /**
     * Bill type passed to MappingItemWithOrgInvoiceServiceImp by getMappingItemImpl.
     */
    public abstract MappingItemWithOrgInvoiceServiceImp.BillType getBillType();

    /**
     * Supplies the step that creates expense or trip item rows; there is no default.
     */
    public abstract IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext);

    /**
     * Hook run after item rows are created; it does nothing by default.
     */
    public IInvoiceService getAfterCreateExpenseOrTripItemService(InvoiceContext invoiceContext){
        return new DoNothingImpl(invoiceContext);
    }




    /**
     * Builds an AfterProcessServiceImpl over this view and context.
     */
    public AfterProcessService getAfterProcessService(InvoiceContext invoiceContext){
        return new AfterProcessServiceImpl(this.getView(),invoiceContext);
    }

    /**
     * After processing, the invoice-to-item linkage is refreshed first, and the item offsets are
     * then recomputed on the same view.
     */
    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        InvoiceProcessUtil.refreshLinkage(getExtView());
        InvoiceOffsetUtils.updateItemOffset(getExtView());
    }


    /**
     * Field key of the cost company. propertyChanged and getCostCompanyDO both read it, so
     * subclasses that rename the field override only this method.
     */
    protected String getCostCompanyKey(){
        return "costcompany";
    }

    @Override
    protected DynamicObject getCostCompanyDO() {
        return (DynamicObject) this.getModel().getValue(getCostCompanyKey());
    }

    /**
     * Returns an empty string, after logging, when the bill has no cost company; otherwise it
     * returns the invoice-cloud tax registration number for that company's primary key.
     */
    @Override
    public String getTaxRegNum() {
        DynamicObject costCompanyDO = getCostCompanyDO();
        if(costCompanyDO == null){
            log.info("当前单据费用承担公司为空");
            return "";
        }
        return KingdeeInvoiceCloudConfig.getTaxRegNum((Long)costCompanyDO.getPkValue());
    }

    /**
     * Dispatches on the entry the rows were deleted from. For supplementary-invoice bills (the
     * "needsuppleinvoice" field exists and is true), the invoice cascade runs without the amount
     * refresh.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String name = e.getEntryProp().getName();
        // 补充发票单适配
        IDataEntityProperty needSuppleInvoiceProp = getModel().getProperty("needsuppleinvoice");
        Boolean isSuppleInvoice = false;
        if(needSuppleInvoiceProp != null) {
            isSuppleInvoice = (Boolean) getModel().getValue("needsuppleinvoice");
        }
        if (StringUtils.equals(name, "invoiceentry")) {
            afterDeleteInvoiceHeadEntryRow(!isSuppleInvoice);
        } else if (StringUtils.equals(name, this.getItemEntryEntityKey())) {
            afterDeleteItemEntryRow();
        }
    }

    /**
     * Deletes the invoice head rows whose items no longer exist. Matching the head ids against the
     * surviving item ids is done by InvoiceUtils.needDeleteInvoiceIndex.
     */
    private void afterDeleteItemEntryRow() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);

        Collection<DynamicObject> expenseEntryDOs = this.getAllItemEntryDOs();
        Set<Long> existItemEntryIds = expenseEntryDOs.stream().map(expenseDO -> (Long) expenseDO.getPkValue()).collect(Collectors.toSet());

        DynamicObjectCollection invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        // 如果没有对应的费用分录,则说明该联动行需要删除
        Set<Long> needDelInvoiceHeadEntryIds = InvoiceUtils.needDeleteInvoiceIndex(dataEntity, existItemEntryIds);
        List<Integer> needDelInvoiceHeadRowIndexs = Lists.newArrayList();
        // Indexes are collected from the last row down, so the array passed to deleteEntryRows is
        // in descending order.
        for (int index = invoiceHeadEntryDOs.size() - 1; index >= 0; index--) {
            DynamicObject invoiceHeadEntryDO = invoiceHeadEntryDOs.get(index);
            if (needDelInvoiceHeadEntryIds.contains(invoiceHeadEntryDO.getPkValue())) {
                needDelInvoiceHeadRowIndexs.add(index);
            }
        }
        if (!needDelInvoiceHeadRowIndexs.isEmpty()) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("invoiceentry");
            if (entryGrid != null) {
                // Row-selection linkage on the invoice grid is stopped while the rows are removed
                // and switched back on afterwards. When the grid control is absent, the rows are
                // deleted without it.
                entryGrid.setStopSelectRow(Boolean.TRUE); //删除期间禁止选中行联动
                model.deleteEntryRows("invoiceentry",
                        needDelInvoiceHeadRowIndexs.stream().mapToInt(Integer::intValue).toArray());
                entryGrid.setStopSelectRow(Boolean.FALSE);
            } else {
                model.deleteEntryRows("invoiceentry",
                        needDelInvoiceHeadRowIndexs.stream().mapToInt(Integer::intValue).toArray());
            }
        }

    }

    //因为可能明细删除了多行，所以这里最后再更新明细数据
    private void afterDeleteInvoiceHeadEntryRow(boolean needRefresh) {
        // Cascades an invoice head deletion. Link rows whose head is gone are removed. Items whose
        // every link pointed at removed heads are deleted whole. Items that keep some links get
        // adjustment data from genAdjustItemEntryBOs, which the subclass applies.
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        DynamicObjectCollection invoiceItemEntryDOs = dataEntity.getDynamicObjectCollection("invoiceitementry");
        //获取所有存在的InvoiceHeadEntryId
        Set<Long> existInvoiceHeadEntryIds = invoiceHeadEntryDOs.stream().map(invoiceHeadDO -> (Long) invoiceHeadDO.getPkValue()).collect(Collectors.toSet());
        // 如果没有对应的发票联动行则说明需要删除
        List<DynamicObject> needDelInvoiceItemEntryDOs = invoiceItemEntryDOs.stream().filter(invoiceItemDO ->
                !existInvoiceHeadEntryIds.contains(invoiceItemDO.getLong("invoiceheadentryid"))).collect(Collectors.toList());

        // Link rows that still point at a surviving head; their item ids mark items that must be
        // kept.
        List<DynamicObject> existInvoiceItemEntryDOs = invoiceItemEntryDOs.stream().filter(invoiceItemDO ->
                existInvoiceHeadEntryIds.contains(invoiceItemDO.getLong("invoiceheadentryid"))).collect(Collectors.toList());
        Set<Long> existItemEntryIds = existInvoiceItemEntryDOs.stream().map(invoiceItemDO -> invoiceItemDO.getLong("itementryid")).collect(Collectors.toSet());
        //如果存在联动行，需要先取消关联，如果关联的费用行的所有联动行都不存在，则费用行的关联信息清空
        Set<Long> needDelItemEntryIds = needDelInvoiceItemEntryDOs.stream().filter(invoiceItemDO ->
                !existItemEntryIds.contains(invoiceItemDO.getLong("itementryid"))).map(invoiceItemDO -> invoiceItemDO.getLong("itementryid")).collect(Collectors.toSet());
        // Example: heads H1 and H2 exist, H2 is deleted, and links are (H1,I1), (H2,I1) and
        // (H2,I2). Then needDel holds the two H2 links, existItemEntryIds is {I1}, and this set is
        // {I2}. Id 0 marks a link row with no item, so it is removed before any item is deleted.
        needDelItemEntryIds.remove(Long.valueOf("0"));
        log.info("【智能发票报销】删除发票联动删除明细：" + needDelItemEntryIds);
        // Item rows are deleted before the adjustment map is built, and genAdjustItemEntryBOs
        // excludes these ids, so I1 alone is adjusted in the example.
        this.deleteItemWhenEntryIdIn(needDelItemEntryIds);

        // Built while the removed link rows are still in invoiceItemEntryDOs, because the method
        // reads their amounts and rates from that collection.
        Map<Long, AdjusetItemEntryBO> adjustItemEntryBOMap = genAdjustItemEntryBOs(invoiceHeadEntryDOs,
                invoiceItemEntryDOs, needDelInvoiceItemEntryDOs, needDelItemEntryIds);

        Set<Long> needDelInvoiceItemEntryIds = needDelInvoiceItemEntryDOs.stream().map(invoiceItemEntryDO -> (Long) invoiceItemEntryDO.getPkValue()).collect(Collectors.toSet());
        List<Integer> needDelInvoiceItemRowIndexs = Lists.newArrayList();
        // Walks from the last row down to collect descending indexes of the link rows to remove.
        for (int i = invoiceItemEntryDOs.size() - 1; i >= 0; i--) {
            DynamicObject invoiceItemEntryDO = invoiceItemEntryDOs.get(i);
            if (needDelInvoiceItemEntryIds.contains(invoiceItemEntryDO.getPkValue())) {
                needDelInvoiceItemRowIndexs.add(i);
            }
        }
        if (!needDelInvoiceItemRowIndexs.isEmpty()) {
            // The link-row deletion runs between beginInit and endInit on the model, after the
            // adjustment map has captured the data it needs.
            model.beginInit();
            model.deleteEntryRows("invoiceitementry", needDelInvoiceItemRowIndexs.stream().mapToInt(Integer::intValue).toArray());
            model.endInit();
        }
        adjuestItemEntryAfterInvoiceDel(adjustItemEntryBOMap);
        // Only trip reimbursement bills recompute offsets, the invoice label, the reimbursement
        // amount and the pay amount here, and only when needRefresh is true; the pay amount uses
        // the bill's "loanchecktype" value.
        if(ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId()) && needRefresh){
            InvoiceOffsetUtils.computeAllItemOffsetAndSpecial(this.getModel());
            InvoiceUtils.updateInvoiceLabel(this.getView());
            AmountChangeUtil.recalcReimburseAmountField(this.getView(),this.getModel(), Boolean.FALSE);
            AmountChangeUtil.refreshPayAmount(getView(),getModel(),(String)getModel().getValue("loanchecktype"));
        }
        invoiceDeletePageRule(isDeleting());
    }

    /**
     * 发票删除后对明细的处理
     * @param adjustItemEntryBOMap
     */
    public abstract void adjuestItemEntryAfterInvoiceDel(Map<Long, AdjusetItemEntryBO> adjustItemEntryBOMap);

    /**
     * 删除发票联动后，按需生成对应明细的发票数据
     *
     * @param invoiceHeadEntryDOs
     * @param invoiceItemEntryDOs
     * @param needDelInvoiceItemEntryDOs
     * @param needDelItemEntryIds
     * @return
     */
    private Map<Long, AdjusetItemEntryBO> genAdjustItemEntryBOs(DynamicObjectCollection invoiceHeadEntryDOs,
                                                                DynamicObjectCollection invoiceItemEntryDOs,
                                                                List<DynamicObject> needDelInvoiceItemEntryDOs,
                                                                Set<Long> needDelItemEntryIds) {
        // The map has one entry per surviving, non-zero item that lost at least one link; its
        // amounts are summed from the removed link rows only. The non-deduction setting comes from
        // the cost company and decides how tax is split below.
        boolean nonOffsetImportTaxAmount = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(ErCommonUtils.getPk(this.getCostCompanyDO()));
        // 调整的明细ID
        Map<Long, List<DynamicObject>> needAdjuestItemEntry =
                needDelInvoiceItemEntryDOs.stream()
                        .filter(invoiceItemDO ->
                                !needDelItemEntryIds.contains(invoiceItemDO.getLong("itementryid"))
                                        && !Objects.equals(invoiceItemDO.getLong("itementryid"), Long.valueOf("0")))
                        .collect(Collectors.groupingBy(invoiceItemDO -> invoiceItemDO.getLong("itementryid")));

        Map<Long, AdjusetItemEntryBO> adjuestItemEntryBOMap = new HashMap<>();
        if (needAdjuestItemEntry != null) {
            // The map is keyed by item entry id, and each value is filled in place after it has
            // been put into the map.
            adjuestItemEntryBOMap = new HashMap<>(needAdjuestItemEntry.size());
            for (Map.Entry<Long, List<DynamicObject>> entry : needAdjuestItemEntry.entrySet()) {
                Long itemEntryId = entry.getKey();
                List<DynamicObject> groupedInvoiceItemEntryDOs = entry.getValue();
                AdjusetItemEntryBO adjuestItemEntryBO = new AdjusetItemEntryBO();
                adjuestItemEntryBOMap.put(itemEntryId, adjuestItemEntryBO);

                // 汇总删除发票关联的行
                BigDecimal taxAmount = groupedInvoiceItemEntryDOs.stream()
                        .map(invoiceItemDO -> invoiceItemDO.getBigDecimal("invoiceitemtaxamout"))
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                BigDecimal excludeTaxAmount = groupedInvoiceItemEntryDOs.stream().map(invoiceItemDO -> invoiceItemDO.getBigDecimal("excludeamount"))
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                adjuestItemEntryBO.setEntryId(itemEntryId);
                adjuestItemEntryBO.setTaxAmount(taxAmount);
                adjuestItemEntryBO.setExcludeTaxAmount(excludeTaxAmount);
                // Example: removed links with tax 6 and 3 and excluded amounts 100 and 50 give tax
                // 9, excluded 150 and total 159. The total is fixed here and does not change when
                // the offset split below moves tax between the two amounts.
                adjuestItemEntryBO.setTotalAmount(taxAmount.add(excludeTaxAmount));

                // Every link of the item, removed or kept, names a head, but only heads still in
                // invoiceentry remain in groupedInvoiceHeadEntryDOs. Those surviving heads supply
                // the invoice numbers, rates, seat grade and fees below.
                Set<Long> invoiceHeadIds = invoiceItemEntryDOs.stream().filter(invoiceItemEntryDO -> Objects.equals(invoiceItemEntryDO.getLong("itementryid"), itemEntryId))
                        .map(invoiceItemDO -> invoiceItemDO.getLong("invoiceheadentryid")).collect(Collectors.toSet());
                List<DynamicObject> groupedInvoiceHeadEntryDOs = invoiceHeadEntryDOs.stream().filter(invoiceHeadDO -> invoiceHeadIds.contains(invoiceHeadDO.getPkValue())).collect(Collectors.toList());
                Set<Long> invoiceIds = groupedInvoiceHeadEntryDOs.stream().map(v->(Long)v.getPkValue()).collect(Collectors.toSet());
                //按抵扣规则拆分税额与不含税金额
                if (!nonOffsetImportTaxAmount){
                    taxAmount = InvoiceOffsetUtils.getOffsetInvoiceItem(groupedInvoiceItemEntryDOs.stream()).map(invoiceItemDO -> invoiceItemDO.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    adjuestItemEntryBO.setTaxAmount(taxAmount);
                    BigDecimal extTaxAmount = InvoiceOffsetUtils.getNotOffsetInvoiceItem(groupedInvoiceItemEntryDOs.stream()).map(invoiceItemDO -> invoiceItemDO.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    adjuestItemEntryBO.setExcludeTaxAmount(extTaxAmount.add(excludeTaxAmount));
                }
                List<DynamicObject> groupedInvoiceEntryDOs = invoiceItemEntryDOs.stream().filter(invoiceItemEntryDO -> Objects.equals(invoiceItemEntryDO.getLong("itementryid"), itemEntryId)).collect(Collectors.toList());
                Set<BigDecimal> taxRates = groupedInvoiceEntryDOs.stream().filter(v->invoiceIds.contains(v.get("invoiceheadentryid"))).map(v->v.getBigDecimal("invoiceitemtaxrate")).collect(Collectors.toSet());
                // A single distinct rate across the item's links to surviving heads is kept; no
                // links, or mixed rates, give zero.
                if(taxRates.size() == 1){
                    adjuestItemEntryBO.setTaxRate(taxRates.iterator().next());
                }else{
                    adjuestItemEntryBO.setTaxRate(BigDecimal.ZERO);
                }

                //所有发票完全抵减时取发票税率 否则取0
                if (!nonOffsetImportTaxAmount){
                    boolean isAllInvoiceItemOffset = InvoiceOffsetUtils.isInvoiceAllOffset(groupedInvoiceEntryDOs,invoiceIds);
                    if (!isAllInvoiceItemOffset){
                        adjuestItemEntryBO.setTaxRate(BigDecimal.ZERO);
                    }
                }



                // Numbers and codes follow the order of the head entry and are joined with commas
                // into the item's union invoice fields.
                List<String> invoiceNos = groupedInvoiceHeadEntryDOs.stream().map(invoiceHeadDO -> invoiceHeadDO.getString("invoiceno")).collect(Collectors.toList());
                List<String> invoiceCodes = groupedInvoiceHeadEntryDOs.stream().map(invoiceHeadDO -> invoiceHeadDO.getString("invoicecode")).collect(Collectors.toList());

                // 生成关联的发票信息
                adjuestItemEntryBO.setUnionInvoiceNo(StringUtils.join(invoiceNos, ","));
                adjuestItemEntryBO.setUnionInvoiceCode(StringUtils.join(invoiceCodes, ","));
                adjuestItemEntryBO.setSeatGrade(ReimburseUtils.getSeatGrade(groupedInvoiceHeadEntryDOs));
                // The airport construction fees of the surviving linked heads are summed; with no
                // heads the sum is zero.
                BigDecimal airportConstructionFee = groupedInvoiceHeadEntryDOs.stream().map(invoiceHeadDO -> invoiceHeadDO.getBigDecimal("invoiceairportconstfee"))
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                adjuestItemEntryBO.setAirportConstructionFee(airportConstructionFee);
            }
        }
        log.info("删除发票后,费用明细调整 : "+adjuestItemEntryBOMap);
        return adjuestItemEntryBOMap;
    }

    /**
     * Receives the ids of items all of whose links were removed; id 0 has already been excluded
     * from the set.
     */
    public abstract void deleteItemWhenEntryIdIn(Set<Long> itemEntryIds);

    /**
     * Empty hook, called when the cost company has invoice cloud enabled; see propertyChanged and
     * updateInvoiceCloudEnable.
     */
    protected void processWhenInvoiceIsEnable() {
    }

    /**
     * Empty hook, called when invoice cloud is not enabled for the cost company.
     */
    protected void processWhenInvoiceIsDisable() {
    }

    protected List<String> getAllSerialNos() {
        return InvoiceServiceHelper.getAllSerialNos(this.getModel());
    }

    /**
     * Returns an empty list when the item id is 0 or the item has no linked heads; otherwise it
     * returns the "serialno" of each linked head.
     */
    protected List<String> getSerialNosByItemEntryId(Long entryId) {
        List<DynamicObject> invoiceHeadDOs = getInvoiceHeadDOsByItemEntryId(entryId);
        if (invoiceHeadDOs.isEmpty()) {
            return new ArrayList<>(0);
        }
        return invoiceHeadDOs.stream().map(invoiceHead -> invoiceHead.getString("serialno")).collect(Collectors.toList());
    }

    /**
     * Resolves heads through the link rows whose itementryid equals entryId. Id 0 returns an
     * immutable empty list, because 0 marks link rows without an item.
     */
    protected List<DynamicObject> getInvoiceHeadDOsByItemEntryId(Long entryId) {
        if (Objects.equals(entryId, 0L)) {
            return Collections.emptyList();
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        DynamicObjectCollection invoiceItemEntryDOs = dataEntity.getDynamicObjectCollection("invoiceitementry");
        Set<Long> invoiceHeadEntryIds = invoiceItemEntryDOs.stream().filter(invoiceItem -> Objects.equals(invoiceItem.getLong("itementryid"), entryId)).map(invoiceItem -> invoiceItem.getLong("invoiceheadentryid")).collect(Collectors.toSet());
        List<DynamicObject> invoiceHeadDOs = invoiceHeadEntryDOs.stream().filter(invoiceHead -> invoiceHeadEntryIds.contains(invoiceHead.getPkValue())).collect(Collectors.toList());

        return invoiceHeadDOs;
    }

    /**
     * 根据发票号码、发票代码来确定serialno
     *
     * @param invoiceNos
     * @param invoiceCodes
     * @return
     */
    protected List<String> getSerialNosByInvoiceNoAndCode(Set<String> invoiceNos, Set<String> invoiceCodes) {
        // Two-step lookup: head rows whose number and code both occur in the given sets give a
        // keyserialno set, and merge rows with those keys return their "serialno_merge". The
        // number and code are tested separately, so with numbers {N1, N2} and codes {C1, C2} a
        // head N1/C2 also matches.
        List<String> serialNos = new ArrayList<>();
        if (invoiceNos.isEmpty() || invoiceCodes.isEmpty()) {
            log.info("发票号码或发票代码为空, 不需要查询发票序列号. invoiceNos: {}, invoiceCodes: {}", invoiceNos, invoiceCodes);
            return serialNos;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        DynamicObjectCollection invoiceMergeEntryDOs = new DynamicObjectCollection();
        // Bill types without an "invoicemerge" entry keep the empty collection, so the check below
        // returns an empty list for them.
        boolean hasInvoiceMergeEntry = dataEntity.getDataEntityType().getProperties().containsKey("invoicemerge");
        if (hasInvoiceMergeEntry) {
            invoiceMergeEntryDOs = dataEntity.getDynamicObjectCollection("invoicemerge");
        }
        if (invoiceHeadEntryDOs.isEmpty() || invoiceMergeEntryDOs.isEmpty()) {
            log.info("发票信息分录或发票合并信息分录为空, 不需要查询发票序列号. invoiceHeadEntryDOs: {}, invoiceMergeEntryDOs: {}", invoiceHeadEntryDOs, invoiceMergeEntryDOs);
            return serialNos;
        }

        Set<String> keySerialNos = invoiceHeadEntryDOs.stream()
                .filter(invoiceHead -> invoiceNos.contains(invoiceHead.getString("invoiceno")) && invoiceCodes.contains(invoiceHead.getString("invoicecode")))
                .map(invoiceHead -> invoiceHead.getString("serialno")).collect(Collectors.toSet());

        if (keySerialNos.isEmpty()) {
            log.info("根据发票号码,发票代码未查询到对应发票.发票号码:" + invoiceNos + ",发票代码:" + invoiceCodes);
            return serialNos;
        }
        serialNos = invoiceMergeEntryDOs.stream()
                .filter(invoiceMerge -> keySerialNos.contains(invoiceMerge.getString("keyserialno")))
                .map(invoiceMerge -> invoiceMerge.getString("serialno_merge"))
                .collect(Collectors.toList());
        return serialNos;
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Vetoes deleting invoice head rows that came from trip business (monthly orders) unless
        // the page cache sets "allowdeleteinvoice" to "true".
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        //删除发票
        String entityName = e.getEntryProp().getName();
        if (StringUtils.equals(entityName, "invoiceentry")) {
            int[] rowIndexs = e.getRowIndexs();
            if (rowIndexs == null || rowIndexs.length == 0) {
                return;
            }
            DynamicObjectCollection invoiceHeadDOs = dataEntity.getDynamicObjectCollection("invoiceentry");

            List<DynamicObject> needDelHeadDOs = new ArrayList<>(rowIndexs.length);
            for (int rowIndex : rowIndexs) {
                // Row indexes beyond the current entry size are skipped.
                if (rowIndex < invoiceHeadDOs.size()) {
                    needDelHeadDOs.add(invoiceHeadDOs.get(rowIndex));
                }
            }

            //删除发票不能删除推送到月结订单的，判断allowdeleteinvoice页面缓存，变量名不能变。
            boolean fromBusiTrip = needDelHeadDOs.stream().anyMatch(invoiceHead -> StringUtils.equals(invoiceHead.getString("invoicefrom"), InvoiceFrom.TripBusiness.getValue()));
            boolean allowdeleteinvoice = Boolean.parseBoolean(this.getView().getPageCache().get("allowdeleteinvoice"));
            if (!allowdeleteinvoice && fromBusiTrip) {
                // The delete is cancelled whenever the veto applies. The
                // "deleteentryentitynocheckinvoiceentry" cache flag only suppresses the tip, so
                // cascaded deletes do not show it again.
                e.setCancel(true);
                //用于判断是否继续进行删除，避免重复弹窗
                if (Boolean.parseBoolean(this.getView().getPageCache().get("deleteentryentitynocheckinvoiceentry"))) {
                    return;
                }
                this.getView().showTipNotification(ResManager.loadKDString("月结订单发票不允许删除。", "AbstractImportInvoiceForReimPlugin_3", "fi-er-formplugin"));
            }
        }
    }

    protected IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext){
        // Mapping runs on the subclass's bill type and on this model's current data entity.
        return new MappingItemWithOrgInvoiceServiceImp(invoiceContext,getBillType(),this.getModel().getDataEntity(true));
    }

    /**
     * 更新发票云是否启用标识
     * 只针对 (状态处于【暂存】【重新审核】)
     */
    protected void updateInvoiceCloudEnable(){
        // A blank bill status is treated as "A". The flag is written for any status, but the
        // enable and disable hooks run only for statuses "A" and "D". The method does nothing when
        // there is no cost company.
        DynamicObject newCostCompanyDO = getCostCompanyDO();
        String billStatus = (String)getModel().getValue("billstatus");
        billStatus = StringUtils.defaultIfBlank(billStatus,"A");
        final List<String> allowEditStatusList = Arrays.asList("A","D");
        if (newCostCompanyDO != null){
            boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled((Long)newCostCompanyDO.getPkValue());
            setInvoiceCloudEnable(invoiceIsEnabled);
            if (allowEditStatusList.contains(billStatus)){
                if (invoiceIsEnabled){
                    processWhenInvoiceIsEnable();
                }else {
                    processWhenInvoiceIsDisable();
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // "unsubmit" and "noapproval" can return the bill to an editable status, so the
        // invoice-cloud flag and the hooks are re-evaluated afterwards.
        if(StringUtils.equals(key,"unsubmit") || StringUtils.equals(key,"noapproval")){
            updateInvoiceCloudEnable();
        }
        // Any operation that returns a successful result refreshes the mobile invoice panel.
        if(afterDoOperationEventArgs.getOperationResult() != null &&afterDoOperationEventArgs.getOperationResult().isSuccess()){
            updateInvoiceLabelShow();
        }
    }

    protected void updateInvoiceLabelShow(){
        // Applies to mobile forms only, and only to bill types that have an "invoiceentry" entry.
        if(isPc()){
            return ;
        }
        if(getModel().getDataEntity(true).getDynamicObjectType().getProperties().get("invoiceentry") == null){
            return ;
        }
        boolean isShowInvoicePanel = false;
        DynamicObjectCollection invoiceEntryDOs = getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        // The panel is shown when invoice rows exist. With no rows, it is shown if the cost
        // company has invoice cloud enabled, or, for trip reimbursement bills, if the company's
        // "isusedmonthlyinvoiceentry" parameter is 1.
        if(invoiceEntryDOs.size()>0){
            isShowInvoicePanel = true;
        } else {
            DynamicObject CostCompanyDO = getCostCompanyDO();
            if(CostCompanyDO != null){
                Long companyId = (Long) CostCompanyDO.getPkValue();
                boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled(companyId);
                if (invoiceIsEnabled) {
                    // 启用发票云
                    isShowInvoicePanel = true;
                } else if (ErEntityTypeUtils.isTripReimburseBill(getModel().getDataEntityType().getName())) {
                    // 启用了月度发票，不管有没生成分录 都应该显示
                    int showInvoiceEntry = SystemParamterUtil.getloancheckparam(companyId, "isusedmonthlyinvoiceentry");
                    if (showInvoiceEntry == 1) {
                        isShowInvoicePanel = true;
                    }
                }
            }
        }
        this.invoicePanelForMob(isShowInvoicePanel);
    }


    /**
     * 更新删除附件按钮是否可见
     */
    protected abstract void setDeleteAttachButtonVisible();

    /**
     * 更新是否启用发票云字段
     * @param isEnable
     */
    protected void setInvoiceCloudEnable(boolean isEnable){
        // The field key depends on the entity (see invoiceCloudEnableKey). Bills without that
        // field are left unchanged apart from the data-changed restore.
        String key = invoiceCloudEnableKey();
        boolean isDataChange = getModel().getDataChanged();
        if (getModel().getDataEntityType().getProperty(key) != null ){
            getModel().setValue(key,isEnable);
        }
        // The data-changed state is saved before the flag is written and restored afterwards, so
        // writing the flag alone does not mark the bill as edited.
        getModel().setDataChanged(isDataChange);
    }

    /**
     * 是否启用发票云字段标识，差旅报销单与差旅费用明细使用invoicecloudenable，其余使用isenableinvoice
     * @return
     */
    protected String invoiceCloudEnableKey(){
        // Trip reimbursement bills and "er_tripreimexpenseitem_m" use "invoicecloudenable"; every
        // other entity uses "isenableinvoice".
        String entityId = this.getView().getEntityId();
        if (ErEntityTypeUtils.isTripReimburseBill(entityId)
                || StringUtils.equals(entityId, "er_tripreimexpenseitem_m")) {
            return "invoicecloudenable";
        } else {
            return "isenableinvoice";
        }
    }

    /**
     * 手机端是否展示发票云面板
     * @param isShow
     */
    protected void invoicePanelForMob(boolean isShow){
        // Like setInvoiceCloudEnable, it saves the data-changed state and restores it after
        // writing, so toggling the panel does not mark the bill as edited. The view is refreshed
        // only when the field exists.
        boolean isDataChange = getModel().getDataChanged();
        if (getModel().getDataEntityType().getProperty("isshowinvoicepanel") != null ){
            getModel().setValue("isshowinvoicepanel",isShow);
            this.getView().updateView("isshowinvoicepanel");
        }
        getModel().setDataChanged(isDataChange);
    }


    /**
     * 控制字段不可编辑
     * @param company
     */
    protected void itemAmountEdit(DynamicObject company){
        // Writes "itemamountedit" from the company's tax and tax-rate edit permission, when the
        // field exists. The data-changed state is restored at the end so that this derived flag
        // does not mark the bill as edited.
        IDataModel model = getModel();
        boolean isDataChange = model.getDataChanged();
        if (isPc()){
            // PC单据
            boolean allowEdit = true;
            // On PC the given company wins; a null argument falls back to the bill's "company"
            // field value.
            if(company != null){
                allowEdit = ErCommonUtils.isAllowEditTaxAndTaxrate(ErCommonUtils.getPk(company));
            }else{
                allowEdit = ErCommonUtils.isAllowEditTaxAndTaxrate(ErCommonUtils.getPk(model.getValue("company")));
            }
            if (model.getDataEntityType().getProperty("itemamountedit") != null) {
                getModel().setValue("itemamountedit",allowEdit);
            }
        }else {
            // 移动端
            if (model.getDataEntityType().getProperty("itemamountedit") != null){
                // The mobile path ignores the argument and always uses billCompany4Mob, which
                // yields 0 when the bill has no "company" field.
                model.setValue("itemamountedit",ErCommonUtils.isAllowEditTaxAndTaxrate(Long.valueOf(billCompany4Mob())));
            }
        }
        model.setDataChanged(isDataChange);
    }

    /**
     * 手机端 单据company
     * @return
     */
    protected long billCompany4Mob(){
        IDataModel model = getModel();
        // Stays 0 when the entity type has no "company" property; otherwise it is the primary key
        // of that field's value.
        long companyid = 0;
        if (model.getDataEntityType().getProperty("company") != null){
            companyid  = ErCommonUtils.getPk(model.getValue("company"));
        }
        return companyid;
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Loaded and newly created bills get the same editability setup as in afterBindData.
        super.afterLoadData(e);
        itemAmountEdit(null);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        itemAmountEdit(null);
    }
    /**
     * 提交前校验发票金额及购方信息
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        // Pre-submit checks run only for "submit" operations whose option lacks an "afterconfirm"
        // variable and whose "isValidate" variable is not "1". Marking isValidate afterwards lets
        // later passes with the same option skip the checks.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals(operateKey, "submit")&&!operate.getOption().tryGetVariableValue("afterconfirm",new RefObject<>())) {
            String isValidate = ((Submit) args.getSource()).getOption().getVariables().get("isValidate");
            if("1".equals(isValidate))
                return;
            IDataModel model = this.getModel();
            String entityId = this.getView().getEntityId();
            InvoiceUtils.BillEntityType type = null;
            // Only public, daily and trip reimbursement bills and "er_checkingpaybill" map to a
            // check type; other entities get null and skip validation.
            if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                type = InvoiceUtils.BillEntityType.PublicReimburse;
            } else if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
                type = InvoiceUtils.BillEntityType.DailyReimburse;
            } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                type = InvoiceUtils.BillEntityType.TripReimburse;
            }else if(StringUtils.equals(entityId,"er_checkingpaybill")){
                type = InvoiceUtils.BillEntityType.CheckingPayBill;
            }else {
                type = null;
            }

            // Validation also requires the bill to have an "invoiceentry" entry.
            if (type != null && (model.getDataEntityType().getProperty("invoiceentry")) != null) {

                invoiceAmountValidator(args, type);
                ((Submit) args.getSource()).getOption().setVariableValue("isValidate","1");

            }
        }
    }

    /**
     * 校验报销金额与发票金额、发票购方信息
     * @param args
     * @param type
     */
    protected void invoiceAmountValidator(BeforeDoOperationEventArgs args, InvoiceUtils.BillEntityType type) {
        // Skipped when the option already carries INVOICE_AFTER_SUBMIT_KEY "true", which
        // confirmCallBack sets once the user has approved. Otherwise it collects the findings and
        // hands them to invoiceShowTips.
        OperateOption option =  ((Submit) args.getSource()).getOption();
        if (!Boolean.parseBoolean(option.getVariables().get(INVOICE_AFTER_SUBMIT_KEY))) {


            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject company = this.getCompany(dataEntity);
            // 校验报销金额与发票金额
            Boolean mustCheck = SystemParamterUtil.isAmountOverInvoice(ErCommonUtils.getPk(company));
            List<String> resultList = Lists.newArrayList();
            if(mustCheck)
                resultList.addAll(InvoiceUtils.checkAmount(getModel(), type));
            //发票抬头不等于报销人名字或企业名称，弹出确认框确认
            if (InvoiceUtils.checkBuyerNameAndTaxNo(dataEntity, ErCommonUtils.getPk(this.getCostCompanyDO()), false).isEmpty())
                resultList.addAll(InvoiceUtils.checkBuyerNameAndTaxNo(dataEntity, ErCommonUtils.getPk(this.getCostCompanyDO()), true));
            // Findings are joined with a full-width semicolon; an empty list yields an empty
            // string, and no dialog follows.
            String resultMsg = resultList.stream().collect(Collectors.joining("；"));
            //向用户显示校验信息
            invoiceShowTips(resultMsg, args);
        }
    }

    /**
     * 弹出对话框，询问用户是否继续提交
     * @param resultMsg
     * @param args
     */
    private void invoiceShowTips(String resultMsg,BeforeDoOperationEventArgs args){
        // Opens a dialog only when there is a message and the submit is not already cancelled. It
        // then cancels this submit and caches the option under "invoice", so confirmCallBack can
        // resubmit with the same option.
        OperateOption option =  ((Submit) args.getSource()).getOption();
        //存在校验信息时取消本次提交，用户确认后在回调中重新提交
        if (StringUtils.isNotBlank(resultMsg) && !args.isCancel()) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(INVOICE_SUBMIT_KEY, this);
            String message = String.format(ResManager.loadKDString("%1$s，是否提交？", "AbstractImportInvoiceForReimPlugin_10", "fi-er-formplugin"), resultMsg);
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            args.setCancel(true);
            OperateOptionUtils.setCurrentOpration(getPageCache(),option,"invoice");
        }
    }
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Only the import-by-item button is checked here; other keys pass through after the
        // parent's beforeClick.
        super.beforeClick(evt);
        Control cot = (Control) evt.getSource();
        String key = cot.getKey();
        // 按费用明细导入发票
        if (StringUtils.equals(key, IMPORT_INVOICE_MERGEBY_ITEM)) {
            checkInvoiceImport(evt, key);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Sources that are not controls are ignored. The two attachment hyperlinks open pages for
        // the current bill's id and entity name, and the delete link first records
        // DELETE_ATTACH_CALLBACK_KEY.
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control) source;
            String key = ctl.getKey();
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            switch (key) {
                case DELETE_ATTACH_HYPERLINK:
                    setMobClicKey(DELETE_ATTACH_CALLBACK_KEY);
                    openInvoiceCloudDel(dataEntity.getPkValue().toString(), dataEntity.getDataEntityType().getName(), getView());
                    break;
                case QUERY_ATTACH_HYPERLINK:
                    openInvoiceCloudQuery(dataEntity.getPkValue().toString(), dataEntity.getDataEntityType().getName(), getView());
                    break;
                default:
                    break;
            }
            // Clicks on "vectorap111" or "flex_arow111" call setVector, but only on trip
            // reimbursement views.
            if ("vectorap111".equals(key) || "flex_arow111".equals(key)) {
               if(BillsFieldNameMappingUtils.isTripReimburse(this.getView())){
                    setVector(this.getView());
               }
            }
        }
    }

    protected void checkInvoiceImport(BeforeClickEvent evt, String key) {

        // getSelectedItem returns null in this class, so the check does nothing unless a subclass
        // supplies the selected item row.
        DynamicObject seletedItem = getSelectedItem();
        if(seletedItem == null){
            return ;
        }
        String invoiceCode = seletedItem.getString("invoiceno_entry");
        // A non-blank "invoiceno_entry" means the item row already has invoices; the import click
        // is then cancelled with a tip.
        if (StringUtils.isNotBlank(invoiceCode)) {
            this.getView().showTipNotification(ResManager.loadKDString("所选费用分录行已有关联发票信息，请选择或新建其他费用分录行再进行按规则导入发票操作。", "AbstractImportInvoiceForReimPCByItemEntry_2", "fi-er-formplugin"));
            evt.setCancel(true);
        }
    }
    protected DynamicObject  getSelectedItem(){
        // Default with no selection, which turns checkInvoiceImport into a no-op.
        return null;
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        // The applicant company is the bill's "company" field; the amount check and invoice
        // currency use it, while buyer checks use the cost company.
        return dataEntity.getDynamicObject("company");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes on the invoice confirm dialog resubmits. The cached option gets
        // INVOICE_AFTER_SUBMIT_KEY "true", so invoiceAmountValidator does not ask again on the
        // invoked submit.
        if (INVOICE_SUBMIT_KEY.equalsIgnoreCase(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOptionUtils.getCurrentOpration(getPageCache(),"invoice");
            operateOption.setVariableValue(INVOICE_AFTER_SUBMIT_KEY, "true");
            this.getView().invokeOperation("submit", operateOption);
        }
    }

    @Override
    protected long getInvoiceCurrency() {

        // 按申请人公司取发票分录币别
        DynamicObject company = this.getCompany(this.getModel().getDataEntity(true));
        if (company != null) {
            Long companyId = ErCommonUtils.getPk(company);
            log.info("申请人公司ID为companyId：" + companyId);
            // 组织id
            if (companyId != null) {
                return SystemParamterUtil.getInvoiceEntryCurrency(companyId);
            }
        } else {
            log.info("申请人公司为空");
        }
        return 1L;
    }

    /**
     * Both the delete and query links open the same delete-attachment page; billId, entityId and
     * view are not used here.
     */
    protected void openInvoiceCloudDel(String billId, String entityId, IFormView view){
        showDeleteAttachPage();
    }
    protected void openInvoiceCloudQuery(String billId, String entityId, IFormView view){
        showDeleteAttachPage();
    }

    @Override
    protected boolean isUseExpenseDate() {
        // Tells the parent plugin to use the expense date.
        return true;
    }

    protected void updateAutomapinvoiceEnable(){
        // Delegates updating of the "automapinvoice" field to InvoiceUtils for this view.
        InvoiceUtils.updateAutomapinvoiceEnable(this.getView(), "automapinvoice");
    }

}
