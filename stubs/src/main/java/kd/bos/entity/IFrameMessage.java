// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity;

public class IFrameMessage {
    public IFrameMessage(String text, String text2, String text3) {
    }
}
