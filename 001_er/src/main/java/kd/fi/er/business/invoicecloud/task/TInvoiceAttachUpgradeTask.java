/*
 * A scheduled task that copies invoice attachment records of bills not yet upgraded from
 * T_ER_INVATTACHHB into t_er_invoiceattachinfo. execute counts the pending bills and reads them
 * either all at once or in pages of 5000. For each page, batchHandleBills gives groups of ten
 * bills to a shared thread pool. Each worker queries the attachments through APIHelper and writes
 * them with insertNewRecords, which also marks the bills as upgraded. A latch makes each page wait
 * for all its groups before the next page is read.
 */
package kd.fi.er.business.invoicecloud.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.common.model.invoice.AttachVo;

/**
 * 历史单据发票附件迁移任务
 */
public class TInvoiceAttachUpgradeTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(TInvoiceAttachUpgradeTask.class);

    /**
     * Used both as the page size for reading bills and as the number of pending rows at which a
     * worker flushes its inserts.
     */
    private static final int BATCH_SIZE = 5000;

    /**
     * The pool is static, so every run of the task shares it. It is sized at twice the available
     * processors, for example 16 threads on 8 cores.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool(
            TInvoiceAttachUpgradeTask.class.getName(),
            Runtime.getRuntime().availableProcessors() * 2
    );

    private static final String ATTACH_INFO_TABLE_NAME = "t_er_invoiceattachinfo";

    private static final String INSERT_ATTACH_ENTRY_SQL = "insert into t_er_invoiceattachinfo" +
            "(fid, fentryid, fattachno, fattachname, foriginalname, fattachtype, fattachurl, fgathertime, fattachremark) values " +
            "(?, ?, ?, ?, ?, ?, ?, ?, ?);";

    private static final String UPDATE_SQL = "update T_ER_INVATTACHHB set fisupgrade = '1', fupgradetime = ? where fid = ?";

    private static final String SELECT_SQL = "select fid, fbillno, fcostcompany, fentityname from T_ER_INVATTACHHB " +
            "where fisupgrade = '0'";

    private static final String COUNT_SQL = "select count(1) as count from T_ER_INVATTACHHB " +
            "where fisupgrade = '0';";

    /**
     * The first placeholder is the row count and the second is the offset; execute fills both with
     * String.format.
     */
    private static final String BATCH_SELECT_SQL = "select top %s, %s fid, fbillno, fcostcompany, fentityname from " +
            "T_ER_INVATTACHHB where fisupgrade = '0' order by fid";


    /**
     * Does nothing when isEnableXhInvoiceCloud returns true. Times are logged in nanoseconds.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        boolean enableXh = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
        if (enableXh) {
            return;
        }
        logger.info("TInvoiceAttachUpgradeTask -> start");
        long startTime = System.nanoTime();
        DB.query(DBRoute.of("er"), COUNT_SQL, (resultSet) -> {
            while (resultSet.next()) {
                long count = resultSet.getLong("count");
                // Fewer than 5000 pending bills are read with one unpaged query. A count of
                // exactly 5000 goes to the loop and gives a single page at offset 0.
                if (count < BATCH_SIZE) {
                    batchHandleBills(requestContext, SELECT_SQL);
                } else {
                    // Example: with a count of 12000, i starts at (11999 / 5000) * 5000 = 10000,
                    // then takes 5000 and then 0, so there are three pages.
                    for (long i = ((count - 1) / BATCH_SIZE) * BATCH_SIZE; i >= 0; i -= BATCH_SIZE) {
                        // Offsets are computed from the count taken before the run. Pages are
                        // ordered by fid and handled from the last one back, so bills upgraded in
                        // between only leave positions after the pages still to be read.
                        String select = String.format(BATCH_SELECT_SQL, BATCH_SIZE, i);
                        batchHandleBills(requestContext, select);
                    }
                }
            }
            return null;
        });

        long endTime = System.nanoTime();
        logger.info(String.format("TInvoiceAttachUpgradeTask -> end, total cost time : %d", endTime - startTime));
    }

    /**
     * Blocks until every group of the page has counted down or 3600 seconds have passed. On a
     * timeout it only logs "failure" and returns while workers may still be running.
     */
    private void batchHandleBills(RequestContext requestContext, String sql) {
        // fid, billNo, entityName, costCompanyId
        List<Object[]> historyBills = new ArrayList<>(BATCH_SIZE);
        DB.query(DBRoute.of("er"), sql, (resultSet) -> {
            while (resultSet.next()) {
                Long fid = resultSet.getLong("fid");
                Long costCompanyId = resultSet.getLong("fcostcompany");
                String entityName = resultSet.getString("fentityname");
                String billNo = resultSet.getString("fbillno");
                historyBills.add(new Object[]{fid, billNo, entityName, costCompanyId});
            }
            return null;
        });
        logger.info("TInvoiceAttachUpgradeTask - > historyBill.size : " + historyBills.size());
        // 使用线程池异步查询并执行batch sql语句
        long startTime = System.nanoTime();
        int batchSize = 10;
        // This is a ceiling division: 23 bills give 23 / 10 + 1 = 3. That matches the three loop
        // passes at 0, 10 and 20, which the latch needs to reach zero. With no bills the count is
        // 0, no task is submitted and await returns at once.
        int batchCount = historyBills.size() / batchSize + (historyBills.size() % batchSize == 0 ? 0 : 1);
        CountDownLatch countDownLatch = new CountDownLatch(batchCount);
        for (int i = 0; i < historyBills.size(); i += batchSize) {
            // Each group gets its own slice and its own newRecords list, so workers share no list.
            List<Object[]> batch = historyBills.stream().skip(i).limit(batchSize).collect(Collectors.toList());
            List<Object[]> newRecords = new ArrayList<>(batchSize);
            RequestContext tmp = requestContext;
            THREAD_POOL.execute(() -> {
                // Puts the caller's request context on the pool thread before any query runs
                // there.
                RequestContext.set(tmp);
                try {
                for (Object[] bill : batch) {
                    Long fid = (Long) bill[0];
                    Long costCompanyId = (Long) bill[3];
                    String entityName = (String) bill[2];
                    String billNo = (String) bill[1];
                    List<AttachVo> attachVoList = APIHelper.queryInvoiceAttach(entityName, fid, billNo, costCompanyId);
                    for (AttachVo attachVo : attachVoList) {
                        String attachNo = attachVo.getAttachNo();
                        String attachName = attachVo.getAttachName();
                        String foriginal_name = attachVo.getOriginalName();
                        String fattach_type = attachVo.getAttachType();
                        String fattach_url = attachVo.getAttachUrl();
                        Date fcreate_time = attachVo.getGatherTime();
                        String fremark = attachVo.getRemark() == null ? "" : attachVo.getRemark();
                        logger.info("TInvoiceAttachUpgradeTask -> handleBills billid：" + fid + ", attachNo：" + attachNo);
                        // The second slot is a placeholder 0, which insertNewRecords replaces with
                        // a generated id. A null remark is stored as an empty string.
                        newRecords.add(new Object[]{fid, 0, attachNo, attachName, foriginal_name, fattach_type, fattach_url, fcreate_time, fremark});
                    }
                    // Flushes early when 5000 rows are pending within one group. With ten bills
                    // per group this only happens when the bills carry many attachments.
                    if (newRecords.size() >= BATCH_SIZE) {
                        insertNewRecords(newRecords);
                    }
                }
                // 将不足BATCH_SIZE的最后一部分也进行插入
                if (newRecords.size() > 0) {
                    insertNewRecords(newRecords);
                }
                } finally {
                    // countDown runs whether or not the group throws, so the latch always
                    // reaches zero.
                    countDownLatch.countDown();
                }
            });
        }

        try {
            boolean ret = countDownLatch.await(3600, TimeUnit.SECONDS);
            logger.info(ret ? "success" : "failure");
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
        }
        long endTime = System.nanoTime();
        logger.info(String.format("TInvoiceAttachUpgradeTask -> batch cost time : %d", endTime - startTime));
    }

    /**
     * Generates one id per row and writes it into slot 1 in list order. It then batch-inserts the
     * rows and marks every bill seen in them as upgraded. Finally it clears the list so the worker
     * can refill it. A bill whose query returned no attachments adds no rows, so it is not marked
     * here.
     */
    private void insertNewRecords(List<Object[]> newRecords) {
        long[] ids = DB.genLongIds(ATTACH_INFO_TABLE_NAME, newRecords.size());
        for (int j = 0; j < ids.length; j++) {
            newRecords.get(j)[1] = ids[j];
        }
        DB.executeBatch(DBRoute.of("er"), INSERT_ATTACH_ENTRY_SQL, newRecords);
        Set<Long> billIds = newRecords.stream().map((e) -> (Long) e[0]).collect(Collectors.toSet());
        updateUpgradeDate(billIds);
        newRecords.clear();
    }

    private void updateUpgradeDate(Set<Long> billIds) {
        // A set of bill ids gives one update row per bill, and all rows share one timestamp taken
        // here.
        List<Object[]> data = new ArrayList<>(billIds.size());
        Date date = new Date();
        for (Long fid : billIds) {
            data.add(new Object[]{date, fid});
        }
        DB.executeBatch(DBRoute.of("er"), UPDATE_SQL, data);
    }
}
