// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.bill;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.events.AICommandEvent;

/** Base of the web API plug-ins of a bill form (the form id is the one the plug-in is bound to). */
public abstract class AbstractBillWebApiPlugin implements IBillWebApiPlugin {
    private String formId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void doAICommand(AICommandEvent e) {
    }

    /** The bill data in the command's parameters (a copy of the map). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Map parseAIObjectByKey(Map params) {
        return new LinkedHashMap(params);
    }
}
