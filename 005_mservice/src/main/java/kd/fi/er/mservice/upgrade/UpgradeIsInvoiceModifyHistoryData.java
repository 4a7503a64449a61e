/*
 * Marks whether each reimbursement bill's invoices were modified by recomputing fisinvoicemodified
 * on three bill tables in parallel. Each table is paired with an invoice entry table. A bill gets
 * '1' when that entry table holds a row with its non-zero fid and finvoiceischange = '2', and '0'
 * otherwise. Before its update, the first table is seeded with any fids from T_ER_ReimburseBill it
 * lacks. Each task returns an ok flag and a message, and once all tasks finish these are merged
 * into the result's log or error info.
 */
package kd.fi.er.mservice.upgrade;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.commons.lang.StringUtils;

/**
 * @ Description：处理发票是否修改字段，默认 0： 否 1： 是
 */
public class UpgradeIsInvoiceModifyHistoryData implements IUpgradeService {

    /**
     * Parallel arrays: index i pairs the table to update with the entry table its flag is read
     * from, so both must keep the same order and length.
     */
    private final String[] tableName = {"T_ER_ReimburseBill_a","t_er_dailyreimbursebill","t_er_pubreimbill"};

    private final String[] entryName = {"t_er_invoiceinfo","t_er_invoiceinfo","t_er_pubreiminvoiceinfo"};

    private static Log logger = LogFactory.getLog(UpgradeIsInvoiceModifyHistoryData.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        // 初始化扩展表
        String extendTableInitSql = "insert into T_ER_ReimburseBill_a(fid) select  fid  from T_ER_ReimburseBill  where fid not in (select fid  from T_ER_ReimburseBill_a); ";
        // 更新主表的字段
        String updateTemplate = "update  %s  set fisinvoicemodified =  case  when   fid in (select distinct  fid from %s where  fid != 0 and finvoiceischange = '2') then '1' else '0' end;";
        ThreadPool threadPool = null;
        // Three threads for three tables, so every update can run at the same time.
        threadPool = ThreadPools.newFixedThreadPool("UpgradeIsInvoiceModifyHistoryData_" + System.currentTimeMillis(), 3);
        // One count per table, released in each task's finally block, so await returns once every
        // task has ended, whether it succeeded or threw.
        CountDownLatch countDownLatch = new CountDownLatch(tableName.length);
        // Futures are kept in submission order, so messages are collected in table order.
        Future<Tuple<Boolean, String>>[] updateFutures = new Future[tableName.length];
        String successMsgTemplate = "update  %s success cost %s millis";
        String errMsgTemplate = "update  %s error info %s";
        logger.info("开始升级历史数据。");
        for (int i = 0; i < tableName.length; i++) {
            final int index = i;
            Future<Tuple<Boolean, String>> updateFuture = threadPool.submit(() -> {
                        try {
                            Instant start = Instant.now();
                            // Only the extension table is seeded first, so every main bill has a
                            // row to receive the flag. The seeding is done inside the same task to
                            // keep it ahead of that table's update.
                            if (StringUtils.equals(tableName[index], "T_ER_ReimburseBill_a")) {
                                DB.execute(DBRoute.of("er"), extendTableInitSql);
                            }
                            // Example: a bill whose entry rows carry finvoiceischange '1' and '2'
                            // gets '1'. A bill with only '1' rows, or with no entry rows, gets
                            // '0'.
                            DB.execute(DBRoute.of("er"),
                                    String.format(updateTemplate, tableName[index], entryName[index]));
                            Instant end = Instant.now();
                            return new Tuple<>(Boolean.TRUE,
                                    String.format(successMsgTemplate, tableName[index], Duration.between(start, end).toMillis()));
                        } catch (Exception e) {
                            // Failures are returned as a FALSE tuple carrying the stack trace
                            // instead of being thrown, so one failed table does not hide the
                            // others' results.
                            return new Tuple<>(Boolean.FALSE, String.format(errMsgTemplate, tableName[index], getStackTrace(e)));
                        } finally {
                            countDownLatch.countDown();
                        }
                    }
            );
            updateFutures[i] = updateFuture;
        }
        StringBuilder successBuilder = new StringBuilder();
        StringBuilder errBuilder = new StringBuilder();
        try {
            countDownLatch.await();
            for (Future<Tuple<Boolean, String>> updateFuture : updateFutures) {
                // get does not block here because the latch has already confirmed that every task
                // finished.
                Tuple<Boolean, String> result = updateFuture.get();
                if (result.item1) {
                    successBuilder.append(result.item2).append("\n");
                } else {
                    errBuilder.append(result.item2).append("\n");
                }
            }
            if (successBuilder.length() != 0) {
                upgradeResult.setLog(successBuilder.toString());
                logger.info(upgradeResult.getLog());
            }
            if (errBuilder.length() != 0) {
                // Any failed table marks the whole upgrade unsuccessful, while the successful
                // tables' messages stay in the log.
                upgradeResult.setSuccess(false);
                upgradeResult.setErrorInfo(errBuilder.toString());
                logger.error(upgradeResult.getErrorInfo());
            }
        } catch (ExecutionException e) {
            // Exceptions from waiting or from get are only logged and do not add error info to the
            // result.
            logger.error(getStackTrace(e));
        } catch (InterruptedException e) {
            logger.error(getStackTrace(e));
            // Restores the interrupt flag so the calling thread can still see the interruption.
            Thread.currentThread().interrupt();
        }
        logger.info("程序执行完成");
        return upgradeResult;
    }

    /**
     * Renders a throwable's full stack trace as text for logs and error info. try-with-resources
     * closes the PrintWriter before the string is returned.
     */
    private String getStackTrace(final Throwable throwable) {
        final StringWriter stringWriter = new StringWriter();
        try (final PrintWriter printWriter = new PrintWriter(stringWriter)) {
            throwable.printStackTrace(printWriter);
            return stringWriter.toString();
        }
    }

}
