/*
 * Writes cashier payment results back onto a payment-request bill. Paying sums the matching
 * paybill entry amounts into payamount and marks status G; cancelling zeroes payamount and marks
 * F; refund or re-note recomputes the net paid amount and picks F or E. For pay and cancel, the
 * bill is saved at once, and any checking bill named by orderformid gets its paybillstatus flag
 * updated. The fields read here come from getSelectFileds, so the two must stay in step.
 */
package kd.fi.er.mservice.botp.writeback;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.common.integrationenum.CasWriteBackOperateEnum;

import org.apache.commons.lang3.StringUtils;

public class ErCheckingpaybillWriteBackService extends AbstractWriteBackServcie {
    private static Log logger = LogFactory.getLog(ErCheckingpaybillWriteBackService.class);

    /**
     * Returns false only when the paid sum exceeds totalamount_head. Operate values other than the
     * four handled leave the bill untouched and still return true. tarBillEntryInfo must be a Map
     * that holds "operate".
     */
    @Override
    protected boolean writeBack(DynamicObject sourceBill, Object tarBillEntryInfo, Object targetPkId) {
        // 付款申请单单据状态反写，反写字段：付款金额、单据状态
        Object operate = ((Map<String, Object>)tarBillEntryInfo).get("operate");
        if (CasWriteBackOperateEnum.PAY.getValue().equals(operate)) {
            String select = "id, actpayamt, billstatus,entry.e_actamt,entry.e_sourcebillid";
            DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingleFromCache(targetPkId, "cas_paybill", select);
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entry");
            Long billid = Long.parseLong(null == sourceBill.getPkValue() ? "0" : sourceBill.getPkValue().toString());
            if (entry != null && entry.size() > 0) {
                // Only this bill's id is ever added, so the map holds at most one sum; e.g. two
                // matching entries of 100 and 50 give 150.
                Map<Long, BigDecimal> sourAmoutMap = new HashMap<Long, BigDecimal>(8);
                for (int i = 0; i < entry.size(); i++) {
                    DynamicObject en = entry.get(i);
                    Object e_sourcebillid = en.get("e_sourcebillid");
                    if (e_sourcebillid != null) {
                        logger.info("entry sourceBillId:{}", e_sourcebillid);
                        Long sourceBillId = Long.valueOf(e_sourcebillid.toString());
                        logger.info("Line 43 origin sourceBillId:{}", sourceBill.getPkValue());
                        // Long.equals matches only when the bill's key object is itself a Long of
                        // the same value.
                        if (sourceBillId.equals(sourceBill.getPkValue())) {
                            logger.info("Line 45 origin sourceBillId:{}", sourceBill.getPkValue());
                            String e_actamt = en.get("e_actamt") == null ? "0" : en.get("e_actamt").toString();
                            if (sourAmoutMap.containsKey(sourceBillId)) {
                                sourAmoutMap.put(sourceBillId, sourAmoutMap.get(sourceBillId).add(new BigDecimal(e_actamt)));
                            } else {
                                sourAmoutMap.put(sourceBillId, new BigDecimal(e_actamt));
                            }
                        }
                    }
                }
                BigDecimal amount = sourAmoutMap.get(billid) == null ? BigDecimal.ZERO : sourAmoutMap.get(billid);
                // Rejects when the summed actual amount exceeds the bill total, e.g. a total of
                // 120 against 150 paid. Nothing is set or saved on this path.
                if (sourceBill.getBigDecimal("totalamount_head").compareTo(amount) < 0) {
                    logger.info("付款处理已付金额：{}，应付金额：{}", sourceBill.getBigDecimal("totalamount_head"), amount);
                    addErrorCode(String.valueOf(targetPkId),
                        ResManager.loadKDString("该笔付款关联的付款申请单已付金额大于应付金额。",
                            "ErCheckingpaybillWriteBackService_01", "fi-er-mservice", new Object[0]));
                    return false;
                }
                // This is skipped when the paybill has no entries, but the status still becomes G
                // below.
                sourceBill.set("payamount", sourAmoutMap.get(billid));
            }
            sourceBill.set("billstatus", "G");
        } else if (CasWriteBackOperateEnum.CANCELPAY.getValue().equals(operate)) {
            sourceBill.set("payamount", BigDecimal.ZERO);
            sourceBill.set("billstatus", "F");
        } else if (CasWriteBackOperateEnum.REFUND.getValue().equals(operate) || CasWriteBackOperateEnum.RENOTE.getValue().equals(operate)) {
            // The paybill is loaded straight from the database here, unlike the cached load in the
            // pay branch.
            DynamicObject cas_paybill = BusinessDataServiceHelper.loadSingle("cas_paybill", "actpayamt,entry,entry.e_refundamt", new QFilter[] {new QFilter("id", "=", targetPkId)});
            BigDecimal refundingAmount = cas_paybill.getDynamicObjectCollection("entry").stream()
                    .map(r -> r.getBigDecimal("e_refundamt"))
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal actpayAmount = cas_paybill.getBigDecimal("actpayamt");
            // Net paid = actpayamt minus the summed entry refunds. For example, 1000 paid with 300
            // refunded gives 700 and status F; a full 1000 refund gives 0 and status E.
            BigDecimal paybillWriteBackAmount = actpayAmount.subtract(refundingAmount);
            sourceBill.set("payamount", paybillWriteBackAmount);
            sourceBill.set("paybillwriteback", paybillWriteBackAmount);
            if (paybillWriteBackAmount.compareTo(BigDecimal.ZERO) > 0) {
                sourceBill.set("billstatus", "F");
            } else {
                sourceBill.set("billstatus", "E");
            }
        }

        // 判断如果是付款操作 需要将付款状态也同时更新到核算单
        if (CasWriteBackOperateEnum.PAY.getValue().equals(operate) || CasWriteBackOperateEnum.CANCELPAY.getValue().equals(operate)) {
            // Only pay and cancel save here; the refund branch changes the bill without saving it
            // in this method.
            SaveServiceHelper.save(new DynamicObject[] {sourceBill});
            // 查询是否有核算单，如果有修改核算单付款状态字段
            String orderformid = sourceBill.getString("orderformid");
            if (StringUtils.isNotEmpty(orderformid)) {
                // The DAO is chosen by the entity number in orderformid. The update hits every row
                // whose paybillid equals this bill's key, writing "1" for status G and "0"
                // otherwise.
                IErDao CheckingBillDao = ErDaoFactory.getInstance(orderformid);
                QFilter filter = new QFilter("paybillid", "=", sourceBill.getPkValue());
                CheckingBillDao.update("paybillstatus", "G".equals(sourceBill.getString("billstatus")) ? "1" : "0", filter);
            }
        }

        return true;
    }

    @Override
    public String getSelectFileds() {
        return "id, billstatus, totalamount_head, payamount, modifytime," + "paybillwriteback, orderformid";
    }

}
