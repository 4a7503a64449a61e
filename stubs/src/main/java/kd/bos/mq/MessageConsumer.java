// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mq;

/** Receives the messages of a queue. */
public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
