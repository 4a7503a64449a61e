// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control.events;

public class MobileSearchTextChangeEvent {
    private String text;
    private Object source;

    public MobileSearchTextChangeEvent() {
    }

    /**
     * Always null here, as nothing sets it; the platform's event carries the typed text.
     */
    public String getText() {
        return text;
    }
    public Object getSource() {
        return source;
    }
}
