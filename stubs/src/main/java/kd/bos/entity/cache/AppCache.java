// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.cache;

public class AppCache {
    public static Object get(String text) {
        return null;
    }
}
