// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

/** The current session: the views open in it, by page id. */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return FormView.byPageId(pageId);
    }
}
