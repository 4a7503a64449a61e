package kd.fi.er.business.fileservice;

import java.io.InputStream;
import java.util.Map;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;

/**
 * 文件服务: stores files that outside services (the travel suppliers) offer for download in the
 * attachment file service.
 */
public class ErFileServiceHelper {

    private static final Log logger = LogFactory.getLog(ErFileServiceHelper.class);

    private ErFileServiceHelper() {
    }

    /**
     * 下载文件并上传到附件文件服务
     *
     * @param downloadUrl 下载地址
     * @param fileName    文件名
     * @param path        存放目录, e.g. "/trip/plane/"
     * @return the address of the stored file, null when the download failed
     */
    public static String uploadFile(String downloadUrl, String fileName, String path) {
        // The download result holds its stream under "in". A null map or a missing stream counts
        // as a failed download.
        Map<String, Object> data = HttpServiceHelper.doGetInputStream(downloadUrl);
        if (data == null || data.get("in") == null) {
            logger.info("ErFileServiceHelper.uploadFile: download failed, " + downloadUrl);
            return null;
        }
        FileService service = FileServiceFactory.getAttachmentFileService();
        // The stored path is path followed by fileName. For example, "/trip/plane/" and "a.pdf"
        // give "/trip/plane/a.pdf", so path must end with "/".
        FileItem fileItem = new FileItem(fileName, path + fileName, (InputStream) data.get("in"));
        return service.upload(fileItem);
    }
}
