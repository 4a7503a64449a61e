/*
 * Connects the PC reimbursement form to invoice-cloud actions: importing, listing, editing and
 * validating invoices held in the "invoiceentry" head entry and its "invoiceitementry" item rows.
 * Toolbar clicks and grid hyperlinks go through registerListener, beforeItemClick, itemClick and
 * hyperLinkClick, which open cloud pages or call the shared processing in the parent plugin. An
 * edit tries to update the matching head row and its items in place. If the invoice type, item
 * count, goods code or tax rate changed, it deletes the row and re-imports the invoice through
 * executeProcess instead. Validation picks the not-OK or unchecked rows, calls the validation API
 * once per row, writes the OK status back, refreshes the summary label and then invokes save. The
 * summary label is also refreshed after binding, after load processing, after an invoice row is
 * deleted and when the currency changes.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses may override editExpenseOrTripItemEntry to push invoice amount changes into their own
 * expense or trip rows, and getShowInvoiceListOpKey to rename the list operation.
 */
public abstract class AbstractImportInvoiceForReimPCPlugin extends AbstractImportInvoiceForReimPlugin implements HyperLinkClickListener {
    private static final Log log = LogFactory.getLog(AbstractImportInvoiceForReimPCPlugin.class);

    /**
     * Serves both as the toolbar item key for importing and as the close-callback key, so the
     * currency check in beforeItemClick guards the import button.
     */
    private static final String HEAD_IMPORT_INVOICE = "selectinvoice";
    private static final String HEAD_VIEW_INVOICE_LIST = "viewinvoice";
    /**
     * Used both as the toolbar item key and as the close-callback key of the edit page opened by
     * showEditInvoicePage.
     */
    public static final String EDIT_INVOICE = "editinvoice";

    @Override
    protected String getCloseCallBackKey() {
        return HEAD_IMPORT_INVOICE;
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        showIfInvoiceInfo();
        updateInvoiceValidateSummary();
    }

    /**
     * The container is expanded when at least one invoice row exists and collapsed when there are
     * none, e.g. zero rows gives a collapsed container. PublicBillUtil then adjusts the entry
     * display.
     */
    private void showIfInvoiceInfo() {
        int entryRowCount = this.getModel().getEntryRowCount("invoiceentry");
        AdvContainer invoiceAdvContainer = this.getControl("invoice_entry_container");
        if (entryRowCount > 0) {
            invoiceAdvContainer.setCollapse(false);
        } else {
            invoiceAdvContainer.setCollapse(true);
        }
        PublicBillUtil.showInvoiceEntry(this.getView());
    }

    /**
     * Repeats the load-time refresh so the container state and the validation summary match the
     * data that was just bound.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showIfInvoiceInfo();
        updateInvoiceValidateSummary();
    }

    @Override
    protected void setDeleteAttachButtonVisible() {
        // 费用承担公司启用发票云, 才会显示
        Long costCompanyId = ErCommonUtils.getPk(this.getCostCompanyDO());
        // A missing cost company gives a null key, which hides the button without querying the
        // cloud configuration.
        boolean invoiceIsEnabled = costCompanyId == null ? false : KingdeeInvoiceCloudConfig.isEnabled(costCompanyId);
        this.getView().setVisible(invoiceIsEnabled, "deleteattach");
    }

    /**
     * Each listener is attached only when its control exists on this form, since subclasses use
     * different layouts and getControl can return null. The item entry grid is skipped when the
     * subclass supplies no key.
     */
    @Override
    public void registerListener(EventObject e) {
        if (this.getControl("tbmain") != null) {
            this.addItemClickListeners("tbmain");

        }
        if (this.getControl("invoiceentry") != null) {
            EntryGrid invoiceEntryEntityGrid = this.getControl("invoiceentry");
            invoiceEntryEntityGrid.addHyperClickListener(this);
        }
        String itemEntryEntityKey = this.getItemEntryEntityKey();
        if (StringUtils.isNotEmpty(itemEntryEntityKey) && this.getControl(this.getItemEntryEntityKey()) != null) {
            EntryGrid entryGrid = this.getControl(this.getItemEntryEntityKey());
            entryGrid.addHyperClickListener(this);
        }
        if (this.getControl("advcontoolbarap22") != null) {
            this.addItemClickListeners("advcontoolbarap22");
        }
        if (this.getControl("advcontoolbarap31") != null) {
            this.addItemClickListeners("advcontoolbarap31");
        }
    }


    /**
     * Applies only to the import item. An unset invoice currency or a disabled currency cancels
     * the click. When no company is found, or the currency record cannot be loaded, the click goes
     * ahead unchecked.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(itemKey, getCloseCallBackKey())) {
            DynamicObject company = this.getCompany(this.getModel().getDataEntity(true));
            if (company != null) {
                Long invoiceEntry = SystemParamterUtil.getInvoiceEntryCurrency((Long) company.getPkValue());
                // 判断发票币别是否存在且启用
                if (invoiceEntry == null) {
                    // 无法获取发票的币别，不能导发票
                    log.info("当前申请人公司的设置的发票币别为禁用状态， 不能导发票");
                    this.getView().showTipNotification(ResManager.loadKDString("当前设置的“发票币别”不可用，请联系管理员设置导入发票的币别。", "ImportInvoiceForTripReimPCPlugin_1", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                String selectPropties = "id,createorg,number,name,enable";
                // Only the listed properties are loaded, which is enough to read the "enable"
                // flag.
                DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(invoiceEntry, "bd_currency", selectPropties);
                // 判断币别是否禁用
                if (currency != null && !currency.getBoolean("enable")) {
                    // 无法获取发票的币别，不能导发票
                    log.info("当前申请人公司的设置的发票币别为禁用状态， 不能导发票");
                    this.getView().showTipNotification(ResManager.loadKDString("当前设置的“发票币别”不可用，请联系管理员设置导入发票的币别。", "ImportInvoiceForTripReimPCPlugin_1", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // In dev mode with the PC simulator switched off, the import button does not open the
        // selection page. It runs a serial-number query action and feeds the parsed invoices
        // straight into executeProcess. A parse or processing failure is logged and shown as an
        // error notification.
        if (ErStdConfig.isDev() && !ErStdConfig.getShowImportInvoiceDataSimulatorPC() && itemKey.equals(this.getCloseCallBackKey())) {
            String apiReturnJson = null;
            QueryBySerialNoAction action = new QueryBySerialNoAction("test");
            apiReturnJson = action.execute();
            try {
                List<InvoiceVO> invoiceVOs;
                invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                executeProcess(invoiceVOs);
            } catch (Exception e) {
                log.error(e);
                this.getView().showErrorNotification(e.getMessage());
            }
            return;
        }
        // Passes the bill's current serial numbers, joined by commas, along with the extra view to
        // the selection page.
        if (StringUtils.equalsIgnoreCase(itemKey, HEAD_IMPORT_INVOICE)) {
            // 打开发票列表
            showSelectedInvoicePage(String.join(",", this.getAllSerialNos()), this.getExtView());
        } else if (StringUtils.equals(itemKey, HEAD_VIEW_INVOICE_LIST)) {
            // 查看发票列表
            showInvoiceList(this.getAllSerialNos());
        } else if (StringUtils.equals(itemKey, EDIT_INVOICE)) {
            if (ErStdConfig.isDev()) {
                // The dev branch parses a fixed JSON sample into an InvoiceVO and edits with its
                // own serial number as the old one. Only a row already carrying that serial number
                // is changed.
                String invoiceJson = "{\"salerName\": \"new示例销售公司\",\"invoiceMoney\": \"64773.62\",\"proxyMark\": \"\",\"downloadUrl\": \"https://files.example/kdrive/user/file/public?client_idu003dCLIENT_IDu0026file_idu003d67155291u0026scodeu003dSCODEu0026signu003dSIGN\",\"remark\": \"示例大厦1楼A区\",\"authenticateFlag\": 1,\"payee\": \"\",\"checkStatus\": \"1\",\"salerTaxNo\": \"91000000000000000A\",\"invoiceType\": \"4\",\"invoiceNo\": \"new21433383\",\"buyerAddressPhone\": \"示例市示例区示例路1号示例大厦2楼00000000\",\"salerAccount\": \"示例银行示例支行0000000000000000001\",\"originalGraphUrl\": \"http://files.example/kdrive/user/file/thumbnail?client_idu003dCLIENT_IDu0026file_idu003d73257252u0026qualityu003d100u0026scodeu003dSCODEu0026signu003dSIGNu0026widthu003d800\",\"amount\": \"64773.62\",\"buyerTaxNo\": \"91000000000000000B\",\"validateMessage\": \"发票抬头与企业名称不一致,发票抬头与企业税号不一致\",\"drawer\": \"\",\"reviewer\": \"\",\"invoiceDate\": \"2019-10-01\",\"buyerName\": \"new示例采购公司\",\"invoiceCode\": \"new4403181130\",\"serialNo\": \"e901bafdc2dc4a838f82e5f638f7992c0\",\"checkCode\": \"\",\"checkFlag\": 1,\"totalAmount\": \"68512.97\",\"salerAddressPhone\": \"示例市示例区示例大厦3楼 000-00000000\",\"checkTime\": \"\",\"buyerAccount\": \"示例银行示例支行0000000000000000002\",\"authenticateTime\": \"\",\"rotationAngle\": \"0\",\"snapshotUrl\": \"https://files.example/kdrive/user/file/snapshot?client_idu003dCLIENT_IDu0026file_idu003d67155291u0026qualityu003d100u0026scodeu003dSCODEu0026signu003dSIGNu0026widthu003d800\",\"taxAmount\": \"3739.35\",\"totalAmountCn\": \"\",\"invoiceStatus\": \"0\",\"items\": [{\"unitPrice\": \"41996.2857142857\",\"taxRate\": \"0.050000\",\"unit\": \" \",\"num\": \"1.0000000000\",\"detailAmount\": \"41996.29\",\"specModel\": \" \",\"goodsCode\": \"3040502000000000000\",\"taxAmount\": \"2099.81\",\"goodsName\": \"*经营租赁*2019年1月房屋租金\"},{\"unitPrice\": \"16356.8207547170\",\"taxRate\": \"0.060000\",\"unit\": \" \",\"num\": \"1.0000000000\",\"detailAmount\": \"16356.82\",\"specModel\": \" \",\"goodsCode\": \"3040801000000000000\",\"taxAmount\": \"981.41\",\"goodsName\": \"*企业管理服务*2019年1月管理费\"},{\"unitPrice\": \"3644.0094339623\",\"taxRate\": \"0.060000\",\"unit\": \" \",\"num\": \"1.0000000000\",\"detailAmount\": \"364.40\",\"specModel\": \" \",\"goodsCode\": \"3040000000000000000\",\"taxAmount\": \"21.864\",\"goodsName\": \"*现代服务*2019年1月空调服务费\"},{\"unitPrice\": \"1.0000000000\",\"taxRate\": \"0.160000\",\"unit\": \" \",\"num\": \"2740.0000000000\",\"detailAmount\": \"8990.00\",\"specModel\": \" \",\"goodsCode\": \"1100101020000000000\",\"taxAmount\": \"1438.40\",\"goodsName\": \"*供电*2018年12月电费\"},{\"unitPrice\": \"3.2524271845\",\"taxRate\": \"0.030000\",\"unit\": \" \",\"num\": \"11.2200000000\",\"detailAmount\": \"36.50\",\"specModel\": \" \",\"goodsCode\": \"1100300000000000000\",\"taxAmount\": \"1.09\",\"goodsName\": \"*水冰雪*2018年12月水费\"}],\"expenseStatus\": \"1\"}";
                InvoiceVO invoiceVO = JSON.parseObject(invoiceJson, InvoiceVO.class);
                editInvoice(invoiceVO.getSerialNo(), invoiceVO);
            } else {
                // 编辑发票
                // 检查是否存在选中的行, 是否是从发票侧勾选的, 不是则提示:不是发票云导入的发票, 不能编辑
                int invoiceEntryRowIndex = this.getModel().getEntryCurrentRowIndex("invoiceentry");
                if (invoiceEntryRowIndex < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选中一行发票后再编辑", "AbstractImportInvoiceForReimPCPlugin_0", "fi-er-formplugin", new Object[0]));
                } else {
                    // A blank serial number means the row was not imported from the invoice cloud,
                    // so editing is refused.
                    if (StringUtils.isBlank((String) this.getModel().getValue("serialno", invoiceEntryRowIndex))) {
                        this.getView().showTipNotification(ResManager.loadKDString("选中的这行发票不是来自于发票云, 不允许修改.", "AbstractImportInvoiceForReimPCPlugin_1", "fi-er-formplugin", new Object[0]));
                    } else {
                        // 选中行是发票云导入的发票, 允许编辑
                        showEditInvoicePage((String) this.getModel().getValue("serialno", invoiceEntryRowIndex));
                    }
                }
            }
        }

        // Copies invoice attachments onto the bill through the parent plugin.
        if (StringUtils.equals("bar_syncattachment", itemKey)) {
            this.getInvoiceAttachments();
        }

        if (StringUtils.equals("deleteattach", itemKey)) {
            if (ErStdConfig.isDev()) {
                // In dev mode the delete-attachment callback runs at once with a synthetic event
                // that carries no return data, skipping the selection page.
                ClosedCallBackEvent event = new ClosedCallBackEvent(this, "delete_attach_callback_key", null);
                this.handleDeleteAttachment(event);
            } else {
                showDeleteAttachPage();
            }
        }
    }

    /**
     * Only clicks on the invoice number of rows whose source is the invoice cloud open the list.
     * Other fields and manual rows do nothing.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hlcEvent) {
        String fieldName = hlcEvent.getFieldName();
        int rowIndex = hlcEvent.getRowIndex();
        // 查看发票明细
        if (StringUtils.equals(fieldName, "invoiceno")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            String invoiceFrom = (String) this.getModel().getValue("invoicefrom", rowIndex);
            if (StringUtils.equals(invoiceFrom, InvoiceFrom.InvoiceCloud.getValue())) {
                // 只有来自发票云的发票, 才能查看发票明细
                DynamicObjectCollection invoiceMergeEntryDOs = new DynamicObjectCollection();
                // Bill types without an "invoicemerge" entry keep the empty collection, so only
                // the row's own serial number is shown.
                boolean hasInvoiceMergeEntry = dataEntity.getDataEntityType().getProperties().containsKey("invoicemerge");
                if (hasInvoiceMergeEntry) {
                    invoiceMergeEntryDOs = dataEntity.getDynamicObjectCollection("invoicemerge");
                }
                // 在发票云列表中同时展示合并的发票序列号
                String serialNo = (String) this.getModel().getValue("serialno", rowIndex);
                Set<String> serialNos = Sets.newHashSet(serialNo);
                // Collects the merged serial numbers whose key is this row's serial number.
                // Example: row serial A with merge rows (A,B), (A,C), (D,E) gives the set {A,B,C}.
                // The set drops duplicates and does not keep order.
                Set<String> serialNosFromInvoiceMergeEntry = invoiceMergeEntryDOs.stream().filter(invoiceMerge -> StringUtils.equals(invoiceMerge.getString("keyserialno"), serialNo))
                        .map(invoiceMerge -> invoiceMerge.getString("serialno_merge")).collect(Collectors.toSet());
                serialNos.addAll(serialNosFromInvoiceMergeEntry);
                showInvoiceList(new ArrayList<>(serialNos));
            }
        }
    }

    /**
     * On daily reimbursement bills, a "specialbill" value of "B" swaps which import button shows.
     * With the switch on and "B" set, "selectinvoice" is hidden and "selectinvoicenomerge1" is
     * shown. With the switch off, both are hidden. Other bill types only toggle "selectinvoice".
     * The expense import button always follows the switch.
     */
    protected void showSingleLineImportInvoice(Boolean inoviceSwitch) {
        String entryName = this.getView().getEntityId();
        IFormView view = this.getView();
        if (ErEntityTypeUtils.isDailyReimburseBill(entryName)) {
            boolean isShow = StringUtils.equals("B", (String) view.getModel().getValue("specialbill"));
            view.setVisible(!isShow && inoviceSwitch, HEAD_IMPORT_INVOICE);
            view.setVisible(isShow && inoviceSwitch, "selectinvoicenomerge1");
        } else {
            view.setVisible(inoviceSwitch, HEAD_IMPORT_INVOICE);
        }

        this.getView().setVisible(inoviceSwitch, "expenseimportinvoice");
    }

    @Override
    protected void processWhenInvoiceIsEnable() {
        // 无需处理
    }

    /**
     * 发票云转为禁用时, 不能展示从发票云引入的发票
     */
    @Override
    protected void processWhenInvoiceIsDisable() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        // Walks from the last row to the first, so deleting row i does not shift the indices of
        // rows still to be visited.
        for (int i = invoiceHeadEntryDOs.size() - 1; i >= 0; i--) {
            String invoiceFrom = (String) this.getModel().getValue("invoicefrom", i);
            if (StringUtils.equals(invoiceFrom, InvoiceFrom.InvoiceCloud.getValue())) {
                model.deleteEntryRow("invoiceentry", i);
            }
        }
    }

    /**
     * Removes blank serial numbers from the given list in place, so callers must pass a mutable
     * list. A blank tax registration number stops here with a tip and opens no page.
     */
    @Override
    public void showInvoiceList(List<String> serialNos) {
        serialNos.removeIf(serialNo -> StringUtils.isBlank(serialNo));
        String taxRegNum = this.getTaxRegNum();
        if (StringUtils.isBlank(taxRegNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先维护组织的发票云配置", "AbstractImportInvoiceForReimPCPlugin_2", "fi-er-formplugin", new Object[0]));
            return;
        }
        ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(this, getModel(), serialNos, ErCommonUtils.getPk(this.getCostCompanyDO()));
    }

    protected void showEditInvoicePage(String serialNo) {
        // When the edit page closes, the callback comes back under EDIT_INVOICE.
        ShowInvoiceCloudPageUtil.showEditInvoicePC(this, this.getModel(), serialNo, new CloseCallBack(this, EDIT_INVOICE));
    }

    @Override
    protected void editInvoice(String oldSerialNo, InvoiceVO invoiceVO) {
        if (StringUtils.isEmpty(invoiceVO.getSerialNo())) {
            this.getView().showTipNotification(ResManager.loadKDString("发票序列号为空，请检查数据。", "AbstractImportInvoiceForReimPCPlugin_24", "fi-er-formplugin", new Object[0]));
            return;
        }
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection invoiceHeadDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        DynamicObjectCollection invoiceItemDOs = dataEntity.getDynamicObjectCollection("invoiceitementry");
        IInvoiceService addInvoiceItemService;
        InvoiceContext invoiceContext = new InvoiceContext();
        invoiceContext.getInvoiceVOs().add(invoiceVO);
        addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);
        IInvoiceService copyInvoiceVOToInvoiceEntryBOServiceImpl = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, this.getView().getEntityId());
        addInvoiceItemService.process();
        copyInvoiceVOToInvoiceEntryBOServiceImpl.process();
        InvoiceEntryBO invoiceEntryBO = invoiceContext.getInvoiceEntryBOs().get(0);
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();

        // Every head row whose serial number equals the old one is edited in place. Any change in
        // type, item count, goods code or tax rate instead removes the row, re-adds the invoice
        // and returns at once.
        for (int i = 0; i < invoiceHeadDOs.size(); i++) {
            DynamicObject invoiceHeadDO = invoiceHeadDOs.get(i);
            // 找到要编辑的发票的原始数据
            String serialNo = invoiceHeadDO.getString("serialno");
            if (StringUtils.equals(serialNo, oldSerialNo)) {
                String invoiceType = invoiceHeadDO.getString("invoicetype");
                if (!StringUtils.equals(invoiceType, invoiceEntryBO.getInvoiceType())) {
                    log.info("发票类型不一致: old>>>" + invoiceType + "; new>>>" + invoiceEntryBO.getInvoiceType());
                    editInvoiceByRemoveAndAdd(i, invoiceVO);
                    return;
                }
                // 通过头分录ID获取对应的明细分录DOs
                Long invoiceHeadEntryId = (Long) invoiceHeadDO.getPkValue();
                // Items are matched to the head by its primary key and sorted by seq, so the k-th
                // old item is compared with the k-th new item.
                List<DynamicObject> oldInvoiceItemEntryDOs = invoiceItemDOs.stream().filter(invoiceItem -> Objects.equals(invoiceItem.getLong("invoiceheadentryid"), invoiceHeadEntryId))
                        .collect(Collectors.toList());
                // 根据明细分录的序号排序
                oldInvoiceItemEntryDOs.sort((a, b) -> Integer.compare(a.getInt("seq"), b.getInt("seq")));
                if (oldInvoiceItemEntryDOs.size() != invoiceItemEntryBOs.size()) {
                    log.info("编辑前后的发票明细数量不一样多: oldSize>>>" + oldInvoiceItemEntryDOs.size() + ";newSize>>>" + invoiceItemEntryBOs.size());
                    editInvoiceByRemoveAndAdd(i, invoiceVO);
                    return;
                }
                for (int itemIndex = 0; itemIndex < oldInvoiceItemEntryDOs.size(); itemIndex++) {
                    DynamicObject oldInvoiceItem = oldInvoiceItemEntryDOs.get(itemIndex);
                    InvoiceItemEntryBO newInvoiceItem = invoiceItemEntryBOs.get(itemIndex);
                    BigDecimal oldTaxRate = oldInvoiceItem.getBigDecimal("invoiceitemtaxrate");
                    BigDecimal newTaxRate = newInvoiceItem.getTaxRate();
                    // 不能编辑税率, 不能编辑税收分类编码
                    if (!StringUtils.equals(oldInvoiceItem.getString("goodscode"), newInvoiceItem.getGoodsCode())
                            || Math.abs(oldTaxRate.subtract(newTaxRate).doubleValue()) > 0.001) {
                        log.info("编辑前后发票明细的税率或税收分类编码不一致: oldGoodCode>>>" + oldInvoiceItem.getString("goodscode") + "new>>>" + newInvoiceItem.getGoodsCode());
                        log.info("oldTaxRate>>>" + oldTaxRate + "; new>>>" + newTaxRate);
                        editInvoiceByRemoveAndAdd(i, invoiceVO);
                        return;
                    }
                }

                // The old airport construction fee is read before editInvoiceHeadEntry overwrites
                // it, because the item step needs it to compute the fee delta.
                BigDecimal oldAirportConstrFeeAmount = invoiceHeadDO.getBigDecimal("invoiceairportconstfee");
                editInvoiceHeadEntry(model, invoiceEntryBO, i, invoiceHeadDO);
                editExptenseItemEntryAndInvoiceItemEntry(invoiceItemDOs, invoiceItemEntryBOs, invoiceHeadDO, oldAirportConstrFeeAmount);
            }
        }
    }

    /**
     * Walks the whole item collection and pairs each item of this head, in collection order, with
     * the next business object by a running counter. editInvoice has already checked that both
     * counts match, so the counter stays in range. Item fields are written at the collection
     * index, which is the item's row index in the model.
     */
    private void editExptenseItemEntryAndInvoiceItemEntry(DynamicObjectCollection invoiceItemDOs, List<InvoiceItemEntryBO> invoiceItemEntryBOs, DynamicObject invoiceHeadDO, BigDecimal oldAirportConstrFeeAmount) {
        Long invoiceHeadEntryId = (Long) invoiceHeadDO.getPkValue();
        int invoiceItemBOIndex = 0;
        for (int itemRowIndex = 0; itemRowIndex < invoiceItemDOs.size(); itemRowIndex++) {
            DynamicObject oldInvoiceItemDO = invoiceItemDOs.get(itemRowIndex);
            if (Objects.equals(oldInvoiceItemDO.getLong("invoiceheadentryid"), invoiceHeadEntryId)) {
                InvoiceItemEntryBO invoiceItemBO = invoiceItemEntryBOs.get(invoiceItemBOIndex);

                long expenseItemEntryId = oldInvoiceItemDO.getLong("itementryid");
                // A zero item entry id means the invoice item is not linked to an expense or trip
                // row. Such items only get their own fields updated and produce no deltas.
                if (expenseItemEntryId != 0L) {
                    // 费用明细修改
                    InvoiceEditItemBean invoiceEditItemBean = new InvoiceEditItemBean();
                    // Each delta is new minus old. Example: tax 10 to 12 and excluded amount 100
                    // to 95 give deltaTax 2, deltaExclude -5 and deltaTotal -3. The airport fee
                    // delta comes from the head, so every linked item of this invoice carries the
                    // same fee delta.
                    invoiceEditItemBean.setDeltaTaxAmount(invoiceItemBO.getTaxAmount().subtract(oldInvoiceItemDO.getBigDecimal("invoiceitemtaxamout")));
                    invoiceEditItemBean.setDeltaExcludeTaxAmount(invoiceItemBO.getExcludedTaxAmount().subtract(oldInvoiceItemDO.getBigDecimal("excludeamount")));
                    invoiceEditItemBean.setDeltaAirportConstructionFee(invoiceItemBO.getInvoiceEntryBO().getAirportConstructionFee().subtract(oldAirportConstrFeeAmount));
                    invoiceEditItemBean.setDeltaTotalAmount(invoiceEditItemBean.deltaTaxAmount.add(invoiceEditItemBean.deltaExcludeTaxAmount));

                    // 获取与同一个费用明细关联的所有发票
                    List<DynamicObject> invoiceHeadDOs = getInvoiceHeadDOsByItemEntryId(expenseItemEntryId);
                    String joinInvoiceNo = invoiceHeadDOs.stream().map(head -> head.getString("invoiceno"))
                            .collect(Collectors.joining(","));
                    String joinInvoiceCode = invoiceHeadDOs.stream().map(head -> head.getString("invoicecode"))
                            .collect(Collectors.joining(","));
                    invoiceEditItemBean.setInvoiceNo(joinInvoiceNo);
                    invoiceEditItemBean.setInvoiceCode(joinInvoiceCode);
                    this.editExpenseOrTripItemEntry(expenseItemEntryId, invoiceEditItemBean);
                }
                getModel().setValue("unitprice", invoiceItemBO.getUnitPrice(), itemRowIndex);
                getModel().setValue("unit", invoiceItemBO.getUnit(), itemRowIndex);
                getModel().setValue("excludeamount", invoiceItemBO.getExcludedTaxAmount(), itemRowIndex);
                getModel().setValue("specmodel", invoiceItemBO.getSpecModel(), itemRowIndex);
                getModel().setValue("invoiceitemtaxamout", invoiceItemBO.getTaxAmount(), itemRowIndex);
                getModel().setValue("num", invoiceItemBO.getNum(), itemRowIndex);
                getModel().setValue("goodsname", invoiceItemBO.getGootsName(), itemRowIndex);
                invoiceItemBOIndex++;
            }
        }
    }

    /**
     * 修改关联的行程明细或费用明细
     */
    protected void editExpenseOrTripItemEntry(long expenseItemEntryId, InvoiceEditItemBean invoiceEditItemBean) {
        // 默认不处理, 由子类按需重写
    }


    private void editInvoiceHeadEntry(IDataModel model, InvoiceEntryBO invoiceEntryBO, int i, DynamicObject invoiceHeadDO) {
        // The existing offset amount is read before any field is written. Anything up to 0.000001
        // counts as not offset. Example: an old offset of 0 stays untouched, while an old offset
        // of 5 is replaced by the new invoice tax amount.
        boolean offsetAmountIsGTZero = invoiceHeadDO.getBigDecimal("offsetamount")
                .compareTo(BigDecimal.valueOf(0.000001)) > 0;

        model.setValue("invoicecode", invoiceEntryBO.getInvoiceCode(), i);
        model.setValue("invoiceno", invoiceEntryBO.getInvoiceNo(), i);
        model.setValue("invoicedate", invoiceEntryBO.getInvoiceDate(), i);
        model.setValue("totalamount", invoiceEntryBO.getTotalAmount(), i);
        model.setValue("alltaxrate", invoiceEntryBO.getAllTaxRate(), i);
        model.setValue("taxrate_invoice", invoiceEntryBO.getTaxRate(), i);
        model.setValue("taxamount_invoice", invoiceEntryBO.getTaxAmount(), i);
        model.setValue("passengername", invoiceEntryBO.getPassengerName(), i);
        if (offsetAmountIsGTZero) {
            // 原冲减金额大于零时才更新冲减金额
            model.setValue("offsetamount", invoiceEntryBO.getTaxAmount(), i);
        }
        model.setValue("validatemessage", invoiceEntryBO.getValidateMessage(), i);
        model.setValue("remark_invoice", invoiceEntryBO.getRemarkInvoice(), i);
        model.setValue("buyerorgname", invoiceEntryBO.getBuyerOrgName(), i);
        model.setValue("makeoutcompname", invoiceEntryBO.getMakeOutCompanyName(), i);
        // The serial number is overwritten with the new one, so later lookups by the old serial
        // number no longer find this row.
        model.setValue("serialno", invoiceEntryBO.getSerialNo(), i);
        model.setValue("invoiceairportconstfee", invoiceEntryBO.getAirportConstructionFee(), i);
    }

    /**
     * 先将发票头分录删除, 再重新构造发票进行新增
     */
    private void editInvoiceByRemoveAndAdd(int invoiceEntryIndex, InvoiceVO invoiceVO) {
        log.info("通过先删除后导入的形式修改发票,删除分录行 invoiceEntryIndex：" + invoiceEntryIndex);
        // Only the head row is deleted here, and executeProcess then imports the invoice as if it
        // were new, building fresh head and item rows.
        this.getModel().deleteEntryRow("invoiceentry", invoiceEntryIndex);
        executeProcess(Lists.newArrayList(invoiceVO));
    }

    /**
     * Carries, for one edited invoice item, the new-minus-old amounts and the joined invoice
     * numbers and codes of all invoices on the same expense or trip row.
     * editExptenseItemEntryAndInvoiceItemEntry fills it as the total delta equal to tax delta plus
     * excluded-amount delta, without the airport fee.
     */
    static class InvoiceEditItemBean {
        /**
         * 发票合计金额 = 商品和服务税额 + 不含税金额
         */
        private BigDecimal deltaTotalAmount;
        /**
         * 机场建设费
         */
        private BigDecimal deltaAirportConstructionFee;
        /**
         * 商品和服务税额
         */
        private BigDecimal deltaTaxAmount;
        /**
         * 不含税金额
         */
        private BigDecimal deltaExcludeTaxAmount;
        /**
         * 发票代码
         */
        private String invoiceCode;
        /**
         * 发票号码
         */
        private String invoiceNo;

        public BigDecimal getDeltaTotalAmount() {
            return deltaTotalAmount;
        }

        public void setDeltaTotalAmount(BigDecimal deltaTotalAmount) {
            this.deltaTotalAmount = deltaTotalAmount;
        }

        public BigDecimal getDeltaAirportConstructionFee() {
            return deltaAirportConstructionFee;
        }

        public void setDeltaAirportConstructionFee(BigDecimal deltaAirportConstructionFee) {
            this.deltaAirportConstructionFee = deltaAirportConstructionFee;
        }

        public BigDecimal getDeltaTaxAmount() {
            return deltaTaxAmount;
        }

        public void setDeltaTaxAmount(BigDecimal deltaTaxAmount) {
            this.deltaTaxAmount = deltaTaxAmount;
        }

        public BigDecimal getDeltaExcludeTaxAmount() {
            return deltaExcludeTaxAmount;
        }

        public void setDeltaExcludeTaxAmount(BigDecimal deltaExcludeTaxAmount) {
            this.deltaExcludeTaxAmount = deltaExcludeTaxAmount;
        }

        public String getInvoiceCode() {
            return invoiceCode;
        }

        public void setInvoiceCode(String invoiceCode) {
            this.invoiceCode = invoiceCode;
        }

        public String getInvoiceNo() {
            return invoiceNo;
        }

        public void setInvoiceNo(String invoiceNo) {
            this.invoiceNo = invoiceNo;
        }
    }

    /**
     * Subclasses may override this to use another operation key for opening the invoice list.
     */
    protected String getShowInvoiceListOpKey() {
        return "showinvoicelist";
    }

    /**
     * The parent handler runs first. The list operation key is matched ignoring case, while the
     * two validation keys must match exactly.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equalsIgnoreCase(operateKey, getShowInvoiceListOpKey())) {
            List<String> allSerialNos = getAllSerialNos();
            showInvoiceList(allSerialNos);
        } else if (operateKey.equals("validateallinvoice"))
            this.valiateAllInvoice();
        else if (operateKey.equals("validateselectedinvoice")) {
            this.valiateSelectedInvocie();
        }
    }

    /**
     * 查验所有未通过或未查验的发票
     */
    public void valiateAllInvoice() {
        // Validation is refused when the cost company has not enabled the invoice cloud.
        boolean invoiceCloudEnable = KingdeeInvoiceCloudConfig.isEnabled((Long) this.getCostCompanyDO().getPkValue());
        if (!invoiceCloudEnable) {
            this.getView().showTipNotification(ResManager.loadKDString("当前费用承担公司未启用发票云, 请先启用。", "AbstractImportInvoiceForReimPCPlugin_15", "fi-er-formplugin", new Object[0]));
            return;
        }

        int invoiceHeadCount = this.getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry").size();
        // Builds every row index from 0 to count-1, e.g. three invoices give [0,1,2], from which
        // the not-OK and unchecked rows are then picked.
        int[] invoiceRowIndexs = IntStream.range(0, invoiceHeadCount).toArray();
        if (invoiceHeadCount <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前单据无任何发票, 无需查验。", "AbstractImportInvoiceForReimPCPlugin_16", "fi-er-formplugin", new Object[0]));
        } else {
            int[] notOkInvoiceHeadRowIndexs = getNotOkInvoiceHeadRowIndexIn(invoiceRowIndexs);
            // A null result comes only from an empty entry collection. Both null and empty mean
            // nothing needs validation.
            if (notOkInvoiceHeadRowIndexs == null || notOkInvoiceHeadRowIndexs.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("当前单据所有发票无需再查验。", "AbstractImportInvoiceForReimPCPlugin_6", "fi-er-formplugin", new Object[0]));
            } else {
                this.validateInvoice(notOkInvoiceHeadRowIndexs);
            }
        }
    }

    /**
     * 查验选中的未通过或未查验的发票
     */
    public void valiateSelectedInvocie() {
        boolean invoiceCloudEnable = KingdeeInvoiceCloudConfig.isEnabled((Long) this.getCostCompanyDO().getPkValue());
        if (!invoiceCloudEnable) {
            this.getView().showTipNotification(ResManager.loadKDString("当前费用承担公司未启用发票云, 请先启用。", "AbstractImportInvoiceForReimPCPlugin_15", "fi-er-formplugin", new Object[0]));
            return;
        }
        EntryGrid invoiceHeadEntryGrid = this.getControl("invoiceentry");
        // Uses the grid's selected rows rather than the focused row. No selection gives a tip and
        // no API call.
        int[] selectRows = invoiceHeadEntryGrid.getSelectRows();
        if (selectRows != null && selectRows.length != 0) {
            int[] notOkInvoiceHeadRowIndexs = getNotOkInvoiceHeadRowIndexIn(selectRows);
            if (notOkInvoiceHeadRowIndexs == null || notOkInvoiceHeadRowIndexs.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("所选发票无需再查验。", "AbstractImportInvoiceForReimPCPlugin_18", "fi-er-formplugin", new Object[0]));
            } else {
                this.validateInvoice(notOkInvoiceHeadRowIndexs);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中查验未通过的发票。", "AbstractImportInvoiceForReimPCPlugin_17", "fi-er-formplugin", new Object[0]));
        }
    }

    /**
     * Validates the given rows one by one with a single request object, changing only its serial
     * number for each row. An exception in any call shows an error and returns at once. Rows
     * already marked OK keep that status in the model, but the summary is not refreshed and save
     * is not invoked.
     */
    private void validateInvoice(int[] notOkInvoiceHeadIndexs) {
        log.info("发票查验不通过的row Index:" + Arrays.toString(notOkInvoiceHeadIndexs));
        if (notOkInvoiceHeadIndexs == null || notOkInvoiceHeadIndexs.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("选中的发票都已查验通过, 无需查验!", "AbstractImportInvoiceForReimPCPlugin_9", "fi-er-formplugin", new Object[0]));
            return;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceHeadDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        ValidateInvocieReqParam validateInvoiceReqParam = new ValidateInvocieReqParam();
        String taxRegNum = this.getTaxRegNum();
        validateInvoiceReqParam.setTaxRegNum(taxRegNum);
        validateInvoiceReqParam.setInvoiceCompanyId((Long) this.getCostCompanyDO().getPkValue());
        // 从发票云保存过的单据中取单据编号
        validateInvoiceReqParam.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
        validateInvoiceReqParam.setEntityName(dataEntity.getDataEntityType().getName());
        validateInvoiceReqParam.setRealBillId(dataEntity.getLong("id"));

        List<Integer> notOkAfterValidateIndexs = Lists.newArrayList();
        // 逐行调用查验接口
        for (int rowIndex : notOkInvoiceHeadIndexs) {
            DynamicObject needValidateInvoiceDO = invoiceHeadDOs.get(rowIndex);
            validateInvoiceReqParam.setSerialNo(needValidateInvoiceDO.getString("serialno"));

            ValidateInvocieRespParam validateResult;
            try {
                validateResult = APIHelper.validateInvoice(validateInvoiceReqParam);
            } catch (Exception e) {
                log.error(e);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("发票云查验服务异常. 异常原因:%1$s", "AbstractImportInvoiceForReimPCPlugin_22", "fi-er-formplugin", new Object[0]), e.getMessage()));
                return;
            }

            if (validateResult.isPass()) {
                // A passing result without a serial number shows a tip and leaves the row's status
                // unchanged. Such a row is not listed among the failures either.
                if (StringUtils.isEmpty(validateResult.getInvoiceVO().getSerialNo())) {
                    this.getView().showTipNotification(ResManager.loadKDString("发票序列号为空，请检查数据。", "AbstractImportInvoiceForReimPCPlugin_24", "fi-er-formplugin", new Object[0]));
                } else {
                    // On success the row is marked OK and takes the serial number returned by the
                    // service.
                    this.getModel().setValue("ie_validatest", InvoiceVO.CheckStatus.OK.getValue(), rowIndex);
                    this.getModel().setValue("serialno", validateResult.getInvoiceVO().getSerialNo(), rowIndex);
                }
            } else {
                notOkAfterValidateIndexs.add(rowIndex);
            }
        }
        this.updateInvoiceValidateSummary();
        if (notOkAfterValidateIndexs.isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("全部查验通过。", "AbstractImportInvoiceForReimPCPlugin_19", "fi-er-formplugin", new Object[0]));
        } else {
            // The invoice numbers of failed rows are joined with "、" into one tip. Example:
            // failures on numbers 001 and 002 give "001、002" in the message.
            String notOkInvoiceNos = notOkAfterValidateIndexs.stream().map(index -> invoiceHeadDOs.get(index).getString("invoiceno")).collect(Collectors.joining("、"));
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s查验不通过。", "AbstractImportInvoiceForReimPCPlugin_20", "fi-er-formplugin", new Object[0]), notOkInvoiceNos));
        }
        // Save runs whether or not some rows failed, so the new statuses are persisted either way.
        this.getView().invokeOperation("save");
    }

    public void updateInvoiceValidateSummary() {
        // Bill types whose invoice entry has no "ie_validatest" field skip the summary entirely.
        boolean isExistInvoiceValidateEntry = this.getModel().getDataEntityType().getAllEntities().get("invoiceentry").getProperty("ie_validatest") != null;
        if (!isExistInvoiceValidateEntry) {
            return;
        }
        DynamicObjectCollection invoiceHeadDOs = this.getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        // Joins the numbers of not-OK invoices with a full-width comma. Example: two failed
        // invoices 001 and 002 give "001，002" in the message. When no invoice failed, the label is
        // set to an empty string.
        String notOKInvoiceNos = invoiceHeadDOs.stream().filter(entry -> StringUtils.equals(entry.getString("ie_validatest"), InvoiceVO.CheckStatus.NOT_OK.getValue())).map(entry -> entry.getString("invoiceno")).collect(Collectors.joining("，"));
        String validateSummary = "";
        if (StringUtils.isNotBlank(notOKInvoiceNos)) {
            validateSummary = String.format(ResManager.loadKDString("温馨提示：发票%1$s %2$s", "AbstractImportInvoiceForReimPCPlugin_23", "fi-er-formplugin", new Object[0]), notOKInvoiceNos, ResManager.loadKDString("查验不通过。", "AbstractImportInvoiceForReimPCPlugin_21", "fi-er-formplugin", new Object[0]));
        }
        // The label is optional on the form, and its absence is ignored.
        Label label = this.getControl("invoice_validate_summary");
        if (label != null) {
            label.setText(validateSummary);
        }
    }

    /**
     * Returns null when the bill has no invoice rows. Otherwise it returns, in input order, the
     * indices whose status is NOT_OK or UNCHECK. Example: input [0,1,2] with statuses OK, NOT_OK,
     * UNCHECK returns [1,2]. Every input index must be a valid row of the entry.
     */
    public int[] getNotOkInvoiceHeadRowIndexIn(int[] invoiceHeadRowIndexs) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceHeadDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        int[] notOkInvoiceHeadIndexs = null;
        if (invoiceHeadDOs != null && !invoiceHeadDOs.isEmpty()) {
            notOkInvoiceHeadIndexs = Arrays.stream(invoiceHeadRowIndexs).filter((i) -> {
                return StringUtils.equals(invoiceHeadDOs.get(i).getString("ie_validatest"), InvoiceVO.CheckStatus.NOT_OK.getValue()) || StringUtils.equals(invoiceHeadDOs.get(i).getString("ie_validatest"), InvoiceVO.CheckStatus.UNCHECK.getValue());
            }).toArray();
        }

        return notOkInvoiceHeadIndexs;
    }

    /**
     * Only deletions from the invoice entry refresh the validation summary and recompute the
     * head's summed offset amount from the remaining rows.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String name = e.getEntryProp().getName();
        if (StringUtils.equals(name, "invoiceentry")) {
            this.updateInvoiceValidateSummary();
            OffsetUtils.setHeadSumOffsetAmount(this.getModel());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("currency".equals(e.getProperty().getName())) {
            // 币别变更后刷新查验摘要
            this.updateInvoiceValidateSummary();
        }
    }

    /**
     * 判断所选发票是否允许关联同一行明细分录
     * 配置要求关联发票类型一致时, 所选发票的发票类型不能多于一种
     */
    protected boolean checkIsAllowMapTripOrExpenseEntry(List<Long> invoiceEntryIds) {
        // With the same-type rule switched off, any combination of invoices is allowed.
        boolean isMustSameType = ErStdConfig.isMustSameInvoiceTypeInRelatingInvoice();
        if (!isMustSameType) {
            return true;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        if (invoiceEntryDOs.isEmpty()) {
            return true;
        }

        // Counts distinct invoice types among rows whose primary key is in the given list.
        // Example: types A, A, A give 1 and are allowed, while A and B give 2 and are refused. No
        // matching rows give 0, which is allowed, and a null type counts as one distinct value.
        long invoiceTypeCount = invoiceEntryDOs.stream()
                .filter(entry -> invoiceEntryIds.contains(ErCommonUtils.getPk(entry)))
                .map(entry -> entry.getString("invoicetype"))
                .distinct().count();
        return invoiceTypeCount <= 1;
    }
}
