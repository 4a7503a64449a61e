// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mq;

import standin.Queues;

/**
 * Publishes messages to one queue: consumers registered in the process get them, else they are kept.
 * A queue named in the setting standin.mq.down (names, comma-separated, or *) has no server: publishing throws.
 */
public class MessagePublisher {
    private final String region;
    private final String queue;

    public MessagePublisher(String region, String queue) {
        this.region = region;
        this.queue = queue;
    }

    public void publish(Object message) {
        String down = System.getProperty("standin.mq.down", "");
        if (down.equals("*") || java.util.Arrays.asList(down.split(",")).contains(queue)) {
            throw new kd.bos.exception.KDException(new kd.bos.exception.ErrorCode("mq", "message server not reachable: " + region + "/" + queue));
        }
        Queues.publish(queue, message);
    }

    public void close() {
    }
}
