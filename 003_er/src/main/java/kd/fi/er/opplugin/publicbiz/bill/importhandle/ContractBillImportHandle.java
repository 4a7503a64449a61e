/*
 * Checks and completes the header of one contract-ledger row during initial import by editing the
 * row's field map in place, and passes entry data on to ContractUtil. handleCustomHeadData returns
 * a message text when the status is rejected, throws when a paid row lacks its pay date, and
 * otherwise fills fixed values and returns null.
 */
package kd.fi.er.opplugin.publicbiz.bill.importhandle;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.common.ErBillStatusEnum;

/**
 * @description: 合同台账单初始化导入类
 */
public class ContractBillImportHandle extends ErPubBillInitImportBaseHandle {

    private static Log logger = LogFactory.getLog(ContractBillImportHandle.class);

    /**
     * These are the accepted status codes. contains compares with equals, so only the String
     * values F and G pass.
     */
    private static final List<Object> billstatuslist = Arrays.<Object>asList("F", "G");

    @Override
    protected String handleCustomHeadData(Map<String, Object> dataMap) {
        logger.info("ContractBillImportHandle.handleCustomHeadData>>>>>>>>>>>>>>>>>>>>>合同台账单开始引入单头数据>>>>>>>>>>");
        if(dataMap.get("billstatus")!=null){
            // 如果单据状态不为空，则进行校验
            if (!billstatuslist.contains(dataMap.get("billstatus"))){
                return ResManager.loadKDString("单据状态只能为执行中。", "ContractBillImportHandle_0", "fi-er-opplugin", new Object[0]);
            }
            // 如果单据状态为已付款，则付款日期不能为空
            if (ErBillStatusEnum.G.toString().equals(dataMap.get("billstatus")) && dataMap.get("head_paydate")==null) {
                // A G row with no pay date throws KDBizException here instead of returning a
                // message.
                throw new KDBizException(ResManager.loadKDString("合同单为已付款状态，付款日期不能为空。", "ContractBillImportHandle_1", "fi-er-opplugin", new Object[0]));
            }
        }
        // Any status that got this far is replaced by F, so a G row still gets its pay-date check
        // but is imported as F.
        dataMap.put("billstatus", "F");
        PublicBillUtil.checkProjecttype(dataMap);
        ContractUtil.handleHeadDataForContractBill(dataMap);
        // 单据类型默认为费用申请单
        dataMap.put("detailtype", "biztype_applybill");
        dataMap.put("changetype", "A");
        // 标记是初始化导入单据
        dataMap.put("isimport", "1");
        logger.info("ContractBillImportHandle.handleCustomHeadData>>>>>>>>>>>>>>>>>>>>>合同台账单初始化单头数据结束>>>>>>>>>>");
        return null;
    }

    @Override
    protected String handleCustomEntryData(Map<String, Object> dataMap) {
        logger.info("handleCustomEntryData>>>>>>>>>>>>>>>合同台账单初始化签约方分录>>>>>>>>>>>>>>>>");
        // Entry rows are handled entirely by ContractUtil, and its result is passed back
        // unchanged.
        return ContractUtil.handleExpEntryDataForContractBill(dataMap);
    }

}
