// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private List<Map<String, Object>> attachmentData = new java.util.ArrayList<>();
    private final List<UploadListener> uploadListeners = new java.util.ArrayList<>();

    public AttachmentPanel() {
    }

    public AttachmentPanel(List<Map<String, Object>> attachmentData) {
        this.attachmentData = attachmentData;
    }
    /** The panel's data: on a form, what was uploaded to this panel of its bill (AttachmentServiceHelper). */
    private List<Map<String, Object>> data() {
        return view == null ? attachmentData
            : kd.bos.servicehelper.AttachmentServiceHelper.panelData(view.getEntityId(), view.getModel().getDataEntity().getPkValue(), key);
    }
    public Object remove(Map<String, Object> e) {
        data().remove(e);
        return e;
    }
    public void upload(List<Map<String, Object>> needShowAttachData) {
    }
    public void addOperaClickListener(AttachmentOperaClickListener attachmentOperaClickListener) {
    }
    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }
    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }
    public List<Map<String, Object>> getAttachmentData() {
        return new java.util.ArrayList<>(data());
    }
}
