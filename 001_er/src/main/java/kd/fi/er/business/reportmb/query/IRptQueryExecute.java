package kd.fi.er.business.reportmb.query;

import java.util.List;
import java.util.Map;

import kd.fi.er.business.reportmb.context.AbstractReportContext;
import kd.fi.er.business.reportmb.core.TableDO;

/**
 * 报表查询: queries every table of the context; the rows of a table are Object[] in the order of
 * its fields.
 */
public interface IRptQueryExecute {

    AbstractReportContext getContext();

    /**
     * Keys are the context's tables; each value holds that table's rows.
     */
    Map<TableDO, List<Object[]>> doExecute();
}
