/*
 * Handles invoice import on mobile for one expense row inside one trip entry of a trip
 * reimbursement bill, working across three nested views: this expense view, its parent view
 * holding the trip rows and the invoice head and item entries, and the grandparent bill head
 * holding company, cost company and bill id. A click on an import button opens the mobile invoice
 * page, and closedCallBack hands the returned invoices to handleXhInvoice. processInvoiceVO
 * registers the ordered chain of import services: deduplicate, add items, copy to BOs, offset, map
 * items, merge, incremental update, link invoices, create entries. After processing, refreshSingle
 * recomputes the expense's offset, deductible tax and special-invoice flags from the parent
 * entries and from JSON stored in the page cache under keys suffixed with the current expense id.
 * The control key saved after a click later decides which merge service is used.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImplForMob;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpForTripMob;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoicesInOneServiceImpl;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * package: kd.fi.er.formplugin.invoicecloud.v2
 * <p>
 * 【移动端】差旅报销单 差旅明细中的费用明细--发票导入（移动端）
 */
public class ImportInvoiceForTripReimMobInOneExpenseItem extends AbstractImportInvoiceForReimMobPlugin {


    /**
     * Control key of the import button whose merge step goes through
     * MergeInvoicesInOneServiceImpl, bound to the current expense id; it is also the only button
     * processWhenInvoiceIsEnable hides.
     */
    private static final String IMPORTINVOICEALLFORONE = "importinvoiceallforone";

    private static final Log log = LogFactory.getLog(ImportInvoiceForDailyReimMobInOneExpenseItem.class);
    /**
     * Control key of the second import button; when it is the stored click key,
     * getMergeInvoiceService picks MergeInvoiceServiceImpl instead.
     */
    private static final String MERGEBYITEM = "importinvoicemergebyitem";


    @Override
    protected String getItemEntryEntityKey() {
        // Same key that getAllItemEntryDOs reads under each trip row, so both name the expense
        // rows of a trip entry.
        return "entryentity";
    }

    @Override
    protected Collection<DynamicObject> getAllItemEntryDOs() {
        // Expense rows come from the parent view's trip entries, not from this view's own model.
        IFormView pView = this.getView().getParentView();
        IDataModel model = pView.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection tripEntryDOs = dataEntity.getDynamicObjectCollection("tripentry");
        // The focused trip row decides whose expense rows are returned; with no focused row the
        // first trip row is used, so at least one trip row must exist or get(0) throws.
        int tripIndex = model.getEntryCurrentRowIndex("tripentry");
        //未找到组合的明细情况
        if (tripIndex == -1) {
            tripIndex = 0;
        }
        //获取当前差旅明细的费用信息
        return tripEntryDOs.get(tripIndex).getDynamicObjectCollection("entryentity");
    }

    @Override
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // Reuses the daily-reimbursement pre-import service, fed with this expense view's model.
        return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext, this.getModel());
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {

        return new CreateTripItemEntryServiceImplForMob(invoiceContext, this.getModel());
    }

    @Override
    public IncrementalServiceI getIncrementalService(InvoiceContext invoiceContext, int curIndex) {
        // The boolean flag is passed as true here; curIndex is not used by this override, so the
        // index parsed in processInvoiceVO has no effect on this service.
        IncrementalServiceI incrementServiceImpl = new IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp(invoiceContext, this.getModel(), true);
        // Invoice currency is set before the service runs so incremental amounts use the same
        // currency as the copy step.
        incrementServiceImpl.setInvoiceCurrencyId(this.getInvoiceCurrency());
        return incrementServiceImpl;
    }


    @Override
    public void adjuestItemEntryAfterInvoiceDel(Map<Long, AdjusetItemEntryBO> adjuestItemEntryBOs) {


    }

    @Override
    public void deleteItemWhenEntryIdIn(Set<Long> needDelItemEntryId) {

    }

    @Override
    protected String getCloseCallBackKey() {
        return null;
    }

    @Override
    public void showInvoiceList(List<String> serialNos) {

    }

    @Override
    public boolean isPc() {
        // Reports mobile, which the base plugin can use to choose mobile-specific behaviour.
        return false;
    }

    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only a change of the expense item triggers a refresh; the offset flag depends on that
        // item's isoffset setting, so a new item can turn deductible tax on or off.
        String name = e.getProperty().getName();

        if (StringUtils.equals(name, "expenseitem")) {

            refreshSingle();

        }

    }



    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {

        //默认为单据
        IFormView view = this.getView();
        // The bill head model is the grandparent's when both parent and grandparent exist;
        // otherwise it stays this view's model.
        IFormView pView = view.getParentView();
        IDataModel headModel = view.getModel();

        //存在父页面时取单据头的模型
        if (pView != null) {
            IFormView headView = pView.getParentView();
            if (headView != null) {
                headModel = headView.getModel();

            }
        }

        //N张一单和一张一单里面的明细
        int index = -1;
        if (pView != null) {
            // When opened under a parent, the show parameter must carry "index" or toString
            // throws; without a parent, index stays -1.
            index = Integer.parseInt(this.getView().getFormShowParameter().getCustomParam("index").toString());
        }

        IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, this.getView().getEntityId());
        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl) copyInvoiceVOToInvoiceEntryBOService).setInvoiceCurrencyId(this.getInvoiceCurrency());
        IInvoiceService mappingExpenseOrTripItemInvoiceService = null;
        // The mapping service is built from the full head entity so expense items map to invoices
        // by the head's organisation; if headModel were null a null service would be queued.
        if (headModel != null) {
            mappingExpenseOrTripItemInvoiceService = new MappingItemWithOrgInvoiceServiceImp(invoiceContext, getBillType(), Objects.requireNonNull(headModel).getDataEntity(true));
        }
        IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
        IInvoiceService mergeInvoiceServiceImpl = getMergeInvoiceService(invoiceContext);
        // getIncrementalService receives the index, which is -1 when there is no parent view.
        IInvoiceService incrementServiceImpl = getIncrementalService(invoiceContext, index);

        // Invoice entries are created against the current expense id, with this plugin passed in
        // as a callback source.
        IInvoiceService createInvoiceEntryServiceImpl = new CreateInvoiceEntryServiceImpForTripMob(invoiceContext, this.currentItemId(), this);
        IInvoiceService createExpenseOrTripItemService = getCreateExpenseOrTripItemService(invoiceContext);

        // 去重
        addProcessServices(removeDuplicateInvoiceService);
        // 添加并去除抵扣
        addProcessServices(addInvoiceItemService);
        // 转成BOS服务开始处理
        addProcessServices(copyInvoiceVOToInvoiceEntryBOService);
        // 计算抵扣额
        addProcessServices(offsetAmountInvoiceService);
        // 费用项目与发票映射
        addProcessServices(mappingExpenseOrTripItemInvoiceService);
        // 合并所有发票
        addProcessServices(mergeInvoiceServiceImpl);
        // 费用增量更新-删除发票
        addProcessServices(incrementServiceImpl);
        // 自动关联费用
        addProcessServices(createInvoiceEntryServiceImpl);
        // 生成费用
        addProcessServices(createExpenseOrTripItemService);
    }


    /**
     * 导入后-更新最新数据
     *
     * @param context
     */
    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {

        //刷新当前费用记录
        refreshSingle();

    }

    /**
     * 导入后-更新视图
     */
    @Override
    protected void loadAfterProcessUpdateView() {
        // Shows the updated invoice number on this view's hyperlink label once processing ends.
        refreshInvoicNoLbl(this.getView());
    }


    /**
     * 合并发票-服务服务实现类
     *
     * @param invoiceContext
     */
    @Override
    public IInvoiceService getMergeInvoiceService(InvoiceContext invoiceContext) {
        // Reads the click key stored after the last import click; any value other than the by-item
        // key, including null, falls to the all-in-one merge.
        String cacheKey = getMobClicKey();
        if (StringUtils.equals(cacheKey, MERGEBYITEM)) {
            // By-item merge works at entity level with this view's model, not tied to the current
            // expense id.
            MergeInvoiceServiceImpl service = new MergeInvoiceServiceImpl(invoiceContext, this.getView().getEntityId(), this.getModel());
            service.setImportNonDeductionTaxAmount(this.isNonOffsetImportTaxAmout());
            return service;
        } else {
            // All-in-one merge puts every imported invoice on the current expense row.
            MergeInvoicesInOneServiceImpl service = new MergeInvoicesInOneServiceImpl(invoiceContext, this.currentItemId(), this.getModel());
            service.setImportNonDeductionTaxAmount(this.isNonOffsetImportTaxAmout());
            return service;
        }
    }


    /**
     * 手动更新一条记录
     */
    protected void refreshSingle() {
        // Recomputes three fields of this expense: offset, deductibletax and isvactax.
        IDataModel model = this.getModel();
        DynamicObject expense = (DynamicObject) model.getValue("expenseitem");
        //商旅来源的费用不刷新
        String itemFrom_tripBus = ItemFrom.TripBusiness.getValue();
        // Expense rows that came from trip business keep their values; the method returns before
        // reading any invoice.
        if (itemFrom_tripBus.equals(model.getValue("itemfrom"))) {
            log.info("商旅不走这段逻辑");
            return;
        }

        // Needs the parent view; the invoice entries read below live in the parent model, while
        // company and offset eligibility come from the grandparent.
        IFormView pView = this.getView().getParentView();
        IDataModel pModel = pView.getModel();

        //当前费用的发票头
        Set<Long> invoiceIds = pModel.getDataEntity(true).getDynamicObjectCollection("invoiceitementry").stream()
                .filter(invoiceItem -> Objects.equals(currentItemId(), invoiceItem.getLong("itementryid")))
                .map(invoiceItem -> invoiceItem.getLong("invoiceheadentryid"))
                .collect(Collectors.toSet());

        //查看当前
        IPageCache pageCache = this.getPageCache();

        //分录里面发票头
        String invoiceEntry = pageCache.get("invoiceentry" + currentItemId());
        // These cache entries hold the invoices imported on this page but not yet written to the
        // parent entries; when the entry is absent the code treats the parsed result as null,
        // meaning no cached data.
        List<InvoiceEntryBO> invoiceEntryBOs = JSONArray.parseArray(invoiceEntry, InvoiceEntryBO.class);
        //分录里面发票明细
        String invoiceItemEntry = pageCache.get("invoiceitementry" + currentItemId());
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = JSONArray.parseArray(invoiceItemEntry, InvoiceItemEntryBO.class);

        //如果存在明细的，直接取明细的发票id
        if (invoiceItemEntryBOs != null) {
            // Cached item rows linked to this expense add their invoice head ids, so invoiceIds
            // unions saved links with page-level links.
            invoiceIds.addAll(invoiceItemEntryBOs.stream()
                    .filter(invoiceItem -> invoiceItem.getExpenseEntryBO() != null && Objects.equals(currentItemId(), invoiceItem.getExpenseEntryBO().getEntryId()))
                    .map(invoiceItem -> invoiceItem.getInvoiceEntryBO().getEntryId())
                    .collect(Collectors.toSet())
            );
        }

        //表头公司是否支持抵扣
        long companyId = (long) ((DynamicObject) pView.getParentView().getModel().getValue("company")).getPkValue();
        // Whether the head's taxpayer may deduct tax; this later gates the offset only when an
        // expense item is set.
        boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(pView.getParentView().getModel());

        boolean isSpecialInvoice = false;
        boolean isOffset = false;

        //当前没有发票
        if (invoiceIds.isEmpty()) {
            // With no invoices, offset follows the company's parameter for manually added
            // expenses, and only if the expense item also allows offset; isSpecialInvoice stays
            // false.
            if (expense != null) {
                isOffset = SystemParamterUtil.manuallyaddexpenseoffset(companyId);
                isOffset = isOffset && expense.getBoolean("isoffset");
            }

        } else {

            //同一页面上的直接获取
            if (invoiceEntryBOs != null) {
                // allMatch on an empty cached list gives true, so an empty list does not by itself
                // block the special-invoice flag.
                isSpecialInvoice = invoiceEntryBOs.stream()
                        .allMatch(item -> Objects.equals(item.getInvoiceType(), InvoiceTypeEnum.key_4.getValue()) || Objects.equals(item.getInvoiceType(), InvoiceTypeEnum.key_2.getValue()));
            }

            if (invoiceItemEntryBOs != null) {
                //费用增票打开
                if (ErStdConfig.getInvoicesCredits()) {
                    // Which flag counts as offset depends on the global invoice-credit switch:
                    // item isOffset when it is on, invoice-cloud offset when it is off; one
                    // offsetting item is enough.
                    isOffset = invoiceItemEntryBOs.stream().anyMatch(item -> item.getIsOffset());
                } else {
                    //费用增票未打开
                    isOffset = invoiceItemEntryBOs.stream().anyMatch(item -> item.getInvoiceCloudOffset());
                }

            }


            // Also checks the saved invoice entries in the parent, which may include invoices not
            // present in the page cache.
            DynamicObjectCollection invoiceEntrys = pModel.getDataEntity(true).getDynamicObjectCollection("invoiceentry");

            //当前发票头
            List<DynamicObject> currentList = invoiceEntrys.stream()
                    .filter(item -> invoiceIds.contains(item.getPkValue()))
                    .collect(Collectors.toList());


            // Saved entries only change the result when at least one saved invoice head matches.
            if (!currentList.isEmpty()) {

                DynamicObjectCollection invoiceItemEntrys = pModel.getDataEntity(true).getDynamicObjectCollection("invoiceitementry");
                List<DynamicObject> itemList = invoiceItemEntrys.stream()
                        .filter(item -> invoiceIds.contains(item.get("invoiceheadentryid")))
                        .collect(Collectors.toList());

                boolean isSpecialInvoiceEntry = currentList.stream()
                        .allMatch(item -> Objects.equals(item.getString("invoicetype"), InvoiceTypeEnum.key_4.getValue()) || Objects.equals(item.getString("invoicetype"), InvoiceTypeEnum.key_2.getValue()));
                // Offset from saved entries is judged on the item rows of the matching invoice
                // heads.
                boolean isOffsetEntry = InvoiceOffsetUtils.isInvoiceOffset(itemList);

                //缓存中没有发票时只看分录，否则两者都须为专票
                if (invoiceEntryBOs == null && invoiceItemEntryBOs == null) {
                    isSpecialInvoice = isSpecialInvoiceEntry;
                } else {
                    // Example: cache holds two invoices of types key_4 and key_2, so the cached
                    // result is true; if a saved head has another type, the saved result is false
                    // and isvactax ends false.
                    isSpecialInvoice = isSpecialInvoiceEntry && isSpecialInvoice;
                }

                //再或上分录里面的是否抵扣
                isOffset = isOffset || isOffsetEntry;
            }

        }

        if (expense != null) {
            // Final gate: offset also needs the org to be deductible and the item to allow offset;
            // with no expense item this gate is skipped.
            isOffset = isOffset && isOrgOffset && expense.getBoolean("isoffset");
        }

        model.setValue("offset", isOffset);

        // Deductible tax mirrors tax amount only when offset holds: offset true with taxamount
        // 13.00 gives 13.00; offset false gives 0.
        BigDecimal deductibletax = BigDecimal.ZERO;
        if (isOffset) {
            deductibletax = (BigDecimal) model.getValue("taxamount");
        }
        model.setValue("deductibletax", deductibletax);
        // isvactax is true only when every considered invoice has a type of key_4 or key_2.
        model.setValue("isvactax", isSpecialInvoice);
    }


    /**
     * 更新当前明细发票号码
     */
    protected void refreshInvoicNoLbl(IFormView view) {

        // Label text is set only when both the invoice number and the label control exist;
        // otherwise the label is left unchanged.
        Object invoiceno = view.getModel().getValue("invoiceno_entry");
        if (invoiceno != null && view.getControl("invoicenolabel") != null) {
            ((Label) (Object) view.getControl("invoicenolabel")).setText(invoiceno.toString());
        }
    }

    /**
     * 获取当前费用的发票号码
     */
    protected List<String> getSerialNos(IFormView view) {
        // Works on the given view's data, called with the parent view so mapping covers the trip
        // bill's entries.
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);

        long itemId = this.currentItemId();

        // Builds expense id to invoice head ids from the entity's entries; an expense with no
        // mapped invoices yields an empty list.
        Map<Long, Set<Long>> itemInvoiceMap = InvoiceUtils.autoMapInvoiceMappingInfo(dataEntity);
        Set<Long> invoiceIds = itemInvoiceMap.get(itemId);
        if (invoiceIds == null || invoiceIds.isEmpty()) {
            return Collections.emptyList();
        }

        // 查询实体 使用缓存
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");

        // 查询页面视图上的现有发票号码
        List<String> serialNosFromPage = invoiceEntryDOs.stream()
                .filter(invoiceEntryDO -> invoiceIds.contains(ErCommonUtils.getPk(invoiceEntryDO)))
                .map(invoiceEntryDO -> invoiceEntryDO.getString("serialno"))
                .collect(Collectors.toList());


        // Keeps entry order and duplicates; callers merge this with cached numbers.
        return serialNosFromPage;
    }

    /**
     * Returns every invoice serial number on the given view's entity, not only this expense's; the
     * set drops repeats.
     */
    private Set<String> getBillInvoiceSerialNos(IFormView view){
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);

        // 查询实体 使用缓存
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");

        // 查询页面视图上的现有发票号码
        Set<String> serialNosFromPage = invoiceEntryDOs.stream()
                .map(invoiceEntryDO -> invoiceEntryDO.getString("serialno"))
                .collect(Collectors.toSet());

        return serialNosFromPage;
    }


    /**
     * 查询缓存的发票号码
     *
     * @return java.util.List<java.lang.String>
     */
    protected List<String> getSerialNosToCache() {

        // Reads the same per-expense cache entry refreshSingle parses, so numbers imported on this
        // page but not yet saved are included.
        List<String> serialNosFromPage = new ArrayList<>();

        Long expenseId = this.currentItemId();

        // 查询缓存的现有发票号码
        IPageCache pageCache = this.getPageCache();
        String invoiceEntry = pageCache.get("invoiceentry" + expenseId);
        // A blank or missing entry yields an empty list rather than a parse.
        if (StringUtils.isNotBlank(invoiceEntry)) {
            List<InvoiceEntryBO> invoiceEntryBOs = JSONArray.parseArray(invoiceEntry, InvoiceEntryBO.class);
            serialNosFromPage.addAll(invoiceEntryBOs.stream().map(item -> item.getSerialNo()).collect(Collectors.toList()));
        }

        return serialNosFromPage;

    }

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both import buttons and the invoice-number label route to click below.
        addClickListeners(IMPORTINVOICEALLFORONE, "invoicenolabel", MERGEBYITEM);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control) source;

            String key = ctl.getKey();

            // The page is opened first and the key stored afterwards; the import result returns
            // later through closedCallBack, by which time getMergeInvoiceService can read the key.
            if (StringUtils.equals(key, IMPORTINVOICEALLFORONE) || StringUtils.equals(key, MERGEBYITEM)) {
                importInvoice();
                this.setMobClicKey(key);

            } else if (StringUtils.equals(key, "invoicenolabel")) {
                //点击发票超链接
                showInvoices();
            }

        }


    }

    @Override
    protected DynamicObject getSelectedItem() {
        // The whole data entity of this expense view serves as the selected item.
        IDataModel model = this.getModel();
        return model.getDataEntity(true);

    }

    @Override
    protected String getMobClicKey() {
        IPageCache pageCache = this.getPageCache();
        // Page-cache entry "clickkey" holds the last import button key; null before any import
        // click.
        return pageCache.get("clickkey");
    }


    /**
     * 展示当前费用的发票
     */
    private void showInvoices() {

        // Collected as a list, so a number both saved and cached appears twice.
        List<String> serialNosFromPage = new ArrayList<>();

        IFormView pView = this.getView().getParentView();

        IDataModel showInvoiceModel = this.getModel();

        // Without a parent, only cached numbers are shown and this view's own model is passed.
        if (pView != null) {
            serialNosFromPage.addAll(getSerialNos(pView));
            showInvoiceModel = pView.getModel();

            IFormView headView = pView.getParentView();
            if (headView != null) {
                // The deepest available model, the bill head when present, is passed to the list
                // page.
                showInvoiceModel = headView.getModel();
            }

        }

        serialNosFromPage.addAll(getSerialNosToCache());

        log.info("点击发票超链接，serialno: " + serialNosFromPage);

        // Invoice-cloud configuration is looked up by the cost company taken from the bill head.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getCostCompanyDO()));

        //移动端展示
        ShowInvoiceCloudPageUtil.showInvoiceListInMiniProgram(this, config, serialNosFromPage, showInvoiceModel);
    }


    /**
     * 导入发票
     */
    private void importInvoice() {
        // Assumes both parent and grandparent views exist; the grandparent is the bill head.
        IFormView pView = this.getView().getParentView();
        IDataModel billHeadModel = pView.getParentView().getModel();


        // 优先使用单据上的费用承担公司
        long orgid = 0;

        // Cost company on the bill head takes precedence; if empty, the org of the current request
        // is used.
        Object costCompany = billHeadModel.getValue("costcompany");
        if (costCompany == null) {
            RequestContext requestContext = RequestContext.get();
            orgid = requestContext.getOrgId();
        } else {
            orgid = ((DynamicObject) costCompany).getLong("id");

        }

        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgid);
        // Without configuration for that org, or without a registered firm name, the user gets a
        // tip and no page opens.
        if (config == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先维护组织的发票云配置", "ImportInvoiceForTripReimMobInOneExpenseItem_0", "fi-er-formplugin", new Object[0]));
            return;
        }
        String firmName = config.getFirmname();
        if (StringUtils.isBlank(firmName)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前费用承担公司的企业工商登记名称未填写，请联系管理员设置后再使用发票导入功能.", "ImportInvoiceForTripReimMobInOneExpenseItem_1", "fi-er-formplugin", new Object[0]));
            return;
        }

        log.info("打开小程序，选择发票");
        DynamicObject dataEntity = billHeadModel.getDataEntity();
        // A new unsaved bill has no id yet; the fresh id is set on the head so attachments
        // collected now can refer to the same bill once saved.
        Long billId = (Long) dataEntity.getPkValue();
        // 适配创建单据后，在单据上采集发票
        if (billId == null || Objects.equals(billId, 0L)) {
            // 单据ID为空时，生成一个新的ID给附件使用
            billId = ORM.create().genLongId(billHeadModel.getDataEntityType());
            billHeadModel.setValue("id", billId);
        }

        ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
        importRequestParam.setBillId(String.valueOf(billId));
        importRequestParam.setInvoiceCompanyId(orgid);
        importRequestParam.setTaxRegNum(config.getTaxRegnum());

        IFormView view = this.getView();
        // Entity name is taken from the bill head view when the chain reaches it, otherwise from
        // this view.
        if (view.getParentView() != null) {
            if (view.getParentView().getParentView() != null) {
                view = view.getParentView().getParentView();
            }
        }
        // The action id in the callback below must match the one closedCallBack checks.
        importRequestParam.setEntityName(view.getEntityId());

        // 打开移动端中星瀚的发票云-导入发票页面视图
        InvoiceService.getInstanceService().showImportInvoicePageInMob(this, billHeadModel,
                new CloseCallBack(this, "IMPORT_INVOICE_IN_MOB"), importRequestParam);
    }


    /**
     * 发票导入后的验证
     *
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {

        // Only the mobile import callback is processed here; other action ids fall through to
        // attachment handling.
        String actionId = event.getActionId();

        if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {

            Object returnData = event.getReturnData();

            if (returnData instanceof JSONObject) {

                JSONObject importInvoiceReturnData = (JSONObject) returnData;
                log.info("星瀚发票云导入发票，returnData: {}", importInvoiceReturnData);

                // The returned JSON is reserialized and parsed into the typed value object.
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);

                if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
                    // Invoices are handled against the bill head model; on failure the page rule
                    // runs and the method returns, so attachments are not saved and
                    // handleDeleteAttachment is skipped.
                    boolean handle = handleXhInvoice(this, simpleXhInvoiceVO,this.getView().getParentView().getParentView().getModel());
                    if(!handle){
                        //处理发票异常
                        invoiceDeletePageRule(isDeleting());
                        return;
                    }
                }

                // Attachments are saved even when no invoice data came back.
                saveAttachment(getView(),simpleXhInvoiceVO.getAttachData());

            } else {

                // 针对不走发票云的情况
                if (ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                    // returnData里面塞了发票云导入数据时，模拟走导入逻辑
                    mobTest(returnData);
                }
            }
            // Runs on every successful or empty result of this action, including the simulator
            // branch.
            invoiceDeletePageRule(isDeleting());
        }

        // Runs for every callback that did not return early, whatever its action id.
        handleDeleteAttachment(event);

    }

    @Override
    protected DynamicObject getCostCompanyDO() {
        // 获得费用的承担公司
        DynamicObject costCompanyDO = null;

        // Cost company comes only from the bill head; if parent or grandparent is missing the
        // result is null.
        IFormView view = this.getView();
        if (view != null) {
            IFormView pView = view.getParentView();
            if (pView != null) {

                //对于本位币币别,父关系上还有一层
                IFormView billHeadView = pView.getParentView();
                if (billHeadView != null) {
                    costCompanyDO = (DynamicObject) billHeadView.getModel().getValue(getCostCompanyKey());
                }

            }
        }


        return costCompanyDO;
    }

    /**
     * Reads the bill head's automapinvoice flag; when the view chain is incomplete it defaults to
     * true.
     */
    protected Boolean isAutoMapInvoice() {
        IFormView view = this.getView();
        if (view != null) {
            IFormView pView = view.getParentView();
            if (pView != null) {

                //对于本位币币别,父关系上还有一层
                IFormView billHeadView = pView.getParentView();
                if (billHeadView != null) {
                    return billHeadView.getModel().getDataEntity(true).getBoolean("automapinvoice");
                }

            }
        }

        return Boolean.TRUE;

    }

    protected Long currentItemId() {
        // Id of the current expense row, read from field "enpenseid"; it keys both the page cache
        // and the invoice mapping.
        return (Long) this.getModel().getValue("enpenseid");
    }

    @Override
    protected long billCompany4Mob() {

        // Returns the bill head company's id, or 0 when the chain is incomplete or the head has no
        // company property.
        IFormView view = this.getView();
        IFormView pView = view.getParentView();
        long companyid = 0;
        if (pView != null) {
            IFormView headView = pView.getParentView();
            if (headView != null) {
                IDataModel model = headView.getModel();
                if (model.getDataEntityType().getProperty("company") != null) {
                    companyid = ErCommonUtils.getPk(model.getValue("company"));
                }

            }
        }

        return companyid;
    }

    @Override
    protected boolean isUseExpenseDate() {
        return false;
    }

    /**
     * Prefers the bill head's company when the head defines that property, even if its value is
     * null; otherwise falls back to the passed entity's company.
     */
    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        IFormView view = this.getView();
        IFormView pView = view.getParentView();
        if (pView != null) {
            IFormView headView = pView.getParentView();
            if (headView != null) {
                IDataModel model = headView.getModel();
                if (model.getDataEntityType().getProperty("company") != null) {
                    return ((DynamicObject) model.getValue("company"));
                }
            }
        }
        return dataEntity.getDynamicObject("company");
    }

    /**
     * 绑定数据后事件
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {

        // Same label update as refreshInvoicNoLbl, applied to this view when data is first bound.
        Object invoiceno = this.getModel().getValue("invoiceno_entry");
        if (invoiceno != null && this.getControl("invoicenolabel") != null) {
            ((Label) (Object) this.getControl("invoicenolabel")).setText(invoiceno.toString());
        }

        //注册跨页面传值
        ShowInvoiceCloudPageUtil.registCheckback(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // After base setup, re-evaluates whether invoice-cloud import is available for the new
        // data.
        super.afterCreateNewData(e);

        updateInvoiceCloudEnable();
    }

    @Override
    protected void processWhenInvoiceIsEnable() {

        //启用星瀚发票云但移动端未启用时，隐藏导入按钮
        if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud() && !KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloudInMob()) {
            // Only the all-in-one import button is hidden; the by-item button's visibility is not
            // changed here.
            this.getView().setVisible(false, IMPORTINVOICEALLFORONE);
        }
    }

    @Override
    protected Set<String> getCurrentPageInvoiceSerialNos() {
        // Union of every serial number on the bill head and the numbers cached for this expense,
        // used as the page's existing invoices.
        IFormView pView = this.getExtView();
        Set<String> serialNosFromPage = Sets.newHashSet();
        if (pView != null) {
            serialNosFromPage.addAll(getBillInvoiceSerialNos(pView));
        }
        serialNosFromPage.addAll(getSerialNosToCache());
        return serialNosFromPage;
    }

    @Override
    protected IFormView getExtView() {
        // Assumes a parent exists; returns the bill head view, or null if the parent has no
        // parent.
        return this.getView().getParentView().getParentView();
    }
}
