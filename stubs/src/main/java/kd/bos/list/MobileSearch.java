// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.list;

import kd.bos.form.control.events.MobileSearchTextChangeListener;

import kd.bos.form.control.Control;

public class MobileSearch extends Control {
    /**
     * The listener is dropped in this stub, unlike the platform's control, which calls it when the
     * search text changes.
     */
    public void addMobileSearchTextChangeListener(MobileSearchTextChangeListener mobileSearchTextChangeListener) {
    }
}
