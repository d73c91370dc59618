/* Stand-in for the host platform: a transaction handle. The in-memory store has no
   transactions, so neither marking a rollback nor closing does anything. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    TXHandle() {
    }

    /**
     * On the platform this makes close roll the transaction back; here earlier writes stay.
     */
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
