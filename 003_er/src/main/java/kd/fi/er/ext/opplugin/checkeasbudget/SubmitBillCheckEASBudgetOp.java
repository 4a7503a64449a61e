/*
 * Runs a budget check against an external system for each bill before the operation goes on, using
 * a validator so that any failure blocks only that bill. onPreparePropertys loads every field, so
 * the JSON builder sees the whole bill. For each bill the validator builds the target JSON,
 * resolves a link configuration, and calls the remote facade method "checkEASBillBudget". Each
 * failure at any stage becomes an error message on that bill.
 */
package kd.fi.er.ext.opplugin.checkeasbudget;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.servicehelper.ErExceptionServiceHelper;
import kd.fi.er.business.utils.OperateUtils;

/**
 * 苍穹单据进行EAS费用预算检查
 */
@Deprecated
public class SubmitBillCheckEASBudgetOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(SubmitBillCheckEASBudgetOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        AbstractValidator abstractValidator = new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] billEntitys = getDataEntities();
                for (ExtendedDataEntity billEntity : billEntitys) {
                    DynamicObject srcBill = billEntity.getDataEntity();
                    // The integration number is resolved once per bill. It is used both to build
                    // the JSON and as the lookup key for the fallback link configuration.
                    String number = IscHelper.getEasBgIscNumber(srcBill);
                    String targetJson = null;
                    try {
                        targetJson = IscHelper.buildTargetBillJson(srcBill, number);
                    } catch (KDBizException kDBizException) {
                        this.addErrorMessage(billEntity, kDBizException.getMessage());
                        // continue moves on to the next bill, so the rest of the batch is still
                        // checked.
                        continue;
                    }catch (RuntimeException runtimeException){
                        // Any other runtime failure while building the JSON is shown to the user
                        // as a fixed connection-timeout text. The underlying message goes only to
                        // the log.
                        logger.info("EAS集成,预算检查失败:获取目标系统连接超时,异常信息为:" + runtimeException.getMessage());
                        this.addErrorMessage(billEntity, ResManager.loadKDString("预算检查失败:获取目标系统连接超时,请联系管理员!","SubmitBillCheckEASBudgetOp_0","fi-er-ext",new Object[0]));
                        continue;
                    }

                    try {
                        Map<String, Object> linkMap = Maps.newHashMap();
                        // The ER-wide link map is tried first. The per-number ISC link map is used
                        // only when that result is null or empty.
                        linkMap = IscHelper.getErLinkMap();
                        if (linkMap == null || linkMap.size() < 1) {
                            linkMap = IscHelper.getIscLinkMap(number);
                        }
                        // With no link configuration at all, the bill gets an error and the remote
                        // call is skipped.
                        if(linkMap == null || linkMap.size() < 1){
                            this.addErrorMessage(billEntity, ResManager.loadKDString("预算检查失败:未获取到目标系统连接配置信息,请联系管理员!","SubmitBillCheckEASBudgetOp_1","fi-er-ext",new Object[0]));
                            continue;
                        }
                        // A rejected budget surfaces as an exception from this call. The catch
                        // below therefore reports every failure here as insufficient budget.
                        IscHelper.doEASFacade("checkEASBillBudget",targetJson);
                    } catch (Exception e) {
                        String detail = ErExceptionServiceHelper.getStackTrace(e);
                        logger.info("EAS集成,苍穹单据进行EAS费用预算检查失败:" + detail);
                        // The user message is a fixed prefix followed by a description taken from
                        // the stack-trace text, not from the exception message itself.
                        this.addErrorMessage(billEntity, String.format("%1$s%2$s", ResManager.loadKDString("预算不足,请联系管理员!详细信息为:","SubmitBillCheckEASBudgetOp_2","fi-er-ext",new Object[0]),IscHelper.getExceptionDescription(detail)));
                    }
                }

            }
        };
        e.addValidator(abstractValidator);
    }
}
