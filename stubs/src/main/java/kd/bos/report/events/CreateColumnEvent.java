// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.report.events;

public class CreateColumnEvent {
    public Object getColumns() {
        return null;
    }
    public Object getQueryParam() {
        return null;
    }
}
