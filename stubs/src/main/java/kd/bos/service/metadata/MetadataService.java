// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.service.metadata;

/** Reads designer metadata: there is none here, so an operation's metadata is empty (null). */
public class MetadataService {
    public String loadEntityOperationMeta(String entityName, String operationKey) {
        return null;
    }
}
