// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent event);
}
