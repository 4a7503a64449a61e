// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.print.service;

import java.io.InputStream;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;

/** The print service: there is no print renderer here, so a print job gives no files. */
public class BosPrintServiceHelper {
    public static InputStream getFileInputStream(Object value) {
        return kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().getInputStream(String.valueOf(value));
    }
    public static PrtAttach execPrint(PrintWork printWork) {
        return new PrtAttach();
    }
    public static String getTplIdByNum(String templateFormId) {
        return templateFormId;
    }
}
