/*
 * Imports contract-ledger bills for initialisation. save runs every row through the contract
 * handle's header step, its expense-entry step and then the party-entry step, in that order, and
 * then gives the list to the parent save. A row whose party data yields a message is logged as
 * failed and removed from the list, so the parent save sees only the rows still in it.
 */
package kd.fi.er.opplugin.publicbiz.bill.importinit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.ErBillImportDataHandle;
import kd.fi.er.opplugin.publicbiz.bill.importhandle.ContractBillImportHandle;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 合同台账-初始化引入单据插件
 */
public class ContractBillInitImportPlugin extends ErPubBillInitImportPlugin {

    private static Log logger = LogFactory.getLog(ContractBillInitImportPlugin.class);

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The cast requires rowdatas to be an ArrayList. A list iterator lets failing rows be
        // removed in place while the list is being walked.
        ListIterator<ImportBillData> iterator = ((ArrayList) rowdatas).listIterator();
        ErBillImportDataHandle importHandle = getHandle();
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            // The && short-circuits, so entries are handled only after the header passed, and
            // party rows only after both passed.
            if (importHandle.handleHeadData(next,iterator,logger)
                    && importHandle.handleExpenseEntry(next,iterator,logger)) {
                handlePartyEntry(next,iterator,logger);
            }
        }
        return super.save(rowdatas, logger);
    }

    @Override
    protected ErBillImportDataHandle getHandle() {
        return new ContractBillImportHandle();
    }


    public boolean handlePartyEntry(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger) {
        Map<String, Object> dataMap = data.getData();
        String errMsg = handlePartyEntryData(dataMap);
        if (StringUtils.isNotBlank(errMsg)) {
            logger.log(data.getStartIndex(), errMsg);
            logger.fail();
            // This removes the row the iterator last returned, so it must be called with the same
            // iterator that produced data.
            iterator.remove();
            return false;
        }
        return true;
    }

    protected String handlePartyEntryData(Map<String, Object> dataMap) {
        logger.info("ContractBillImportHandle.handleCustomHeadData>>>>>>>>>>>>>>>>>>>>>合同台账单引入单头数据结束>>>>>>>>>>");
        return ContractUtil.handlepartyEntryDataForContractBill(dataMap);
    }
}
