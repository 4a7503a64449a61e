/*
 * Syncs expense bills with the business-travel integration after their operations by pushing each
 * bill's id with a sync status through TripCommonUtil, and adds order-check validators for
 * selected operations. initialize stores the entity name and operation key in fields. Every later
 * callback branches on those two fields, so initialize has to run before them. onPreparePropertys
 * loads the fields that each entity's branch reads, and onAddValidators attaches validators by
 * entity and key. afterExecuteOperationTransaction picks the push method and status: trip request
 * and reimbursement bills go through helper methods, vehicle bills are handled inline, and daily
 * apply and public reimbursement bills are pushed through ThreadPools tasks.
 */
package kd.fi.er.opplugin.trip.dailybiz;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.validator.trip.dailybiz.DailyApplyCheckOrderValidator;
import kd.fi.er.validator.trip.dailybiz.TripReimburseCheckOrderValidator;
import kd.fi.er.validator.trip.dailybiz.TripReqCheckOrderValidator;

/**
 * 申请单与差旅表单同步
 */
public class SyncReqBillToTripOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(SyncReqBillToTripOp.class);
    //单据标识
    private String entityNumber;
    //操作编码
    private String operateKey;

    @Override
    public void initialize(InitOperationArgs e) {
        // The name is read only when the type is a BillEntityType, and the key only when
        // operateMeta holds a non-null "key" entry.
        super.initialize(e);
        IDataEntityType billEntityType = this.billEntityType;
        BillEntityType mainType = null;
        if (billEntityType instanceof BillEntityType) {
            mainType = (BillEntityType) billEntityType;
        }
        if (mainType != null) {
            entityNumber = mainType.getName();
        }
        Map<String, Object> opParameter = this.operateMeta;
        if (opParameter != null && opParameter.get("key") != null) {
            operateKey = (String) opParameter.get("key");
        }
        logger.info("商旅集成,申请单同步,业务单据是:" + entityNumber + ",业务操作是:" + operateKey);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Each entity gets the fields its later branch relies on: applier and isloan are read by
        // handleReqBillSync for trip request bills, and company feeds the vehicle bill's parameter
        // lookup.
        List<String> fieldKeys = e.getFieldKeys();
        switch (entityNumber) {
            case "er_tripreqbill": {
                fieldKeys.add("applier");
                fieldKeys.add("billno");
                fieldKeys.add("isloan");
                fieldKeys.add("ischange");
                fieldKeys.add("company");
                break;
            }
            case "er_tripreimbursebill": {
                fieldKeys.add("tripentry");
                fieldKeys.add("entryentity");
                fieldKeys.add("ordernum");
                break;
            }
            case "er_dailyvehiclebill": {
                fieldKeys.add("applier");
                fieldKeys.add("billno");
                fieldKeys.add("company");
                break;
            }
            case "er_dailyapplybill": {
                fieldKeys.add("billno");
                fieldKeys.add("reimbursetype");
                fieldKeys.add("company");
                break;
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Validators are added only for the listed keys; er_dailyvehiclebill and
        // er_publicreimbursebill get none, and any other key falls through the inner switches with
        // no effect.
        List<AbstractValidator> validators = e.getValidators();
        switch (entityNumber) {
            case "er_tripreqbill": {
                // The five keys share one validator; tripchange, which is still synced with status
                // 2 after the transaction, is not among them.
                switch (operateKey) {
                    case "unaudit":
                    case "closebill":
                    case "invalidbtn":
                    case "unsubmit":
                    case "noapproval": {
                        validators.add(new TripReqCheckOrderValidator());
                        break;
                    }
                }
                break;
            }
            case "er_tripreimbursebill": {
                switch (operateKey) {
                    case "submit": {
                        validators.add(new TripReimburseCheckOrderValidator());
                        break;
                    }
                }
                break;
            }
            case "er_dailyapplybill": {
                switch (operateKey) {
                    case "unaudit": {
                        validators.add(new DailyApplyCheckOrderValidator());
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Runs after the operation's transaction, once per batch, and loops over every data entity
        // in each branch.
        switch (entityNumber) {
            case "er_tripreqbill": {
                // For trip request bills, submit pushes approve type checkIsVip with status 1,
                // audit pushes alreadyApproved with 1, and the six remaining keys push
                // alreadyApproved with 2.
                switch (operateKey) {
                    case "submit": {
                        this.handleReqBillSync(e,"checkIsVip", "1",operateKey);
                        break;
                    }
                    case "audit": {
                        this.handleReqBillSync(e,"alreadyApproved", "1",operateKey);
                        break;
                    }
                    case "unaudit":
                    case "closebill":
                    case "invalidbtn":
                    case "unsubmit":
                    case "tripchange":
                    case "noapproval": {
                        this.handleReqBillSync(e,"alreadyApproved", "2",operateKey);
                        break;
                    }
                }
                break;
            }
            case "er_tripreimbursebill": {
                // Reimbursement bills push status 2 on submit and 3 on the four listed keys;
                // handleReburseBillSync passes no operation key on.
                switch (operateKey) {
                    case "submit": {
                        this.handleReburseBillSync(e,"2");
                        break;
                    }
                    case "unsubmit":
                    case "invalidbtn":
                    case "noapproval":
                    case "unaudit":{
                        this.handleReburseBillSync(e,"3");
                        break;
                    }
                }
                break;
            }
            case "er_dailyvehiclebill": {
                // The company's syncvehiclebilltotrip parameter picks the pushes for each bill.
                // When it is 1, submit and audit push status 1 and unsubmit pushes 2. Any other
                // non-null value lets only audit push 1. With no value, audit pushes 1 and
                // unsubmit pushes 2, so submit pushes nothing.
                DynamicObject[] dataEntities = e.getDataEntities();
                for (DynamicObject dynamicObject : dataEntities) {
                    // The parameter is looked up by each bill's own company pk, so bills from
                    // different companies in one batch can take different paths.
                    Object paramValue = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(dynamicObject.get("company")), "syncvehiclebilltotrip");
                    if(!Objects.isNull(paramValue)){
                        if("1".equals(paramValue.toString()) && operateKey.equals("submit")){
                            TripCommonUtil.pushDailyVehicleBillToMQ("er_dailyvehiclebill",
                                    (Long) dynamicObject.getPkValue(), operateKey, "1");
                        }else if(operateKey.equals("audit")){
                            TripCommonUtil.pushDailyVehicleBillToMQ("er_dailyvehiclebill",
                                    (Long) dynamicObject.getPkValue(), operateKey, "1");
                        }
                        if("1".equals(paramValue.toString()) && operateKey.equals("unsubmit")){
                            TripCommonUtil.pushDailyVehicleBillToMQ("er_dailyvehiclebill",
                                    (Long) dynamicObject.getPkValue(), operateKey, "2");
                        }
                    }else{
                        switch (operateKey) {
                            case "audit": {
                                TripCommonUtil.pushDailyVehicleBillToMQ("er_dailyvehiclebill",
                                        (Long) dynamicObject.getPkValue(), operateKey, "1");
                                break;
                            }
                            case "unsubmit": {
                                TripCommonUtil.pushDailyVehicleBillToMQ("er_dailyvehiclebill",
                                        (Long) dynamicObject.getPkValue(), operateKey, "2");
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case "er_dailyapplybill": {
                // Each bill's push is handed to ThreadPools.executeOnce under the task name
                // T_EntertainApply instead of being called directly; audit sends status 1 and
                // closebill sends status 2.
                DynamicObject[] dataEntities = e.getDataEntities();
                for (DynamicObject dynamicObject : dataEntities) {
                    switch (operateKey) {
                        case "audit": {
                            ThreadPools.executeOnce("T_EntertainApply", new Runnable() {
                                @Override
                                public void run() {
                                    // dynamicObject is the loop variable captured for this task,
                                    // and operateKey is the field set in initialize, read when the
                                    // task runs.
                                    TripCommonUtil.pushDailyApplBill("er_dailyapplybill",
                                            (Long) dynamicObject.getPkValue(), operateKey, "1");
                                }
                            });
                            break;
                        }
                        case "closebill": {
                            ThreadPools.executeOnce("T_EntertainApply", new Runnable() {
                                @Override
                                public void run() {
                                    TripCommonUtil.pushDailyApplBill("er_dailyapplybill",
                                            (Long) dynamicObject.getPkValue(), operateKey, "2");
                                }
                            });
                            break;
                        }
                    }
                }
                break;
            }
            case "er_publicreimbursebill": {
                // Public reimbursement bills use the same pushDailyApplBill method, with status 2
                // on audit and 3 on unaudit, each in a task with its own name.
                DynamicObject[] dataEntities = e.getDataEntities();
                for (DynamicObject dynamicObject : dataEntities) {
                    switch (operateKey) {
                        // 审核
                        case "audit": {
                            ThreadPools.executeOnce("AUDIT_DAILYAPPLY", new Runnable() {
                                @Override
                                public void run() {
                                    TripCommonUtil.pushDailyApplBill("er_publicreimbursebill",
                                            (Long) dynamicObject.getPkValue(), operateKey, "2");
                                }
                            });
                            break;
                        }
                        // 反审核
                        case "unaudit": {
                            ThreadPools.executeOnce("UNAUDIT_DAILYAPPLY", new Runnable() {
                                @Override
                                public void run() {
                                    TripCommonUtil.pushDailyApplBill("er_publicreimbursebill",
                                            (Long) dynamicObject.getPkValue(), operateKey, "3");
                                }
                            });
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * 申请单同步
     * @param e
     * @param approveType,审批类型
     * @param syncStatus,同步类型
     * operateKey 操作
     */
    private void handleReqBillSync(AfterOperationArgs e,String approveType, String syncStatus,String operateKey) {
        // 申请单同步差旅
        DynamicObject[] dataEntities = e.getDataEntities();
        // Bills whose isloan is true are only logged and never pushed; every other bill is pushed
        // with the approve type and status passed in.
        for (DynamicObject dynamicObject : dataEntities) {
            if (dynamicObject.getBoolean("isloan")) {
                logger.info("商旅集成,出差申请单同步,同步的单据为出差借款单");
            } else {
                // The check reads the fields, not the operateKey parameter, and applies only to
                // audit. For example, audit by an applier on the whitelist skips that bill through
                // continue, while submit for the same applier is still pushed with checkIsVip.
                if("er_tripreqbill".equalsIgnoreCase(this.entityNumber) && "audit".equalsIgnoreCase(this.operateKey)){
                    DynamicObject userObject = dynamicObject.getDynamicObject("applier");
                    // The applier's pk is cast to Long, so applier has to be loaded, which
                    // onPreparePropertys does for er_tripreqbill.
                    Long userId = (Long)userObject.getPkValue();
                    // 免审批白名单内的申请人审核时不再推送
                    Boolean isNoApprova = CommonServiceHelper.noApprovaWhiteList(userId, "1");
                    if(isNoApprova){
                        continue;
                    }
                }

                TripCommonUtil.pushReqbillToMQ("er_tripreqbill",
                        (Long) dynamicObject.getPkValue(), operateKey,approveType, syncStatus);
            }
        }
    }

    /**
     * 日常用车单同步
     * @param e
     * @param syncStatus
     * @param operateKey
     */
    private void handleDailyVehicleBillSync(AfterOperationArgs e, String syncStatus, String operateKey) {

        // Pushes every bill with the same status and does not check the company's
        // syncvehiclebilltotrip parameter used in the inline vehicle branch.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            TripCommonUtil.pushDailyVehicleBillToMQ("er_dailyvehiclebill",
                    (Long) dynamicObject.getPkValue(), operateKey, syncStatus);
        }
    }

    /**
     * 差旅报销单同步
     * @param e
     * @param syncStatus
     */
    private void handleReburseBillSync(AfterOperationArgs e, String syncStatus) {

        // Reuses pushReqbillToMQ with entity er_tripreimbursebill, a null operation key and always
        // alreadyApproved as approve type; only the status varies.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            TripCommonUtil.pushReqbillToMQ("er_tripreimbursebill",
                    (Long) dynamicObject.getPkValue(),null, "alreadyApproved", syncStatus);
        }
    }
}
