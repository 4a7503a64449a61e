/*
 * Before binding, fills the content field with the authroziedcontent_tag of the er_biz_info record
 * numbered by the "server" custom parameter, matching the form TripAuthPlugin opens.
 */
package kd.fi.er.formplugin.trip.home;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TripGrantContentPlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object server = formShowParameter.getCustomParam("server");
        // A missing server parameter closes the form instead of querying.
        if (server == null) {
            view.close();
        } else {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_biz_info", "authroziedcontent,authroziedcontent_tag", new QFilter[]{new QFilter("number", "=", server)});
            // If no record matches, the content field is left as it is.
            if (dynamicObject == null) {
                return;
            }
            Object authroziedcontent_tag = dynamicObject.get("authroziedcontent_tag");
            model.setValue("content", authroziedcontent_tag);
        }
    }

}
