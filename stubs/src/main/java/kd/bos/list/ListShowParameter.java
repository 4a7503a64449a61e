// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

/** What a list (or a selection list) is opened with: the bill form it lists and its filter. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private boolean showApproved = true;
    private boolean showUsed = true;
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private Long useOrgId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final ListFilterParameter treeFilterParameter = new ListFilterParameter();
    private Object listUserOption;
    private final List<Object> selectedRows = new ArrayList<>();

    @Override
    protected String shownDetails() {
        boolean tree = !treeFilterParameter.getQFilters().isEmpty() || treeFilterParameter.getFilter() != null;
        boolean list = !listFilterParameter.getQFilters().isEmpty() || listFilterParameter.getFilter() != null;
        return ", billFormId=" + billFormId + (list ? ", filters=" + listFilterParameter : "") + (tree ? ", treeFilters=" + treeFilterParameter : "");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getFormName() {
        return getCaption();
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isShowApproved() {
        return showApproved;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public boolean isShowUsed() {
        return showUsed;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public boolean isShowFilter() {
        return showFilter;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public boolean isShowQuickFilter() {
        return showQuickFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public Long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public Object getListUserOption() {
        return listUserOption;
    }

    public void setListUserOption(Object listUserOption) {
        this.listUserOption = listUserOption;
    }

    public List<Object> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] rows) {
        selectedRows.clear();
        if (rows != null) {
            selectedRows.addAll(List.of(rows));
        }
    }
}
