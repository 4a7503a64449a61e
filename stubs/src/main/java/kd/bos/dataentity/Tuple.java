// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity;

/** Two values. */
public class Tuple<A, B> {
    public A item1;
    public B item2;

    public Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public static <A, B> Tuple<A, B> create(A item1, B item2) {
        return new Tuple<>(item1, item2);
    }

    @Override
    public String toString() {
        return "(" + item1 + ", " + item2 + ")";
    }
}
