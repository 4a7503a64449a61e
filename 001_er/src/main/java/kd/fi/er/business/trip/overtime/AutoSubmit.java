/*
 * Submits travel reimbursement bills for a batch of overdue-order entries and writes one log line
 * per entry. Callers add entries first, then call submit. It skips entries whose status is no
 * longer OK and marks entries that have no reimbursement bill key. It groups the remaining entries
 * by bill key so each bill is submitted once, and copies that single result onto every entry in
 * the group. Last, it formats every entry, skipped ones included, into the list that getLog
 * returns.
 */
package kd.fi.er.business.trip.overtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 超期订单自动提交：提交超期订单所关联出差申请单下推的差旅报销单，每张报销单只提交一次
 */
public class AutoSubmit {

    private static final Log logger = LogFactory.getLog(AutoSubmit.class);

    private static final String REIM_BILL = "er_tripreimbursebill";

    private final List<AutoSubmitEntry> entries = new ArrayList<>();

    /**
     * Filled only by submit. A second call submits nothing new, because every entry has left
     * STATUS_OK, but it appends another full set of lines.
     */
    private final List<String> log = new ArrayList<>();

    public void addEntry(AutoSubmitEntry entry) {
        entries.add(entry);
    }

    public List<String> getLog() {
        return log;
    }

    public void submit() {
        // LinkedHashMap keeps bills in first-seen order. For example, entries with keys 7, 9, 7
        // give two submits: bill 7 for entries one and three, then bill 9.
        Map<Long, List<AutoSubmitEntry>> reimBillEntries = new LinkedHashMap<>();
        for (AutoSubmitEntry entry : entries) {
            if (entry.getStatus() != AutoSubmitEntry.STATUS_OK) {
                continue;
            }
            // A key of zero or less means no reimbursement bill. The entry gets status 2 and a
            // message and is never submitted.
            if (entry.getReimBillPk() <= 0) {
                entry.setStatus(AutoSubmitEntry.STATUS_NO_REIMBILL);
                entry.getErrMsgs().add(ResManager.loadKDString("出差申请单未生成差旅报销单", "AutoSubmit_0", "fi-er-business"));
                continue;
            }
            reimBillEntries.computeIfAbsent(entry.getReimBillPk(), k -> new ArrayList<>()).add(entry);
        }

        reimBillEntries.forEach((reimBillPk, billEntries) -> {
            int status;
            String errMsg = null;
            // Any exception from loading or submitting is logged and becomes status 3 with its
            // message, so the remaining bills are still submitted.
            try {
                DynamicObject reimBill = BusinessDataServiceHelper.loadSingle(reimBillPk, REIM_BILL);
                OperationResult result = OperationServiceHelper.executeOperate("submit", REIM_BILL,
                        new DynamicObject[]{reimBill}, OperateOption.create());
                if (result.isSuccess()) {
                    status = AutoSubmitEntry.STATUS_SUBMITTED;
                } else {
                    status = AutoSubmitEntry.STATUS_SUBMIT_FAIL;
                    errMsg = result.getMessage();
                }
            } catch (Exception e) {
                logger.error("超期订单自动提交差旅报销单失败:" + reimBillPk, e);
                status = AutoSubmitEntry.STATUS_SUBMIT_FAIL;
                errMsg = e.getMessage();
            }
            // Every entry that shares the bill receives the same status and the same error
            // message.
            for (AutoSubmitEntry entry : billEntries) {
                entry.setStatus(status);
                if (errMsg != null) {
                    entry.getErrMsgs().add(errMsg);
                }
            }
        });

        // The placeholders are filled with the order number, request bill number, reimbursement
        // bill number (empty when null), the numeric status code and the joined error messages.
        String fmt = ResManager.loadKDString("订单号: %1$s, 出差申请单: %2$s, 差旅报销单: %3$s, 状态: %4$s %5$s", "AutoSubmit_1", "fi-er-business");
        for (AutoSubmitEntry entry : entries) {
            log.add(String.format(fmt, entry.getOrdernum(), entry.getReqBillNo(),
                    entry.getReimBillNo() == null ? "" : entry.getReimBillNo(), entry.getStatus(),
                    OvertimeUtil.join(entry.getErrMsgs(), ";")));
        }
    }
}
