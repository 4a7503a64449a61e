/*
 * Collects invoice and ticket details from expense reimbursement bills for an accounting
 * electronic archive, in an old payload format (keys such as "UniqueCodeOfInvoice", "true"/"false"
 * flags) and a new one (lowercase keys, "1"/"0" flags). The per-bill path reads each invoice entry
 * row into a JSON object and files the same object in two maps, one keyed by bill id and one by
 * serial number. It then queries the invoice cloud once per cost company and enriches those
 * objects through the serial-number map. The per-serial path groups serial numbers by cost
 * company, fetches details from the invoice cloud or the imc service, and maps each result to a
 * platform ticket type through the er_aeftickettype table. The only shared state is the static
 * logger and the ALGO name passed to every dataset query.
 */
package kd.fi.er.business.aef;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.aef.GetBizBillInfoImpl;
import kd.bos.ext.fi.aef.TicketType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.model.invoice.InvoiceDetailRetrunVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取费用单据中的票据信息
 */
public class ErGetBizBillInfoImpl extends GetBizBillInfoImpl {
    
    /**
     * Passed as the algo key to each QueryServiceHelper.queryDataSet call in this class.
     */
    private static final String ALGO = ErGetBizBillInfoImpl.class.getName();
    private static Log logger = LogFactory.getLog(ErGetBizBillInfoImpl.class);

    /**
     * Old archive format: delegates with oldInterface = true.
     */
    @Override
    public Map<Long, List<JSONObject>> getBizBillTicketList(String billType, Set<Long> billIds) {
        return getBizBillTicketList(billType, billIds, true);
    }
    
    /**
     * New archive format: delegates with oldInterface = false, which switches key names and flag
     * encoding throughout.
     */
    @Override
    public Map<Long, List<JSONObject>> getBizBillTicketListNew(String billType, Set<Long> billIds) {
        return getBizBillTicketList(billType, billIds, false);
    }
    
    /**
     * 批量取票据信息。
     *
     * @param billType 单据类型
     * @param billIds 单据id
     * @param oldInterface 是否旧接口格式
     */
    public Map<Long, List<JSONObject>> getBizBillTicketList(String billType, Set<Long> billIds, boolean oldInterface) {
        // Returns bill id to ticket JSON list. Bills whose invoice entries have no type mapped in
        // er_aeftickettype have no key in the result.
        logger.info(String.format("会计电子档案费用处理调入，billType=%1$s, billIds=%2$s", billType, billIds));
        // Only public, trip and daily reimbursement bills are accepted. Any other type throws
        // before any query runs.
        if (!ErEntityTypeUtils.isPublicReimburseBill(billType) //
            && !ErEntityTypeUtils.isTripReimburseBill(billType) //
            && !ErEntityTypeUtils.isDailyReimburseBill(billType)) {
            throw new KDBizException(
                String.format(ResManager.loadKDString("未知的单据类型：%1$s", "ErGetBizBillInfoImpl_0",
                    "fi-er-business", new Object[0]), billType));
        }

        // Each bill's list holds one JSON object per invoice entry, already enriched with invoice
        // cloud data.
        Map<Long, List<JSONObject>> result = _getBizBillInvoiceLst(billType, billIds, oldInterface);
        
        // Public reimbursement bills also carry their expense-entry contract numbers. All tickets
        // of a bill get the same comma-joined string, e.g. entries with contracts A, A, B give the
        // set {A, B} and "A,B", in HashSet order.
        if (ErEntityTypeUtils.isPublicReimburseBill(billType)) {//对公报销单：附上合同号信息
            String selectFields = "id, expenseentryentity.entrycontractno contractno";
            // Restricting to result's keys makes every billId read below a key of result, so the
            // ticket list fetched at the later lookup exists.
            QFilter[] filters = new QFilter("id", "in", result.keySet()).toArray();
            Map<Long, Set<String>> contractNoBillMap = new HashMap<>();
            // The expense entry field in the select list yields one row per expense entry, so a
            // bill may appear on several rows.
            try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, billType, selectFields, filters, "id asc")) {
                for (Row row : ds) {
                    Long billId = row.getLong("id");
                    // Lazily creates the per-bill set; the set removes contract numbers repeated
                    // across entries.
                    Set<String> contractNos = contractNoBillMap.get(billId);
                    if (contractNos == null) {
                        contractNos = new HashSet<>();
                        contractNoBillMap.put(billId, contractNos);
                    }
                    contractNos.add(row.getString("contractno"));
                }
            }
            for (Map.Entry<Long, Set<String>> mapEntry : contractNoBillMap.entrySet()) {
                String contractNoStr = ErCommonUtils.join(mapEntry.getValue(), ",");
                List<JSONObject> ticketLst = result.get(mapEntry.getKey());
                for (JSONObject ticket : ticketLst) {
                    ticket.put("ContractNumber", contractNoStr);
                }
            }
        }
        logger.info("传递回会计电子档案的数据：" + SerializationUtils.toJsonString(result));
        return result;
    }
    
    /**
     * Builds one JSON object per invoice entry row, grouped by bill id, then fills in
     * invoice-cloud values by serial number. The objects in result and serialNoMap are the same
     * instances, so enrichment through serialNoMap shows up in the returned map.
     */
    private Map<Long, List<JSONObject>> _getBizBillInvoiceLst(String billType, Set<Long> billIds, boolean oldInterface) {
        String costCompanyField = null;
        String serialNoField = null;    // 发票序列号
        String invoiceCodeField = null;
        String invoiceNoField = null;
        String validatestField = null;  
        String inoutamountField = null;
        String redField = null;
        String billStatusField = null;
        String invoiceTypeField = null;
        String xbrlField = null;
        String invoicedateField = "invoiceentry.invoicedate";
        String totalamountField = "invoiceentry.totalamount";
        costCompanyField = "costcompany";
        serialNoField = "invoiceentry.serialno";
        invoiceCodeField = "invoiceentry.invoicecode";
        invoiceNoField = "invoiceentry.invoiceno";
        validatestField = "invoiceentry.ie_validatest";
        inoutamountField = "invoiceentry.inoutamount";
        redField = "invoiceentry.isred";
        billStatusField = "billstatus";
        invoiceTypeField = "invoiceentry.invoicetype";
        xbrlField = "invoiceentry.isxbrl";
        // Each entity path is aliased to a fixed name such as "serialNoField"; build, buildNew and
        // the helpers read row columns only by these aliases.
        StringBuilder sb = new StringBuilder("id");
        sb.append(",").append(costCompanyField).append(" costCompanyField");
        sb.append(",").append(serialNoField).append(" serialNoField");
        sb.append(",").append(invoiceCodeField).append(" invoiceCodeField");
        sb.append(",").append(invoiceNoField).append(" invoiceNoField");
        sb.append(",").append(validatestField).append(" validatestField");
        sb.append(",").append(inoutamountField).append(" inoutamountField");
        sb.append(",").append(redField).append(" redField");
        sb.append(",").append(billStatusField).append(" billStatusField");
        sb.append(",").append(invoiceTypeField).append(" invoiceTypeField");
        sb.append(",").append(invoicedateField).append(" invoicedateField");
        sb.append(",").append(totalamountField).append(" totalamountField");
        // These aliases feed the e-invoice helpers (seller name, tax number, amounts) and buildNew
        // (currency, bizdate).
        sb.append(", invoiceentry.makeoutcompname as  makeoutcompname , invoiceentry.salertaxno_h as salertaxno_h, invoiceentry.invoicenotaxamount as invoicenotaxamount, invoiceentry.taxamount_invoice as taxamount_invoice, invoiceentry.invoicecurrency as currency, bookeddate, bizdate ");
        
        String selectFields = sb.toString();
        // Reads the ticket type table as invoice type number → archive ticket type name; the id !=
        // 0 filter takes every row with a non-zero id.
        String sel = "invoicetype.number no,tickettype";
        DynamicObjectCollection col = QueryServiceHelper.query("er_aeftickettype", sel,
            new QFilter[]{new QFilter("id", "!=", 0L)});

        Map<String, String> invoiceTypeMap = new HashMap<>(col.size());

        for (DynamicObject ticketType : col) {
            // If two rows share an invoice type number, the later row wins.
            invoiceTypeMap.put(ticketType.getString("no"), ticketType.getString("tickettype"));
        }
        // Keeps only entries whose invoicetype value is among the mapped numbers, so each row
        // handed to build/buildNew has an entry in invoiceTypeMap.
        QFilter[] filters = new QFilter[]{new QFilter(invoiceTypeField, "in", invoiceTypeMap.keySet()),
            new QFilter("id", "in", billIds)};

        // result groups ticket objects by bill; serialNoMap lists the same objects by serial
        // number; costCompanyMap collects the serial numbers each cost company must query.
        Map<Long, List<JSONObject>> result = new HashMap<>();
        // 序列号与json
        Map<String, List<JSONObject>> serialNoMap = new HashMap<>();
        // 承担公司与序列号
        Map<Long, Set<String>> costCompanyMap = new HashMap<>();
        // Each row is one invoice entry; rows come in ascending bill id.
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, billType, selectFields, filters, "id asc")) {
            for (Row row : ds) {
                Long billId = row.getLong("id");
                List<JSONObject> invoiceLst = result.get(billId);
                // First row of a bill creates its list.
                if (result.get(billId) == null) {
                    invoiceLst = new ArrayList<>();
                    result.put(billId, invoiceLst);
                }
                JSONObject jsonObject = new JSONObject();
                invoiceLst.add(jsonObject);

                // Grouping by cost company lets each invoice cloud request use that company's own
                // configuration.
                Long costCompanyId = row.getLong("costCompanyField");
                Set<String> serialNos = costCompanyMap.get(costCompanyId);
                if (serialNos == null) {
                    serialNos = new HashSet<>();
                    costCompanyMap.put(costCompanyId, serialNos);
                }
                jsonObject.put("costcompany", costCompanyId);

                String serialNo = row.getString("serialNoField");
                // New format puts the serial under both "billid" and "seqno"; old format uses
                // "seqNo".
                if (!oldInterface) {
                    jsonObject.put("billid", serialNo);
                    jsonObject.put("seqno", serialNo);
                } else {
                    jsonObject.put("seqNo", serialNo);
                }
                // The set removes repeated serial numbers within a company, while serialNoMap
                // keeps every object that shares a serial, e.g. the same serial on two bills gives
                // one request entry but two objects to enrich.
                serialNos.add(serialNo);
                List<JSONObject> jsonObjectLst = serialNoMap.get(serialNo);
                if (jsonObjectLst == null) {
                    jsonObjectLst = new ArrayList<>();
                    serialNoMap.put(serialNo, jsonObjectLst);
                }
                jsonObjectLst.add(jsonObject);
                // These fill "tickettype", which the enrichment loop below reads to decide which
                // number to add.
                if (oldInterface) {
                    build(invoiceTypeMap, row, jsonObject);
                } else {
                    buildNew(invoiceTypeMap, row, jsonObject);
                }
            }
        }

        List<InvoiceVO> allInvoiceVOs = new ArrayList<>();
        
        // One request per cost company. buildQueryInvoiceDetailBO sits outside the try, so a
        // missing configuration throws at once and is not retried.
        for (Map.Entry<Long, Set<String>> mapEntry : costCompanyMap.entrySet()) {
            QueryInvoiceDetailBO queryInvoiceDetailBO = buildQueryInvoiceDetailBO(mapEntry.getKey(), mapEntry.getValue());
            List<InvoiceVO> invoiceVOs = null;
            // Up to five attempts: failures 1–4 are swallowed and retried, the fifth wraps the
            // exception text in a KDException; the first success breaks out.
            for(int i = 1; i <= 5; i++) {
                try {
                    invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);
                    allInvoiceVOs.addAll(invoiceVOs);
                    break;
                }catch(Exception e) {
                    if(i < 5) {
                        continue;
                    } else {
                        throw new KDException(String.format(ResManager.loadKDString("费用会计电子档案，请求发票云失败: %1$s", "ErGetBizBillInfoImpl_2", "fi-er-business", new Object[0]), ThrowableHelper.toString(e)));
                    }
                }
            }
            
        }

        // Invoice cloud results are matched back by serial number; results with no matching serial
        // are skipped.
        for (InvoiceVO invoiceVO : allInvoiceVOs) {
            String xbrlUrl = invoiceVO.getXbrlUrl();
            String fileUrl = invoiceVO.getOriginalGraphUrl();
            String serialNo = invoiceVO.getSerialNo();
            List<JSONObject> jsonObjectLst = serialNoMap.get(serialNo);
            if(CollectionUtils.isEmpty(jsonObjectLst)) {
                continue;
            }
            for (JSONObject jsonObject : jsonObjectLst) {
                // tickettype holds TicketType.getValue(), so comparisons here use getValue()
                // rather than name().
                String aefTicketType = (String) jsonObject.get("tickettype");
                // Old format adds the air receipt print number or the railway ticket number, plus
                // the XBRL URL when present.
                if (oldInterface) {
                    if (TicketType.ATR_RECEIVER.getValue().equals(aefTicketType)) {
                        jsonObject.put("ElectronicInvoiceAirTransportReceiptNumber", invoiceVO.getPrintNum());
                    } else if (TicketType.RAI_RECEIVER.getValue().equals(aefTicketType)) {
                        jsonObject.put("ElectronicInvoiceRailwayETicketNumber", invoiceVO.getNumber());
                    }
                    if (xbrlUrl != null) {
                        jsonObject.put("xbrlUrl", xbrlUrl);
                    }
                } else {
                    // New format writes these numbers to "invoicenumber", replacing what buildNew
                    // stored for rail tickets, and adds the original image URL as "fileurl".
                    if (TicketType.ATR_RECEIVER.getValue().equals(aefTicketType)) {
                        jsonObject.put("invoicenumber", invoiceVO.getPrintNum());
                    } else if (TicketType.RAI_RECEIVER.getValue().equals(aefTicketType)) {
                        jsonObject.put("invoicenumber", invoiceVO.getNumber());
                    }
                  if (fileUrl != null) {
                      jsonObject.put("fileurl", fileUrl);
                  }
                }
            }
        }
        return result;
    }

    /**
     * 填值
     */
    private void build(Map<String, String> invoiceTypeMap, Row row, JSONObject jsonObject) {
        // Invoice code and number are concatenated with no separator, e.g. code "123" and number
        // "456" give "123456".
        jsonObject.put("UniqueCodeOfInvoice", row.getString("invoiceCodeField") + row.getString("invoiceNoField"));
        // Checked is "true" only when ie_validatest is exactly "1".
        jsonObject.put("WhetherInvoiceHasBeenChecked", Boolean.valueOf("1".equals(row.getString("validatestField"))).toString());
        BigDecimal inoutamountFieldValue = row.getBigDecimal("inoutamountField");
        // The transferred-out amount is written in plain notation; the transferred-out flag is
        // "true" only when that amount is above zero, so zero gives "false".
        jsonObject.put("AmountOfTransferredOutInputVat", inoutamountFieldValue.toPlainString());
        jsonObject.put("WhetherInputVatHasBeenTransferredOut", Boolean.valueOf(inoutamountFieldValue.compareTo(BigDecimal.ZERO) > 0).toString());
        jsonObject.put("WhetherInvoiceIsRedInvoice", row.getBoolean("redField").toString());
        // Paid is "true" only when the bill status is "G".
        jsonObject.put("WhetherInvoiceHasBeenPaid", Boolean.valueOf("G".equals(row.getString("billStatusField"))).toString());
        String invoiceTypeFieldValue = row.getString("invoiceTypeField");
        jsonObject.put("invoiceTypeFieldValue", invoiceTypeFieldValue);
        // The mapped ticket type name is resolved by valueOf; a name with no matching constant
        // makes valueOf throw, aborting the whole call.
        TicketType ticketType = TicketType.valueOf(invoiceTypeMap.get(invoiceTypeFieldValue));
        // The stored value is getValue(), not the constant name.
        jsonObject.put("tickettype", ticketType.getValue());
        if (ticketType == TicketType.RAI_RECEIVER) {
            jsonObject.put("ElectronicInvoiceRailwayETicketNumber", row.getString("invoiceNoField"));
        } else if (ticketType == TicketType.NTREV_GPM_RECEIVER) {
            // EINVOICE_ID is "code-number" reversed character by character, e.g. "123" and "456"
            // give "123-456" and then "654-321"; the StringBuilder itself is stored.
            StringBuilder _sb = new StringBuilder();
            _sb.append(row.getString("invoiceCodeField")).append("-").append(row.getString("invoiceNoField"));
            jsonObject.put("EINVOICE_ID", _sb.reverse());
            // formate gives yyyy-MM-dd, or "" for a null date.
            jsonObject.put("BILL_DATE", formate(row.getDate("invoicedateField")));
            jsonObject.put("PAID_AMT", row.getBigDecimal("totalamountField"));
        } else if (ticketType != null
            && Arrays.asList("EINV_ORD_RECEIVER", "EINV_SPCL_RECEIVER")
            .contains(ticketType.name())) {
            buildEinvInfo(row, jsonObject);
        } else if (ticketType != null && "EFI".equals(ticketType.name())) {
            StringBuilder _sb = new StringBuilder();
            _sb.append(row.getString("invoiceCodeField")).append("-").append(row.getString("invoiceNoField"));
            jsonObject.put("EInvoiceID", _sb.reverse());
            jsonObject.put("IssueDate", formate(row.getDate("invoicedateField")));
            jsonObject.put("TotalAmount", row.getBigDecimal("totalamountField"));
        }
    }

    /**
     * New-format counterpart of build: lowercase keys and "1"/"0" flags. It also adds currency,
     * book date and org, where bookdate comes from the bill's bizdate and org repeats the cost
     * company id.
     */
    private void buildNew(Map<String, String> invoiceTypeMap, Row row, JSONObject jsonObject) {
        jsonObject.put("currency", row.getLong("currency"));
        jsonObject.put("bookdate", row.get("bizdate"));
        jsonObject.put("org", row.getLong("costCompanyField"));
        
        jsonObject.put("hasbeenchecked", Boolean.valueOf("1".equals(row.getString("validatestField"))).toString());
        BigDecimal inoutamountFieldValue = row.getBigDecimal("inoutamountField");
        jsonObject.put("transferredoutamount", inoutamountFieldValue.toPlainString());
        // "1" only when the transferred-out amount is above zero, otherwise "0".
        jsonObject.put("istransferredout", inoutamountFieldValue.compareTo(BigDecimal.ZERO) > 0 ? "1" : "0");
        jsonObject.put("isredinvoice", row.getBoolean("redField").booleanValue() ? "1" : "0");
        jsonObject.put("hasbeenpaid", "G".equals(row.getString("billStatusField")) ? "1" : "0");

        String invoiceTypeFieldValue = row.getString("invoiceTypeField");
        // Same type resolution as build, so an unknown mapped name throws here too.
        TicketType ticketType = TicketType.valueOf(invoiceTypeMap.get(invoiceTypeFieldValue));
        jsonObject.put("tickettype", ticketType.getValue());
        if (ticketType == TicketType.RAI_RECEIVER) {
            // Rail tickets first get the bill's invoice number; the enrichment loop later
            // overwrites it with the cloud's ticket number when a match is found.
            jsonObject.put("invoicenumber", row.getString("invoiceNoField"));
        } else if (ticketType == TicketType.NTREV_GPM_RECEIVER) {
            // In the new format the non-tax type and EFI share the keys einvoiceid, billdate and
            // paidamt, with einvoiceid built as reversed "code-number".
            StringBuilder _sb = new StringBuilder();
            _sb.append(row.getString("invoiceCodeField")).append("-").append(row.getString("invoiceNoField"));
            jsonObject.put("einvoiceid", _sb.reverse());
            jsonObject.put("billdate", formate(row.getDate("invoicedateField")));
            jsonObject.put("paidamt", row.getBigDecimal("totalamountField"));
        } else if (ticketType != null
            && Arrays.asList("EINV_ORD_RECEIVER", "EINV_SPCL_RECEIVER")
            .contains(ticketType.name())) {
            buildEinvInfoNew(row, jsonObject);
        } else if (ticketType != null && "EFI".equals(ticketType.name())) {
            StringBuilder _sb = new StringBuilder();
            _sb.append(row.getString("invoiceCodeField")).append("-").append(row.getString("invoiceNoField"));
            jsonObject.put("einvoiceid", _sb.reverse());
            jsonObject.put("billdate", formate(row.getDate("invoicedateField")));
            jsonObject.put("paidamt", row.getBigDecimal("totalamountField"));
        }
    }

    /**
     * Adds e-invoice detail under new-format keys. dateofissue is the raw Date, not a formatted
     * string, and the red/checked flags rewrite the same "1"/"0" values buildNew set.
     */
    private void buildEinvInfoNew(Row row, JSONObject jsonObject) {
        jsonObject.put("invoicenumber", row.getString("invoiceNoField"));
        jsonObject.put("nameofseller", row.getString("makeoutcompname"));
        jsonObject.put("taxsocialcreditcode", row.getString("salertaxno_h"));
        jsonObject.put("totalamountexcludingtax", row.getBigDecimal("invoicenotaxamount"));
        jsonObject.put("totaltaxamount", row.getBigDecimal("taxamount_invoice"));

        jsonObject.put("taxincludedamountinfigure", row.getBigDecimal("totalamountField"));
        jsonObject.put("dateofissue", row.getDate("invoicedateField"));
        jsonObject.put("isredinvoice", row.getBoolean("redField").booleanValue() ? "1" : "0");
        jsonObject.put("hasbeenchecked",  "1".equals(row.getString("validatestField")) ? "1" : "0");
    }
    
    /**
     * Builds one invoice cloud request for a cost company, with its serial numbers comma-joined in
     * set order (e.g. {S1, S2} gives "S1,S2") and the company's tax number and firm name from its
     * invoice cloud configuration.
     */
    private QueryInvoiceDetailBO buildQueryInvoiceDetailBO(Long costCompanyId,  Set<String> serialNos) {
        QueryInvoiceDetailBO queryInvoiceDetailBO = new QueryInvoiceDetailBO();
        queryInvoiceDetailBO.setSerialNo(ErCommonUtils.join(serialNos, ","));
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        // Without a configuration the org name is read from cache for the message, logged with the
        // serials, and a KDBizException is thrown. Both callers call this outside their retry try
        // blocks, so the whole request fails.
        if (config == null) {
            DynamicObject costCompany = BusinessDataServiceHelper.loadSingleFromCache(costCompanyId,
                "bos_org");
            String orgName = costCompany.getString("name");
            String msg = String.format(
                ResManager.loadKDString("费用承担公司【%1$s】未启用发票云配置。", "ErGetBizBillInfoImpl_3", "fi-er-business",
                    new Object[0]), orgName);
            String logMsg = String.format("%1$sserialNos=%2$s", msg, serialNos);
            logger.info(logMsg);
            throw new KDBizException(msg);
        }
        queryInvoiceDetailBO.setTaxNo(config.getTaxRegnum());
        queryInvoiceDetailBO.setCompanyName(config.getFirmname());
        queryInvoiceDetailBO.setCostCompany(costCompanyId.toString());
        return queryInvoiceDetailBO;
    }

    /**
     * Old-format delegate of the serial-number query.
     */
    @Override
    public Map<String, JSONObject> getSeqNoAndJson(Map<String, Map<Long, Set<String>>> ticketTypeAndSeqNos) {
        return getSeqNoAndJson(ticketTypeAndSeqNos, true);
    }
    
    /**
     * New-format delegate of the serial-number query.
     */
    @Override
    public Map<String, JSONObject> getSeqNoAndJsonNew(Map<String, Map<Long, Set<String>>> ticketTypeAndSeqNos) {
        return getSeqNoAndJson(ticketTypeAndSeqNos, false);
    }

    /**
     * 查询推送电子档案数据
     * @param ticketTypeAndSeqNos 平台与发票序列号映射 key：平台编码 value: map（key: 费用承担公司，value: 发票序列号)
     */
    public Map<String, JSONObject> getSeqNoAndJson(Map<String, Map<Long, Set<String>>> ticketTypeAndSeqNos, boolean oldInterface) {
        // Input is platform code → cost company → serial numbers; output is serial number →
        // archive JSON, built by buildOutParam or buildNewOutParam.
        logger.info("总账获取发票信息入参： {}", SerializationUtils.toJsonString(ticketTypeAndSeqNos));
        // Flattens the input to one object per (platform code, cost company), with that pair's
        // serials joined by commas. E.g. {X: {10: {a, b}}, Y: {10: {c}}} gives two objects, both
        // with costcompany 10.
        List<JSONObject> invoiceIns = new ArrayList<>(10);
        // 承担公司，序列号
        for (Map.Entry<String, Map<Long, Set<String>>> entry : ticketTypeAndSeqNos.entrySet()) {//entry：平台编码与承担公司序列号映射
            for (Map.Entry<Long, Set<String>> ent : entry.getValue().entrySet()) {//ent: 费用承担公司，费用发票序列号
                JSONObject j = new JSONObject();
                j.put("type", entry.getKey());
                j.put("costcompany", ent.getKey());
                j.put("serialno", ErCommonUtils.join(ent.getValue(), ","));
                invoiceIns.add(j);
            }
        }
        // Only cost company and serial numbers are used from here on; the platform code in "type"
        // is not read again.
        Map<Long, List<JSONObject>> costCompanyMap = invoiceIns.stream().collect(
            Collectors.groupingBy(m -> m.getLong("costcompany")));//以费用承担公司分组
        List<InvoiceVO> invoiceOuts = new ArrayList<>(invoiceIns.size());
        // Two attempts per company. A second failure is only logged, so that company's invoices
        // are silently missing from the result instead of failing the call.
        int retryTimes = 2;
        //获取发票方式，未启用星瀚发票云时走标准接口
        boolean aws = !KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
        for (Map.Entry<Long, List<JSONObject>> mapEntry : costCompanyMap.entrySet()) {//遍历每个承担公司的发票序列号
            // The set holds the already joined strings, e.g. {"a,b", "c"}. The invoice cloud path
            // joins them again into "a,b,c", while the imc path receives the list ["a,b", "c"] as
            // is.
            Set<String> set = mapEntry.getValue().stream().map(m -> m.getString("serialno")).collect(Collectors.toSet());
            QueryInvoiceDetailBO queryInvoiceDetailBO = buildQueryInvoiceDetailBO(mapEntry.getKey(), set);
            List<InvoiceVO> invoiceVOs = null;
            for(int i = 1; i <= retryTimes; i++) {
                try {
                    if(aws) {
                        invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);
                    } else {
                        invoiceVOs = queryInvoiceDetail(new ArrayList<>(set));
                    }
                    invoiceOuts.addAll(invoiceVOs);
                    break;
                }catch(Exception e) {
                    if(i < retryTimes) {
                        continue;
                    } else {
                        logger.info(e.getMessage(), e);
                    }
                }
            }
        }
        // Groups the ticket type table the other way round: ticket type name → list of invoice
        // type numbers, e.g. rows (01, X) and (02, X) give X → [01, 02].
        String sel = "invoicetype.number no,tickettype";
        DynamicObjectCollection col = QueryServiceHelper.query("er_aeftickettype", sel,
            new QFilter[]{new QFilter("id", "!=", 0L)});
        Map<String, List<String>> map = col.stream().collect(Collectors.groupingBy(v -> v.getString("tickettype"),
            Collectors.mapping(v -> v.getString("no"), Collectors.toList())));
        // Logs at most the first ten results to keep the log short.
        if(invoiceOuts.size() > 10) {
            logger.info("发票信息： {}", SerializationUtils.toJsonString(invoiceOuts.subList(0, 10)));

        } else {
            logger.info("发票信息： {}", SerializationUtils.toJsonString(invoiceOuts));
        }
        Map<String, JSONObject> result = null;
        if(oldInterface) {
            result = buildOutParam(invoiceOuts, map);
        } else {
            result = buildNewOutParam(invoiceOuts, map);
        }

        return result;
    }
    
    /**
     * Calls the imc FpzsService query with the list converted to JSON, then round-trips the
     * response through a JSON string to parse it as InvoiceDetailRetrunVO. An empty input list
     * returns an empty list without calling the service. Only errcode "0000" returns data; any
     * other code logs the description and returns an empty list instead of throwing, so the
     * caller's retry loop does not retry it.
     */
    public static List<InvoiceVO> queryInvoiceDetail(List list) {
        if (CollectionUtils.isEmpty(list)) {
           return Collections.emptyList();
        }

        logger.info("查询发票，请求参数：{}", JSON.toJSONString(list));
        Map<String, Object> result = (Map)DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "query", new Object[]{JSON.toJSON(list)});
        String respJson = JSON.toJSONString(result);
        logger.info("查询发票，返回的详细信息：{}", respJson);
        InvoiceDetailRetrunVO invoiceDetailReturnVO = JSON.parseObject(respJson, InvoiceDetailRetrunVO.class);
        String errcode = invoiceDetailReturnVO.getErrcode();
        if (StringUtils.equals(errcode, "0000")) {
           logger.info("调用发票云查询详细信息成功");
           return invoiceDetailReturnVO.getData();
        } else {
           logger.error("查询发票详情返回数据异常,异常原因：{}", invoiceDetailReturnVO.getDescription());
           return Collections.emptyList();
        }
    }

    /**
     * @param map key 平台编码 value 服务发票类型
     */
    private Map<String, JSONObject> buildOutParam(List<InvoiceVO> invoiceOuts, Map<String, List<String>> map) {
        // For each invoice, scans the platform types for one whose number list contains the
        // invoice's type. Each branch writes and breaks, so the first matching type with a known
        // key wins. HashMap order decides among several matches. Invoices whose type matches no
        // branch get no entry, and a repeated serial number overwrites the earlier entry.
        Map<String, JSONObject> results = Maps.newHashMapWithExpectedSize(invoiceOuts.size());
        for (InvoiceVO vo : invoiceOuts) {
            JSONObject out = new JSONObject();
            //把结果封装回去
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                String key = entry.getKey();//平台类型
                List values = entry.getValue();//服务类型
                //发票信息类型和平台类型一致
                if(values.contains(vo.getInvoiceType())) {
                    logger.info("总账票据类型: {}, 费用票据类型： {}， 发票序列号： {}", key, vo.getInvoiceType(), vo.getSerialNo());
                    if(TicketType.ATR_RECEIVER.name().equals(key)) {//飞机行程单
                        out.put("ElectronicInvoiceAirTransportReceiptNumber", vo.getPrintNum());
                        out.put("Fare", vo.getAmount());
                        out.put("IssueParty", vo.getFillingUnit());
                        out.put("IssueDate", formate(vo.getInvoiceDate()));
                        // hasBeenChecked yields "true" only when the invoice cloud value is
                        // exactly "1"; here it is applied to the red-invoice type.
                        out.put("WhetherInvoiceIsRedInvoice", hasBeenChecked(vo.getType(), "1"));
                        out.put("WhetherInvoiceHasBeenChecked", hasBeenChecked(vo.getCheckStatus(), "1"));
                        results.put(vo.getSerialNo(), out);
                        break;
                    } else if(TicketType.RAI_RECEIVER.name().equals(key)) {//火车票
                        out.put("ElectronicInvoiceRailwayETicketNumber", vo.getInvoiceNo());
                        out.put("DateOfIssue", formate(vo.getInvoiceDate()));
                        // Starts as the tax-included total and is replaced by total minus tax when
                        // both are present, e.g. 106.00 and 6.00 give 100.00. With a null tax it
                        // stays 106.00.
                        out.put("TotalAmountExcludingTax", vo.getTotalAmount());
                        if(vo.getTotalAmount() != null && vo.getTaxAmount() != null) {
                            out.put("TotalAmountExcludingTax",vo.getTotalAmount().subtract(vo.getTaxAmount()));
                        }
                        out.put("TaxRate", vo.getTaxRate());
                        out.put("TaxAmount", vo.getTaxAmount());
                        results.put(vo.getSerialNo(), out);
                        break;
                    } else if(Arrays.asList(TicketType.INV_TLF_RECEIVER.name(),
                        TicketType.INV_ORD_RECEIVER.name(),
                        TicketType.INV_SPCL_RECEIVER.name()
                    ).contains(key)) {
                        out.put("NameOfSeller", vo.getSalerName());
                        out.put("TaxpayerIdentificationNumberUnifiedSocialCreditCodeOfSeller", vo.getSalerTaxNo());
                        out.put("TotalAmountExcludingTax", vo.getTotalAmount());
                        if(vo.getTotalAmount() != null && vo.getTaxAmount() != null) {
                            out.put("TotalAmountExcludingTax",vo.getTotalAmount().subtract(vo.getTaxAmount()));
                        }
                        out.put("TotalTaxAmount", vo.getTaxAmount());
                        out.put("TaxIncludedAmountInFigures", vo.getTotalAmount());
                        out.put("DateOfIssue", formate(vo.getInvoiceDate()));
                        results.put(vo.getSerialNo(), out);
                        break;
                    } else if(Arrays.asList("EINV_ORD_RECEIVER",
                        "EINV_SPCL_RECEIVER"
                    ).contains(key)) {
                        out.put("SellerName", vo.getSalerName());
                        out.put("SellerIdNum", vo.getSalerTaxNo());
                        // Unlike the branches above, the amount without tax is null when total or
                        // tax is missing.
                        out.put("TotalAmWithoutTax", vo.getTotalAmount() != null && vo.getTaxAmount() != null
                            ? vo.getTotalAmount().subtract(vo.getTaxAmount()) : null);
                        out.put("TotalTaxAmount", vo.getTaxAmount());
                        out.put("TotalTax-includedAmount", vo.getTotalAmount());
                        out.put("RequestTime", formate(vo.getInvoiceDate()));
                        out.put("WhetherEinvoiceIsRedEinvoice", hasBeenChecked(vo.getType(), "1"));
                        out.put("WhetherEinvoiceHasBeenChecked", hasBeenChecked(vo.getCheckStatus(), "1"));
                        results.put(vo.getSerialNo(), out);
                        break;
                    } else if("EFI".equals(key)) {
                        out.put("IssueDate", formate(vo.getInvoiceDate()));
                        out.put("TotalAmount", vo.getTotalAmount());
                        out.put("WhetherInvoiceIsRedInvoice", hasBeenChecked(vo.getType(), "1"));
                        out.put("WhetherInvoiceHasBeenChecked", hasBeenChecked(vo.getCheckStatus(), "1"));
                        results.put(vo.getSerialNo(), out);
                        break;
                    }
                }
            }
        }
        
        return results;
    }
    
    /**
     * Creates a SimpleDateFormat per call because that class is not thread-safe; returns "" for
     * null.
     */
    private static String formate(Date date) {
        if(date == null) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }
    
    /**
     * Returns "true" only when value equals expectedY; a null value gives "false".
     */
    private static String hasBeenChecked(String value, String expectedY) {
        if(expectedY.equals(value)) {
            return Boolean.TRUE.toString();
        }
        return Boolean.FALSE.toString();
    }
    /**
     * @param invoiceOuts 发票云中发票信息
     * @param map key 平台编码 value 服务发票类型
     */
    private Map<String, JSONObject> buildNewOutParam(List<InvoiceVO> invoiceOuts, Map<String, List<String>> map) {
        // New-format counterpart of buildOutParam: same type matching and break rules, lowercase
        // keys, "1"/"0" flags from valueToBoolean, and invoice dates left as Date objects.
        Map<String, JSONObject> results = Maps.newHashMapWithExpectedSize(invoiceOuts.size());
        for (InvoiceVO vo : invoiceOuts) {
            JSONObject out = new JSONObject();
            //把结果封装回去
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                String key = entry.getKey();//平台类型
                List values = entry.getValue();//服务类型
                //发票信息类型和平台类型一致
                if(values.contains(vo.getInvoiceType())) {
                    logger.info("总账票据类型: {}, 费用票据类型： {}， 发票序列号： {}", key, vo.getInvoiceType(), vo.getSerialNo());
                    if(TicketType.ATR_RECEIVER.name().equals(key)) {//飞机行程单
                        out.put("invoicenumber", vo.getPrintNum());
                        out.put("fare", vo.getAmount());
                        out.put("IssueParty", vo.getFillingUnit());
                        out.put("IssueDate", vo.getInvoiceDate());
                        out.put("isredinvoice", vo.getType());
                        out.put("hasbeenchecked", valueToBoolean(vo.getCheckStatus()));
                        results.put(vo.getSerialNo(), out);
                        break;
                    } else if(TicketType.RAI_RECEIVER.name().equals(key)) {//火车票
                        out.put("invoicenumber", vo.getInvoiceNo());
                        out.put("dateofissue", vo.getInvoiceDate());
                        out.put("totalamountexcludingtax", vo.getTotalAmount());
                        if(vo.getTotalAmount() != null && vo.getTaxAmount() != null) {
                            out.put("totalamountexcludingtax",vo.getTotalAmount().subtract(vo.getTaxAmount()));
                        }
                        // The tax rate is sent as its string form, or null when absent.
                        out.put("taxrate", vo.getTaxRate() == null? null:vo.getTaxRate().toString());
                        out.put("taxamount", vo.getTaxAmount());
                        out.put("isredinvoice", valueToBoolean(vo.getType()));
                        out.put("hasbeenchecked", valueToBoolean(vo.getCheckStatus()));
                        results.put(vo.getSerialNo(), out);
                        break;
                    } else if(Arrays.asList(TicketType.INV_TLF_RECEIVER.name(),
                        TicketType.INV_ORD_RECEIVER.name(),
                        TicketType.INV_SPCL_RECEIVER.name()
                    ).contains(key)) {
                        out.put("invoicenumber", vo.getInvoiceNo());
                        out.put("nameofseller", vo.getSalerName());
                        out.put("taxsocialcreditcode", vo.getSalerTaxNo());
                        out.put("totalamountexcludingtax", vo.getTotalAmount());
                        if(vo.getTotalAmount() != null && vo.getTaxAmount() != null) {
                            // Same fallback as the old format: the total minus tax when both
                            // exist, else the tax-included total.
                            out.put("totalamountexcludingtax",vo.getTotalAmount().subtract(vo.getTaxAmount()));
                        }
                        out.put("totaltaxamount", vo.getTaxAmount());
                        out.put("taxincludedamountinfigure", vo.getTotalAmount());
                        out.put("dateofissue", vo.getInvoiceDate());
                        out.put("isredinvoice",valueToBoolean( vo.getType()));
                        out.put("hasbeenchecked", valueToBoolean(vo.getCheckStatus()));
                        results.put(vo.getSerialNo(), out);
                        break;
                    } else if(Arrays.asList("EINV_ORD_RECEIVER",
                        "EINV_SPCL_RECEIVER"
                    ).contains(key)) {
                        out.put("invoicenumber", vo.getInvoiceNo());
                        out.put("nameofseller", vo.getSalerName());
                        out.put("taxsocialcreditcode", vo.getSalerTaxNo());
                        out.put("totalamountexcludingtax", vo.getTotalAmount() != null && vo.getTaxAmount() != null
                            ? vo.getTotalAmount().subtract(vo.getTaxAmount()) : null);
                        out.put("totaltaxamount", vo.getTaxAmount());
                        out.put("taxincludedamountinfigure", vo.getTotalAmount());
                        out.put("dateofissue", vo.getInvoiceDate());
                        out.put("isredinvoice", valueToBoolean(vo.getType()));
                        out.put("hasbeenchecked",valueToBoolean(vo.getCheckStatus()));
                        results.put(vo.getSerialNo(), out);
                        break;
                    } else if(Arrays.asList("EFI", "NTREV_GPM_RECEIVER").contains(key)) {
                        out.put("billdate", vo.getInvoiceDate());
                        out.put("paidamt", vo.getTotalAmount());
                        out.put("isredinvoice", valueToBoolean(vo.getType()));
                        out.put("hasbeenchecked", valueToBoolean(vo.getCheckStatus()));
                        StringBuilder sb = new StringBuilder(vo.getInvoiceCode());
                        sb.append(vo.getInvoiceNo());
                        out.put("einvoiceid", sb.reverse());
                        out.put("invoicenumber", vo.getInvoiceNo());
                        results.put(vo.getSerialNo(), out);
                        break;
                    }
                }
            }
        }

        return results;
    }

    /**
     * Normalizes to "1" only for exactly "1"; anything else, null included, gives "0".
     */
    private static String valueToBoolean(String val) {
        return "1".equals(val) ? "1" : "0";
    }

    /**
     * Old-format e-invoice fields from the bill row. The tax amount appears under both TotalTaxAm
     * and TotalTaxAmount, and the flags are "true"/"false" strings, paid meaning bill status "G".
     */
    private void buildEinvInfo(Row row, JSONObject jsonObject) {
        jsonObject.put("InvoiceNumber", row.getString("invoiceNoField"));
        jsonObject.put("SellerName", row.getString("makeoutcompname"));
        jsonObject.put("SellerIdNum", row.getString("salertaxno_h"));
        jsonObject.put("TotalAmWithoutTax", row.getBigDecimal("invoicenotaxamount"));
        jsonObject.put("TotalTaxAm", row.getBigDecimal("taxamount_invoice"));
        jsonObject.put("TotalTaxAmount", row.getBigDecimal("taxamount_invoice"));
        jsonObject.put("TotalTax-includedAmount", row.getBigDecimal("totalamountField"));
        jsonObject.put("RequestTime", formate(row.getDate("invoicedateField")));
        jsonObject.put("WhetherEinvoiceIsRedEinvoice", row.getBoolean("redField").toString());
        jsonObject.put("WhetherEinvoiceHasBeenChecked", Boolean.valueOf("1".equals(row.getString("validatestField"))).toString());
        jsonObject.put("WhetherEinvoiceHasBeenPaid", Boolean.valueOf("G".equals(row.getString("billStatusField"))).toString());
    }
}
