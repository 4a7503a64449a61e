// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.chart;

/** Where a chart part (legend...) is placed. */
public enum Position {
    right
}
