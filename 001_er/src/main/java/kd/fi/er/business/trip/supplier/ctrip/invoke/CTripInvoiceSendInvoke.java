/*
 * Turns a batch of invoice order records into JSON and submits invoice requests to the remote
 * settlement service for them. Orders are grouped by account id and then by settlement batch
 * number. Each batch gets one query for its invoiceable balance, and each order in it is checked
 * against that balance before it is submitted. Invoice head ids come from er_invoicehead_rel
 * first, and only accounts missing there are fetched remotely and then saved. Outcomes collect in
 * successMap and errorMap, are written back to er_invoiceorderbill status fields, and process
 * returns "200" or "300".
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.servicehelper.invoice.Brief;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.service.function.AbstractInvoiceSendInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 商旅集成,携程订单发票开具
 */
public class CTripInvoiceSendInvoke extends AbstractInvoiceSendInvoke<JSONObject> {
    private static final Log logger = LogFactory.getLog(CTripInvoiceSendInvoke.class);

    /**
     * The same key is cleared from the app cache at the start of process and is passed to
     * CorpSync.getCacheAuthentification before every remote call, so each run looks up
     * authentication under this key after clearing it.
     */
    private static final String CTRIPINVOICESENDINVOKE = "CTripInvoiceSendInvoke";

    /**
     * Maps an order id (the stringified primary key) to the InvoiceId returned by a successful
     * submission; it is filled across one process run and cleared only on the path that reaches
     * the final save.
     */
    private Map<String, String> successMap = new HashMap();
    /**
     * Maps an order id to the status value written into invoicestatus: "5" when the remote service
     * rejects the submission, "6" when the local balance check fails.
     */
    private Map<String, String> errorMap = new HashMap();

    public CTripInvoiceSendInvoke() {
        super();
    }

    public CTripInvoiceSendInvoke(DynamicObject[] invoices) {
        super(invoices);
    }

    @Override
    protected String supplier() {
        return Supplier.XIECHENG.getValue();
    }

    @Override
    protected Object getInnerData() {
        // Hands the inherited pk field to the base class as the raw data; convert casts whatever
        // it receives to DynamicObject[].
        return pk;
    }

    @Override
    protected JSONObject convert(Object value) {
        // The result has the shape {"invoices":[...]}, which process reads back by the same key.
        DynamicObject[] invoices = (DynamicObject[]) value;
        JSONObject convert = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < invoices.length; i++) {
            jsonArray.add(toJsonObject(invoices[i]));
        }
        convert.put("invoices", jsonArray);
        logger.info(String.format("商旅集成,携程发票开具,转换后的数据为:%s", convert.toJSONString()));
        return convert;
    }

    /**
     * Flattens one order into lowercase keys; expcommitcomnum becomes the related object's name so
     * it can match the corpcompany keys of invoiceHeadMap, and invoiceamount is taken from
     * settleamountwithtax.
     */
    private JSONObject toJsonObject(DynamicObject dobj) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", dobj.getPkValue());
        jsonObject.put("batchno", dobj.get("batchno"));
        jsonObject.put("operationtype", dobj.get("operationtype"));
        jsonObject.put("accountid", dobj.get("accountid"));
        jsonObject.put("expcommitcomnum", dobj.getDynamicObject("expcommitcomnum").getString("name"));
        jsonObject.put("invoiceamount", dobj.get("settleamountwithtax"));
        jsonObject.put("invoiceheadnametype", dobj.get("invoiceheadnametype"));
        jsonObject.put("invoicetype", dobj.get("invoicetype"));
        // The inherited hook may add further fields to the same JSON entry before it is returned.
        handleInvoiceSendExtDataConvert(dobj, jsonObject);
        return jsonObject;
    }

    @Override
    protected String batPushProcess(Object invoiceOrderDatas) {
        return process(invoiceOrderDatas);
    }

    private String process(Object invoiceOrderDatas) {
        // Clearing this key first means the authentication fetched during this run is looked up
        // again rather than reused from an earlier entry under the key.
        ErCommonUtils.removeKeyFromAppCache(CTRIPINVOICESENDINVOKE);
        JSONObject jsonObject = (JSONObject) invoiceOrderDatas;
        JSONArray invoices = jsonObject.getJSONArray("invoices");
        // Keeps duplicates, one entry per order; queryInvoiceHeadInfo removes entries from this
        // list, which does not affect invoices because collect builds a new list.
        List<String> accountIdSet = invoices.stream().map(v -> ((JSONObject) v).getString("accountid")).collect(Collectors.toList());
        Map<String, String> invoiceHeadMap = queryInvoiceHeadInfo(accountIdSet);
        // Two levels of grouping give one balance query per account and batch pair; for orders
        // A/B1, A/B1 and A/B2 that is two queries.
        Map<String, List<Object>> accountMap = invoices.stream().collect(Collectors.groupingBy(v -> ((JSONObject) v).getString("accountid")));
        Set<Map.Entry<String, List<Object>>> accountEntrySet = accountMap.entrySet();
        for (Map.Entry<String, List<Object>> accountEntry : accountEntrySet) {
            String accountId = accountEntry.getKey();
            List<Object> settlementBatchNoList = accountEntry.getValue();
            Map<String, List<Object>> batchNoMap = settlementBatchNoList.stream().collect(Collectors.groupingBy(v -> ((JSONObject) v).getString("batchno")));
            for (Map.Entry<String, List<Object>> batchNoMapEntry : batchNoMap.entrySet()) {
                String settlementBatchNo = batchNoMapEntry.getKey();
                List<Object> orderList = batchNoMapEntry.getValue();
                JSONObject invoiceDetailMoney = getInvoiceDetailMoney(settlementBatchNo, accountId);
                // 数据处理
                Map<String, Object> balanceMap = dataProcess(invoiceDetailMoney);
                for (Object orderObj : orderList) {
                    JSONObject invoiceOrder = (JSONObject) orderObj;
                    submitInvoiceRequest(invoiceHeadMap, balanceMap, invoiceOrder);
                }
            }
        }
        logger.info("商旅集成,携程发票开具,successMap" + JSONObject.toJSONString(successMap));
        logger.info("商旅集成,携程发票开具,errorMap" + JSONObject.toJSONString(errorMap));

        Set<String> success = successMap.keySet();
        Set<String> error = errorMap.keySet();
        String code = "200";
        Set<String> invoiceOrderIds = new HashSet<>();
        if (success.size() > 0) {
            invoiceOrderIds.addAll(success);
        }
        if (error.size() > 0) {
            // 300表示有错误-status为B
            code = "300";
            invoiceOrderIds.addAll(error);
        }

        // With no recorded outcomes, nothing is loaded or saved.
        if (invoiceOrderIds.size() < 1) {
            return code;
        }

        // Loads only the two status fields, and the string ids are parsed to Long to match the id
        // column; a non-numeric id throws here.
        DynamicObject[] invoiceOrders = BusinessDataServiceHelper.load("er_invoiceorderbill", "invoicestatus, invoicestatustime", new QFilter[]{new QFilter("id", "in", invoiceOrderIds.stream().map(e -> Long.parseLong(e)).collect(Collectors.toList()))});
        // Keys are the string form of id, matching the map keys that came from getPkValue in
        // toJsonObject.
        Map<String, DynamicObject> invoiceOrderMap = Arrays.stream(invoiceOrders).collect(Collectors.toMap(v -> v.getString("id"), v -> v));
        if (invoiceOrderMap == null || invoiceOrderMap.size() < 1) {
            return code;
        }

        // The capacity only covers successes; the list grows as error entries are added.
        List<DynamicObject> resultList = new ArrayList(success.size());
        Date currentDate = new Date();
        // 开票提交成功，状态置为2
        for (String invocieid : success) {
            DynamicObject invoiceOrder = invoiceOrderMap.get(invocieid);
            invoiceOrder.set("invoicestatus", "2");
            invoiceOrder.set("invoicestatustime", currentDate);
            resultList.add(invoiceOrder);
        }

        for (Map.Entry<String, String> errorEntry : errorMap.entrySet()) {
            DynamicObject invoiceOrder = invoiceOrderMap.get(errorEntry.getKey());
            // The stored value ("5" or "6") becomes the order's status.
            invoiceOrder.set("invoicestatus", errorEntry.getValue());
            invoiceOrder.set("invoicestatustime", currentDate);
            resultList.add(invoiceOrder);
        }

        successMap.clear();
        errorMap.clear();

        // A single save call persists every updated order.
        SaveServiceHelper.save(resultList.toArray(new DynamicObject[resultList.size()]));
        return code;
    }

    /**
     * 根据主账户查询抬头信息
     *
     * @param accountIdSet 主账户id集合
     */
    private Map<String, String> queryInvoiceHeadInfo(List<String> accountIdSet) {
        // Keyed by company name, with the invoice head id as the value.
        Map<String, String> ret = new HashMap<>();

        // 数据库查询
        DynamicObject[] accountInfosFromDB = BusinessDataServiceHelper.load("er_invoicehead_rel", "accountid,corpcompany,invocieheadid", new QFilter[]{new QFilter("accountid", "in", accountIdSet)});
        List<String> existAccount = Stream.of(accountInfosFromDB).map(v -> v.getString("accountid")).collect(Collectors.toList());
        // removeAll drops every occurrence of an account already stored; an account missing from
        // the table stays once per order, so it is queried and converted that many times.
        accountIdSet.removeAll(existAccount);
        List<DynamicObject> accountInfosFromHttp = new ArrayList<>();

        // 剩余的主账户id，通过接口查询，并转为动态对象
        if (accountIdSet.size() > 0) {
            accountIdSet.forEach(accountID -> {
                JSONObject invoiceHeadDetail = getInvoiceHeadDetail(accountID);
                accountInfosFromHttp.addAll(convertToDynamicObject(accountID, invoiceHeadDetail));
            });
        }

        if (accountInfosFromHttp.size() > 0) {
            // Persisting the fetched rows lets later runs find these accounts in the table without
            // a remote call.
            SaveServiceHelper.save(accountInfosFromHttp.toArray(new DynamicObject[0]));
        }

        // 数据合并返回
        accountInfosFromHttp.stream().forEach(v -> ret.put(v.getString("corpcompany"), v.getString("invocieheadid")));
        // Stored rows are written after fetched ones, so when both give the same company name, the
        // stored head id wins.
        Stream.of(accountInfosFromDB).forEach(v -> ret.put(v.getString("corpcompany"), v.getString("invocieheadid")));

        logger.info("商旅集成,携程发票开具,查询到的公司对应的抬头信息为:" + SerializationUtils.toJsonString(ret));
        return ret;
    }

    /**
     * 根据主账户查询抬头信息(查询接口)
     *
     * @param accountID 主账户id
     * @return json对象
     */
    private JSONObject getInvoiceHeadDetail(String accountID) {
        JSONObject auth = CorpSync.getCacheAuthentification(CTRIPINVOICESENDINVOKE);
        JSONObject paramJson = new JSONObject();
        paramJson.put("Auth", auth);
        paramJson.put("AccountID", accountID);
        String jsonStr = paramJson.toJSONString();
        logger.info(String.format("商旅集成,携程发票开具,根据主账户id,查询发票抬头,入参为:%s", jsonStr));
        // Posts the account id and authentication to the invoice head endpoint and returns the
        // parsed JSON response.
        JSONObject retJson = HttpServiceHelper.doPost("https://ct.ctrip.com/SwitchApi/CorpSettlement/GetInvoiceHeadDetail", jsonStr, JSONObject.class);
        logger.info(String.format("商旅集成,携程发票开具,根据主账户id,查询发票抬头,返回结果为:%s", JSON.toJSONString(retJson)));
        return retJson;
    }

    /**
     * 接口返回的json数据转动态对象
     *
     * @param acountID          主账户id
     * @param invoiceHeadDetail json对象
     * @return DynamicObject列表
     */
    private List<DynamicObject> convertToDynamicObject(String acountID, JSONObject invoiceHeadDetail) {
        List<DynamicObject> list = new ArrayList<>();
        // Rows are built only when ErrorCode is 0; otherwise the empty list means that account's
        // companies get no head id, and invoiceHeadMap.get later yields null.
        if (0 == invoiceHeadDetail.getJSONObject("Status").getInteger("ErrorCode")) {
            JSONArray headList = invoiceHeadDetail.getJSONArray("InvoiceHeadList");
            for (int i = 0; i < headList.size(); i++) {
                JSONObject json = headList.getJSONObject(i);
                DynamicObject dobj = BusinessDataServiceHelper.newDynamicObject("er_invoicehead_rel");
                dobj.set("invocieheadid", json.get("InvoiceHeadID"));
                dobj.set("corpcompany", json.get("CorpName"));
                dobj.set("accountid", acountID);
                list.add(dobj);
            }
        }
        return list;
    }

    /**
     * 获取结算单可开发票金额
     *
     * @param settlementBatchNo 结算单批次号
     * @param accountID         主账户id
     * @return json对象
     */
    private JSONObject getInvoiceDetailMoney(String settlementBatchNo, String accountID) {
        JSONObject auth = CorpSync.getCacheAuthentification(CTRIPINVOICESENDINVOKE);
        JSONObject paramJson = new JSONObject();
        paramJson.put("Auth", auth);
        paramJson.put("SettlementBatchNo", settlementBatchNo);
        paramJson.put("AccountID", accountID);
        String jsonStr = paramJson.toJSONString();
        logger.info(String.format("商旅集成,携程发票开具,查询可开票金额,入参为:%s", jsonStr));
        // Queries the invoiceable amounts for one settlement batch of one account.
        JSONObject retJson = HttpServiceHelper.doPost("https://ct.ctrip.com/SwitchApi/CorpSettlement/GetInvoiceDetailMoney", jsonStr, JSONObject.class);
        logger.info(String.format("商旅集成,携程发票开具,查询可开票金额,返回结果:%s", JSON.toJSONString(retJson)));
        return retJson;
    }

    /**
     * 数据处理
     *
     * @param invoiceDetailMoney json对象
     */
    private Map<String, Object> dataProcess(JSONObject invoiceDetailMoney) {
        Map<String, Object> ret = new HashMap<>();
        // A non-zero ErrorCode leaves ret empty, so checkAmount fails for every order in the
        // batch, and each order gets status "6".
        if (invoiceDetailMoney.getJSONObject("Status").getIntValue("ErrorCode") == 0) {
            JSONObject detail = invoiceDetailMoney.getJSONObject("InvoiceDetailMoney");
            //普通发票可开金额
            BigDecimal ordinaryCanMoney = detail.getBigDecimal("OrdinaryInvoiceCanMoney");
            //增值税专用发票可开金额
            BigDecimal valueAddedCanMoney = detail.getBigDecimal("ValueAddedInvoiceCanMoney");
            //发票项目类型可开金额
            JSONArray invoiceItemList = detail.getJSONArray("InvoiceItemList");
            Map<String, BigDecimal> invoiceItemMap = new HashMap<>();
            if (invoiceItemList != null) {
                for (Iterator<Object> iterator = invoiceItemList.iterator(); iterator.hasNext(); ) {
                    // Round-tripping through a JSON string yields a JSONObject whatever type the
                    // array element has.
                    JSONObject next = JSON.parseObject(JSON.toJSONString(iterator.next()));
                    // The key combines item type and item name through Brief and must equal the
                    // invoiceheadnametype values carried by the orders, or those orders find no
                    // balance.
                    String invoiceItemNameType = Brief.getValueByInvoiceNameAndBriefName(next.getString("InvoiceItemType"), next.getString("InvoiceItemName"));
                    // A repeated key overwrites the earlier amount.
                    invoiceItemMap.put(invoiceItemNameType, next.getBigDecimal("InvoiceItemCanMoney"));
                }
            }
            // checkAmount reads only invoiceItemMap; the two totals travel in the map that is
            // attached to the log when the check fails.
            ret.put("ordinaryCanMoney", ordinaryCanMoney);
            ret.put("valueAddedCanMoney", valueAddedCanMoney);
            ret.put("invoiceItemMap", invoiceItemMap);
        }
        logger.info("商旅集成,携程发票开具,dataProcess.ret=" + ret);
        return ret;
    }

    /**
     * 开票申请
     *
     * @param invoiceHeadMap 公司和抬头信息对应map
     * @param balanceMap     数据处理后余值,用于校验开票金额是否足够
     * @param invoice        开票申请单json对象
     */
    private void submitInvoiceRequest(Map<String, String> invoiceHeadMap, Map<String, Object> balanceMap, JSONObject invoice) {
        //开票金额
        BigDecimal invoiceAmount = invoice.getBigDecimal("invoiceamount");
        //开票申请单发票摘要
        String invoiceHeadNameType = invoice.getString("invoiceheadnametype");
        // 开票申请单结算单批次号
        String settlementBatchNo = invoice.getString("batchno");
        // 开票申请单id,作为custInvSequence
        String custInvSequence = invoice.getString("id");
        // Each order gets its own clone, so billid, billno, status and message stay per order in
        // tripSyncLogParamList.
        TripSyncLogParam currentLog = tripSyncLogParam.clone();
        currentLog.setBillid(custInvSequence);
        currentLog.setBillno(settlementBatchNo);
        // 校验当前开票申请金额以及发票摘要 与 返回的可开票金额
        if (checkAmount(invoiceAmount, invoiceHeadNameType, balanceMap)) {
            String accountID = invoice.getString("accountid");
            String corpcompany = invoice.getString("expcommitcomnum");
            // Looked up by company name; a missing entry sends a null InvoiceHeadId.
            String invoiceHeadID = invoiceHeadMap.get(corpcompany);
            // Both values are parsed from strings, and a non-numeric value throws
            // NumberFormatException.
            Integer invoiceType = Integer.valueOf(invoice.getString("invoicetype"));
            Integer invoiceItemNameType = Integer.valueOf(invoice.getString("invoiceheadnametype"));
            // 申请开票
            JSONObject retJson = submitInvoiceRequest(custInvSequence, settlementBatchNo, accountID, invoiceHeadID, invoiceType, invoiceItemNameType, invoiceAmount, currentLog);
            // Success is judged by comparing ErrorCode as a string with "0"; the returned
            // InvoiceId is recorded against the order id.
            if ("0".equals(retJson.getJSONObject("Status").getString("ErrorCode"))) {
                successMap.put(invoice.getString("id"), retJson.getInteger("InvoiceId").toString());
            } else {
                currentLog.setStatus("B");
                currentLog.setMessage(retJson.getJSONObject("Status").getString("Message"));
                errorMap.put(invoice.getString("id"), "5");
            }
        } else {
            currentLog.setStatus("B");
            currentLog.setRequestdata(balanceMap);
            currentLog.setMessage(String.format(ResManager.loadKDString("开票申请单可开票金额不足,开票申请金额:%1$s,开票申请发票摘要:%2$s", "CTripInvoiceSendInvoke_1", "fi-er-business", new Object[0]), invoiceAmount, invoiceHeadNameType));
            logger.info(String.format("商旅集成,携程发票开具,开票申请单id[%s]可开金额不足", invoice.get("id")));
            errorMap.put(invoice.getString("id"), "6");
        }
        // The log entry is appended on every branch: success, remote rejection or insufficient
        // balance.
        tripSyncLogParamList.add(currentLog);
    }

    /**
     * 校验当前开票申请金额以及发票摘要 与 返回的可开票金额
     *
     * @param invoiceAmount     开票申请金额
     * @param invoiceHeadNameType 开票申请发票摘要
     * @param balanceMap        返回的可开票金额
     */
    private boolean checkAmount(BigDecimal invoiceAmount, String invoiceHeadNameType, Map<String, Object> balanceMap) {
        // Without invoiceItemMap, as when the balance query failed, no order passes.
        Object obj = balanceMap.get("invoiceItemMap");
        if (obj != null) {
            Map<String, BigDecimal> invoiceItemMap = (Map<String, BigDecimal>) obj;
            // A summary type absent from the response counts as zero, so only a zero amount
            // passes; with balance 500, orders of 300 and 300 pass then fail, leaving 200.
            BigDecimal invoiceItemCanMoney = invoiceItemMap.getOrDefault(invoiceHeadNameType, BigDecimal.ZERO);
            logger.info(String.format("商旅集成,携程发票开具,校验本次开票金额与可开票金额,invoiceHeadNameType=[%s],invoiceAmount=[%s],invoiceItemCanMoney=[%s]", invoiceHeadNameType, invoiceAmount, invoiceItemCanMoney));
            if (invoiceAmount.compareTo(invoiceItemCanMoney) <= 0) {
                // Writes the reduced balance back into the shared map so the next order in the
                // batch is checked against it.
                invoiceItemMap.put(invoiceHeadNameType, invoiceItemCanMoney.subtract(invoiceAmount));
                return true;
            }
        }
        return false;
    }

    /**
     * 开票申请
     *
     * @param custInvSequence    开票申请单id
     * @param settlementBatchNo 开票申请单结算单批次号
     * @param accountID         主账户id
     * @param invoiceHeadID     抬头id
     * @param invoiceType       开票申请单发票类型
     * @param invoiceItemNameType 开票申请单发票摘要
     * @param invoiceMoney      开票申请金额
     * @param tripSyncLogParam  日志参数对象
     * @return json对象
     */
    private JSONObject submitInvoiceRequest(String custInvSequence, String settlementBatchNo, String accountID, String invoiceHeadID, Integer invoiceType, Integer invoiceItemNameType, BigDecimal invoiceMoney, TripSyncLogParam tripSyncLogParam) {
        JSONObject auth = CorpSync.getCacheAuthentification(CTRIPINVOICESENDINVOKE);
        JSONObject paramJson = new JSONObject();
        paramJson.put("Auth", auth);
        paramJson.put("SettlementBatchNo", settlementBatchNo);
        paramJson.put("AccountID", accountID);
        paramJson.put("InvoiceHeadId", invoiceHeadID);
        paramJson.put("InvoiceType", invoiceType);
        paramJson.put("InvoiceItemNameType", invoiceItemNameType);
        paramJson.put("InvoiceMoney", invoiceMoney);
        paramJson.put("CustInvSequence", custInvSequence);
        String jsonStr = paramJson.toJSONString();
        logger.info(String.format("商旅集成,携程发票开具,开票申请,入参为:%s", jsonStr));
        // Request data and URL go into the log before the call, and the response is added after
        // it, so a thrown call leaves only the request side filled.
        tripSyncLogParam.setRequestdata(jsonStr);
        tripSyncLogParam.setRequesturl("https://ct.ctrip.com/SwitchApi/CorpSettlement/SubmitInvoice");
        // 申请开票接口
        JSONObject retJson = HttpServiceHelper.doPost("https://ct.ctrip.com/SwitchApi/CorpSettlement/SubmitInvoice", jsonStr, JSONObject.class);
        tripSyncLogParam.setResponsedata(retJson);
        logger.info(String.format("商旅集成,携程发票开具,开票申请,返回结果:%s", JSON.toJSONString(retJson)));
        return retJson;
    }

}
