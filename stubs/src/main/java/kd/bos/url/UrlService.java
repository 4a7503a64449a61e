// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.url;

public class UrlService {
    public static String getImageFullUrl(String avatarStr) {
        return avatarStr == null || avatarStr.startsWith("http") ? avatarStr : getDomainContextUrl() + avatarStr;
    }
    public static String getDomainContextUrl() {
        return System.getProperty("standin.contextPath", "http://127.0.0.1:8080/ierp");
    }
}
