// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.runtime;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class DrawArgs {
    public Object getRuleId() {
        return null;
    }
    public void setAppId(String text) {
    }
    public DrawArgs(String sourceEntityNumber, String targetEntityNumber, String ruleId, ListSelectedRowCollection selectedRowsColl, String targetPageId) {
    }
    public void setBuildConvReport(boolean flag) {
    }
    public void setRuleId(String ruleId) {
    }
    public void setTargetPageId(Object value) {
    }
    public Object getSelectedRows() {
        return null;
    }
    public void setTargetEntityNumber(String targetBillType) {
    }
    public void setSourceEntityNumber(String entityName) {
    }
    public DrawArgs() {
    }
}
