// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control;

import kd.bos.form.control.events.SegmentedControlSelectListener;

public class SegmentedControl extends Control {
    public void addSegmentedControlSelectListener(SegmentedControlSelectListener segmentedControlSelectListener) {
    }
}
