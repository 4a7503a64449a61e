// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** HTTP calls. */
public class HttpClientUtils {
    /** POSTs a JSON body with the headers; returns the response body. */
    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        if (header != null) {
            header.forEach(c::setRequestProperty);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }
}
