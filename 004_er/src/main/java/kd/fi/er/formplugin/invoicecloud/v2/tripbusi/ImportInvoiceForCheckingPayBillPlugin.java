/*
 * Adds invoice handling to a checking pay bill form: invoice import, invoice-to-detail mapping,
 * and asynchronous upload of itinerary images. Settlement detail rows (entryentity) are linked to
 * invoice rows (invoiceentry) through mapping rows in invoiceandexpense, each holding one
 * expenseentryid and one invoiceentryid. beforeItemClick validates a toolbar action and cancels it
 * on failure, and only then does itemClick run it. The image upload runs on a background thread
 * and reports through the page cache keys size, errsize, errTraceId and task_percent, which
 * closedCallBack reads once the progress page closes. Row deletion keeps mapping rows and detail
 * invoice fields consistent with the rows being removed.
 */
package kd.fi.er.formplugin.invoicecloud.v2.tripbusi;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.util.InvoiceProcessUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceForReimPCPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.AdjusetItemEntryBO;

import org.apache.commons.lang3.StringUtils;

/**
 * Plugs into the abstract PC invoice-import base for this bill. Most item-entry hooks at the
 * bottom return empty values, null or nothing, because details and their mapping are handled by
 * this class's own entryentity and invoiceandexpense logic.
 */
public class ImportInvoiceForCheckingPayBillPlugin extends AbstractImportInvoiceForReimPCPlugin implements IBillPlugin, RowClickEventListener {

    private static final Log log = LogFactory.getLog(AbstractImportInvoiceForReimPCPlugin.class);

    /**
     * Toolbar item key that this class returns as its close-callback key; itemClick compares the
     * clicked key with it to open the selected-invoice page.
     */
    private static final String ONLY_IMPORT_INVOICE = "importnotcreateitem";
    /**
     * 上传机票行程单线程池最大线程数
     */
    private static final int MAX_THREAD = 4;

    /**
     * 按钮：机票行程单上传影像
     */
    private static final String BATCH_UPLOAD_IMAGE = "batchuploadimage";

    /**
     * 一键上传发票云
     */
    private static final String INVOICE_CLOUD_UPLOAD = "invoicecloudupload";

    /**
     * 上传发票影像单据
     * */
    private static final String UPLOAD_INVOICE_ATTACHMENT = "uploadinvoiceattachment";

    // 用于异步上传机票影像单
    private static ThreadPool pool = ThreadPools.newCachedThreadPool("BatchUploadImage", 0, MAX_THREAD);

    /**
     * Runs super first, then adds item listeners for the toolbar container and the mapinvoice
     * button. It also registers this plugin as the row-click listener of the detail grid, which
     * makes entryRowClick fire on detail clicks.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("advcontoolbarap22", "mapinvoice");
        AbstractGrid expenseEntryGrid = (AbstractGrid) this.getView().getControl("entryentity");
        expenseEntryGrid.addRowClickListener(this);
    }

    /**
     * By the time this runs, beforeItemClick has passed for the same key, so the handlers below
     * can assume their validations held.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        // The dev check runs after super.itemClick, so any base-class handling of this key has
        // already happened before the early return.
        if (ErStdConfig.isDev() && StringUtils.equals(key, this.getCloseCallBackKey())){
            // 开发环境下直接返回
            return;
        }

        // Dispatches on the key: the close-callback key opens the selected-invoice page,
        // mapinvoice rebuilds mappings, and batchuploadimage starts the image upload.
        if (StringUtils.equals(key, this.getCloseCallBackKey())) {
            this.showSelectedInvoicePage(this.getExtView());
        }else if (StringUtils.equals("mapinvoice", key)) {
            this.selectUpdateMapping();
        } else if (StringUtils.equals(key, BATCH_UPLOAD_IMAGE)) {
            this.selectUploadImage();
        }
    }

    /**
     * Guards mapinvoice and batchuploadimage; every failing check shows a tip and sets cancel,
     * which stops itemClick from running the action.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        if (StringUtils.equals("mapinvoice", key)) {
            // 校验关联前提：已有发票和明细，已选中明细和发票，选中的发票中不包含商旅发票且类型一致
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            int invoiceCount = getModel().getEntryRowCount("invoiceentry");
            if (invoiceCount <= 0) {
                log.info("商旅付款申请单的发票信息分录数量为0，, " + "不能关联结算单明细");
                getView().showTipNotification(ResManager.loadKDString("请先导入发票信息。",
                        "ImportInvoiceForCheckingPayBillPlugin_0", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            int itemCount = this.getModel().getEntryRowCount("entryentity");
            if (itemCount <= 0) {
                log.info("结算单明细数量为0，, " + "不能关联发票");
                getView().showTipNotification(ResManager.loadKDString("请先添加明细。",
                        "ImportInvoiceForCheckingPayBillPlugin_1", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // A null selection array passes this check; only an empty array cancels.
            EntryGrid itemEntryCtrl = (EntryGrid)this.getControl("entryentity");
            int[] selectedItem = itemEntryCtrl.getSelectRows();
            if (selectedItem != null && selectedItem.length <= 0) {
                log.info("未选中结算单明细， " + "不能关联发票");
                getView().showTipNotification(ResManager.loadKDString("请先选择结算单明细，再关联发票。",
                        "ImportInvoiceForCheckingPayBillPlugin_2", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            DynamicObjectCollection invoiceEntry = this.getModel().getEntryEntity("invoiceentry");
            EntryGrid invoiceEntryCtrl = (EntryGrid)this.getControl("invoiceentry");
            int[] selectedInvoice = invoiceEntryCtrl.getSelectRows();
            DynamicObjectCollection itemEntrys = dataEntity.getDynamicObjectCollection("entryentity");

            // Resolving ids here can assign fresh ids to unsaved detail rows, even when a later
            // check cancels the click.
            List<Long> expenseEntryIds = Arrays.stream(selectedItem)
                    .mapToObj(index -> setAndGetSelectedRowEntryId(itemEntrys.get(index)))
                    .collect(Collectors.toList());
            // Each selected detail id is looked up as a key in this map; a non-null hit means at
            // least one selected detail already has a non-auto mapping.
            Map<Long, Set<Long>> invoiceAndItemMap = InvoiceUtils.nonAutoMapInvoiceMappingInfo(dataEntity);
            boolean isNoMap = true;
            for (int i = 0; i < expenseEntryIds.size(); i++) {
                if (null != invoiceAndItemMap.get(expenseEntryIds.get(i))) {
                    isNoMap = false;
                    break;
                }
            }

            // Selecting no invoice is allowed only when some selected detail is already mapped,
            // because selectUpdateMapping then passes an empty invoice list and the mapping is
            // removed instead of created.
            if (isNoMap && (selectedInvoice == null || selectedInvoice.length <= 0)) {
                log.info("未选中发票");
                getView().showTipNotification(ResManager.loadKDString("请先选中发票信息分录后再关联。",
                        "ImportInvoiceForCheckingPayBillPlugin_3", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            if (selectedInvoice != null) {
                for(int i = 0; i < selectedInvoice.length; ++i) {
                    // Rows with invoicefrom "3" are the ones the tip message calls business-travel
                    // invoices; one such row blocks the whole mapping.
                    String invoicefrom = invoiceEntry.get(selectedInvoice[i]).getString("invoicefrom");
                    if (StringUtils.equals(invoicefrom, "3")) {
                        log.info("当前选中的发票中包含商旅发票, 不能关联费用：selected[i]");
                        getView().showTipNotification(ResManager.loadKDString("选中发票中包含商旅发票，不能关联费用！请先取消选择商旅发票，再关联费用",
                                "ImportInvoiceForCheckingPayBillPlugin_4", "fi-er-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                }

                // Unlike the detail ids, invoice primary keys are cast as they are, with no id
                // generation.
                List<Long> invoiceEntryIds = Arrays.stream(selectedInvoice)
                        .mapToObj(index -> (Long) invoiceEntry.get(index).getPkValue()).collect(Collectors.toList());
                // Base-class check over the selected invoice ids; false means the selection mixes
                // invoice types, which the tip rejects.
                if (!checkIsAllowMapTripOrExpenseEntry(invoiceEntryIds)) {
                    getView().showTipNotification(ResManager.loadKDString("所选中的发票必须是同一种类型。",
                            "ImportInvoiceForCheckingPayBillPlugin_5", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        } else if (StringUtils.equals(BATCH_UPLOAD_IMAGE, key)) {
            // Invoice cloud config is looked up by the cost company primary key; with no config
            // the upload is cancelled before any selection check.
            DynamicObject costCompanyDO = getCostCompanyDO();
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompanyDO));
            if (config == null) {
                getView().showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。",
                        "ImportInvoiceForCheckingPayBillPlugin_15", "fi-er-formplugin", new Object[0]));
                evt.setCancel(Boolean.TRUE);
                return;
            }

            EntryGrid itemEntryCtrl = (EntryGrid)this.getControl("entryentity");
            int[] selectedItem = itemEntryCtrl.getSelectRows();
            // Same rule as for mapping: only an empty, non-null selection is rejected here.
            if (selectedItem != null && selectedItem.length <= 0) {
                log.info("一键上传机票行程单，未选中结算单明细，" + "不能一键上传机票行程单");
                getView().showTipNotification(ResManager.loadKDString("请先选择结算单明细，再点击一键上传机票行程单。",
                        "ImportInvoiceForCheckingPayBillPlugin_8", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * 机票行程单上传影像
     */
    private void selectUploadImage() {
        // Collects order numbers from the selected details and loads matching plane checking
        // bills. It then opens a modal progress page and uploads each bill's download link on
        // pooled threads, marks the uploaded details, and feeds the returned invoices into the
        // base processing chain.
        log.info("一键上传机票行程单，开始selectUploadImage" + System.currentTimeMillis());
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        EntryGrid itemEntryCtrl = (EntryGrid)this.getControl("entryentity");
        // beforeItemClick has already rejected an empty selection, so this array normally has at
        // least one index.
        int[] selectedItem = itemEntryCtrl.getSelectRows();

        StringBuilder buf = new StringBuilder();

        // 订单号集合
        List<String> ordernumList = new ArrayList<>(selectedItem.length);

        // 筛选出接口所需要使用的订单号
        for (int index : selectedItem) {
            // Only details flagged travelbill, not yet isuploadinvoicecloud, and with a non-blank
            // checkingbillnum contribute. For example, from three selected rows where one is
            // already uploaded, two order numbers are kept at most.
            DynamicObject entry = entryentity.get(index);
            Boolean travelbill = entry.getBoolean("travelbill");
            Boolean isuploadinvoicecloud = entry.getBoolean("isuploadinvoicecloud");
            if (travelbill && !isuploadinvoicecloud) {
                String checkingbillnum = entry.getString("checkingbillnum");
                if (StringUtils.isNotBlank(checkingbillnum)) {
                    ordernumList.add(checkingbillnum);
                }
            }
        }

        // When every selected row was filtered out, nothing is queried and no progress page opens.
        if (ordernumList.size() == 0) {
            view.showTipNotification(ResManager.loadKDString("所选数据已上传发票云或不是行程单，请选择未上传的行程单。",
                    "ImportInvoiceForCheckingPayBillPlugin_14", "fi-er-formplugin", new Object[0]));
            return;
        }

        // 按订单号查询机票结算单
        QFilter qFilter = new QFilter("ordernum", "in", ordernumList);
        // Finds bills whose ordernum is in the list; downloadlink is the source uploaded for each
        // bill, and ordernum ties the result back to details through checkingbillnum.
        DynamicObjectCollection planecheckingbills = QueryServiceHelper.query("er_planecheckingbill",
                "id,settlemain,ordernum,downloadlink,allorderbase.reimbursenum"
                , new QFilter[] {qFilter});
        // Copied into a plain list so the anonymous Runnable below can iterate a local that is
        // effectively final.
        List<DynamicObject> billList = new ArrayList<>(planecheckingbills.size());
        for (DynamicObject bill : planecheckingbills) {
            billList.add(bill);
        }

        String ignoreStr = buf.toString();
        if (StringUtils.isNotBlank(ignoreStr)) {
            view.showTipNotification(String.format(
                    ResManager.loadKDString("所选结算单关联信息第%1$s行所对应的机票结算单为空不进行上传。",
                            "ImportInvoiceForCheckingPayBillPlugin_9", "fi-er-formplugin", new Object[0]),
                    ignoreStr));
        }
        // No matching plane checking bill for any order number: stop before opening the progress
        // page.
        if (billList.size() == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择包含行程单的数据。",
                    "ImportInvoiceForCheckingPayBillPlugin_12", "fi-er-formplugin", new Object[0]));
            return;
        }

        // 打开进度条页面
        IPageCache pageCache = this.getPageCache();
        // Clears any percent left from an earlier run before the new progress page starts reading
        // it.
        pageCache.remove("task_percent");
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("formId", "er_progressbar");
        paramMap.put("showType", ShowType.Modal);
        paramMap.put("needCallBack", Boolean.TRUE);
        ShowPageUtils.showWebForm(paramMap, this);

        log.info("一键上传机票行程单，开启线程前" + System.currentTimeMillis());
        // Runs the upload off the request thread, and this method returns right away. The runnable
        // reports only through pageCache, and the branch of closedCallBack for er_progressbar
        // reads those values back.
        ThreadPools.executeOnce("upgradeReimburseSet", new Runnable() {
            @Override
            public void run() {
                // size counts every queried bill, including ones later skipped for a blank link,
                // so the final summary reports all of them as the total.
                final int size = billList.size();
                int errsize = 0;
                pageCache.put("size", String.valueOf(size));
                StringBuilder serialNoStr = new StringBuilder();
                try {
                    // userKey comes from the cost company primary key, a key built from the entity
                    // name plus this bill's primary key, and the bill number. It is shared by
                    // every upload task below.
                    final String pkValue = dataEntity.getPkValue().toString();
                    final String billNo = dataEntity.getString("billno");
                    final Long costCompany = ErCommonUtils.getPk(dataEntity.getDynamicObject("company"));
                    final String bxdKey = "er_checkingpaybill" + pkValue;
                    final String userKey = APIHelper.getCommonUserKey(costCompany, bxdKey, billNo);
                    int entrySize = entryentity.size();
                    Map<String, String> resMap = new HashMap<>();
                    List<Future<Tuple<String, String>>> futureList = new ArrayList<>(billList.size());
                    int i = 0;
                    // Inner try: failures while collecting futures or marking rows add one to
                    // errsize and record the trace id, but still let the invoice query below run
                    // with whatever serial numbers were gathered.
                    try {
                        for (DynamicObject bill : billList) {
                            String orderNum = bill.getString("ordernum");
                            String downloadLink = bill.getString("downloadlink");
                            // A blank link is counted as a failure and never submitted, so it
                            // never appears in resMap.
                            if (StringUtils.isBlank(downloadLink)) {
                                log.info(String.format("一键上传机票行程单，结算单号为%s的下载地址为空", orderNum));
                                errsize++;
                                continue;
                            }
                            // The empty placeholder keeps the order in resMap when its task
                            // returns null, so the marking loop below counts it as a failure.
                            // Duplicate order numbers share one key.
                            resMap.put(orderNum, "");

                            // 连接器统一采集接口上传行程单
                            Future<Tuple<String, String>> submit = ImportInvoiceForCheckingPayBillPlugin.pool
                                    .submit(new Callable<Tuple<String, String>>() {
                                        // The link and order number are copied into fields of the
                                        // task so each submitted Callable keeps its own values.
                                        final String poolDownloadLink = downloadLink;
                                        final String poolOrderNum = orderNum;

                                        @Override
                                        public Tuple<String, String> call() {
                                            try {
                                                // Any exception is logged and turned into a null
                                                // result, so one bad upload does not throw out of
                                                // the futures loop.
                                                String serialNo = APIHelper.uploadImage(poolDownloadLink, userKey);
                                                return Tuple.create(poolOrderNum, serialNo);
                                            } catch (Exception e) {
                                                log.error(String.format(
                                                        "一键上传机票行程单，订单号为%s上传采集接口异常" + e.getMessage(), poolOrderNum));
                                                return null;
                                            }
                                        }
                                    });
                            futureList.add(submit);
                        }
                        for (Future<Tuple<String, String>> voidFuture : futureList) {
                            // get() blocks in submission order, so progress advances only as each
                            // task finishes in that order.
                            Tuple<String, String> result = voidFuture.get();
                            if (null != result) {
                                resMap.put(result.item1, result.item2);
                            }
                            // 设置缓存，给前端展示进度
                            i++;
                            // The percent is written when i is 1, 4, 7 and so on, using i-1. With
                            // size 10 that gives 0, 30, 60 and 90; the regex strips the decimal
                            // part, so "30.0" becomes "30".
                            if (i % 3 == 1) {
                                pageCache.put("task_percent", String.valueOf((i - 1F) / size * 100F).replaceAll("\\.[0-9]*", ""));
                            }
                        }
                        // 遍历resMap（key:ordernum, value:serialNo），收集发票序列号并标记已上传的明细
                        for (Map.Entry<String, String> entry : resMap.entrySet()) {
                            String ordernum = entry.getKey();
                            String serialNo = entry.getValue();
                            // Each non-blank serial is appended with a trailing comma, for example
                            // "S1,S2,". Every travelbill detail whose checkingbillnum equals the
                            // order number is flagged as uploaded.
                            if (StringUtils.isNotBlank(serialNo)) {
                                serialNoStr.append(serialNo).append(',');
                                for (int j = 0; j < entrySize; j++) {
                                    DynamicObject dynamicObject = entryentity.get(j);
                                    if (StringUtils.equals(ordernum, dynamicObject.getString("checkingbillnum")) && dynamicObject.getBoolean("travelbill")) {
                                        // 如果查询到结果则Entry上isuploadinvoicecloud = true。
                                        model.setValue("isuploadinvoicecloud", true, j);
                                    }
                                }
                            } else {
                                // A blank serial, either the placeholder or an empty reply, counts
                                // as one more failure.
                                log.error(String.format("一键上传机票行程单，订单号为%s存在返回的发票序列号为空", ordernum));
                                errsize++;
                            }
                        }
                    } catch (Exception e) {
                        // errsize grows by one per caught exception here, not by the number of
                        // bills left unprocessed.
                        errsize++;
                        String traceId = RequestContext.get().getTraceId();
                        String errTraceId = pageCache.get("errTraceId");
                        pageCache.put("errTraceId", traceId + errTraceId);
                        log.error("一键上传机票行程单,线程池任务执行异常" + e.getMessage());
                    } finally {
                        // Repeats the progress write for the last counted i, using the same
                        // every-third rule.
                        if (i % 3 == 1) {
                            pageCache.put("task_percent", String.valueOf((i - 1F) / size * 100F).replaceAll("\\.[0-9]*", ""));
                        }
                    }

                    log.info("一键上传机票行程单，查询发票流水号完成" + System.currentTimeMillis());
                    // The joined serial numbers go into a detail query. The returned invoices run
                    // through executeProcess, which uses the service chain registered in
                    // processInvoiceVO.
                    QueryInvoiceDetailBO queryInvoiceDetailBO = ImportInvoiceForCheckingPayBillPlugin.this.buildQueryInvoiceDetailBO(serialNoStr.toString());
                    List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);
                    executeProcess(invoiceVOs);
                } catch (Exception e) {
                    // Any failure outside the inner try, such as reading the bill header or
                    // querying invoice details, appends the current trace id to errTraceId for
                    // closedCallBack to log.
                    String traceId = RequestContext.get().getTraceId();
                    String errTraceId = pageCache.get("errTraceId");
                    pageCache.put("errTraceId", traceId + errTraceId);
                    log.error("一键上传机票行程单失败" + e);
                } finally {
                    log.info("一键上传机票行程单，线程finally" + System.currentTimeMillis());
                    // errsize is written on every path, and task_percent is set to 100 only after
                    // it. Both counters are therefore in the cache by the time completion is
                    // shown.
                    pageCache.put("errsize", String.valueOf(errsize));
                    view.getActionResult();
                    pageCache.put("task_percent", "100");
                }
            }
        });
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // task_percent is removed on every callback, so a new upload always starts from an empty
        // percent.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        IPageCache pageCache = this.getPageCache();
        pageCache.remove("task_percent");
        // Only the progress page's callback is handled; other action ids just get the super
        // behaviour and the percent cleanup.
        if ("er_progressbar".equals(actionId)) {
            IFormView view = this.getView();
            // 进度条关闭时，如果有提示性的消息，显示掉
            String type = pageCache.get("type");
            // When a type is cached, one message is shown in priority order error, then success,
            // then remind. All four keys are cleared and both entry grids are refreshed.
            if (StringUtils.isNotEmpty(type)) {
                if (StringUtils.isNotEmpty(pageCache.get("error"))) {
                    view.showErrorNotification(pageCache.get("error"));
                } else if (StringUtils.isNotEmpty(pageCache.get("success"))) {
                    view.showSuccessNotification(pageCache.get("success"));
                } else if (StringUtils.isNotEmpty(pageCache.get("remind"))) {
                    view.showTipNotification(pageCache.get("remind"));
                }
                pageCache.remove("error");
                pageCache.remove("success");
                pageCache.remove("remind");
                pageCache.remove("type");
                // 刷新分录
                view.updateView("entryentity");
                view.updateView("invoiceentry");
            } else {
                // No type means this callback follows the image upload; the counters written by
                // its thread are read and removed.
                String errTraceId = pageCache.get("errTraceId");
                pageCache.remove("errTraceId");

                log.info("一键上传机票行程单，closedCallBack" + System.currentTimeMillis() + "errTraceId:" + errTraceId);

                String size = pageCache.get("size");
                String errsize = pageCache.get("errsize");
                pageCache.remove("size");
                pageCache.remove("errsize");

                log.info(new Date() + "进入closedCallBack中；errTraceId为：" + errTraceId);

                try {
                    // Example: size "5" and errsize "2" give the partial-completion tip with 5 and
                    // 2, while size "5" and errsize "0" give plain success. A size of 0 shows
                    // nothing, and a missing value makes parseInt throw, which is only logged.
                    if (Integer.parseInt(size) > 0 && Integer.parseInt(errsize) > 0) {
                        view.showTipNotification(String.format(
                                ResManager.loadKDString("上传完成，共上传%1$s条，上传失败%2$s条。",
                                        "ImportInvoiceForCheckingPayBillPlugin_11", "fi-er-formplugin", new Object[0]),
                                size, errsize));
                    } else if (Integer.parseInt(size) > 0) {
                        view.showSuccessNotification(
                                String.format(
                                        ResManager.loadKDString("上传成功。",
                                                "ImportInvoiceForCheckingPayBillPlugin_13", "fi-er-formplugin", new Object[0]),
                                        size, errsize));
                    }
                } catch (Exception ex) {
                    log.error(ex);
                }
                // Refreshes the whole view so isuploadinvoicecloud flags set by the background
                // thread become visible.
                view.updateView();
            }
        }
    }

    /**
     * Turns the current detail and invoice grid selections into entry ids and replaces their
     * mappings. An empty invoice selection, allowed by beforeItemClick only for already mapped
     * details, removes the mappings without adding new ones.
     */
    protected void selectUpdateMapping() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        EntryGrid invoiceEntryCtrl = (EntryGrid)this.getControl("invoiceentry");
        int[] selectedInvoice = invoiceEntryCtrl.getSelectRows();

        EntryGrid itemEntryCtrl = (EntryGrid)this.getControl("entryentity");
        int[] selectedItem = itemEntryCtrl.getSelectRows();

        DynamicObjectCollection itemEntrys = dataEntity.getDynamicObjectCollection("entryentity");
        // 分录主键为0时先生成主键再取用
        List<Long> expenseEntryIds = Arrays.stream(selectedItem)
                .mapToObj(index -> setAndGetSelectedRowEntryId(itemEntrys.get(index)))
                .collect(Collectors.toList());
        DynamicObjectCollection invoiceEntrys = dataEntity.getDynamicObjectCollection("invoiceentry");
        List<Long> invoiceEntryIds = Arrays.stream(selectedInvoice)
                .mapToObj(index -> setAndGetSelectedRowEntryId(invoiceEntrys.get(index)))
                .collect(Collectors.toList());
        this.updateMappingInvoiceAndItem(expenseEntryIds, invoiceEntryIds);
    }

    /**
     * Returns entry ids of the rows at the given indexes in the entry named by key, giving unsaved
     * rows fresh ids. It deletes nothing itself; callers pass the ids on to
     * updateMappingInvoiceAndItem.
     */
    protected List<Long> deleteUpdateMapping(int[] deleteIndex,String key) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection itemEntrys = dataEntity.getDynamicObjectCollection(key);
        // 分录主键为0时先生成主键再取用
        return Arrays.stream(deleteIndex)
                .mapToObj(index -> setAndGetSelectedRowEntryId(itemEntrys.get(index)))
                .collect(Collectors.toList());
    }

    /**
     * 按选中的费用分录和发票分录更新映射，每个费用分录与每个发票分录组合成一条映射数据
     * 1.先删除当前组合中存在的老映射
     * 2.再执行新增操作
     *
     * @param expenseEntryIds
     * @param invoiceEntryIds
     */
    protected void updateMappingInvoiceAndItem(List<Long> expenseEntryIds, List<Long> invoiceEntryIds) {
        // Passing an empty invoice list unmaps the given details, and passing an empty expense
        // list unmaps the given invoices; in both cases no rows are added.
        IDataModel model = this.getModel();
        // 取消关联即invoiceEntryIds为空列表, 该场景只删除映射,不做新增操作,也就不需要进校验金额
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection invoiceAndExpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");
        List<Integer> needDelItemIndexs = Lists.newArrayListWithExpectedSize(invoiceAndExpenseEntrys.size());
        List<Integer> needDelInvoiceIndexs = Lists.newArrayListWithExpectedSize(invoiceAndExpenseEntrys.size());
        // A mapping row can match on both sides, so it may sit in both index lists.
        for(int i = 0; i < invoiceAndExpenseEntrys.size(); ++i) {
            DynamicObject itemMappingInfo = invoiceAndExpenseEntrys.get(i);
            if (expenseEntryIds.contains(itemMappingInfo.getLong("expenseentryid"))) {
                needDelItemIndexs.add(i);
            }

            if (invoiceEntryIds.contains(itemMappingInfo.getLong("invoiceentryid"))) {
                needDelInvoiceIndexs.add(i);
            }
        }

        // Only one list is deleted: expense matches win, and invoice matches are removed only when
        // no expense matched. For example, with details [E1], invoices [I1] and mappings
        // (E1,I2),(E2,I1), only (E1,I2) goes, (E2,I1) stays, and (E1,I1) is then added.
        if (!needDelItemIndexs.isEmpty()) {
            // 删除该费用分录对应的所有行
            model.deleteEntryRows("invoiceandexpense", needDelItemIndexs.stream().mapToInt(Integer::intValue).toArray());
        } else if (!needDelInvoiceIndexs.isEmpty()) {
            // 删除该发票分录对应的所有行
            model.deleteEntryRows("invoiceandexpense", needDelInvoiceIndexs.stream().mapToInt(Integer::intValue).toArray());
        }

        // Adds the cross product of both lists: 2 details and 3 invoices make 6 mapping rows, and
        // an empty list on either side adds none.
        for(Long expenseEntryId : expenseEntryIds) {
            for(Long invoiceEntryId : invoiceEntryIds) {
                int newRowIndex = model.createNewEntryRow("invoiceandexpense");
                model.setValue("expenseentryid", expenseEntryId, newRowIndex);
                model.setValue("invoiceentryid", invoiceEntryId, newRowIndex);
            }
        }

        // No notification is shown when the expense list is empty, as with invoice-row deletion.
        if (!expenseEntryIds.isEmpty()) {
            if (invoiceEntryIds.isEmpty()) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("取消关联。", "ImportInvoiceForCheckingPayBillPlugin_6", "fi-er-formplugin", new Object[0]));
            } else {
                // 校验发票映射金额，有问题时提示第一条
                List<String> result = InvoiceUtils.checkAmount(this.getModel(), InvoiceUtils.BillEntityType.CheckingPayBill);
                if (! result.isEmpty()) {
                    this.getView().showTipNotification(result.get(0));
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("关联成功。",
                        "ImportInvoiceForCheckingPayBillPlugin_7", "fi-er-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Rows not yet saved carry 0 as their primary key. A new long id is generated for the row's
     * own entity type and written into its id, so mapping rows always refer to a nonzero id. This
     * changes the row passed in.
     */
    private Long setAndGetSelectedRowEntryId(DynamicObject entryEntity) {
        Long entryId = (Long)entryEntity.getPkValue();
        if (Objects.equals(entryId, 0L)) {
            entryId = ORM.create().genLongId(entryEntity.getDataEntityType());
            entryEntity.set("id", entryId);
        }

        return entryId;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        String key = ((Control)evt.getSource()).getKey();
        if (StringUtils.equals(key, "entryentity")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            EntryGrid itemEntryCtrl = (EntryGrid)this.getControl("entryentity");
            int[] selectedItem = itemEntryCtrl.getSelectRows();
            DynamicObjectCollection itemEntrys = dataEntity.getDynamicObjectCollection("entryentity");
            List<Long> expenseEntryIds = Arrays.stream(selectedItem)
                    .mapToObj(index -> setAndGetSelectedRowEntryId(itemEntrys.get(index)))
                    .collect(Collectors.toList());
            DynamicObjectCollection invoiceAndExpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");
            // Reads the mapping rows whose expense id is among the selected details and takes
            // their invoice ids, which may repeat.
            List<Long> invoiceEntryIds = (List)invoiceAndExpenseEntrys.stream().filter((entry) -> expenseEntryIds.contains(entry.getLong("expenseentryid"))).map((entry) -> entry.getLong("invoiceentryid")).collect(Collectors.toList());
            DynamicObjectCollection invoiceEntrys = dataEntity.getDynamicObjectCollection("invoiceentry");
            List<Integer> needSelectInvoiceIndexs = Lists.newArrayListWithExpectedSize(invoiceEntrys.size());

            for(int i = 0; i < invoiceEntrys.size(); ++i) {
                // Compares the invoice row's primary key with the Long ids taken from the mapping
                // rows.
                if (invoiceEntryIds.contains(invoiceEntrys.get(i).getPkValue())) {
                    needSelectInvoiceIndexs.add(i);
                }
            }

            EntryGrid invoiceHeadGrid = (EntryGrid)this.getView().getControl("invoiceentry");
            int[] invoiceRows = needSelectInvoiceIndexs.stream().mapToInt(Integer::intValue).toArray();
            invoiceHeadGrid.selectRows(invoiceRows, -1);
        }

    }


    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String key = e.getEntryProp().getName();
        int[] deleteIndex = e.getRowIndexs();

        if (StringUtils.equals(key, "entryentity")){
            // Deleting details removes every mapping row of those details. Because the expense
            // list is non-empty and the invoice list empty, the unmapping success notice is shown.
            updateMappingInvoiceAndItem(deleteUpdateMapping(deleteIndex,key), Lists.newArrayListWithExpectedSize(0));
        }else if (StringUtils.equals(key, "invoiceentry")) {
            // Deleting invoices removes their mapping rows with no notification, since the expense
            // list passed is empty.
            List<Long> invoiceEntryIds = deleteUpdateMapping(deleteIndex, key);
            updateMappingInvoiceAndItem(Lists.newArrayListWithExpectedSize(0), invoiceEntryIds);

            // 仅商旅付款结算单继续清理映射和明细上的发票引用
            if (!ErEntityTypeUtils.isCheckingpayBill(getModel().getDataEntityType().getName())) {
                return;
            }
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // Rescans the mapping rows after the first deletion and recomputes indexes against the
            // current collection, so stale indexes are never used.
            DynamicObjectCollection invoiceAndExpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");
            List<Integer> needDelItemIndexs = Lists.newArrayListWithExpectedSize(invoiceAndExpenseEntrys.size());
            for(int i = 0; i < invoiceAndExpenseEntrys.size(); ++i) {
                DynamicObject itemMappingInfo = invoiceAndExpenseEntrys.get(i);
                if (invoiceEntryIds.contains(itemMappingInfo.getLong("invoiceentryid"))) {
                    needDelItemIndexs.add(i);
                }
            }

            if (!needDelItemIndexs.isEmpty()) {
                // 删除被删发票分录对应的所有映射行
                getModel().deleteEntryRows("invoiceandexpense", needDelItemIndexs.stream().mapToInt(Integer::intValue).toArray());
            }

            // 移除发票时清除结算单明细上对应的发票引用
            DynamicObjectCollection invoiceentries = dataEntity.getDynamicObjectCollection("invoiceentry");
            DynamicObjectCollection entryentities = dataEntity.getDynamicObjectCollection("entryentity");
            // For each deleted invoice, details whose ticketnum equals its invoiceno lose their
            // upload and match flags. Travel-bill details whose invoicenum equals it also have
            // invoicenum and invoicenum_tag cleared.
            for (int index : deleteIndex) {
                DynamicObject invoiceentry = invoiceentries.get(index);
                String invoiceno = invoiceentry.getString("invoiceno");
                for (DynamicObject entryentity : entryentities) {
                    String ticketnum = entryentity.getString("ticketnum");
                    if (StringUtils.equals(invoiceno, ticketnum)) {
                        entryentity.set("isuploadinvoicecloud", false);
                        entryentity.set("match", false);
                    }
                    if (entryentity.getBoolean("travelbill")) {
                        if (StringUtils.equals(invoiceno, entryentity.getString("invoicenum"))) {
                            entryentity.set("invoicenum", "");
                            entryentity.set("invoicenum_tag", "");
                        }
                    }
                }
            }
            // Details that are not travel bills keep comma-separated invoice numbers and are
            // handled separately.
            delNotTavelBillData(deleteIndex, invoiceentries, entryentities);
        }
    }

    /**
     * 存在非行程单明细时，从明细的发票号中移除被删除的发票
     */
    private void delNotTavelBillData(int [] deleteIndex,
                                     DynamicObjectCollection invoiceentries,
                                     DynamicObjectCollection entryentities) {
        // Returns early when every detail is a travel bill; otherwise the loop below goes over all
        // details, travel bills included.
        List<DynamicObject> notTravelBills = entryentities.stream().filter(dynamicObject -> !dynamicObject.getBoolean("travelbill"))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(notTravelBills)) {
            return;
        }

        for (int index : deleteIndex) {
            DynamicObject invoiceentry = invoiceentries.get(index);
            String invoiceno = invoiceentry.getString("invoiceno");
            for (DynamicObject entry : entryentities) {
                String invoicenum = entry.getString("invoicenum_tag");
                // A detail with an empty tag has its upload and match flags reset for each deleted
                // invoice, whether or not it ever referenced one.
                if (StringUtils.isEmpty(invoicenum)) {
                    entry.set("isuploadinvoicecloud", false);
                    entry.set("match", false);
                    continue;
                }
                // A substring test filters rows first, and then an exact element is removed from
                // the split list. For example, tag "A1,B2" minus "B2" leaves "A1" in both fields,
                // and tag "B2" minus "B2" clears both.
                if (!invoicenum.contains(invoiceno)) {
                    continue;
                }
                String[] invoiceNums = invoicenum.split(",");
                List<String> invoiceNumList = new ArrayList<>(Arrays.asList(invoiceNums));
                invoiceNumList.remove(invoiceno);
                if (CollectionUtils.isEmpty(invoiceNumList)) {
                    entry.set("invoicenum", "");
                    entry.set("invoicenum_tag", "");
                    continue;
                }
                entry.set("invoicenum", invoiceNumList.get(0));
                entry.set("invoicenum_tag", String.join(",", invoiceNumList));
            }
        }
    }

    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        IInvoiceService removeDuplicateInvoiceService = this.getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        IInvoiceService addInvoiceItemService = this.getPreHandleInvoiceServiceImpl(invoiceContext);
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, this.getView().getEntityId());
        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl)copyInvoiceVOToInvoiceEntryBOService).setInvoiceCurrencyId(this.getInvoiceCurrency());
        IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
        CreateInvoiceServiceI createInvoiceEntryServiceImpl = this.getCreateInvoiceService(invoiceContext);
        this.addProcessServices(removeDuplicateInvoiceService);
        this.addProcessServices(addInvoiceItemService);
        this.addProcessServices(copyInvoiceVOToInvoiceEntryBOService);
        this.addProcessServices(offsetAmountInvoiceService);
        this.addProcessServices(createInvoiceEntryServiceImpl);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject company = dataEntity.getDynamicObject("appliercompany");

        // Both flags stay 0 when no applicant company is set, which turns off the batch upload
        // flag and the invoice-cloud button choice below.
        int isbatchuploadimage = 0;
        int invoiceCloudUpload = 0;

        if (company != null) {
            isbatchuploadimage = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(company), BATCH_UPLOAD_IMAGE);
            invoiceCloudUpload = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(company), INVOICE_CLOUD_UPLOAD);
        }

        String server = dataEntity.getString("server");
        String operationtype = dataEntity.getString("operationtype");
        // 根据参数、业务类型与供应商标记是否可一键上传机票行程单
        if ("2".equals(operationtype) && ("CHAILVYIHAO".equalsIgnoreCase(server) || "ZHONGXING".equalsIgnoreCase(server)) && isbatchuploadimage == 1) {
            model.setValue("isbatchuploadimage", true);
        }

        // 畅旅云直联显示【一键上传发票业务单】或【上传发票与附件】按钮
        if ("CHAILVYIHAO".equalsIgnoreCase(server) && invoiceCloudUpload == 1) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"oneclickuploadinvoice"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"uploadinvoiceattachment"});
        } else if ("CHAILVYIHAO".equalsIgnoreCase(server) && invoiceCloudUpload == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"oneclickuploadinvoice"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"uploadinvoiceattachment"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"oneclickuploadinvoice"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"uploadinvoiceattachment"});
        }

        // Resets the changed flag so the setValue above does not mark a freshly loaded bill as
        // modified.
        this.getModel().setDataChanged(false);
        int invoiceEntryCount = this.getModel().getEntryRowCount("invoiceentry");
        AdvContainer invoiceAdvContainer = (AdvContainer)this.getControl("invoice_entry_container");
        // The invoice container starts collapsed when there are no invoice rows and expanded
        // otherwise.
        if (invoiceEntryCount < 1) {
            invoiceAdvContainer.setCollapse(true);
        } else {
            invoiceAdvContainer.setCollapse(false);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 新建单据时预先生成单据主键
        Long id = (Long)getModel().getValue("id");
        // Gives a new bill a nonzero primary key at creation, so steps that use it before saving,
        // such as the user key built in selectUploadImage, get a real id.
        if (id == null || id.equals(0L)) {
            id = ORM.create().genLongId(getModel().getDataEntityType());
            getModel().setValue("id", id);
        }
    }

    /**
     * Header field read as the cost company, the same field selectUploadImage reads when building
     * the user key.
     */
    @Override
    protected String getCostCompanyKey() {
        return "company";
    }


    /**
     * Empty key: this bill has no separate item entry for the base class to manage.
     */
    @Override
    protected String getItemEntryEntityKey() {
        return "";
    }

    /**
     * Gives the base class no item rows to process.
     */
    @Override
    protected Collection<DynamicObject> getAllItemEntryDOs() {
        return Collections.emptyList();
    }

    /**
     * No bill type is supplied to the base class's mapping service for this form.
     */
    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return null;
    }

    /**
     * No service is supplied for creating expense or trip items from invoices.
     */
    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return null;
    }

    /**
     * Left empty: deleting invoices adjusts details in beforeDeleteRow instead.
     */
    @Override
    public void adjuestItemEntryAfterInvoiceDel(Map<Long, AdjusetItemEntryBO> adjuestItemEntryBOs) {

    }

    /**
     * Left empty: no item rows are deleted through this hook.
     */
    @Override
    public void deleteItemWhenEntryIdIn(Set<Long> needDelItemEntryId) {

    }

    /**
     * Marks this plugin as the PC variant for the base class.
     */
    @Override
    public boolean isPc() {
        return true;
    }

    /**
     * Empty custom event name for the base class.
     */
    @Override
    public String getCustomeEventName() {
        return "";
    }

    /**
     * The key itemClick compares against to show the selected-invoice page.
     */
    @Override
    protected String getCloseCallBackKey() {
        return ONLY_IMPORT_INVOICE;
    }

    /**
     * The company used here comes from appliercompany, which is a different header field from the
     * cost company key "company".
     */
    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject("appliercompany");
    }

    /**
     * After invoice processing, re-applies the invoice container collapse state through the shared
     * util, alongside the row-count rule in afterBindData.
     */
    @Override
    protected void loadAfterProcessUpdateView() {
        InvoiceProcessUtil.updateInvoiceContainerCollapse(getExtView());
    }
}
