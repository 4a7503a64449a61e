/*
 * Loads class-path resources for import. checkFileExists opens a resource through IscHelper's
 * class loader and raises a business exception when the resource is absent. impoortDTSFile passes
 * every .dts resource under a folder's dataTrigger and serviceFlow subfolders to
 * IscHelper.readDts. readFile drains a stream into a UTF-8 string. The methods share only the
 * static logger and do not call one another.
 */
package kd.fi.er.business.fileservice;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.isc.IscHelper;

import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * @description: 文件服务
 */
public class ErFileUtils {

    private static final Log logger = LogFactory.getLog(ErFileUtils.class);

    /**
     * The path is resolved by the class loader from the class-path root. The returned stream is
     * open and is the caller's to close.
     */
    public static InputStream checkFileExists(String path) {
        InputStream inputStream = IscHelper.class.getClassLoader().getResourceAsStream(path);
        if (inputStream == null) {
            throw new KDBizException(ResManager.loadKDString("文件或文件夹不存在。", "IscHelper_3", "fi-er-formplugin", new Object[0]));
        }
        return inputStream;
    }

    /**
     * 根据dts文件路径，导入本地的dts。
     * @param jsonuri json路径
     * @throws IOException io
     */
    public static void impoortDTSFile(String jsonuri) throws IOException {
        String reportContentPath = "classpath:/" +  jsonuri + "/";
        String dtsFilePattern = "*.dts";
        String dataTriggerPath = "dataTrigger/" + dtsFilePattern;
        String serviceFlowPath = "serviceFlow/" + dtsFilePattern;
        IscHelper.readDts(new PathMatchingResourcePatternResolver().getResources(reportContentPath + dataTriggerPath));
        IscHelper.readDts(new PathMatchingResourcePatternResolver().getResources(reportContentPath + serviceFlowPath));
    }


    /**
     * 读取指定文件
     *
     * @param inputStream 文件输入流
     * @return 文件内容，读取失败时为空字符串
     */
    public static String readFile(InputStream inputStream) {
        // Closing the buffered wrapper also closes the caller's stream. On IOException the error
        // is logged and the empty string is returned, so a failed read looks the same as an empty
        // file.
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
            // The stream is read in chunks until it ends; the content returned is every byte read.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = bufferedInputStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoding happens only after all bytes are collected, so a multi-byte character split
            // across two 8192-byte chunks still decodes correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("kd.fi.er.business.isc.IscHelper.readFile>>>读取文件失败:", e);
        }

        return "";
    }
}
