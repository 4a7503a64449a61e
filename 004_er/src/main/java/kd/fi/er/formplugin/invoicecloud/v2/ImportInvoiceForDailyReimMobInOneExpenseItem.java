/*
 * Imports invoices from the invoice cloud into one expense row of a mobile daily-reimbursement
 * expense-detail form that opens as a child of a parent bill, and reads most company, invoice and
 * mapping data from that parent's model. Clicking either import button opens the mobile import
 * page and stores the button key in the page cache. That key later makes propertyChanged return
 * early and decides which merge service processInvoiceVO queues. closedCallBack parses the page's
 * JSON result and saves attachments. Cost-company changes switch the invoice controls and
 * recompute row tax, and clicks on the invoice-number link collect serial numbers for the invoice
 * list page.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryForMobServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoicesInOneServiceImpl;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;

/**
 * 发票云按行导入发票移动端
 *
 */
public class ImportInvoiceForDailyReimMobInOneExpenseItem extends
    AbstractImportInvoiceForReimMobPlugin implements
    HyperLinkClickListener {
    private static final Log log = LogFactory.getLog(
        ImportInvoiceForDailyReimMobInOneExpenseItem.class);

    //按行导入发票按钮标识
    private static final String IMPORTINVOICEALLFORONE = "importinvoiceallforone";
    /**
     * Key of the second import button; when it is the cached click key, propertyChanged does
     * nothing and getMergeService builds the per-item merge service instead of the
     * merge-all-into-one service.
     */
    private static final String MERGEBYITEM = "importinvoicemergebyitem";

    /**
     * Runs the base binding first and then registers this plugin through ShowInvoiceCloudPageUtil.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 注册 发票操作界面的发票回写监听
        ShowInvoiceCloudPageUtil.registCheckback(this);
    }

    /**
     * Reacts only to entrycostcompany while the cached click key is not MERGEBYITEM. For the main
     * row it turns invoice controls on or off from the new company's config. It then unions the
     * item-to-invoice mapping of this form and the parent bill and refreshes tax on every expense
     * row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String cacheKey = getMobClicKey();
        if (StringUtils.equals(cacheKey, MERGEBYITEM)) {
            return;
        }

        String name = e.getProperty().getName();
        // Only the first change in the change set is read, so a batch change to several rows is
        // handled as a change to its first row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        IDataModel model = this.getModel();
        //如果是费用承担公司的变化，则发票控件可见性根据费用承担公司的发票参数配置判断
        if (StringUtils.equals(name, "entrycostcompany")) {
            //行变更索引
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            //费用明细条目数
            int tripEntryCount = model.getEntryRowCount("expenseentryentity");

            //获取自定义参数index，若index为0，则视为主行
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Objects.equals with the int literal compares against an Integer 0, so only an
            // Integer index of 0 marks the main row. With no index, the change counts only when
            // the form has exactly one row and that row changed: one row with row 0 changed gives
            // true, two rows gives false.
            Object customIndex = customParams.get("index");
            //主行是否被修改
            boolean isFirstTripEntry = Objects.equals(customIndex, 0) ||
                    (customIndex == null && tripEntryCount == 1 && rowIndex == 0);
            // 切换到的费用承担公司
            DynamicObject newCostCompanyDO = (DynamicObject) newValue;
            // Clearing the company returns before both the control switching and the tax refresh,
            // so nothing is recomputed for an empty company.
            if(newValue == null) {
                return;
            }
            // A non-main row skips the control switching but still reaches the mapping and tax
            // refresh below.
            if (newValue != null && isFirstTripEntry) {
                // 费用承担公司 不为空
                // 查询费用承担公司发票参数配置
                boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled(
                        (Long) newCostCompanyDO.getPkValue());
                // 查询父单发票分录行数
                int invoiceEntryCount = this.getView().getParentView()
                        .getModel().getEntryRowCount("invoiceentry");

                // The enabled flag is stored before branching, so both branches run with it
                // already set.
                setInvoiceCloudEnable(invoiceIsEnabled);
                if (invoiceIsEnabled) {
                    // 启用
                    this.processWhenInvoiceIsEnable();
                    //更新发票检验提示块信息
                    this.updateInvoiceValidateInfo((Long) newCostCompanyDO.getPkValue());

                } else {
                    // 是否 发票数据为空
                    /*
                     * 不为空
                     * 对话框 提示 切换时 费用承担公司的发票参数未启用，将清除单据上的发票数据
                     */
                    if (invoiceEntryCount > 0) {
                        // Both branches call processWhenInvoiceIsDisable; the only difference is
                        // that this message appears when the parent bill already holds invoice
                        // entries.
                        this.getView().showMessage(ResManager.loadKDString(
                                "\u5207\u6362\u540e\u7684\u8d39\u7528\u627f\u62c5\u516c\u53f8\u672a\u542f\u7528\u53d1\u7968\u4e91\uff0c\u5373\u5c06\u6e05\u9664\u5355\u636e\u4e0a\u7684\u53d1\u7968\u76f8\u5173\u4fe1\u606f\u3002",
                                "ImportInvoiceForDailyReimMobInOneExpenseItem_2",
                                "fi-er-formplugin"));
                        this.processWhenInvoiceIsDisable();
                    } else {
                        // 为空
                        // 隐藏 更新发票控件
                        this.processWhenInvoiceIsDisable();
                    }
                }
            }
            //汇总费用行与发票的映射
            DynamicObject bill = model.getDataEntity(true);
            // Starts from the mapping of this form's own data entity; the parent's mapping is
            // merged into this map in place.
            Map<Long, Set<Long>> itemMapInvoice = InvoiceUtils.autoMapInvoiceMappingInfo(bill);
            if (this.getView().getParentView() != null)//费用明细为报销单的时候才有
            {
                Map<Long, Set<Long>> headItemMapInvoice = InvoiceUtils
                        .autoMapInvoiceMappingInfo(this.getView().getParentView().getModel()
                                .getDataEntity(true));
                // Unions parent entries into the child map per key: child {5:{1}} and parent
                // {5:{2},6:{3}} give {5:{1,2},6:{3}}. A new key stores the parent's set object
                // itself, and an existing key grows the child's set.
                for (Map.Entry<Long, Set<Long>> entry : headItemMapInvoice.entrySet()) {
                    Set<Long> temp = itemMapInvoice.get(entry.getKey());
                    if (temp == null) {
                        itemMapInvoice.put(entry.getKey(), entry.getValue());
                    } else {
                        temp.addAll(entry.getValue());
                    }
                }
            }

            // An empty map means no row has invoices, so row tax is left untouched.
            if (!itemMapInvoice.isEmpty()) {
                // The non-deduction import flag is read for the newly chosen company and applied
                // to every row refreshed below.
                boolean isImportNonDeductionTaxAmount = KingdeeInvoiceCloudConfig
                        .isNonOffsetImportTaxAmout((Long) newCostCompanyDO.getPkValue());
                //获取发票，重算费用行上的税率和税额
                //刷新费用明细行
                DynamicObjectCollection coll = getModel().getEntryEntity("expenseentryentity");

                // Every expense row is refreshed, not only the changed one, because the mapping
                // covers all rows.
                for (int i = 0; i < coll.size(); i++) {
                    InvoiceUtils.refreshItemTaxAndTaxAmount(this.getView(), coll.get(i),
                            itemMapInvoice, isImportNonDeductionTaxAmount,
                            0, i);
                }
            }
        }
    }

    /**
     * After the base enabling, hides the row import button and the invoice-number field when the
     * xh invoice cloud is on but not enabled for mobile. The button is both hidden and removed
     * from the card entry's controls.
     */
    @Override
    protected void processWhenInvoiceIsEnable() {
        super.processWhenInvoiceIsEnable();
        //启用xh发票云但移动端未启用时，隐藏发票相关控件
        if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()
                && !KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloudInMob()) {
            this.getView().setVisible(Boolean.FALSE, IMPORTINVOICEALLFORONE, "invoiceno_entry");
            //隐藏按行导入发票按钮
            CardEntry cardEntry = this.getControl("expenseentryentity");
            cardEntry.deleteControls(new String[]{IMPORTINVOICEALLFORONE});
        }
    }

    @Override
    protected String getItemEntryEntityKey() {
        return "expenseentryentity";
    }

    /**
     * Loads the full data entity, including entries, and returns its expense-row collection.
     */
    @Override
    protected Collection<DynamicObject> getAllItemEntryDOs() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        return dataEntity.getDynamicObjectCollection("expenseentryentity");
    }

    /**
     * The pre-import service works on this child form's model, not the parent's.
     */
    @Override
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext, getModel());
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    /**
     * Requires a parent view; the service gets both models plus the current row, and getCurrItem
     * may assign that row a new id first.
     */
    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        IDataModel model = getModel();
        IFormView pView = this.getView().getParentView();
        IDataModel pModel = pView.getModel();
        return new CreateExpenseItemEntryForMobServiceImpl(invoiceContext, model, pModel, getCurrItem());
    }

    /**
     * Binds the incremental service to the given row index and sets its currency from
     * getInvoiceCurrency before returning it.
     */
    @Override
    public IncrementalServiceI getIncrementalService(InvoiceContext invoiceContext, int currIndex) {
        IncrementalServiceI incrementalServiceImpl = new IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp(
                invoiceContext, getModel(), currIndex);
        // 设置币别
        incrementalServiceImpl.setInvoiceCurrencyId(getInvoiceCurrency());
        return incrementalServiceImpl;
    }

    @Override
    public void adjuestItemEntryAfterInvoiceDel(Map<Long, AdjusetItemEntryBO> adjuestItemEntryBOs) {
    }

    @Override
    public void deleteItemWhenEntryIdIn(Set<Long> needDelItemEntryId) {
    }

    @Override
    protected String getCloseCallBackKey() {
        return "";
    }

    @Override
    public void showInvoiceList(List<String> serialNos) {
    }

    @Override
    public boolean isPc() {
        return false;
    }

    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }

    /**
     * Builds nine services and queues them in a fixed order: duplicate check, raw-data
     * pre-handling, copy into entry objects, offset of amount differences, mapping against the
     * parent bill, merge, incremental for the current row, invoice entry creation and expense row
     * creation. The order of the addProcessServices calls is the order they are queued.
     */
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        IDataModel model = getModel();
        IFormView pView = this.getView().getParentView();
        IDataModel pModel = pView.getModel();
        // 判断发票重复
        IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        // 处理原始发票数据(构建 InvoiceVO BO)
        IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);
        // 解析多项目发票
        IInvoiceService copyInvoiceVOToInvoiceEntryBOServiceImpl = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, getView().getEntityId());
        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl) copyInvoiceVOToInvoiceEntryBOServiceImpl).setInvoiceCurrencyId(getInvoiceCurrency());

        //处理原币发票差额部分
        IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
        // 构建 报销或一体化 发票分录
        IInvoiceService mappingExpenseOrTripItemInvoiceService = new MappingItemWithOrgInvoiceServiceImp(invoiceContext, getBillType(), pModel.getDataEntity(true));
        String entryId = "expenseentryentity";
        // May be -1 when no row is current, the value other methods here test for; the index is
        // passed to the incremental service as is.
        int currIndex = model.getEntryCurrentRowIndex(entryId);
        // Logs the entry key, its total row count and the current row index.
        log.info(String.format("\u6807\u8bc6\u4e3a %s \u5206\u5f55\u603b\u884c\u6570 %d\uff0c\u9009\u4e2d\u884c\u4e0b\u6807 %d", entryId, model.getEntryRowCount(entryId), currIndex));
        // 合并发票，选中行与未选中行组件不一致
        IInvoiceService mergeInvoiceServiceImpl = getMergeService(invoiceContext);
        // 增量，生成结果为 某一条费用情况
        IncrementalServiceI incrementalServiceImpl = getIncrementalService(invoiceContext, currIndex);
        //构建发票分录
        IInvoiceService createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);
        // 构建 报销或一体化 费用项目分录
        IInvoiceService createExpenseOrTripItemService = getCreateExpenseOrTripItemService(invoiceContext);

        addProcessServices(removeDuplicateInvoiceService);
        addProcessServices(addInvoiceItemService);
        addProcessServices(copyInvoiceVOToInvoiceEntryBOServiceImpl);
        addProcessServices(offsetAmountInvoiceService);
        addProcessServices(mappingExpenseOrTripItemInvoiceService);
        addProcessServices(mergeInvoiceServiceImpl);
        addProcessServices(incrementalServiceImpl);
        addProcessServices(createInvoiceEntryServiceImpl);
        addProcessServices(createExpenseOrTripItemService);
    }

    /**
     * Pushes the processed result back into the parent model for the daily-reimbursement field
     * set. It passes this form's current row and the parent row taken from the custom index
     * parameter, which is null when the form opened without one. The cast throws if that parameter
     * is not an Integer.
     */
    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        IDataModel parentModel = this.getView().getParentView().getModel();
        //费用明细分录索引
        int currentIndex = this.getModel().getEntryCurrentRowIndex("expenseentryentity");
        Object indexObj = this.getView().getFormShowParameter().getCustomParam("index");
        //更新父页面控件
        int expenseEntryRowIndex = currentIndex;
        Integer rowIndex = indexObj == null ? null : (Integer) indexObj;
        InvoiceOffsetUtils.setModelValue(this.getModel(), parentModel,
                BillExpenseInfoFildKeyType.DailyReimburse, expenseEntryRowIndex, rowIndex, 0);
    }

    /**
     * MERGEBYITEM merges per item against the current row object; any other or missing click key
     * merges all invoices into one item keyed by currentItemId. Both variants get the non-offset
     * tax import flag.
     */
    private IInvoiceService getMergeService(InvoiceContext invoiceContext) {
        String cacheKey = getMobClicKey();
        if(StringUtils.equals(cacheKey, MERGEBYITEM)){
            MergeInvoiceServiceImpl service = new MergeInvoiceServiceImpl(invoiceContext, this.getView().getEntityId(),getModel());
            service.setImportNonDeductionTaxAmount(isNonOffsetImportTaxAmout());
            service.setCurSelectedItem(getCurrItem());
            return service;
        }else{
            MergeInvoicesInOneServiceImpl service = new MergeInvoicesInOneServiceImpl(invoiceContext, currentItemId(), getModel());
            service.setImportNonDeductionTaxAmount(isNonOffsetImportTaxAmout());
            return service;
        }
    }

    /**
     * Returns the current row after making sure it has a real id. A new id is generated on every
     * call but used only when the row's id is 0. It is then written both to the entity and through
     * the model, so the view sees it too. The current index must point at an existing row, or get
     * throws.
     */
    private DynamicObject getCurrItem() {
        int currntIndex = getModel().getEntryCurrentRowIndex("expenseentryentity");
        DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        DynamicObject item = entry.get(currntIndex);
        Long entryId = ORM.create().genLongId(this.getView().getEntityId());
        if (((Long) item.getPkValue()) == 0L) {
            item.set("id", entryId);
            this.getModel().setValue("id", entryId, currntIndex);
        }

        return entry.get(currntIndex);
    }

    private void deleteDefaultEntry() {
        IDataModel dataModel = this.getModel();
        int expenseItemEntryCount = dataModel.getEntryRowCount("expenseentryentity");
        for (int rowIndex = expenseItemEntryCount - 1; rowIndex >= 0; rowIndex--) {
            String itemfrom = "";
            if (dataModel.getProperty("itemfrom") != null) {
                itemfrom = (String) dataModel.getValue("itemfrom", rowIndex);
            }
            BigDecimal expenseAmount = (BigDecimal) dataModel.getValue("expenseamount", rowIndex);
            //维护过费用明细行的过滤掉
            if (!StringUtils.equals(itemfrom, ItemFrom.InvoiceCloud.getValue())
                    && (expenseAmount == null || expenseAmount.abs().compareTo(BigDecimal.valueOf(1e-8)) < 0)) {
                dataModel.deleteEntryRow("expenseentryentity", rowIndex);
            }
        }
    }

    /**
     * The hyperlink listener is added only when the entry control exists; the two import buttons
     * and the invoice-number label get click listeners. The expense-item card close callback is
     * registered for the same bill type that getBillType reports.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if (getControl("expenseentryentity") != null) {
            ((EntryGrid) getControl("expenseentryentity")).addHyperClickListener((HyperLinkClickListener) this);
        }
        this.addClickListeners(IMPORTINVOICEALLFORONE, "invoicenolabel", MERGEBYITEM);
        // 注册费用项目卡片弹窗关闭回调
        ExpenseItemSelectListener.register(this.getView(), this.getModel(), getBillType());
    }

    /**
     * Only the two import buttons start an import here; any other key, including invoicenolabel,
     * gets no handling in this method beyond super.click.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control) source;
            String key = ctl.getKey();
            if (StringUtils.equals(key, IMPORTINVOICEALLFORONE) || StringUtils.equals(key, MERGEBYITEM)) {
                //显示发票侧拉页面
                importInvoice();
                // The key is stored after importInvoice returns, even when that method stopped
                // early on missing config; getMobClicKey reads it later during merge selection and
                // property changes.
                setMobClicKey(key);
            }
        }
    }

    /**
     * Prefers the first selected row, then the current row, else null. Selected rows {2} with
     * current row 0 gives row 2; no selection with current row -1 gives null.
     */
    @Override
    protected DynamicObject getSelectedItem() {
        //行选择
        EntryGrid expenseEntryGrid = (EntryGrid) this.getView().getControl("expenseentryentity");
        int[] selectRows = expenseEntryGrid.getSelectRows();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("expenseentryentity");
        DynamicObject curSelectedItem = null;
        if (selectRows != null && selectRows.length > 0 && selectRows[0] >= 0) {
            curSelectedItem = this.getModel().getDataEntity(true).getDynamicObjectCollection(
                    "expenseentryentity").get(selectRows[0]);
        } else if (currentRowIndex != -1) {
            curSelectedItem = this.getModel().getDataEntity(true).getDynamicObjectCollection(
                    "expenseentryentity").get(currentRowIndex);
        }
        return curSelectedItem;

    }

    @Override
    protected String getMobClicKey() {
        // Null until a button key has been stored, which makes the MERGEBYITEM checks false and
        // selects the merge-all service.
        return getPageCache().get("clickkey");
    }

    /**
     * Reads the parent bill's automapinvoice flag and defaults to TRUE when there is no view or no
     * parent view.
     */
    protected Boolean isAutoMapInvoice() {
        IFormView view = this.getView();
        if (view != null) {
            IFormView pView = view.getParentView();
            if (pView != null) {
                return pView.getModel().getDataEntity(true).getBoolean("automapinvoice");
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Resolves the organisation from the parent's costcompany, or from the request context when
     * that is empty. It stops with a tip when the cloud config or its firm name is missing.
     * Otherwise it opens the mobile import page with the parent bill id, organisation, tax number
     * and entity name, and registers the IMPORT_INVOICE_IN_MOB callback.
     */
    private void importInvoice() {
        IFormView pView = this.getView().getParentView();
        IDataModel pModel = pView.getModel();
        long orgid = 0L;
        Object org = pModel.getValue("costcompany");
        if (org == null) {
            RequestContext requestContext = RequestContext.get();
            orgid = requestContext.getOrgId();
        } else {
            orgid = ((DynamicObject) org).getLong("id");
        }
        //发票云配置检查
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgid);
        if (config == null) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u7ef4\u62a4\u7ec4\u7ec7\u7684\u53d1\u7968\u4e91\u914d\u7f6e",
                    "ImportInvoiceForDailyReimMobInOneExpenseItem_0", "fi-er-formplugin"));
            return;
        }

        String firmName = config.getFirmname();
        if (StringUtils.isBlank(firmName)) {
            getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u8d39\u7528\u627f\u62c5\u516c\u53f8\u7684\u4f01\u4e1a\u5de5\u5546\u767b\u8bb0\u540d\u79f0\u672a\u586b\u5199\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u8bbe\u7f6e\u540e\u518d\u4f7f\u7528\u53d1\u7968\u5bfc\u5165\u529f\u80fd\u3002",
                    "ImportInvoiceForDailyReimMobInOneExpenseItem_3", "fi-er-formplugin"));
            return;
        }
        log.info("\u6309\u884c\u5bfc\u5165\u53d1\u7968\uff0c\u9009\u62e9\u53d1\u7968");
        DynamicObject dataEntity = pModel.getDataEntity();
        Long billId = (Long) dataEntity.getPkValue();
        ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
        importRequestParam.setBillId(String.valueOf(billId));
        // 表单上的费用承担公司
        importRequestParam.setInvoiceCompanyId(orgid);
        // 发票云配置的税号
        importRequestParam.setTaxRegNum(config.getTaxRegnum());
        // The entity name sent is the parent's when a parent view exists, otherwise this form's
        // own.
        IFormView view = this.getView();
        if (this.getView().getParentView() != null) {
            view = view.getParentView();
        }
        importRequestParam.setEntityName(view.getEntityId());
        //导入发票页面关闭后回调closedCallBack
        InvoiceService.getInstanceService().showImportInvoicePageInMob(this, pModel,
                new CloseCallBack(this, "IMPORT_INVOICE_IN_MOB"), importRequestParam);
    }

    /**
     * Handles only the import page's close. JSON is re-serialized and parsed into
     * SimpleXhInvoiceVO. Non-empty invoice data goes to handleXhInvoice, and a false result stops
     * before attachments are saved. Non-JSON data reaches the simulator only when both intranet
     * and the mobile simulator flag are set. invoiceDeletePageRule runs on every path for this
     * action.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        //导入发票页面关闭时
        if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            Object returnData = event.getReturnData();
            log.info("\u53d1\u7968\u5bfc\u5165\u8fd4\u56de\u6570\u636e\u7c7b\u578b\uff1a "
                    + (returnData == null ? null : returnData.getClass().getName()));
            if (returnData instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject) returnData;
                log.info("\u53d1\u7968\u5bfc\u5165\u8fd4\u56de\u6570\u636e\uff1a " + importInvoiceReturnData.toJSONString());
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject
                        .parseObject(importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);

                //新发票云的处理
                if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
                    // Passes the parent bill's model, so handled invoices are applied to the
                    // parent rather than this child form.
                    if (!handleXhInvoice(this, simpleXhInvoiceVO, this.getView().getParentView().getModel())) {
                        invoiceDeletePageRule(isDeleting());
                        return;
                    }
                }

                //发票附件保存
                saveAttachment(this.getView(), simpleXhInvoiceVO.getAttachData());
            } else if (ErStdConfig.getBoolean("intranet") &&  ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                //mock弹窗处理所需的接口返回数据
                mobTest(returnData);
            }
            invoiceDeletePageRule(isDeleting());
        }
    }

    /**
     * Returns 0 when the current index is outside the rows, for example index 3 with two rows or
     * -1. Otherwise it returns the row id, first generating and storing a new one when the id is
     * null or 0. The new id is set on the entity only, not through the model as getCurrItem does.
     */
    protected Long currentItemId() {
        int currntIndex = this.getModel().getEntryCurrentRowIndex("expenseentryentity");
        DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        Long id = 0L;
        if (entry.size() > currntIndex && currntIndex > -1) {
            id = (Long) entry.get(currntIndex).getPkValue();
            if (id == null || id == 0) {
                id = ORM.create().genLongId(this.getView().getEntityId());
                entry.get(currntIndex).set("id", id);
            }
        }

        return id;
    }


    /**
     * Returns the parent's company key only when the parent exists and its entity type has a
     * company property; otherwise 0.
     */
    @Override
    protected long billCompany4Mob() {
        IFormView view = this.getView();
        IFormView pView = view.getParentView();
        long companyid = 0L;
        if (pView != null) {
            IDataModel model = pView.getModel();
            //判断父界面 是否有公司字段
            if (model.getDataEntityType().getProperty("company") != null) {
                //父单的公司
                companyid = ErCommonUtils.getPk(model.getValue("company"));
            }
        }
        return companyid;
    }

    /**
     * The parent's company wins whenever the parent has that property, even if its value is null;
     * only without a parent or property is the given entity's company used.
     */
    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        IFormView view = this.getView();
        IFormView pView = view.getParentView();
        if (pView != null) {
            IDataModel model = pView.getModel();
            //判断父界面 是否有公司字段
            if (model.getDataEntityType().getProperty("company") != null) {
                return (DynamicObject) model.getValue("company");
            }
        }
        return dataEntity.getDynamicObject("company");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent arg0) {
        String fieldName = arg0.getFieldName();
        int rowIndex = arg0.getRowIndex();
        // Only the invoice-number column opens the list; other hyperlink fields are ignored.
        if (StringUtils.equals(fieldName, "invoiceno_entry")) {
            //显示该行关联的发票列表
            showInvoiceListInMiniProg(rowIndex);
        }
    }

    /*
     * 显示发票平台可预览的发票列表信息
     */
    private void showInvoiceListInMiniProg(int rowCurrIndex) {
        // Collects serial numbers into a list, so the same number found by several routes appears
        // more than once. Parent data is added only when the form has a custom index and the
        // clicked row is 0; this form's own clicked row is always added afterwards.
        List<String> serialNos = new ArrayList<>();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The index is the parent row this form was opened for; the cast throws if the parameter
        // is not an Integer.
        Integer rowIndex = (Integer) formShowParameter.getCustomParam("index");

        IDataModel model = this.getView().getModel();
        IDataModel showInvoiceModel = model;
        if (rowIndex != null) {
            // Only row 0 of this form stands for the parent row, and then the list is shown
            // against the parent model instead of this one.
            if (rowCurrIndex == 0) {
                //费用头
                IDataModel pModel = this.getView().getParentView().getModel();
                showInvoiceModel = pModel;
                //父单
                DynamicObject pDataEntity = pModel.getDataEntity(true);
                //父单报销费用明细信息
                DynamicObjectCollection expenseItemEntryDOs = pDataEntity.getDynamicObjectCollection(
                        "expenseentryentity");
                //父单发票头分录信息
                DynamicObjectCollection invoiceHeadEntryDOs = pDataEntity.getDynamicObjectCollection(
                        "invoiceentry");
                //父单发票明细分录信息
                DynamicObjectCollection invoiceItemEntryDOs = pDataEntity.getDynamicObjectCollection(
                        "invoiceitementry");

                //父单对应的费用行
                if (rowIndex > -1 && rowIndex < expenseItemEntryDOs.size()) {
                    DynamicObject expenseItemEntryDO = expenseItemEntryDOs.get(rowIndex);
                    Long itemEntryID = (Long) expenseItemEntryDO.getPkValue();

                    //获取发票头 即invoiceheadentryid
                    Set<Long> invoiceHeadEntryIds = invoiceItemEntryDOs.stream().filter(
                            invoiceItem -> Objects.equals(invoiceItem.getLong("itementryid"), itemEntryID)).map(
                            invoiceItem -> invoiceItem.getLong("invoiceheadentryid")).collect(Collectors.toSet());

                    //根据invoiceheadentryid 查找对应发票的serialno
                    serialNos.addAll(
                            invoiceHeadEntryDOs.stream().filter(invoiceHead -> invoiceHeadEntryIds.contains(invoiceHead.getPkValue()))
                                    .map(invoiceHead -> invoiceHead.getString("serialno"))
                                    .collect(Collectors.toList()));

                    //费用行上存的是逗号分隔的多个发票号码
                    String rawInvoiceNo = expenseItemEntryDO.getString("invoiceno_entry");

                    String rawInvoiceCode = expenseItemEntryDO.getString("invoicelink");
                    if (StringUtils.isNotEmpty(rawInvoiceNo) && StringUtils.isNotEmpty(rawInvoiceCode)) {
                        //多个发票号转换成set
                        Set<String> invoiceNos = Arrays.stream(rawInvoiceNo.split(",")).collect(Collectors.toSet());
                        Set<String> invoiceCodes = Arrays.stream(rawInvoiceCode.split(",")).collect(Collectors.toSet());
                        invoiceNos.add(rawInvoiceNo);
                        invoiceCodes.add(rawInvoiceCode);
                        //根据发票号码与代码获取对应的serialnos
                        List<String> serialNosFromInvoiceMergeEntry = getSerialNosByInvoiceNoAndCode(invoiceNos, invoiceCodes);
                        serialNos.addAll(serialNosFromInvoiceMergeEntry);
                    }

                    //根据发票与费用映射信息查找费用头对应的发票头
                    Set<Long> invoiceEntryIds = pDataEntity.getDynamicObjectCollection("invoiceandexpense").stream().filter(
                            entry -> Objects.equals(entry.getLong("expenseentryid"), itemEntryID)).map(
                            entry -> entry.getLong("invoiceentryid")).collect(Collectors.toSet());

                    //根据发票头主键查找对应的发票号
                    List<String> mapSerialNos = invoiceHeadEntryDOs.stream().filter(
                            entry -> invoiceEntryIds.contains(entry.getPkValue())).map(
                            entry -> entry.getString("serialno")).collect(Collectors.toList());

                    serialNos.addAll(mapSerialNos);

                }
            }
        }
        //当前单据
        DynamicObject pDataEntity = model.getDataEntity(true);
        //当前单据费用明细信息
        DynamicObjectCollection expenseItemEntryDOs = pDataEntity.getDynamicObjectCollection(
                "expenseentryentity");
        //当前单据发票头分录信息
        DynamicObjectCollection invoiceHeadEntryDOs = pDataEntity.getDynamicObjectCollection(
                "invoiceentry");
        //当前单据发票明细分录信息
        DynamicObjectCollection invoiceItemEntryDOs = pDataEntity.getDynamicObjectCollection(
                "invoiceitementry");

        //点击的费用行
        DynamicObject expenseItemEntryDO = expenseItemEntryDOs.get(rowCurrIndex);
        Long itemEntryID = (Long) expenseItemEntryDO.getPkValue();

        //获取发票头 即invoiceheadentryid
        Set<Long> invoiceHeadEntryIds = invoiceItemEntryDOs.stream().filter(
                invoiceItem -> Objects.equals(invoiceItem.getLong("itementryid"), itemEntryID)).map(
                invoiceItem -> invoiceItem.getLong("invoiceheadentryid")).collect(Collectors.toSet());

        //根据invoiceheadentryid 查找对应发票的serialno
        serialNos.addAll(
                invoiceHeadEntryDOs.stream().filter(invoiceHead -> invoiceHeadEntryIds.contains(invoiceHead.getPkValue()))
                        .map(invoiceHead -> invoiceHead.getString("serialno"))
                        .collect(Collectors.toList()));

        log.info("\u70b9\u51fb\u53d1\u7968\u8d85\u94fe\u63a5\uff0cserialno: " + serialNos);
        // The config is looked up for this form's cost company, or the parent's when this form has
        // none.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getCostCompanyDO()));
        ShowInvoiceCloudPageUtil.showInvoiceListInMiniProgram(this, config, serialNos, showInvoiceModel);
    }

    /**
     * Uses this form's cost company when the property exists and is set, then the parent's under
     * the same conditions, else null.
     */
    @Override
    protected DynamicObject getCostCompanyDO() {
        IDataModel model = getModel();
        if (model.getProperty("costcompany") != null && model.getValue("costcompany") != null) {
            return (DynamicObject) model.getValue("costcompany");
        } else {
            IFormView parentView = getView().getParentView();
            if (parentView != null && parentView.getModel().getProperty("costcompany") != null
                    && parentView.getModel().getValue("costcompany") != null) {
                return (DynamicObject) parentView.getModel().getValue("costcompany");
            }
        }
        return null;
    }

    /**
     * Unions the serial numbers of this form's and the parent's invoice entries into one set, so a
     * number present in both appears once. A parent view is required.
     */
    @Override
    protected Set<String> getCurrentPageInvoiceSerialNos() {
        IDataModel model = getModel();
        IFormView pView = this.getView().getParentView();
        IDataModel pModel = pView.getModel();
        DynamicObjectCollection pInvoiceEntryDOs = pModel.getEntryEntity("invoiceentry");
        DynamicObjectCollection invoiceEntryDOs = model.getEntryEntity("invoiceentry");
        Set<String> serialNosFromPage = Sets.newHashSet();
        serialNosFromPage.addAll(invoiceEntryDOs.stream().map(
                invoiceEntryDO -> invoiceEntryDO.getString("serialno")).collect(Collectors.toSet()));
        serialNosFromPage.addAll(pInvoiceEntryDOs.stream().map(
                invoiceEntryDO -> invoiceEntryDO.getString("serialno")).collect(Collectors.toSet()));
        return serialNosFromPage;
    }

}
