// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.bill.events;

import kd.bos.entity.api.AICommand;
import kd.bos.entity.api.ApiResult;

public class AICommandEvent {
    public void setResult(ApiResult result) {
    }
    public AICommand getCommand() {
        return null;
    }
}
