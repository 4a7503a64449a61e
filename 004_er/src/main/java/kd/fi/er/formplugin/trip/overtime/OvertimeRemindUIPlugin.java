/*
 * Shows a reminder dialog with the count passed in by the opener and two clickable labels. The
 * count comes from the custom parameter "count" and is written into the label "count" before data
 * binding, showing "0" when the parameter is absent. Clicking either label sends "go" or "wait"
 * back to the parent and closes the dialog.
 */
package kd.fi.er.formplugin.trip.overtime;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OvertimeRemindUIPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"wait", "go"});
    }

    @Override
    public void click(EventObject evt) {
        Label btn = (Label) evt.getSource();
        // Only the "go" label returns "go"; the only other registered listener is "wait", so every
        // other click returns "wait".
        if (btn.getKey().equals("go")) {
            getView().returnDataToParent("go");
        } else {
            getView().returnDataToParent("wait");
        }
        getView().close();
    }

    @Override
    public void beforeBindData(EventObject e) {
        showData();
    }

    private void showData() {
        FormShowParameter parameter = getView().getFormShowParameter();
        String count = parameter.getCustomParams().get("count") == null ? "0" : String.valueOf(parameter.getCustomParams().get("count"));
        Label count_label = this.getControl("count");
        count_label.setText(count);
    }
}
