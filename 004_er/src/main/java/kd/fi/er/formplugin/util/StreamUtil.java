package kd.fi.er.formplugin.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Stream helpers.
 */
public class StreamUtil {

    /**
     * A filter that lets through the first element of each key, e.g. .filter(distinctByKey(x -> x.getString("number"))).
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        // Seen keys live as long as the predicate, so reusing it on a second stream drops keys met
        // in the first; the concurrent set lets parallel streams share it.
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }
}
