/*
 * Mobile trip-reimbursement item page that plugs trip-specific behaviour into the shared
 * invoice-import base class, working on consumption item rows ("entryentity") nested under trip
 * rows ("tripentry") while the parent view holds the bill itself. The base class calls back into
 * the hook methods here to get the item entry key, the dedup, mapping and creation services, and
 * the set of item rows already on the bill. A change of cost company on the first trip row
 * switches invoice cloud on or off, and the import and add-invoice buttons open the invoice cloud
 * page. The result comes back through closedCallBack under the action id "IMPORT_INVOICE_IN_MOB".
 * State is shared through the parent model (costcompany, company, invoiceentry, id) and through
 * the page's custom params "index" and "status".
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.TripRemoveSameItemServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;

import org.apache.commons.lang3.StringUtils;

public class ImportInvoiceForTripReimMobPlugin extends AbstractImportInvoiceForReimMobPlugin {
    private static final Log log = LogFactory.getLog(ImportInvoiceForTripReimMobPlugin.class);

    /**
     * Key of the item entry nested inside each trip row; getItemEntryEntityKey hands it to the
     * base class so the shared invoice logic targets the nested entry rather than a top-level one.
     */
    private final String TRIP_ITEM_ENTRY = "entryentity";
    private final String TRIP_ENTRY = "tripentry";

    /**
     * Both this button and BTN_ADD_INVOICE lead to openInvoicePage in click; any other registered
     * control goes down the image branch.
     */
    private final String BTN_IMPORT_INVOICE_DEV = "importinvoicedev";
    /**
     * 新增发票
     */
    private final String BTN_ADD_INVOICE = "btn_add_invoice";

    @Override
    protected String getItemEntryEntityKey() {
        return TRIP_ITEM_ENTRY;
    }

    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        // The base update runs first so that the allocation and special-amount recalculation sees
        // the item rows the import has just written.
        super.loadAfterProcessUpdateData(context);
        // 重算分摊
        InvoiceOffsetUtils.computeAllItemOffsetAndSpecial(getModel());
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
        // Refreshes the nested item entry after the base view refresh so rows changed by the
        // import become visible.
        getView().updateView(TRIP_ITEM_ENTRY);
    }


    @Override
    protected IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext) {
        // Service run before item rows are created; it receives this page's model, so it works on
        // the trip rows held here.
        return new TripRemoveSameItemServiceImpl(invoiceContext, getModel());

    }

    @Override
    protected IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        // The mapping service gets the parent bill's full data entity and the TripItem bill type,
        // so mapping can use invoice data held on the whole bill, not only on this page.
        return new MappingItemWithOrgInvoiceServiceImp(invoiceContext, getBillType(), getView().getParentView().getModel().getDataEntity(true));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change set entry is read; its row index decides below whether the first
        // trip row changed.
        Object newValue = e.getChangeSet()[0].getNewValue();
        IDataModel model = this.getModel();
        if (StringUtils.equals(name, "entrycostcompany")) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            int tripEntryCount = model.getEntryRowCount(this.TRIP_ENTRY);
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // 仅第一行行程分录的费用承担公司决定发票云是否启用
            boolean isFirstTripEntry = Objects.equals(customParams.get("index"), Integer.valueOf(0)) || customParams.get("index") == null &&
                    tripEntryCount == 1 && rowIndex == 0;
            DynamicObject costcompany = (DynamicObject) newValue;
            // Clearing the cost company returns here, so the tax refresh at the end is skipped for
            // a null value.
            if (newValue == null) {
                return;
            } else {
                // 是第一个分录
                if (newValue != null && isFirstTripEntry) {
                    boolean invoiceCloudEnabled = KingdeeInvoiceCloudConfig.isEnabled((Long) costcompany.getPkValue());
                    // The invoice count comes from the parent bill's "invoiceentry"; it only
                    // decides whether the user is warned before invoice-cloud rows are removed.
                    int invoiceEntryCount = this.getView().getParentView().getModel().getEntryRowCount("invoiceentry");
                    setInvoiceCloudEnable(invoiceCloudEnabled);
                    if (invoiceCloudEnabled) {
                        processWhenInvoiceIsEnable();
                        updateInvoiceValidateInfo((Long) costcompany.getPkValue());
                    } else if (invoiceEntryCount > 0) {
                        this.getView().showMessage(ResManager.loadKDString("切换后的费用承担公司未启用发票云，即将清除单据上的发票相关信息。",
                                "ImportInvoiceForTripReimMobPlugin_0", "fi-er-formplugin", new Object[0]));
                        processWhenInvoiceIsDisable();
                    } else {
                        processWhenInvoiceIsDisable();
                    }
                }

            }
            // Runs for every non-null cost company change, including rows other than the first
            // trip row, so item tax amounts follow the new company.
            InvoiceUtils.costChageRefreshItemTaxAmount(model, (Long) costcompany.getPkValue());
        }
    }

    @Override
    protected void processWhenInvoiceIsDisable() {
        // Only the first trip row's items are scanned; rows whose "itemfrom" marks them as coming
        // from invoice cloud are collected in ascending order and deleted in one call.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject firstTripEntry = dataEntity.getDynamicObjectCollection(TRIP_ENTRY).get(0);
        DynamicObjectCollection tripItemEntryDOs = firstTripEntry.getDynamicObjectCollection("entryentity");
        // 删除来自发票云的分录
        List<Integer> needDelRowIndex = Lists.newArrayList();
        for( int i = 0; i < tripItemEntryDOs.size(); i++) {
            DynamicObject tripItemEntry = tripItemEntryDOs.get(i);
            String itemFrom = tripItemEntry.getString("itemfrom");
            if (StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue())) {
                needDelRowIndex.add(i);
            }
        }
        if (!needDelRowIndex.isEmpty()){
            getModel().deleteEntryRows("entryentity", needDelRowIndex.stream().mapToInt(i -> i).toArray());
        }
    }

    @Override
    protected void processWhenInvoiceIsEnable() {
        // 如果启用星瀚版发票云, 且不支持星瀚版发票拉取, 不显示"新增发票"
        if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud() && !KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloudInMob()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{BTN_ADD_INVOICE});
        }
    }

    @Override
    protected Collection<DynamicObject> getAllItemEntryDOs() {
        IDataModel model = getModel();
        IDataModel pModel = getView().getParentView().getModel();

        FormShowParameter showParameter = getView().getFormShowParameter();
        Map<String, Object> mapCustomParam = showParameter.getCustomParams();

        // 获取当前分录行程下的消费明细分录
        List<DynamicObject> curTripItemEntryDOs = model.getDataEntity(true).getDynamicObjectCollection(TRIP_ENTRY).stream().flatMap(
                tripEntry -> tripEntry.getDynamicObjectCollection(TRIP_ITEM_ENTRY).stream()).collect(Collectors.toList());

        // 查询父页面所有行程消费明细
        List<DynamicObject> tripItemEntryDOsFromParent = Lists.newArrayList();
        // The "status" custom param is a precondition: it is unboxed to int, so the opener must
        // always supply it as an Integer.
        int status = (Integer) mapCustomParam.get("status");
        // 所有分录
        if (status == 0) {
            tripItemEntryDOsFromParent = pModel.getDataEntity(true).getDynamicObjectCollection(TRIP_ENTRY).stream().flatMap(
                    tripEntry -> tripEntry.getDynamicObjectCollection(TRIP_ITEM_ENTRY).stream()).collect(Collectors.toList());
        }// 非当前分录
        else if (status == 1) {
            // 被操作的行程分录下标
            int pTripIndex = Integer.parseInt(mapCustomParam.get("index").toString());
            // 删除被操作的行程分录
            List<DynamicObject> pTripEntryDOs = pModel.getDataEntity(true).getDynamicObjectCollection(TRIP_ENTRY).stream().collect(Collectors.toList());
            // remove(int) drops the trip at that position from the freshly collected list only;
            // the parent's entry collection is not changed.
            pTripEntryDOs.remove(pTripIndex);
            tripItemEntryDOsFromParent = pTripEntryDOs.stream().flatMap(
                    tripEntry -> tripEntry.getDynamicObjectCollection(TRIP_ITEM_ENTRY).stream()).collect(Collectors.toList());
        }
        // 合并已选择的行程分录和当前分录
        tripItemEntryDOsFromParent.addAll(curTripItemEntryDOs);
        return tripItemEntryDOsFromParent;
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // The org-offset flag from the base class is passed so created trip item rows follow the
        // same offset setting.
        return new CreateTripItemEntryServiceImpl(invoiceContext, getModel(), this.isOrgOffset());
    }

    @Override
    public void adjuestItemEntryAfterInvoiceDel(Map<Long, AdjusetItemEntryBO> adjuestItemEntryBOs) {
        IDataModel model = getModel();

        // Returns early without changes when there are no trip rows or nothing to adjust.
        int tripEntryRowCount = model.getEntryRowCount(TRIP_ENTRY);
        if (tripEntryRowCount < 1) {
            log.info("差旅报销单无行程分录数据");
            return;
        }

        if (adjuestItemEntryBOs.isEmpty()) {
            log.info("没有需要调整的差旅项目分录");
            return;
        }
    }

    @Override
    public void deleteItemWhenEntryIdIn(Set<Long> needDelItemEntryId) {
        // Only items under the currently selected trip row are candidates; an empty id set returns
        // at once.
        if (needDelItemEntryId.isEmpty()) return;
        IDataModel model = getModel();
        int tripEntryIndex = model.getEntryCurrentRowIndex(TRIP_ENTRY);
        DynamicObjectCollection tripEntryDOs = model.getDataEntity(true).getDynamicObjectCollection(TRIP_ENTRY);
        // A current row index outside the trip collection, such as -1 when no row is selected,
        // exits without deleting.
        if (tripEntryIndex >= tripEntryDOs.size() || tripEntryIndex < 0) {
            return;
        }
        DynamicObject tripEntryDO = tripEntryDOs.get(tripEntryIndex);
        DynamicObjectCollection tripItemEntryDOs = tripEntryDO.getDynamicObjectCollection("entryentity");
        List<Integer> needDelRowIndexs = Lists.newArrayList();
        // 倒序收集需删除的分录行
        for (int index = tripItemEntryDOs.size() - 1; index >= 0; index--) {
            DynamicObject tripItemEntryDO = tripItemEntryDOs.get(index);
            if (needDelItemEntryId.contains(tripItemEntryDO.getPkValue())) {
                needDelRowIndexs.add(index);
            }
        }
        if (!needDelRowIndexs.isEmpty()){
            model.deleteEntryRows(TRIP_ITEM_ENTRY, needDelRowIndexs.stream().mapToInt((i) -> {
                return i;
            }).toArray());
        }
    }

    @Override
    protected String getCloseCallBackKey() {
        return "";
    }

    @Override
    public boolean isPc() {
        return false;
    }


    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These three control keys are exactly the ones click distinguishes.
        this.addClickListeners(new String[]{"importinvoicedev", "image_invoice", "btn_add_invoice"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        if (evt.getSource() instanceof Control) {
            Control ctl = (Control) evt.getSource();
            // Clicks other than import and add-invoice fall through here, and only "image_invoice"
            // is acted on; the two buttons open the import page and record the mobile click key.
            if ( !StringUtils.equalsIgnoreCase(ctl.getKey(), BTN_IMPORT_INVOICE_DEV) && !StringUtils.equalsIgnoreCase(ctl.getKey(), BTN_ADD_INVOICE)){
                if (StringUtils.equalsIgnoreCase(ctl.getKey(), "image_invoice")) {
                    // The current rows of both entries together locate the item row whose image
                    // was tapped; the item index is taken within the current trip row.
                    int tripItemIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                    int tripIndex = this.getModel().getEntryCurrentRowIndex(TRIP_ENTRY);
                    DynamicObject tripItemEntryDO = this.getModel().getDataEntity(true).getDynamicObjectCollection(TRIP_ENTRY).get(
                            tripIndex).getDynamicObjectCollection("entryentity").get(tripItemIndex);

                    // 按分录id及发票号码、代码汇总发票序列号后展示发票列表
                    Long tripItemId = (Long)tripItemEntryDO.getPkValue();

                    // Serial numbers linked to the item id are extended with those found by
                    // invoice number and code, so merged invoices also show.
                    List<String> serialNos = getSerialNosByItemEntryId(tripItemId);
                    String rawInvoiceNo = tripItemEntryDO.getString("invoiceno_entry");
                    String rawInvoiceCode = tripItemEntryDO.getString("invoicelink");
                    if (StringUtils.isNotEmpty(rawInvoiceNo) && StringUtils.isNotEmpty(rawInvoiceCode)) {
                        // The comma-joined strings are split, and the whole raw string is added
                        // too. Example: "111,222" gives {"111","222","111,222"}, so both single
                        // and combined values are looked up.
                        Set<String> invoiceNos = Arrays.stream(rawInvoiceNo.split(",")).collect(Collectors.toSet());
                        Set<String> invoiceCodes = Arrays.stream(rawInvoiceCode.split(",")).collect(Collectors.toSet());
                        invoiceNos.add(rawInvoiceNo);
                        invoiceCodes.add(rawInvoiceCode);
                        List<String> serialNosFromInvoiceMergeEntry = getSerialNosByInvoiceNoAndCode(invoiceNos, invoiceCodes);
                        serialNos.addAll(serialNosFromInvoiceMergeEntry);
                    }
                    showInvoiceList(serialNos);
                }
            } else {
                this.openInvoicePage();
                this.setMobClicKey(BTN_ADD_INVOICE);
            }
        }
    }

    /**
     * 打开发票云弹窗
     */
    private void openInvoicePage(){
        // The invoice company id comes from the parent bill's cost company, which must be set
        // before this runs.
        Object costcompany = this.getView().getParentView().getModel().getValue("costcompany");
        //公司id
        Long orgid = (Long)((DynamicObject)costcompany).getPkValue();

        // The currency check runs only when the parent has a "company" property with a value; a
        // disabled currency stops the import, while a currency that cannot be loaded (null) does
        // not.
        DynamicObject company = getCompany(getModel().getDataEntity(true));
        if (company != null) {
            Long invoiceEntry = SystemParamterUtil.getInvoiceEntryCurrency((Long) company.getPkValue());
            if (invoiceEntry == null) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "当前设置的“发票币别”不可用，请联系管理员设置导入发票的币别。",
                        "ImportInvoiceForTripReimMobPlugin_3", "fi-er-formplugin", new Object[0]));
                return;
            }
            String selectPropties = "id,createorg,number,name,enable";
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(invoiceEntry, "bd_currency", selectPropties);
            if (currency != null && !currency.getBoolean("enable")) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "当前设置的“发票币别”不可用，请联系管理员设置导入发票的币别。",
                        "ImportInvoiceForTripReimMobPlugin_3", "fi-er-formplugin", new Object[0]));
                return;
            }
        }

        // Import needs an invoice cloud config for the cost company and a non-blank registered
        // firm name; each missing piece shows its own tip and stops.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgid);
        if (config == null) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请先维护组织的发票云配置",
                    "ImportInvoiceForTripReimMobPlugin_1", "fi-er-formplugin", new Object[0]));
            return;
        }

        String firmName = config.getFirmname();
        if (StringUtils.isBlank(firmName)) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "当前费用承担公司的企业工商登记名称未填写，请联系管理员设置后再使用发票导入功能。",
                    "ImportInvoiceForTripReimMobPlugin_2", "fi-er-formplugin", new Object[0]));
            return;
        }
        IDataModel pModel = this.getView().getParentView().getModel();
        DynamicObject pDataEntity = pModel.getDataEntity();
        Long billId = (Long) pDataEntity.getPkValue();
        // An unsaved bill has no id, so one is generated and written to the parent model; the
        // import request then carries the same bill id the bill will be saved under.
        if (billId == null || Objects.equals(billId, 0L)) {
            // 单据未保存, 无billid, 提前设置
            billId = ORM.create().genLongId(pModel.getDataEntityType());
            log.info("调用发票云前未保存, 提前设置id=" + billId);
            pModel.setValue("id", billId);
        }

        // 星瀚版发票云拉取
        final ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
        importRequestParam.setBillId(String.valueOf(billId));
        importRequestParam.setInvoiceCompanyId(orgid);
        importRequestParam.setTaxRegNum(config.getTaxRegnum());

        IFormView view = this.getView();
        // The entity name is taken from the parent view when one exists, so the request names the
        // bill entity rather than this mobile page.
        if (this.getView().getParentView() != null) {
            view = view.getParentView();
        }
        importRequestParam.setEntityName(view.getEntityId());
        // The close callback action id set here is the one closedCallBack matches to process the
        // returned invoices.
        InvoiceService.getInstanceService()
                .showImportInvoicePageInMob(this, pModel
                        , new CloseCallBack(this, "IMPORT_INVOICE_IN_MOB"), importRequestParam);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            Object returnData = event.getReturnData();
            // 星瀚版发票云拉取成功
            if (returnData instanceof JSONObject) {
                final JSONObject importInvoiceReturnData = (JSONObject) returnData;
                log.info("星瀚发票云导入发票，returnData: {}", importInvoiceReturnData);

                // The returned JSON is serialised and parsed again to map it onto
                // SimpleXhInvoiceVO.
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);
                if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
                    // 处理星瀚返回数据并保存
                    boolean success = handleXhInvoice(this, simpleXhInvoiceVO, this.getView().getParentView().getModel());
                    // When handling the returned invoices fails, the delete-page rule is applied
                    // and the method returns, skipping the attachment save.
                    if (!success) {
                        invoiceDeletePageRule(isDeleting());
                        return;
                    }
                }
                // 填充外部附件
                saveAttachment(getView(), simpleXhInvoiceVO.getAttachData());
            } else if (ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                // 发票云模拟
                mobTest(returnData);
            }
            invoiceDeletePageRule(isDeleting());
        }
        // Runs for every closed callback, whatever its action id.
        this.handleDeleteAttachment(event);
    }

    @Override
    public void showInvoiceList(List<String> serialNos) {
        // A null or empty serial number list only logs; no invoice page opens.
        if (serialNos ==null || serialNos.isEmpty()) {
            log.info("发票序列号为空, 不需要查看发票");
            return;
        }
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getCostCompanyId()));
        ShowInvoiceCloudPageUtil.showAllInvoiceListInMiniProgram(this, config, serialNos);
    }


    @Override
    public String getTaxRegNum() {
        // Returns null when the cost company has no invoice cloud config.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(getCostCompanyId());
        if (config == null) {
            return null;
        }
        return config.getTaxRegnum();
    }

    private Long getCostCompanyId() {
        // The cost company is read from the parent bill, not from this page's trip rows.
        DynamicObject costCompanyDO = getCostCompanyDO();
        if (costCompanyDO == null) {
            log.info("当前单据费用承担公司为空");
            return null;
        }
        return ErCommonUtils.getPk(costCompanyDO);
    }

    @Override
    protected DynamicObject getCostCompanyDO() {
        return (DynamicObject)this.getView().getParentView().getModel().getValue("costcompany");
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        return billCompany();
    }

    protected DynamicObject billCompany() {
        IFormView view = getView();
        IFormView pView = view.getParentView();
        // Returns null when there is no parent view or its entity type has no "company" property,
        // which also skips the currency check in openInvoicePage.
        if (pView != null) {
            IDataModel model = pView.getModel();
            if (model.getDataEntityType().getProperty("company") != null) {
                return (DynamicObject) model.getValue("company");
            }
        }
        return null;
    }

    @Override
    protected long billCompany4Mob() {
        // Falls back to 0 when the bill has no company.
        long companyid = 0;
        DynamicObject billCompany = billCompany();
        if(billCompany !=null) {
            companyid  =ErCommonUtils.getPk(billCompany());
        }

        return companyid;
    }

    @Override
    protected String getMobClicKey() {
        // Matches the key set in click after the import page is opened.
        return BTN_ADD_INVOICE;
    }

}
