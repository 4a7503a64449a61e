// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mq;

public class MessageAcker {
    public void ack(String id) {
    }
    public void discard(String msgId) {
    }
}
