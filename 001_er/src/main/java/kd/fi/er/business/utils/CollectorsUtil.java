package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Stream collectors for amounts.
 */
public class CollectorsUtil {

    /**
     * Sums the BigDecimal the mapper gives for each element; a null amount counts as zero.
     */
    public static <T> Collector<T, ?, BigDecimal> summingBigDecimal(Function<? super T, BigDecimal> mapper) {
        // Zero is the identity, so an empty stream gives 0 and never null. BigDecimal.add keeps
        // the larger scale: 1.50 plus 2 gives 3.50.
        return Collectors.reducing(BigDecimal.ZERO, t -> {
            BigDecimal amount = mapper.apply(t);
            return amount == null ? BigDecimal.ZERO : amount;
        }, BigDecimal::add);
    }
}
