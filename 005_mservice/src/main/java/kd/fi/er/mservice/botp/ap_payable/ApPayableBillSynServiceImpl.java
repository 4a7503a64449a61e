/*
 * Receives a payable write-back payload, groups its entry rows by source bill id, and updates the
 * matching expense bills. execute checks the map and groups the rows. writeBack loads the bills
 * named by the group keys and copies each row's settleStatus onto the expense entry with the same
 * id. It then calls setBillStatus to derive the header status from all entries. When a public
 * reimbursement bill enters or leaves status G, its unpaid and paid amounts are moved before all
 * loaded bills are saved in one call.
 */
package kd.fi.er.mservice.botp.ap_payable;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.mservice.bill.BusinessBillSynService;

import org.apache.commons.lang3.StringUtils;

public class ApPayableBillSynServiceImpl implements BusinessBillSynService {

    private static Log logger = LogFactory.getLog(ApPayableBillSynServiceImpl.class);


    @Override
    public OperationResult execute(Object synParam) {
        // The payload is read as a map carrying "sourceEntityName" and a "billObject" list of row
        // maps. A null or empty map gives a failed result with a message rather than an exception.
        Map<String, Object> apPayableSynParam = (Map) synParam;
        OperationResult operationResult = new OperationResult();
        if (apPayableSynParam == null || apPayableSynParam.size() < 1) {
            logger.info("应付集成,应付单反写接口传参为空!");
            operationResult.setSuccess(false);
            operationResult.setMessage(ResManager.loadKDString("应付单反写接口传参为空!",
                    "ApPayableBillSynServiceImpl_0", "fi-er-mservice", new Object[0]));
        } else {
            logger.info(
                    "应付集成,应付单调用反写接口传参：" + SerializationUtils.toJsonString(apPayableSynParam));

            // 获取传参中的源单实体及分录数据
            String srcEntityName = (String) apPayableSynParam.get("sourceEntityName");
            List<Map<String, Object>> billObjList =
                    (List<Map<String, Object>>) apPayableSynParam.get("billObject");

            // 仅处理业务单据字段不为空的数据
            Map<Long, List<Map<String, Object>>> entryListGroupByBillId =
                    billObjList.stream().filter(v -> v.get("billId") != null).collect(
                            Collectors.groupingBy(t -> (Long) t.get("billId")));

            // Rows without a billId were dropped by the filter, so if every row lacks one, no bill
            // is loaded. The result is marked successful whatever writeBack returns.
            writeBack(srcEntityName, entryListGroupByBillId);
            operationResult.setSuccess(true);

        }
        return operationResult;
    }


    /**
     * 反写源单分录结算状态及单据状态
     *
     * @param srcEntityName 源单实体编码
     * @param entryListGroupByBillId
     */
    private boolean writeBack(String srcEntityName,
            Map<Long, List<Map<String, Object>>> entryListGroupByBillId) {

        String selectFields = "id,billstatus,settlestatus,notpayamount,payedamount";
        // The group keys become an "in" filter, so only bills named in the payload are loaded, and
        // each loaded id has a row list in the map.
        QFilter filter = new QFilter("id", "in", entryListGroupByBillId.keySet());
        DynamicObject[] srcBillObjArray = BusinessDataServiceHelper
                .load(srcEntityName, selectFields, new QFilter[] {filter});

        for (DynamicObject billObj : srcBillObjArray) {
            long billObjId = (long) billObj.getPkValue();

            //获取一笔单据有可能传入值的entry
            DynamicObjectCollection expEntryCollection =
                    billObj.getDynamicObjectCollection("expenseentryentity");
            List<Map<String, Object>> entryList = entryListGroupByBillId.get(billObjId);
            // 同步分录
            for (Map oneEntryMap : entryList) {
                // Entries are matched by equals on the primary key, so billEntryId must have the
                // same boxed type as the key or no entry is updated. An id that is not among the
                // bill's entries is ignored.
                Object entryId = oneEntryMap.get("billEntryId");

                for (DynamicObject expEntry : expEntryCollection) {
                    if (entryId.equals(expEntry.getPkValue())) {
                        expEntry.set("settlestatus", oneEntryMap.get("settleStatus"));
                    }
                }

            }
            // 计算单据状态
            String oldStatus = billObj.getString("billstatus");
            // Status is recomputed from every entry of the bill, not only the ones just updated,
            // so entries settled earlier still count.
            setBillStatus(billObj);
            String newStatus = billObj.getString("billstatus");

            // 单据状态变为G时,对公报销单将未付金额转为已付金额;由G退回F时反向处理
            if (StringUtils.equals(newStatus, "G")
                    && !StringUtils.equals(oldStatus, "G")
                    && ErEntityTypeUtils.isPublicReimburseBill(srcEntityName)) {

                // Example: notpayamount 500 and payedamount 0 become payedamount 500 and
                // notpayamount 0. The paid amount is replaced, not added to.
                billObj.set("payedamount", billObj.getBigDecimal("notpayamount"));
                billObj.set("notpayamount", BigDecimal.ZERO);

            } else if (StringUtils.equals(oldStatus, "G")
                    && StringUtils.equals(newStatus, "F")
                    && ErEntityTypeUtils.isPublicReimburseBill(srcEntityName)) {

                // Reverse move when the status falls from G back to F: payedamount 500 becomes
                // notpayamount 500, and payedamount becomes 0.
                billObj.set("notpayamount", billObj.getBigDecimal("payedamount"));
                billObj.set("payedamount", BigDecimal.ZERO);
            }
        }

        // All bills are saved together after the loop, so nothing is persisted if an earlier step
        // throws.
        SaveServiceHelper.save(srcBillObjArray);
        return true;
    }


    /*
     * 判断单据状态
     */
    private void setBillStatus(DynamicObject billObj) {
        DynamicObjectCollection expEntryCollection =
                billObj.getDynamicObjectCollection("expenseentryentity");
        //查询所有分录结算状态set
        Set<String> settleStatusSet = new HashSet<>();
        for (DynamicObject expEntry : expEntryCollection) {
            settleStatusSet.add(expEntry.getString("settlestatus").trim());
        }

        // Logs the number of distinct statuses, not the statuses themselves.
        logger.info("应付集成,应付单付款后结算状态为" + settleStatusSet.size());

        // 所有分录均为settled时单据状态置为G,否则置为F
        if (settleStatusSet.size() == 1) {
            // The set holds exactly one status here, so add("settled") returns false only when
            // that status is already settled. {settled} gives G, while {settled, X} or an
            // entry-less bill (empty set) falls through to F.
            if (!settleStatusSet.add("settled")) {
                billObj.set("billstatus", "G");
                return;
            }
        }
        billObj.set("billstatus", "F");
    }

}
