// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.filter;

/** A filter column of base data. */
public class CommonBaseDataFilterColumn extends CommonFilterColumn {
    public CommonBaseDataFilterColumn() {
    }
}
