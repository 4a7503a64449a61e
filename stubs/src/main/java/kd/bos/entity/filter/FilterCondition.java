// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.filter;

import java.util.List;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow;

    public FilterCondition() {
    }

    public FilterCondition(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
    public void createMetaData() {
    }
    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }
    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
