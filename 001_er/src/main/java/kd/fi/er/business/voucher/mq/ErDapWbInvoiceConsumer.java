/*
 * Consumes a voucher write-back message and pushes the link between ledger vouchers and expense
 * bills to the invoice cloud, either saving or deleting it. onMessage normalizes the
 * bill-to-voucher map. getVoucherInfoList inverts that map into one Voucher per voucher id and
 * adds its ledger data. fillBillInfos keeps only bills that have invoice-cloud invoice entries and
 * attaches their serial numbers and companies. saveVoucher or deleteVoucher then send the bill ids
 * in batches of OFFSET; the Voucher and BillInfo objects are mutated along this path, so the steps
 * must run in this order.
 */
package kd.fi.er.business.voucher.mq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.log.InvoiceLogUtils;

public class ErDapWbInvoiceConsumer implements MessageConsumer {

    /**
     * Batch size: at most this many bill ids go into one save or delete request.
     */
    private static final int OFFSET = 100;

    private static Log logger = LogFactory.getLog(ErDapWbInvoiceConsumer.class);

    /**
     * Every message is acknowledged in the finally block, whether it is processed, rejected as not
     * a Map, returned early on an empty map, or throws; exceptions are only logged.
     */
    @Override
    public void onMessage(Object message, String id, boolean resend, MessageAcker messageAcker) {
        try {

            if (message instanceof Map) {
                logger.info("同步凭证数据到发票云，接收到mq消息：{}", JSON.toJSON(message));
                @SuppressWarnings("unchecked")
                Map<String, Object> param = (Map<String, Object>) message;
                String voucherOpValue = (String) param.get("voucherOpValue");
                String billEntityNumber = (String) param.get("billEntityNumber");
                // The raw message is logged before any parsing, so messages that later fail are
                // still recorded.
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.VOUCHER_WRITE_BACK, billEntityNumber,
                        InvoiceLogUtils.InvoiceOpType.VOUCHER_WRITE_BACK.getDesc(), message.toString());
                @SuppressWarnings("unchecked")
                Map<Long, List<Long>> billPkMap = null;
                @SuppressWarnings("unchecked")
                Map<Long, Object> rawBillPkMap = (Map<Long, Object>) param.get("billPkMap");
                // An empty map means nothing to write back, and the finally block still acks it; a
                // missing map throws a NullPointerException that the catch below logs.
                if (rawBillPkMap.isEmpty()) {
                    return;
                }
                // The format is judged from the first value only: a Long means one voucher per
                // bill, anything else is taken as a list of voucher ids, so both forms must not be
                // mixed in one map.
                Object obj = rawBillPkMap.entrySet().iterator().next().getValue();
                if (obj instanceof Long) {
                    logger.info("这是二开的老代码调用");
                    // Wraps each single voucher id in a one-element list, e.g. {10: 500} becomes
                    // {10: [500]}, so both formats continue as Map<Long, List<Long>>.
                    billPkMap = new HashMap<>(rawBillPkMap.size());
                    for (Map.Entry<Long, Object> mapEntry : rawBillPkMap.entrySet()) {
                        Long billId = mapEntry.getKey();
                        Long voucherId = (Long) mapEntry.getValue();

                        List<Long> voucherIds = new ArrayList<>(1);
                        voucherIds.add(voucherId);
                        billPkMap.put(billId, voucherIds);
                    }
                } else {
                    @SuppressWarnings("unchecked")
                    Map<Long, List<Long>> temp = (Map<Long, List<Long>>) param.get("billPkMap");
                    billPkMap = temp;
                }

                @SuppressWarnings("unchecked")
                Map<Long, String> vchMap = (Map<Long, String>) param.get("vchMap");
                List<Voucher> voucherInfoList = getVoucherInfoList(billPkMap, vchMap);
                logger.info("getVoucherInfoList后的数据: {}", JSON.toJSONString(voucherInfoList));

                // Must run after getVoucherInfoList, since it trims billPks and fills billInfos,
                // which the save and delete calls read.
                fillBillInfos(billEntityNumber, voucherInfoList);
                logger.info("fillBillInfos后的数据: {}", JSON.toJSONString(voucherInfoList));

                for (int i = 0; i < voucherInfoList.size(); i++) {
                    Voucher voucher = voucherInfoList.get(i);
                    // Only the value "2" deletes; any other value, including null, saves.
                    if ("2".equals(voucherOpValue)) {
                        deleteVoucher(billEntityNumber, voucher);
                    } else {
                        saveVoucher(billEntityNumber, voucher);
                    }
                }
            } else {
                logger.error("凭证反写发票云consumer执行,失败:参数不正确");
            }
        } catch (Exception e) {
            logger.error("凭证反写发票云consumer执行,失败:", e);
        } finally {
            messageAcker.ack(id);
        }
    }

    /**
     * Queries the bill entity by the collected ids, one row per invoice entry, and groups the rows
     * per bill. Vouchers lose bill ids that returned no rows, and vouchers left with no bills are
     * dropped. Each remaining voucher gets the BillInfo of every remaining bill, in billPks order.
     */
    private void fillBillInfos(String entityName, List<Voucher> voucherInfoList) {
        Set<Long> billIds = voucherInfoList.stream().flatMap(v -> v.billPks.stream()).collect(Collectors.toSet());
        QFilter idQfilter = new QFilter("id", "in", billIds);

        QFilter serialNoQFilter = QFilter.of("invoiceentry.serialno != null or invoiceentry.serialno != '' or invoiceentry.serialno != ' '");

        // Only invoice entries whose source is the invoice cloud count.
        QFilter invoiceFromQFilter = QFilter.of("invoiceentry.invoicefrom = ?", InvoiceFrom.InvoiceCloud.getValue());
        String costCompanyField = "costcompany";
        // The checking pay bill keeps its company under company instead of costcompany; either
        // field is aliased to costcompanyid, so the row reading below is the same for both.
        if ("er_checkingpaybill".equalsIgnoreCase(entityName)) {
            costCompanyField = "company";
        }
        DataSet dataSet =
                QueryServiceHelper.queryDataSet(ErDapWbInvoiceConsumer.class.getCanonicalName(), entityName,
                        String.format("id, invoiceentry.id entryid, invoiceentry.serialno serialno, %s.id costcompanyid", costCompanyField),
                        new QFilter[]{idQfilter, serialNoQFilter, invoiceFromQFilter}, null);

        Map<Long, BillInfo> billInfoByPkId = new HashMap<>();
        try {
            for (Row row : dataSet) {
                Long billId = row.getLong("id");
                Long costCompanyId = row.getLong("costcompanyid");
                String serialNo = row.getString("serialno");

                // A bill with several invoice entries yields several rows that collect into one
                // BillInfo, adding one serial number per row; invoiceOrgId ends as the company of
                // the last row read.
                BillInfo billInfo = billInfoByPkId.getOrDefault(billId, new BillInfo());

                billInfo.billId = billId;
                billInfo.invoiceOrgId = costCompanyId;
                billInfo.serialNos.add(serialNo);

                billInfoByPkId.put(billId, billInfo);
            }
        } finally {
            // Closing in finally releases the data set even if reading a row fails.
            dataSet.close();
        }

        Set<Long> pkIdsHasInvoice = billInfoByPkId.keySet();
        for (Voucher voucher : voucherInfoList) {
            // The billPks lists are the ones built in voucherBillIdMap, so this removal edits
            // those lists in place.
            voucher.billPks.removeIf(pkid -> !pkIdsHasInvoice.contains(pkid));
        }

        // Dropping vouchers with no bills left means saveVoucher and deleteVoucher only see
        // vouchers that have invoice data.
        voucherInfoList.removeIf(voucher -> voucher.billPks.isEmpty());

        voucherInfoList.forEach(voucher -> {
            voucher.billInfos.addAll(voucher.billPks.stream().map(pkid -> billInfoByPkId.get(pkid)).collect(Collectors.toList()));
        });

    }

    /**
     * Sends the bill ids in slices of OFFSET, one request per slice, all carrying the same voucher
     * data and invoice org; nothing is sent when no bill's company has an invoice-cloud config.
     */
    private void saveVoucher(String entityName, Voucher voucher) {
        List<String> billPkIds = voucher.billPks.stream().map(String::valueOf).collect(Collectors.toList());
        int total = billPkIds.size();
        Long invoiceOrgId = getAnyEnabledInvoiceOrgId(voucher);
        if (invoiceOrgId == null) {
            logger.info("单据：{}, id: {}，没有一个承担公司启用发票云", entityName, JSONArray.toJSONString(billPkIds));
            return;
        }
        for (int i = 0; i < total; i += OFFSET) {
            // i always steps by OFFSET, so this test holds on every pass.
            if (i % OFFSET == 0) {
                List<String> temp = null;
                // Picks the slice end. For 250 ids, i=0 gives 0..100 and i=100 gives 100..200; at
                // i=200 the test 200 < 150 fails and the slice is 200..250. For exactly 200 ids,
                // i=100 takes the else branch and gives 100..200.
                if (i < total - OFFSET) {
                    temp = billPkIds.subList(i, i + OFFSET);
                } else {
                    temp = billPkIds.subList(i, total);
                }
                // 构建一个请求参数
                SaveVoucherRequestParam saveRequestParam = new SaveVoucherRequestParam();
                saveRequestParam.setEntityName(entityName);
                // 单据id
                saveRequestParam.setExpenseIdArray(new ArrayList<>(temp));
                // 发票流水号
                List<String> serialNos = voucher.billInfos.stream().flatMap(bill -> bill.serialNos.stream())
                        .collect(Collectors.toList());
                saveRequestParam.setSerialNoArray(serialNos);
                saveRequestParam.setInvoiceOrgId(invoiceOrgId);
                // 凭证相关信息
                SaveVoucherRequestParam.VoucherInfo voucherInfo = new SaveVoucherRequestParam.VoucherInfo();
                // For a voucher not found in gl_voucher these fields are null, since only its id
                // and bill ids were set.
                voucherInfo.setPeriod(voucher.voucherPeriod);
                voucherInfo.setAccountDate(voucher.bookedDate);
                voucherInfo.setBusinessDate(voucher.bizDate);
                voucherInfo.setVouchId(String.valueOf(voucher.voucherId));
                voucherInfo.setVouchNo(voucher.voucherNo);
                saveRequestParam.setVoucherInfo(voucherInfo);

                // 请求接口
                InvoiceService.getInstanceService().saveVoucherToInvoiceCloud(saveRequestParam, null);
            }
        }

    }

    /**
     * Uses the same slicing and invoice-org check as saveVoucher, but each request carries only
     * the bill ids, the invoice org and the voucher id.
     */
    private void deleteVoucher(String entityName, Voucher voucher) {
        List<String> billPkIds = voucher.billPks.stream().map(String::valueOf).collect(Collectors.toList());
        int total = billPkIds.size();
        Long invoiceOrgId = getAnyEnabledInvoiceOrgId(voucher);
        if (invoiceOrgId == null) {
            logger.info("单据：{}, id: {}，没有一个承担公司启用发票云", entityName, JSONArray.toJSONString(billPkIds));
            return;
        }
        for (int i = 0; i < total; i += OFFSET) {
            if (i % OFFSET == 0) {
                List<String> temp = null;
                if (i < total - OFFSET) {
                    temp = billPkIds.subList(i, i + OFFSET);
                } else {
                    temp = billPkIds.subList(i, total);
                }
                // 构建一个请求参数
                DeleteVoucherRequestParam deleteRequestParam = new DeleteVoucherRequestParam();
                deleteRequestParam.setEntityName(entityName);
                // 单据id
                deleteRequestParam.setExpenseIdArray(new ArrayList<>(temp));

                deleteRequestParam.setInvoiceOrgId(invoiceOrgId);
                deleteRequestParam.setVouchId(String.valueOf(voucher.voucherId));

                // 请求接口
                InvoiceService.getInstanceService().deleteVoucherInInvoiceCloud(deleteRequestParam, null);
            }
        }

    }

    // 这里主要是获取一张凭证的基本信息，包括单据pkId、凭证number等基础信息。返回的是一对多的关系，因为可能存在
    // 一张单据对应多张凭证information的情况
    private List<Voucher> getVoucherInfoList(Map<Long, List<Long>> billPkMap, Map<Long, String> vchMap) {
        // Inverts bill→vouchers into voucher→bills, e.g. {1:[7], 2:[7,8]} gives 7→[1,2] and 8→[2],
        // then reads each voucher's number, period and dates from gl_voucher.
        Map<Long, List<Long>> voucherBillIdMap = new HashMap<>(billPkMap.size());
        Set<Long> voucherPks = new HashSet<>();
        for (Map.Entry<Long, List<Long>> e : billPkMap.entrySet()) {
            List<Long> voucherPkLst = e.getValue();
            Long billPk = e.getKey();
            for (Long voucherPk : voucherPkLst) {
                List<Long> billPks = voucherBillIdMap.get(voucherPk);
                if (billPks == null) {
                    billPks = new ArrayList<>();
                }
                billPks.add(billPk);
                voucherBillIdMap.put(voucherPk, billPks);
            }
            // voucherPks is the union of all voucher ids, so a voucher shared by several bills is
            // queried only once.
            voucherPks.addAll(voucherPkLst);
        }
        QFilter qFilter = new QFilter("id", "in", voucherPks);
        DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "id, billno, period.number, bizdate, bookeddate", new QFilter[]{qFilter});
        List<Voucher> voucherInfoList = new ArrayList<>();

        for (DynamicObject voucherDO : vouchers) {
            Long voucherId = voucherDO.getLong("id");
            List<Long> billPks = voucherBillIdMap.get(voucherId);
            String voucherNo = voucherDO.getString("billno");
            // 消息中带有新的凭证编码时优先使用
            String voucherNewNo = vchMap.get(voucherId);
            if (voucherNewNo != null) {
                voucherNo = voucherNewNo;
            }
            String voucherPeriod = voucherDO.getString("period.number");

            Voucher voucher = new Voucher(voucherId, voucherNo, voucherPeriod, billPks);
            voucher.setBizDate(voucherDO.getDate("bizdate"));
            voucher.setBookedDate(voucherDO.getDate("bookeddate"));
            voucherInfoList.add(voucher);
        }
        // 数据库中查不到的凭证也只带凭证id和单据id加入列表
        HashSet<Long> voucherPksCopy = new HashSet<>(voucherPks);
        Set<Long> voucherPksFromDB = voucherInfoList.stream().map(v -> v.voucherId).collect(Collectors.toSet());
        voucherPksCopy.removeAll(voucherPksFromDB);
        for (Long voucherId : voucherPksCopy) {
            Voucher voucher = new Voucher();
            voucher.voucherId = voucherId;
            List<Long> billPks = voucherBillIdMap.get(voucherId);
            voucher.setBillPks(billPks);
            voucherInfoList.add(voucher);
        }

        return voucherInfoList;
    }

    /**
     * Returns the company of the first BillInfo, in list order, whose invoice-cloud config is
     * non-null; returns null when none has one or when billInfos is empty.
     */
    private Long getAnyEnabledInvoiceOrgId(Voucher voucher) {
        for (BillInfo billInfo : voucher.billInfos) {
            Long costCompanyId = billInfo.invoiceOrgId;
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
            if (config != null) {
                return costCompanyId;
            }
        }
        return null;
    }

    /**
     * Holds one ledger voucher and the bills linked to it; billPks is set when the voucher is
     * built, and billInfos is filled later, only by fillBillInfos.
     */
    private static class Voucher {

        String voucherNo;

        String voucherPeriod;

        List<Long> billPks;

        List<BillInfo> billInfos = new LinkedList<>();

        Long voucherId;
        Date bizDate;
        Date bookedDate;

        public Voucher(Long voucherId, String voucherNo, String voucherPeriod, List<Long> billPks) {
            this.voucherNo = voucherNo;
            this.voucherPeriod = voucherPeriod;
            this.billPks = billPks;
            this.voucherId = voucherId;
        }

        public Voucher() {
        }

        public String getVoucherNo() {
            return voucherNo;
        }

        public void setVoucherNo(String voucherNo) {
            this.voucherNo = voucherNo;
        }

        public String getVoucherPeriod() {
            return voucherPeriod;
        }

        public void setVoucherPeriod(String voucherPeriod) {
            this.voucherPeriod = voucherPeriod;
        }

        public List<Long> getBillPks() {
            return billPks;
        }

        public void setBillPks(List<Long> billPks) {
            this.billPks = billPks;
        }

        public List<BillInfo> getBillInfos() {
            return billInfos;
        }

        public void setBillInfos(List<BillInfo> billInfos) {
            this.billInfos = billInfos;
        }

        public Long getVoucherId() {
            return voucherId;
        }

        public void setVoucherId(Long voucherId) {
            this.voucherId = voucherId;
        }

        public Date getBizDate() {
            return bizDate;
        }

        public void setBizDate(Date bizDate) {
            this.bizDate = bizDate;
        }

        public Date getBookedDate() {
            return bookedDate;
        }

        public void setBookedDate(Date bookedDate) {
            this.bookedDate = bookedDate;
        }
    }

    /**
     * Holds one bill's company id, which is sent as the invoice org, and the serial numbers of the
     * bill's invoice-cloud invoice entries.
     */
    private static class BillInfo {
        Long billId;
        Long invoiceOrgId;
        List<String> serialNos = new LinkedList<>();

        public Long getBillId() {
            return billId;
        }

        public void setBillId(Long billId) {
            this.billId = billId;
        }

        public Long getInvoiceOrgId() {
            return invoiceOrgId;
        }

        public void setInvoiceOrgId(Long invoiceOrgId) {
            this.invoiceOrgId = invoiceOrgId;
        }

        public List<String> getSerialNos() {
            return serialNos;
        }

        public void setSerialNos(List<String> serialNos) {
            this.serialNos = serialNos;
        }
    }

}
