// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.base.utils.msg;

/** Messages of the base data service by code (there is no message table here: the code is the text). */
public class BaseMessage {
    public static String getMessage(String code) {
        return code;
    }
}
