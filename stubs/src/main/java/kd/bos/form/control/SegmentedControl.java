// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SegmentedControlSelectListener;

/** A segmented control: its select listeners hear the segment the user picks. */
public class SegmentedControl extends Control {
    private final List<SegmentedControlSelectListener> listeners = new ArrayList<>();

    public void addSegmentedControlSelectListener(SegmentedControlSelectListener segmentedControlSelectListener) {
        listeners.add(segmentedControlSelectListener);
    }

    public List<SegmentedControlSelectListener> getSegmentedControlSelectListeners() {
        return listeners;
    }
}
