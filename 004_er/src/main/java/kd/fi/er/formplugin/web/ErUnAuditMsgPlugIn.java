/*
 * Closes a small input dialog and hands its result back to the opener as a JSON string. OP holds
 * the clicked button key, btnok or btncancel, and msg holds the msg field.
 * ErUnAuditPlugIn.closedCallBack reads those two keys and carries on only for btnok.
 */
package kd.fi.er.formplugin.web;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ErUnAuditMsgPlugIn  extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btncancel","btnok"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("OP",key);            //operator
        paramMap.put("msg",this.getModel().getValue("msg"));  //msg
        String paramStr = SerializationUtils.toJsonString(paramMap);
        this.getView().returnDataToParent(paramStr);
        this.getView().close();
    }

}
