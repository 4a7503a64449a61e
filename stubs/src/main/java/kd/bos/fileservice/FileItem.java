// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.fileservice;

import java.io.InputStream;

/** A file to upload: name, path and content. */
public class FileItem {
    private final String name;
    private final String path;
    private final InputStream in;

    public FileItem(String name, String path, InputStream in) {
        this.name = name;
        this.path = path;
        this.in = in;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return in;
    }
}
