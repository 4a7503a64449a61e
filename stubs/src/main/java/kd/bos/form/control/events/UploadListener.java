// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control.events;

public interface UploadListener {
    default void afterUpload(UploadEvent evt) {
    }
    default void afterRemove(UploadEvent evt) {
    }
    default void remove(UploadEvent evt) {
    }
    default void upload(UploadEvent evt) {
    }
}
