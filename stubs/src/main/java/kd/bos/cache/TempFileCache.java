// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class TempFileCache {
    public InputStream getInputStream(String url) {
        return null;
    }
    public String saveAsUrl(String attachmentName, ByteArrayInputStream byteArrayInputStream, int value) {
        return null;
    }
    public String saveAsFullUrl(String attachmentName, ByteArrayInputStream byteArrayInputStream, int value) {
        return null;
    }
}
