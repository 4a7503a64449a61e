// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.service.metadata;

public class MetadataService {
    public String loadEntityOperationMeta(String text, String text2) {
        return null;
    }
}
