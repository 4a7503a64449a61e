// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control.events;

public class SegmentedControlSelectEvent {
    private String segmentKey;

    public SegmentedControlSelectEvent(String segmentKey) {
        this.segmentKey = segmentKey;
    }
    public String getSegmentKey() {
        return segmentKey;
    }
}
