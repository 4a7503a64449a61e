// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.workflow.component;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;

/** The approval-record panel of a bill: it shows the approval data given to it. */
public class ApprovalRecord extends Control {
    private final Map<String, Object> parameters = new LinkedHashMap<>();
    private Object arData;

    public void setParameters(Map<String, Object> parameters) {
        this.parameters.putAll(parameters);
        shown("parameters=" + parameters);
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setArData(Object arData) {
        this.arData = arData;
        shown("arData=" + arData);
    }

    public Object getArData() {
        return arData;
    }
}
