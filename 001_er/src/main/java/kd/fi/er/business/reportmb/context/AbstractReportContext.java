/*
 * Holds what a mobile report's handlers share: the form view of the page and the list of tables
 * the report queries. Subclasses add their own report parameters. Both fields are plain mutable
 * references that stay null until set.
 */
package kd.fi.er.business.reportmb.context;

import java.util.List;

import kd.bos.form.IFormView;
import kd.fi.er.business.reportmb.core.TableDO;

/**
 * 移动报表上下文: the report page and the tables it queries.
 */
public abstract class AbstractReportContext {

    /**
     * AbstractTableDataHandler.getMonths reads the page's "bizdate" through this view and, when
     * the view is null, falls back to the months found in the rows.
     */
    private IFormView view;

    private List<TableDO> tables;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public List<TableDO> getTables() {
        return tables;
    }

    public void setTables(List<TableDO> tables) {
        this.tables = tables;
    }
}
