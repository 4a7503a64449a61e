// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.algo;

/** How rows of two row sets are joined. */
public enum JoinType {
    INNER,
    LEFT,
    RIGHT
}
