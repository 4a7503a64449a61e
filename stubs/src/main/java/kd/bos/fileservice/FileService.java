// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The attachment file service: files kept in memory under their path. */
public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    void clear() {
        files.clear();
    }

    /** Stores the file; returns its path. */
    public String upload(FileItem item) {
        try {
            files.put(item.getPath(), item.getInputStream().readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    public InputStream getInputStream(String path) {
        byte[] content = files.get(path);
        if (content == null) {
            throw new IllegalArgumentException("no file " + path);
        }
        return new ByteArrayInputStream(content);
    }

    public FileServiceExt getFileServiceExt() {
        return new FileServiceExt();
    }

    /** Path helpers of the file service. */
    public static class FileServiceExt {
        /** The stored path of a file URL (the URL decoded, without its query). */
        public String getRealPath(String url) {
            String path = java.net.URLDecoder.decode(url, java.nio.charset.StandardCharsets.UTF_8);
            int q = path.indexOf('?');
            return q < 0 ? path : path.substring(0, q);
        }
    }
}
