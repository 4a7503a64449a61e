// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.format;

/** The formatters of each kind of value. */
public class FormatFactory {
    public static NumberFormat get(FormatTypes type) {
        return new NumberFormat();
    }
}
