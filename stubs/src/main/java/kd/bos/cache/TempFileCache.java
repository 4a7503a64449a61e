// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Temporary files kept in memory under a URL. */
public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    void clear() {
        files.clear();
    }

    public String saveAsUrl(String name, InputStream content, int timeoutSeconds) {
        try {
            return saveAsUrl(name, content.readAllBytes(), timeoutSeconds);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * timeoutSeconds is ignored in this stub, so bytes stay in memory until clear(); the
     * platform's temp file cache lets them expire after that time.
     */
    public String saveAsUrl(String name, byte[] content, int timeoutSeconds) {
        String url = "tempfile/" + UUID.randomUUID() + "/" + name;
        files.put(url, content);
        return url;
    }

    public String saveAsFullUrl(String name, InputStream content, int timeoutSeconds) {
        return System.getProperty("standin.contextPath", "http://127.0.0.1:8080/ierp/") + saveAsUrl(name, content, timeoutSeconds);
    }

    public InputStream getInputStream(String url) {
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            if (url.endsWith(e.getKey())) {
                return new ByteArrayInputStream(e.getValue());
            }
        }
        return null;
    }
}
