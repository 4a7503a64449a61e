// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.report.events;

public class SummaryEvent {
    public void setFormatSummaryValue(Object value) {
    }
}
