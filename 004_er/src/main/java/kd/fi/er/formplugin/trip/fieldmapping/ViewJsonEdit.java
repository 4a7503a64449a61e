/*
 * Shows the form's custom parameter "params" as pretty-printed JSON in the "codeeditap" code
 * editor once data is bound. Map entries whose value is null are still written out rather than
 * dropped, so every key passed in stays visible.
 */
package kd.fi.er.formplugin.trip.fieldmapping;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;

import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ViewJsonEdit extends AbstractFormPlugin{

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Object params = this.getView().getFormShowParameter().getCustomParam("params");
        String json = JSON.toJSONString(params,
                new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue});

        CodeEdit result = (CodeEdit) this.getView().getControl("codeeditap");
        result.setText(json);

    }
}
