// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.url;

public class UrlService {
    public static String getImageFullUrl(String avatarStr) {
        return null;
    }
    public static String getDomainContextUrl() {
        return null;
    }
}
