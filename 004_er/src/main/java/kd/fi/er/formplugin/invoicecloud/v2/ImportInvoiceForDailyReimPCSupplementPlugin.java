/*
 * Lets a user attach supplementary invoices to selected expense rows of a daily reimbursement bill
 * on PC, and asks whether to save those invoice changes when the form closes. Pressing the
 * supplement button caches the selected expense entry IDs in the page cache, then opens the
 * invoice selection page, or in dev mode parses a fixed test response instead. processInvoiceVO
 * checks the invoice types and queues the service chain; the load-after hooks then link the new
 * invoice entries to the cached expense IDs and raise an "imported" flag. Deleting invoice rows
 * removes their mappings and raises a "deleted" flag. beforeClosed, confirmCallBack and
 * afterDoOperation use these flags and a CLOSE cache entry to decide between prompting, saving and
 * closing.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.invoicecloud.v2.util.SimpleRelateExpenseOrTripItemAndInvoiceUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;

public class ImportInvoiceForDailyReimPCSupplementPlugin extends AbstractImportInvoiceForReimPCPlugin  {

    /**
     * Key of the supplement toolbar button; it is also returned as the close-callback key.
     */
    private static final String SUPPLEMENTINVOICE = "supplementinvoice";
    /**
     * Operation key of the save; the same string is the option variable that marks a save started
     * from the close prompt.
     */
    private static final String SAVESUPPLEMENTINVOICE="saveinvoice";
    /**
     * Page-cache key and confirm callback id. A cached value equal to "close" lets the next close
     * go through, while any other value, such as "noClose", cancels it.
     */
    private static final String CLOSE="close";
    /**
     * Page-cache keys for the import and delete flags, each stored as "1" or "0".
     */
    private static final String IMPORTINVOICE="importInvoice";
    private static final String DELETEINVOICE="deleteInvoice";

    /**
     * Bill statuses in which the flags are not recorded and the invoice container is not expanded.
     */
    private static final Set<String> LOCKSUPPLEMENTSTATUSSET = Collections.unmodifiableSet(Sets.newHashSet("A","B"
            ,"C","D" ,"H","I"));
    /**
     * 日志对象
     */
    private static final Log logger = LogFactory.getLog(ImportInvoiceForDailyReimPCSupplementPlugin.class);

    /**
     * Page-cache key for the selected expense entry IDs, stored as one comma-joined string;
     * getExpenseIds reads the same literal.
     */
    private static final String EXPENSEENTRYIDS="expenseEntryIds";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addItemClickListeners(new String[]{
                SUPPLEMENTINVOICE
        });
    }

    @Override
    public void afterBindData(EventObject e) {

        // A blank status becomes "A", which is in the locked set, so the container keeps its
        // default collapse state.
        String billStatus = (String) getModel().getValue("billstatus");
        billStatus = StringUtils.defaultIfBlank(billStatus, "A");
        boolean needsuppleinvoice =   (boolean)getModel().getValue("needsuppleinvoice");
        AdvContainer invoiceAdvContainer = this.getControl("invoice_entry_container");
        // The invoice container is expanded only when the status is outside the locked set and the
        // bill still needs supplementary invoices.
        if (!LOCKSUPPLEMENTSTATUSSET.contains(billStatus) &&needsuppleinvoice) {
            invoiceAdvContainer.setCollapse(false);
        }

    }

    @Override
    protected String getCloseCallBackKey(){
        return SUPPLEMENTINVOICE;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        // After a successful save, both flags are reset so that invoiceChangeInfo is empty and the
        // close is no longer blocked.
        if (StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), SAVESUPPLEMENTINVOICE)) {
            if(afterDoOperationEventArgs.getOperationResult() != null
                    && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                setDeleteInvoice(false);
                setImportInvoice(false);
            }else{
                // The source is cast to Save. When this failed save was started from the close
                // prompt, "noClose" is cached, so beforeClosed cancels the close that follows and
                // the unsaved changes stay on screen.
                boolean isAutoClose = Boolean.parseBoolean(((Save) afterDoOperationEventArgs.getSource()).getOption()
                        .getVariables().get(SAVESUPPLEMENTINVOICE));

                //自动关闭。。。
                if(isAutoClose){
                  getPageCache().put(CLOSE,"noClose");
                }
            }
        } else if (StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "submitredoffset")) {
            setDeleteInvoice(false);
            setImportInvoice(false);
        }
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        String key = e.getProperty().getName();

        // Only the first change row is read. Turning automapinvoice on clears needsuppleinvoice,
        // and after that setImportInvoice and setDeleteInvoice stop recording.
        if (StringUtils.equals(key, "automapinvoice")) {
            if ((boolean) e.getChangeSet()[0].getNewValue()) {
                getModel().setValue("needsuppleinvoice", false);
            }
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        // With neither flag set the message is empty, and the form closes without a prompt.
        StringBuilder info =  invoiceChangeInfo();

        if (info.length()==0)
            return;

        info.append(ResManager.loadKDString("，单据未保存，确定是否保存修改。",
                "ImportInvoiceForDailyReimPCSupplementPlugin_6",
                "fi-er-formplugin"));

        // The cached value decides the case. With no value, this is the first attempt: the confirm
        // is shown and the close is cancelled. With "close", the user declined to save, so the
        // close goes through. With anything else, such as "noClose", the close is cancelled. In
        // both of the last two cases the entry is removed so that the next attempt prompts again.
        String close=getPageCache().get(CLOSE);
        if(close==null){
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLOSE, this);

            this.getView().showConfirm(info.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,confirmCallBacks);
            e.setCancel(true);
        }else {
            if(!StringUtils.equals(close,CLOSE))
                e.setCancel(true);
            getPageCache().remove(CLOSE);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals(CLOSE, messageBoxClosedEvent.getCallBackId())) {
            // On Yes, the save runs with the auto-close variable and close() is called afterwards.
            // A successful save clears the flags, so beforeClosed lets the close go through; a
            // failed one caches "noClose". On any other answer, "close" is cached so that the
            // close() below is not blocked.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(SAVESUPPLEMENTINVOICE,"true");
                operateOption.setVariableValue(CLOSE,"true");
                this.getView().invokeOperation(SAVESUPPLEMENTINVOICE, operateOption);
            }else{
                getPageCache().put(CLOSE, CLOSE);
            }
            this.getView().close();
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        final String key = evt.getItemKey();

        if(StringUtils.equals(key,SUPPLEMENTINVOICE)){
            // If no expense row is selected, the click is cancelled and the selection page never
            // opens. Otherwise the IDs are cached for the type check and the mapping steps that
            // run later.
            Set<Long> expenseEntryIds = SimpleRelateExpenseOrTripItemAndInvoiceUtil.getSeleteEntryId(getView(),getBillOfInvoice());
            if(expenseEntryIds.isEmpty()){
                evt.setCancel(true);
                return;
            }else{
               setExpenseIds(expenseEntryIds);
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        final String key = evt.getItemKey();
        // Only in dev mode with the simulator hidden: a fixed query result is parsed and processed
        // directly, instead of opening the selection page. A parse or processing failure is logged
        // and shown as an error notification.
        if (ErStdConfig.isDev() && !ErStdConfig.getShowImportInvoiceDataSimulatorPC() && StringUtils.equals(key, SUPPLEMENTINVOICE)) {
            QueryBySerialNoAction action = new QueryBySerialNoAction("test");
            String apiReturnJson = action.execute();
            try {
                List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                executeProcess(invoiceVOs);
            } catch (Exception e) {
                logger.error(e);
                this.getView().showErrorNotification(e.getMessage());
            }
            return;
        }

        if (StringUtils.equals(key, SUPPLEMENTINVOICE)) {

            showSelectedInvoicePage(this.getExtView());
        }
    }


    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext){
        // 选中的发票必须是同一种类型
        if(!InvoiceUtils.isSameInvoiceType(getModel().getDataEntity(),getExpenseIds(),invoiceContext.getInvoiceVOs())) {
            this.getView().showMessage(ResManager.loadKDString(
                    "选中的发票必须是同一种类型。",
                    "ImportInvoiceForDailyReimPCSupplementPlugin_7",
                    "fi-er-formplugin"));
            return;
        }
        // The services are queued in this order: duplicate removal, pre-handling, copying the VOs
        // to entry BOs (with the invoice currency and supplement mode set), amount offset, and
        // finally entry creation.
        IInvoiceService removeDuplicateInvoiceService = this.getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        IInvoiceService addInvoiceItemService = this.getPreHandleInvoiceServiceImpl(invoiceContext);
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext,this.getView().getEntityId());
        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl)copyInvoiceVOToInvoiceEntryBOService).setInvoiceCurrencyId(getInvoiceCurrency());
        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl)copyInvoiceVOToInvoiceEntryBOService).setSupplement(true);
        IInvoiceService offsetAmountInvoiceService =  new OffsetAmountInvoiceServiceImpl(invoiceContext);
        CreateInvoiceServiceI createInvoiceEntryServiceImpl = this.getCreateInvoiceService(invoiceContext);
        this.addProcessServices(removeDuplicateInvoiceService);
        this.addProcessServices(addInvoiceItemService);
        this.addProcessServices(copyInvoiceVOToInvoiceEntryBOService);
        this.addProcessServices(offsetAmountInvoiceService);
        this.addProcessServices(createInvoiceEntryServiceImpl);
    }

    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext invoiceContext){

        // The IDs of the entry BOs built by the chain are mapped to the cached expense IDs, and
        // then the expense fields are refreshed from that mapping.
        Set<Long> newInvoiceIds = invoiceContext.getInvoiceEntryBOs().stream().map(v->v.getEntryId()).collect(Collectors.toSet());
        SimpleRelateExpenseOrTripItemAndInvoiceUtil.createMapinfo(getModel(),getExpenseIds(),newInvoiceIds);
        SimpleRelateExpenseOrTripItemAndInvoiceUtil.refreshExpenseField(getModel(),getBillOfInvoice(),getExpenseIds(),newInvoiceIds);
    }
    @Override
    protected void loadAfterProcessUpdateView(){

        this.updateInvoiceValidateSummary();
        // The import flag is raised only after the summary is updated, and it is recorded only in
        // an unlocked status with needsuppleinvoice set.
        this.setImportInvoice(true);

    }

    @Override
    protected String getItemEntryEntityKey(){
        return "expenseentryentity";
    }
    @Override
    protected Collection<DynamicObject> getAllItemEntryDOs(){
        // subList(0, size) gives a view of the whole expense entry collection.
        DynamicObjectCollection itemColl = (DynamicObjectCollection) getBillOfInvoice().getExpenseEntryEntities(getModel().getDataEntity(true));
        return itemColl.subList(0,itemColl.size()) ;
    }



    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType(){
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext){
         // No expense or trip item service is returned, so supplementing never creates item rows.
         return null;
    }

    @Override
    public void adjuestItemEntryAfterInvoiceDel(Map<Long, AdjusetItemEntryBO> adjuestItemEntryBOs){
        IDataModel model = getModel();

        DynamicObjectCollection expenseEntryDOs = (DynamicObjectCollection) getBillOfInvoice().getExpenseEntryEntities(getModel().getDataEntity(true));

        // Walks the expense rows backwards. For each row whose primary key is in the map,
        // invoicelink and invoiceno_entry are rewritten at that row index with the shortened code
        // and number.
        for (int index = expenseEntryDOs.size()-1 ; index >= 0; index--) {

            DynamicObject expenseEntryDO = expenseEntryDOs.get(index);

            if(adjuestItemEntryBOs.containsKey(expenseEntryDO.getPkValue())){
                AdjusetItemEntryBO adjusetItemEntryBO = adjuestItemEntryBOs.get(expenseEntryDO.getPkValue());
                model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(adjusetItemEntryBO.getUnionInvoiceCode()),index);
                model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(adjusetItemEntryBO.getUnionInvoiceNo()),index);
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {

        //发票单据明细删除，需要将之前费用-发票关系集合删除

        final String name = e.getEntryProp().getName();
        // Only deletions from invoiceentry are handled here.
        if (StringUtils.equals(name, "invoiceentry")) {
            IDataModel model = this.getModel();
            DynamicObject dataEntity = model.getDataEntity(true);

            // The mapping is keyed by invoice entry ID. For example, with keys {11, 12} and only
            // entry 12 remaining, the mapping for 11 is deleted.
            Map<Long,Set<Long>> nonRelation = InvoiceUtils.nonAutoMapItemMapingInfo(dataEntity);

            // When there is no mapping, the method returns without raising the delete flag.
            if(nonRelation == null || nonRelation.isEmpty()) return;

            Set<Long> nonInvoice = nonRelation.keySet();
            DynamicObjectCollection invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
            Set<Long> existInvoiceHeadEntryIds = invoiceHeadEntryDOs.stream().map(invoiceHeadDO -> ((Long) invoiceHeadDO.getPkValue())).collect(Collectors.toSet());

            Set<Long> needDeleteInvoiceSet = nonInvoice.stream().filter(v->!existInvoiceHeadEntryIds.contains(v)).collect(Collectors.toSet());  //分录已被删除，需要处理

            SimpleRelateExpenseOrTripItemAndInvoiceUtil.deleteMapinfo(getModel(),needDeleteInvoiceSet);

            // The flag is raised even when no mapping needed removal.
            setDeleteInvoice(true);

        }

    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    @Override
    public void deleteItemWhenEntryIdIn(Set<Long> needDelItemEntryId){

    }

    @Override
    public boolean isPc(){return true;}




    @Override
    public String getCustomeEventName(){
        return "";
    }


    /**
     * Writes the import flag only when the status is unlocked and needsuppleinvoice is true;
     * otherwise the call has no effect and the previously cached value stays.
     */
    protected void setImportInvoice(boolean bool){
        String billStatus = (String) getModel().getValue("billstatus");
        billStatus = StringUtils.defaultIfBlank(billStatus, "A");
        boolean needsuppleinvoice =   (boolean)getModel().getValue("needsuppleinvoice");
        if (!LOCKSUPPLEMENTSTATUSSET.contains(billStatus) &&needsuppleinvoice) {
            this.getPageCache().put(IMPORTINVOICE,bool?"1":"0");
        }

    }
    /**
     * Applies the same guard as setImportInvoice, but to the delete flag.
     */
    protected void setDeleteInvoice(boolean bool){
        String billStatus = (String) getModel().getValue("billstatus");
        billStatus = StringUtils.defaultIfBlank(billStatus, "A");
        boolean needsuppleinvoice =   (boolean)getModel().getValue("needsuppleinvoice");
        if (!LOCKSUPPLEMENTSTATUSSET.contains(billStatus) &&needsuppleinvoice) {
            this.getPageCache().put(DELETEINVOICE,bool?"1":"0");
        }
    }

    /**
     * A missing cache entry reads as false; only "1" counts as set.
     */
    protected boolean isImportInvoice(){
        String importInvoiceType= this.getPageCache().get(IMPORTINVOICE);
        return StringUtils.equals(importInvoiceType,"1");
    }

    protected boolean isDeleteInvoice(){
        String deleteInvoiceType= this.getPageCache().get(DELETEINVOICE);
        return StringUtils.equals(deleteInvoiceType,"1");
    }

    /**
     * Builds the close prompt from the flags. Import only gives "已导入发票", delete only gives
     * "已删除发票", and both together replace the text with "发票信息已修改". An empty result means nothing
     * changed.
     */
    protected StringBuilder invoiceChangeInfo(){
        StringBuilder info = new StringBuilder();
       if(isImportInvoice()){
        info.append(ResManager.loadKDString("已导入发票",
                "ImportInvoiceForDailyReimPCSupplementPlugin_3",
                "fi-er-formplugin"));
       }

        if(isDeleteInvoice()){
            if(info.length() != 0){
                info = new StringBuilder();
                info.append(ResManager.loadKDString("发票信息已修改",
                        "ImportInvoiceForDailyReimPCSupplementPlugin_4",
                        "fi-er-formplugin"));
            }else{
                info.append(ResManager.loadKDString("已删除发票",
                        "ImportInvoiceForDailyReimPCSupplementPlugin_5",
                        "fi-er-formplugin"));
            }
        }
        return info;
    }

    /**
     * Selects the daily reimbursement layout used to find the expense entries.
     */
    protected BillOfInvoice getBillOfInvoice(){
        return BillOfInvoice.DailyReimburseBill;
    }


    /**
     * Returns an empty set when nothing is cached. Blank parts are skipped, so "5,,7" gives {5,
     * 7}; a non-numeric part would throw NumberFormatException.
     */
    protected Set<Long> getExpenseIds(){
        Set<Long> expenseIds = Sets.newHashSet();

        String expenseIdsStr = getPageCache().get("expenseEntryIds");
        if(expenseIdsStr != null)
            expenseIds = Arrays.stream(StringUtils.split(expenseIdsStr,",")).filter(v->StringUtils.isNotBlank(v)).map(v->Long.parseLong(v)).collect(Collectors.toSet());
        return expenseIds;
    }

    protected void setExpenseIds(Set<Long> expenseIds){
        // The IDs are joined with commas in the set's iteration order; for example {5, 7} becomes
        // "5,7".
        getPageCache().put(EXPENSEENTRYIDS,expenseIds.stream().map(v->v.toString()).collect(Collectors.joining(",")));
    }
}
