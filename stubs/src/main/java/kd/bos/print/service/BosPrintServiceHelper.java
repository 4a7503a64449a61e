// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.print.service;

import java.io.InputStream;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;

public class BosPrintServiceHelper {
    public static InputStream getFileInputStream(Object value) {
        return null;
    }
    public static PrtAttach execPrint(PrintWork printWork) {
        return null;
    }
    public static String getTplIdByNum(String templateFormId) {
        return null;
    }
}
