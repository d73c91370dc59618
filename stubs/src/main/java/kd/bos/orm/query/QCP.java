/* Stand-in for the host platform: names of the compare types the code passes to QFilter. */
package kd.bos.orm.query;

public final class QCP {

    /**
     * The platform's QCP also names the other compare types; only these two exist here.
     */
    public static final String equals = "=";
    public static final String in = "in";

    private QCP() {
    }
}
