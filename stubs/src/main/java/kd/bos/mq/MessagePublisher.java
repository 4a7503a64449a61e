// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mq;

import standin.Queues;

/** Publishes messages to one queue: consumers registered in the process get them, else they are kept. */
public class MessagePublisher {
    private final String region;
    private final String queue;

    public MessagePublisher(String region, String queue) {
        this.region = region;
        this.queue = queue;
    }

    public void publish(Object message) {
        Queues.publish(queue, message);
    }

    public void close() {
    }
}
