// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control.events;

import java.util.EventObject;
import kd.bos.form.events.ContextMenuClickEvent;

public interface ClickListener {
    default void contextMenuClick(ContextMenuClickEvent e) {
    }
    void click(EventObject evt);
    default void beforeClick(BeforeClickEvent evt) {
    }
}
