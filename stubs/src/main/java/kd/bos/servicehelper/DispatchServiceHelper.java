// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper;

public class DispatchServiceHelper {
    public static Object invokeBizService(String text, String text2, String text3, String method, Object[] values) {
        return null;
    }
    public static Object invokeBOSService(String invokeAppid, String text, String text2, Object[] values) {
        return null;
    }
}
