// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileService {
    public String upload(FileItem fileItem) {
        return null;
    }
    public InputStream getInputStream(String filePath) {
        return null;
    }
    public Object getFileServiceExt() {
        return null;
    }
}
