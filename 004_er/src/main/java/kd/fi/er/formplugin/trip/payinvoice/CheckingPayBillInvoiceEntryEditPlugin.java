/*
 * Handles two toolbar actions on the selected rows of a payment bill's detail grid. The first
 * action downloads invoice image files and attaches them to the bill's attachment panel. The
 * second sends the rows' invoices to an invoice cloud and marks them as uploaded. beforeItemClick
 * checks the selection and the cloud configuration, and opens a modal progress form for the
 * invoice action. itemClick runs the attachment action inline and runs the invoice action on a
 * pooled thread: getSelectedDatas, then siftData, then XhInvoiceFunction or AwsInvoiceFunction,
 * then callInvoiceCloudQueryApi, and finally updateEntryDatas and updateEntryInvoiceNos write the
 * results back to the model. Progress and outcome travel only through page-cache keys, and
 * annexnum is recounted whenever the attachment panel changes.
 */
package kd.fi.er.formplugin.trip.payinvoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripInvoiceUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.attachment.AttachmentData;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.AdjusetItemEntryBO;
import kd.fi.er.formplugin.invoicecloud.v2.tripbusi.ImportInvoiceForCheckingPayBillPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅付款申请单-付款单明细
 */
public class CheckingPayBillInvoiceEntryEditPlugin extends ImportInvoiceForCheckingPayBillPlugin implements IBillPlugin, RowClickEventListener, UploadListener {

    private final static Log logger = LogFactory.getLog(CheckingPayBillInvoiceEntryEditPlugin.class);

    /**
     * Item key of the toolbar button that copies invoice image files into the attachment panel;
     * beforeItemClick and itemClick both compare against it.
     */
    private static final String UPLOAD_INVOICE_ATTACHMENT = "uploadinvoiceattachment";

    /**
     * Item key of the toolbar button that uploads invoices to the cloud; it is the only key that
     * opens the progress form in beforeItemClick.
     */
    private static final String ONC_CLICK_UPLOAD_INVOICE = "oneclickuploadinvoice";

    @Override
    public void registerListener(EventObject e) {
        // The parent registers its listeners first; the two lines below add this form's own
        // toolbar and attachment hooks.
        super.registerListener(e);
        // Clicks on the advcontoolbarap toolbar reach beforeItemClick and then itemClick, which
        // branch on the two item keys above.
        addItemClickListeners("advcontoolbarap");
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
        // Registering this class as the upload listener makes afterUpload and afterRemove fire, so
        // annexnum follows every manual change to the panel.
        attachmentPanel.addUploadListener(this);
    }

    /**
     * 付款单明细工具栏按钮点击前校验
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // 获取操作项标识
        String itemKey = evt.getItemKey();

        // 获取视图，模型，控件实体
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        //  获取行数据
        EntryGrid entryGrid = view.getControl("entryentity");
        // Both checks below use the same grid selection; a null or empty array means no detail row
        // is selected.
        int[] rowIndexs = entryGrid.getSelectRows();
        // The attachment action only needs at least one selected row; it needs no cloud
        // configuration.
        if (StringUtils.equals(UPLOAD_INVOICE_ATTACHMENT, itemKey)) {
            //上传发票影像校验
            if (rowIndexs == null || rowIndexs.length == 0) {
                view.showErrorNotification(ResManager.loadKDString("请先选择结算单明细，再点击“一键上传发票影像附件”操作项。", "CheckingPayBillEditPlugin_1", "fi-er-formplugin"));
                evt.setCancel(Boolean.TRUE);
                return;
            }
        } else if (StringUtils.equals(ONC_CLICK_UPLOAD_INVOICE, itemKey)) {
            //一键上传发票校验
            // 配置校验
            DynamicObject costCompanyDO = getCostCompanyDO();
            // The invoice cloud configuration is looked up by the primary key of the cost company
            // object; a null result means the cloud is not enabled for that organisation.
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompanyDO));
            // The configuration is checked before the selection, so a missing configuration is
            // reported even when no rows are selected.
            if (config == null) {
                view.showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。", "CheckingPayBillEditPlugin_7", "fi-er-formplugin"));
                evt.setCancel(Boolean.TRUE);
                return;
            }
            if (rowIndexs == null || rowIndexs.length == 0) {
                view.showErrorNotification(ResManager.loadKDString("请先选择结算单明细，再点击“一键上传发票”操作项。", "CheckingPayBillEditPlugin_2", "fi-er-formplugin"));
                evt.setCancel(Boolean.TRUE);
                return;
            }
            // Selected grid indexes are mapped to their entry objects so the upload flag on each
            // row can be read.
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            List<DynamicObject> validateList = Lists.newArrayListWithExpectedSize(16);
            for (int rowIndex : rowIndexs) {
                DynamicObject dynamicObject = entryEntity.get(rowIndex);
                validateList.add(dynamicObject);
            }
            // 对于没有上传发票的简单校验下
            List<DynamicObject> resultList = validateList.stream().filter(dynamicObject -> !dynamicObject.getBoolean("isuploadinvoicecloud"))
                    .collect(Collectors.toList());
            // The click is cancelled only when every selected row already has isuploadinvoicecloud
            // set; for example, with 3 rows selected and 1 still not uploaded, the action goes
            // ahead.
            if (CollectionUtils.isEmpty(resultList)) {
                view.showErrorNotification(ResManager.loadKDString("所选数据均已上传发票云，请选择未上传发票的结算单明细（“是否上传发票云”为“否”）。", "CheckingPayBillEditPlugin_3", "fi-er-formplugin"));
                evt.setCancel(Boolean.TRUE);
            }
        }
        // 打开进度条弹框展示进度
        if (!evt.isCancel() && StringUtils.equalsAny(itemKey, ONC_CLICK_UPLOAD_INVOICE)) {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("formId", "er_progressbar");
            paramMap.put("showType", ShowType.Modal);
            // The modal progress form is opened with needCallBack set, so the platform reports
            // back to this plugin when the form closes.
            paramMap.put("needCallBack", Boolean.TRUE);
            ShowPageUtils.showWebForm(paramMap, this);
        }
    }

    /**
     * 工具栏操作项点击事件:
     * 一键上传发票附件
     * 一键上传发票
     *
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

        final String itemKey = evt.getItemKey();
        // 获取当前视图
        IFormView view = this.getView();
        // The page cache is captured here and shared with the pooled thread below, which reports
        // its results only through this cache.
        IPageCache pageCache = this.getPageCache();
        if (StringUtils.equals(UPLOAD_INVOICE_ATTACHMENT, itemKey)) {
            try {
                // The type key records which action ran last: "attach" here and "invoice" in the
                // threaded branch.
                pageCache.put("type", "attach");

                // The count is the number of new attachments uploaded: 0 means nothing was found
                // or everything was already attached, and a positive value means files were added.
                final int count = uploadImageInfoToAttr();
                if (count == 0) {
                    view.showTipNotification(ResManager.loadKDString("暂无相应发票影像文件，请重试或手动上传附件。", "CheckingPayBillEditPlugin_9", "fi-er-formplugin"));
                } else if (count > 0) {
                    view.showSuccessNotification(ResManager.loadKDString("一键上传发票影像附件成功。", "CheckingPayBillEditPlugin_8", "fi-er-formplugin"));
                    AttachmentPanel filePanel = (AttachmentPanel) view.getControl("attachmentpanel");
                    // After the upload, annexnum is reset to the panel's full attachment count,
                    // including attachments that were already there.
                    this.getModel().setValue("annexnum", filePanel.getAttachmentData().size());
                    view.updateView();
                }
            } catch (Exception e) {
                // This catch also receives the RuntimeException that finalUploadImage wraps around
                // download or storage failures; the message shows the request traceId so the log
                // entry can be found.
                logger.error("一键上传发票附件失败:", e);
                String msg = ResManager.loadKDString(String.format("一键上传失败,请查询日志,traceId:%1$s", RequestContext.get().getTraceId()), "CheckingBillEdit_7", "fi-er-formplugin");
                view.showErrorNotification(msg);
            }
        } else {

            // The invoice action runs on a pool thread so the click handler returns at once while
            // the modal progress form is open; from here on, results reach the UI only through the
            // page cache.
            ThreadPools.executeOnce("ONC_CLICK_UPLOAD_INVOICE", new Runnable() {
                @Override
                public void run() {
                    // The else branch is taken for any item key other than the attachment key, but
                    // work is done only for the invoice upload key.
                    if (StringUtils.equals(ONC_CLICK_UPLOAD_INVOICE, itemKey)) {
                        try {
                            logger.info("当前线程的traceId  {}", RequestContext.get().getTraceId());
                            pageCache.put("type", "invoice");
                            // This flag chooses between the two cloud flows below; the other
                            // selected rows and the result maps are the same for both.
                            boolean enableXhInvoiceCloud = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();

                            // 缓存更新数据
                            // Map<index,data>
                            Map<Integer, DynamicObject> indexAndData = Maps.newHashMapWithExpectedSize(16);
                            // 获取到当前选择缓存的数据
                            List<DynamicObject> waitSiftData = getSelectedDatas(indexAndData);
                            // siftData groups the rows under identifySuccess, identifyFail and
                            // identifyFail_checking; a key is present only when its group is
                            // non-empty.
                            Map<String, Set<DynamicObject>> resultMap = siftData(waitSiftData);
                            //执行调用开票云下载接口
                            Map<String, Set<DynamicObject>> waitUpdateEntryMap = Maps.newHashMapWithExpectedSize(16);
                            Map<String, Integer> resultCountMap;
                            if (enableXhInvoiceCloud) {
                                //星瀚开票云
                                resultCountMap = XhInvoiceFunction(resultMap, waitUpdateEntryMap);
                            } else {
                                //AWS开票云
                                resultCountMap = AwsInvoiceFunction(resultMap, waitUpdateEntryMap);
                            }
                            // 请求开票云完毕之后，更新数据（1.云上传成功标识（月度出差申请单+申请单）

                            updateEntryDatas(waitUpdateEntryMap, indexAndData);
                            updateEntryInvoiceNos(indexAndData);
                            // The total is the row count over every sifted group. For example,
                            // with groups of 2, 3 and 1 rows and 4 successes, the message reads 4
                            // succeeded and 2 failed.
                            int size = getTotal(resultMap);
                            String errorMsg = ResManager.loadKDString(String.format("一键上传发票成功%1$s条，失败%2$s条；请到【机票/火车结算单】列表页筛选出未识别成功的发票进行手动识别（通过“是否发票识别成功”字段进行筛选）后再次一键上传发票，或手动导入发票。", resultCountMap.get("success"), size - resultCountMap.get("success")), "CheckingPayBillEditPlugin_4", "fi-er-formplugin");
                            // Only when every sifted row succeeded is the short message stored
                            // under "success"; otherwise the detailed count message goes under
                            // "remind".
                            if (size == resultCountMap.get("success")) {
                                errorMsg = ResManager.loadKDString("一键上传发票成功", "CheckingPayBillEditPlugin_5", "fi-er-formplugin");
                                pageCache.put("success", errorMsg);
                            } else
                                pageCache.put("remind", errorMsg);


                        } catch (Exception e) {
                            logger.error("一键上传发票失败:", e);
                            String msg = ResManager.loadKDString(String.format("一键上传失败,请查询日志,traceId:%1$s", RequestContext.get().getTraceId()), "CheckingBillEdit_7", "fi-er-formplugin");
                            // On any exception the traceId message is stored under "error" instead
                            // of a count message.
                            pageCache.put("error", msg);
                        } finally {
                            // task_percent is set to 100 in every outcome, so progress reaches its
                            // end even after an error.
                            pageCache.put("task_percent", "100");
                            view.getActionResult();
                        }
                    }
                }
            });
        }
    }

    /**
     * Adds the sizes of all groups. An empty map gives 0, so with no sifted rows and 0 successes,
     * itemClick takes the all-succeeded branch.
     */
    private int getTotal(Map<String, Set<DynamicObject>> resultMap) {
        int count = 0;
        for (Set<DynamicObject> value : resultMap.values()) {
            count = Integer.sum(count, value.size());
        }
        logger.info("当前识别总数:{}", count);
        return count;
    }

    /**
     * AWS开票云的处理
     */
    private Map<String, Integer> AwsInvoiceFunction(Map<String, Set<DynamicObject>> resultMap, final Map<String, Set<DynamicObject>> waitUpdateEntryMap) throws Exception {
        // The counters start at zero. totalIdentifySuccess collects the rows that dealResult
        // reports as successful.
        int totalSuccessCount = 0;
        int totalFailCount = 0;
        int totalCount = 0;
        // 全部识别成功的数据
        Set<DynamicObject> totalIdentifySuccess = Sets.newHashSetWithExpectedSize(16);
        // 等待调用开票云API的数据
        Set<DynamicObject> waitCallInvoiceCloudApiData = Sets.newHashSetWithExpectedSize(16);
        // 等待调用开票云API的月度出差申请单的数据
        Set<DynamicObject> waitCallInvoiceCloudApiByCheckingData = Sets.newHashSetWithExpectedSize(16);
        // 获取到所有待处理的数据
        Set<Map.Entry<String, Set<DynamicObject>>> entries = resultMap.entrySet();
        // 当前结算单流水号集合
        Set<String> serialNos = Sets.newHashSetWithExpectedSize(16);
        // Checking-bill rows (identifyFail_checking) are separated from all other rows. In this
        // flow, already-identified rows and failed rows are both sent to the cloud again.
        for (Map.Entry<String, Set<DynamicObject>> entry : entries) {
            String key = entry.getKey();
            if ("identifyFail_checking".equalsIgnoreCase(key)) {
                waitCallInvoiceCloudApiByCheckingData.addAll(entry.getValue());
            } else {
                waitCallInvoiceCloudApiData.addAll(entry.getValue());
            }
        }
        // 处理请求数据
        // 1.机票/火车本单的明细数据
        serialNos.addAll(dealAwsInvoiceCloud(waitUpdateEntryMap, totalIdentifySuccess, waitCallInvoiceCloudApiData));
        // 2.出差月度申请表单数据
        serialNos.addAll(dealAwsInvoiceCloud(waitUpdateEntryMap, waitCallInvoiceCloudApiByCheckingData, Boolean.FALSE));
        // 月度出差申请单请求成功的数据计入成功数量
        if (waitUpdateEntryMap.containsKey("monthbill")) {
            // Successful checking-bill rows are added to the success count.
            Set<DynamicObject> monthbill = waitUpdateEntryMap.get("monthbill");
            if (CollectionUtils.isNotEmpty(monthbill)) {
                totalSuccessCount = Integer.sum(monthbill.size(), totalSuccessCount);
            }
        }
        totalCount = entries.size();
        // 处理数据集合
        int successSize = totalIdentifySuccess.size();
        // The count now also includes travel rows that succeeded in the cloud call.
        totalSuccessCount = Integer.sum(totalSuccessCount, successSize);
        totalFailCount = Integer.sum(totalFailCount, Math.abs(totalCount - totalSuccessCount));

        logger.info("AWS总数量:{}", totalCount);
        logger.info("AWS成功数量:{}", totalSuccessCount);
        logger.info("AWS失败数量:{}", totalFailCount);
        // 请求查验接口
        callInvoiceCloudQueryApi(serialNos, Boolean.FALSE);
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(2);
        countMap.put("success", totalSuccessCount);
        countMap.put("fail", totalFailCount);
        return countMap;
    }


    /**
     * This overload does work only when flag is false; with true it returns an empty set and
     * changes nothing.
     */
    private Set<String> dealAwsInvoiceCloud(final Map<String, Set<DynamicObject>> waitUpdateEntryMap, final Set<DynamicObject> waitCallInvoiceCloudApiByCheckingData, Boolean flag) {
        if (!flag) {
            // In callInvoiceCloudApi, xhEnable false selects the userKey-based branch, which does
            // not use setProp.
            ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> resultTuple = callInvoiceCloudApi(waitCallInvoiceCloudApiByCheckingData, Boolean.TRUE, Boolean.FALSE);
            Set<DynamicObject> successDatas = resultTuple.item2;
            // 发票请求成功,更新月度申请单上传发票成功标识
            waitUpdateEntryMap.put("monthbill", Sets.newHashSet(successDatas));
            // Only the collected serial numbers are returned; the success rows are passed back
            // through waitUpdateEntryMap.
            return resultTuple.item1;
        } else
            return new HashSet<>();
    }

    private Set<String> dealAwsInvoiceCloud(final Map<String, Set<DynamicObject>> waitUpdateEntryMap, final Set<DynamicObject> totalIdentifySuccess, final Set<DynamicObject> identifyData) {
        // In callInvoiceCloudApi, the third argument (false) selects the userKey-based branch.
        ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> resultTuple = callInvoiceCloudApi(identifyData, Boolean.TRUE, Boolean.FALSE);
        // dealResult saves both the successful and the failed rows, and merges successes into
        // checkingbill and totalIdentifySuccess.
        dealResult(waitUpdateEntryMap, totalIdentifySuccess, resultTuple);
        return resultTuple.item1;
    }


    /**
     * 星瀚开票云相关的处理流程
     *
     * @param resultMap          识别完毕之后的数据集合
     * @param waitUpdateEntryMap 需要更新的表单及其数据
     */
    private Map<String, Integer> XhInvoiceFunction(Map<String, Set<DynamicObject>> resultMap, final Map<String, Set<DynamicObject>> waitUpdateEntryMap) throws Exception {
        // 成功数量
        int totalSuccessCount = 0;
        // 失败数量
        int totalFailCount = 0;
        // 全部识别成功的数据
        Set<DynamicObject> totalIdentifySuccess = Sets.newHashSetWithExpectedSize(16);
        // 发票流水号
        Set<String> serialNos = Sets.newHashSetWithExpectedSize(16);

        // Rows already marked as identified count as successes without a cloud call.
        if (resultMap.containsKey("identifySuccess")) {
            Set<DynamicObject> identifySuccess = resultMap.get("identifySuccess");
            logger.info("identifySuccess size{}", identifySuccess.size());
            // Their serial numbers still go to the query step below.
            totalSuccessCount = Integer.sum(totalSuccessCount, identifySuccess.size());
            // A copy of the identifySuccess set is stored under "checkingbill", so rows that
            // dealResult adds later do not change resultMap.
            waitUpdateEntryMap.put("checkingbill", Sets.newHashSet(identifySuccess));
            // 机票火车结算单的流水号用于后续查验接口的调用
            serialNos.addAll(identifySuccess.stream().
                    filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("serialno")))
                    .map(dynamicObject -> dynamicObject.getString("serialno")).collect(Collectors.toSet())
            );
            // These rows are also added to totalIdentifySuccess, the set that dealResult extends.
            totalIdentifySuccess.addAll(identifySuccess);
        }

        // Rows that failed identification are sent through the service call with setProp true, and
        // the results are saved through dealResult.
        if (resultMap.containsKey("identifyFail")) {
            Set<DynamicObject> identifyFail = resultMap.get("identifyFail");
            logger.info("identifyFail size{}", identifyFail.size());
            ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> resultTuple = callInvoiceCloudApi(identifyFail, Boolean.TRUE, Boolean.TRUE);
            // item2 holds the successful rows and item3 the failed ones.
            int successCount = resultTuple.item2.size();
            totalSuccessCount = Integer.sum(totalSuccessCount, successCount);
            totalFailCount = Integer.sum(totalFailCount, resultTuple.item3.size());
            // dealResult adds these successes to the checkingbill copy stored above, or creates
            // the entry if there was no identified group.
            dealResult(waitUpdateEntryMap, totalIdentifySuccess, resultTuple);
            serialNos.addAll(resultTuple.item1);
        }
        // Checking-bill rows are sent with setProp false, and they are not saved through
        // dealResult.
        if (resultMap.containsKey("identifyFail_checking")) {
            Set<DynamicObject> identifyFail = resultMap.get("identifyFail_checking");
            logger.info("identifyFail_checking size{}", identifyFail.size());
            ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> resultTuple = callInvoiceCloudApi(identifyFail, Boolean.FALSE, Boolean.TRUE);
            Set<DynamicObject> successDatas = resultTuple.item2;

            // 发票请求成功,更新月度申请单上传发票成功标识
            waitUpdateEntryMap.put("monthbill", successDatas);
            totalSuccessCount = Integer.sum(totalSuccessCount, successDatas.size());
            totalFailCount = Integer.sum(totalFailCount, resultTuple.item3.size());
            serialNos.addAll(resultTuple.item1);
        }
        // 请求查验接口
        callInvoiceCloudQueryApi(serialNos, Boolean.TRUE);

        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(2);
        countMap.put("success", totalSuccessCount);
        countMap.put("fail", totalFailCount);
        return countMap;
    }


    /**
     * 处理统计结果 -- 成功和失败的数据
     */
    private void dealResult(final Map<String, Set<DynamicObject>> waitUpdateEntryMap, final Set<DynamicObject> totalIdentifySuccess, final ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> resultTuple) {
        // Reads the fail set (item3) and the success set (item2) from the tuple built by
        // callInvoiceCloudApi.
        Set<DynamicObject> failDatas = resultTuple.item3;
        Set<DynamicObject> successDatas = resultTuple.item2;
        // Successes join any existing non-empty checkingbill set; if that set is absent or empty,
        // successDatas itself becomes the stored set.
        if (waitUpdateEntryMap.containsKey("checkingbill")) {
            Set<DynamicObject> checkingbill = waitUpdateEntryMap.get("checkingbill");
            if (CollectionUtils.isNotEmpty(checkingbill)) {
                checkingbill.addAll(successDatas);
                waitUpdateEntryMap.put("checkingbill", checkingbill);
            } else {
                waitUpdateEntryMap.put("checkingbill", successDatas);
            }
        } else {
            waitUpdateEntryMap.put("checkingbill", successDatas);
        }
        totalIdentifySuccess.addAll(successDatas);
        // 需要更新的数据
        Set<DynamicObject> updateDatas = Sets.newHashSetWithExpectedSize(16);
        // Successful and failed rows are saved together in one call and then passed to
        // TripInvoiceUtils.setOrderBill.
        updateDatas.addAll(successDatas);
        updateDatas.addAll(failDatas);
        SaveServiceHelper.save(updateDatas.toArray(new DynamicObject[updateDatas.size()]));
        TripInvoiceUtils.setOrderBill(updateDatas);
    }

    /**
     * 请求完毕之后更新发票号码
     */
    private void updateEntryInvoiceNos(Map<Integer, DynamicObject> indexAndData) {
        // Fills invoicenum and invoicenum_tag from the bill's invoiceentry numbers, first on
        // travel rows and then on the selected non-travel rows.
        IDataModel model = this.getModel();


        // 获取机票火车结算单元数据上发票号码
        DynamicObjectCollection invoiceentry = model.getEntryEntity("invoiceentry");
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        // Without any invoice rows, or without any detail rows, there is nothing to match.
        if (CollectionUtils.isEmpty(invoiceentry) || CollectionUtils.isEmpty(entryentity)) {
            return;
        }
        // -- 1> 需要回写的出行人
        // travelbill 为true的需要进行提前填充发票号码
        Set<DynamicObject> travelbill = entryentity.stream().filter(dynamicObject -> dynamicObject.getBoolean("travelbill")).collect(Collectors.toSet());
        // -- 2> 待匹配的发票号码集合
        Set<String> invoiceNos = invoiceentry.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("invoiceno"))).map(dynamicObject -> dynamicObject.getString("invoiceno")).collect(Collectors.toSet());
        // 处理机票数据
        Iterator<DynamicObject> iterator = travelbill.iterator();
        // A travel row whose ticketnum is in the pool takes that number, and the number leaves the
        // pool. For example, with pool {A,B} and two rows both ticketed A, only the first row gets
        // A. These values are set on the objects only, not through model.setValue.
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            String ticketnum = dynamicObject.getString("ticketnum");
            if (!invoiceNos.contains(ticketnum)) {
                continue;
            }
            // 将当前的分录填充发票号码
            dynamicObject.set("invoicenum", ticketnum);
            dynamicObject.set("invoicenum_tag", ticketnum);
            invoiceNos.remove(ticketnum);
        }


        // Numbers left in the pool are looked up on er_checkingbill records whose invoice entries
        // hold them.
        DynamicObject[] load = BusinessDataServiceHelper.load("er_checkingbill", "id,billno,invoiceentry.invoiceno", new QFilter[]{new QFilter("invoiceentry.invoiceno", "in", invoiceNos)});
        if (load == null || load.length == 0) {
            return;
        }
        // Maps each loaded bill number to its own set of non-empty invoice numbers.
        Map<String, Set<String>> invoiceNoMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : load) {
            String billno = dynamicObject.getString("billno");
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("invoiceentry");

            if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
                Set<String> invoiceNoSet = dynamicObjectCollection.stream().filter(object -> StringUtils.isNotEmpty(object.getString("invoiceno"))).map(object -> object.getString("invoiceno")).collect(Collectors.toSet());
                if (!CollectionUtils.isEmpty(invoiceNoSet)) {
                    invoiceNoMap.put(billno, invoiceNoSet);
                }
            }
        }
        // 遍历之前选中的分录
        Set<Map.Entry<Integer, DynamicObject>> entries = indexAndData.entrySet();
        // Only the selected rows are visited here; travel rows were handled above.
        for (Map.Entry<Integer, DynamicObject> entry : entries) {
            DynamicObject dynamicObject = entry.getValue();
            if (dynamicObject.getBoolean("travelbill")) {
                continue;
            }
            // 非出行人
            String checkingBillno = dynamicObject.getString("checkingbillno");
            if (!invoiceNoMap.containsKey(checkingBillno)) {
                continue;
            }
            Set<String> entryInvoiceNos = invoiceNoMap.get(checkingBillno);
            if (CollectionUtils.isEmpty(entryInvoiceNos)) {
                continue;
            }
            // 获取交集
            entryInvoiceNos.retainAll(invoiceNos);
            // 填充到当前单据
            dynamicObject.set("invoicenum", entryInvoiceNos.stream().findFirst().get());
            dynamicObject.set("invoicenum_tag", String.join(",", entryInvoiceNos));
            // The same values are also set through the model at the row index, so the grid shows
            // them.
            model.setValue("invoicenum", entryInvoiceNos.stream().findFirst().get(), entry.getKey().intValue());
            model.setValue("invoicenum_tag", String.join(",", entryInvoiceNos), entry.getKey().intValue());

        }


    }


    /**
     * 请求完毕之后更新数据
     *
     * @param waitUpdateEntryMap 需要更新的表单即数据
     * @param waitSiftData       当前缓存的数据
     */
    private void updateEntryDatas(Map<String, Set<DynamicObject>> waitUpdateEntryMap, Map<Integer, DynamicObject> waitSiftData) {
        // Sets isuploadinvoicecloud on selected rows whose source records succeeded in the cloud
        // call; getSelectedDatas skips those rows next time.
        IDataModel model = this.getModel();
        // 出差月度申请表单数据
        Set<DynamicObject> monthbill = waitUpdateEntryMap.get("monthbill");
        Set<DynamicObject> checkingbill = waitUpdateEntryMap.get("checkingbill");

        if (CollectionUtils.isNotEmpty(monthbill)) {
            // 找出月度申请单数据与当前缓存之间的交集，将分录更新为“已上传”

            Set<String> monthBillNums = monthbill.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("billnum"))).map(dynamicObject -> dynamicObject.getString("billnum")).collect(Collectors.toSet());
            Set<Map.Entry<Integer, DynamicObject>> entries = waitSiftData.entrySet();
            for (Map.Entry<Integer, DynamicObject> entry : entries) {
                Integer rowIndex = entry.getKey();
                DynamicObject waitSiftDatum = entry.getValue();
                String checkingBillNo = waitSiftDatum.getString("checkingbillno");
                if (!monthBillNums.contains(checkingBillNo))
                    continue;
                // Travel rows are skipped here; they are matched against checkingbill below.
                if (waitSiftDatum.getBoolean("travelbill")) {
                    continue;
                }
                // The flag is set on the object and also through the model at the row index.
                waitSiftDatum.set("isuploadinvoicecloud", 1);
                model.setValue("isuploadinvoicecloud", 1, rowIndex.intValue());
            }
        }
        if (CollectionUtils.isNotEmpty(checkingbill)) {

            // Successful travel-bill records are matched by their ordernum.
            Set<String> checkingBillNums = checkingbill.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("ordernum"))).map(dynamicObject -> dynamicObject.getString("ordernum")).collect(Collectors.toSet());
            Set<Map.Entry<Integer, DynamicObject>> entries = waitSiftData.entrySet();
            for (Map.Entry<Integer, DynamicObject> entry : entries) {
                Integer rowIndex = entry.getKey();
                DynamicObject waitSiftDatum = entry.getValue();
                // Each row's checkingbillnum is compared with that ordernum; only rows whose
                // travelbill flag is set are updated.
                String checkingBillNo = waitSiftDatum.getString("checkingbillnum");
                if (!checkingBillNums.contains(checkingBillNo))
                    continue;
                if (!waitSiftDatum.getBoolean("travelbill")) {
                    continue;
                }
                waitSiftDatum.set("isuploadinvoicecloud", 1);
                model.setValue("isuploadinvoicecloud", 1, rowIndex.intValue());

            }
        }

    }

    /**
     * @param identifyData  待调用开票云的数据
     * @param setProp       是否需要将参数匹配到单据属性上
     * @param xhEnable      是否使用星瀚调用
     */
    private ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> callInvoiceCloudApi(Set<DynamicObject> identifyData, boolean setProp, boolean xhEnable) {
        // Returns a tuple: item1 is the serial numbers collected, item2 the successful rows, and
        // item3 the failed rows. Every input row ends up in exactly one of item2 and item3.
        Set<DynamicObject> successDatas = Sets.newHashSetWithExpectedSize(16);
        Set<DynamicObject> failDatas = Sets.newHashSetWithExpectedSize(16);
        // 流水号
        Set<String> serialNos = Sets.newHashSetWithExpectedSize(16);
        Iterator<DynamicObject> iterator = identifyData.iterator();
        IPageCache pageCache = getPageCache();
        int size = identifyData.size();
        int index = 0;
        // In this branch each row goes to TripInvoiceUtils.checkingInvoiceIdentify with the
        // service instance and setProp, and the row's serial numbers are added to the set.
        if (xhEnable) {
            InvoiceService instanceService = InvoiceService.getInstanceService();
            while (iterator.hasNext()) {
                DynamicObject dynamicObject = iterator.next();
                // setProp 是否需要将参数赋值到 属性中
                if (TripInvoiceUtils.checkingInvoiceIdentify(dynamicObject, instanceService, setProp, serialNos)) {
                    successDatas.add(dynamicObject);
                } else {
                    failDatas.add(dynamicObject);
                }
                index++;
                // Progress is written on rows 1, 4, 7 and so on, as the percentage of rows
                // finished before the current one, with the fraction removed. For example, with 10
                // rows: index 1 gives "0", 4 gives "30", 7 gives "60" and 10 gives "90".
                if (index % 3 == 1) {
                    pageCache.put("task_percent", String.valueOf(((float) index - 1) / size * 100).replaceAll("\\.[0-9]*", ""));
                }
            }
        } else {
            // In this branch one userKey is built from the company primary key,
            // "er_checkingpaybill" plus the bill's primary key, and the bill number, and that key
            // is used for every row.
            IDataModel model = this.getModel();
            DynamicObject dataEntity = model.getDataEntity();
            Object pkValue = dataEntity.getPkValue();
            String billNo = dataEntity.getString("billno");
            Long costCompany = ErCommonUtils.getPk(dataEntity.getDynamicObject("company"));
            String bxdKey = "er_checkingpaybill" + pkValue;
            String userKey = "";
            // If fetching the key fails, the error is logged and the loop still runs with userKey
            // unchanged.
            try {
                userKey = APIHelper.getCommonUserKey(costCompany, bxdKey, billNo);
            } catch (InvoiceCloudException e) {
                logger.error("aws invoicecloud 获取userkey error", e);
            }
            while (iterator.hasNext()) {
                DynamicObject dynamicObject = iterator.next();
                // The setProp parameter is not passed in this branch; success depends only on
                // checkInvoiceIdentifyByAws.
                if (TripInvoiceUtils.checkInvoiceIdentifyByAws(dynamicObject, userKey, serialNos)) {
                    successDatas.add(dynamicObject);
                } else
                    failDatas.add(dynamicObject);
                index++;
                if (index % 3 == 1) {
                    pageCache.put("task_percent", String.valueOf(((float) index - 1) / size * 100).replaceAll("\\.[0-9]*", ""));
                }
            }
        }
        return new ThreeTuple<>(serialNos, successDatas, failDatas);
    }

    /**
     * 发起查验请求
     *
     * @param serialNos 当前流水号集合
     * @param xhEnable  是否使用星瀚调用
     */
    private void callInvoiceCloudQueryApi(Set<String> serialNos, boolean xhEnable) throws Exception {
        // An empty serial-number set, or an empty query result, ends the method without calling
        // executeProcess.
        if (CollectionUtils.isEmpty(serialNos)) {
            return;
        }
        // The set is copied to a list because both query routes take a list.
        List<InvoiceVO> invoiceVOs = getInvoiceVOS(xhEnable, new ArrayList<>(serialNos));

        if (CollectionUtils.isEmpty(invoiceVOs)) {
            return;
        }
        // executeProcess is inherited and receives the invoice objects found for the serial
        // numbers.
        executeProcess(invoiceVOs);
    }

    private List<InvoiceVO> getInvoiceVOS(boolean xhEnable, List<String> serialNosStr) throws Exception {
        List<InvoiceVO> invoiceVOs;

        // Both routes use the cost company object from the parent class.
        DynamicObject costCompanyDO = getCostCompanyDO();
        if (xhEnable) {
            // This route passes the plugin itself to the service along with the serial numbers.
            invoiceVOs = InvoiceService.getInstanceService().queryInvoicesBySerialNos(this, serialNosStr, costCompanyDO);
        } else {
            // This route sends the serial numbers as one comma-joined string, together with the
            // cloud bill key taken from the extended view's data entity.
            QueryInvoiceDetailBO queryInvoiceDetailBO = QueryInvoiceDetailBO.buildQueryInvoiceDetailBO(costCompanyDO, String.join(",", serialNosStr));
            queryInvoiceDetailBO.setBxdKey(APIHelper.getBillNoCachedInCloud(this.getExtView().getModel().getDataEntity()));
            queryInvoiceDetailBO.setView(this.getView());
            invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);
        }
        return invoiceVOs;
    }


    /**
     * @return int 发票附件数量（上传成功的数量）
     * @Description 上传影像到附件中
     */
    private int uploadImageInfoToAttr() {

        // Collects invoice download links for the selected rows and passes them to
        // finalUploadImage; beforeItemClick has already ensured that the selection is not empty.
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        //  获取行数据
        EntryGrid entryGrid = view.getControl("entryentity");
        int[] rowIndexs = entryGrid.getSelectRows();
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");

        List<DynamicObject> travelBillList = Lists.newArrayListWithCapacity(16);
        List<DynamicObject> notTravelBillList = Lists.newArrayListWithExpectedSize(16);
        // Rows are split by the travelbill flag.
        for (int rowIndex : rowIndexs) {
            DynamicObject dynamicObject = entryentity.get(rowIndex);
            final String operationType = dynamicObject.getString("entry_operationtype");
            final boolean travelbill = dynamicObject.getBoolean("travelbill");
            if (travelbill) {
                travelBillList.add(dynamicObject);
            } else
                notTravelBillList.add(dynamicObject);
        }
        // 机票结算单单据号
        Set<String> planeBillNos = travelBillList.stream().filter(dynamicObject -> StringUtils.equals(dynamicObject.getString("entry_operationtype"), "2")).map(dynamicObject -> dynamicObject.getString("checkingbillnum")).collect(Collectors.toSet());
        // 火车结算单单据号
        Set<String> trainBillNos = travelBillList.stream().filter(dynamicObject -> StringUtils.equals(dynamicObject.getString("entry_operationtype"), "4")).map(dynamicObject -> dynamicObject.getString("checkingbillnum")).collect(Collectors.toSet());
        // 费用结算单单据号
        Set<String> checkingBillNos = notTravelBillList.stream().map(dynamicObject -> dynamicObject.getString("checkingbillno")).collect(Collectors.toSet());

        DynamicObjectCollection planeDynamicObjectCollection = this.getBillDatas("er_planecheckingbill", planeBillNos);
        DynamicObjectCollection trainDynamicObjectCollection = this.getBillDatas("er_traincheckingbill", trainBillNos);
        // Invoice entries of checking bills are read except those flagged flightitineraryandtrain.
        // Aliases give these rows the same field names as the getBillDatas rows, because
        // finalUploadImage reads "id" and "downloadlink".
        DynamicObjectCollection checkingBillDynamicObjectCollection = QueryServiceHelper.query("er_checkingbill", "invoiceentry.id id,billnum ordernum,invoiceentry.downloadurl downloadlink,invoiceentry.innerdownloadurl kddownloadlink", new QFilter[]{new QFilter("billnum", "in", checkingBillNos), new QFilter("invoiceentry.flightitineraryandtrain", "!=", '1'),});
        DynamicObjectCollection allDatas = new DynamicObjectCollection();
        allDatas.addAll(planeDynamicObjectCollection);
        allDatas.addAll(trainDynamicObjectCollection);
        allDatas.addAll(checkingBillDynamicObjectCollection);

        // If no link rows are found across all three sources, the method returns 0.
        if (CollectionUtils.isEmpty(allDatas)) {
            return 0;
        }
        // 进行处理
        return finalUploadImage(allDatas, view, model);
    }


    /**
     * 真正上传图片附件
     *
     * @param allDatas 发票集合
     * @param view     当前操作控件
     * @param model    当前操作单据实体
     * @return 当前发票占且上传成功的个数
     */
    private int finalUploadImage(DynamicObjectCollection allDatas, IFormView view, IDataModel model) {
        // Returns the number of files newly attached; rows already attached and rows with no
        // downloadable stream are skipped silently.
        if (CollectionUtils.isEmpty(allDatas)) {
            return 0;
        }
        AttachmentPanel filePanel = (AttachmentPanel) view.getControl("attachmentpanel");
        if (filePanel == null) {
            return 0;
        }

        Object pkValue = model.getDataEntity().getPkValue();

        // The panel's attachment maps are converted to AttachmentData through fastjson so their
        // uid values can be read.
        List<Map<String, Object>> attachmentData = (List) filePanel.getAttachmentData();
        List<AttachmentData> attachmentDataList = JSON.parseArray(JSONArray.toJSONString(attachmentData), AttachmentData.class);
        // Existing attachments are keyed by uid, and new uploads use the record id plus suffix as
        // uid, so a rerun does not upload the same invoice twice.
        Set<String> existsNames = attachmentDataList.stream().map(AttachmentData::getUid).collect(Collectors.toSet());//已经存在的附件名称
        List<Map<String, Object>> newAttachmentDatas = Lists.newArrayListWithExpectedSize(16);//待传入附件集合
        try {
            // Downloads are stored first in the platform's temporary file cache, then moved to the
            // file service.
            TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
            int total = allDatas.size();
            for (DynamicObject dynamicObject : allDatas) {
                String downLoadLink = dynamicObject.getString("downloadlink");
                AttachmentData attachmentDataForUpload = new AttachmentData();
                attachmentDataForUpload.setBillPkId(String.valueOf(pkValue));
                // The attachment name starts as the record id; the file suffix is added below.
                String attachmentName = dynamicObject.get("id").toString();
                if (existsNames.contains(attachmentName) || existsNames.contains(attachmentName + "." + TripInvoiceUtils.getSuffix(downLoadLink))) {
                    continue;
                }
                // A null result map, or a missing "in" stream, skips the row without counting it
                // as a failure.
                Map<String, Object> data = HttpServiceHelper.doGetInputStream(downLoadLink);
                if (data == null) {
                    continue;
                }
                InputStream inputStream = (InputStream) data.get("in");

                if (inputStream == null) {
                    continue;
                }
                String suffix = TripInvoiceUtils.getSuffix(downLoadLink);
                logger.info("影像后缀{}", suffix);
                // The suffix is taken from the download link and appended once, so the name
                // matches the id-plus-suffix form checked above.
                if (!attachmentName.endsWith("." + suffix)) {
                    attachmentName = attachmentName + "." + suffix;
                }
                //设置附件属性
                attachmentDataForUpload.setType(suffix);
                attachmentDataForUpload.setName(attachmentName);
                // The stream is read fully into memory so that its byte length can be recorded as
                // the size and the bytes reused for the temporary file.
                byte[] bytes = ByteStreams.toByteArray(inputStream);
                String filePath = tempFile.saveAsFullUrl(attachmentName, new ByteArrayInputStream(bytes), 30000);
                logger.info("影像地址{}", filePath);
                // The temporary file is moved into the file service under "em", the form's entity
                // id and the bill's id; the returned path becomes the attachment URL.
                filePath = AttachmentServiceHelper.saveTempToFileService(filePath, "em", view.getEntityId(), Long.valueOf(model.getDataEntity(true).getLong("id")), attachmentName);

                attachmentDataForUpload.setUrl(filePath);
                attachmentDataForUpload.setSize(Integer.valueOf(bytes.length));
                attachmentDataForUpload.setClient("web");
                // Using the name as uid is what lets the existsNames check recognise this file on
                // a later run.
                attachmentDataForUpload.setUid(attachmentName);
                attachmentDataForUpload.setEntityNum(model.getDataEntityType().getName());
                attachmentDataForUpload.setStatus("success");
                attachmentDataForUpload.setLastModified(Long.valueOf(System.currentTimeMillis()));
                attachmentDataForUpload.setCreatedate(Long.valueOf(System.currentTimeMillis()));

                //添加到集合
                newAttachmentDatas.add((Map) com.alibaba.fastjson.JSON.toJSON(attachmentDataForUpload));//新加入的附件
            }
            // 上传附件到附件面板
            AttachmentServiceHelper.upload(view.getEntityId(), pkValue, "attachmentpanel", newAttachmentDatas);

        } catch (Exception e) {
            // Any failure, whether in download, temporary storage or upload, is logged and
            // rethrown, so itemClick shows the traceId message instead of a count.
            logger.error("商旅付款申请单 上传附件 error", e);
            throw new RuntimeException(e);
        }
        // The return value is the number of files uploaded; a failure is passed on to the caller.
        return newAttachmentDatas.size();
    }

    /**
     * Reads plane or train settlement records by ordernum, returning id, ordernum and both
     * download links; an empty billNos set is passed straight into the "in" filter.
     */
    private DynamicObjectCollection getBillDatas(String entityId, Set<String> billNos) {
        return QueryServiceHelper.query(entityId, "id,ordernum,kddownloadlink,downloadlink", new QFilter[]{new QFilter("ordernum", "in", billNos)});
    }

    /**
     * 筛选当前数据
     *
     * @param waitSiftData 待筛选的分录数据
     */
    private Map<String, Set<DynamicObject>> siftData(List<DynamicObject> waitSiftData) {
        // 筛选机票/火车结算单识别成功与失败的数据(此处传递过来的是结算单的主表id)
        Map<String, Set<DynamicObject>> resultMap = travelBillSift(waitSiftData);
        // 筛选未连带发票的费用结算单信息
        Set<DynamicObject> dynamicObjects = notTravelBillSift(waitSiftData);
        // The checking group is added only when it is non-empty; the flow functions check each
        // group by key presence.
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            resultMap.put("identifyFail_checking", dynamicObjects);
        }
        return resultMap;

    }

    /**
     * 当前分录选中的数据
     */
    private List<DynamicObject> getSelectedDatas(Map<Integer, DynamicObject> indexAndDataMap) {
        // Each selected row not yet flagged isuploadinvoicecloud is added to the list and recorded
        // by grid index, so rows already uploaded are never sent again.
        IDataModel model = this.getModel();
        // 获取视图，模型，控件实体
        IFormView view = this.getView();
        EntryGrid entryGrid = view.getControl("entryentity");
        List<DynamicObject> waitSiftData = Lists.newArrayListWithExpectedSize(16);
        int[] rowIndexs = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");

        // The row indexes come from the current grid selection, the same array that
        // beforeItemClick validated.
        for (int rowIndex : rowIndexs) {
            DynamicObject dynamicObject = entryEntity.get(rowIndex);
            // 已经上传的禁止在上传
            if (dynamicObject.getBoolean("isuploadinvoicecloud")) {
                continue;
            }
            waitSiftData.add(dynamicObject);
            indexAndDataMap.put(rowIndex, dynamicObject);
        }
        return waitSiftData;
    }


    /**
     * 机票/火车结算单按发票识别成功与失败分组
     *
     * @param waitSiftData 待筛选的分录数据
     * @return 识别成功与失败的数据
     */
    private Map<String, Set<DynamicObject>> travelBillSift(List<DynamicObject> waitSiftData) {
        // 从出行人分录中筛选出checkingbillid，用来查询对应的结算单
        Set<String> checkingBillId = waitSiftData.stream()
                .filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("checkingbillid"))
                        && dynamicObject.getBoolean("travelbill"))
                .map(dynamicObject -> dynamicObject.getString("checkingbillid"))
                .collect(Collectors.toSet());
        // er_allcheckingbill gives, for each selected checking id, the form id of the entity that
        // stores the settlement record.
        DynamicObject[] checkingBills = BusinessDataServiceHelper.load("er_allcheckingbill", "id,checkingid,checkingformid", new QFilter[]{new QFilter("checkingid", "in", checkingBillId)});
        Map<String, Set<DynamicObject>> resultMap = Maps.newHashMapWithExpectedSize(2);
        // If no index records match, an empty map is returned, so selected travel rows contribute
        // no groups.
        if (checkingBills != null && checkingBills.length > 0) {
            // The selected ids are loaded from each distinct form id among the matches.
            Set<String> formIds = Arrays.stream(checkingBills).map(checkingBill -> checkingBill.getString("checkingformid")).collect(Collectors.toSet());
            // Each id string must parse as a long after trimming; otherwise a
            // NumberFormatException ends the pool task and the error message is stored in the page
            // cache.
            Set<Long> ids = checkingBillId.stream().map(str -> Long.parseLong(str.trim())).collect(Collectors.toSet());
            List<DynamicObject> checkingList = Lists.newArrayListWithExpectedSize(16);
            for (String formId : formIds) {
                // The full id set is queried against each form id; ids that are not stored in that
                // form are simply not returned.
                checkingList.addAll(Arrays.asList(BusinessDataServiceHelper.load(formId, "id,ordernum,settlemain,kddownloadlink,downloadlink,serialno,invoiceidentityflag,identityerrormsg,allorderbase.ordernum,allorderbase.orderformid", new QFilter[]{new QFilter("id", "in", ids)})));
            }
            DynamicObject[] checkings = checkingList.toArray(new DynamicObject[0]);
            // Records are split on invoiceidentityflag: set means already identified, unset means
            // identification failed.
            Set<DynamicObject> identifySuccessData = Arrays.stream(checkings).filter(dynamicObject -> dynamicObject.getBoolean("invoiceidentityflag")).collect(Collectors.toSet());
            Set<DynamicObject> identifyFailData = Arrays.stream(checkings).filter(dynamicObject -> !dynamicObject.getBoolean("invoiceidentityflag")).collect(Collectors.toSet());

            // Empty groups are left out, so a key is present only when its group has rows.
            if (CollectionUtils.isNotEmpty(identifySuccessData)) {
                resultMap.put("identifySuccess", identifySuccessData);
            }
            if (CollectionUtils.isNotEmpty(identifyFailData)) {
                resultMap.put("identifyFail", identifyFailData);
            }
        }

        return resultMap;
    }

    /**
     * 未连带发票的费用结算单
     *
     * @param waitSiftData 待筛选的分录数据
     * @return 费用结算单数据
     */
    private Set<DynamicObject> notTravelBillSift(List<DynamicObject> waitSiftData) {
        // Distinct, non-empty checkingbillno values of the selected non-travel rows.
        Set<String> checkingbillnos = waitSiftData.stream()
                .filter(dynamicObject -> !dynamicObject.getBoolean("travelbill")
                        && StringUtils.isNotEmpty(dynamicObject.getString("checkingbillno")))
                .map(dynamicObject -> dynamicObject.getString("checkingbillno"))
                .collect(Collectors.toSet());
        // The query returns one flattened row per invoice entry, carrying billnum;
        // updateEntryDatas later reads that billnum from the rows that succeed.
        DynamicObjectCollection checkingBills = QueryServiceHelper.query("er_checkingbill", "settlemain,invoiceentry.downloadurl downloadlink,invoiceentry.flightitineraryandtrain,billnum", new QFilter[]{new QFilter("billnum", "in", checkingbillnos)});
        // Only entries whose flightitineraryandtrain flag is not set are kept for the cloud call.
        return checkingBills.stream().filter(dynamicObject -> !dynamicObject.getBoolean("invoiceentry.flightitineraryandtrain")).collect(Collectors.toSet());
    }


    /**
     * The parent's item-entry hooks are given null or empty bodies here; this form only inherits
     * helpers such as executeProcess and getCostCompanyDO.
     */
    @Override
    protected String getItemEntryEntityKey() {
        return null;
    }

    @Override
    protected Collection<DynamicObject> getAllItemEntryDOs() {
        return null;
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return null;
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return null;
    }

    @Override
    public void adjuestItemEntryAfterInvoiceDel(Map<Long, AdjusetItemEntryBO> adjuestItemEntryBOs) {

    }

    @Override
    public void deleteItemWhenEntryIdIn(Set<Long> needDelItemEntryId) {

    }

    @Override
    public boolean isPc() {
        // Reports the form as a PC form.
        return true;
    }

    @Override
    public String getCustomeEventName() {
        return "";
    }

    @Override
    protected String getCostCompanyKey() {
        // Names "company" as the field that holds the cost company.
        return "company";
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // After a manual removal, annexnum is reset to the panel's remaining count and only that
        // field is refreshed.
        final IFormView view = this.getView();
        AttachmentPanel filePanel = (AttachmentPanel) view.getControl("attachmentpanel");
        //重新赋值给附件数量字段
        this.getModel().setValue("annexnum", Integer.valueOf(filePanel.getAttachmentData().size()));
        view.updateView("annexnum");
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // After a manual upload, annexnum is recounted the same way, matching what itemClick does
        // after the attachment action.
        final IFormView view = this.getView();
        AttachmentPanel filePanel = (AttachmentPanel) view.getControl("attachmentpanel");
        //重新赋值给附件数量字段
        this.getModel().setValue("annexnum", Integer.valueOf(filePanel.getAttachmentData().size()));
        view.updateView("annexnum");
    }
}
