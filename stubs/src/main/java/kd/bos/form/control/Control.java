// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control;

import kd.bos.form.IFormView;

/** A control of a form, known by its key; it records the state that plug-ins give it. */
public class Control {
    protected String key;
    protected IFormView view;

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public kd.bos.entity.datamodel.IDataModel getModel() {
        return view.getModel();
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** State a plug-in gave the control, in the view's record ("control KEY what"). */
    protected void shown(String what) {
        if (view instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) view).log().add("control " + key + " " + what);
        }
    }
}
