// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.algo;

/** Creates row sets in memory. */
public class Algo {
    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }
}
