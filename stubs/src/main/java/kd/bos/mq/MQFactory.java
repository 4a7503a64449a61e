// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mq;

/** Creates publishers of message queues. */
public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(region, queue);
    }
}
