// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.filter;

/** A column of a saved filter scheme. */
public class SchemeFilterColumn extends CommonFilterColumn {
    public SchemeFilterColumn() {
    }
}
