// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.report;

/** A column of a report. */
public abstract class AbstractReportColumn {
}
