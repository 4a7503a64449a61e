/*
 * Runs the query of every table in a report context in parallel and collects each table's rows.
 * doExecute submits one task per TableDO to a thread pool, and each task reads its table's data
 * set into arrays of column values. The calling thread then waits on the tasks in submission order
 * and fills a map keyed by table. An empty table list gives an empty map.
 */
package kd.fi.er.business.reportmb.query;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.er.business.reportmb.context.AbstractReportContext;
import kd.fi.er.business.reportmb.core.TableDO;

import org.apache.curator.shaded.com.google.common.collect.Lists;

public class MultiThreadQueryExecute implements IRptQueryExecute {

    private AbstractReportContext context;
    
    /**
     * Static, so every instance and every report submits to this one named pool.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("er_MultiThreadQueryExecute", 4, 12);

    public MultiThreadQueryExecute(AbstractReportContext context) {
        this.context = context;
    }

    @Override
    public AbstractReportContext getContext() {
        return this.context;
    }

    /**
     * 查询统一处理
     * 
     * 每个表在线程池中并行查询
     */
    @Override
    public Map<TableDO,List<Object[]>> doExecute() {
        List<TableDO> tables = this.context.getTables();
        Map<TableDO,List<Object[]>> map = Maps.newConcurrentMap();
        // Captured on the calling thread and passed to each submit together with its task, so the
        // tasks get the caller's request context.
        final RequestContext requestCxt = RequestContext.get();
        List<Future<Tuple<TableDO, List<Object[]>>>> tasks = Lists.newArrayListWithExpectedSize(tables.size());
        tables.stream().forEach(table -> {
            // 每个table创建独立的任务并提交
            tasks.add(THREAD_POOL.submit(new Callable<Tuple<TableDO, List<Object[]>>>() {
                // 拿到查询结果 -> 组装成Object[]
                @Override
                public Tuple<TableDO, List<Object[]>> call() throws Exception {
                    List<Object[]> list = Lists.newLinkedList();
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            table.getTableName(), table.getSelectSQL(), table.getQFilters().toArray(new QFilter[0]),
                            null)) {
                        RowMeta rowMeta = dataSet.getRowMeta();
                        while (dataSet.hasNext()) {
                            Row row = dataSet.next();
                            // Each row becomes an array as wide as the data set's field count,
                            // with values in the order of the select columns.
                            Object[] result = new Object[rowMeta.getFieldCount()];
                            Field[] fields = rowMeta.getFields();
                            for (int i = 0; i < fields.length; i++) {
                                result[i] = row.get(i);
                            }
                            list.add(result);
                        }
                    } catch (Exception e) {
                        // A query failure carries the table name as its error code and reaches the
                        // caller as the cause of the ExecutionException below.
                        throw new KDException(e,new ErrorCode(table.getTableName(),e.getMessage()));
                    }
                    return new Tuple<TableDO, List<Object[]>>(table, list);
                }
            }, requestCxt));
        });

        // 等待所有任务结束
        for (Future<Tuple<TableDO, List<Object[]>>> future : tasks) {
            try {
                Tuple<TableDO, List<Object[]>> tuple = future.get();
                map.put(tuple.item1, tuple.item2);
            } catch (InterruptedException ignore) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // The first failed task ends the method, and the tasks after it in the list are
                // not awaited.
                throw new KDBizException(e, new ErrorCode(e.getMessage(),e.getMessage()), new Object[] {});
            }
        }
        return map;
    }

}
