// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.utils;

public class Uuid8 {
    public static String generateShortUuid() {
        return null;
    }
}
