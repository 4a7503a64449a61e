/*
 * Shows the authroziedcontent_tag of the er_biz_info record whose number equals the "server"
 * custom parameter, placing it in the content field. This is the same parameter that
 * TripAuthPlugin's hyperlink passes. The confirm button closes the form.
 */
package kd.fi.er.formplugin.trip.home;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TripGrantContentMobPlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object server = formShowParameter.getCustomParam("server");
        // Without a server parameter there is nothing to look up, so the form closes before
        // binding.
        if (server == null) {
            view.close();
        } else {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_biz_info", "authroziedcontent,authroziedcontent_tag", new QFilter[]{new QFilter("number", "=", server)});
            // If no record matches, the content field is left unchanged.
            if (dynamicObject == null) {
                return;
            }
            Object authroziedcontent_tag = dynamicObject.get("authroziedcontent_tag");
            model.setValue("content", authroziedcontent_tag);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"confirm"});
    }

    @Override
    public void click(EventObject evt) {
        Control btn = (Control) evt.getSource();
        String key = btn.getKey();
        IFormView view = this.getView();
        // Only the confirm key is handled, and it just closes the form.
        if (key.equals("confirm")) {
            view.close();
        }
    }

}
