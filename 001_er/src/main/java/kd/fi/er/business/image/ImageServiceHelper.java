/*
 * Builds bill cover PDFs, picks the image template for a bill, reads image numbers, writes bytes
 * to Base64 or to disk, and links travel order images to trip reimbursement bills.
 * getConfigedPrintTplFormNumber groups matching template entries by creating org, and
 * getImageByOrg then picks one org's first template number using the superior-org list. upload and
 * syncImageToInvoiceCloud both find the reimbursement bill for an order and work on it through a
 * form view and model. Only after that succeeds do they reload the order and flag it as attached
 * or pushed, returning a localized message on failure. All members are static and share only the
 * logger.
 */
package kd.fi.er.business.image;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.business.utils.AttachmentUtils;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ImageUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Maps;

public class ImageServiceHelper {

    private static final Log log = LogFactory.getLog(ImageServiceHelper.class);

    /**
     * 生成单据封面
     *
     * @param pageId         页面id
     * @param formId         单据标识
     * @param templateFormId 打印模板编码
     * @param pkId           单据id
     */
    public static byte[] createSinglePdf(String pageId, String formId, String templateFormId, Object pkId) {
        // The template number is first looked up as form metadata; a non-blank id selects the old
        // print path, otherwise it is resolved again as a template id for the new print engine.
        String tplId = MetadataDao.getIdByNumber(templateFormId, MetaCategory.Form);
        log.info(String.format("创建单据封面pdf, pageId : %s, formId: %s, templateFormId: %s, tplId: %s", pageId, formId, templateFormId, tplId));
        byte[] result = null;
        if (!StringUtils.isBlank(tplId)) {
            // 旧模板id
            log.info("创建单据封面的pdf，旧模板id：" + tplId);
            result = PrintServiceHelper.createSinglePdf(pageId, formId, templateFormId, pkId);
        } else {
            // 新模板id
            PrintWork printWork = new PrintWork();
            printWork.setPrintLang(ResManager.getLanguage());
            printWork.setExpType("1");
            printWork.setPageId(pageId);
            PrintTask printTask = new PrintTask();
            tplId = BosPrintServiceHelper.getTplIdByNum(templateFormId);
            log.info("创建单据封面的pdf，新模板id：" + tplId);
            printTask.setTplId(tplId);
            // One pk in one task is sent, so only the first attach detail returned is read below.
            printTask.setPkIds(Collections.singletonList(pkId));
            printWork.setTaskList(Collections.singletonList(printTask));
            PrtAttach attach = BosPrintServiceHelper.execPrint(printWork);
            List<PrtAttach.AttachDetail> attachDetails = attach.getAttachDetail();
            log.info("创建单据封面的pdf，execPrint 返回附件详情数据：" + JSON.toJSONString(attachDetails));
            if (!CollectionUtils.isEmpty(attachDetails)) {
                PrtAttach.AttachDetail attachDetail = attachDetails.get(0);
                InputStream inputStream = BosPrintServiceHelper.getFileInputStream(attachDetail.getFilePath());
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int nRead;
                byte[] data = new byte[16384];
                // The try-with-resources closes the stream; a read failure is only logged, and
                // whatever was buffered before it is still returned.
                try (InputStream in = inputStream) {
                    while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                        buffer.write(data, 0, nRead);
                    }
                } catch (IOException e) {
                    log.error(e);
                }
                result = buffer.toByteArray();
            }
        }
        log.info("创建单据封面的pdf数据：" + result);
        // Callers never get null: if the new path returns no attach details, the result is an
        // empty array.
        return result == null ? new byte[0] : result;
    }

    /**
     * 获取打印模板
     *
     * @param mainEntityId 标准报销单、出差申请单等单据标识
     * @param userOrgId    当前组织
     * @return 打印模板编码
     */
    public static String getConfigedPrintTplFormNumber(String mainEntityId, Long userOrgId) {
        // Delegates with no bill, so conditional entries are tested only if ErCommonUtils.getPk
        // yields a positive id for null.
        return getConfigedPrintTplFormNumber(null, mainEntityId, userOrgId);
    }

    /**
     * 获取打印模板
     *
     * @param bill          标准报销单、出差申请单等单据单据
     * @param mainEntityId 标准报销单、出差申请单等单据标识
     * @param userOrgId 当前组织
     * @return 打印模板编码
     */
    public static String getConfigedPrintTplFormNumber(DynamicObject bill, String mainEntityId, Long userOrgId) {
        // The bill's pk gates condition checks: entries with a condition are evaluated only when
        // id is non-null and greater than 0.
        Long id = ErCommonUtils.getPk(bill);
        log.info("获取影像模版, id: {}， mainEntityId: {}", id, mainEntityId);
        QFilter baseDataQFilter = BaseDataServiceHelper.getBaseDataFilter("er_image_tpl", userOrgId);
        // Only enabled templates that have an entry for this entity are loaded; the org base-data
        // filter is added when one exists.
        QFilter mainQFilter = QFilter.of("print_tpl_entry.entitymeta.id=? and enable = '1'", mainEntityId);
        log.info("baseDataQFilter: " + baseDataQFilter + ", mainQFilter: " + mainQFilter + ", mainEntityId: " + mainEntityId + ", userOrgId:" + userOrgId);
        if (baseDataQFilter != null) {
            mainQFilter.and(baseDataQFilter);
        }
        Map<Object, DynamicObject> imageTplMap = BusinessDataServiceHelper.loadFromCache(
                "er_image_tpl", new QFilter[] {mainQFilter});
        log.info("imageTplMap: " + SerializationUtils.toJsonString(imageTplMap));
        if (imageTplMap == null || imageTplMap.isEmpty()) {
            return null;
        }
        // Two maps keyed by creating org pk: one for unconditional entries, one for entries whose
        // condition matched the bill.
        Map<Long, List<String>> createOrgIdMappingTplFormNumber = Maps.newHashMapWithExpectedSize(imageTplMap.size());
        Map<Long, List<String>> imageMapWithCondtion = Maps.newHashMapWithExpectedSize(imageTplMap.size());
        imageTplMap.values().forEach(tpl -> {
            Long createOrgId = (Long)tpl.getDynamicObject("createorg").getPkValue();
            List<String> tplFormNumbers = createOrgIdMappingTplFormNumber.get(createOrgId);
            if (tplFormNumbers == null) {
                tplFormNumbers = Lists.newArrayList();
            }
            List<String> imageListWithCondtion = imageMapWithCondtion.get(createOrgId);
            if (imageListWithCondtion == null) {
                imageListWithCondtion = Lists.newArrayList();
            }
            DynamicObjectCollection printTplEntryDOs = tpl.getDynamicObjectCollection("print_tpl_entry");
            // A template can hold entries for other entities, so only entries whose entity pk
            // equals mainEntityId are kept.
            List<DynamicObject> printTplEntryOpt =
                printTplEntryDOs.stream().filter(entry -> Objects.equals(entry.getDynamicObject("entitymeta").getPkValue(), mainEntityId))
                    .collect(Collectors.toList());
            for (DynamicObject d : printTplEntryOpt) {
                DynamicObject printTpl = d.getDynamicObject("printtpl");
                // An entry with no print template still adds an empty-string number to the list.
                String tplFormNumber = printTpl != null ? printTpl.getString("number") : "";
                String con = d.getString("conditionjs_tag");
                // An entry with a condition is treated as unconditional when id is not positive.
                // The first matching condition stops the scan of this template's remaining
                // entries, including later unconditional ones.
                if (StringUtils.isNotEmpty(con) && null != id && id.compareTo(0L) > 0){
                    if (BillSettingRuleUtil.matchByCondition(bill, d)){
                        imageListWithCondtion.add(tplFormNumber);
                        break;
                    }
                }else {
                    tplFormNumbers.add(tplFormNumber);
                }
            }
            // Lists are fetched before being filled, so templates sharing a creating org add to
            // one list; empty lists are never stored.
            if (tplFormNumbers.size() != 0) {
                createOrgIdMappingTplFormNumber.put(createOrgId, tplFormNumbers);
            }
            if (imageListWithCondtion.size() > 0){
                imageMapWithCondtion.put(createOrgId, imageListWithCondtion);
            }
        });
        // 影像模板基础数据控制策略的组织视图
        String orgViewType = "01";
        DynamicObject ctlStrategyDO = BusinessDataServiceHelper.loadSingleFromCache(
                "bd_bddefctrlstrtgy",
                new QFilter[] {new QFilter("basedataid.id", "=", "er_image_tpl")});
        DynamicObject orgViewDO;
        if (ctlStrategyDO != null && (orgViewDO = ctlStrategyDO.getDynamicObject("ctrlview")) != null) {
            orgViewType = orgViewDO.getString("treetype");
        }
        // userOrgId must be non-null here. It is appended last, so getImageByOrg checks it before
        // any superior org.
        List<Long> superOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(orgViewType, userOrgId.longValue());
        superOrgIds.add(userOrgId);
        String imageTplFormNumber = null;
        // Any matched condition wins over every unconditional entry, whatever org it comes from.
        if (imageMapWithCondtion.size() > 0){
            imageTplFormNumber = getImageByOrg(imageMapWithCondtion, superOrgIds);
        }else {
            imageTplFormNumber = getImageByOrg(createOrgIdMappingTplFormNumber, superOrgIds);
        }
        return imageTplFormNumber;
    }

    /**
     * 查询对应上级组织影像模板
     */
    private static String getImageByOrg(Map<Long, List<String>> createOrgIdMappingTplFormNumber,
            List<Long> superOrgIds) {
        // An empty map means no usable entry, so the caller gets null.
        if (createOrgIdMappingTplFormNumber.size() == 0) {
            return null;
        }
        // The fallback, used when no listed org is a key, is the first key of a HashMap, whose
        // order is not the insertion order.
        Long nearbyOrgId = createOrgIdMappingTplFormNumber.keySet().iterator().next();
        // The scan runs from the end of the list, so the last element present in the map wins. For
        // example, with [A, B, U] and keys A and B, B is chosen.
        for (int i = superOrgIds.size() - 1; i >= 0; i--) {
            Long superOrgId = superOrgIds.get(i);
            if (createOrgIdMappingTplFormNumber.containsKey(superOrgId)) {
                nearbyOrgId = superOrgId;
                break;
            }
        }
        if (CollectionUtils.isEmpty(createOrgIdMappingTplFormNumber.get(nearbyOrgId))) {
            return null;
        }
        log.info("匹配到的影像模版： {}, {}", nearbyOrgId,
            SerializationUtils.toJsonString(createOrgIdMappingTplFormNumber.get(nearbyOrgId)));
        // Only the first template number of the chosen org is returned.
        return createOrgIdMappingTplFormNumber.get(nearbyOrgId).get(0);
    }

    /**
     * 获取单据在影像系统中的影像编码
     * @param entityName 影像类型
     * @param billId     单据id
     * @return 影像编码
     */
    public static String getImageNumber(String entityName, Long billId) {
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(String.valueOf(billId));
        imageInfo.setBilltype(entityName);
        log.info("getImageNumber param: " + entityName + ", " + billId);
        // The bill id is sent as a string together with the bill type; if no record is found, an
        // empty string is returned instead of null.
        ImageInfo result = kd.bos.servicehelper.image.ImageServiceHelper.getImageInfoInside(imageInfo);
        if (result == null) {
            log.info("影像编码未查询到");
            return "";
        }
        log.info("影像编码: " + result.getImageNo());
        return result.getImageNo();
    }

    public static String convertBase64Str(byte[] bytes) {
        // 将字节数组编码为base64字符串
        byte[] encode = Base64.getEncoder().encode(bytes);
        return new String(encode);
    }

    public static void writePdfToDisk(String path, byte[] bytes) {
        // 将字节写入本地文件
        File file = new File(path);
        // A failed create is only logged; FileOutputStream then creates the file or truncates an
        // existing one. Parent directories are not created.
        if (!file.exists()) {
            try {
                boolean createNewFile = file.createNewFile();
                if (!createNewFile) {
                    log.info(String.format("path:%s ,failed to create file", path));
                }
            } catch (IOException e) {
                log.error(e);
            }
        }
        // The outer catch covers opening and closing, the inner one covers writing; no error
        // reaches the caller, so it cannot detect a failed write.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            try {
                fileOutputStream.write(bytes);
            } catch (IOException e) {
                log.error(e);
            }
        } catch (IOException e) {
            log.error(e);
        }
    }

    public static String upload(DynamicObject planebill,Boolean isweb) {
        // The order is linked through the nested trip entry order number; queryOne returns a
        // single bill even if several match.
        QFilter qFilter = new QFilter("tripentry.entryentity.ordernum", "=",
                planebill.getString("ordernum"));
        DynamicObject reimbursebill = QueryServiceHelper.queryOne("er_tripreimbursebill",
                "id,billno,creator", new QFilter[] {qFilter});
        if (null == reimbursebill) {
            log.info("订单：{} 影像信息上传差旅报销单附件订单不存在关联的差旅报销单。",planebill.getString("ordernum"));
            return ResManager.loadKDString("订单影像信息上传差旅报销单附件不存在关联的差旅报销单。",
                    "ImageServiceHelper_5", "fi-er-business");
        }
        // The view and model load the reimbursement bill so AttachmentUtils can attach the order's
        // images to it.
        IFormView view = ErAIUtils.getView("er_tripreimbursebill");
        IDataModel model = ErAIUtils.getModel(view, reimbursebill.getLong("id"));
        Map<String, String> result;
        String message;
        try {
            // Any exception, including a null result map reaching result.get, returns the
            // localized error without touching the order.
            result = AttachmentUtils.upload(view, model, planebill,isweb);
            message = result.get("message");
        }catch (Exception e)
        {
            log.info("订单：{}影像信息上传差旅报销单附件异常：{},{}",planebill.getString("ordernum"), reimbursebill.getString("billno"),e.getMessage());
            message = ResManager.loadKDString("订单影像信息上传差旅报销单附件异常。","ImageServiceHelper_6", "fi-er-business");
            return message;
        }
        // A non-blank message from the upload is treated as failure and returned as is.
        if(null != message && !message.trim().isEmpty())
        {
            return message;
        }
        // The order is reloaded before isattachment is set, so the saved row is the stored state
        // rather than the passed object; on success the returned message is null or blank.
        planebill = BusinessDataServiceHelper.loadSingle(planebill.getLong("id"), "er_planebill");
        if(null != planebill)
        {
            planebill.set("isattachment", "1");
            SaveServiceHelper.save(new DynamicObject[] {planebill});
        }
        return message;
    }
    
    public static String syncImageToInvoiceCloud(DynamicObject planebill) {
    	String message="";
    	 // Unlike upload, the bill is found by matching the order's reimbursenum against billno.
    	 QFilter qFilter = new QFilter("billno", "=",
                 planebill.getString("reimbursenum"));
         DynamicObject reimbursebill = QueryServiceHelper.queryOne("er_tripreimbursebill",
                 "id,billno,creator,costcompany", new QFilter[] {qFilter});
         String ordernum=planebill.getString("ordernum");
         if(null==reimbursebill)
         {
        	 log.info("订单：{} 影像信息推送发票云订单不存在关联的差旅报销单。",ordernum);
        	 message=ResManager.loadKDString("订单影像信息推送发票云订单不存在关联的差旅报销单。","ImageServiceHelper_7", "fi-er-business");
        	 return message;
         }
         String serialno="";
         try {
       	// A push exception returns a localized message and nothing is saved.
       	serialno=ImageUtils.pushInvoiceCloud(planebill, reimbursebill.getLong("costcompany"),reimbursebill.getLong("id"));
         }catch(Exception e)
         {
             log.info("订单：{}影像信息推送发票云异常：{},{}",ordernum, reimbursebill.getString("billno"),e.getMessage());
             message = ResManager.loadKDString("订单影像信息推送发票云异常。","ImageServiceHelper_8", "fi-er-business");
             return message;
        }
        IFormView view = ErAIUtils.getView("er_tripreimbursebill");
        IDataModel model = ErAIUtils.getModel(view, reimbursebill.getLong("id"));
        planebill = BusinessDataServiceHelper.loadSingle(planebill.getLong("id"), "er_planebill");
        // reimbursebill is already known to be non-null here; a null reloaded order falls through
        // to the generic failure message at the end.
        if(reimbursebill!=null && planebill!=null)
        {
        	log.info("订单影像信息推送发票云--1");
        	DynamicObjectCollection invoiceentries = model.getEntryEntity("invoiceentry");
        	log.info("订单影像信息推送发票云serialno为：" + serialno + "  --invoiceentrySize" + invoiceentries.size());
        	// A blank serial number stops the method before any change is saved.
        	if(StringUtils.isBlank(serialno))
        	{
        		log.warn("订单影像信息推送发票云返回serialno为空");
        		message = ResManager.loadKDString("订单影像信息推送发票云后返回的发票序列号为空。", "ImageServiceHelper_9", "fi-er-business");
        		return message;
        	}
        	else
        	{
        		for(DynamicObject invoiceentry : invoiceentries)
                {
                	// An invoice entry matches when its invoice number equals the ticket number,
                	// or when both order number and order type match the order.
                	if(StringUtils.equals(invoiceentry.getString("invoiceno"), planebill.getString("ticketnum"))
                			||(StringUtils.equals(invoiceentry.getString("invoiceordernum"), ordernum)
                					&&
                				StringUtils.equals(invoiceentry.getString("ordertype"), planebill.getString("ordertype"))
                			))
                	{
                		invoiceentry.set("serialno", serialno);
                		// 判断发票是否全部上传，上传完成，则回写影像上传时间
                        boolean isallUpload = invoiceentries.stream().
                        		anyMatch(v -> StringUtils.isBlank(v.getString("serialno")));   
                        if(!isallUpload)
                        {
                        	// 回写差旅报销单上的影像上传时间
                            model.setValue("receiveimagetime", new Date());
                        }
                        Long pkValue = ErCommonUtils.getPk(invoiceentry.getPkValue());
                        // 该发票头尚无对应的发票明细行时新增一行
                        boolean isCreate = model.getDataEntity(true).getDynamicObjectCollection("invoiceitementry").
                        		stream()
                				.anyMatch(v -> StringUtils.equals(v.getString("invoiceheadentryid"), pkValue.toString()));
                        if (!isCreate) {
                            int index = model.createNewEntryRow("invoiceitementry");
                            model.setValue("invoiceheadentryid", invoiceentry.getPkValue(), index);
                        }            		
                	}            	
                }
        		// 保存差旅报销单，成功后更新订单的推送状态
            	OperationResult save = OperationServiceHelper.executeOperate("save", "er_tripreimbursebill",new DynamicObject[] {model.getDataEntity(true)}, OperateOption.create());
            	// The order is flagged only after a successful save on a bill with at least one
            	// invoice entry. A successful save with no invoice entries falls through to the
            	// generic message.
            	if(save.isSuccess() && invoiceentries.size() > 0)
            	{
            		planebill.set("ispushinvoicecloud", "1");
                    SaveServiceHelper.save(new DynamicObject[] {planebill});
                    // null is the success signal for this method, unlike the message strings
                    // returned on failure.
                    return null;
            	}
            	else
            	{
            		if(!save.isSuccess())
            		{
            			log.error("订单：{}影像信息推送发票云异常，保存失败"+model.getValue("billno")+save.getMessage());
            			message = ResManager.loadKDString("订单影像信息推送发票云后差旅报销单保存失败。","ImageServiceHelper_10", "fi-er-business");
            			return message;
            		}            		
            	}
        	} 
        }
        // Reached when the reloaded order is null, or when the save succeeded but the bill had no
        // invoice entries.
        log.info("订单：{}影像信息推送发票云异常，订单或报销单不存在{}",ordernum, reimbursebill.getString("billno"));
        message = ResManager.loadKDString("订单影像信息推送发票云异常。", "ImageServiceHelper_8", "fi-er-business");
        return message;
    }
   
}
