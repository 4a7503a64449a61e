// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.cache;

public class ThreadCache {
    public static void remove(String text) {
    }
    public static boolean exists(String key) {
        return false;
    }
    public static void put(String text, Object value) {
    }
    public static Object get(String text) {
        return null;
    }
}
