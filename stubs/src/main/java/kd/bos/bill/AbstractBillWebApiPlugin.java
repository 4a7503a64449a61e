// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.bill;

import java.util.Map;
import kd.bos.bill.events.AICommandEvent;

public abstract class AbstractBillWebApiPlugin {
    public void doAICommand(AICommandEvent e) {
    }
    public String getFormId() {
        return null;
    }
    public Map parseAIObjectByKey(Map params) {
        return null;
    }
}
