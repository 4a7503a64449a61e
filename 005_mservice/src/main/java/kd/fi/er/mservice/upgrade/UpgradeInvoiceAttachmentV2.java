/*
 * Prepares invoice attachment data for twelve kinds of expense bill that are not in status H or I,
 * are flagged finvokeinvoicecloud = '1', and are not yet in t_er_invoiceattachinfo. Bills are read
 * table by table on the er route and handled in groups of BATCH_SIZE. When the xh invoice cloud is
 * enabled, handleBills copies their attachments from the taxc route into t_er_invoiceattachinfo.
 * Otherwise it records each bill's id, cost company, bill number and entity name in
 * T_ER_INVATTACHHB. In that second case, if a configuration exists, insertSchedulePlan writes a
 * one-off scheduler job on the sys route that runs TInvoiceAttachUpgradeTask at the next midnight.
 */
package kd.fi.er.mservice.upgrade;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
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

public class UpgradeInvoiceAttachmentV2 implements IUpgradeService {

    private static Log logger = LogFactory.getLog(UpgradeInvoiceAttachmentV2.class);

    private static final int BATCH_SIZE = 3000;
    private static final String ATTACH_INFO_TABLE_NAME = "t_er_invoiceattachinfo";
    /**
     * Parameter order is bill id, generated entry id, then the attachment fields as built in
     * handleBills.
     */
    private static final String INSERT_ATTACH_ENTRY_SQL = "insert into t_er_invoiceattachinfo(fid, fentryid, fattachno, fattachname, foriginalname, fattachtype, fattachurl, fgathertime, fattachremark) values (?, ?, ?, ?, ?, ?, ?, ?, ?);";

    /**
     * Parameters are bill id, cost company id, bill number and entity name, in the order
     * handleBills builds them.
     */
    private static final String INSERT_HISTORY_BILL_SQL = "insert into T_ER_INVATTACHHB(fid,fcostcompany, fbillno, fentityname) values(?, ?, ?, ?);";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        logger.info("start upgrade UpgradeInvoiceAttachmentV2");
        long startTime = System.nanoTime();

        // Each value holds the entity name, the table joined as b for the invoice cloud flag, and
        // the cost company column of the key table; checking pay bills keep the company in
        // fcompany instead of fcostcompanyid.
        Map<String, String[]> tableIds = new HashMap<String, String[]>() {{
            put("t_er_dailyreimbursebill", new String[]{"er_dailyreimbursebill", "t_er_dailyreimbursebill", "fcostcompanyid"});
            put("t_er_reimbursebill", new String[]{"er_tripreimbursebill", "t_er_reimbursebill", "fcostcompanyid"});
            put("t_er_pubreimbill", new String[]{"er_publicreimbursebill", "t_er_pubreimbill", "fcostcompanyid"});
            put("t_er_contractbill", new String[]{"er_contractbill", "t_er_contractbill_S", "fcostcompanyid"});
            put("t_er_dailyloanbill", new String[]{"er_dailyloanbill", "t_er_dailyloanbill", "fcostcompanyid"});
            put("t_er_dailyapplybill", new String[]{"er_dailyapplybill", "t_er_dailyapplybill", "fcostcompanyid"});
            put("t_er_prepaybill", new String[]{"er_prepaybill", "t_er_prepaybill", "fcostcompanyid"});
            put("t_er_applyprojectbill", new String[]{"er_applyprojectbill", "t_er_applyprojectbill_s", "fcostcompanyid"});
            put("t_er_costestimatebill", new String[]{"er_costestimatebill", "t_er_costestimatebill", "fcostcompanyid"});
            put("t_er_withholdingbill", new String[]{"er_withholdingbill", "t_er_withholdingbill", "fcostcompanyid"});
            put("t_er_checkingpay", new String[]{"er_checkingpaybill", "t_er_checkingpay", "fcompany"});
            put("T_ER_ReqBill", new String[]{"er_tripreqbill", "T_ER_ReqBill_a", "FCostCompanyID"});
        }};

        // Read once and passed to every handleBills call, so all twelve tables go through the same
        // branch in one run.
        boolean enableXh = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();

        logger.info("UpgradeInvoiceAttachmentV2 current use :" + (enableXh ? "xh" : "aws"));
        result.setLog("UpgradeInvoiceAttachmentV2 current use :" + (enableXh ? "xh" : "aws"));

        // The placeholders take the cost company column, the bill table and the join table, in
        // that order, as the format call below supplies them.
        String fmt = "select a.fid,a.%s,a.fbillno from %s as a inner join %s as b on a.fid = b.fid where a.fbillstatus not in ('H', 'I') and b.finvokeinvoicecloud = '1' and a.fid not in (select c.fid from t_er_invoiceattachinfo as c)";
        for (Map.Entry<String, String[]> entry : tableIds.entrySet()) {
            String table = entry.getKey();
            String[] entryValue = entry.getValue();
            String entityName = entryValue[0];
            String costCompany = entryValue[2];
            String joinTable = entryValue[1];
            final String select = String.format(fmt, costCompany, table, joinTable);

            // Keyed by bill id, so a bill returned twice within one group is stored only once;
            // handleBills clears the map after each group.
            Map<Long, Object[]> billIds = new HashMap<>(BATCH_SIZE);
            DB.query(DBRoute.of("er"), select, resultSet -> {

                while (resultSet.next()) {
                    Long fid = resultSet.getLong("fid");
                    // Read by the same column name that was put into the select list, so a
                    // checking pay bill's value comes from fcompany.
                    Long costCompanyId = resultSet.getLong(costCompany);
                    String billNo = resultSet.getString("fbillno");
                    billIds.put(fid, new Object[]{costCompanyId, billNo});
                    // Evaluated for each row, so every BATCH_SIZE bills are handled as one group.
                    if (billIds.size() >= BATCH_SIZE) {
                        handleBills(billIds, entityName, enableXh);
                    }
                }
                return null;
            });

            // Handles the bills left after the last full group of this table.
            if (billIds.size() > 0) {
                handleBills(billIds, entityName, enableXh);
            }
        }

        boolean existConfig = KingdeeInvoiceCloudConfig.existConfig();
        // The schedule is written only when bills went to T_ER_INVATTACHHB instead of being
        // copied; without a configuration no job is written, and a failed write is only logged
        // while the result is still returned.
        if (!enableXh && existConfig) {
            boolean success = insertSchedulePlan();
            if (!success) {
                logger.info("UpgradeInvoiceAttachmentV2 insert schedule plan failed.");
            }
        }
        long endTime = System.nanoTime();
        // The elapsed time is in nanoseconds; unlike the start message, it goes only to the logger
        // and not into the result log.
        logger.info(String.format("end upgrade UpgradeInvoiceAttachmentV2 cost time : %d", (endTime - startTime)));

        return result;
    }

    /**
     * Handles one group of bills of a single entity: it either stores them as history rows or
     * copies their attachments, and in both cases it clears the map at the end so the caller's
     * buffer restarts.
     */
    private void handleBills(Map<Long, Object[]> billIds, String entityName, boolean enableXh) {
        // xh invoice cloud not enabled: record the bills for the scheduled attachment sync
        if (!enableXh) {
            // One row per map entry: the key as fid, then cost company id and bill number from the
            // stored pair, and the entity name shared by the whole group.
            List<Object[]> bills = billIds.entrySet().stream()
                    .map(e -> new Object[]{e.getKey(), e.getValue()[0], e.getValue()[1], entityName})
                    .collect(Collectors.toList());
            DB.executeBatch(DBRoute.of("er"), INSERT_HISTORY_BILL_SQL, bills);
        } else {
            // The ids are joined with quote-comma-quote, and the quotes in the format complete the
            // list, so ids 11 and 12 become '11','12'.
            String params = billIds.keySet().stream()
                    .map(e -> String.valueOf(e))
                    .collect(Collectors.joining("','"));
            String fmt = "select fexpense_id,fattach_no,fattach_url,fattach_name,foriginal_name,fremark,fattach_type,fcreate_time from t_rim_attach a inner join t_rim_attach_relation b on ''||a.fid = b.fattach_id where fexpense_id in ('%s');";
            String selectAttach = String.format(fmt, params);

            logger.info("UpgradeInvoiceAttachmentV2 -> handleBills ids: " + params);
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
                    // The entity name is logged with the id so that rows from different bill
                    // tables can be told apart.
                    logger.info("UpgradeInvoiceAttachmentV2 -> handleBills billid：" + entityName + "-" + fid + ", attachNo：" + attachNo);

                    // Slot 1 is a placeholder that insertNewRecords overwrites with the generated
                    // entry id.
                    newRecords.add(new Object[]{fid, 0, attachNo, attachName, foriginal_name, fattach_type, fattach_url, fcreate_time, fremark});

                    // Fires at every BATCH_SIZE rows; the check after the query inserts the rest.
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
        }
        // The map is cleared on both branches, which is what lets the caller's size check fire
        // again at BATCH_SIZE.
        billIds.clear();
    }

    /**
     * Writes one id generated for t_er_invoiceattachinfo into slot 1 of each row, in list order,
     * inserts all rows on the er route, and then empties the list for handleBills to refill.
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

    /**
     * Writes a job, its task definition and a one-off schedule into the scheduler tables on the
     * sys route in a single statement; each insert is preceded by a delete of the same fixed id,
     * so running it again replaces those rows instead of duplicating them. The method returns what
     * DB.execute reports.
     */
    private boolean insertSchedulePlan() {
        // The single run falls on the midnight after the upgrade, on any host.
        LocalDateTime start = LocalDate.now().plusDays(1).atStartOfDay();
        // Gives seconds, minutes and hours as 0, then day, month, a question mark and year, so a
        // start on day 5 of month 7 yields 0 0 0 5 7 ? followed by the year.
        String plan = start.format(DateTimeFormatter.ofPattern("'0 0 0' d M '?' yyyy"));
        String sql = "DELETE FROM T_SCH_JOB WHERE FID = '3BID07AP4L=6';\n" +
                "INSERT INTO T_SCH_JOB(FID,FTASKCLASSNAME,FTASKDEFINEID,FRUNMODE,FRUNBYUSERID,FJOBTYPE,FSTATUS,FNUMBER,FCONCURRENT,FSTRATEGY,FTIMEOUT,FRETRYTIME,FRUNBYLANG,FCANSTOP,FPARAMS,FRUNBYORGID) VALUES ('3BID07AP4L=6','kd.fi.er.business.invoicecloud.task.TInvoiceAttachUpgradeTask','3BICF0FBXTZ9','0',1236081998485809152,'BIZ','1','em_invoiceattach_sync_SKDJ_S','1','1',0,0,' ','0','{}',0);\n" +
                "DELETE FROM T_SCH_JOB_L WHERE FPKID = '3BID07AP6GO4';\n" +
                "INSERT INTO T_SCH_JOB_L(FID,FPKID,FLOCALEID,FNAME) VALUES ('3BID07AP4L=6','3BID07AP6GO4','zh_CN','费用-发票集成-附件同步');\n" +
                "DELETE FROM T_SCH_JOB_N WHERE FID = '3BID07AP4L=6';\n" +
                "INSERT INTO T_SCH_JOB_N(FID,FJOBPRINCIPAL,FOVERTIME,FSUCCESSNOTIFY,FJOBMSGRECEIVER,FMSGCONTENT,FFAILNOTIFY,FNOTIFYTYPE,FCAPTION) VALUES ('3BID07AP4L=6',1236081998485809152,'0','0',0,' ','1',' ','调度作业通知');\n\n" +

                "DELETE FROM T_SCH_SCHEDULE WHERE FID = '3BIE3=A/UN90';\n" +
                "INSERT INTO T_SCH_SCHEDULE(FTWENTY,FFIVE,FELEVEN,FNINE,FNO,FSUN,FTWO,FEIGHT,FNOV,FPLAN,FWED,FHOST,FTWENTYTWO,FFOUR,FMAR,FSEP,FENDTIME,FSIX,FMAY,FREPEATMODE,FTHIRTYONE,FBYDAYORWEEK,FTWENTYSEVEN,FTWENTYSIX,FTHIRTEEN,FAUG,FDESC,FFIFTEEN,FTWENTYONE,FBYWEEK,FTUES,FSEVENTEEN,FSEVEN,FTWENTYFOUR,FMON,FTHIRTY,FTHREE,FFOURTEEN,FJAN,FNINETEEN,FTHUR,FTEN,FFRI,FJOBID,FSTARTTIME,FOCT,FAPR,FSIXTEEN,FID,FSAT,FONE,FTWENTYEIGHT,FTWENTYTHREE,FTWELVE,FNOWEEK,FSTATUS,FNUMBER,FTWENTYFIVE,FEIGHTEEN,FCYCLENUM,FTWENTYNINE,FJUL,FDEC,FJUN,FFEB) VALUES ('0','0','0','0',' ','0','0','0','0',?,'0',' ','0','0','0','0',{ts'2099-12-31  00:00:00'},'0','0','n','0','d','0','0','0','0','事件不重复','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','3BID07AP4L=6',?,'0','0','0','3BIE3=A/UN90','0','0','0','0','0',' ','1','em_SyncInvoiceAttachment_SKDP_S','0','0',1,'0','0','0','0','0');\n" +
                "DELETE FROM T_SCH_SCHEDULE_L WHERE FPKID = '3BIE3=A/WIN+';\n" +
                "INSERT INTO T_SCH_SCHEDULE_L(FID,FPKID,FLOCALEID,FNAME) VALUES ('3BIE3=A/UN90','3BIE3=A/WIN+','zh_CN','费用-发票集成-发票云附件历史数据升级');\n" +
                "DELETE FROM T_SCH_SCHEDULE_L WHERE FPKID = '3BIE3=A/WIN/';\n" +
                "INSERT INTO T_SCH_SCHEDULE_L(FID,FPKID,FLOCALEID,FNAME) VALUES ('3BIE3=A/UN90','3BIE3=A/WIN/','zh_TW','費用-發票集成-發票雲附件曆史數據升級');\n" +
                "DELETE FROM T_SCH_SCHEDULE_N WHERE FID = '3BIE3=A/UN90';\n" +
                "INSERT INTO T_SCH_SCHEDULE_N(FID,FSNOTIFYTYPE,FMSGRECEIVER,FSMSGCONTENT,FSTIMEOUT,FSCHPRINCIPAL,FSSUCCESSNOTIFY,FSFAILNOTIFY) VALUES ('3BIE3=A/UN90',' ',0,' ','0',0,'0','1');\n" +
                "DELETE FROM T_SCH_SCHEDULE_ENTRY WHERE FENTRYID = '3BIE3=A/UN91';\n" +
                "INSERT INTO T_SCH_SCHEDULE_ENTRY(FID,FJOBNUMBER,FENTRYID,FSEQ) VALUES ('3BIE3=A/UN90','3BID07AP4L=6','3BIE3=A/UN91',1);\n\n" +

                "DELETE FROM T_SCH_TASKDEFINE WHERE FID = '3BICF0FBXTZ9';\n" +
                "INSERT INTO T_SCH_TASKDEFINE(FID,FCLASSNAME,FAPPID,FNUMBER) VALUES ('3BICF0FBXTZ9','kd.fi.er.business.invoicecloud.task.TInvoiceAttachUpgradeTask','em','er_syncInvoiceAttachment');\n" +
                "DELETE FROM T_SCH_TASKDEFINE_L WHERE FPKID = '3BICF0FBVYKA';\n" +
                "INSERT INTO T_SCH_TASKDEFINE_L(FID,FPKID,FLOCALEID,FNAME) VALUES ('3BICF0FBXTZ9','3BICF0FBVYKA','zh_CN','费用-发票集成-同步附件');\n" +
                "DELETE FROM T_SCH_TASKDEFINE_L WHERE FPKID = '3BICF0FBVYKB';\n" +
                "INSERT INTO T_SCH_TASKDEFINE_L(FID,FPKID,FLOCALEID,FNAME) VALUES ('3BICF0FBXTZ9','3BICF0FBVYKB','zh_TW','費用-發票集成-同步附件');";
        // Both placeholders sit in the T_SCH_SCHEDULE insert: the plan fills FPLAN and the start
        // timestamp fills FSTARTTIME, in that order; the schedule reaches the job through FJOBID
        // and the T_SCH_SCHEDULE_ENTRY row.
        return DB.execute(DBRoute.of("sys"), sql, new Object[]{plan, Timestamp.valueOf(start)});
    }
}
