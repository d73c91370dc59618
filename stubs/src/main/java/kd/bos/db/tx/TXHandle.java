/* Stand-in for the host platform: a transaction handle. The in-memory store has no
   transactions, so it does nothing. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    TXHandle() {
    }

    @Override
    public void close() {
    }
}
