/*
 * Moves downloaded files into a bill's attachment panel through the temporary file cache and the
 * attachment file service. upload takes an order's image link, skips orders already attached,
 * sniffs the file type, and stores the file under the order number as uid. It reports the outcome
 * in a result map. buildInvoiceAttachmentMap turns an invoice-cloud attachment into an
 * attachment-panel row, resolving its file size and extension through fallbacks; the AttType enum
 * supplies the extension checks and the type-code mapping. uploadTempfile copies a cached
 * temporary file into the attachment file service under a generated path.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.common.model.attachment.AttachmentData;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件工具类
 */
public class AttachmentUtils {
    private static Log log = LogFactory.getLog(AttachmentUtils.class);

    /**
     * The result map holds "message" on an early exit or failure (empty when the order is already
     * attached) and "filePath" on success; isweb is unboxed, so it must be non-null.
     */
    public static Map<String, String> upload(IFormView view, IDataModel model, DynamicObject planebill, Boolean isweb) {

        Map<String, String> result = new HashMap<>();
        String message = "";

        String ordernum = planebill.getString("ordernum");
        String downloadlink = planebill.getString("downloadlink");
        log.info("影像信息文件原地址：{}", downloadlink);

        AttachmentPanel filePanel = (AttachmentPanel) view.getControl("attachmentpanel");
        if (null == filePanel) {
            log.info("订单：{} 影像信息上传差旅报销单不存在附件框：{},{}", planebill.getString("ordernum"));
            message = ResManager.loadKDString("订单影像信息上传差旅报销单不存在附件框。",
                    "AttachmentUtils_1", "fi-er-business");
            result.put("message", message);
            return result;
        }

        //原单据附件
        List<Map<String, Object>> attachmentRowDataInBill = filePanel.getAttachmentData();
        List<AttachmentData> attachmentDataInBill = JSON.parseArray(JSONArray.toJSONString(attachmentRowDataInBill), AttachmentData.class);
        Set<String> oldUids = attachmentDataInBill.stream().map(data -> data.getUid()).collect(Collectors.toSet());
        log.info("影像信息文件：{}", JSON.toJSONString(oldUids));
        // The order number doubles as the uid of the uploaded file, so a second call for the same
        // order finds it here and returns without downloading again.
        if (oldUids.contains(ordernum)) { //单据已有，则不处理
            result.put("message", message);
            return result;
        }

        List<Map<String, Object>> newAttachmentDatas = Lists.newArrayListWithExpectedSize(1);
        long currentTimeMillis = System.currentTimeMillis();
        AttachmentData attachmentDataForUpload = new AttachmentData();
        attachmentDataForUpload.setBillPkId(String.valueOf(model.getDataEntity().getPkValue()));
        String attachmentName = ordernum;

        // The helper's map is expected to carry the stream under "in"; a missing or null stream
        // ends the upload with the "no stream" message.
        Map<String, Object> data = HttpServiceHelper.doGetInputStream(downloadlink);
        InputStream inputStream = (InputStream) data.get("in");
        if (inputStream == null) {
            log.info("订单影像信息上传差旅报销单异常 no stream");
            message = ResManager.loadKDString("订单影像信息上传差旅报销单异常 no stream。",
                    "AttachmentUtils_3", "fi-er-business");
            result.put("message", message);
            return result;
        }

        String type = null;
        try {
            // guessContentTypeFromStream returns a MIME type such as "image/png", or null, not a
            // bare extension. The name suffix below is the subtype of that value. The stream
            // must support mark/reset for the sniff not to consume bytes that are read afterwards.
            String mimeType = URLConnection.guessContentTypeFromStream(inputStream);
            type = mimeType == null ? null : mimeType.substring(mimeType.indexOf('/') + 1);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // ordernum "A1" with sniffed type "png" becomes "A1.png"; a name already ending in ".png"
        // is left alone, and a null type leaves the bare order number.
        if (type != null && !attachmentName.endsWith("." + type)) {
            attachmentName = attachmentName + "." + type;
        }

        attachmentDataForUpload.setType(type);
        log.info("影像信息文件名称：{}", attachmentName);
        attachmentDataForUpload.setName(attachmentName);
        //影像信息下载文件上传到附件框;
        byte[] bytes;
        try {
            // This reads the whole file into memory after the type sniff, so the same bytes can be
            // written to the cache and their length used as the attachment size.
            bytes = ByteStreams.toByteArray(inputStream);
        } catch (IOException e) {
            log.info("订单：{}影像信息上传差旅报销单异常：{}", planebill.getString("ordernum"), e.getMessage());
            message = ResManager.loadKDString("订单影像信息上传差旅报销单异常。",
                    "AttachmentUtils_2", "fi-er-business");
            result.put("message", message);
            return result;
        }

        TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String filePath = "";
        // The web client needs a full URL from the cache; other clients get a relative one. Either
        // entry lives for 30000 in the cache's timeout unit.
        if (isweb) {//取全路径
            filePath = tempFile.saveAsFullUrl(attachmentName, new ByteArrayInputStream(bytes), 30000);
        } else {
            filePath = tempFile.saveAsUrl(attachmentName, new ByteArrayInputStream(bytes), 30000);
        }
        log.info("影像信息文件地址 redis ：{}", filePath);

        // Moves the cached file into the file service under app "em", this form and the bill id,
        // and returns the permanent path that replaces the temporary one.
        filePath = AttachmentServiceHelper.saveTempToFileService(filePath, "em", view.getEntityId(), model.getDataEntity(true).getLong("id"), attachmentName);
        log.info("影像信息文件地址：{}", filePath);

        attachmentDataForUpload.setUrl(filePath);
        attachmentDataForUpload.setSize(bytes.length);
        attachmentDataForUpload.setClient("web");
        attachmentDataForUpload.setUid(ordernum);
        attachmentDataForUpload.setEntityNum(model.getDataEntityType().getName());
        attachmentDataForUpload.setStatus("success");
        attachmentDataForUpload.setLastModified(currentTimeMillis);
        attachmentDataForUpload.setCreatedate(currentTimeMillis);

        log.info("影像信息文件：{}", JSON.toJSON(attachmentDataForUpload));
        newAttachmentDatas.add((Map<String, Object>) JSON.toJSON(attachmentDataForUpload));
        // Uploads only the single new row to "attachmentpanel"; rows already in the panel are not
        // sent again.
        AttachmentServiceHelper.upload(view.getEntityId(), model.getDataEntity(true).getLong("id"), "attachmentpanel", newAttachmentDatas);
        result.put("filePath", filePath);

        return result;
    }

    /**
     * 生成发票云附件的附件面板数据
     *
     * @param attachment 发票云单据附件DTO
     * @return 附件面板数据
     */
    public static Map<String, Object> buildInvoiceAttachmentMap(InvoiceAttachmentVo attachment) {
        // Returns null when attachment sync is off, in a development environment, or when the
        // download yields no stream; callers must handle a null row.
        if (KingdeeInvoiceCloudConfig.syncInvoiceAttachmentToBill()
                && !ErStdConfig.isDev()) {
            Map<String, Object> urlData = HttpServiceHelper.doGetInputStream(attachment.getLocalUrl());
            InputStream attachStream = (InputStream)urlData.get("in");
            if (attachStream == null){
                return null;
            }

            Long size = (Long)urlData.get("size");
            // 定义 size 的格式化输出方式
            String sizeFormatString = "urlData size: %d";
            // 格式化输出 size
            log.info(String.format(sizeFormatString, size));
            // 根据条件设置 size 的值
            try {
                // A positive size from the download is trusted; otherwise available() is used,
                // which is only the number of bytes readable without blocking and can be 0.
                size = (size != null && size > 0) ? size : (long)attachStream.available();
                // 定义文件可用空间的格式化输出方式
                String availableFormatString = "attachStream.available() : %d";
                // 格式化输出文件可用空间
                log.info(String.format(availableFormatString, attachStream.available()));

            } catch (Exception e) {
                log.info("发票集成,文件大小获取失败" + e.getMessage());
            }

            String originalFileName = attachment.getOriginalFileName();
            String extension = "";
            if (StringUtils.isNotBlank(originalFileName)) {
                // 获取最后一个点号的位置
                int lastIndexOfDot = originalFileName.lastIndexOf(46);
                // 如果找到了点号，提取后缀名
                if (lastIndexOfDot >= 0) {
                    // 从原始文件名中提取后缀名
                    String ext = originalFileName.substring(lastIndexOfDot + 1);
                    // 检查提取的后缀名是否是有效的，如果无效则设置为空字符串
                    extension = AttType.isValid(ext)?ext: "";
                }
            }

            // When the original file name gives no valid extension, the attachment's type code is
            // mapped instead, e.g. "1" gives "pdf" and an unmapped code gives "unknown".
            if (StringUtils.isBlank(extension)) {
                String attType = attachment.getAttachmentType();
                if (!StringUtils.isBlank(attType)) {
                    extension = AttType.getExtByType(attType);
                }
            }

            String attachmentName = attachment.getAttachmentName();
            // The display name prefers attachmentName over originalFileName. Name "invoice" with
            // extension "pdf" becomes "invoice.pdf", and "inv.v2" becomes "inv.v2.pdf" because
            // "v2" is not a valid extension.
            String fileName = StringUtils.isNotBlank(attachmentName) ? attachmentName : originalFileName;
            if (StringUtils.isNotBlank(fileName)) {
                int lastIndexOfDot = fileName.lastIndexOf(46);
                if (lastIndexOfDot < 0) {
                    fileName = fileName + "." + extension;
                } else {
                    String ext = fileName.substring(lastIndexOfDot + 1);
                    boolean valid = AttType.isValid(ext);
                    if (!valid) {
                        fileName = fileName + "." + extension;
                    }
                }
            } else {
                fileName = "default";
            }
            String filePath = CacheFactory.getCommonCacheFactory().getTempFileCache()
                            .saveAsFullUrl(fileName, attachStream, 3000);
            // When no size could be found, the file is read back from the attachment file service
            // at the cached path and its bytes are counted; if that read fails, 1024 is used so
            // the row still has a positive size.
            if (size <= 0){
                FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                try (InputStream inputStream = attachmentFileService.getInputStream(filePath)) {
                    byte[] bytes = ByteStreams.toByteArray(inputStream);
                    size = (long) bytes.length;
                    // 定义文件大小的格式化输出方式
                    String fileSizeFormatString = "FileServiceFactory.getAttachmentFileService() file size : %d";
                    // 将变量替换到格式化字符串中
                    log.info(String.format(fileSizeFormatString, size));
                } catch (IOException e) {
                    log.error("获取附件文件大小失败",e);
                    size = 1024L;
                }
            }
            // The invoice serial number is used as the panel uid without adding an invoice-cloud
            // prefix.
            String uid = attachment.getSerialNo();

            Map<String, Object> filePanelMap = new HashMap(8);
            //附件面板中uid取发票流水号
            filePanelMap.put("name", fileName);
            filePanelMap.put("size", size);
            filePanelMap.put("type", "pdf");
            filePanelMap.put("status", "success");
            filePanelMap.put("url", filePath);
            filePanelMap.put("uid", uid);
            filePanelMap.put("description", attachment.getRemark());
            return filePanelMap;
        } else {
            log.info("发票集成,AbstractImportInvoicePlugin_getInvoiceAttachments: 未开启同步附件");
            return null;
        }
    }


    /**
     * Maps invoice-cloud attachment type codes to file extensions and checks whether a file
     * extension is accepted.
     */
    public static enum AttType {
        PDF("1", "pdf"),
        PNG("2", "png"),
        DOC("3", "doc"),
        XLS("6", "xls"),
        PPTX("7", "ppt"),
        TXT("8", "txt");

        private String type;
        private String extension;
        public static final String DOT = ".";
        public static final String REGEX = "(doc|docx|pdf|txt|rtf|odt|wps|wpd|pages|xls|xlsx|csv|ods|fods|ots|gnumeric|numbers|ppt|pptx|pps|ppsx|odp|fodp|otp|key|jpg|jpeg|png|gif|bmp|tiff|psd|mp3|wav|m4a|mp4|mov|avi|mkv|flv|zip|rar|7z|tar)";

        AttType(String type, String extension) {
            this.type = type;
            this.extension = extension;
        }

        // 判断扩展名是否是有效的附件类型
        public static boolean isValid(String extension) {
            // Extensions are matched case-sensitively, and anything longer than 4 characters is
            // rejected even if REGEX lists it, e.g. "docx" passes but "numbers" and "PDF" do not.
            return extension != null && extension.length() > 0 && extension.length() <= 4 && extension.matches(REGEX);
        }

        /**
         * A blank code gives "unknown", as does a code that no constant has, e.g. "5"; "6" gives
         * "xls".
         */
        public static String getExtByType(String type) {
            if (StringUtils.isBlank(type)) {
                return "unknown";
            }
            AttType[] values = AttType.values();
            Optional<AttType> findFirst = Stream.of(values).filter(v -> v.getType().equals(type)).findFirst();
            if (findFirst.isPresent()) {
                return findFirst.get().getExtension();
            }
            return "unknown";
        }

        public String getType() {
            return type;
        }

        public String getExtension() {
            return extension;
        }
    }

    /**
     * 将临时文件缓存中的文件上传到附件文件服务
     *
     * @return 文件服务中的地址
     */
    public static String uploadTempfile(String url, String name) {

        // The url must name an entry still held in the temporary file cache; its stream is passed
        // straight into the FileItem for upload.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = cache.getInputStream(url);

        FileService service = FileServiceFactory.getAttachmentFileService();

        RequestContext requestContext = RequestContext.get();
        // A random UUID with its hyphens removed keeps the stored path unique even when two
        // uploads share a name.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), uuid, name);
        FileItem fileItem = new FileItem(name, pathParam, in);
        // The returned value is the file service's download URL, not the temporary cache url
        // passed in.
        String downUrl = service.upload(fileItem);

        return downUrl;
    }
}
