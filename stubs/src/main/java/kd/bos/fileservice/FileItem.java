// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {
    public FileItem(String name, String pathParam, InputStream in) {
    }
}
