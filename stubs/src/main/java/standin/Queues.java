// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/** The message queues of the process: a message goes to the queue's registered consumers, else it is kept. */
public final class Queues {
    private static final Map<String, List<MessageConsumer>> CONSUMERS = new ConcurrentHashMap<>();
    private static final Map<String, List<Object>> KEPT = new ConcurrentHashMap<>();

    private Queues() {
    }

    public static void register(String queue, MessageConsumer consumer) {
        CONSUMERS.computeIfAbsent(queue, k -> new ArrayList<>()).add(consumer);
    }

    public static void publish(String queue, Object message) {
        List<MessageConsumer> consumers = CONSUMERS.get(queue);
        if (consumers == null || consumers.isEmpty()) {
            KEPT.computeIfAbsent(queue, k -> new ArrayList<>()).add(message);
            Log.line("mq", "kept on " + queue + ": " + message);
            return;
        }
        String id = UUID.randomUUID().toString();
        // Consumers run at once on the publishing thread, one after another; a real message queue
        // delivers asynchronously on its own threads.
        for (MessageConsumer c : consumers) {
            c.onMessage(message, id, false, new MessageAcker());
        }
    }

    public static void clear() {
        CONSUMERS.clear();
        KEPT.clear();
    }

    /** The messages published with no consumer, by queue. */
    public static Map<String, List<Object>> kept() {
        return KEPT;
    }
}
