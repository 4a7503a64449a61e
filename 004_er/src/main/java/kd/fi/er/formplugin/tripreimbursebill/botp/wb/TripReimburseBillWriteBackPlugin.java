/*
 * Pushes an already-approved notice for the reimbursement bill to a message queue after the bill
 * writes back to trip requests. afterCommitAmount runs first and records the reimbursement bill's
 * id. beforeReadSourceBill makes sure the source fields read later are loaded. afterSaveSourceBill
 * then checks each saved trip request, pushes the recorded id when one is approved, and clears it.
 */
package kd.fi.er.formplugin.tripreimbursebill.botp.wb;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Write-back to the trip request after a reimbursement bill commits amounts. The target bill id is
 * kept in an instance field from afterCommitAmount until afterSaveSourceBill, which resets it in
 * finally.
 */
public class TripReimburseBillWriteBackPlugin extends AbstractWriteBackPlugIn {
    private static final Log logger = LogFactory.getLog(TripReimburseBillWriteBackPlugin.class);
    /**
     * Empty means no target has been recorded yet; afterCommitAmount tests this before recording.
     */
    private String TARGET_BILL_ID = "";

    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        try {
            DynamicObject[] srcDataEntities = e.getSrcDataEntities();
            String name = e.getSrcSubMainType().getName();
            logger.info("当前表单ID"+name);
            // Only trip request sources are handled; any other source type ends the call, and the
            // target id is still reset in finally.
            if(!name.equals("er_tripreqbill")){
                return;
            }
            if(!compareByGrade(name, "er_tripreqbill")){
                return;
            }
            // Each exit below returns from the whole method, so a company setting or loan flag on
            // one request also skips the requests after it.
            for (int i = 0; i < srcDataEntities.length; i++) {
                DynamicObject srcDataEntity=srcDataEntities[i];
                Long companyId = ErCommonUtils.getPk(srcDataEntity.get("company"));
                // A positive reqbilltoreimbursecount for the request's company turns the push off.
                int count = SystemParamterUtil.getloancheckparam(companyId, "reqbilltoreimbursecount");
                if (count>0){
                return;
                }
                boolean loan = srcDataEntity.getBoolean("isloan");
                if(loan){
                    return;
                }
                String billStatus = srcDataEntity.getString("billstatus");
                if (!"I".equals(billStatus) && "E".equals(billStatus)) {
                    TripCommonUtil.pushReqbillToMQ("er_tripreimbursebill", Long.parseLong(TARGET_BILL_ID), null, "alreadyApproved", "3");
                }
            }
        }
        catch (Exception e2) {
            logger.error("LINE 69 ", (Throwable)e2);
        }
        finally {
            // Clearing the id here lets the next commit record a new target, because
            // afterCommitAmount keeps any id that is already set.
            TARGET_BILL_ID = "";
        }
    }

    /**
     * Adds the fields that afterSaveSourceBill reads, so they are loaded with the source bills.
     */
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("company");
        fieldKeys.add("id");
        fieldKeys.add("billstatus");
        fieldKeys.add("isloan");

    }

    @Override
    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
        String name = e.getSrcSubMainType().getName();
        if(!name.equals("er_tripreqbill")){
            logger.info("Line 93 当前表单ID"+name);
            return;
        }
        if(!compareByGrade(name, "er_tripreqbill")){
            logger.info("Line 98 当前表单ID"+name);
            return;
        }

        // Only the first committed row of a write-back records the target; later rows keep it
        // until afterSaveSourceBill clears it.
        if (!StringUtils.equals("", (CharSequence)TARGET_BILL_ID)) {
            return;

        }
        // A row without a parent is the bill header itself; for an entry row, the id of its parent
        // header is kept.
        if (e.getTargetActiveRow().getParent() == null) {
            TARGET_BILL_ID = e.getTargetActiveRow().getPkValue().toString();

        }
        else {
            TARGET_BILL_ID = ((DynamicObject) e.getTargetActiveRow().getParent()).getPkValue().toString();
        }

    }
    /**
     * Tells whether formId is compareFormId or inherits from it, walking the parent form chain in
     * the form metadata recursively. A mobile form number ending in _mob that has no metadata
     * entry of its own is looked up without that suffix. The walk ends with false when no metadata
     * is found.
     */
    private boolean compareByGrade(String formId, String compareFormId) {
        if (formId.equals(compareFormId)) {
            return true;
        }
        DynamicObject formmeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id,parentid.number", new QFilter[] { new QFilter("number", "=", formId) });
        if (formmeta == null && formId.endsWith("_mob")) {
            formmeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id,parentid.number", new QFilter[] { new QFilter("number", "=", formId.replace("_mob", "")) });
        }
        if (formmeta != null) {
            return compareByGrade(formmeta.getString("parentid.number"), compareFormId);
        }
        return false;
    }
}
