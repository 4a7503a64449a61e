package kd.fi.er.business.reportmb.query;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.reportmb.context.AbstractReportContext;
import kd.fi.er.business.reportmb.core.TableDO;

/**
 * 通用查询代理: prepares the tables before the query runs. The pages add a filter even when the
 * user chose nothing for it (a null filter means "no condition"), so the null filters are dropped
 * here; the query time is logged.
 */
public class CommonQueryExecuteProxy implements IRptQueryExecute {

    private static final Log logger = LogFactory.getLog(CommonQueryExecuteProxy.class);

    private final IRptQueryExecute target;

    public CommonQueryExecuteProxy(IRptQueryExecute target) {
        this.target = target;
    }

    @Override
    public AbstractReportContext getContext() {
        return target.getContext();
    }

    @Override
    public Map<TableDO, List<Object[]>> doExecute() {
        List<TableDO> tables = getContext().getTables();
        if (tables != null) {
            // Changes the context's tables in place before the target reads them; the filter lists
            // must be modifiable.
            tables.forEach(table -> table.getQFilters().removeIf(Objects::isNull));
        }
        // Only the target's query is timed, not the cleanup above; the table count is logged as 0
        // when there are none.
        long start = System.currentTimeMillis();
        Map<TableDO, List<Object[]>> data = target.doExecute();
        logger.info(String.format("移动报表查询%s张表，耗时%sms", tables == null ? 0 : tables.size(),
                System.currentTimeMillis() - start));
        return data;
    }
}
