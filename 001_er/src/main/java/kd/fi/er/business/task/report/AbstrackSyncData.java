/*
 * Copies expense bill rows into a flat detail entity for reporting, working in parallel slices.
 * sync takes a distributed lock per bill type and refuses to start while the status row still says
 * "A". It cuts the source into getTask() filters, by id for a full run or by modifytime for an
 * incremental run, and hands each filter to a thread pool. Each worker pages through its slice
 * with syncData and saveData, which map the rows, delete the bill's previous detail rows once per
 * run and save the new ones in one transaction. A status row and a run record keep progress,
 * totals and the last error; subclasses supply the bill type, query fields and field mapping.
 */
package kd.fi.er.business.task.report;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * <p>定义一些默认的数据同步的方法逻辑.</p>
 */
public abstract class AbstrackSyncData {

    private static Log logger = LogFactory.getLog(AbstrackSyncData.class);
    //同步状态实体与同步记录实体
    protected static final String ER_EXPENSEDATA_SYNC_TIME = "er_expensedata_sync_time";
    protected static final String ER_EXPENSEDATA_SYNCRECORD = "er_expensedata_syncrecord";
    // Bills whose old rows this run has already deleted, so a later page does not delete rows an
    // earlier page saved for the same bill.
    private final Set<Long> syncedBillIds = ConcurrentHashMap.newKeySet();

    /**
     * 同步数据：inputBeginDate 为空时按id全量同步，否则同步该时间之后修改的数据.
     *
     * @param inputBeginDate
     */
    public void sync(Date inputBeginDate) {
        logger.info("当前正在同步数据： " + getBillType());
        // The lock key includes the bill type, so different bill types can sync at the same time
        // while two runs of the same type exclude each other.
        String lockKey = "fi.er.business.abstracksyncdata." + getBillType();
        ThreadPool threadPool = null;

        // One row counter per slice; each counter is also that slice's paging offset, and all of
        // them are summed for the run record.
        final List<RefObject<AtomicInteger>> refObjects = new ArrayList<>(10);
        DLock dLock = DLock.create(lockKey);
        try {
            //加锁
            boolean isLock = dLock.tryLock(30 * 1000);
            if (isLock) {
                // The status row is a second guard beside the lock: it stays "A" from
                // saveExecStatus(true) until saveExecStatus(false), so a new run is refused while
                // another run's status is still open.
                if (!checkSyncStatus()) {
                    String message = String.format("%1$s%2$s", getBillName(), ResManager.loadKDString("当前正在执行同步任务，前稍后再试。", "AbstrackSyncData_1", "fi-er-business", new Object[0]));
                    logger.error(message);
                    return;
                }
                // syncTime is the upper bound of the incremental slices and is stored as
                // lastsynctime and as the record's begin time.
                final Date syncTime = new Date();
                // Cleared per run so each bill's old detail rows are deleted again by the first
                // page that meets the bill in this run.
                syncedBillIds.clear();

                List<QFilter> list = null;
                if (inputBeginDate == null) {
                    list = splitTimeWhenAllSync(syncTime);
                } else {
                    list = splitTimeWhenUpdatedSync(inputBeginDate, syncTime);
                }

                // One count per slice; a task whose syncData throws still counts down, because the
                // exception is caught before countDown.
                CountDownLatch countDownLatch = new CountDownLatch(list.size());
                //记录发生的异常
                final RefObject<Throwable> ex = new RefObject();
                try {
                    //同步的时候直接更新同步状态
                    saveExecStatus(Boolean.TRUE, syncTime, list.size());
                    threadPool = ThreadPools.newFixedThreadPool(getThreadPoolName() + getBillType(), getThreadNum().intValue());
                    final AtomicInteger syncedTasks = new AtomicInteger(0);
                    for (QFilter q : list) {
                        RefObject<AtomicInteger> refObject = new RefObject<>(new AtomicInteger(0));
                        refObjects.add(refObject);
                        threadPool.execute(() -> {
                            try {
                                // The second filter keeps only bill rows that have a detail line;
                                // a full run pages in createtime order and an incremental run in
                                // modifytime order.
                                syncData(getBillType(), new QFilter[]{q, getQfilter()}, getLengthPerQuery(), inputBeginDate == null ? "createtime" : "modifytime", refObject);
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                                ex.setValue(e);
                            }
                            // Reports the number of finished slices, e.g. 3 of 10, to the status
                            // row's syncing field after each task, whether it succeeded or not.
                            upateSyncing(syncedTasks.incrementAndGet());
                            countDownLatch.countDown();
                        });
                    }
                    countDownLatch.await();
                } catch (Exception e) {
                    logger.error(e.getMessage());
                    ex.setValue(e);
                } finally {
                    // Runs even if a worker or await failed: sets status "B" and syncing to the
                    // total, so checkSyncStatus lets the next run start.
                    saveExecStatus(Boolean.FALSE, syncTime, list.size());
                    long sum = refObjects.stream().mapToLong(ref -> ref.getValue().get()).sum();
                    logger.info(String.format("本次同步%s数据同步完成了%s条数据", getBillName(), sum));
                    // syncrange is "1" for a full run and "0" for an incremental run; the message
                    // holds the last exception's text and trace, or null.
                    saveSyncLog(inputBeginDate == null ? "1" : "0", syncTime, new Date(), sum, ex.getValue());
                }
            } else {
                logger.error(ResManager.loadKDString("尝试获取锁失败", "AbstrackSyncData_2", "fi-er-business", new Object[0]) + lockKey);
            }
        } catch (Exception e) {
            logger.error("数据同步异常", e);
        } finally {
            if (threadPool != null) {
                threadPool.close();
            }
            dLock.unlock();
        }
    }

    /**
     * 全量同步的时候，直接通过id进行切分
     *
     * @param date
     * @return
     */
    private List<QFilter> splitTimeWhenAllSync(final Date date) {
        // The id range spans the whole source bill table without a filter; each task narrows its
        // slice later with getQfilter.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(getBillType(), "min(id) as min, max(id) as max, count(id) as count", new QFilter[]{});
        return splitById("id", dynamicObject.getLong("min"), dynamicObject.getLong("max"), getTask());
    }

    /**
     * 按照时间的切割的逻辑哟
     *
     * @param date
     * @return
     */
    private List<QFilter> splitTimeWhenUpdatedSync(final Date inputBeginDate, final Date date) {
        // Slices run on modifytime from the caller's begin date up to this run's sync time.
        return splitByTime("modifytime", inputBeginDate, date, getTask());
    }

    /**
     * 按照字段的值将数据分成了N份数据
     *
     * @param field
     * @param begin 开始时间
     * @param end   结束时间
     * @param n     分成多少份
     * @return
     */
    protected static List<QFilter> splitByTime(String field, final Date begin, final Date end, final Long n) {
        final Long start = begin.getTime();
        // Each slice is d milliseconds wide, and integer division leaves the remainder in the last
        // slice. Example: begin at 0 ms, end at 1000 ms and n = 3 give d = 333 and slices [0,333),
        // [333,666), [666,1000). The first slice starts at begin itself and the last stops before
        // end.
        final long d = (end.getTime() - start) / (n);
        List<QFilter> list = new ArrayList<>((n).intValue());
        for (int i = 0; i < n; i++) {
            QFilter qFilterOne = null;
            if (i > 0 && i < n - 1) {
                qFilterOne = new QFilter(field, ">=", new Date(start + i * d));
                qFilterOne.and(field, "<", new Date(start + (i + 1) * d));
            } else if (i == 0) {
                qFilterOne = new QFilter(field, ">=", begin);
                qFilterOne.and(field, "<", new Date(start + (i + 1) * d));
            } else if (i == n - 1) {
                qFilterOne = new QFilter(field, ">=", new Date(start + i * d));
                qFilterOne.and(field, "<", end);
            }
            list.add(qFilterOne);
        }
        return list;
    }


    protected static List<QFilter> splitById(String field, final Long min, final Long max, final Long n) {

        // Cuts ids the same way, but the last slice includes max. Example: min 100, max 1100 and n
        // = 10 give d = 100 and slices [100,200) up to [1000,1100]. When max - min is smaller than
        // n, d is 0, so every slice but the last is empty and the last takes [min, max].
        final long d = (max - min) / (n);
        List<QFilter> list = new ArrayList<>(2);
        for (int i = 0; i < n; i++) {
            QFilter qFilterOne = null;
            if (i > 0 && i < n - 1) {
                qFilterOne = new QFilter(field, ">=", min + i * d);
                qFilterOne.and(field, "<", min + (i + 1) * d);
            } else if (i == 0) {
                qFilterOne = new QFilter(field, ">=", min);
                qFilterOne.and(field, "<", min + (i + 1) * d);
            } else if (i == n - 1) {
                qFilterOne = new QFilter(field, ">=", min + i * d);
                qFilterOne.and(field, "<=", max);
            }
            list.add(qFilterOne);
        }
        return list;
    }

    /**
     * @param begin 标识是否是开始执行还是结束执行
     * @param syncTime
     * @param tasks
     */
    private void saveExecStatus(boolean begin, Date syncTime, Integer tasks) {
        // There is one status row per bill type, found by billtype; it is created with its
        // createtime on first use.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                ER_EXPENSEDATA_SYNC_TIME,
                "billtype, createtime, modifytime, billstatus, lastsynctime,syncing, total",
                new QFilter[]{new QFilter("billtype", "=", getBillType())});
        if (dynamicObject == null) {
            dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(ER_EXPENSEDATA_SYNC_TIME));
            dynamicObject.set("createtime", new Date());
        }
        // Start sets status "A", the total slice count, syncing 0 and lastsynctime to this run's
        // syncTime. End sets status "B" and sets syncing to the count passed in, which sync passes
        // as the total.
        if (begin == true) {
            dynamicObject.set("billtype", getBillType());
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("lastsynctime", syncTime);
            dynamicObject.set("billstatus", "A");
            dynamicObject.set("total", tasks);
            dynamicObject.set("syncing", 0);
        } else {
            dynamicObject.set("syncing", tasks);
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("billstatus", "B");
        }
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    private void upateSyncing(Integer syncing) {
        // Called from worker threads after each slice. It relies on the status row that
        // saveExecStatus(true) loaded or created before any task started, and each call reloads
        // and saves that row, changing only syncing.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                ER_EXPENSEDATA_SYNC_TIME,
                "billtype, createtime, modifytime, billstatus, lastsynctime, total, syncing",
                new QFilter[]{new QFilter("billtype", "=", getBillType())});
        dynamicObject.set("syncing", syncing);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 保存同步记录
     *
     * @param syncrange
     * @param begin
     * @param end
     * @param count
     * @param ex
     */
    private void saveSyncLog(String syncrange, Date begin, Date end, Long count, Throwable ex) {
        // A new record is written for each run, so this entity keeps a history of runs rather than
        // one row per bill type.
        DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(ER_EXPENSEDATA_SYNCRECORD));
        dynamicObject.set("billtype", getBillType());
        dynamicObject.set("begintime", begin);
        dynamicObject.set("endtime", end);
        dynamicObject.set("message", getErrorMsg(ex));
        dynamicObject.set("count", count);
        dynamicObject.set("enable", "1");
        dynamicObject.set("status", "A");
        dynamicObject.set("syncrange", syncrange);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 检查同步状态
     *
     * @return
     */
    private boolean checkSyncStatus() {
        // Having no status row yet, or any value other than "A", lets the sync run.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                ER_EXPENSEDATA_SYNC_TIME, "billstatus",
                new QFilter[]{new QFilter("billtype", "=", getBillType())});
        if (dynamicObject != null && "A".equals(dynamicObject.get("billstatus"))) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * 按单据id删除原来有的数据
     *
     * @param ids
     */
    void deleteOldDataByBillIds(List<Long> ids) {
        // fbillid is the target table column that holds the source bill id.
        deleteOldDataByField(ids, "fbillid");
    }

    /**
     * 根据字段删除老数据，直接执行sql，不再创建数据实体
     *
     * @param ids
     */
    private void deleteOldDataByField(List<Long> ids, String field) {
        DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType(getTargetEntity());
        String tableName = dynamicObjectType.getAlias();
        String delete = null;
        String params = null;
        // When the target entity has a multi-basedata reimbursers property, its child rows are
        // deleted first, because the subquery finds them through the main rows that the second
        // statement then deletes.
        if (dynamicObjectType.getProperties().get("reimbursers") instanceof MulBasedataProp) {

            MulBasedataProp prop = (MulBasedataProp) (dynamicObjectType.getProperties().get("reimbursers"));
            delete = " delete FROM " + prop.getAlias() + "   WHERE fid in ( select fid from " + tableName + " where " + field + " IN (%s) )";
            // One placeholder per id, e.g. three ids give "?,?,?"; saveData calls this only with a
            // non-empty list.
            params = Stream.generate(() -> "?").limit(ids.size()).collect(Collectors.joining(","));
            delete = String.format(delete, params);
            DB.execute(DBRoute.of("fi"), delete, ids.toArray());
        }

        delete = " delete FROM " + tableName + "   WHERE " + field + " IN (%s) ";
        params = Stream.generate(() -> "?").limit(ids.size()).collect(Collectors.joining(","));
        delete = String.format(delete, params);
        DB.execute(DBRoute.of("fi"), delete, ids.toArray());
    }


    /**
     * 同步单据数据至明细数据表，在保存之前需要删除原始的数据
     *
     * @param billType
     * @param qFilters
     * @param length
     * @param orderby
     * @param refObject
     * @return
     */
    protected DataSet syncData(String billType, QFilter[] qFilters, Long length, String orderby, RefObject<AtomicInteger> refObject) {
        ORM orm = ORM.create();
        // The task's row counter is the offset: after a full first page of 1000 rows, the next
        // call starts at row 1000. Paging relies on the order given by orderby.
        DataSet dataSet = orm.queryDataSet(getClass().getName() + "." + billType, billType, getSql(), qFilters, orderby, refObject.getValue().get(), length.intValue());
        //如果数据达到了最大值，自动获取下一批数据
        if (saveData(dataSet, refObject)) {
            syncData(billType, qFilters, length, orderby, refObject);
        }

        return dataSet;
    }

    /**
     * 保存数据，返回本批是否取满
     *
     * @param dataSet
     * @param refObject
     */
    private boolean saveData(DataSet dataSet, RefObject<AtomicInteger> refObject) {
        DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType(getTargetEntity());
        //迭代器，数据需要一个个的过来
        Iterator<Row> iterator = dataSet.iterator();
        int i = 0;
        List<DynamicObject> list = new ArrayList(getLengthPerQuery().intValue());
        while (iterator.hasNext()) {
            Row row = iterator.next();
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            //优先取分录上的费用承担公司和部门，否则取表头的
            if (row.get("entrycostcompany") != null && ErCommonUtils.getPk(row.get("entrycostcompany")).longValue() != 0L) {
                dynamicObject.set("costcompany", ErCommonUtils.getPk(row.get("entrycostcompany")));
                dynamicObject.set("costdept", ErCommonUtils.getPk(row.get("entrycostdept")));
            } else if (row.get("costcompany") != null && ErCommonUtils.getPk(row.get("costcompany")).longValue() != 0L) {
                dynamicObject.set("costcompany", ErCommonUtils.getPk(row.get("costcompany")));
                dynamicObject.set("costdept", ErCommonUtils.getPk(row.get("costdept")));
            }

            // Each key is a column alias from getSql's result, and each value is a target
            // property.
            Map<String, String> fieldMap = getFieldMap();
            for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
                dynamicObject.set(entry.getValue(), row.get(entry.getKey()));
            }
            //日期的转化处理逻辑公用,申请日期的年份，月份，季度
            dateConvertProcessor(row.getDate("bizdate"), dynamicObject);
            // Runs after the field map, so a subclass can override mapped values.
            dataConvertPostProcessor(row, dynamicObject);
            list.add(dynamicObject);
            i++;
        }
        /**
         * 保存之前，先把原始的数据删除
         */
        if (list.size() > 0) {
            // Delete and save share one transaction so a bill's old rows are not removed without
            // the new ones. A bill split across pages has its old rows deleted by its first page only.
            try (TXHandle h = TX.required()) {
                try {
                    //先删除老的数据
                    List<Long> billIds = list.stream().map(item -> item.getLong("billid")).filter(syncedBillIds::add).collect(Collectors.toList());
                    if (!billIds.isEmpty()) {
                        deleteOldDataByBillIds(billIds);
                    }
                    SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    // The rollback mark undoes the delete along with the failed save; the wrapped
                    // RuntimeException then ends this slice's paging and is recorded by the worker
                    // in sync.
                    h.markRollback();
                    throw e;
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                throw new RuntimeException(e);
            }
        }
        // Reached only after a successful save, so the counter, and with it the next offset,
        // advances by the rows just written.
        refObject.getValue().addAndGet(i);

        // A full page means getLengthPerQuery() rows, e.g. 1000; a page of 999 rows means the
        // slice is done.
        return i >= getLengthPerQuery();
    }

    /**
     * 数据同步日期转化处理器，所有的类都公用一个，所以放到这来
     */
    protected void dateConvertProcessor(Date applyDate,DynamicObject dynamicObject){
        if (applyDate == null) {
            return;
        }
            String year = DateFormatUtils.format(applyDate, "yyyy");
            dynamicObject.set("year", Integer.valueOf(year));
            dynamicObject.set("yearmonth", Integer.valueOf(DateFormatUtils.format(applyDate, "yyyyMM")));
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(applyDate);
            // Calendar field 2 is MONTH, counted from zero, so month index 4 gives 4/3+1 = 2. The
            // quarter digit is appended to the year text, so a date in May of year Y stores
            // yearmonth Y*100+5 and quarter Y*10+2.
            year = year + ((calendar.get(2) / 3) + 1);
            dynamicObject.set("quarter", Integer.valueOf(year));
    }

    /**
     * 数据之后转换保存
     *
     * @param row
     * @param dynamicObject
     */
    protected void dataConvertPostProcessor(Row row, DynamicObject dynamicObject) {
        //公用的方法，申请人还是要处理一下
        DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("reimbursers");

        // Adds the applier as the only reimburser; subclasses may replace this step.
        DynamicObject item = collection.addNew();
        item.set("fbasedataid_id", ErCommonUtils.getPk(row.get("applier")));
    }

    /**
     * 线程池名称前缀
     *
     * @return
     */
    protected String getThreadPoolName() {
        return "ErExpenseSyncDetailData";
    }

    /**
     * 获取每次返回的条数
     *
     * @return
     */
    protected Long getLengthPerQuery() {
        // Page size for each query, and also the threshold that decides whether another page is
        // fetched.
        return 1000L;
    }

    /**
     * 获取开启的任务数
     *
     * @return
     */
    protected Long getTask() {
        // Number of slices the source is cut into; each slice becomes one pool task.
        return 10L;
    }

    /**
     * 获取开启的线程数
     *
     * @return
     */
    protected Long getThreadNum() {
        // Fixed pool size; with the defaults, each of the 10 slices can run on its own thread.
        return 10L;
    }

    /**
     * 承载数据实体的基础类信息类
     *
     * @return
     */
    protected String getTargetEntity() {
        return "er_expense_detaildata";
    }

    /**
     * 获取数据同步的时候通用的filter
     *
     * @return
     */
    protected QFilter getQfilter() {
        // Combined with each slice filter, so only bill rows that have an expense entry line are
        // read.
        return QFilter.isNotNull("expenseentryentity.id");
    }

    /**
     * 删除不存的数据
     */
    protected abstract void deleteNotExist();

    /**
     * 获取单据数据的字段映射
     *
     * @return
     */
    protected abstract Map<String, String> getFieldMap();

    /**
     * 获取单据的类型
     *
     * @return
     */
    protected abstract String getBillType();

    /**
     * 获取单据名称
     *
     * @return
     */
    protected abstract String getBillName();

    /**
     * 获取单据同步的时候查询数据的sql
     *
     * @return
     */
    protected abstract String getSql();

    /**
     * 异常转为字符串
     *
     * @param ex
     * @return
     */
    private String getErrorMsg(Throwable ex) {
        if (ex == null)
            return null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(baos);
        ex.printStackTrace(pw);
        pw.flush();
        String s = baos.toString();

        // Skips past the first colon and the space after it to reach the exception message.
        int i = s.indexOf(":");
        i = i + 2;

        // "\r\n\tat " marks the first stack frame. PrintWriter uses the platform line separator,
        // so where that separator is not \r\n, j is -1 and the full trace alone is returned.
        int j = s.indexOf("\r\n\tat ");
        if (i > 0 && j > i) {
            // The result is the message, then a blank line, then the full trace.
            s = s.substring(i, j);
            s = s + "\r\n\r\n" + baos.toString();
        }

        return s;
    }

}
