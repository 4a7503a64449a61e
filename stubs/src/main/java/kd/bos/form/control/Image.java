// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;

/** A picture control; a file can be uploaded on it (its upload listeners hear it). */
public class Image extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener uploadListener) {
        uploadListeners.add(uploadListener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    public void setUrl(String url) {
        shown("url=" + url);
    }
}
