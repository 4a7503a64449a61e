// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.runtime;

import java.util.List;
import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs {
    public void setSelectedRows(List<ListSelectedRow> selectedRows) {
    }
    public void setRuleId(String text) {
    }
    public void setTargetEntityNumber(String text) {
    }
    public void setAppId(String text) {
    }
    public void setSourceEntityNumber(String text) {
    }
}
