// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.util;

import java.util.Map;

public class HttpClientUtils {
    public static String postjson(String text, Map<String, String> header, String param) {
        return null;
    }
}
