// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.bd.service;

public class BaseDataCommonService {
    public static boolean isNewModel(String entityId) {
        return false;
    }
}
