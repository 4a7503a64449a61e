// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent setFilterEvent);
}
