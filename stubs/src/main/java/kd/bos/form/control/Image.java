// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class Image extends Control {
    public void addUploadListener(UploadListener uploadListener) {
    }
    public void setUrl(String applierPicUrl) {
    }
}
