/* Stand-in for the host platform: transactions, which the in-memory store does not have. */
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    /**
     * A handle that does nothing.
     */
    public static TXHandle required() {
        return new TXHandle();
    }
}
