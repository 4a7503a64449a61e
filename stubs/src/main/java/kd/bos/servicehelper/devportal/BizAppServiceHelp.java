// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {
    public static String getAppIdByAppNumber(String appNum) {
        return appNum;
    }
    public static boolean isAllUserApp(String appId) {
        return true;
    }
}
