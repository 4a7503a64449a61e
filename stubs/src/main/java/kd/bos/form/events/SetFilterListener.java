// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

/** Sets the filter of a field's selection list. */
@FunctionalInterface
public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
