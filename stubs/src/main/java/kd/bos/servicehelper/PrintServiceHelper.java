// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper;

public class PrintServiceHelper {
    public static byte[] createSinglePdf(String pageId, String formId, String templateFormId, Object pkId) {
        return null;
    }
}
