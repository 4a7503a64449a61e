// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.fileservice;

/** The file services of the process. */
public class FileServiceFactory {
    private static final FileService ATTACHMENTS = new FileService();

    /** A new host process (the runner): no files. */
    public static void clear() {
        ATTACHMENTS.clear();
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
