package kd.fi.er.business.reportmb.datahandler;

import kd.fi.er.business.reportmb.context.AbstractReportContext;

/**
 * 移动报表数据处理器: turns the report's data into what one part of the page shows.
 *
 * @param <T> the handled data
 */
public interface IMBReportDataHandler<T> {

    /**
     * Handlers built on AbstractTableDataHandler read their rows from the map given at
     * construction. The context supplies only page settings.
     */
    T doHandler(AbstractReportContext context);
}
