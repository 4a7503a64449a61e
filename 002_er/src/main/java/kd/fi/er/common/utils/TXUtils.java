package kd.fi.er.common.utils;

import java.util.function.Consumer;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * Runs work in the current transaction, or a new one when there is none; an exception marks the
 * transaction for rollback and is thrown on.
 */
public class TXUtils {

    public static void executeWithTX(Consumer<TXHandle> work) {
        try (TXHandle txHandle = TX.required()) {
            try {
                work.accept(txHandle);
            } catch (RuntimeException e) {
                // Marked inside the try-with-resources so the handle records the rollback before
                // close runs.
                txHandle.markRollback();
                throw e;
            }
        }
    }
}
