// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity;

public class Tuple<A, B> {
    public static Tuple create(Object startDate, Object endDate) {
        return null;
    }
    public Object item2;
    public Object item1;
    public Tuple(Object table, Object list) {
    }
}
