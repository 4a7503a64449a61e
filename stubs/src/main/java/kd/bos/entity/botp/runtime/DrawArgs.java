// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.runtime;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** What to draw into an open target page: source entity and rows, target entity, rule. */
public class DrawArgs extends PushArgs {
    private String targetPageId;
    private boolean buildConvReport;
    private final ListSelectedRowCollection selectedRowsColl = new ListSelectedRowCollection();

    public DrawArgs() {
    }

    public DrawArgs(String sourceEntityNumber, String targetEntityNumber, String ruleId, ListSelectedRowCollection rows,
        String targetPageId) {
        setSourceEntityNumber(sourceEntityNumber);
        setTargetEntityNumber(targetEntityNumber);
        setRuleId(ruleId);
        if (rows != null) {
            selectedRowsColl.addAll(rows);
        }
        this.targetPageId = targetPageId;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRowsColl;
    }

    @Override
    public void setSelectedRows(java.util.List<kd.bos.entity.datamodel.ListSelectedRow> selectedRows) {
        selectedRowsColl.clear();
        selectedRowsColl.addAll(selectedRows);
    }

    public String getTargetPageId() {
        return targetPageId;
    }

    public void setTargetPageId(String targetPageId) {
        this.targetPageId = targetPageId;
    }

    public void setBuildConvReport(boolean buildConvReport) {
        this.buildConvReport = buildConvReport;
    }
}
