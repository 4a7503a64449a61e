// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.base.utils.msg;

public class BaseMessage {
    public static Object getMessage(String text) {
        return null;
    }
}
