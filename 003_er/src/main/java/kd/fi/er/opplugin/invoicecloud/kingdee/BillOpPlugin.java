/*
 * Pushes invoice status changes for bills to the invoice cloud while a bill operation runs, and
 * subclasses supply the target status and the operation description. Before the transaction, the
 * WF option decides whether the run is workflow-triggered. At transaction start, each bill's
 * decision to call the cloud is computed and cached by primary key. With several bills, the push
 * happens at transaction start, and failing bills are reported and dropped from the operation.
 * With one bill, it happens at transaction end, and a failure throws. Both paths store the
 * operation record and an enabled provider in shared fields, then build one
 * UpdateInvoiceStatusParam per bill and send it through InvoiceService.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.image.ImageServiceHelper;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.InvoiceData;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.model.invoice.bo.ReasonForTransferOut;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 发票云操作插件
 */
public abstract class BillOpPlugin extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(BillOpPlugin.class);

    /**
     * Maps a bill's primary key to whether it must be pushed. Only bills whose invoice org has the
     * cloud enabled get an entry, and invoiceOperation checks the same condition before reading
     * it.
     */
    private Map<Object,Boolean> invokeInvoiceCloudCache = new HashMap<>();

    /**
     * Id of the er_operation row registered for this plugin class. While it stays null, no
     * BillOperationInfo is attached to the request.
     */
    protected Object operationId  = null;
    /**
     * True when workflow-triggered, otherwise the inverse of the operation row's sync flag. It is
     * set on both push paths before any request is built.
     */
    protected boolean isAsyncOperation = false;
    /**
     * Id of one enabled er_invoicecloudprovider row, or null when none is enabled.
     */
    protected Object icpId;
    protected String billEntityName;

    /**
     * 是否工作流触发
     */
    private boolean isWorkflow = false;

    /**
     * 本次操作是否已在beginOperationTransaction中按批量调用发票云
     */
    private boolean batchInvoked = false;

    /**
     * Runs before the business logic, so isWorkflow is known by the time either push path reads
     * it.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 在业务逻辑和插件逻辑执行前判断一次是否有是工作流触发
        isWorkflow = isWorkflowInvoke();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The push reads these fields and entries, so they are added to the loaded properties. The
        // invoice org field name comes from getInvocieOrgName, which subclasses may override.
        List<String> list = e.getFieldKeys();
        list.add("billno");
        list.add("serialno");
        list.add(getInvocieOrgName());
        list.add("invoicemerge.serialno_merge");
        list.add("company");
        list.add("invoiceentry.offset_invoice");
        list.add("invoiceentry.offsetamount");
        list.add("invoiceentry.taxamount_invoice");
        list.add("invoiceentry.reasonfortransferout");
        list.add("invoiceentry.inoutamount");
        list.add("invoiceentry.invoicefrom");
        list.add("billstatus");
        list.add("creator");
        list.add("applier");
        list.add("invokeinvoicecloud");
        list.add("invoiceattachinfo");
        list.add("invoiceattachinfo.attachno");
    }

    /**
     * 是否工作流触发
     * @return 操作变量WF为TRUE时返回true
     */
    private boolean isWorkflowInvoke(){
        // 获取操作变量WF，值为TRUE/FALSE
        String wfVariableValue = this.getOption().getVariableValue("WF", "FALSE");
        // TRUE:代表工作流触发的
        if (wfVariableValue != null && wfVariableValue.equalsIgnoreCase("TRUE")) {
            // 工作流触发
            return true;
        }
        // Any WF value other than a case-insensitive TRUE, including the default FALSE, counts as
        // a normal user operation.
        return false;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 后续在调用发票云的判断时, 获取此映射中的值即可
        analyzeInvokeInvoiceCloud(dataEntities);
        // Recorded so that endOperationTransaction does not push again. For example, if three
        // bills start and two fail, one bill is left at transaction end, and without this flag it
        // would be sent a second time.
        batchInvoked = dataEntities.length > 1;
        if (dataEntities.length > 1) { //批量
            // Collects bills whose push succeeded. Bills with a blank number or a failed push are
            // left out and so drop out of the operation.
            List<DynamicObject> suuccessList = Lists.newArrayListWithExpectedSize(dataEntities.length);
            String errorInfoFormat = ResManager.loadKDString("单据%1$s执行%2$s失败，原因：%3$s", "BillOpPlugin_4", "fi-er-opplugin",
                    new Object[0]);
            String plugin  = this.getClass().getName();
            DynamicObject operation  =  QueryServiceHelper.queryOne("er_operation", "id, sync", new QFilter("plugin", "=", plugin).toArray());
            if (operation != null){
                // 如果是工作流触发，异步执行
                isAsyncOperation = isWorkflow ? true: !operation.getBoolean("sync");
                operationId = operation.get("id");
            }
            billEntityName = dataEntities[0].getDataEntityType().getName();
            // 只需要查询一条启用的发票云配置信息即可
            DynamicObject icp = QueryServiceHelper.queryOne("er_invoicecloudprovider", "id", new QFilter("enable", "=", Boolean.valueOf(true)).toArray());
            icpId = icp == null ? null : icp.get("id");
            for (DynamicObject dataEntity : dataEntities) {
                String billno = dataEntity.getString("billno");
                // A blank bill number is reported against that bill and skipped without calling
                // the cloud.
                if (StringUtils.isBlank(billno)) {
                    String errorInfo = String.format(errorInfoFormat, billno, getOpDesc(),
                            ResManager.loadKDString("单据编号为空！", "BillOpPlugin_5", "fi-er-opplugin", new Object[0]));
                    showInView(dataEntity, errorInfo,ResManager.loadKDString("单据编码", "BillOpPlugin_6", "fi-er-opplugin", new Object[0]));
                    continue;
                }
                // Failures are logged and turned into per-bill error info instead of being thrown,
                // so the remaining bills still get processed.
                try {
                    invoiceOperation(dataEntity);
                    suuccessList.add(dataEntity);
                } catch (Exception ex) {
                    logger.error(ex);
                    String errorInfo = String.format(errorInfoFormat, billno, getOpDesc(), ex.getMessage());
                    showInView(dataEntity, errorInfo,
                            ResManager.loadKDString("发票云", "BillOpPlugin_7", "fi-er-opplugin", new Object[0]));
                }
            }
            // Replaces the operation's entity array, so only bills that were pushed successfully
            // continue through the transaction.
            e.setDataEntities(suuccessList.toArray(new DynamicObject[suuccessList.size()]));
        }
    }


    /**
     * Decides per bill whether the cloud must be called, but only for bills whose invoice org has
     * the cloud enabled.
     */
    private void analyzeInvokeInvoiceCloud(DynamicObject[] dataEntities) {
        for(DynamicObject dataEntity : dataEntities){
            if(KingdeeInvoiceCloudConfig.isEnabled((Long) getInvoiceOrgDO(dataEntity).getPkValue())) {
                long applyCompanyId = getApplyCompany(dataEntity).getLong("id");
                //发票云是否推送影像
                boolean mapInvoiceCloudImage = SystemParamterUtil.isMapInvoiceCloudImage(applyCompanyId);
                // Image mapping counts only when the paperless report parameter is also on for the
                // applying company.
                mapInvoiceCloudImage = mapInvoiceCloudImage && SystemParamterUtil.isPaperlessReport(applyCompanyId);

                //判断当前单据是否有发票云来源的发票
                boolean containInvoiceFromCloud = false;
                // Bills without an invoiceentry entry can never count as having cloud-sourced
                // invoices.
                if (dataEntity.getDynamicObjectType().getProperty("invoiceentry") != null) {
                    DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
                    containInvoiceFromCloud = invoiceEntries.stream().anyMatch(v -> InvoiceFrom.InvoiceCloud.getValue().equals(v.getString("invoicefrom")));
                }

                //判断当前单据是否有发票云的影像
                boolean containAttachFromCloud = AttachmentCountUtils.getInvoiceAttachmentCount(dataEntity) > 0L;

                // The value previously stored on the bill, read before it is overwritten below.
                boolean invokeInvoiceCloudOld = dataEntity.getBoolean("invokeinvoicecloud");

                boolean invokeInvoiceCloud = mapInvoiceCloudImage || containInvoiceFromCloud || containAttachFromCloud;

                // The cache keeps old OR new. A bill flagged on an earlier run is still pushed
                // this time even when it no longer qualifies, for example when it was true before
                // and is false now.
                invokeInvoiceCloudCache.put(dataEntity.getPkValue(), invokeInvoiceCloudOld || invokeInvoiceCloud);

                // The stored field gets only the current result, so the next run sees false once
                // the bill stops qualifying.
                dataEntity.set("invokeinvoicecloud", invokeInvoiceCloud);
            }
        }
    }

    /**
     * 添加操作提示
     *
     * @param dataEntity
     * @param errorInfoStr
     * @param title
     */
    protected void showInView(DynamicObject dataEntity, String errorInfoStr, String title) {
        // Adds an error-level entry keyed by the bill's primary key to the operation result. The
        // error is shown to the user and does not interrupt the loop.
        OperationResult operationResult = getOperationResult();
        OperateErrorInfo errorInfo = new OperateErrorInfo(title, ErrorLevel.Error, dataEntity.getPkValue());
        errorInfo.setMessage(errorInfoStr);
        errorInfo.setTitle(title);
        operationResult.addErrorInfo(errorInfo);
    }

    /**
     * Pushes one bill and throws a RuntimeException on a missing tax number or a failed update.
     * Each caller decides whether that drops the bill or fails the operation.
     */
    private void invoiceOperation(DynamicObject dataEntity) throws RuntimeException {
        // 判断是否配置、启用了发票云，如果没有配置、没有启用就不推了
        if (!(KingdeeInvoiceCloudConfig.isEnabled((Long)getInvoiceOrgDO(dataEntity).getPkValue())))
            return;

        // Unboxes the cached flag. The enablement check just above matches the one that created
        // the entry.
        boolean invokeInvoiceCloud = invokeInvoiceCloudCache.get(dataEntity.getPkValue());

        if (invokeInvoiceCloud) {
            String billno = dataEntity.getString("billno");
            logger.info(String.format("单据 %s 执行 %s", new Object[] { billno, getOpDesc() }));
            String taxRegNum = getTaxRegNum(dataEntity);
            // A bill whose invoice org has no configured tax number cannot be sent, so this throws
            // before any request is built.
            if (taxRegNum == null)
                throw new RuntimeException(String.format("%1$s%2$s",new Object[] {
                        ResManager.loadKDString("更新发票状态失败, 失败原因:", "BillOpPlugin_8", "fi-er-opplugin", new Object[0]),
                        ResManager.loadKDString("企业税号为空", "BillOpPlugin_9", "fi-er-opplugin", new Object[0]) }));
            try {
                UpdateInvoiceStatusRespParam updateInvoiceStatus = updateInvoiceStatus(dataEntity, taxRegNum);
                if (!updateInvoiceStatus.isSuccess()) {
                    String tipsInfo = updateInvoiceStatus.getDescription();
                    // A description containing DEAL_FAIL is replaced by a message saying the
                    // invoice cloud system cannot be reached.
                    if (tipsInfo!=null&&tipsInfo.contains("DEAL_FAIL"))
                        tipsInfo=ResManager.loadKDString("发票云系统无法访问", "BillOpPlugin_10", "fi-er-opplugin", new Object[0]);
                    logger.info(String.format("%1$s%2$s", new Object[] {
                            ResManager.loadKDString("更新发票状态失败, 失败原因:", "BillOpPlugin_8", "fi-er-opplugin", new Object[0]), tipsInfo }));
                    throw new RuntimeException(String.format("%1$s%2$s", new Object[] {
                            ResManager.loadKDString("更新发票状态失败, 发票云反馈失败原因:", "BillOpPlugin_11", "fi-er-opplugin",
                                    new Object[0]),
                            tipsInfo }));
                }
            } catch (Exception updateEx) {
                logger.info("更新发票状态失败:" + updateEx.getMessage());
                // Every failure inside the try, including the RuntimeException thrown just above,
                // is wrapped once more with the generic failure prefix, and the cause is kept.
                throw new RuntimeException(String.format("%1$s%2$s", new Object[] {
                        ResManager.loadKDString("更新发票状态失败, 失败原因:", "BillOpPlugin_8", "fi-er-opplugin", new Object[0]),
                        updateEx.getMessage() }), updateEx);
            }
            // The entry contents are logged only after a successful push, and only for entries
            // that exist on this bill type.
            logEntryInfoIfExist(dataEntity, "invoiceentry");
            logEntryInfoIfExist(dataEntity, "invoiceitementry");
        }

    }

    /**
     * Checks the entity type first, because reading a collection that is not defined on the type
     * is not attempted.
     */
    private void logEntryInfoIfExist(DynamicObject dataEntity, String entryId) {
        boolean exist = dataEntity.getDynamicObjectType().getProperty(entryId) != null;
        if(exist){
            logger.info(String.format("调用保存后的发票信息数据 (%s): %s", new Object[] { entryId, SerializationUtils.toJsonString(dataEntity.getDynamicObjectCollection(entryId)) }));
        }
    }

    /**
     * 单条数据时在事务结束时调用发票云，失败则抛出异常
     *
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Runs only when a single bill was passed in and the batch path did not already push at
        // transaction start.
        if (dataEntities.length == 1 && !batchInvoked) { //单条
            String plugin  = this.getClass().getName();
            // Repeats the batch path's lookup of the operation row and provider, because on this
            // path beginOperationTransaction skipped them.
            DynamicObject operation  =  QueryServiceHelper.queryOne("er_operation", "id,sync", new QFilter[]{new QFilter("plugin", "=", plugin)});
            if (operation != null){
                isAsyncOperation = isWorkflow ? true: !operation.getBoolean("sync");
                operationId = operation.get("id");
            }
            billEntityName = dataEntities[0].getDataEntityType().getName();
            // 只需要查询一条启用的发票云配置信息即可
            DynamicObject icp = QueryServiceHelper.queryOne("er_invoicecloudprovider","id",new QFilter("enable","=",true).toArray());
            icpId = icp == null ? null : icp.get("id");
            String errorInfoFormat = ResManager.loadKDString("单据%1$s执行%2$s失败，原因：%3$s", "BillOpPlugin_4", "fi-er-opplugin",
                    new Object[0]);
            for (DynamicObject dataEntity : dataEntities) {
                String billno = dataEntity.getString("billno");

                // Unlike the batch path, a blank number here throws and fails the whole operation
                // instead of only dropping the bill.
                if (StringUtils.isBlank(billno)) {
                    String errorInfo = String.format(errorInfoFormat, billno, getOpDesc(),
                            ResManager.loadKDString("单据编号为空！", "BillOpPlugin_5", "fi-er-opplugin", new Object[0]));
                    throw new KDBizException(errorInfo);
                }
                try {
                    invoiceOperation(dataEntity);
                } catch (Exception ex) {
                    logger.error(ex);
                    String errorInfo = String.format(errorInfoFormat, billno, getOpDesc(), ex.getMessage());
                    // Wraps the failure in a KDBizException carrying the bill number, operation
                    // description and cause message. The exception propagates and fails the
                    // single-bill operation.
                    throw new KDBizException(ex, new ErrorCode("BillOpPlugin,afterExecuteOperationTransaction", errorInfo), new Object[0]);
                }
            }
        }
    }

    /**
     * Returns null when the bill has no invoice org or the cloud configuration has no tax number
     * for it. invoiceOperation turns either case into an error.
     */
    protected String getTaxRegNum(DynamicObject dataEntity) {
        // Reads the org id through a dotted path on the configured org field, for example
        // costcompany.id by default.
        Object orgPk = dataEntity.get(getInvocieOrgName() + ".id");
        if (orgPk == null)
            return null;
        String taxRegNum = KingdeeInvoiceCloudConfig.getTaxRegNum((Long)orgPk);
        if (taxRegNum == null) {
            logger.info(String.format("%s单据%s，企业税号为空", new Object[] { getOpDesc(), dataEntity.getString("billno") }));
            return null;
        }
        return taxRegNum;
    }

    /**
     * 更新发票状态
     *
     * @param dataEntity
     * @param taxRegNum
     */
    protected UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, String taxRegNum) throws Exception {
        // This value is used only in the log line below.
        String billno_forCache = APIHelper.getBillNoCachedInCloud(dataEntity);
        long billId = dataEntity.getLong("id");
        String billno = dataEntity.getString("billno");
        DynamicObject invoiceOrgDO = getInvoiceOrgDO(dataEntity);
        Long invoiceOrgId = ErCommonUtils.getPk(invoiceOrgDO);
        String serialNoUnionStr = "";
        DynamicObjectCollection invoiceHeadEntryDOs = new DynamicObjectCollection();
        List<String> serialNos =Lists.newArrayListWithExpectedSize(0);
        // Bills without an invoiceentry entry keep an empty collection and an empty serial list,
        // so the request carries no invoice data.
        if (dataEntity.getDynamicObjectType().getProperty("invoiceentry") != null) { //判断实体是否有发票分录
            invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
            serialNos = invoiceHeadEntryDOs.stream().map(invoiceHeadDO -> {
                return invoiceHeadDO.getString("serialno");
            }).collect(Collectors.toList());
            // Joins the serial numbers only for logging. For example, entries with serials A and B
            // give "A,B".
            serialNoUnionStr= StringUtils.join(serialNos, ",");
        }
        logger.info("调用发票云");
        String logfmt= ResManager.loadKDString("【调用发票云】单据%1$s，更新发票状态为“%2$s”，billno_forCache: %3$s, billno: %4$s, serialNo: %5$s", "BillOpPlugin_0", "fi-er-opplugin",
                new Object[0]);
        String opDesc = getOpDesc();
        BillOperationInfo billOperationInfo = null;
        // Operation details are attached only when an er_operation row was found for this plugin
        // class.
        if (operationId!=null){
            billOperationInfo = new BillOperationInfo();
            billOperationInfo.setBillId(billId);
            billOperationInfo.setBillNumber(billno);
            billOperationInfo.setBillMetadataNumber(billEntityName);
            billOperationInfo.setIcpId(icpId);
            billOperationInfo.setOperationId(operationId);
            billOperationInfo.setAsync(isAsyncOperation);
            billOperationInfo.setWorkflow(isWorkflow);
            billOperationInfo.setOrgId(invoiceOrgId);
        }
        // operateMeta belongs to the base plugin. The key names the concrete operation, and the
        // type names its category.
        String type = (String) operateMeta.get("type");
        String operationNo = (String) operateMeta.get("key");
        Set<String> operationNos = Sets.newHashSet("saveinvoice","checking", "converttoc", "audit"); //保存&&检查&&转正式&&审核
        Set<String> operationTypes = Sets.newHashSet("submit", "audit"); //提交&&审核
        UpdateInvoiceStatusParam param ;
        // A match on either the key set or the type set builds the cover PDF. For example, an
        // operation of type submit with any key gets one. All other operations are sent without a
        // cover and without the verify flag.
        if (operationNos.contains(operationNo) || operationTypes.contains(type)) { //这些操作需带上封面影像数据
            param = buildUpdateInvoiceStatusParamWithCovertData(dataEntity,invoiceOrgId, getTargetStatus(), serialNos,true,invoiceHeadEntryDOs);
        } else {
            param = buildUpdateInvoiceStatusParam(dataEntity,invoiceOrgId, getTargetStatus(), serialNos,false,invoiceHeadEntryDOs);
        }
        if (billOperationInfo!=null)
             param.setBillOperation(billOperationInfo);
        logger.info(String.format(logfmt,opDesc, getTargetStatus().getKey(),billno_forCache,billno,serialNoUnionStr));
        // 更新发票状态
        UpdateInvoiceStatusRespParam updateInvoiceStatusResp = InvoiceService.getInstanceService().updateInvoiceStatus(dataEntity, param);
        // A failed response is thrown here with its description. invoiceOperation then wraps it
        // with its own prefix.
        if (!updateInvoiceStatusResp.isSuccess())
            throw new KDBizException(String.format("%1$s%2$s", new Object[] {
                    ResManager.loadKDString("更新发票状态失败, 失败原因:", "BillOpPlugin_8", "fi-er-opplugin", new Object[0]),
                    updateInvoiceStatusResp.getDescription() }));
        return updateInvoiceStatusResp;
    }

    /**
     * 目标状态
     */
    protected abstract InvoiceStatusEnum getTargetStatus();

    /**
     * 操作描述
     */
    protected abstract String getOpDesc();


    /**
     * Subclasses can change which bill field is treated as the invoice org by overriding
     * getInvocieOrgName.
     */
    protected DynamicObject getInvoiceOrgDO(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject(getInvocieOrgName());
    }

    protected String getInvocieOrgName(){
        return "costcompany";
    }
    /**
     * Returns null when the bill type has no company property.
     */
    protected DynamicObject getApplyCompany(DynamicObject dataEntity){
        if (dataEntity.getDataEntityType().getProperties().containsKey("company")) {
            return dataEntity.getDynamicObject("company");
        }else{
            return null;
        }

    }

    /**
     * Builds the request body. It pairs tax numbers with company names, sets bill identity and
     * user, and adds one InvoiceData for each serial number in order.
     */
    protected UpdateInvoiceStatusParam buildUpdateInvoiceStatusParam(DynamicObject dataEntity
                ,Long invoiceOrgId, InvoiceStatusEnum status, Collection<String> serialNos,boolean isVeify,List<DynamicObject> invoiceEntrys) {
        UpdateInvoiceStatusParam param = new UpdateInvoiceStatusParam();
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        String taxRegnum = config.getTaxRegnum();
        String companyName = config.getFirmname();
        // Both configured values are "=" separated lists that are paired by position. For example,
        // "T1=T2=T3" with "N1=N2" gives only (T1,N1) and (T2,N2), because the shorter list sets
        // the count.
        List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
        List<String> companyNameList =  Arrays.stream(companyName.split("=")).collect(Collectors.toList());
        int companyInfoCount=taxNoList.size()<companyNameList.size()?taxNoList.size():companyNameList.size();
        List<UpdateInvoiceStatusParam.CompanyInfo> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
        for (int i=0;i<companyInfoCount;i++){
            companyInfos.add(new UpdateInvoiceStatusParam.CompanyInfo(taxNoList.get(i),companyNameList.get(i)));
        }
        param.setCompanyInfo(companyInfos);
        String entityId = dataEntity.getDataEntityType().getName();
        param.setBillType(entityId);
        param.setBillNo(dataEntity.getString("billno"));
        param.setBillId(dataEntity.getPkValue().toString());
        param.setEntityId(entityId);
        param.setViewPage(entityId);
        param.setOrgId(invoiceOrgId.toString());
        param.setStatus(String.valueOf(status.getValue()));
        Long applierId = null;
        if (dataEntity.getDataEntityType().getProperties().containsKey("applier")) {
            applierId = ErCommonUtils.getPk(dataEntity.get("applier"));
        }
        logger.info("applierId: {}",applierId);
        // The applier id is used when it is present and positive. Otherwise the current session
        // user id is sent.
        if (applierId != null&&applierId.compareTo(0L)>0) {
            param.setBillUser(String.valueOf(applierId));
        } else {
            param.setBillUser(String.valueOf(RequestContext.get().getCurrUserId()));
        }
        param.setAppId(getAppId(entityId));
        if (isVeify){
            param.setVerifyFlag("1");
        }
        List<InvoiceData> invoiceDatas = Lists.newArrayListWithExpectedSize(serialNos.size());
        Map<String, DynamicObject> invoiceEntryDOBySerialNo=Maps.newHashMapWithExpectedSize(serialNos.size());
        // When serial numbers repeat, the merge keeps the later entry, so each serial maps to its
        // last row. Without the merge function, toMap would throw on a duplicate key.
        if (invoiceEntrys != null&&!invoiceEntrys.isEmpty()) //处理serialno可能出现重复的情况
            invoiceEntryDOBySerialNo = invoiceEntrys.stream().collect(Collectors.toMap((entry) -> entry.getString("serialno"), (entry) -> entry,(u1,u2)-> u2));
        for (String serialNo : serialNos) {
            InvoiceData invoiceData = new InvoiceData();
            invoiceData.setSerialNo(serialNo);
            // A serial with no matching entry still gets an InvoiceData that carries only its
            // serial number.
            DynamicObject invoiceEntry = invoiceEntryDOBySerialNo.get(serialNo);
            if (invoiceEntry != null) {
                DataEntityPropertyCollection inviceEntityProperty = invoiceEntry.getDataEntityType().getProperties();
                if (inviceEntityProperty.get("offset_invoice") != null)
                    invoiceData.setIsOffset(Boolean.valueOf(invoiceEntry.getBoolean("offset_invoice")));
                // Chooses the pushed amount by the post-back type. Type 2 sends the offset amount
                // plus the transfer-out amount, type 3 sends the invoice tax amount, and any other
                // type sends the offset amount alone. For example, offsetamount 100 and
                // inoutamount 20 send 120 under type 2.
                if (ErStdConfig.getPostBackTeype().intValue() == 2) {
                    //推送金额为抵扣金额+转出金额
                    if (inviceEntityProperty.get("offsetamount") != null && inviceEntityProperty
                            .get("inoutamount") != null) { //推发票计算金额
                        invoiceData.setOffsetAmount(invoiceEntry.getBigDecimal("offsetamount")
                                .add(invoiceEntry.getBigDecimal("inoutamount")));
                    }
                } else if (ErStdConfig.getPostBackTeype().intValue() == 3) {
                    if (inviceEntityProperty.get("taxamount_invoice") != null) {
                        invoiceData.setOffsetAmount(invoiceEntry.getBigDecimal("taxamount_invoice"));
                    }
                } else {
                    if (inviceEntityProperty.get("offsetamount") != null)
                        invoiceData.setOffsetAmount(invoiceEntry.getBigDecimal("offsetamount"));
                }
                // Each optional field is copied only when the entry type defines it, so bill types
                // with fewer invoice columns still build a request.
                if (inviceEntityProperty.get("reasonfortransferout") != null)
                    invoiceData.setInOutReson(ReasonForTransferOut.getReason(invoiceEntry.getString("reasonfortransferout")));
                if (inviceEntityProperty.get("inoutamount") != null)
                    invoiceData.setOutAount(invoiceEntry.getBigDecimal("inoutamount"));
                if (inviceEntityProperty.get("invoicefrom") != null)
                    invoiceData.setInvoiceFrom(invoiceEntry.getString("invoicefrom"));
            }
            invoiceDatas.add(invoiceData);
        }
        // The serial order of the bill's invoice entries is preserved in the request.
        param.setInvoiceData(invoiceDatas);
        // 附件中发票云影像ID
        param.setAttachmentFids(AttachmentCountUtils.getInvoiceAttachmentSerialNoString(dataEntity));
        return param;

    }

    /**
     * Adds nothing to the base behaviour. A cloud update that was already sent is not undone here.
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
    }

    /**
     * Builds the normal request first, then adds a PDF cover printed from the configured template.
     * The cover is added only when a template, an image number and a non-empty PDF are all
     * available.
     */
    protected UpdateInvoiceStatusParam buildUpdateInvoiceStatusParamWithCovertData(DynamicObject dataEntity,Long invoiceOrgId, InvoiceStatusEnum status,
                                                                                   Collection<String> serialNos,boolean isVeify,List<DynamicObject> invoiceEntrys) {
        UpdateInvoiceStatusParam param = buildUpdateInvoiceStatusParam(dataEntity,invoiceOrgId,status,serialNos,isVeify,invoiceEntrys);

        //生成封面影像数据, 并写入发票云操作参数中
        UpdateInvoiceStatusParam.CoverData coverData = new UpdateInvoiceStatusParam.CoverData();
        //获取当前实体编码、组织
        String mainEntityId = dataEntity.getDataEntityType().getName();
        DynamicObject applyCompanyDO = null;
        // Falls back to org 0 when the bill has no company or the company has no key, and that
        // value is then used for the template lookup.
        Long orgId = 0l;
        if((applyCompanyDO = getApplyCompany(dataEntity)) != null )
            orgId = ObjectUtils.defaultIfNull(ErCommonUtils.getPk(applyCompanyDO),0l);
        //获取配置的生成影像的打印模板表单
        String configedPrintTemplateFormId = ImageServiceHelper.getConfigedPrintTplFormNumber(dataEntity, mainEntityId,orgId);
        logger.info("updateInvoiceStatus: mainEntityId="+mainEntityId+", orgId="+orgId+", configedPrintTemplateFormId="+configedPrintTemplateFormId+", pkId="+dataEntity.getPkValue());
        // Without a configured print template, no cover is added and the plain request is
        // returned.
        if(StringUtils.isNotBlank(configedPrintTemplateFormId)){
            //影像编码为空，不再构造影像数据
            String imageNumber = ImageServiceHelper.getImageNumber(dataEntity.getDataEntityType().getName(),(Long) dataEntity.getPkValue());
            if(StringUtils.isNotBlank(imageNumber)) {
                //拼装一个虚拟的影像Id，
                String fakePageId = "fake-" + UUID.randomUUID().toString().replace("-", "");
                //按打印模板生成PDF流，需转为Base64编码
                byte[] imagePdf = ImageServiceHelper.createSinglePdf(fakePageId, mainEntityId,configedPrintTemplateFormId, dataEntity.getPkValue());
                // An empty or null PDF leaves the request without a cover, and only a warning is
                // logged.
                if (imagePdf != null && imagePdf.length > 0) {
                    String base64Str = ImageServiceHelper.convertBase64Str(imagePdf); //组成发票云接口的 影像 参数
                    coverData.setBase64(base64Str);
                    // The cover is tagged as pdf and numbered with the bill's image number.
                    coverData.setCoveType("pdf");
                    coverData.setCoveNo(imageNumber);
                    param.setCoverData(coverData);
                    logger.info("request Param: " + JSON.toJSONString(param));
                } else  logger.warn("未获取到pdf文件流");
            } else logger.info("影像编码为空，不传封面。");

        } else logger.info("未找到对应配置的打印模板");
        return param;
    }

    /**
     * 根据业务entity获取对应云端的AppId
     * @param entityId
     * @return
     */
    private String getAppId(String entityId) {
        // 默认
        String appId = "kdem";
        // 对公报销、日常报销、费用记录
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId)
                || ErEntityTypeUtils.isDailyReimburseBill(entityId)
                || ErEntityTypeUtils.isExpenseRecordBill(entityId)) {
            // Public, daily and expense-record bills map to exp. Any other entity keeps the
            // default kdem.
            appId = "exp";
        }
        // 差旅报销
        if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            // This check runs after the previous one, so if an entity matched both, tra would win.
            appId = "tra";
        }
        return appId;
    }
}
