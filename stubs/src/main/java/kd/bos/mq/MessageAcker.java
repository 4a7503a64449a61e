// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;

/** A consumer confirms (ack) or drops (discard) each message it got. */
public class MessageAcker {
    private final List<String> acked = new ArrayList<>();
    private final List<String> discarded = new ArrayList<>();

    public void ack(String messageId) {
        acked.add(messageId);
    }

    public void discard(String messageId) {
        discarded.add(messageId);
    }

    public List<String> getAcked() {
        return acked;
    }

    public List<String> getDiscarded() {
        return discarded;
    }
}
