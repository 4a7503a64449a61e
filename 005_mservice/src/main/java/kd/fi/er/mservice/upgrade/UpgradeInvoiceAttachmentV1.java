/*
 * Copies invoice cloud attachment records into t_er_invoiceattachinfo for expense bills that are
 * not in status H or I, are flagged finvokeinvoicecloud = '1', and have no attachment row yet. It
 * returns at once unless the xh invoice cloud is enabled. For each of four bill tables it lists
 * matching bill ids on the er route and hands them to handleBills in groups of BATCH_SIZE.
 * handleBills reads the attachments of those bills on the taxc route and passes them to
 * insertNewRecords, which gives each row a new entry id and batch-inserts it. The billIds and
 * newRecords buffers are emptied by the callee after each use, so the callers' size checks start
 * again from zero.
 */
package kd.fi.er.mservice.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;

public class UpgradeInvoiceAttachmentV1 implements IUpgradeService {

    private static final int BATCH_SIZE = 3000;
    private static final String ATTACH_INFO_TABLE_NAME = "t_er_invoiceattachinfo";
    /**
     * Parameter order is bill id, generated entry id, then the attachment fields as built in
     * handleBills.
     */
    private static final String INSERT_ATTACH_ENTRY_SQL = "insert into t_er_invoiceattachinfo(fid, fentryid, fattachno, fattachname, foriginalname, fattachtype, fattachurl, fgathertime, fattachremark) values (?, ?, ?, ?, ?, ?, ?, ?, ?);";

    private static Log logger = LogFactory.getLog(UpgradeInvoiceAttachmentV1.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();

        boolean enableXh = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();

        if (!enableXh) {
            // 未使用发票集成(星环)无需升级直接返回
            result.setLog("!enableXh");
            return result;
        }

        logger.info("start upgrade UpgradeInvoiceAttachmentV1");
        long startTime = System.nanoTime();

        // The key is the bill table read as alias a, which gives fid and fbillstatus; the value is
        // the table joined as b for the finvokeinvoicecloud flag, which for contract bills is
        // t_er_contractbill_S.
        Map<String, String> tableIds = new HashMap<String, String>() {{
            put("t_er_dailyreimbursebill", "t_er_dailyreimbursebill");
            put("t_er_reimbursebill", "t_er_reimbursebill");
            put("t_er_pubreimbill", "t_er_pubreimbill");
            put("t_er_contractbill", "t_er_contractbill_S");
        }};

        // Bills that already have any attachment row are skipped, so running the upgrade again
        // only picks up bills not yet copied.
        String fmt = "select a.fid from %s as a inner join %s as b on a.fid = b.fid where a.fbillstatus not in ('H', 'I') and b.finvokeinvoicecloud = '1' and a.fid not in (select c.fid from t_er_invoiceattachinfo as c)";
        for (Map.Entry<String, String> entry : tableIds.entrySet()) {
            String table = entry.getKey();
            String billTable = entry.getValue();
            final String select = String.format(fmt, table, billTable);

            // handleBills clears this list after each group, which keeps it from growing past
            // BATCH_SIZE.
            List<String> billIds = new ArrayList<>(BATCH_SIZE);
            DB.query(DBRoute.of("er"), select, resultSet -> {

                while (resultSet.next()) {
                    billIds.add(String.valueOf(resultSet.getLong("fid")));
                    // Checked for each row, so every BATCH_SIZE bills are handled as one group; the
                    // rest goes through the call after the query.
                    if (billIds.size() == BATCH_SIZE) {
                        handleBills(billIds);
                    }
                }
                return null;
            });

            // Handles the ids left over after the last full group; a table with no matching bills
            // makes no call.
            if (billIds.size() > 0) {
                handleBills(billIds);
            }
        }

        // The elapsed time is in nanoseconds, because it comes from System.nanoTime.
        String log = String.format("end upgrade UpgradeInvoiceAttachmentV1 cost time %d", (System.nanoTime() - startTime));
        logger.info(log);
        result.setLog(log);
        return result;
    }

    /**
     * Copies the attachments of one group of bill ids from the taxc route into the er route,
     * builds one record per attachment row, and then empties the given list so the caller can
     * refill it.
     */
    private void handleBills(List<String> billIds) {

        // Ids are joined into one quoted IN list, e.g. 1, 2 becomes '1','2'; the bills of one group
        // go into a single statement.
        String params = billIds.stream().collect(Collectors.joining("','"));
        String fmt = "select fexpense_id,fattach_no,fattach_url,fattach_name,foriginal_name,fremark,fattach_type,fcreate_time from t_rim_attach a inner join t_rim_attach_relation b on ''||a.fid = b.fattach_id where fexpense_id in ('%s');";
        String selectAttach = String.format(fmt, params);

        long startTime = System.nanoTime();
        // Logs the whole joined id list, so with a full group this line holds up to BATCH_SIZE
        // ids.
        logger.info("UpgradeInvoiceAttachmentV1 -> handleBills ids: " + params);
        List<Object[]> newRecords = new ArrayList<>(BATCH_SIZE);

        DB.query(DBRoute.of("taxc"), selectAttach, resultSet1 -> {
            while (resultSet1.next()) {
                Long fid = resultSet1.getLong("fexpense_id");
                String attachNo = resultSet1.getString("fattach_no");
                String attachName = resultSet1.getString("fattach_name");
                String foriginal_name = resultSet1.getString("foriginal_name");
                String fattach_type = resultSet1.getString("fattach_type");
                String fattach_url = resultSet1.getString("fattach_url");
                Date fcreate_time = resultSet1.getDate("fcreate_time");
                String fremark = resultSet1.getString("fremark");
                logger.info("UpgradeInvoiceAttachmentV1 -> handleBills billid：" + fid + ", attachNo：" + attachNo);

                // Index 1 holds 0 only until insertNewRecords writes the generated entry id there;
                // the other elements follow the insert's column order.
                newRecords.add(new Object[]{fid, 0, attachNo, attachName, foriginal_name, fattach_type, fattach_url, fcreate_time, fremark});

                // As with the bill ids, every BATCH_SIZE rows are inserted at once; the call after
                // the query inserts the rest.
                if (newRecords.size() == BATCH_SIZE) {
                    insertNewRecords(newRecords);
                }
            }
            return null;
        });

        // Inserts the attachments left after the last full batch of BATCH_SIZE.
        if (newRecords.size() > 0) {
            insertNewRecords(newRecords);
        }

        // Emptying the caller's list here is what restarts the group count in the query loop.
        billIds.clear();

        logger.info(String.format("UpgradeInvoiceAttachmentV1 -> handleBills cost time : %d", (System.nanoTime() - startTime)));
    }

    /**
     * Writes one id generated for t_er_invoiceattachinfo into slot 1 of each row, in list order,
     * inserts all rows on the er route, and then empties the list for reuse.
     */
    private void insertNewRecords(List<Object[]> newRecords) {
        final long[] ids = DB.genLongIds(ATTACH_INFO_TABLE_NAME, newRecords.size());

        for (int i = 0; i < ids.length; i++) {
            Object[] newRecord = newRecords.get(i);
            newRecord[1] = ids[i];
        }

        DB.executeBatch(DBRoute.of("er"), INSERT_ATTACH_ENTRY_SQL, newRecords);
        newRecords.clear();
    }
}
