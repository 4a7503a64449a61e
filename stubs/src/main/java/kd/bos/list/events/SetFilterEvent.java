// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.list.events;

/** A list sets its filter (the list form's own event). */
public class SetFilterEvent extends kd.bos.form.events.SetFilterEvent {
    public SetFilterEvent(Object source, String fieldName) {
        super(source, fieldName);
    }
}
