// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.db.tx;

/** A transaction scope (statements commit as they run here; a rollback is recorded). */
public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public void close() {
    }
}
