// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.plugin.args;

import java.math.BigDecimal;
import java.util.List;
import kd.bos.entity.datamodel.ListSelectedRow;

public class BeforeBuildRowConditionEventArgs {
    public BigDecimal getCustQFilters() {
        return null;
    }
    public void setCustFilterExpression(String text) {
    }
    public void setCustFilterDesc(String errorMsg) {
    }
    public List<ListSelectedRow> getSelectedRows() {
        return null;
    }
}
